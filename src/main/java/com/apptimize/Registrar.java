package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the event syncers that have been created.
 */
class Registrar {
    private final List<EventSyncer> syncers = new ArrayList<>();

    /**
     * Synchronized, so syncers can be registered from several threads. The list only grows.
     */
    synchronized void register(EventSyncer syncer) {
        syncers.add(syncer);
    }
}
