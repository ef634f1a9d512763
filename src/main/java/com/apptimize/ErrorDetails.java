/*
 * Builds a string-keyed map that carries an error code and a details string under two entries from
 * the class's string table, and also keeps both values, with the event logger, as fields for
 * direct access.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetails extends HashMap<String,Object> {
    private static final String[] STRINGS = decode(new String[] {"", ""});

    final String errorCode;
    final String details;
    final EventLogger eventLogger;

    ErrorDetails(EventLogger eventLogger, String errorCode, String details) {
        super();
        this.eventLogger = eventLogger;
        this.errorCode = errorCode;
        this.details = details;
        // The map entries are filled from the same fields, so map reads and field reads agree
        // until put is called again on either key.
        put(STRINGS[1], this.errorCode);
        put(STRINGS[0], this.details);
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Picks the key value for a character position by cycling every five positions; for example,
     * position 7 gives 7 % 5 = 2, the third value.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 53;
            case 1:
                return 26;
            case 2:
                return 12;
            case 3:
                return 68;
            default:
                return 101;
        }
    }
}
