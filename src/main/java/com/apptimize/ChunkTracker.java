package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ChunkTracker {
    private static final String[] messages = decode("", "");

    private ComparableValue parent;
    private int version;
    private List<ChunkEntry> pending;
    private DistributionStrategy strategy;

    public ChunkTracker(final ComparableValue parent) {
        this.parent = parent;
        this.pending = new ArrayList<>();
        this.strategy = DistributionStrategy.create();
    }

    public static ChunkTracker create(final List<ComparableValue> disabler,
                                      final List<ChunkEntry> deploy,
                                      final ComparableValue parent,
                                      final int adapterGeneration) {
        ChunkTracker tracker = new ChunkTracker(parent);
        tracker.distribute(disabler, deploy, 0, adapterGeneration);
        return tracker;
    }

    private void addEntries(List<ChunkEntry> entries, final int adapterGeneration) {
        int flag = DistributionStrategy.flag;
        Analytics.trace(messages[1], adapterGeneration);
        for (ChunkEntry replacer : entries) {
            Analytics.trace(messages[0], replacer.getName());
            if (flag != 0) {
                break;
            }
        }
        if (version < adapterGeneration) {
            pending = new ArrayList<>(entries);
            if (flag == 0) {
                return;
            }
        }
        pending.addAll(entries);
    }

    public void distribute(final List<ComparableValue> downloadElementCount, final List<ChunkEntry> delegate, int index, int count) {
        if (index == downloadElementCount.size()) {
            addEntries(delegate, count);
            version = count;
            if (DistributionStrategy.flag == 0) {
                return;
            }
        }
        strategy.distribute(downloadElementCount, delegate, index, count);
    }

    public boolean commit(int adapterGeneration) {
        boolean committed = false;
        int flag = DistributionStrategy.flag;
        if (adapterGeneration == version) {
            committed = true;
            if (flag != 0) {
                CompletionCallback.counter++;
            }
        }

        // A matching generation keeps the pending entries.
        if ((!committed || flag != 0) && !pending.isEmpty()) {
            pending = new ArrayList<>();
        }

        committed = DistributionStrategy.commit(strategy, adapterGeneration) || committed;
        if (committed) {
            version = adapterGeneration;
        }
        return committed;
    }

    static int getVersion(final ChunkTracker tracker) {
        return tracker.version;
    }

    static List<ChunkEntry> getPending(final ChunkTracker tracker) {
        return tracker.pending;
    }

    static ComparableValue getParent(final ChunkTracker tracker) {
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
