/*
 * Preference modifier that empties the whole preference file by calling clear() on the supplied
 * editor; committing the edit is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesAction implements PreferenceModifier {
    final PreferenceStore store;
    ClearPreferencesAction(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
