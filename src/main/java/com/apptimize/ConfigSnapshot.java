/*
 * Holds a read-only view captured from a source state snapshot: experiment and override maps keyed
 * by name, version numbers, id and name sets, and event batches. The constructor copies each
 * collection and wraps it as unmodifiable. Later changes to the caller's collections are not seen
 * here, and callers cannot change what the getters return. Building a snapshot and reading its
 * events each report to Analytics.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of experiments, overrides, versions, ids, names and events.
 */
public class ConfigSnapshot {
    public final static String simpleName = ConfigSnapshot.class.getSimpleName();

    /**
     * Computed once when the class loads. Index 0 labels the event list recorded at construction,
     * and index 1 labels each getEvents call.
     */
    private static final String[] strings = {decode(""), decode("")};

    private final Map<String, NamedComponent> experimentsByName;
    private final Map<String, NamedComponent> overridesByName;
    private final StateSnapshot source;
    private final Set<Long> ids;
    private final Set<String> names;
    private final List<EventBatch> events;
    private final Map<String, Long> versions;

    /**
     * Any null argument ends in a NullPointerException. The copying constructors throw on a null
     * map, set or list, and the explicit check below covers a null source.
     */
    public ConfigSnapshot(StateSnapshot source,
                          Map<String, NamedComponent> experiments,
                          Map<String, NamedComponent> overrides,
                          Map<String, Long> versions,
                          Set<Long> ids,
                          Set<String> names,
                          List<EventBatch> events) {

        boolean verbose = DebugFlags.enabled;
        this.source = source;
        this.experimentsByName = Collections.unmodifiableMap(new HashMap<>(experiments));
        this.overridesByName = Collections.unmodifiableMap(new HashMap<>(overrides));
        this.versions = Collections.unmodifiableMap(new HashMap<>(versions));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.names = Collections.unmodifiableSet(new HashSet<>(names));
        this.events = Collections.unmodifiableList(new ArrayList<>(events));

        // Records the copied, unmodifiable list, not the list the caller passed in.
        Analytics.recordList(strings[0], this.events);

        if (source == null || experiments == null || overrides == null || versions == null
                || ids == null || names == null) {
            throw new NullPointerException();
        }

        if (CompletionCallback.counter != 0) {
            DebugFlags.enabled = !verbose;
        }
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 71;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Each call records an analytics entry before returning the same unmodifiable list.
     */
    public List<EventBatch> getEvents() {
        Analytics.record(strings[1]);
        return events;
    }

    public StateSnapshot getSource() {
        return source;
    }

    /**
     * The map is unmodifiable, so put or remove on it throws UnsupportedOperationException.
     */
    public Map<String, NamedComponent> getExperiments() {
        return experimentsByName;
    }

    public Map<String, NamedComponent> getOverrides() {
        return overridesByName;
    }

    public Set<String> getNames() {
        return names;
    }

    public Map<String, Long> getVersions() {
        return versions;
    }

    public Set<Long> getIds() {
        return ids;
    }
}
