/*
 * Inert MessengerChannel: recording, dispatching and sending do nothing, while getMessenger wraps
 * a new Handler once and then returns the same Messenger on every call.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class NoOpMessengerChannel extends MessengerChannel {

    private Messenger messenger = null;

    @Override
    public void recordValue(String name, long value) {

    }

    @Override
    public Messenger getMessenger() {
        if(messenger == null){
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void dispatchMessage(Message msg) {

    }

    @Override
    public void sendMessage(Message m) {

    }

}
