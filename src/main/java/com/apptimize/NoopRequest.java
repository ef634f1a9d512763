/*
 * A request that builds a plain EventRecord from its field map, which starts empty; the private
 * constructor leaves create as the only way in, and it starts EXEMPT.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class NoopRequest extends Request<NoopRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private NoopRequest() {
        super(RequestState.EXEMPT);
    }

    static NoopRequest create() {
        return new NoopRequest();
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
