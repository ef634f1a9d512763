/*
 * Receives JSON payloads of six kinds (update, clear, wysiwyg data, reset, data, config) and a
 * close notice that has no payload.
 */
package com.apptimize;

import org.json.JSONObject;

interface EventListener {
    void onUpdate(JSONObject data);

    void onClear(JSONObject data);

    void onWysiwygData(JSONObject data);

    void onReset(JSONObject data);

    void onData(JSONObject data);

    void onConfig(JSONObject data);

    void onClosed();
}
