/*
 * Keeps a registered list of values in step with a key-value store. register adds a parser and
 * value pair; loadAll reads the registered keys in one reader transaction and parses each string
 * into its value; saveAll turns each value into a string and writes or deletes it in one editor
 * session. Disk access in both runs with StrictMode's thread disk-write check relaxed, and the
 * previous policy is restored afterwards. saveWithDelay and saveSoon schedule a SaveTask built
 * around this instance instead of writing at once. stop sets a flag that makes later loadAll and
 * saveAll calls return immediately.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentSettings {

    private final String tag = PersistentSettings.class.getSimpleName();

    /**
     * Message prefixes for the three warnings below, each joined with the setting's key.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode("")
    };

    /**
     * Shared parser instances for JSON objects, JSON arrays and long values, meant to be passed to
     * register.
     */
    public static ValueParser<JSONObject> jsonObjects = new JsonObjectParser();
    public static ValueParser<JSONArray> jsonArrays = new JsonArrayParser();
    public static ValueParser<Long> longValues = new LongParser();

    private final DelayedTask scheduler;
    private final SyncedComponent owner;
    private final CacheHolder storage;
    private HookContext config;
    /**
     * Entries are only ever appended and never cleared, so each load and save covers every entry
     * registered so far.
     */
    private List<SettingEntry<?>> pendingEntries = new ArrayList<SettingEntry<?>>();
    private boolean disabled = false;

    public PersistentSettings(SyncedComponent owner, CacheHolder storage, HookContext config) {
        this.owner = owner;
        this.storage = storage;
        this.config = config;
        // The delayed task is created once here and reused by every saveWithDelay call.
        scheduler = config.getRuntimeFactory().createTask(new SaveTask(this));
    }

    /**
     * Registering the same key twice gives two entries, and both of them load and save that key.
     */
    public <T> void register(ValueParser<T> parser, PersistedValue<T> persistedValue) {
        SettingEntry<T> entry = new SettingEntry<T>();
        entry.parser = parser;
        entry.persistedValue = persistedValue;
        pendingEntries.add(entry);
    }

    public void loadAll() {
        // When DebugFlags.enabled is set, both loops below stop after their first entry.
        boolean debug = DebugFlags.enabled;
        if (disabled) {
            return;
        }
        Map<String, String> loadedValues = new HashMap<String, String>();

        // allowThreadDiskWrites returns the policy in force, and the outer finally restores it
        // even if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            Transaction transaction = storage.getStore().openReader();

            try {
                for (SettingEntry<?> entry : pendingEntries) {
                    String encodedValue = transaction.getString(entry.persistedValue.getKey());
                    loadedValues.put(entry.persistedValue.getKey(), encodedValue);

                    if (debug) {
                        break;
                    }
                }
                transaction.commit();
            }
            finally {
                // end runs whether or not commit was reached, so a failed read still releases the
                // reader.
                transaction.end();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Values are applied only after the transaction has ended and the policy is restored. A
        // key missing from the store yields null, which sets that value to null.
        for (SettingEntry<?> entry : pendingEntries) {
            applyValue(loadedValues.get(entry.persistedValue.getKey()), entry);

            if (debug) {
                break;
            }
        }
    }

    /**
     * A null string sets the value to null without calling the parser. If parsing throws
     * JSONException or NumberFormatException, the failure is logged with the key and setValue is
     * not called for that entry.
     */
    private <T> void applyValue(String encodedValue, SettingEntry<T> entry) {
        try {
            T value = null;
            if (encodedValue != null) {
                value = entry.parser.parse(encodedValue);
            }
            entry.persistedValue.setValue(value);
        } catch (JSONException e) {
            Logger.warning(tag, strings[0] + entry.persistedValue.getKey(), e);
        } catch (NumberFormatException nfe) {
            Logger.warning(tag, strings[1] + entry.persistedValue.getKey(), nfe);
        }
    }

    final void saveAll() {
        boolean debug = DebugFlags.enabled;
        if (disabled) {
            return;
        }
        // Nothing is collected or written when the settings forbid persisting.
        if (!config.getSettings().canPersist()) {
            return;
        }

        Map<String, String> valuesToPersist = new HashMap<String, String>();
        // Values are read while holding the owner's monitor, and the disk writes happen only after
        // that monitor is released.
        synchronized (owner) {
            for (SettingEntry<?> entry : pendingEntries) {
                // Outside debug mode, an entry marked for removal is recorded as null and its
                // value is never read.
                if (entry.persistedValue.shouldRemove()) {
                    valuesToPersist.put(entry.persistedValue.getKey(), null);
                    if (!debug) {
                        continue;
                    }
                }
                try {
                    Object value = entry.persistedValue.getValue();
                    if (value == null) {
                        // requested deletion
                        valuesToPersist.put(entry.persistedValue.getKey(), null);
                        if (debug) {
                            valuesToPersist.put(entry.persistedValue.getKey(), value.toString());
                        }
                    }
                    else {
                        valuesToPersist.put(entry.persistedValue.getKey(), value.toString());
                    }
                }
                catch (JSONException e) {
                    // An entry whose value cannot be read is logged and reported as a save error.
                    // It gets no map entry, so its stored copy stays as it was.
                    Logger.warning(tag, strings[2] + entry.persistedValue.getKey(), e);
                    config.getEventLogger().log(DiagnosticEventType.SAVE_ERROR, new SaveFailureReport(this, entry, e));
                }

                if (debug) {
                    break;
                }
            }
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            SettingsEditor editor = storage.getStore().openEditor();

            try {
                // Outside debug mode, a non-null string is put and a null one removes the key.
                for (Map.Entry<String, String> entry : valuesToPersist.entrySet()) {
                    if (entry.getValue() != null) {
                        editor.put(entry.getKey(), entry.getValue());
                        if (!debug) {
                            continue;
                        }
                    }
                    editor.remove(entry.getKey());

                    if (debug) {
                        break;
                    }
                }

                // owner.reset runs only after commit returns. If commit throws, reset is skipped
                // and the editor is still closed.
                editor.commit();
                owner.reset();
            } finally {
                editor.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Deletes one key at once in its own editor session, with the same StrictMode handling. Unlike
     * loadAll and saveAll, it does not check the stopped flag.
     */
    public void remove(String name) {
        if (config.getSettings().canPersist()) {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

            try {
                SettingsEditor editor = storage.getStore().openEditor();

                try {
                    editor.remove(name);
                    editor.commit();
                } finally {
                    editor.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    /**
     * Does nothing when persisting is not allowed; otherwise it hands the delay, in milliseconds,
     * to the shared delayed task.
     */
    public void saveWithDelay(long delayMillis) {
        if (config.getSettings().canPersist()) {
            scheduler.scheduleDelayed(delayMillis);
        }
    }

    public void saveSoon() {
        // 2000 ms, so the save is scheduled two seconds out.
        saveWithDelay(2000);
    }

    public void stop() {
        // Nothing in this class clears the flag again.
        disabled = true;
    }

    /**
     * Each character is XORed with a key chosen by its index mod 5, so index 5 reuses the key of
     * index 0. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
