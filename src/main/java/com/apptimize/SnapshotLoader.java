/*
 * Parses stored text into a StateSnapshot and wraps it in a ConfigSnapshot whose lookup maps, sets
 * and event list all start empty. Null text or malformed JSON gives null instead of an exception.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds a ConfigSnapshot from a state stored in a cache holder. */
class SnapshotLoader {
    static ConfigSnapshot load(String data, HookContext config) {
        if (data == null) {
            return null;
        }
        try {
            return new ConfigSnapshot(StateSnapshot.fromJson(new JSONObject(data), config),
                    new HashMap<String, NamedComponent>(), new HashMap<String, NamedComponent>(), new HashMap<String, Long>(),
                    new HashSet<Long>(), new HashSet<String>(), new ArrayList<EventBatch>());
        } catch (JSONException e) {
            return null;
        }
    }
}
