/*
 * Keeps the handler and JSON from construction; only when run does it pass the data to
 * ViewBindingManager.ingestConfig, using the handler's manager.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands editor data to the view manager's session.
 */
class DataEventTask extends CompletionCallback {
    final DataEventHandler handler;
    final JSONObject data;

    DataEventTask(DataEventHandler handler, JSONObject data) {
        this.handler = handler;
        this.data = data;
    }

    @Override
    public void run() {
        ViewBindingManager.ingestConfig(handler.manager, data);
    }
}
