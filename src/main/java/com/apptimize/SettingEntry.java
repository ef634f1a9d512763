package com.apptimize;

/** A value registered with PersistentSettings, with the parser for its stored form; or a named setting of a group. */
class SettingEntry<T> {
    ValueParser<T> parser;
    PersistedValue<T> persistedValue;
    String name;
    SettingValue value;

    /**
     * Group entries use name and value. Entries registered with PersistentSettings use parser and
     * persistedValue.
     */
    String getName() {
        return name;
    }

    SettingValue getValue() {
        return value;
    }
}
