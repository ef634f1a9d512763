package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

class DispatcherThread extends HandlerThread {
    final EventDispatcher outer;

    DispatcherThread(EventDispatcher dispatcher) {
        super(EventDispatcher.class.getSimpleName());
        this.outer = dispatcher;
    }

    Looper looper() {
        return getLooper();
    }
}
