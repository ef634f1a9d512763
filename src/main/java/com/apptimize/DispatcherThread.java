/*
 * A handler thread named after EventDispatcher; looper() returns null if the thread isn't alive,
 * and otherwise waits until its Looper is ready.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

class DispatcherThread extends HandlerThread {
    final EventDispatcher dispatcher;

    DispatcherThread(EventDispatcher dispatcher) {
        super(EventDispatcher.class.getSimpleName());
        this.dispatcher = dispatcher;
    }

    Looper looper() {
        return getLooper();
    }
}
