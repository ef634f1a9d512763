package com.apptimize;

/** A value registered with PersistentSettings, with the parser for its stored form; or a named setting of a group. */
class SettingEntry<T> {
    ValueParser<T> accessor;
    PersistedValue<T> callback;
    String name;
    SettingValue value;

    String getName() {
        return name;
    }

    SettingValue getValue() {
        return value;
    }
}
