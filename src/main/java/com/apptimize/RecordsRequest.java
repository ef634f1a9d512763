/*
 * Builds an event record whose "records" field lists the sequence numbers of other records; its
 * state is always EXEMPT.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RecordsRequest extends Request<RecordsRequest, EventRecord> {
    final Map<String, Object> fields = new HashMap<>();

    /**
     * The constructor is private, so instances come only from create.
     */
    private RecordsRequest() {
        super(RequestState.EXEMPT);
    }

    static RecordsRequest create() {
        return new RecordsRequest();
    }

    RecordsRequest setRecords(List<EventRecord> records) {
        // Only sequences are kept, in input order: records with sequences 4 and 7 give [4, 7], and
        // an empty list gives [].
        List<Long> sequences = new ArrayList<>();
        for (EventRecord record : records) {
            sequences.add(record.sequence);
        }
        fields.put("records", sequences);
        return this;
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this, fields);
    }
}
