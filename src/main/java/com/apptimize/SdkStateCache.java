/*
 * Decides at construction whether the SDK should be bypassed on this device. It draws on records
 * loaded per process through StorageUtils, a one-shot reason file in the cache dir, and device id
 * sets kept as JSON arrays in PreferenceStore. The constructor finds the process name first,
 * because the keys and the file name depend on it. It then loads both records, reads and deletes
 * the reason file, and applies the record checks before it reads the opt-out and bypass sets.
 * Later, applyServerConfig can switch bypass on at runtime, flushEvents reports what the
 * constructor found, and writeCache and deleteCache manage the reason file.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persistent cache for SDK state that decides whether the SDK runs in bypass mode on this device.
 *
 * Device id sets are stored as json arrays.
 */
public class SdkStateCache
{
    /**
     * Decoded once when the class loads; keys, file prefixes and log text are all taken from this
     * array by index, so reordering entries changes behavior.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
    });

    private static final String TAG = SdkStateCache.class.getSimpleName();

    private final File cacheFile;
    private final Context appContext;
    private final boolean verbose;
    private final boolean optedOut;
    /**
     * Empty means no process name is known, which selects the unsuffixed keys and file name.
     */
    private String processName = "";
    /**
     * Both records stay null if the constructor returned early or nothing was stored; flushEvents
     * clears primaryRecord after reporting it.
     */
    CacheEntry primaryRecord = null;
    CacheEntry fallbackRecord = null;

    /**
     * Reason for putting this device into bypass mode, or null if there is none.
     */
    private String bypassReason = null;

    /**
     * If true, the SDK runs in bypass mode.
     */
    private boolean enabled = false;

    /**
     * If true, this device id was found in the stored device set.
     */
    private boolean cachedOverride = false;

    public SdkStateCache(Context c, HookContext config, boolean forServer, boolean verbose)
    {
        appContext = c.getApplicationContext();
        this.verbose = verbose;

        // Without verbose or server mode nothing is loaded or read: there is no cache file and
        // there are no records, and enabled is set true straight away.
        if (!verbose && !forServer) {
            this.cacheFile = null;
            this.optedOut = false;
            this.bypassReason = null;
            this.cachedOverride = false;
            this.enabled = true;
            return;
        }

        // Below Ice Cream Sandwich the same defaults are applied and the platform is reported as
        // unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.cacheFile = null;
            this.optedOut = false;
            this.bypassReason = null;
            this.cachedOverride = false;
            this.enabled = true;
            Apptimize.reportUnsupported(STRINGS[19]);
            return;
        }

        if (forServer) {
            try {
                // Finds this process's name by matching its pid in the running process list; if
                // the lookup throws, for example on a null list, processName stays empty and the
                // unsuffixed keys are used.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) c.getSystemService(STRINGS[28]);
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        primaryRecord = StorageUtils.loadFromCache(c, config, primaryKey());
        if (primaryRecord != null) {
            Logger.debugLocal(TAG, STRINGS[29] + primaryRecord.getTimestamp().getTime() +
                    " " + primaryRecord.getTimestamp() + STRINGS[20] + primaryRecord.getData());
        }

        fallbackRecord = StorageUtils.loadFromCacheWithWrites(c, config, fallbackKey());
        if (fallbackRecord != null) {
            Logger.debugLocal(TAG, STRINGS[25] + fallbackRecord.getTimestamp().getTime() +
                    " " + fallbackRecord.getTimestamp());
        }

        // Disk reads are allowed on this thread only while the file is created and read, and the
        // previous StrictMode policy is restored even if reading fails.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile =  new File(c.getCacheDir(), cacheFileName());
            this.bypassReason = this.readCache();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        // A reason left in the file marks this device for bypass; the file is deleted so that the
        // reason is acted on only once.
        if (bypassReason != null) {
            addDeviceToBypassSet();
            cacheFile.delete();
        }

        // A primary record whose leading value matches the stored marker puts this device into bypass mode
        if (primaryRecord != null && primaryRecord.getData() != null && primaryRecord.getData().length() > 0) {
            String[] parts = primaryRecord.getData().split("");
            // Splitting on the empty pattern gives one element per character, so only the first
            // character of the data is compared.
            if (parts.length > 0 && parts[0].equals(STRINGS[24])) {
                bypassReason = STRINGS[30];
                addDeviceToBypassSet();
            }
        }

        // Runs only when no reason was set yet, so a reason from the file or from the marker check
        // wins. Example: primary at 1,000,000 ms and fallback at 980,000 ms gives 1,040,000 >
        // 1,000,000, so bypass; a fallback at 900,000 gives 960,000 and no bypass.
        if (bypassReason == null && primaryRecord != null) {
            // A primary record older than a minute past the fallback record also puts this device into bypass mode
            if (fallbackRecord != null && primaryRecord.getTimestamp().getTime() < fallbackRecord.getTimestamp().getTime() + 60000) {
                bypassReason = STRINGS[22];
                addDeviceToBypassSet();
            }
        }

        Set<String> optOuts = loadSet(STRINGS[26]);
        // The device counts as opted out only if its id is in the stored set; optedOut is final,
        // so later server responses cannot change it.
        this.optedOut = optOuts.contains(DeviceInfo.getDeviceId());
        Logger.debugLocal(TAG, STRINGS[23] + optedOut + STRINGS[21] + optOuts);

        Set<String> bypasses = loadSet(STRINGS[27]);
        this.cachedOverride = bypasses.contains(DeviceInfo.getDeviceId());
        // enabled ends up equal to cachedOverride, so the earlier checks affect it only through
        // what they stored, not directly.
        this.enabled = this.cachedOverride;
    }

    // Stored strings are masked with a rotating five-value XOR key.
    private static String[] decodeAll(String[] masked)
    {
        String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            result[n] = decode(masked[n]);
        }
        return result;
    }

