package com.apptimize;

import org.json.JSONException;

/** A value PersistentSettings saves under its key and hands back on load. */
public interface PersistedValue<T> {
    /**
     * A value saved under its key, with a flag for whether it should be removed.
     */
    String getKey();

    void setValue(T value);

    T getValue() throws JSONException;

    boolean shouldRemove();
}
