/*
 * Builds a map describing one process for the given ChecksumMismatchTask. Construction stores the
 * task and the process name in fields, then puts four entries: a fixed value under one key, the
 * process name, and the scheduler's msgChecksum and myChecksum, each under a key taken from the
 * strings table.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessInfoMap extends HashMap<String, Object> {
    final String processName;
    final ChecksumMismatchTask task;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    ProcessInfoMap(ChecksumMismatchTask task, String processName) {
        this.task = task;
        this.processName = processName;
        put(strings[3], strings[4]);
        put(strings[1], processName);
        put(strings[2], task.scheduler.msgChecksum);
        put(strings[0], task.scheduler.myChecksum);
    }

    /**
     * Same scheme: a per-character XOR with a key chosen by index mod 5, then interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
