package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction on the event store that also writes and removes queued events.
 */
class QueueTransaction extends TransactionWrapper {
    QueueTransaction(SqliteStore sqliteStore) {
        super(sqliteStore);
    }

    /**
     * Returns the newest stored event, which carries the dispatcher's last sequence, timestamp, params and key.
     */
    JSONObject readState() {
        // Reads within this transaction's database.
        return sqliteStore.readLast(database);
    }

    void insert(JSONObject event) {
        sqliteStore.insert(database, event);
    }

    /**
     * Deletes each event in turn inside this transaction. An empty list deletes nothing.
     */
    void markSent(List<JSONObject> events) {
        for (JSONObject event : events) {
            sqliteStore.delete(database, event);
        }
    }
}
