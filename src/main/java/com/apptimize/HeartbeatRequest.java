/*
 * A request in the EXEMPT state, obtained through create(). build turns it into an EventRecord
 * holding the request's data and a copy of fields taken at build time.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class HeartbeatRequest extends Request<HeartbeatRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private HeartbeatRequest() {
        super(RequestState.EXEMPT);
    }

    static HeartbeatRequest create() {
        return new HeartbeatRequest();
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
