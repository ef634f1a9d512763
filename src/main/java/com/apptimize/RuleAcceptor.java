/*
 * Overloaded predicate with one accepts method per element type, so implementers decide separately
 * for parameters, experiments, components, actions, updates and the other types.
 */
package com.apptimize;

public interface RuleAcceptor {
    boolean accepts(Parameter parameter);

    boolean accepts(Experiment3 experiment);

    boolean accepts(TrackedItem trackedItem);

    boolean accepts(Component component);

    boolean accepts(ExperimentConfig experimentConfig);

    boolean accepts(SyncedComponent target);

    boolean accepts(Action action);

    boolean accepts(ServerUpdate serverUpdate);
}
