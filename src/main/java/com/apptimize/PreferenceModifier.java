package com.apptimize;

import android.content.SharedPreferences;

/** A change to the SDK's shared preferences, applied within one editor. */
public interface PreferenceModifier {
    /**
     * Changes are staged on editor. Committing or applying it is left to the caller.
     */
    void modify(SharedPreferences prefs, SharedPreferences.Editor editor);
}
