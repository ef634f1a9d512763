package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event that triggers an event-trigger experiment, or a visual change, kept as it was received. A change names
 * the path of its view (each element as PathElement.toJson writes it), the property, its value and the event
 * that applies it (none: at once).
 */
public class Trigger {
    private static final String PATH = "path";
    private static final String PROPERTY = "property";
    private static final String VALUE = "value";
    private static final String TRIGGER = "trigger";

    /**
     * Kept as received. toJson returns this same object, so changes made to it show in the
     * trigger.
     */
    private final JSONObject json;

    Trigger(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * Each getter returns null when its key is absent.
     */
    JSONArray getPath() {
        return json.optJSONArray(PATH);
    }

    String getProperty() {
        return json.optString(PROPERTY, null);
    }

    Object getValue() {
        return json.opt(VALUE);
    }

    String getTrigger() {
        return json.optString(TRIGGER, null);
    }

    /**
     * Throws JSONException when an element is not an object; the array's order is kept.
     */
    public static List<Trigger> parseList(JSONArray array) throws JSONException {
        List<Trigger> triggers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            triggers.add(new Trigger(array.getJSONObject(i)));
        }
        return triggers;
    }

    public static JSONArray toJsonArray(List<Trigger> triggers) {
        JSONArray array = new JSONArray();
        for (Trigger trigger : triggers) {
            array.put(trigger.toJson());
        }
        return array;
    }
}
