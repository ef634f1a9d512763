/*
 * Copies a Settings' key and values into mutable form for editing, and build makes a new Settings
 * from them. The Settings constructor copies the list, so later edits to the builder leave
 * Settings already built unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class SettingsBuilder {
    private String key;
    private final List<Object> values;

    public SettingsBuilder(Settings settings) {
        this.key = settings.key;
        this.values = new ArrayList<>(settings.values);
    }

    public static SettingsBuilder create() {
        return new SettingsBuilder(Settings.INITIAL);
    }

    public SettingsBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Replaces only the values; the key set earlier stays.
     */
    public SettingsBuilder setValues(Settings settings) {
        values.clear();
        values.addAll(settings.values);
        return this;
    }

    public SettingsBuilder add(Object value) {
        values.add(value);
        return this;
    }

    public Settings build() {
        return new Settings(key, values);
    }
}
