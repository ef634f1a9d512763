/*
 * Reads a setting from JSON: the "value" object becomes a SettingValue, and the id is that value's
 * numeric id as a string rather than a field of its own.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A setting as stored: its id, its name and its typed value. */
public class SettingDefinition {
    public final String id;
    public final String name;
    public final SettingValue value;
    public final SettingValue metadata;

    SettingDefinition(String id, String name, SettingValue value) {
        this.id = id;
        this.name = name;
        this.value = value;
        // metadata is the same object as value.
        this.metadata = value;
    }

    public static SettingDefinition fromJson(JSONObject json) throws JSONException {
        SettingValue value = SettingValue.fromJson(json.getJSONObject("value"));
        return new SettingDefinition(String.valueOf(value.getId()), json.getString("name"), value);
    }
}
