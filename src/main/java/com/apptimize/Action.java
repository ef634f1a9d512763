/*
 * Holds an update node's name, time, two rule lists and child nodes. It exposes the rule lists as
 * audience and constraint conditions and the children as variants, and accept hands the node
 * itself to a RuleAcceptor, which makes the decision.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A named node of an update, with its time; its rules mark it hidden or forced. */
public class Action implements Nestable, ConditionSource {
    private final String name;
    private final Long timestamp;
    private final List<RuleCondition> targeting;
    private final List<RuleCondition> overrides;
    private final List<Nestable> children;

    public Action(String name, Long timestamp, List<RuleCondition> targeting, List<RuleCondition> overrides, List<Nestable> children) {
        this.name = name;
        this.timestamp = timestamp;
        // A null list becomes an immutable empty list, so callers can iterate rules and children
        // without null checks but must not add to them.
        this.targeting = targeting != null ? targeting : Collections.<RuleCondition>emptyList();
        this.overrides = overrides != null ? overrides : Collections.<RuleCondition>emptyList();
        this.children = children != null ? children : Collections.<Nestable>emptyList();
    }

    public String getName() {
        return name;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<RuleCondition> getAudienceConditions() {
        return targeting;
    }

    @Override
    public List<RuleCondition> getConstraintConditions() {
        return overrides;
    }

    @Override
    public boolean accept(RuleAcceptor ruleAcceptor) {
        return ruleAcceptor.accepts(this);
    }

    @Override
    public List<Nestable> getVariants() {
        return children;
    }
}
