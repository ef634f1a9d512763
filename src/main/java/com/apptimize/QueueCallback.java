package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each message that comes in on the EventReporter's channel to the EventReporter.
 */
class QueueCallback {
    final EventReporter reporter;

    QueueCallback(EventReporter reporter, ConstructorAccess access) {
        this.reporter = reporter;
    }

    void onMessage(JSONObject message) {
        // The reporter's own context travels with each message.
        reporter.handleEvent(message, reporter.context);
    }
}
