package com.apptimize;

import java.util.List;

public interface ListSource {
    public List<RuleCondition> getAddedItems();
    public List<RuleCondition> getRemovedItems();
}
