/*
 * Turns an error (level tag, tag, optional message, optional throwable) into a two-level JSON
 * event and keeps it in an in-memory queue. When a MessageQueue sink is registered, a separately
 * built copy is also enqueued to it. One lock guards the sink field and makes each report's
 * store-then-deliver pair run without another report, flush or sink change in between. Events
 * reported while no sink is set stay only in memory, until flushPending replays the stored events
 * to a sink set later.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds error events, keeps the most recent ones in memory and forwards them to a sink when one is set.
 */
public final class ErrorReporter {
    /**
     * Thirteen strings filled in slot order 0 to 12. Slots 0 to 10 are the field names and fixed
     * values used by buildErrorJson; slots 11 and 12 are the warning texts logged when building an
     * event fails.
     */
    private static final String[] keys;
    public static final String TAG;

    /**
     * Guards sink and keeps report, flushPending, setSink and clearSink from interleaving.
     */
    private static final Object lock;
    /**
     * Null until setSink is called, and again after clearSink. While it is null, deliver returns
     * false and flushPending returns at once.
     */
    private static MessageQueue sink;

    // Keeps the most recent error events in memory
    private final static JsonQueue<JSONObject> recentEvents;



    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[13];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each outer pass yields one string, and the step switch chains the slot index forward:
        // default fills slot 0, step k fills slot k+1, and step 11 fills slot 12 and leaves the
        // loop.
        outer:
        while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean skipDecode = length != 1;
            while (true) {
                if (!skipDecode) {
                    int cursor = position;
                    while (true) {
                        char c = chars[cursor];
                        int mask;
                        // The character at position i is XORed with the mask for i % 5; for
                        // example, position 6 takes the case-1 mask.
                        switch (position % 5) {
                            case 0:
                                mask = 88;
                                break;
                            case 1:
                                mask = 57;
                                break;
                            case 2:
                                mask = 111;
                                break;
                            case 3:
                                mask = 96;
                                break;
                            default:
                                mask = 39;
                                break;
                        }
                        chars[cursor] = (char) (c ^ mask);
                        position++;
                        if (length != 0) {
                            break;
                        }
                        cursor = length;
                    }
                    skipDecode = true;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                skipDecode = false;
            }
        }
        keys = decoded;
        // The simple class name, used as the log tag for the warnings below.
        TAG = ErrorReporter.class.getSimpleName();
        lock = new Object();
        // The queue is constructed with a size argument of 100.
        recentEvents = new JsonQueue<>(100);
    }

    /**
     * Sets the message queue that error events are forwarded to.
     *
     * @param sink the message queue to forward error events to
     * @see #clearSink()
     */
    public static void setSink(MessageQueue sink) {
        synchronized (lock) {
            ErrorReporter.sink = sink;
        }
    }

    /**
     * Clears the sink.
     *
     * @see #setSink(MessageQueue)
     */
    public static void clearSink() {
        synchronized (lock) {
            sink = null;
        }
    }

    /**
     * Builds the JSON event for an error; the throwable contributes its class name and message.
     */
    private static JSONObject buildErrorJson(String levelTag, String tag, String message, Throwable throwable) throws JSONException {
        // The inner body holds a fixed type pair, the current wall-clock time in milliseconds, the
        // level tag and the tag. Message and throwable entries are added only when non-null, so a
        // report with both null has exactly four entries.
        JSONObject errorBody = new JSONObject();
        errorBody.put(keys[4], keys[6]);
        errorBody.put(keys[1], System.currentTimeMillis());
        errorBody.put(keys[0], levelTag);
        errorBody.put(keys[5], tag);
        if (message != null) {
            errorBody.put(keys[9], message);
        }
        if (throwable != null) {
            // The throwable becomes one string: canonical class name, then the separator in
            // keys[2], then its message. getCanonicalName returns null for local and anonymous
            // classes, and a null message is concatenated as the text null.
            errorBody.put(keys[3], throwable.getClass().getCanonicalName() + keys[2] + throwable.getMessage());
        }

        // The body is wrapped in an outer object that holds a second fixed pair plus the body
        // under keys[10]. This outer object is what gets stored and enqueued.
        JSONObject result = new JSONObject();
        result.put(keys[7], keys[8]);
        result.put(keys[10], errorBody);
        return result;
    }

    /**
     * Builds the event and appends it to recentEvents. If building throws, the warning is logged,
     * nothing is stored and null is returned.
     */
    private static JSONObject keepRecent(String levelTag, String tag, String message, Throwable throwable) {
        try {
            JSONObject result = buildErrorJson(levelTag, tag, message, throwable);
            recentEvents.add(result);
            return result;
        } catch (JSONException e) {
            Logger.warningTaggedLocal(TAG, keys[12], e);
            return null;
        }
    }

    /**
     * Copies sink to a local under the lock, so the value tested for null is the one used for
     * enqueue. It then builds a fresh event, so the delivered copy can carry a later timestamp
     * than the stored one. Returns false when no sink is set or when building fails.
     */
    private static boolean deliver(String levelTag, String tag, String message, Throwable throwable) {
        MessageQueue currentSink;
        synchronized (lock) {
            currentSink = sink;
        }
        if (currentSink == null) {
            return false;
        }
        try {
            currentSink.enqueue(buildErrorJson(levelTag, tag, message, throwable));
            return true;
        } catch (JSONException e) {
            Logger.warningTaggedLocal(TAG, keys[11], e);
            return false;
        }
    }

    /**
     * Records an error event in memory and posts it to the sink, if one is set.
     *
     * @return {@code true} if the error report was successfully posted to the sink, or {@code false} otherwise
     */
    public static boolean report(String levelTag, String tag, String message, Throwable throwable) {
        boolean delivered;
        // Both steps run under the lock, which deliver re-enters. A sink set or cleared by another
        // thread therefore cannot change between storing and delivering, and concurrent reports
        // are stored and enqueued in the same order.
        synchronized (lock) {
            keepRecent(levelTag, tag, message, throwable);
            delivered = deliver(levelTag, tag, message, throwable);
        }
        return delivered;
    }

    /**
     * Sends the error events kept in memory to the sink, if one is set.
     */
    public static void flushPending() {
        int debug = Logger.debugSwitch;
        synchronized (lock) {
            // Without a sink the stored events are left alone. With a sink they are enqueued in
            // the order getAll returns them, while the lock keeps new reports from interleaving.
            if (sink == null) {
                return;
            }

            for (JSONObject event : recentEvents.getAll()) {
                sink.enqueue(event);
                if (debug != 0) {
                    break;
                }
            }
        }
    }
}
