/*
 * Builds a KeyStartEvent: fields gather in a map that the event's constructor reads directly, and
 * the request starts in the EXEMPT state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class KeyStartEventBuilder extends Request<KeyStartEventBuilder, KeyStartEvent> {
    final Map<String, Object> fields = new HashMap<>();

    KeyStartEventBuilder() {
        super(RequestState.EXEMPT);
    }

    KeyStartEventBuilder setOldKey(String value) {
        // Calling again replaces the earlier value; a null value is stored as is.
        fields.put("oldKey", value);
        return this;
    }

    @Override
    public KeyStartEvent build() {
        return new KeyStartEvent(this);
    }
}
