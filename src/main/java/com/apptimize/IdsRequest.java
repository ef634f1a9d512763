/*
 * An EventRecord built from a request builder. Its extra fields are "unconvertedIds", the
 * builder's ids as given, and "events", the ids of the builder's items in order. toJson writes
 * both, with "type" set to IdsRequest.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IdsRequest extends EventRecord {
    final AbstractRequestBuilder<?> source;

    IdsRequest(AbstractRequestBuilder<?> source) {
        // fieldsOf is static because an argument to super cannot use the object being constructed.
        super(source, fieldsOf(source));
        this.source = source;
    }

    /**
     * Returns a Builder that starts in the EXEMPT state.
     */
    static AbstractRequestBuilder<?> create() {
        return new Builder();
    }

    private static Map<String, Object> fieldsOf(AbstractRequestBuilder<?> source) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("unconvertedIds", source.ids);
        List<Long> events = new ArrayList<>();
        // Null items give an empty events list; items with ids 3 and 9 give [3, 9].
        for (int i = 0; source.items != null && i < source.items.size(); i++) {
            events.add(source.items.get(i).getId());
        }
        fields.put("events", events);
        return fields;
    }

    static final class Builder extends AbstractRequestBuilder<Builder> {
        Builder() {
            super(RequestState.EXEMPT);
        }
    }
}
