/*
 * Collects a name and an event type in a field map; each setter returns this for chaining. build
 * hands the request and the map to EventRecord.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class TrackEventRequest extends Request<TrackEventRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private TrackEventRequest() {
        super(RequestState.EXEMPT);
    }

    static TrackEventRequest create() {
        return new TrackEventRequest();
    }

    TrackEventRequest setName(String value) {
        fields.put("name", value);
        return this;
    }

    TrackEventRequest setEventType(EventType value) {
        // Stores the enum constant's name, so a null type throws a NullPointerException.
        fields.put("eventType", value.name());
        return this;
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
