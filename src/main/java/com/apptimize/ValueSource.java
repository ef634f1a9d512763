/*
 * Subclasses supply getValue from an evaluation context. By default a source is not versioned,
 * reporting a missing value does nothing, and writeTo stores the name in the given object.
 */
package com.apptimize;

import org.json.JSONException;

import org.json.JSONObject;

/** Where a targeting rule takes the value it compares. */
public abstract class ValueSource {
    final String name;

    ValueSource(String name) {
        this.name = name;
    }

    public abstract Object getValue(EvalContext context);

    public boolean isVersioned(EvalContext context) {
        return false;
    }

    public void reportMissing() {
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put("", name);
    }
}
