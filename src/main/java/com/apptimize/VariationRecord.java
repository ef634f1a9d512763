/*
 * Pairs a variant with its setting value. toJson writes the variant id, the test name and, when
 * present, the value. fromJson parses a SettingDefinition and has ComponentMapper build the record
 * from it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant the user is in, with the setting value it came from. */
public class VariationRecord {
    final TrackedItem item;
    final SettingValue settingValue;

    public VariationRecord(TrackedItem item, SettingValue settingValue) {
        this.item = item;
        this.settingValue = settingValue;
    }

    public static VariationRecord fromJson(JSONObject json, HookContext config) throws JSONException {
        SettingDefinition definition = SettingDefinition.fromJson(json);
        VariationRecord record = ComponentMapper.buildComponent(definition);
        // A definition the mapper cannot turn into a record is reported as a JSONException
        // carrying the definition's name.
        if (record == null) {
            throw new JSONException(definition.name);
        }
        return record;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", item.getVariantId());
        json.put("name", item.getTestName());
        if (settingValue != null) {
            json.put("value", settingValue.toJson());
        }
        return json;
    }
}
