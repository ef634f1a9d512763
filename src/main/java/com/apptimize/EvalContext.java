/*
 * Holds the inputs rule evaluation reads; the with and forSequence methods return a new context
 * that differs in one field and shares every other reference, maps included.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The inputs targeting rules are evaluated against. */
public class EvalContext {
    private final AttributeLookup attributeLookup;
    private final Map<String, Object> attributes;
    private final Map<String, Object> properties;
    private final Map<String, Boolean> keys;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> tagSets;
    private final long time;
    private final int sequenceNumber;
    private final int appVersion;

    public EvalContext(AttributeLookup attributeLookup, Map<String, Object> attributes, Map<String, Object> properties,
                       Map<String, Boolean> keys, List<Map<String, Object>> history, Map<String, Set<String>> tagSets,
                       long time, int sequenceNumber) {
        // The public constructor always starts with appVersion 0; withVersion is the only way to
        // set another value.
        this(attributeLookup, attributes, properties, keys, history, tagSets, time, sequenceNumber, 0);
    }

    private EvalContext(AttributeLookup attributeLookup, Map<String, Object> attributes, Map<String, Object> properties,
                        Map<String, Boolean> keys, List<Map<String, Object>> history, Map<String, Set<String>> tagSets,
                        long time, int sequenceNumber, int appVersion) {
        this.attributeLookup = attributeLookup;
        // Null maps are replaced by fresh empty HashMaps, so the map getters never return null;
        // history gets no such default and may be null.
        this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
        this.properties = properties != null ? properties : new HashMap<String, Object>();
        this.keys = keys != null ? keys : new HashMap<String, Boolean>();
        this.history = history;
        this.tagSets = tagSets != null ? tagSets : new HashMap<String, Set<String>>();
        this.time = time;
        this.sequenceNumber = sequenceNumber;
        this.appVersion = appVersion;
    }

    public EvalContext withKeys(Map<String, Boolean> keys) {
        // The new context shares the other maps with this one, so a change made to a map through
        // either context shows in both; a null keys argument becomes an empty map.
        return new EvalContext(attributeLookup, attributes, properties, keys, history, tagSets, time, sequenceNumber, appVersion);
    }

    public EvalContext withTagSets(Map<String, Set<String>> tagSets) {
        return new EvalContext(attributeLookup, attributes, properties, keys, history, tagSets, time, sequenceNumber, appVersion);
    }

    /**
     * For example, withVersion(5) on a fresh context returns a context whose getAppVersion is 5
     * while the original still reports 0.
     */
    public EvalContext withVersion(int appVersion) {
        return new EvalContext(attributeLookup, attributes, properties, keys, history, tagSets, time, sequenceNumber, appVersion);
    }

    public EvalContext forSequence(int sequenceNumber) {
        // Keeps every input but the sequence number, so forSequence(2) on a context at sequence 1
        // gives a context at sequence 2 with the same maps.
        return new EvalContext(attributeLookup, attributes, properties, keys, history, tagSets, time, sequenceNumber, appVersion);
    }

    public AttributeLookup getAttributeLookup() {
        return attributeLookup;
    }

    public EvalContext getUserData() {
        // Returns this same object, not a copy.
        return this;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Boolean> getKeys() {
        return keys;
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public Map<String, Set<String>> getTagSets() {
        return tagSets;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
