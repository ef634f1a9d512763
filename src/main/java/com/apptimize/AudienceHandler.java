/*
 * An accept-all visitor that also holds an owner and three filter collaborators (evaluator,
 * enabled-id filter and audience filter), all set after construction.
 */
package com.apptimize;

/** Holds the filters of the settings pass. */
class AudienceHandler extends AcceptAllVisitor {
    private final Object owner;
    private RuleEvaluator evalCondition;
    private EnabledIdFilter enabledIdFilter;
    private AudienceFilter audienceFilter;

    AudienceHandler(Object owner) {
        this.owner = owner;
    }

    void setEvalCondition(RuleEvaluator evalCondition) {
        this.evalCondition = evalCondition;
    }

    void setEnabledIdFilter(EnabledIdFilter enabledIdFilter) {
        this.enabledIdFilter = enabledIdFilter;
    }

    void setAudienceFilter(AudienceFilter audienceFilter) {
        this.audienceFilter = audienceFilter;
    }
}
