/*
 * Supplies two lists of rule conditions, one for audience and one for constraints.
 */
package com.apptimize;

import java.util.List;

public interface ConditionSource {
    public List<RuleCondition> getAudienceConditions();
    public List<RuleCondition> getConstraintConditions();
}