    /**
     * XORs each character with a mask picked by its index mod 5, so positions 0 and 5 share a
     * mask, and interns the result.
     */
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the text up to the first delimiter match, or null when there is no file, the file is
     * empty or reading throws; the scanner is closed on every path.
     */
    public String readCache()
    {
        if (this.cacheFile == null || !this.cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(this.cacheFile, STRINGS[15]);
            return scanner.useDelimiter(STRINGS[14]).next();
        } catch (Exception e) {
            Logger.debugLocal(TAG, STRINGS[13] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Reads the stored set, adds this device id and writes the whole set back as a JSON array; a
     * duplicate id leaves the set unchanged, but it is still rewritten.
     */
    private void addDeviceToBypassSet()
    {
        String deviceId = DeviceInfo.getDeviceId();
        Logger.warningTagged(TAG, STRINGS[11] + bypassReason);
        Set<String> bypasses = loadSet(STRINGS[12]);
        bypasses.add(deviceId);
        storeValue(STRINGS[10], new JSONArray(bypasses).toString());
    }

    /**
     * The finally block makes the opt-out check run even if reading or storing the opt-in set
     * throws. Only a change of enabled from false to true triggers onBypassEnabled, and that call
     * is made outside the lock.
     */
    public void applyServerConfig(JSONObject optResponse)
    {
        Set<String> optOuts = SdkStateCache.parseSet(optResponse, STRINGS[8]);
        try {
            Set<String> optIns = SdkStateCache.parseSet(optResponse, STRINGS[7]);
            storeValue(STRINGS[9], new JSONArray(optIns).toString());
        } finally {
            if (optOuts.contains(DeviceInfo.getDeviceId())) {
                boolean first;
                synchronized(this) {
                    first  = !this.enabled;
                    this.enabled = true;
                    this.cachedOverride = true;
                }
                if (first) {
                    Apptimize.onBypassEnabled();
                }
            }
        }
    }

    private String cacheFileName()
    {
        // Names include the device id, and the process name too when one is known, so each process
        // uses its own file.
        return processName.equals("") ? STRINGS[38] + DeviceInfo.getDeviceId() : STRINGS[37] + processName + "" + DeviceInfo.getDeviceId();
    }

    private String primaryKey()
    {
        return processName.equals("") ? STRINGS[36] : STRINGS[35] + processName;
    }

    private String fallbackKey()
    {
        return processName.equals("") ? STRINGS[16] : STRINGS[17] + processName;
    }

    /**
     * Synchronized with setEnabled and applyServerConfig, so a change made on another thread is
     * seen.
     */
    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public String getFilePath(Context c)
    {
        File f = StorageUtils.getFile(c, primaryKey());

        return f.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    /**
     * Logs nothing and returns false unless enabled. The prefix is chosen in order: the device-id
     * form for a cached override, then the verbose form, then the default; a level not in the
     * switch writes nothing but still returns true.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message)
    {
        if (!isEnabled()) {
            return false;
        }

        if (cachedOverride) {
            message = STRINGS[33] + DeviceInfo.getDeviceId() + STRINGS[34] + message;
        } else if (verbose) {
            message = STRINGS[31] + message;
        } else {
            message = STRINGS[32] + message;
        }

        switch(level) {
            case VERBOSE:
                Logger.verboseTaggedLocal(tag, message);
                break;
            case DEBUG:
                Logger.debugTaggedLocal(tag, message);
                break;
            case INFO:
                Logger.infoTaggedLocal(tag, message);
                break;
            case WARNING:
                Logger.warningTaggedLocal(tag, message);
                break;
            case ERROR:
                Logger.errorTaggedLocal(tag, message);
                break;
        }
        return true;
    }

    /**
     * Returns false when there is no file or on a write or close error; a return inside the inner
     * finally replaces the true from the try block. Disk writes are allowed on this thread only
     * for this call.
     */
    public synchronized boolean writeCache(String state)
    {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream stream = null;
            if (this.cacheFile == null) return false;
            try {
                stream = new FileOutputStream(this.cacheFile);
                final byte[] bytes = state.getBytes(STRINGS[3]);
                stream.write(bytes, 0, bytes.length);
                stream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized void deleteCache()
    {
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            if (this.cacheFile != null) this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * True only while the device is neither opted out nor enabled.
     */
    public synchronized boolean isSendable()
    {
        return !optedOut && !enabled;
    }

    /**
     * Always returns a new mutable set, empty when nothing is stored or the stored text is not a
     * JSON array, so callers may add to it.
     */
    private synchronized Set<String> loadSet(String key)
    {
        Set<String> result = new HashSet<String>();
        final String contents = PreferenceStore.getInstance().getString(appContext, key, null);
        if (contents != null) {
            try {
                JSONArray keys = new JSONArray(contents);
                for (int i = 0; i < keys.length(); ++i) {
                    result.add(keys.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(TAG, STRINGS[6], e);
            }
        }
        return result;
    }

    private synchronized void storeValue(String key, String value)
    {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing key or a value that is not an array gives an empty set; an element that cannot be
     * read is logged and skipped.
     */
    private static Set<String> parseSet(JSONObject src, String key)
    {
        Set<String> result = new HashSet<String>();
        JSONArray array = src.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    result.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.error(TAG, STRINGS[18], e);
                }
            }
        }
        return result;
    }

    /**
     * The primary record is reported and then cleared, so a second call does not send it again;
     * its data is attached only when non-empty. A non-empty bypass reason is reported and returns
     * early, so the plain opt-out event is sent only when there is no reason; the reason itself is
     * not cleared, so each call reports it again.
     */
    public void flushEvents(HookContext config) {

        // report the stored primary record once
        if (primaryRecord != null) {
            Map<String, Object> payload = new HashMap<String, Object>();
            if (primaryRecord.getData() != null && primaryRecord.getData().length() > 0) {
                payload.put(STRINGS[4], primaryRecord.getData());
            }

            config.getEventLogger().log(DiagnosticEventType.PREVIOUS_ERROR, payload);
            primaryRecord = null;
        }

        // report the bypass reason, if any
        if (bypassReason != null && bypassReason.length() != 0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(STRINGS[5], bypassReason);
            config.getEventLogger().log(DiagnosticEventType.SDK_BYPASSED, data);
            return;
        }

        if (this.optedOut) {
            config.getEventLogger().log(DiagnosticEventType.SDK_BYPASSED);
        }
    }


    /**
     * Walks the files dir and passes each file whose name starts with one of three stored prefixes
     * to loadFromCache by name, ignoring what it returns; a null or empty listing does nothing.
     */
    public static void cleanOldFiles(Context c, HookContext config)
    {
        File[] files = StorageUtils.getFilesDirSafe(c).listFiles();

        if (files != null && files.length > 0) {
            for(File f : files) {
                if (!f.getName().startsWith(STRINGS[1]) && !f.getName().startsWith(STRINGS[0]) && !f.getName().startsWith(STRINGS[2])) {
                    continue;
                }
                StorageUtils.loadFromCache(c, config, f.getName());
            }
        }
    }
}
