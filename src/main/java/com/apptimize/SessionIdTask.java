/*
 * Reads the current session id from Apptimize.manager and stores it in a caller-supplied
 * AtomicReference. The reference is left untouched when a present call guard's verbose log call
 * returns true, or when there is no manager, which also logs a warning.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class SessionIdTask extends CompletionCallback {

    /**
     * Built once at class load; run uses index 1 for the verbose log text and index 0 for the
     * missing-manager warning.
     */
    private static final String[] MESSAGES = {
            decode(""),
            decode("")
    };

    final SessionIdLookup lookup;
    final AtomicReference<String> returnValue;

    SessionIdTask(final SessionIdLookup lookup, final AtomicReference<String> result) {
        this.lookup = lookup;
        this.returnValue = result;
    }

    // Reverses the XOR mask applied to the string constants
    private static String decode(String encoded) {
        // Uses the same XOR scheme as the other decode methods, each char masked by this class's
        // own value for index % 5.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {

        if ((Apptimize.callGuard != null) &&
                Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag,
                        MESSAGES[1]))
            return;

        if (Apptimize.manager == null) {
            Logger.warningTagged(Apptimize.logTag, MESSAGES[0]);
            return;
        }

        // A null session id is stored as is, so the caller can tell it apart from the untouched
        // case only if it preset the reference to something else.
        returnValue.set(Apptimize.manager.getSessionId());
    }
}
