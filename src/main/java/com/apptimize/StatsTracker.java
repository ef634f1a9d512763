/*
 * Records which ids the user took part in and the metric values under the object's lock. Each
 * recorded change raises a version number, which callers compare with the version saved by
 * markUploaded. stop() freezes participations, metrics and version, while restore() and snapshot()
 * work on the separate entry map and item list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsTracker {
    private final Set<Long> participations = new HashSet<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private Map<Long, VariationRecord> entries = new HashMap<>();
    private List<VariationRecord> items = new ArrayList<>();
    private long version = 0;
    private long uploadedVersion = 0;
    /**
     * Only stop() sets this, and nothing in the class clears it.
     */
    private boolean stopped = false;

    public synchronized ProfileSnapshot snapshot() {
        return new ProfileSnapshot(entries, items, version);
    }

    public synchronized long getUploadedVersion() {
        return uploadedVersion;
    }

    public synchronized void markUploaded(ProfileSnapshot uploaded) {
        // Saves the snapshot's version rather than the current one, so changes made after the
        // snapshot was taken still read as not uploaded.
        uploadedVersion = uploaded.getVersion();
    }

    public synchronized void restore(Map<Long, VariationRecord> entries, List<VariationRecord> items) {
        this.entries = new HashMap<>(entries);
        this.items = new ArrayList<>(items);
    }

    public synchronized void markParticipation(long id) {
        // A repeated id is not added again, so the version stays the same.
        if (!stopped && participations.add(id)) {
            version++;
        }
    }

    public synchronized void incrementMetric(String name, double value) {
        if (stopped) {
            return;
        }
        Double current = metrics.get(name);
        // A new name starts at the value: adding 2.5 twice stores 2.5 and then 5.0.
        metrics.put(name, current == null ? value : current + value);
        version++;
    }

    public synchronized void setMetricValue(String name, double value) {
        if (stopped) {
            return;
        }
        metrics.put(name, value);
        version++;
    }

    public synchronized void stop() {
        stopped = true;
    }
}
