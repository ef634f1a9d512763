/*
 * When run, wraps itself in a RecordEventTask and runs it through TaskDispatcher.runSync, passing
 * along the event name.
 */
package com.apptimize;

final class QueueEventTask extends CompletionCallback {

    final String eventName;

    QueueEventTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        TaskDispatcher.runSync(new RecordEventTask(this));
    }
}
