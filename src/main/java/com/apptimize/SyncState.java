/*
 * A sync state that can be started and stopped and takes a session key. It dispatches requests and
 * is told when a batch of events was sent.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface SyncState {
    void stop();

    boolean isStopped();

    void start();

    void releaseLatch();

    void onSessionKey(String key);

    void dispatch(Request<?, ?> event, DispatchMode mode);

    void onBatchSent(List<JSONObject> events, HttpURLConnection conn);
}
