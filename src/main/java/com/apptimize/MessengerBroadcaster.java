/*
 * Tracks client processes that register with a reply Messenger and exchanges Message objects with
 * them, keyed by pid in unsynchronized HashMaps and HashSets. sendMessage broadcasts to every live
 * client and keeps each bundle in pendingBundles so handleRegister can replay it to later
 * registrants, unless pauseAll has already run. dispatchMessage recomputes a value that another
 * process reported and, on a mismatch, logs it and changes subscribersByVariable so that the next
 * recordValue for that test name also reaches that process. handleRequest and handleUnregister let
 * one client pid hold an active role at a time.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the messengers of client processes and relays messages between them.
 */
class MessengerBroadcaster extends MessengerChannel {

    private static final String TAG;
    static final String[] strings;

    private final Context context;
    private final SdkController registry;
    private Set<Integer> clientPids = new HashSet<>();

    private Map<Integer, Messenger> clientMessengers = new HashMap<>();
    /**
     * Latest bundle per key built in sendMessage, replayed to each new registrant.
     */
    private Map<String, Bundle> pendingBundles = new HashMap<>();

    private Messenger messenger = null;

    private MessageHub hub;

    /**
     * Set only by pauseAll; nothing in this class clears it.
     */
    private boolean stopped = false;
    private final EventLogger eventLogger;
    private final int myPid;

    /**
     * Pids that reported a value, per test name; recordValue uses it to skip a sole reporter and
     * then clears the entry.
     */
    private Map<String, Set<Integer>> subscribersByVariable = new HashMap<>();

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        TAG = MessengerBroadcaster.class.getSimpleName();
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0: mask = 77; break;
                case 1: mask = 95; break;
                case 2: mask = 4; break;
                case 3: mask = 95; break;
                default: mask = 37; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public MessengerBroadcaster(SdkController registry, Context context, EventLogger eventLogger) {
        this.registry = registry;
        this.context = context;
        this.eventLogger = eventLogger;
        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if(messenger == null){
            hub = MessageHub.getInstance();
            messenger = new Messenger(new MessageHandler(this, hub.getLooper()));
        }

        return messenger;
    }

    /**
     * Inserts an empty set on first lookup, so callers always get a live set whose changes stay in
     * the map.
     */
    private Set<Integer> subscribersFor(String variableId) {
        if(!subscribersByVariable.containsKey(variableId)) {
            subscribersByVariable.put(variableId, new HashSet<Integer>());
        }
        return subscribersByVariable.get(variableId);
    }

