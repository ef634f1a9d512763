package com.apptimize;

import android.os.Message;

class DelegatedMessageTask extends CompletionCallback {
    final MessageDispatcher outer;
    final Message msg;

    DelegatedMessageTask(MessageDispatcher messageDispatcher, Message message) {
        this.outer = messageDispatcher;
        this.msg = message;
    }

    @Override
    public void run() {
        outer.handleMessage(msg);
    }
}
