/*
 * Reads one string preference into a shared AtomicReference, so the caller can collect the result
 * after the task has run, even on another thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadStringPreferenceTask extends CompletionCallback {

    final PreferenceStore store;
    final Context appContext;
    final String key;
    final String defValue;
    final AtomicReference<String> value;

    ReadStringPreferenceTask(PreferenceStore store, AtomicReference<String> value, Context appContext,
                           String key, String defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed on this thread only while the preferences load, so StrictMode
        // does not flag the read.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            SharedPreferences settings = store.getPreferences(appContext);
            value.set(settings.getString(key, defValue));
        } finally {
            // The earlier policy comes back even if loading or reading throws.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
