/*
 * An abstract channel around an Android Messenger: subclasses provide the messenger, dispatch and
 * send messages, and record a named long value.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerChannel {

    public abstract Messenger getMessenger();

    public abstract void dispatchMessage(Message msg);

    public abstract void sendMessage(Message m);

    public abstract void recordValue(String name, long value);
}
