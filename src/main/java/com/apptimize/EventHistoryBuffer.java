package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the events handed to it as plain maps, the event history that targeting reads.
 */
class EventHistoryBuffer {
    private final List<Map<String, Object>> history = new ArrayList<>();

    synchronized void enqueue(JSONObject event) {
        Map<String, Object> entry = new HashMap<>();
        // The top-level fields are copied when the event is added, so later changes to the
        // JSONObject's own keys don't show; nested objects are still shared.
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            String name = keys.next();
            entry.put(name, event.opt(name));
        }
        history.add(entry);
    }

    synchronized List<Map<String, Object>> getHistory() {
        // The list is copied but the maps in it are shared with the buffer.
        return new ArrayList<>(history);
    }
}
