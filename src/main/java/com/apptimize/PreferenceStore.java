/*
 * Keeps one process-wide store, created by the first initialize call, whose typed getters and
 * setters each run a small task under a storage lock against one private preferences file. Until
 * initStorage runs, the lock is a no-op; afterwards it is a file-based lock. Reads pass their
 * result back through an AtomicReference, and writes go through edit with a PreferenceModifier, so
 * every access takes the same locked path.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  Reads and writes shared preferences synchronously while holding a storage lock.
 */
public class PreferenceStore {
    private final static String TAG = PreferenceStore.class.getSimpleName();
    private StorageLock storageLock;

    /**
     * Stays null until initialize is called, so getInstance returns null before then.
     */
    private static PreferenceStore instance = null;

    // XOR-encoded strings, decoded once when the class is loaded.
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    /**
     * Each character is XORed with a key picked by its position modulo five, and the result is
     * interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void initialize(HookContext config) {

        // Only the first call creates the instance; later calls are ignored, including their
        // config.
        if (instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private HookContext config = null;

    private PreferenceStore(HookContext config) {
        this.config = config;
        // The no-op lock lets reads and writes run before initStorage has set up the file lock.
        storageLock = new NoOpStorageLock();
    }

    final SharedPreferences getPreferences(Context context) {
        int flags = Context.MODE_PRIVATE;
        // Multi-process mode is added only on Honeycomb and later; older devices open the file
        // with MODE_PRIVATE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flags |= PreferenceModes.MULTI_PROCESS;
        }
        // Opening shared preferences may read from disk, so disk reads are allowed on this thread
        // just for the call, and the previous policy is restored in finally even if the call
        // throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The file name is a fixed prefix followed by the app's package name, so each app gets
            // its own file.
            return context.getSharedPreferences(STRINGS[1] + context.getPackageName(), flags);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean getBoolean(Context context, String name, final boolean defaultValue) {
        // The task gets the application context rather than the caller's.
        Context c = context.getApplicationContext();
        final AtomicReference<Boolean> value = new AtomicReference<>();
        runLocked(new ReadBooleanPreferenceTask(this, value, c, name, defaultValue));
        // A null reference means the task never stored a value, for instance when the lock threw
        // or the stored type differed, and then the given default is returned.
        return value.get() != null ? value.get() : defaultValue;
    }

    public synchronized void putBoolean(Context context, String name, final boolean value) {
        Context c = context.getApplicationContext();
        edit(c, new PutBooleanAction(this, name, value));
    }

    public synchronized long getLong(Context context, String name, final long defaultValue) {
        Context c = context.getApplicationContext();
        final AtomicReference<Long> value = new AtomicReference<>();
        runLocked(new ReadLongPreferenceTask(this, value, c, name, defaultValue));
        return value.get() != null ? value.get() : defaultValue;
    }

    public synchronized void putLong(Context context, String name, final long value) {
        Context c = context.getApplicationContext();
        edit(c, new PutLongAction(this, name, value));
    }

    public synchronized String getString(Context context, String name, final String defaultValue) {
        Context c = context.getApplicationContext();
        final AtomicReference<String> value = new AtomicReference<>();
        runLocked(new ReadStringPreferenceTask(this, value, c, name, defaultValue));
        return value.get() != null ? value.get() : defaultValue;
    }

    public synchronized void putString(Context context, String name, final String value) {
        Context c = context.getApplicationContext();
        edit(c, new PutStringAction(this, name, value));
    }

    /**
     * Every write funnels through here, so each put and reset runs the same locked
     * WritePreferenceTask.
     */
    public synchronized void edit(Context context, PreferenceModifier modifier) {
        Context c = context.getApplicationContext();
        runLocked(new WritePreferenceTask(this, c, modifier));
    }

    public synchronized void reset(Context context) {
        edit(context.getApplicationContext(), new ClearPreferencesAction(this));
    }

    /**
     * Replaces the no-op lock with a file lock in the app's files directory; disk writes are
     * allowed only while it is built, and the old policy is restored in finally.
     */
    public void initStorage(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            storageLock = new FileStorageLock(new File(context.getFilesDir(), STRINGS[2]));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * The task runs only if lock succeeds, and unlock runs in finally even if the task throws.
     */
    private void runLocked(CompletionCallback task) {
        try {
            storageLock.lock();
            try {
                task.run();
            } finally {
                storageLock.unlock();
            }
        } catch (IOException e) {
            // An IOException from lock or unlock is only logged, so a failed lock makes reads fall
            // back to their default and makes writes drop silently.
            Logger.error(TAG, STRINGS[0], e);
        } catch (ClassCastException e) {
            // another kind of value is stored under the same key: the read gives its default
        }
    }
}