    private void sendSafely(Messenger messenger, Message m) {
        final int DEFAULT_RETRY_DELAY_MS = 30;
        final int DEFAULT_RETRY_ATTEMPTS = 3;

        for (int attemptNo = 0; attemptNo < DEFAULT_RETRY_ATTEMPTS; ++attemptNo) {
            try {
                // Sending a fresh copy each time lets the same m be sent again, across retries and
                // to several clients.
                messenger.send(Message.obtain(m));
                break;
            } catch (RemoteException e) {
                // Retries only while attempts remain, on API 15 or later, and for the class in
                // ExceptionClasses.transactionTooLargeClass; with 3 attempts, failures on attempts
                // 0 and 1 retry after 30 ms and a third failure is logged.
                if (attemptNo < DEFAULT_RETRY_ATTEMPTS - 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionClasses.transactionTooLargeClass.isAssignableFrom(e.getClass())) {
                    try {
                        Thread.sleep(DEFAULT_RETRY_DELAY_MS);
                    } catch (InterruptedException inner) {
                        // Restores the interrupt flag; the loop still goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    Logger.errorTagged(TAG, strings[4], e);
                    break;
                }
            }
        }
    }

    public void handleRegister(Message m){
        final int pid = m.getData().getInt(strings[5]);
        clientPids.add(pid);
        clientMessengers.put(pid, m.replyTo);

        final Message pauseRequestMessage = Message.obtain();
        pauseRequestMessage.what = 4;

        // Every registrant gets code 4 first, before either the paused branch or the replay
        // branch.
        sendSafely(m.replyTo, pauseRequestMessage);

        // After pauseAll, newcomers get only the same code 5 that pauseAll sends, with no replayed
        // state.
        if(stopped){
            final Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;

            sendSafely(m.replyTo, pauseMessage);
            return;
        }

        // Replays each pending bundle as code 2, the same code sendMessage broadcasts with.
        for (Map.Entry<String, Bundle> pending : pendingBundles.entrySet()) {
            Message pendingMessage = Message.obtain();
            pendingMessage.what = 2;
            pendingMessage.setData(pending.getValue());

            sendSafely(m.replyTo, pendingMessage);
    	}
    }

    @Override
    public void dispatchMessage(final Message msg) {
        final Bundle bundle = msg.getData();

        final String testName = bundle.getString(strings[10]);
        final String variableId = bundle.getString(strings[8]);
        final long stashedValue = bundle.getLong(strings[6]);
        final Object[] args = (Object[]) bundle.getSerializable(strings[11]);

        final Invocation handler = registry.getHandler(testName);
        final int pid = bundle.getInt(strings[7]);

        // The sender is recorded before any comparison, so isSubscribed below already sees it.
        subscribersFor(testName).add(pid);
        // Only reports from other processes are recomputed; a report from this process is just
        // recorded.
        if (pid != myPid) {
            final long mainThreadValue = handler.invoke(variableId, args);
            if (isSubscribed(pid, testName) && stashedValue != mainThreadValue) {
                // Adding this pid grows the set past one, so isSubscribed turns false and
                // recordValue will send to the reporting pid; for example {100} becomes {100,
                // myPid}.
                subscribersFor(testName).add(myPid);
                final String warning = String.format(strings[9], variableId, testName, Arrays.toString(args), stashedValue, mainThreadValue);
                Logger.warning(TAG, warning);
                eventLogger.log(DiagnosticEventType.WARNING, new ValueMismatchEvent(this, testName, variableId, args, stashedValue, mainThreadValue));
            }
        }

        handler.getTarget().reset();
    }

    @Override
    public void sendMessage(Message m){
        final Message newMessage = Message.obtain(m);
        newMessage.what = 2;

        // Pruning first keeps the broadcast from going to processes that are no longer running.
        pruneDeadClients();

        for(Messenger messenger : clientMessengers.values()){
            sendSafely(messenger, newMessage);
        }

        final Bundle data = m.getData();

        final String method = data.getString(strings[0]);
        // Bundles with the same pair of values overwrite each other, so only the latest is
        // replayed; a null value appears as the text null in the key.
        final String key = data.getString(strings[1]) + "" + method;

        pendingBundles.put(key, data);
    }

    /**
     * Pid of the client holding the active role; 0 means none.
     */
    private int activeClientPid = 0;

    final void handleRequest(Message message) {
        final Message statusMessage = Message.obtain();
        statusMessage.what = 3;
        statusMessage.arg1 = 0;

        // Grants when the requester already holds the role or the role is free; for example, with
        // pid 100 active, pid 200 gets arg1 0 until 100 unregisters.
        if ((activeClientPid == message.arg1) || (activeClientPid == 0)) {
            activeClientPid = message.arg1;
            statusMessage.arg1 = 1;
        }

        sendSafely(message.replyTo, statusMessage);

    }

    final void handleUnregister(Message message) {
        // Only the holder can release the role; requests from other pids are ignored.
        if (activeClientPid == message.arg1) {
            activeClientPid = 0;
        }
    }

    final void pauseAll() {
        // Idempotent: later calls send nothing more, and later registrants get code 5 from
        // handleRegister instead.
        if(!stopped){
            stopped = true;

            final Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;

            for(Messenger messenger : clientMessengers.values()){
                sendSafely(messenger, pauseMessage);
            }
        }
    }

    private void pruneDeadClients() {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[12]);
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; when it does, no client is pruned on this call.
        if (runningProcesses == null) {
            Logger.warning(TAG, strings[13]);
            return;
        }

        final Set<Integer> pids = new HashSet<>();
        for(ActivityManager.RunningAppProcessInfo process : runningProcesses){
            pids.add(process.pid);
        }

        // Iterator.remove allows deletion during the loop without ConcurrentModificationException.
        final Iterator<Integer> iterator = clientPids.iterator();
        while(iterator.hasNext()){
            final Integer next = iterator.next();
            if(!pids.contains(next)){
                iterator.remove();
                clientMessengers.remove(next);
            }
        }
    }

    private boolean isSubscribed(final int pid, final String testName) {
        // True only when pid is the single subscriber: {100} gives true for 100, and {100, 200}
        // gives false.
        return (subscribersFor(testName).size() == 1 && subscribersFor(testName).contains(pid));
    }

    @Override
    public void recordValue(String name, long value) {
        pruneDeadClients();

        final Bundle data = new Bundle();
        data.putString(strings[3], name);
        data.putLong(strings[2], value);

        final Message m = Message.obtain();
        m.what = 1;
        m.setData(data);

        for(Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()){
            // Skips this process, and skips a pid that alone reported for this name.
            if ((entry.getKey().equals(myPid)) ||
                isSubscribed(entry.getKey(), name)) {
                continue;
            }
            sendSafely(entry.getValue(), m);
        }
        // Resets reporting for this name, so the next round starts with no subscribers.
        subscribersFor(name).clear();
    }
}
