/*
 * Loads a persistent GUID from shared preferences into a shared AtomicReference. When none is
 * stored, it generates a random UUID and stages it in the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidPrefsInitializer implements PreferenceModifier {
    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode("") };
    }

    final AtomicReference<String> guid;

    GuidPrefsInitializer(AtomicReference<String> guid) {
        this.guid = guid;
    }

    /**
     * Restores an obfuscated string literal.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void modify(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        try {
            // If a value of another type is stored under the key, the ClassCastException leaves
            // the reference as it was.
            this.guid.set(sharedPreferences.getString(strings[0], null));
        } catch (ClassCastException e) {
            // another kind of value is stored under the same key
        }
        // Null covers both a missing key and a stored null, and either case gets a fresh UUID.
        if (this.guid.get() == null) {
            this.guid.set(UUID.randomUUID().toString());
            // The value is only staged in the editor, so it persists only if the caller commits or
            // applies it.
            editor.putString(strings[0], this.guid.get());
        }
    }
}
