/*
 * Combines two RuleAcceptors: each accepts overload asks both and accepts only when both do.
 */
package com.apptimize;

/** Hands each node to two visitors. */
class CompositeVisitor implements RuleAcceptor {
    private final RuleAcceptor first;
    private final RuleAcceptor second;

    CompositeVisitor(RuleAcceptor first, RuleAcceptor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accepts(Parameter parameter) {
        // The non-short-circuit & makes the second acceptor run even after the first rejects, so
        // both always see every node.
        return first.accepts(parameter) & second.accepts(parameter);
    }

    @Override
    public boolean accepts(Experiment3 experiment) {
        return first.accepts(experiment) & second.accepts(experiment);
    }

    @Override
    public boolean accepts(TrackedItem trackedItem) {
        return first.accepts(trackedItem) & second.accepts(trackedItem);
    }

    @Override
    public boolean accepts(Component config) {
        return first.accepts(config) & second.accepts(config);
    }

    @Override
    public boolean accepts(ExperimentConfig experimentConfig) {
        return first.accepts(experimentConfig) & second.accepts(experimentConfig);
    }

    @Override
    public boolean accepts(SyncedComponent target) {
        return first.accepts(target) & second.accepts(target);
    }

    @Override
    public boolean accepts(Action action) {
        return first.accepts(action) & second.accepts(action);
    }

    @Override
    public boolean accepts(ServerUpdate serverUpdate) {
        return first.accepts(serverUpdate) & second.accepts(serverUpdate);
    }
}
