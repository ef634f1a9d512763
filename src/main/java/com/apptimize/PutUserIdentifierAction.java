package com.apptimize;

import android.content.SharedPreferences;

/** Stores the customer's user identifier in the SDK's preferences (the key is hidden). */
final class PutUserIdentifierAction implements PreferenceModifier {
    private static final String KEY = "";

    final String userIdentifier;

    PutUserIdentifierAction(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Always written under the fixed KEY. A null identifier removes that key instead.
        editor.putString(KEY, userIdentifier);
    }
}
