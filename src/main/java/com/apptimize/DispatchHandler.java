/*
 * An Android Handler that receives messages on the given Looper's thread and passes each one,
 * wrapped in a ServiceMessageTask, to Dispatcher.run under MessageDispatcher's tag; handleUnknown
 * falls back to Handler's empty default.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DispatchHandler extends Handler {
    final MessageDispatcher dispatcher;

    DispatchHandler(MessageDispatcher dispatcher, Looper looper) {
        super(looper);
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(final Message message) {
        Dispatcher.run(MessageDispatcher.TAG,
                new ServiceMessageTask(this, message));
    }

    void handleUnknown(Message message) {
        super.handleMessage(message);
    }
}
