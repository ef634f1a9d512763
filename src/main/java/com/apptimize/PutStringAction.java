/*
 * A preference change that writes one string under its key into the editor it is given; it does
 * not read prefs or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutStringAction implements PreferenceModifier {
    final PreferenceStore store;
    final String key;
    final String value;

    PutStringAction(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
