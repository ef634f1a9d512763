/*
 * Applies a caller-supplied PreferenceModifier to the SharedPreferences for a context and commits
 * the edit synchronously, with StrictMode disk writes allowed while editing and committing.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class WritePreferenceTask extends CompletionCallback {

    final PreferenceStore store;
    final Context appContext;
    final PreferenceModifier modifier;

    WritePreferenceTask(PreferenceStore store, Context appContext, PreferenceModifier modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        // getPreferences runs before disk writes are allowed, unlike the read task, so its loading
        // stays under the caller's StrictMode policy.
        SharedPreferences settings = store.getPreferences(appContext);
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = settings.edit();
            modifier.modify(settings, editor);
            // commit writes synchronously, which is why disk writes are allowed around it; if
            // modify throws, commit is skipped and the editor's changes are never applied.
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
