/*
 * Tracks the wrapped task's event name as a custom event with no attributes.
 */
package com.apptimize;

import java.util.HashMap;

class RecordEventTask extends CompletionCallback {
    final QueueEventTask eventTask;

    RecordEventTask(final QueueEventTask eventTask) {
        this.eventTask = eventTask;
    }

    @Override
    public void run() {
        // Nothing is tracked if the SDK is not callable or if there is no event name.
        if (!Apptimize.isCallable() || eventTask.eventName == null) {
            return;
        }

        Apptimize.manager.trackEvent(eventTask.eventName, EventType.CUSTOM, new HashMap<String, Object>());
    }
}
