package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends ListSource {
    Long getTimestamp();
    JSONArray getSummaryJson(EvalContext context);
    JSONArray getSamplesJson(EvalContext context);
}
