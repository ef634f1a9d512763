/*
 * Reads one long from the SharedPreferences that the PreferenceStore supplies for a context and
 * publishes it into a caller-supplied AtomicReference, using defValue when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPreferenceTask extends CompletionCallback {

    final PreferenceStore store;
    final Context appContext;
    final String key;
    final long defValue;
    final AtomicReference<Long> value;

    ReadLongPreferenceTask(PreferenceStore store, AtomicReference<Long> value, Context appContext,
                           String key, long defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // StrictMode allows disk reads on this thread only while the preferences load; the old
        // policy comes back in finally even if getPreferences throws, or getLong throws
        // ClassCastException for a non-long value.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            SharedPreferences settings = store.getPreferences(appContext);
            value.set(settings.getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
