/*
 * Reads the app's private files directory and loads cache entries, relaxing StrictMode disk checks
 * on the calling thread only for the length of each call. Cache loading runs a CacheLoadTask
 * through the controller's runLocked and returns whatever entry the task stored, which may be
 * null.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {
    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDirSafe(Context c) {
        // allowThreadDiskReads returns the previous policy. Restoring it in finally keeps the
        // relaxation from outliving this call, even when getFilesDir throws.
        StrictMode.ThreadPolicy original = StrictMode.allowThreadDiskReads();
        try {
            return c.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(original);
        }
    }

    public static File getFile(Context c, String filename) {
        return new File(getFilesDirSafe(c), filename);
    }

    /**
     * Same load with healWrites false; the variant below passes true. The task decides what that
     * flag changes.
     */
    public static CacheEntry loadFromCache(final Context context, final HookContext hookCtx, final String fileName) {
        return loadCacheEntry(context, hookCtx, fileName, false);
    }

    public static CacheEntry loadFromCacheWithWrites(final Context context, final HookContext hookCtx, final String fileName) {
        return loadCacheEntry(context, hookCtx, fileName, true);
    }

    private static CacheEntry loadCacheEntry(final Context context, final HookContext hookCtx, final String fileName, final boolean healWrites) {
        // The reference starts at null and carries the task's result out of runLocked. If the task
        // stores nothing, the caller receives null.
        AtomicReference<CacheEntry> resultRef = new AtomicReference<>(null);
        StrictMode.ThreadPolicy original = StrictMode.allowThreadDiskWrites();
        try {
            hookCtx.getController().runLocked(new CacheLoadTask(context, fileName, resultRef, healWrites));
        } finally {
            StrictMode.setThreadPolicy(original);
        }
        return resultRef.get();
    }
}
