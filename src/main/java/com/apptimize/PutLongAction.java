/*
 * A preference change that writes one long under its key into the editor it is given; it does not
 * read prefs or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutLongAction implements PreferenceModifier {
    final PreferenceStore store;
    final String key;
    final long value;

    PutLongAction(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
