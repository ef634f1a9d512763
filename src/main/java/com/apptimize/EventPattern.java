package com.apptimize;

import java.util.Map;

/** A map of fields; one pattern matches another that holds each of its fields with an equal value. */
public class EventPattern {
    private final Map<String, String> fields;

    public EventPattern(Map<String, String> fields) {
        this.fields = fields;
    }

    /** Returns the number of fields matched, or -1 when a field is missing or differs; a field the other pattern lacks is read from the lookup. */
    public int compare(EventPattern other, Lookup lookup) {
        int matched = 0;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // The other pattern's own field wins; the lookup is asked only when that field is
            // absent.
            Object value = other.fields.get(entry.getKey());
            if (value == null) {
                value = lookup.lookup(entry.getKey());
            }
            // Compared case-insensitively as strings. Example: {a:"X", b:"y"} against {a:"x"},
            // with b found as "Y" by the lookup, gives 2.
            if (value == null || !value.toString().equalsIgnoreCase(entry.getValue())) {
                return -1;
            }
            matched++;
        }
        // An empty pattern matches anything and gives 0.
        return matched;
    }
}
