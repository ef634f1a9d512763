/*
 * Copies a request's key, sequence, timestamp, params, user id and three time values, plus extra
 * fields, when it is built. toJson writes them under fixed names, with "type" set to the runtime
 * class's simple name, so an IdsRequest writes "IdsRequest". The static read methods take
 * sequence, timestamp, params and key back out of such JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built event as it is kept in the event queue and the SQLite store.
 */
class EventRecord {
    private static final String TYPE = "type";
    private static final String KEY = "key";
    private static final String SEQUENCE = "sequence";
    private static final String TIMESTAMP = "timestamp";
    private static final String PARAMS = "params";
    private static final String USER_ID = "userId";
    private static final String EPOCH_TIME = "epochTime";
    private static final String MONOTONIC_TIME = "monotonicTime";
    private static final String TIME_OFFSET = "timeOffset";

    final String key;
    final long sequence;
    final long timestamp;
    final Map<String, Object> params;
    final String userId;
    final long epochTime;
    final long monotonicTime;
    final long timeOffset;
    final Map<String, Object> fields;

    EventRecord(Request<?, ?> request, Map<String, Object> fields) {
        this.key = request.getKey();
        this.sequence = request.getSequence();
        this.timestamp = request.getTimestamp();
        this.params = request.getParams();
        this.userId = request.getUserId();
        this.epochTime = request.getEpochTime();
        this.monotonicTime = request.getMonotonicTime();
        this.timeOffset = request.getTimeOffset();
        // The fields map is copied, so later changes to the caller's map do not alter this record.
        this.fields = new HashMap<>(fields);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, getClass().getSimpleName());
        // A null key is written as JSONObject.NULL so the name is still present. readKey maps it
        // back to null.
        json.put(KEY, key == null ? JSONObject.NULL : key);
        json.put(SEQUENCE, sequence);
        json.put(TIMESTAMP, timestamp);
        // Null params are written as an empty object, which readParams turns into an empty map.
        json.put(PARAMS, params == null ? new JSONObject() : new JSONObject(params));
        json.put(USER_ID, userId == null ? JSONObject.NULL : userId);
        json.put(EPOCH_TIME, epochTime);
        json.put(MONOTONIC_TIME, monotonicTime);
        json.put(TIME_OFFSET, timeOffset);
        // Extra fields are put after the fixed ones, so a field named, for example, "key" replaces
        // the fixed value. wrap turns collections and maps into JSON arrays and objects.
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            json.put(field.getKey(), JSONObject.wrap(field.getValue()));
        }
        return json;
    }

    static long readSequence(JSONObject json) throws JSONException {
        // getLong throws JSONException when the name is missing or its value is not a number;
        // readTimestamp behaves the same.
        return json.getLong(SEQUENCE);
    }

    static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static Map<String, Object> readParams(JSONObject json) throws JSONException {
        JSONObject params = json.optJSONObject(PARAMS);
        if (params == null) {
            // An absent or non-object params entry gives an immutable empty map, which callers
            // cannot add to.
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, params.get(name));
        }
        return map;
    }

    static String readKey(JSONObject json) throws JSONException {
        // isNull is also true when the key is absent, so a missing key reads as null rather than
        // throwing.
        return json.isNull(KEY) ? null : json.getString(KEY);
    }
}
