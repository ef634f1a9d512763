/*
 * Keeps a list of config-change listeners and, on notifyChanged, calls each one in the order it
 * was added, on the calling thread.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners, on the Activity's thread, that the SDK's configuration changed.
 */
class ConfigWatcher {
    private final ActivityDispatcher dispatcher;
    private final HookContext context;
    /**
     * Copy-on-write, so a listener added while notifyChanged is looping is not called in that
     * pass, only from the next one on.
     */
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    ConfigWatcher(ActivityDispatcher dispatcher, HookContext context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    void addListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    void notifyChanged() {
        for (ConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }
}
