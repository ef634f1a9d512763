/*
 * Every add writes the pending list out at once through flushToStore, and cancel, flush and
 * onBatchComplete do the same write. flushToStore opens a QueueTransaction on the provider's
 * database, lets apply insert each event's JSON, and commits. All methods share this object's
 * monitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Holds built events in memory until they are written to the SQLite store.
 */
class EventQueue {
    private final DatabaseProvider databaseProvider;
    private final List<EventRecord> pending = new ArrayList<>();

    EventQueue(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    synchronized void add(EventRecord event) {
        pending.add(event);
        flushToStore();
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void cancel() {
        flushToStore();
    }

    synchronized void flush() {
        flushToStore();
    }

    synchronized void onBatchComplete() {
        flushToStore();
    }

    synchronized void flushToStore() {
        // With nothing pending, no database transaction is opened.
        if (pending.isEmpty()) {
            return;
        }
        QueueTransaction transaction = new QueueTransaction(databaseProvider.getDatabase());
        try {
            apply(transaction);
            transaction.commit();
        } finally {
            // The transaction is ended even when apply or commit throws; commit is skipped if
            // apply throws.
            transaction.end();
        }
    }

    /**
     * Writes the pending events within the given transaction.
     */
    synchronized void apply(QueueTransaction transaction) {
        // An event whose toJson throws JSONException is not inserted.
        for (EventRecord event : pending) {
            try {
                transaction.insert(event.toJson());
            } catch (JSONException ignored) {
            }
        }
        // The list is cleared after the loop, including events that were not inserted.
        pending.clear();
    }
}
