package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a cache file from the files dir into a CacheEntry. With touchAfterRead the file is touched
 * (created if missing) afterwards, so its time becomes now.
 */
class CacheLoadTask extends CompletionCallback {
    final Context context;
    final String key;
    final AtomicReference<CacheEntry> result;
    final boolean touchAfterRead;

    CacheLoadTask(Context context, String key, AtomicReference<CacheEntry> result, boolean touchAfterRead) {
        this.context = context;
        this.key = key;
        this.result = result;
        this.touchAfterRead = touchAfterRead;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, key);
        // A missing file or a directory leaves the result untouched, so the caller keeps whatever
        // it already held.
        if (file.isFile()) {
            result.set(new CacheEntry(new Date(file.lastModified()), DeviceInfo.readFileContents(file)));
        }
        // Without touchAfterRead nothing on disk changes, and a directory is never touched.
        if (!touchAfterRead || file.isDirectory()) {
            return;
        }
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
            return;
        }
        // Creates an empty file so its time becomes now; a failure to create it is ignored.
        try {
            new FileOutputStream(file).close();
        } catch (IOException ignored) {
        }
    }
}
