package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
    final List variants;
    final ServerUpdate owner;

    VariantCollector(final ServerUpdate source, final List targetList) {
        owner = source;
        variants = targetList;
    }

    @Override
    public boolean accepts(final TrackedItem track) {
        variants.add(track);
        return true;
    }
}
