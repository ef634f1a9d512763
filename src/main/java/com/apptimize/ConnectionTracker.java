package com.apptimize;

/**
 * Whether the editor's channel has said it is ready.
 */
class ConnectionTracker {
    /**
     * volatile, so a connect on one thread is seen by the others; it never resets to false.
     */
    private static volatile boolean connected;

    static void onConnected() {
        connected = true;
    }

    static boolean isConnected() {
        return connected;
    }
}
