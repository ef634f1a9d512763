/*
 * Wraps a RuleAcceptor so that, for each of the eight node kinds, every added filter sees the node
 * before the wrapped visitor decides on it; the visitor's answer is returned unchanged. save
 * records each filter's current value in add order and restore sets them back by index, so values
 * that later nodes set can be undone.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Runs its filters on each node before handing the node to its visitor. */
class FilterVisitor implements RuleAcceptor {
    /**
     * save and restore pair values with filters by position. restore needs a list saved with at
     * least as many filters; otherwise saved.get throws IndexOutOfBoundsException.
     */
    private final List<FilterBase<?, ?>> filters = new ArrayList<>();
    private final RuleAcceptor visitor;

    FilterVisitor(RuleAcceptor visitor) {
        this.visitor = visitor;
    }

    public void add(FilterBase<?, ?> filter) {
        filters.add(filter);
    }

    List<Object> save() {
        List<Object> saved = new ArrayList<>();
        for (FilterBase<?, ?> filter : filters) {
            saved.add(filter.save());
        }
        return saved;
    }

    void restore(List<Object> saved) {
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).restore(saved.get(i));
        }
    }

    /**
     * A filter changes its value only when the node is an instance of its type, so other filters
     * keep their values.
     */
    private void runFilters(Object node) {
        for (FilterBase<?, ?> filter : filters) {
            filter.apply(node);
        }
    }

    @Override
    public boolean accepts(Parameter parameter) {
        // Filters run first, so the visitor can already read values computed from this node; for
        // an Experiment3, ExperimentFilter's getValue returns that same experiment.
        runFilters(parameter);
        return visitor.accepts(parameter);
    }

    @Override
    public boolean accepts(Experiment3 experiment) {
        runFilters(experiment);
        return visitor.accepts(experiment);
    }

    @Override
    public boolean accepts(TrackedItem trackedItem) {
        runFilters(trackedItem);
        return visitor.accepts(trackedItem);
    }

    @Override
    public boolean accepts(Component config) {
        runFilters(config);
        return visitor.accepts(config);
    }

    @Override
    public boolean accepts(ExperimentConfig experimentConfig) {
        runFilters(experimentConfig);
        return visitor.accepts(experimentConfig);
    }

    @Override
    public boolean accepts(SyncedComponent target) {
        runFilters(target);
        return visitor.accepts(target);
    }

    @Override
    public boolean accepts(Action action) {
        runFilters(action);
        return visitor.accepts(action);
    }

    @Override
    public boolean accepts(ServerUpdate serverUpdate) {
        runFilters(serverUpdate);
        return visitor.accepts(serverUpdate);
    }
}
