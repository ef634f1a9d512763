/*
 * Generic base for event builders. T is the concrete builder, so setters chain without casts, and
 * R is the record that build produces. The base holds the request state and the common event
 * fields: key, sequence, timestamps, params, user id and clock readings.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

abstract class Request<T extends Request<T, R>, R extends EventRecord> {
    private final RequestState state;

    Request(RequestState state) {
        this.state = state;
    }

    RequestState getState() {
        return state;
    }

    @SuppressWarnings("unchecked")
    T self() {
        // The unchecked cast holds only while each subclass names itself as T, as
        // RangeEventBuilder and RecordsRequest do.
        return (T) this;
    }

    private String key;
    private long sequence;
    private long timestamp;
    private long endTimestamp;
    /**
     * Starts as an empty map; setParams stores the caller's map itself in its place.
     */
    private Map<String, Object> params = new HashMap<>();
    private String userId;
    private long epochTime;
    private long monotonicTime;
    private long timeOffset;

    T setKey(String key) { this.key = key; return self(); }
    String getKey() { return key; }
    T setSequence(long sequence) { this.sequence = sequence; return self(); }
    long getSequence() { return sequence; }
    T setTimestamp(long timestamp) { this.timestamp = timestamp; return self(); }
    long getTimestamp() { return timestamp; }
    long getEndTimestamp() { return endTimestamp; }
    T setParams(Map<String, Object> params) { this.params = params; return self(); }
    Map<String, Object> getParams() { return params; }
    T setUserId(String userId) { this.userId = userId; return self(); }
    String getUserId() { return userId; }
    /**
     * Setting epoch time also sets timestamp and end timestamp, so 1000 gives all three the value
     * 1000. A later setTimestamp changes only timestamp, so the order of calls matters.
     */
    T setEpochTime(long epochTime) { this.epochTime = epochTime; this.timestamp = epochTime; this.endTimestamp = epochTime; return self(); }
    long getEpochTime() { return epochTime; }
    T setMonotonicTime(long monotonicTime) { this.monotonicTime = monotonicTime; return self(); }
    long getMonotonicTime() { return monotonicTime; }
    T setTimeOffset(long timeOffset) { this.timeOffset = timeOffset; return self(); }
    long getTimeOffset() { return timeOffset; }

    public abstract R build();
}
