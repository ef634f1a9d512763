/*
 * A ConditionSource that also supplies a timestamp plus summary and sample JSON arrays for a given
 * context.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends ConditionSource {
    Long getTimestamp();
    JSONArray getSummaryJson(EvalContext context);
    JSONArray getSamplesJson(EvalContext context);
}
