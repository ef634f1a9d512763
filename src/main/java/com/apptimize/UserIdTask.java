/*
 * Reads the user id from the static manager into a shared AtomicReference, after a call-guard
 * check and a null check on the manager.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task that writes its result to the provided atomic reference.
 */
class UserIdTask extends CompletionCallback {

    final UserIdLookup lookup;
    final AtomicReference<String> returnValue;

    UserIdTask(UserIdLookup lookup, AtomicReference<String> returnValue) {
        this.lookup = lookup;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's log call returns true, the reference gets an empty result instead of a
        // user id.
        if (Apptimize.callGuard != null && Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, lookupStrings[1])) {
            this.returnValue.set("");
            return;
        }

        // With no manager, a warning is logged and the reference is left as it was.
        if (Apptimize.manager == null) {
            Logger.warningTagged(Apptimize.logTag, lookupStrings[0]);
            return;
        }

        this.returnValue.set(Apptimize.manager.getUserId());
    }

    /**
     * Index 0 is the missing-manager warning and index 1 is the text logged through the guard.
     * Both are decoded once at class load with an XOR key that cycles every five characters.
     */
    private static final String[] lookupStrings;
    static {
        String[] encoded = { "", "" };
        String[] result = new String[encoded.length];

        for (int ind = 0; ind < encoded.length; ind++) {
            char[] decodedChars = encoded[ind].toCharArray();
            int i = 0;
            // XOR every character with a five-value rotating key
            while (i < decodedChars.length) {
                decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 38 : i%5 == 1 ? 108 : i%5 == 2 ? 39 : i%5 == 3 ? 101 : 103));
                i++;
            }
            result[ind] = new String(decodedChars).intern();
        }

        lookupStrings = result;
    }

}
