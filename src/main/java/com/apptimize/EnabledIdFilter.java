package com.apptimize;

import java.util.Set;

/** True for a variant whose id is forced. */
class EnabledIdFilter extends FilterBase<TrackedItem, Boolean> {
    private final Set<Long> ids;

    EnabledIdFilter(Set<Long> ids) {
        super(TrackedItem.class, false);
        this.ids = ids;
    }

    @Override
    protected Boolean filter(TrackedItem input) {
        // A null set forces nothing, so every variant gives false.
        return ids != null && ids.contains(input.getVariantId());
    }
}
