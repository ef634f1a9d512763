package com.apptimize;

/** Which SQLite database a store opens; each has its own file. */
public enum DatabaseType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    EVENTS, PRIMARY, SECONDARY
}
