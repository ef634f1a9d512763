/*
 * Defers one Android Message to MessageDispatcher.handleMessage, so the message is handled
 * wherever this task is run rather than where it was created.
 */
package com.apptimize;

import android.os.Message;

class DelegatedMessageTask extends CompletionCallback {
    final MessageDispatcher dispatcher;
    final Message msg;

    DelegatedMessageTask(MessageDispatcher dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        dispatcher.handleMessage(msg);
    }
}
