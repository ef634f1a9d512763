/*
 * A visitor that accepts only tracked items whose variant id equals the given one. Each match is
 * stored in the shared AtomicReference, overwriting any earlier match, so the caller can read the
 * last match after traversal.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantMatcher extends AcceptAllVisitor {

    final ServerUpdate serverUpdate;
    final long variantId;
    final AtomicReference<TrackedItem> found;

    VariantMatcher(ServerUpdate serverUpdate,
                   long variantId, AtomicReference<TrackedItem> found) {
        this.serverUpdate = serverUpdate;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean accepts(TrackedItem item) {
        if (item.getVariantId() == variantId) {
            found.set(item);
            return true;
        } else
            return false;
    }

}
