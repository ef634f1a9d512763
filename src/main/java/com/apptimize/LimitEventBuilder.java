/*
 * Builds a LimitEvent: fields gather in a map that the event's constructor reads directly, and the
 * request starts in the EXEMPT state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class LimitEventBuilder extends Request<LimitEventBuilder, LimitEvent> {
    final Map<String, Object> fields = new HashMap<>();

    LimitEventBuilder() {
        super(RequestState.EXEMPT);
    }

    LimitEventBuilder setCount(int value) {
        // The int is boxed to an Integer in the map, and a later call replaces it.
        fields.put("count", value);
        return this;
    }

    @Override
    public LimitEvent build() {
        return new LimitEvent(this);
    }
}
