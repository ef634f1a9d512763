/*
 * Decides selection from three optional collaborators set after construction: an enabled-id filter
 * whose TRUE value wins outright, a rule evaluator that must report enabled or forced, and a
 * bucket filter that must not report FALSE. filter ignores its input and returns get().
 */
package com.apptimize;

/** Whether the current variant is selected: forced, or targeted and in the bucket. */
class AudienceFilter extends FilterBase<TrackedItem, Boolean> implements FlagProvider {
    private BucketRangeFilter bucketFilter;
    private RuleEvaluator evalCondition;
    private EnabledIdFilter enabledIdFilter;

    AudienceFilter() {
        super(TrackedItem.class, false);
    }

    void setBucketFilter(BucketRangeFilter bucketFilter) {
        this.bucketFilter = bucketFilter;
    }

    void setEvalCondition(RuleEvaluator evalCondition) {
        this.evalCondition = evalCondition;
    }

    void setEnabledIdFilter(EnabledIdFilter enabledIdFilter) {
        this.enabledIdFilter = enabledIdFilter;
    }

    @Override
    protected Boolean filter(TrackedItem input) {
        return get();
    }

    @Override
    public boolean get() {
        if (enabledIdFilter != null && Boolean.TRUE.equals(enabledIdFilter.getValue())) {
            return true;
        }
        // A missing collaborator passes its check, and a null bucket value counts as in; for
        // example, an enabled evaluator with a null bucket value gives true.
        return (evalCondition == null || evalCondition.isEnabled() || evalCondition.isForced())
                && (bucketFilter == null || !Boolean.FALSE.equals(bucketFilter.getValue()));
    }
}
