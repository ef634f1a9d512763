/*
 * Fluent builder for a RangeEvent. Each setter stores a long in the field map under its own key
 * and returns the builder, so calls can be chained, and the request state is always EXEMPT.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class RangeEventBuilder extends Request<RangeEventBuilder, RangeEvent> {
    final Map<String, Object> fields = new HashMap<>();

    RangeEventBuilder() {
        super(RequestState.EXEMPT);
    }

    RangeEventBuilder setStart(long value) {
        // Setting the same field twice keeps only the last value, because the map replaces the
        // earlier entry; unset fields are simply absent.
        fields.put("start", value);
        return this;
    }

    RangeEventBuilder setEnd(long value) {
        fields.put("end", value);
        return this;
    }

    RangeEventBuilder setOffset(long value) {
        fields.put("offset", value);
        return this;
    }

    RangeEventBuilder setRangeFrom(long value) {
        fields.put("rangeFrom", value);
        return this;
    }

    RangeEventBuilder setRangeTo(long value) {
        fields.put("rangeTo", value);
        return this;
    }

    @Override
    public RangeEvent build() {
        return new RangeEvent(this);
    }
}
