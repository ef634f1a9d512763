package com.apptimize;

import java.util.List;

public interface ListSource {
    public List<RuleCondition> getAudienceConditions();
    public List<RuleCondition> getConstraintConditions();
}
