/*
 * Wraps one SyncedComponent so that its methods can be called by name through reflection while
 * holding the target's monitor, and forwards events about that component to an SdkController under
 * a fixed name. The methods map is copied at construction and never changes afterwards. invoke
 * stores the call in progress in a thread-local. While the controller is started, recordEvent and
 * appendEvent check that record and drop an event that repeats that call's method name and
 * arguments, instead of forwarding it.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Invocation {
    private static final String TAG;
    private static final String[] encodedStrings;

    private final SyncedComponent target;
    private final SdkController controller;
    private final String name;
    private final Map<String, Method> methods;
    /**
     * Holds the call that invoke is running on this thread. It is non-null only between the set
     * before the reflective call and the finally block of invoke.
     */
    private ThreadLocal<CallRecord> currentCall = new ThreadLocal<>();

    static {
        encodedStrings = new String[] { decode(""), decode(""), decode(""), decode("") };
        TAG = Invocation.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    Invocation(SyncedComponent target, SdkController controller, String name, Map<String, Method> methods) {
        this.target = target;
        this.controller = controller;
        this.name = name;
        // Copies the map before wrapping it, so later changes to the caller's map never reach this
        // lookup table.
        this.methods = Collections.unmodifiableMap(new HashMap<>(methods));
    }

    public SyncedComponent getTarget() {
        return target;
    }

    /**
     * Returns null when no method was registered under the name.
     */
    public Method findMethod(String name) {
        return methods.get(name);
    }

    /**
     * Returns the target's getElapsedTime value read right after the call, or 0 when the
     * reflective call throws. Holding the target's monitor across both the call and the read ties
     * the returned value to the call just made.
     */
    public long invoke(String methodName, Object... args) {
        // A name equal to the first table entry skips reflection and only reads the current value
        // under the same monitor.
        if (encodedStrings[0].equals(methodName)) {
            synchronized (target) {
                return target.getElapsedTime();
            }
        }

        Method method = findMethod(methodName);
        // Set before the call, so events that the target raises during the call can be matched and
        // suppressed.
        currentCall.set(new CallRecord(methodName, args));

        try {
            synchronized (target) {
                method.invoke(target, args);
                return target.getElapsedTime();
            }
        } catch (IllegalAccessException e) {
            Logger.error(TAG, encodedStrings[2], e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, encodedStrings[1], e);
        } finally {
            // Cleared even when the call fails, so a stale record cannot suppress later events on
            // this thread.
            currentCall.set(null);
        }

        return 0L;
    }

    /**
     * Forwards to controller.recordEvent unless the controller is started and this thread is
     * inside invoke for the same method name and equal arguments, compared element by element with
     * Arrays.equals. For example, inside invoke("x", true), a call to recordEvent("x", t, true)
     * forwards nothing, while recordEvent("x", t, false) is forwarded.
     */
    public void recordEvent(String methodName, long clockTime, Object... args) {
        if (controller.isStarted()) {
            CallRecord pendingCall = currentCall.get();
            if (pendingCall != null
                    && pendingCall.methodName.equals(methodName)
                    && Arrays.equals(pendingCall.args, args)) {
                return;
            }
        }
        controller.recordEvent(name, methodName, clockTime, args);
    }

    /**
     * Stops the controller, then records an event with no arguments under the fourth table entry.
     */
    public void flushFrame(long clockTime) {
        controller.stop();
        recordEvent(encodedStrings[3], clockTime);
    }

    /**
     * Uses the same suppression rule as recordEvent, but delivers the event through
     * controller.sendEvent.
     */
    public void appendEvent(String methodName, long clockTime, Object... args) {
        if (controller.isStarted()) {
            CallRecord pendingCall = currentCall.get();
            if (pendingCall != null
                    && pendingCall.methodName.equals(methodName)
                    && Arrays.equals(pendingCall.args, args)) {
                return;
            }
        }
        controller.sendEvent(name, methodName, clockTime, args);
    }

    /**
     * Passes the value straight to controller.recordValue under this invocation's name.
     */
    public void reportTime(long clockTime) {
        controller.recordValue(name, clockTime);
    }
}
