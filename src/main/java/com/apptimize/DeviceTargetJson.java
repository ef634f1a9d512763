/*
 * Builds a JSON object describing a DeviceTarget. The constructor copies the target's rules,
 * device id and value into three entries, whose keys come from the table that the static
 * initializer fills before any instance exists.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceTargetJson extends JSONObject {

    /**
     * The target whose fields the constructor reads; no other code in this class reads it.
     */
    final DeviceTarget owner;
    /**
     * Three strings filled in slot order 0, 1, 2. Slot 1 keys the rules, slot 2 the device id and
     * slot 0 the value.
     */
    static final String[] keys;

    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each outer pass produces one string. The step switch stores it in the current slot and
        // sets up the next one: default fills slot 0, step 0 fills slot 1, and step 1 fills slot 2
        // and leaves the loop.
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
                        // Each character is XORed with one of five masks chosen by its position
                        // modulo 5, so position 7 uses the case-2 mask and position 10 the case-0
                        // mask.
                        switch (position % 5) {
                            case 0:
                                mask = 46;
                                break;
                            case 1:
                                mask = 9;
                                break;
                            case 2:
                                mask = 22;
                                break;
                            case 3:
                                mask = 92;
                                break;
                            default:
                                mask = 32;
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
                // Once every character has been processed, the string is interned and stored.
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

    DeviceTargetJson(DeviceTarget owner) throws JSONException {
        this.owner = owner;
        // The rules are converted by EventBatch.listToJson before being stored. Any JSONException
        // raised while building the entries propagates to the caller, as the constructor declares.
        this.put(keys[1], EventBatch.listToJson(owner.rules));
        this.put(keys[2], owner.deviceId);
        this.put(keys[0], owner.value);
        if (CompletionCallback.counter != 0) {
            RemoteSetting.flag++;
        }
    }
}
