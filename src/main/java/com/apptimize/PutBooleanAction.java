/*
 * A preference change that writes one boolean under its key into the editor it is given; it does
 * not read prefs or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutBooleanAction implements PreferenceModifier {
    final PreferenceStore store;
    final String key;
    final boolean value;

    PutBooleanAction(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
