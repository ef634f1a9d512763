/*
 * Builds a KeyEndEvent: fields gather in a map that the event's constructor reads directly, and
 * the request starts in the EXEMPT state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class KeyEndEventBuilder extends Request<KeyEndEventBuilder, KeyEndEvent> {
    final Map<String, Object> fields = new HashMap<>();

    KeyEndEventBuilder() {
        super(RequestState.EXEMPT);
    }

    KeyEndEventBuilder setNewKey(String value) {
        // Calling again replaces the earlier value; a null value is stored as is.
        fields.put("newKey", value);
        return this;
    }

    @Override
    public KeyEndEvent build() {
        return new KeyEndEvent(this);
    }
}
