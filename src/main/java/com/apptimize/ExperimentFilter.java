package com.apptimize;

/** Keeps the allocation node being visited. */
class ExperimentFilter extends FilterBase<AllocationNode, AllocationNode> {
    ExperimentFilter() {
        super(AllocationNode.class, null);
    }

    @Override
    protected AllocationNode filter(AllocationNode input) {
        return input;
    }
}
