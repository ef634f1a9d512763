/*
 * Builds an EventRecord for a batch from a start id, a set of unconverted ids and the ids of its
 * events, all kept in a field map that build passes on.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BatchRequest extends Request<BatchRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    private BatchRequest() {
        super(RequestState.EXEMPT);
    }

    /**
     * Factory in place of the private constructor.
     */
    static BatchRequest create() {
        return new BatchRequest();
    }

    BatchRequest setStartId(int value) {
        fields.put("startId", value);
        return this;
    }

    BatchRequest setUnconvertedIds(Set<Long> value) {
        fields.put("unconvertedIds", value);
        return this;
    }

    /**
     * Only each event's id is stored, in list order, not the events themselves; an empty list
     * stores an empty id list.
     */
    BatchRequest setEvents(List<EventItem> events) {
        List<Long> ids = new ArrayList<>();
        for (EventItem event : events) {
            ids.add(event.getId());
        }
        fields.put("events", ids);
        return this;
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
