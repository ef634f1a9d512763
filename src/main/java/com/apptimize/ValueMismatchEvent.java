/*
 * An event map naming a test and a variable, with the values printed as one string plus a stashed
 * value and a main-thread value, both longs.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ValueMismatchEvent extends HashMap<String, Object> {
    final MessengerBroadcaster broadcaster;

    ValueMismatchEvent(MessengerBroadcaster broadcaster, String testName, String variableId, Object[] values,
                       long stashedValue, long mainThreadValue) {
        this.broadcaster = broadcaster;
        put("testName", testName);
        put("variableId", variableId);
        // Arrays.toString gives text such as [1, 2], and "null" for a null array.
        put("values", Arrays.toString(values));
        put("stashedValue", stashedValue);
        put("mainThreadValue", mainThreadValue);
    }
}
