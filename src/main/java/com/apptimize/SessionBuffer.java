/*
 * Buffers editor session input under one lock. Incoming JSON and prefetched URIs accumulate until
 * clear or finish. A dirty flag records changes since the last flush, and an active flag reports
 * whether a session is open. setSource and ingest open a session, while update and markChanged
 * only set dirty.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The editor session: the source of the change list being previewed, the editor data that came in and
 * whether the bound views changed (layout, scroll) since the last flush.
 */
class SessionBuffer implements UriListener {
    final ViewBindingManager owner;
    final EventReporter notifier;
    final SdkController controller;
    final ActivityDispatcher dispatcher;
    private String source;
    private final List<JSONObject> pending = new ArrayList<>();
    private final List<URI> prefetched = new ArrayList<>();
    private boolean dirty;
    private boolean active;

    SessionBuffer(ViewBindingManager owner, EventReporter notifier, SdkController controller, ActivityDispatcher dispatcher) {
        this.owner = owner;
        this.notifier = notifier;
        this.controller = controller;
        this.dispatcher = dispatcher;
    }

    synchronized void setSource(String source) {
        this.source = source;
        this.active = true;
    }

    synchronized void ingest(JSONObject data) {
        pending.add(data);
        active = true;
    }

    synchronized void update(JSONObject data) {
        pending.add(data);
        dirty = true;
    }

    synchronized void markChanged() {
        dirty = true;
    }

    /**
     * Returns the dirty flag and resets it, so each change is reported by at most one flush.
     */
    synchronized boolean flush() {
        boolean changed = dirty;
        dirty = false;
        return changed;
    }

    synchronized void clear() {
        pending.clear();
        prefetched.clear();
        dirty = false;
    }

    /**
     * Unlike clear, this also drops the source and ends the session, so isActive stays false until
     * setSource or ingest runs again.
     */
    synchronized void finish() {
        clear();
        source = null;
        active = false;
    }

    @Override
    public synchronized void onPreFetch(URI uri) {
        prefetched.add(uri);
    }

    @Override
    public synchronized boolean isActive() {
        return active;
    }
}
