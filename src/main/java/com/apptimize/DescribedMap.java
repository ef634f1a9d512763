/*
 * A string-keyed HashMap that also records a description and an event logger. The constructor
 * stores the description under a key shared by the whole class, so each new instance starts with
 * exactly one entry.
 */
package com.apptimize;

import java.util.HashMap;

class DescribedMap extends HashMap<String, Object> {
    private static final String descKey;
    final String desc;
    final EventLogger logger;

    static {
        // Runs once per class load. Each character is XORed with a value chosen by its position
        // modulo 5, and the result is interned as the shared key.
        char[] dataChars = "".toCharArray();
        int dataLength = dataChars.length;
        int groupIndex = 0;
        boolean decodeNext = dataLength == 1;
        while (true) {
            if (decodeNext) {
                int ch;
                switch (groupIndex % 5) {
                    case 0:
                        ch = 80;
                        break;
                    case 1:
                        ch = 123;
                        break;
                    case 2:
                        ch = 118;
                        break;
                    case 3:
                        ch = 60;
                        break;
                    default:
                        ch = 113;
                        break;
                }
                dataChars[groupIndex] = (char) (dataChars[groupIndex] ^ ch);
                groupIndex++;
                decodeNext = false;
                continue;
            }
            if (dataLength <= groupIndex) {
                descKey = new String(dataChars).intern();
                break;
            }
            decodeNext = true;
        }
    }

    DescribedMap(EventLogger logger, String desc) {
        super();
        this.logger = logger;
        this.desc = desc;
        // A later put with the same key replaces the map's copy of the description but leaves the
        // desc field as it was.
        put(descKey, this.desc);
    }
}
