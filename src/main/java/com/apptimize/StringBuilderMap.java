/*
 * A HashMap that, at construction, stores a StringBuilder's current text under one key next to a
 * fixed key-value pair. Both keys come from the table filled by the static initializer.
 */
package com.apptimize;

import java.util.HashMap;

final class StringBuilderMap extends HashMap<String,Object> {
    /**
     * Read only by the constructor. Later appends to the builder do not change the stored text,
     * because toString makes a new String.
     */
    final StringBuilder builder;
    /**
     * Three strings filled in slot order 0, 1, 2. Slot 2 is the key and slot 1 the value of the
     * fixed pair, and slot 0 keys the builder text.
     */
    private static final String[] keys;

    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each outer pass yields one string, and the step switch moves on: default fills slot 0,
        // step 0 fills slot 1, and step 1 fills slot 2 and ends the loop.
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
                        // The character at position i is XORed with the mask for i % 5, so
                        // positions 0, 5 and 10 share the case-0 mask.
                        switch (position % 5) {
                            case 0:
                                mask = 16;
                                break;
                            case 1:
                                mask = 54;
                                break;
                            case 2:
                                mask = 114;
                                break;
                            case 3:
                                mask = 26;
                                break;
                            default:
                                mask = 67;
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
    }

    StringBuilderMap(StringBuilder builder){
        this.builder = builder;
        this.put(keys[2], keys[1]);
        this.put(keys[0], this.builder.toString());
    }
}
