package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client end of the relay: binds to the ApptimizeService, reports this process's calls to it and
 * handles what it relays back (through DispatchHandler and ServiceMessageTask).
 */
class MessageDispatcher extends EventSink implements ServiceConnection {
    static final String TAG = MessageDispatcher.class.getSimpleName();

    final SdkController controller;
    final Context context;
    final EventLogger eventLogger;
    StateListener listener = null;
    /**
     * While true, handleMessage drops every message without sending or keeping it.
     */
    boolean closed = false;

    private final Messenger replyTo;
    private final int myPid;
    /**
     * Messages made before the service connects. They go out in order, right after the register
     * message.
     */
    private final List<Message> pending = new ArrayList<>();
    /**
     * Null until the service connects, and null again after it disconnects. getLevel reports 1
     * only while this is set.
     */
    private Messenger serviceMessenger = null;
    private boolean bound = false;

    MessageDispatcher(SdkController controller, Context context, EventLogger eventLogger) {
        this.controller = controller;
        this.context = context;
        this.eventLogger = eventLogger;
        this.myPid = android.os.Process.myPid();
        // Replies from the service arrive on the shared MessageHub thread, not on the caller's
        // thread.
        this.replyTo = new Messenger(new DispatchHandler(this, MessageHub.getInstance().getLooper()));
    }

    @Override
    int getLevel() {
        return serviceMessenger == null ? 0 : 1;
    }

    // a call made here, for the service process to replay and compare
    @Override
    void logEvent(String name, String method, long checksum, Object[] args) {
        // The message is built now, so name, method, checksum and args are taken as they are at
        // call time.
        Dispatcher.post(TAG, new DelegatedMessageTask(this, callMessage(1, name, method, checksum, args)));
    }

    // a call made here, for the service to relay to every process
    @Override
    void logError(String name, String method, long checksum, Object[] args) {
        Dispatcher.post(TAG, new DelegatedMessageTask(this, callMessage(2, name, method, checksum, args)));
    }

    private Message callMessage(int what, String name, String method, long checksum, Object[] args) {
        final Message m = Message.obtain();
        m.what = what;
        final Bundle data = m.getData();
        // what=1 and what=2 use different keys for name and method. replayCall reads what=2
        // through keys 1 and 0.
        if (what == 1) {
            data.putString(MessengerBroadcaster.strings[10], name);
            data.putString(MessengerBroadcaster.strings[8], method);
        } else {
            data.putString(MessengerBroadcaster.strings[1], name);
            data.putString(MessengerBroadcaster.strings[0], method);
        }
        data.putLong(MessengerBroadcaster.strings[6], checksum);
        // args must be serializable to go into the Bundle. The pid lets replayCall skip calls made
        // by this same process.
        data.putSerializable(MessengerBroadcaster.strings[11], args);
        data.putInt(MessengerBroadcaster.strings[7], myPid);
        return m;
    }

    // unregisters: the service releases the active role of this process
    @Override
    void flush() {
        final Message m = Message.obtain();
        m.what = 4;
        m.arg1 = myPid;
        // Unregister is handed over while still bound. If the service is not yet connected, the
        // message stays in pending.
        handleMessage(m);
        // Guards against unbinding twice, or unbinding a connection that never bound.
        // unbindService throws IllegalArgumentException for such a connection.
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    // asks the service for the active role
    @Override
    void release() {
        final Message m = Message.obtain();
        m.what = 3;
        m.arg1 = myPid;
        // replyTo lets the service answer this process on the MessageHub thread.
        m.replyTo = replyTo;
        handleMessage(m);
    }

    // asks the service to pause every process
    @Override
    void stop() {
        final Message m = Message.obtain();
        m.what = 6;
        handleMessage(m);
    }

    @Override
    void reset() {
        // bound is false when the system refuses the bind. Then onServiceConnected never runs and
        // messages stay in pending.
        bound = context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    void attach(StateListener listener) {
        this.listener = listener;
    }

    // sends a message to the service, or keeps it until the service is connected
    synchronized void handleMessage(Message message) {
        if (closed) {
            return;
        }
        if (serviceMessenger == null) {
            pending.add(message);
            return;
        }
        try {
            // A send that fails is logged and dropped. It is not put back in pending.
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Logger.logException(TAG, e.getMessage(), e);
        }
    }

    // what=1 from the service: the state counter of a handler in another process
    void compareChecksums(Message message) {
        final Bundle data = message.getData();
        final String name = data.getString(MessengerBroadcaster.strings[3]);
        final long msgChecksum = data.getLong(MessengerBroadcaster.strings[2]);
        final long myChecksum = controller.getHandler(name).getTarget().getElapsedTime();
        // Equal counters mean both processes agree. Only a mismatch schedules further work.
        if (msgChecksum != myChecksum) {
            TaskDispatcher.enqueue(new ChecksumMismatchScheduler(this, name, msgChecksum, myChecksum));
        }
    }

    // what=2 from the service: a call made in another process, replayed here
    void replayCall(Message message) {
        final Bundle data = message.getData();
        // The service relays the call to every process, including its sender. The sender skips it
        // here so the call does not run twice.
        if (data.getInt(MessengerBroadcaster.strings[7]) == myPid) {
            return;
        }
        controller.getHandler(data.getString(MessengerBroadcaster.strings[1]))
                .invoke(data.getString(MessengerBroadcaster.strings[0]), (Object[]) data.getSerializable(MessengerBroadcaster.strings[11]));
    }

    // what=4 from the service: registered, not active; asks for the active role
    void pause() {
        // The listener is stopped first, and only then is the active role asked for again.
        if (listener != null) {
            listener.stop();
        }
        release();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder leaves the dispatcher unconnected, so messages keep collecting in pending.
        if (binder == null) {
            return;
        }
        serviceMessenger = new Messenger(binder);
        final Message register = Message.obtain();
        register.what = 5;
        register.replyTo = replyTo;
        register.getData().putInt(MessengerBroadcaster.strings[5], myPid);
        // Register goes first, so the service knows this pid before any queued call reaches it.
        handleMessage(register);
        for (Message m : pending) {
            handleMessage(m);
        }
        // Cleared only after the loop. handleMessage cannot add to pending here, because the
        // messenger is now set.
        pending.clear();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Later messages collect in pending until the next connection.
        serviceMessenger = null;
    }
}
