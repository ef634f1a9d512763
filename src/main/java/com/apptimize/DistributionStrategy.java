/*
 * Hands entries to the ChunkTracker for path[index], making it on first use, and commits a
 * generation across all its trackers, reporting whether any committed.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places entries along a path: one ChunkTracker per path element below the current one.
 */
public class DistributionStrategy {
    public static int flag;

    private final Map<PathElement, ChunkTracker> children = new HashMap<>();

    public static DistributionStrategy create() {
        return new DistributionStrategy();
    }

    /**
     * index must be a valid position in path; the child receives index + 1 so it handles the next
     * element.
     */
    public void distribute(List<PathElement> path, List<ChunkEntry> entries, int index, int generation) {
        PathElement element = path.get(index);
        ChunkTracker child = children.get(element);
        if (child == null) {
            child = new ChunkTracker(element);
            children.put(element, child);
        }
        child.distribute(path, entries, index + 1, generation);
    }

    public static boolean commit(DistributionStrategy strategy, int generation) {
        boolean committed = false;
        for (ChunkTracker child : strategy.children.values()) {
            // commit is called before the OR, so every child commits even after an earlier one has
            // returned true.
            committed = child.commit(generation) || committed;
        }
        return committed;
    }
}
