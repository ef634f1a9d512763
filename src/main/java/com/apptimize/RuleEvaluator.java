package com.apptimize;

/** Evaluates a node's targeting rules (added items) and override rules (removed items). */
class RuleEvaluator extends FilterBase<ListSource, Boolean> {
    private final EvalContext context;
    private boolean enabled = true;
    private boolean forced;
    private boolean hidden;

    RuleEvaluator(EvalContext context) {
        super(ListSource.class, true);
        this.context = context;
    }

    @Override
    protected Boolean filter(ListSource input) {
        enabled = true;
        hidden = false;
        for (RuleCondition condition : input.getAddedItems()) {
            Boolean match = condition.evaluate(context);
            if (match == null) {
                hidden = true;
            }
            if (match == null || !match) {
                enabled = false;
            }
        }
        forced = false;
        for (RuleCondition condition : input.getRemovedItems()) {
            Boolean match = condition.evaluate(context);
            if (match != null && match) {
                forced = true;
            }
        }
        return enabled || forced;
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
