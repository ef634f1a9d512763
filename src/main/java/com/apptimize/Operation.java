/*
 * Read-only view of one update operation: its sequence number, version, pending actions and event
 * batches.
 */
package com.apptimize;

import java.util.List;

public interface Operation {
    int getSequenceNumber();

    int getVersion();

    List getPendingActions();

    List<EventBatch> getEvents();
}
