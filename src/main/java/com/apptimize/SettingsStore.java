/*
 * Holds the settings for one app key and stamps that key on every version it stores. A static
 * block builds a four-entry string table used as registration and event names and log messages.
 * The constructor registers an event method; updateSettings then replaces the settings, notifies
 * the listener and appends an event carrying a checksum. All mutating and reading methods are
 * synchronized on the instance.
 */
package com.apptimize;

import org.json.JSONException;

/// Holds the current settings for the app key.
/// All setters are thread safe
public class SettingsStore implements SyncedComponent {
    /**
     * Index 1 names the registered method, index 2 the appended event, and indexes 0 and 3 are log
     * messages.
     */
    private static final String[] strings;

    private static final String logTag;
    static {
        // Each outer pass builds one entry and moves state and index on: the default case runs
        // first and fills slot 0, then cases 0, 1 and 2 fill slots 1, 2 and 3.
        String[] table = new String[4];
        String[] tableRef = table;
        int index = 0;
        String text = "";
        int prevState = -1;
        outer: while (true) {
            int state = prevState;
            char[] chars = text.toCharArray();
            int length = chars.length;
            int k = 0;
            int len2 = length;
            char[] chars1 = chars;
            int flag;
            if (length == 1) {
                flag = 0;
            } else {
                flag = 1;
            }
            while (true) {
                if (flag == 0) {
                    char[] chars2 = chars1;
                    int j = k;
                    while (true) {
                        char ch = chars2[j];
                        int keyValue;
                        // Each character is XORed with a key picked by its position modulo 5, so
                        // the key cycles every five characters.
                        switch (k % 5) {
                            case 0:
                                keyValue = 57;
                                break;
                            case 1:
                                keyValue = 39;
                                break;
                            case 2:
                                keyValue = 38;
                                break;
                            case 3:
                                keyValue = 60;
                                break;
                            default:
                                keyValue = 123;
                                break;
                        }
                        chars2[j] = (char) (ch ^ keyValue);
                        k++;
                        if (len2 != 0) {
                            break;
                        }
                        chars2 = chars1;
                        j = len2;
                    }
                    flag = 1;
                    continue;
                }
                if (len2 <= k) {
                    String decoded = new String(chars1).intern();
                    switch (state) {
                        case 0:
                            tableRef[index] = decoded;
                            tableRef = table;
                            index = 2;
                            text = "";
                            prevState = 1;
                            continue outer;
                        case 1:
                            tableRef[index] = decoded;
                            tableRef = table;
                            index = 3;
                            text = "";
                            prevState = 2;
                            continue outer;
                        case 2:
                            tableRef[index] = decoded;
                            // Both fields are final, so they are assigned only on this terminating
                            // pass.
                            strings = table;
                            logTag = SettingsStore.class.getSimpleName();
                            break outer;
                        default:
                            tableRef[index] = decoded;
                            tableRef = table;
                            index = 1;
                            text = "";
                            prevState = 0;
                            continue outer;
                    }
                }
                flag = 0;
            }
        }
    }

    private HookContext config;

    private SettingsListener listener;
    private Settings settings;
    private String key;

    /**
     * Stays null if the method lookup fails, which is why updateSettings checks it before
     * appending events.
     */
    private Invocation dispatcher;

    /** Creates a store holding the initial settings for the given app key.
     * Use setListener() to pass in a SettingsListener.
     */
    public SettingsStore(HookContext config, String appKey) {
        this.config = config;

        key = appKey;

        // Starting from Settings.INITIAL means getSettings has a value before any update arrives.
        SettingsBuilder builder = new SettingsBuilder(Settings.INITIAL);
        builder.setKey(key);
        settings = builder.build();

        //bind our event handlers
        try {
            // Registers a Settings-taking method of this class under strings[1] and builds the
            // invoker from the context's controller.
            dispatcher = new MethodRegistry(this)
                    .addMethod(strings[1], SettingsStore.class.getDeclaredMethod("", Settings.class))
                    .build(config.getController());
        } catch (NoSuchMethodException nsme) {
            // A failed lookup is only logged; the store still stores settings but dispatches no
            // events.
            Logger.errorTagged(logTag, strings[0], nsme);
        }
    }

    //////////////////////////////////////////////////
    // SyncedComponent implementation
    //////////////////////////////////////////////////

    @Override
    public long getElapsedTime() {
        try {
            // Returns a checksum of the settings' JSON map rather than a time; updateSettings
            // sends it with each event, and 0 is returned after a JSON error is reported.
            return CryptoUtils.mapChecksum(JsonUtils.toMap(settings.toJson()));
        } catch(JSONException e) {
            config.getEventLogger().logError(DiagnosticEventType.CHECKSUM_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
    }


    @Override
    public void stop() {
    }


    @Override
    public void reset() {
    }


    //////////////////////////////////////////////////
    // Data management methods
    //////////////////////////////////////////////////

    /** Applies the default values to the current settings */
    public synchronized void applyDefaults() {
        // Overlays Settings.DEFAULTS on a copy of the current settings, then re-applies this
        // store's key.
        SettingsBuilder builder = new SettingsBuilder(settings);
        builder.setValues(Settings.DEFAULTS);
        builder.setKey(key);
        // Routing through updateSettings fires the listener and event for defaults too; the lock
        // is reentrant, so this nested synchronized call does not block.
        updateSettings(builder.build());
    }

    /** Update backing store, notify the listener and dispatch an event */
    public synchronized void updateSettings(Settings newSettings) {
        SettingsBuilder builder = new SettingsBuilder(newSettings);
        // The store's key always overrides any key that newSettings carries.
        builder.setKey(key);
        settings = builder.build();
        if(null != listener){
            // Runs while the store's lock is held, so a listener calling getSettings sees the new
            // value.
            listener.onSettingsChanged();
        }
        // The checksum is computed from the rebuilt stored copy, but the event carries the
        // caller's newSettings object.
        if (dispatcher != null) dispatcher.appendEvent(strings[2],getElapsedTime(),newSettings);
    }

    public synchronized Settings getSettings() {
        return settings;
    }

    public synchronized void setListener(SettingsListener listener) {
        // Only one listener is kept; replacing an existing one logs an error but still replaces
        // it.
        if(null != this.listener){
            Logger.error(logTag, strings[3]);
        }
        this.listener = listener;
    }
}
