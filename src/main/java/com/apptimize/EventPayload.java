/*
 * A mutable map of event values bound to an EventLogger. It starts as a copy of the given map, or
 * empty when that map is null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class EventPayload extends HashMap<String, Object> {
    final EventLogger logger;

    EventPayload(EventLogger logger, Map<String, Object> values) {
        this.logger = logger;
        if (values != null) {
            putAll(values);
        }
    }

    /**
     * The value comes before the key here, and this map is returned so calls can be chained.
     */
    EventPayload putEntry(Object value, String key) {
        put(key, value);
        return this;
    }
}
