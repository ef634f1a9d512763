/*
 * Keeps the entries delivered for one node of a path, tagged with the generation that delivered
 * them, and hands other path positions to a DistributionStrategy. distribute stores entries once
 * the index reaches the end of the path. commit keeps them only when its generation matches the
 * last one stored, and otherwise clears them. Entries from a newer generation replace the pending
 * ones, while entries from the same generation are appended.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ChunkTracker {
    private static final String[] messages = decode("", "");

    private PathElement parent;
    private int version;
    private List<ChunkEntry> pending;
    private DistributionStrategy strategy;

    public ChunkTracker(final PathElement parent) {
        this.parent = parent;
        this.pending = new ArrayList<>();
        this.strategy = DistributionStrategy.create();
    }

    public static ChunkTracker create(final List<PathElement> path,
                                      final List<ChunkEntry> entries,
                                      final PathElement parent,
                                      final int generation) {
        ChunkTracker tracker = new ChunkTracker(parent);
        tracker.distribute(path, entries, 0, generation);
        return tracker;
    }

    private void addEntries(List<ChunkEntry> entries, final int generation) {
        int flag = DistributionStrategy.flag;
        Analytics.trace(messages[1], generation);
        for (ChunkEntry entry : entries) {
            Analytics.trace(messages[0], entry.getName());
            if (flag != 0) {
                break;
            }
        }
        // version starts at 0. Example: with version 3, a generation 4 batch replaces pending;
        // distribute then sets version to 4, so a second generation 4 batch is appended.
        if (version < generation) {
            pending = new ArrayList<>(entries);
            if (flag == 0) {
                return;
            }
        }
        pending.addAll(entries);
    }

    public void distribute(final List<PathElement> path, final List<ChunkEntry> entries, int index, int generation) {
        // Reaching the end of the path stores the entries here; smaller indexes go to the
        // strategy.
        if (index == path.size()) {
            addEntries(entries, generation);
            version = generation;
            if (DistributionStrategy.flag == 0) {
                return;
            }
        }
        strategy.distribute(path, entries, index, generation);
    }

    public boolean commit(int generation) {
        boolean committed = false;
        int flag = DistributionStrategy.flag;
        if (generation == version) {
            committed = true;
            if (flag != 0) {
                CompletionCallback.counter++;
            }
        }

        // A matching generation keeps the pending entries.
        if ((!committed || flag != 0) && !pending.isEmpty()) {
            // Example: with version 5, commit(6) clears pending here, while commit(5) keeps it.
            pending = new ArrayList<>();
        }

        // The strategy's commit is the left operand, so it always runs even when this tracker
        // already matched; either result marks the tracker committed and moves version.
        committed = DistributionStrategy.commit(strategy, generation) || committed;
        if (committed) {
            version = generation;
        }
        return committed;
    }

    static int getVersion(final ChunkTracker tracker) {
        return tracker.version;
    }

    /**
     * Returns the live list, not a copy.
     */
    static List<ChunkEntry> getPending(final ChunkTracker tracker) {
        return tracker.pending;
    }

    static PathElement getParent(final ChunkTracker tracker) {
        return tracker.parent;
    }

    static DistributionStrategy getStrategy(final ChunkTracker tracker) {
        return tracker.strategy;
    }

    // Decodes the XOR-encoded message table.
    private static String[] decode(final String... encoded) {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] ^= keyAt(j);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Returns the key char for a position, cycling through five fixed values by index mod 5.
     */
    private static char keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 8;
            case 1:
                return 79;
            case 2:
                return 126;
            case 3:
                return 62;
            default:
                return 123;
        }
    }
}
