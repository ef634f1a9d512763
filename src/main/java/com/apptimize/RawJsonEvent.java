/*
 * Event whose JSON body is a copy of the top-level keys of a wrapped JSONObject, with no audience
 * or constraints of its own. Its name is fixed, decoded once at class load.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RawJsonEvent extends BaseEvent {
    private static final String name = decode("");

    private final JSONObject json;

    // Reverses the XOR masking applied to the string literal.
    private static String decode(String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0: mask = 63; break;
                case 1: mask = 83; break;
                case 2: mask = 5; break;
                case 3: mask = 34; break;
                default: mask = 27; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Private, so instances can only be made from inside this class.
     */
    private RawJsonEvent(final JSONObject json) {
        super(Audience.NONE, Constraints.NONE);

        this.json = json;
    }

    @Override
    protected void writeJson(final JSONObject data) throws JSONException {
        // Copies each top-level key; nested objects and arrays are shared rather than cloned, and
        // a key already present in data is replaced.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            data.put(key, json.get(key));
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
