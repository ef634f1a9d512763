/*
 * Keeps a stored boolean flag that forces the app to be treated as offline. When the flag is off,
 * offline status comes from the system connectivity service. The constructor first reads the flag
 * from PreferenceStore, then applies an explicit override if one is given. updateEnabled sets the
 * flag, reports it through an Invocation built by MethodRegistry, and writes it back. The gate is
 * its own SyncedComponent: getElapsedTime exposes the flag as 1 or 0, and its stop, reset and
 * start hooks do nothing. All reads and writes of the flag go through the instance monitor.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkGate implements SyncedComponent {
    private static final String TAG;
    private static final String[] encodedStrings;

    private final Context context;
    private Invocation reflector;
    private HookContext config;
    private boolean enabled = false;

    static {
        encodedStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        TAG = NetworkGate.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public NetworkGate(Context context, Boolean offline, HookContext config) {
        // Keeps the application context rather than the context passed in, which may be
        // shorter-lived.
        this.context = context.getApplicationContext();
        this.config = config;
        try {
            // If the method lookup throws, the error is logged and reflector stays null;
            // updateEnabled then skips event reporting.
            reflector = new MethodRegistry(this)
                    .addMethod(encodedStrings[2], NetworkGate.class.getDeclaredMethod("", boolean.class))
                    .build(config.getController());
        } catch (NoSuchMethodException e) {
            Logger.logError(TAG, encodedStrings[1], e);
        }

        // Falls back to false when nothing has been stored.
        enabled = PreferenceStore.getInstance().getBoolean(context, encodedStrings[0], false);

        // A null argument keeps the stored value. A non-null one replaces it, and is reported and
        // stored again.
        if (offline != null) {
            updateEnabled(offline);
        }
    }

    @Override
    public synchronized long getElapsedTime() {
        // Encodes the flag as a number: 1 when forced offline, 0 otherwise.
        return enabled ? 1 : 0;
    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void start() {

    }

    /**
     * Returns true at once when the flag forces offline. Otherwise it consults ConnectivityManager
     * only when the permission from the table is granted. It then returns true when there is no
     * active network or the active network is neither connected nor connecting. Without the
     * permission it returns false.
     */
    public synchronized boolean isOffline() {
        if (enabled) {
            Logger.debugTaggedLocal(TAG, encodedStrings[3]);
            return true;
        }

        String permission = encodedStrings[5];
        Context applicationContext = context.getApplicationContext();

        if (applicationContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(encodedStrings[4]);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                return false;
            } else {
                Logger.debugTaggedLocal(TAG, encodedStrings[6]);
                return true;
            }
        }

        return false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    private synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The flag is set before getElapsedTime reads it, so the reported value matches the new state:
     * 1 for true, 0 for false.
     */
    public synchronized void updateEnabled(boolean offline) {
        setEnabled(offline);
        if (reflector != null) reflector.appendEvent(encodedStrings[7], getElapsedTime(), offline);
        PreferenceStore.getInstance().putBoolean(context, encodedStrings[8], offline);
    }
}
