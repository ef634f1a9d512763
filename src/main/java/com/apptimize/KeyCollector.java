/*
 * Gathers component names while visited; both setters must be called before accepts runs, since it
 * dereferences the rule evaluator and the enabled-id filter with no null checks.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the experiments that are reachable for this user. */
class KeyCollector extends AcceptAllVisitor {
    private final Set<String> keys = new HashSet<>();
    private EnabledIdFilter enabledIdFilter;
    private RuleEvaluator evalCondition;

    void setEnabledIdFilter(EnabledIdFilter enabledIdFilter) {
        this.enabledIdFilter = enabledIdFilter;
    }

    void setEvalCondition(RuleEvaluator evalCondition) {
        this.evalCondition = evalCondition;
    }

    @Override
    public boolean accepts(Component config) {
        // A name is kept when the evaluator reports enabled or the filter's value is exactly
        // Boolean.TRUE; a null value counts as false, and the set drops repeated names.
        if (config instanceof NamedComponent
                && (evalCondition.isEnabled() || Boolean.TRUE.equals(enabledIdFilter.getValue()))) {
            keys.add(((NamedComponent) config).getName());
        }
        // Always true, so the visit goes on past every component whether or not its name was kept.
        return true;
    }

    /**
     * Returns the live set, not a copy, so later visits keep adding to what the caller holds.
     */
    Set<String> getKeys() {
        return keys;
    }
}
