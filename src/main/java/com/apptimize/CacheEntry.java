package com.apptimize;

import java.util.Date;

/** A cache file's contents and the time it was last written. */
public class CacheEntry {
    /**
     * Both fields are set once; the time comes from the file, the data may be null.
     */
    private final Date timestamp;
    private final String data;

    public CacheEntry(Date timestamp, String data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getData() {
        return data;
    }
}
