/*
 * Keeps three maps keyed by long: firstSeen maps an id to the time it was first added, timestamps
 * maps a key to the time of its first range, and ranges maps a key to its latest range end. The
 * add methods report true only when something stored changed. getValue turns each map into a JSON
 * object with decimal-string keys under "ids", "times" and "ranges", and setValue rebuilds all
 * three maps from such an object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The participation history: when each id was first seen, when each key first ran and the ranges recorded for it.
 * It is saved and loaded through PersistentSettings.
 */
class EventHistory implements PersistedValue<JSONObject> {
    private static final String KEY = "eventHistory";
    private static final String IDS = "ids";
    private static final String RANGES = "ranges";
    private static final String TIMES = "times";

    private final Map<Long, Long> firstSeen = new HashMap<>();
    private final Map<Long, Long> timestamps = new HashMap<>();
    private final Map<Long, Long> ranges = new HashMap<>();

    /**
     * A null set returns false. An id already present keeps its first time: with 1 stored,
     * addIds({1, 2}, 50) adds only 2→50 and returns true.
     */
    boolean addIds(Set<Long> ids, long timestamp) {
        boolean changed = false;
        if (ids != null) {
            for (Long id : ids) {
                if (!firstSeen.containsKey(id)) {
                    firstSeen.put(id, timestamp);
                    changed = true;
                }
            }
        }
        return changed;
    }

    boolean addId(long id) {
        if (firstSeen.containsKey(id)) {
            return false;
        }
        // Unlike addIds, this stamps the id with the current wall-clock time rather than a time
        // the caller passes in.
        firstSeen.put(id, System.currentTimeMillis());
        return true;
    }

    boolean addRange(long key, long end, long timestamp) {
        // The end always replaces the old one, but the timestamp is kept from the first call for
        // this key. addRange(5, 100, t1) returns true, addRange(5, 100, t2) returns false, and
        // addRange(5, 200, t3) returns true while timestamps still holds t1.
        Long previous = ranges.put(key, end);
        if (!timestamps.containsKey(key)) {
            timestamps.put(key, timestamp);
        }
        // previous is unboxed here, so the ends are compared by value, not by Long identity.
        return previous == null || previous != end;
    }

    Map<Long, Long> getTimestamps() {
        // A copy is returned, so changes made by the caller do not reach the stored history.
        return new HashMap<>(timestamps);
    }

    Map<Long, Long> getRanges() {
        return new HashMap<>(ranges);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void setValue(JSONObject value) {
        // The maps are cleared before the null check, so a null value leaves the history empty.
        firstSeen.clear();
        timestamps.clear();
        ranges.clear();
        if (value == null) {
            return;
        }
        read(value.optJSONObject(IDS), firstSeen);
        read(value.optJSONObject(TIMES), timestamps);
        read(value.optJSONObject(RANGES), ranges);
    }

    @Override
    public JSONObject getValue() throws JSONException {
        JSONObject value = new JSONObject();
        value.put(IDS, write(firstSeen));
        value.put(TIMES, write(timestamps));
        value.put(RANGES, write(ranges));
        return value;
    }

    @Override
    public boolean shouldRemove() {
        return false;
    }

    private static void read(JSONObject json, Map<Long, Long> into) {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            // A name that is not a decimal long makes parseLong throw NumberFormatException after
            // the maps were already cleared. A value that is not a number is read as 0.
            into.put(Long.parseLong(name), json.optLong(name));
        }
    }

    private static JSONObject write(Map<Long, Long> values) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, Long> entry : values.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return json;
    }
}
