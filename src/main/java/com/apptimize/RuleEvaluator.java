package com.apptimize;

/**
 * Evaluates a node's targeting rules (audience conditions) and override rules (constraint conditions), on top of its ancestors':
 * a node is enabled only where they all are, and forced or hidden where any of them is.
 */
class RuleEvaluator extends FilterBase<ConditionSource, Boolean> {
    private final EvalContext context;
    private boolean enabled = true;
    private boolean forced;
    private boolean hidden;

    RuleEvaluator(EvalContext context) {
        super(ConditionSource.class, true);
        this.context = context;
    }

    @Override
    protected Boolean filter(ConditionSource input) {
        // A null result both hides and disables the node, while false only disables it. These
        // flags are never reset here, so they keep what ancestors set until restore.
        for (RuleCondition condition : input.getAudienceConditions()) {
            Boolean match = condition.evaluate(context);
            if (match == null) {
                hidden = true;
            }
            if (match == null || !match) {
                enabled = false;
            }
        }
        // Any matching constraint forces the node. A null or false result leaves forced as it was.
        for (RuleCondition condition : input.getConstraintConditions()) {
            Boolean match = condition.evaluate(context);
            if (match != null && match) {
                forced = true;
            }
        }
        // A forced node passes even when it is disabled.
        return enabled || forced;
    }

    @Override
    Object save() {
        // The order is current value, enabled, forced, hidden, and restore reads the same indices.
        return new boolean[]{getValue(), enabled, forced, hidden};
    }

    @Override
    void restore(Object saved) {
        boolean[] flags = (boolean[]) saved;
        super.restore(flags[0]);
        enabled = flags[1];
        forced = flags[2];
        hidden = flags[3];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isHidden() {
        return hidden;
    }
}
