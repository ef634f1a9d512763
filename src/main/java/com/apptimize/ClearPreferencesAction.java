package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesAction implements PreferenceAction {
    final PreferenceStore store;
    ClearPreferencesAction(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
