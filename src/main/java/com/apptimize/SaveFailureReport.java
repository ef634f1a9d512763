package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/** Event attributes for a value that could not be saved: its key and the error. */
class SaveFailureReport extends HashMap<String, Object> {
    SaveFailureReport(PersistentSettings settings, SettingEntry<?> entry, JSONException e) {
        // The message may be null. String.valueOf turns it into the text "null", so a value is
        // always stored.
        put(entry.persistedValue.getKey(), String.valueOf(e.getMessage()));
    }
}
