/*
 * Visitor that appends every tracked item it meets to a caller-supplied list, returning true so
 * the traversal continues.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
    final List<TrackedItem> variants;
    final ServerUpdate owner;

    VariantCollector(final ServerUpdate source, final List<TrackedItem> targetList) {
        owner = source;
        variants = targetList;
    }

    @Override
    public boolean accepts(final TrackedItem track) {
        variants.add(track);
        return true;
    }
}
