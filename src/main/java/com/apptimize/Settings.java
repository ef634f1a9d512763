package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The settings for an app key: the setting values of the last update. Immutable; see SettingsBuilder. */
public class Settings {
    /**
     * INITIAL and DEFAULTS are separate instances with the same content: no key and no values.
     */
    public static final Settings INITIAL = new Settings(null, Collections.emptyList());
    public static final Settings DEFAULTS = new Settings(null, Collections.emptyList());

    final String key;
    final List<Object> values;

    Settings(String key, List<Object> values) {
        this.key = key;
        // Copied before wrapping, so later changes to the builder's list never reach a built
        // Settings.
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** Whether the library runs (no setting that turns it off is known). */
    public boolean isEnabled() {
        return true;
    }

    /** Whether values may be written to storage (no setting that forbids it is known). */
    public boolean canPersist() {
        return true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null key is written as JSON null, so "key" is always present in the output.
        json.put("key", key == null ? JSONObject.NULL : key);
        json.put("values", new JSONArray(values));
        return json;
    }
}
