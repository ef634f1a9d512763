/*
 * A condition holding one string, written to JSON as an object with the single key value.
 */
package com.apptimize;

import org.json.JSONException;

import org.json.JSONObject;

public class StringCondition extends Condition {
    private final String value;

    public StringCondition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("value", value);
    }
}
