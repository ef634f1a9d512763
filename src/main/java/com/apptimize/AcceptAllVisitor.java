/*
 * Answers true for every element type RuleAcceptor asks about, so every update, action,
 * experiment, parameter, tracked item, component, config and synced component is accepted without
 * being inspected.
 */
package com.apptimize;

/** Accepts everything it is given. */
public class AcceptAllVisitor implements RuleAcceptor {
    @Override
    public boolean accepts(ServerUpdate update) {
        // The argument is never read, so a null update also yields true.
        return true;
    }

    @Override
    public boolean accepts(Action action) {
        return true;
    }

    @Override
    public boolean accepts(Experiment3 experiment) {
        return true;
    }

    @Override
    public boolean accepts(Parameter parameter) {
        return true;
    }

    @Override
    public boolean accepts(TrackedItem trackedItem) {
        return true;
    }

    @Override
    public boolean accepts(Component config) {
        return true;
    }

    @Override
    public boolean accepts(ExperimentConfig experimentConfig) {
        return true;
    }

    @Override
    public boolean accepts(SyncedComponent target) {
        return true;
    }
}
