/*
 * Holds an immutable map of named boolean flags that can be built from a JSON object or written
 * back to one.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlagMap {
    private Map<String, Boolean> flags;

    public FlagMap() {
        // An empty instance uses the shared immutable empty map.
        flags = Collections.emptyMap();
    }

    public FlagMap(Map<String, Boolean> flags) {
        // Copies the given map before wrapping it, so later changes to the caller's map do not
        // show here and callers of getFlags cannot modify it.
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
    }

    public static FlagMap fromJson(JSONObject json) throws JSONException {
        return new FlagMap(JsonUtils.toTypedMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(flags);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }
}
