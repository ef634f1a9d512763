package com.apptimize;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An event that triggers an event-trigger experiment, kept as it was received. */
public class Trigger {
    private final JSONObject json;

    Trigger(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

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
