/*
 * An immutable record of a received update and its context, with overrides kept as a set of
 * variant ids. fromJson and toJson share field names, and the with methods return changed copies.
 * The operation is always parsed as a ServerUpdate, and toJson requires one because it casts.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An update as it was received: by whom, when, from where, and the variants forced at the time. */
public class StateSnapshot {
    private final String owner;
    private final String sessionId;
    private final String sourceName;
    private final long timestamp;
    private final Operation operation;
    private final Set<Long> overrides;
    private final String identifier;

    public StateSnapshot(String owner, String sessionId, String sourceName, long timestamp, Operation operation,
                         Set<Long> overrides, String identifier) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.sourceName = sourceName;
        this.timestamp = timestamp;
        this.operation = operation;
        // The set is copied, so later changes by the caller do not reach it; null becomes an empty
        // set.
        this.overrides = overrides != null ? new HashSet<>(overrides) : new HashSet<Long>();
        this.identifier = identifier;
    }

    public static StateSnapshot fromJson(JSONObject json, HookContext config) throws JSONException {
        Set<Long> overrides = new HashSet<>();
        JSONArray ids = json.optJSONArray("overrides");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            overrides.add(ids.getLong(i));
        }
        // Missing strings read as null and a missing timestamp as 0; operation is the only
        // required field.
        return new StateSnapshot(json.optString("owner", null), json.optString("sessionId", null),
                json.optString("sourceName", null), json.optLong("timestamp"),
                ServerUpdate.fromJson(json.getJSONObject("operation"), config), overrides,
                json.optString("identifier", null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves null strings out, and fromJson reads them back as null.
        json.putOpt("owner", owner);
        json.putOpt("sessionId", sessionId);
        json.putOpt("sourceName", sourceName);
        json.put("timestamp", timestamp);
        json.put("operation", ((ServerUpdate) operation).toJson());
        json.put("overrides", new JSONArray(overrides));
        json.putOpt("identifier", identifier);
        return json;
    }

    public StateSnapshot withOverrides(Set<Long> overrides) {
        // The constructor copies overrides again; all other fields are shared with this snapshot.
        return new StateSnapshot(owner, sessionId, sourceName, timestamp, operation, overrides, identifier);
    }

    public StateSnapshot withTimestamp(long timestamp) {
        // The parameter shadows the field, so the copy gets the new timestamp.
        return new StateSnapshot(owner, sessionId, sourceName, timestamp, operation, overrides, identifier);
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * getOperation, getHeader and getContent all return the same object.
     */
    public Operation getHeader() {
        return operation;
    }

    public Object getContent() {
        return operation;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Set<Long> getOverrides() {
        // Returns the internal set itself, so a caller's changes alter this snapshot.
        return overrides;
    }

    public Long getId() {
        // The id is the timestamp, boxed.
        return timestamp;
    }
}
