package com.apptimize;

/** A named entry that a ChunkTracker places below a path. */
public class ChunkEntry {
    /**
     * Fixed at construction; there is no setter.
     */
    private final String name;

    public ChunkEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
