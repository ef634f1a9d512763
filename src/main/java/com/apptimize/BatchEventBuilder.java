/*
 * Collects a batch event's serverTime, oldest and latest timestamps into a field map. Each setter
 * returns the builder for chaining, and build hands the map to a new BatchEvent.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class BatchEventBuilder extends Request<BatchEventBuilder, BatchEvent> {
    /**
     * BatchEvent's constructor reads this map directly; if a setter is called twice, the last
     * value stays.
     */
    final Map<String, Object> fields = new HashMap<>();

    BatchEventBuilder() {
        super(RequestState.EXEMPT);
    }

    BatchEventBuilder setServerTime(long value) {
        fields.put("serverTime", value);
        return this;
    }

    BatchEventBuilder setOldest(long value) {
        fields.put("oldest", value);
        return this;
    }

    BatchEventBuilder setLatest(long value) {
        fields.put("latest", value);
        return this;
    }

    @Override
    public BatchEvent build() {
        return new BatchEvent(this);
    }
}
