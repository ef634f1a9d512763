/*
 * An Android Handler on the given looper that passes each incoming message to a
 * MessageDispatchTask run through Dispatcher, holding its MessengerBroadcaster owner for that
 * task.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
    private static final String TAG = MessageHandler.class.getSimpleName();
    final MessengerBroadcaster owner;

    MessageHandler(MessengerBroadcaster owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message message) {
        Dispatcher.run(TAG, new MessageDispatchTask(this, message));
    }

    /**
     * Exposes the base Handler's handleMessage, which does nothing, so other code can fall back to
     * the default handling.
     */
    void handleUnknown(Message message) {
        super.handleMessage(message);
    }
}
