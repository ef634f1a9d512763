/*
 * Builder for a custom event record, exempt by request state: fields collects named values,
 * setName stores its value under "name", and build hands this request and the map to an
 * EventRecord.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class CustomEventRequest extends Request<CustomEventRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private CustomEventRequest() {
        super(RequestState.EXEMPT);
    }

    static CustomEventRequest create() {
        return new CustomEventRequest();
    }

    CustomEventRequest setName(String value) {
        fields.put("name", value);
        return this;
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
