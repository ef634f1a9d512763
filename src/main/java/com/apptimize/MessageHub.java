/*
 * A single HandlerThread created on first use; getInstance creates and starts it, so handlers can
 * be built on its looper.
 */
package com.apptimize;

import android.os.HandlerThread;

class MessageHub extends HandlerThread {
    private static MessageHub instance;

    private MessageHub() {
        super(MessageHub.class.getSimpleName());
    }

    /**
     * Synchronized so concurrent first calls cannot create and start two threads.
     */
    static synchronized MessageHub getInstance() {
        if (instance == null) {
            instance = new MessageHub();
            instance.start();
        }
        return instance;
    }
}
