/*
 * Keeps the current StateSnapshot under a lock and mirrors it to the cache holder as JSON text.
 * The constructor loads it, and each set writes it back at once. load is the same as getState, and
 * save and update are the same as setState.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps one StateSnapshot in memory and in a cache holder. */
public class StateHolder {
    private final CacheHolder cache;
    private final HookContext config;
    private final boolean cached;
    private StateSnapshot state;

    public StateHolder(CacheHolder cache, HookContext config, boolean cached) {
        this.cache = cache;
        this.config = config;
        this.cached = cached;
        refresh();
    }

    public synchronized StateSnapshot getState() {
        return state;
    }

    public StateSnapshot load() {
        return getState();
    }

    public synchronized void setState(StateSnapshot state) {
        this.state = state;
        commit();
    }

    public void save(StateSnapshot state) {
        setState(state);
    }

    public void update(StateSnapshot state) {
        setState(state);
    }

    /** Reads the state back from the cache holder. */
    public synchronized void refresh() {
        String data = cache.read();
        if (data == null) {
            state = null;
            return;
        }
        try {
            // A missing or unparseable stored state leaves state null rather than throwing.
            state = StateSnapshot.fromJson(new JSONObject(data), config);
        } catch (JSONException e) {
            state = null;
        }
    }

    /** Writes the state to the cache holder. */
    public synchronized void commit() {
        try {
            // A null state is written as null. If serializing fails, the error is logged and
            // nothing is written.
            cache.write(state == null ? null : state.toJson().toString());
        } catch (JSONException e) {
            config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        }
    }
}
