/*
 * Keeps per-thread trace state keyed by a long and evicts the least recently used entry once more
 * than TraceLogger.maxEntries are held.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings( "serial" )
class LruCache extends LinkedHashMap<Long, ThreadTraceState> {
    final TraceLogger owner;

    LruCache(TraceLogger owner) {
        // The true argument selects access order, so the eldest entry is the least recently used
        // one.
        super(50, 0.5f, true);
        this.owner = owner;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, ThreadTraceState> eldest) {
        // An entry with nonzero depth is kept even over the limit.
        return size() > TraceLogger.maxEntries && eldest.getValue().depth == 0;
    }
}
