package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A part of a hash rule: a fixed string, or the user's hash. */
public abstract class Condition {
    public static Condition fromJson(JSONObject json) {
        // A present value gives a fixed string, and a missing one means the user's hash.
        String value = json.optString("value", null);
        return value != null ? new StringCondition(value) : new HashCondition();
    }

    public abstract JSONObject toJson() throws JSONException;
}
