/*
 * Base for typed setting values with a numeric id. Each value is written to JSON with its
 * subclass's simple name as "type" and read back by matching that name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The typed value of a setting, with its id. */
public abstract class SettingValue {
    public static boolean debug;

    private final long id;

    SettingValue(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public abstract Object getValue();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", getClass().getSimpleName());
        // putOpt leaves "value" out when it is null, and fromJson then rebuilds a null value.
        json.putOpt("value", getValue());
        return json;
    }

    public static SettingValue fromJson(JSONObject json) throws JSONException {
        // Both id and type are required; getLong and getString throw when either is missing.
        long id = json.getLong("id");
        String type = json.getString("type");
        if (type.equals(StringSettingValue.class.getSimpleName())) {
            return new StringSettingValue(id, json.optString("value", null));
        }
        if (type.equals(IntegerSettingValue.class.getSimpleName())) {
            return new IntegerSettingValue(id, json.has("value") ? json.getInt("value") : null);
        }
        if (type.equals(DoubleSettingValue.class.getSimpleName())) {
            return new DoubleSettingValue(id, json.has("value") ? json.getDouble("value") : null);
        }
        if (type.equals(VariablesSettingValue.class.getSimpleName())) {
            return new VariablesSettingValue(id, json.optString("value", null));
        }
        // Any other type name is rejected, with that name as the message.
        throw new JSONException(type);
    }
}
