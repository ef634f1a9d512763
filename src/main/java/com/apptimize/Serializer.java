/*
 * Holds a name and a class token; serialize(key) returns a fresh JSON object holding the name
 * under the caller's key, for example {"kind": name} when key is "kind".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class Serializer<T> {
    public static int flag;

    private final String name;
    private final Class<T> type;

    public Serializer(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    protected JSONObject serialize(String key) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(key, name);
        return json;
    }
}
