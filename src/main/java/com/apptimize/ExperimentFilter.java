package com.apptimize;

/** Keeps the allocation node being visited. */
class ExperimentFilter extends FilterBase<Experiment3, Experiment3> {
    ExperimentFilter() {
        // Null is the value given when there is no node.
        super(Experiment3.class, null);
    }

    @Override
    protected Experiment3 filter(Experiment3 input) {
        return input;
    }
}
