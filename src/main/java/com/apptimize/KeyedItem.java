package com.apptimize;

/**
 * An element of an event's content that is a named value.
 */
class KeyedItem implements Item {
    /**
     * The key names the value within the event's content. Either one may be null.
     */
    private final String key;
    private final Object value;

    KeyedItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }
}
