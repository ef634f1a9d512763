/*
 * Gathers facts about the running app and device for the rest of the library: install and version
 * history kept in the preference store, the current activity found through reflection, whether the
 * build is debuggable, the CPU ABI, process names and a JSON summary of the device. Preference
 * keys, log messages and ABI comparison values come from stringTable, which the static initializer
 * fills through decode before any method can run. Several answers are computed once and cached in
 * static fields: firstLaunch and versionChanged together by updateVersionRecord, debuggable under
 * the class lock, and cpuAbi without a lock. dispatchTask sends callbacks to the main thread when
 * a main looper exists and to a shared pool otherwise.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    /**
     * Set to the class's simple name in the static block and used as the tag for every log call
     * here.
     */
    public static final String logTag;

    /**
     * Null means not yet computed; updateVersionRecord sets it together with versionChanged, and
     * the getters unbox it, so it must be non-null once the update has run.
     */
    private static Boolean firstLaunch;
    private static Boolean versionChanged;

    /**
     * Tokens that a certificate subject must all contain for isDebugSigned to treat that
     * certificate as a debug one.
     */
    private static final Set<String> expectedSignatureTokens;

    /**
     * Null when no main looper is available, which makes dispatchTask fall back to the thread
     * pool.
     */
    private static final Handler mainHandler;

    /**
     * Holds 46 decoded entries addressed by fixed index throughout the class, so changing an index
     * changes which key or message a method uses.
     */
    private static final String[] stringTable;

    /**
     * Cached result of isDebugSigned; only read and written inside the synchronized isDebuggable.
     */
    private static Boolean debuggable;

    /**
     * Cached primary ABI, filled on first use by getPrimaryAbi.
     */
    private static String cpuAbi;

    /**
     * Reads the id stored under stringTable[42] in the application context's preferences; when
     * none is stored, GuidPrefsInitializer runs inside a preference edit holding the same
     * reference, so whatever it sets there is what gets returned. hookTracker is not used.
     */
    public static String fetchInstallationId(Context context, HookContext hookTracker) {
        Context applicationContext = context.getApplicationContext();

        // A holder object lets the initializer hand a value back out of the edit callback.
        final AtomicReference<String> guid = new AtomicReference<>(null);

        guid.set(PreferenceStore.getInstance().getString(applicationContext,
                stringTable[42],
                null));

        if (guid.get() == null) {
            PreferenceStore.getInstance().edit(applicationContext, new GuidPrefsInitializer(guid));
        }

        return guid.get();
    }

    /**
     * The first call to this or isVersionChanged computes both flags at once, so later calls to
     * either just read the cache.
     */
    public static boolean isFirstLaunch(Context context, HookContext hookTracker) {
        if (firstLaunch == null) {
            updateVersionRecord(context, hookTracker);
        }
        return firstLaunch;
    }

    public static boolean isVersionChanged(Context context, HookContext hookTracker) {
        if (versionChanged == null) {
            updateVersionRecord(context, hookTracker);
        }
        return versionChanged;
    }

    /**
     * Both flags start as false so that an early return on a failed package lookup still leaves
     * non-null values for the callers to unbox.
     */
    private static void updateVersionRecord(Context context, HookContext hookTracker) {
        firstLaunch = false;
        versionChanged = false;

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, stringTable[37], e);
            return;
        }

        // For example versionName "2.1" with versionCode 40 gives "2.1 40"; a change to either
        // part counts as a new version.
        final String currentVersion = info.versionName + " " + info.versionCode;

        final String previousVersion = PreferenceStore.getInstance().getString(
                context, stringTable[36], null);

        // No stored value means a first launch, and that case also counts as a version change.
        firstLaunch = previousVersion == null;
        if (previousVersion == null || !(currentVersion.equals(previousVersion))) {
            versionChanged = true;
            // Written only when the version differs; an unchanged version leaves the preference
            // untouched.
            PreferenceStore.getInstance().putString(
                    context, stringTable[38], currentVersion);
        }
    }

    /**
     * Returns the stored app key or null if it hasn't been set.
     *
     * @param context The context.
     * @return The app key or null
     */
    public static String getStoredAppKey(Context context) {
        return PreferenceStore.getInstance().getString(context,
                stringTable[6], null);
    }

    public static void setUserIdentifier(Context context, String userIdentifier) {
        PreferenceStore.getInstance().edit(context, new PutUserIdentifierAction(userIdentifier));
    }

    public static boolean isMainThread() {
        // On a thread without a looper, myLooper returns null, so the result is false there.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isAppInForeground(Context context) {
        final Activity activity = getCurrentActivity(context);
        // Null activity, or one whose window lacks focus, counts as background.
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Returns the current activity or null if there is no current activity.
     *
     * @param context The context.
     * @return The activity or null
     */
    public static Activity getCurrentActivity(Context context) {
        //If the context is an Activity return it.
        if (context instanceof Activity) {
            return (Activity) context;
        }

        //If the context is a ContextWrapper unwrap and return the wrapped Activity
        if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // Fallback when the context itself gives no activity: loads the class named in
        // stringTable[11], calls its static no-argument method stringTable[16] to get an instance,
        // and reads the private map field stringTable[15] from it.
        try {
            final Class<?> reflectedClass = Class.forName(stringTable[11]);

            final Object reflectedInstance = reflectedClass.getMethod(stringTable[16]).invoke(null);

            final Field recordsField = reflectedClass.getDeclaredField(stringTable[15]);
            recordsField.setAccessible(true);

            Object records = recordsField.get(reflectedInstance);
            if (records == null) return null;

            // Returns the activity of the first record whose boolean field stringTable[13] is
            // false; the map's iteration order decides which one wins when several qualify.
            for (Object record : ((Map<?, ?>) records).values()) {
                final Class<?> recordClass = record.getClass();

                //Skip records whose flag field is set
                Field field = recordClass.getDeclaredField(stringTable[13]);
                field.setAccessible(true);
                if (field.getBoolean(record)) {
                    continue;
                }

                field = recordClass.getDeclaredField(stringTable[12]);
                field.setAccessible(true);
                // A value of another type throws ClassCastException, which is caught and logged
                // below.
                return (Activity) field.get(record);
            }
        } catch (ClassNotFoundException e) {
            Logger.errorLocal(logTag, stringTable[17], e);
        } catch (IllegalAccessException e) {
            Logger.errorLocal(logTag, stringTable[10], e);
        } catch (InvocationTargetException e) {
            Logger.errorLocal(logTag, stringTable[8], e);
        } catch (NoSuchFieldException e) {
            Logger.errorLocal(logTag, stringTable[7], e);
        } catch (NoSuchMethodException e) {
            Logger.errorLocal(logTag, stringTable[14], e);
        } catch (ClassCastException e) {
            Logger.errorLocal(logTag, stringTable[9], e);
        }
        // Reached when no record qualifies or any reflective step failed; callers must handle
        // null.
        return null;
    }

    /**
     * Synchronized so concurrent first callers compute and store the cache once; hookTracker only
     * matters on that first computation.
     */
    public static synchronized boolean isDebuggable(Context context, HookContext hookTracker) {
        if (debuggable == null) {
            debuggable = isDebugSigned(context, hookTracker);
        }
        return debuggable;
    }

    private static boolean isDebugSigned(Context context, HookContext hookTracker) {
        // first check the ApplicationInfo.FLAG_DEBUGGABLE
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        final PackageInfo packageInfo;
        try {
            // GET_SIGNATURES fills packageInfo.signatures; a failed lookup is logged and treated
            // as not debuggable.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warningTagged(logTag, stringTable[25], e);
            return false;
        }

        final CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(stringTable[24]);
        } catch (CertificateException e) {
            Logger.warningTagged(logTag, stringTable[23], e);
            return false;
        }

        // Each signature is parsed as an X.509 certificate; the first whose subject tokens cover
        // the expected set gives true, and certificates that fail to parse are logged and skipped.
        for (Signature signature : packageInfo.signatures) {
            final X509Certificate cert;
            try {
                cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // Turning the subject name into a set makes the containsAll check ignore order and
                // repeats.
                final Set<String> allTokens = new HashSet<>(Arrays.asList(
                        cert.getSubjectX500Principal().getName().split("")));
                if (allTokens.containsAll(expectedSignatureTokens)) {
                    return true;
                }

                // A non-matching certificate is reported as a warning diagnostic only when the
                // package is flagged debuggable and a tracker was passed.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && hookTracker != null) {
                    hookTracker.getEventLogger().log(DiagnosticEventType.WARNING, new CertificateInfo(cert));
                }
            } catch (CertificateException e) {
                Logger.warning(logTag, stringTable[26], e);
            }

        }

        return false;
    }

    /**
     * installationId must be non-null unless the options carry a device name.
     */
    public static String getDeviceDisplayName(ApptimizeOptions options, String installationId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        // Keeps at most six leading characters: "a1b2c3d4" gives MODEL + " a1b2c3", while "ab"
        // gives MODEL + " ab".
        return Build.MODEL + " " + installationId.substring(0, Math.min(6, installationId.length()));
    }

    /**
     * Fixed keys and values come from the table; the version entry comes from getAppVersionName,
     * which falls back to stringTable[3] when the lookup fails.
     */
    public static JSONObject buildDeviceInfoJson(Context context, boolean appDebuggable) {
        try {
            JSONObject json = new JSONObject();
            json.put(stringTable[33], stringTable[35]);
            json.put(stringTable[31], stringTable[34]);
            json.put(stringTable[32], Build.VERSION.RELEASE);
            json.put(stringTable[29], appDebuggable);
            json.put(stringTable[30], getAppVersionName(context));
            return json;
        } catch (JSONException e) {
            // The call throws the original JSONException itself and never returns; the throw
            // keyword is there only for the compiler.
            throw AppEnvironment.<RuntimeException>rethrowUnchecked(e);
        }
    }

    /**
     * Get the device's primary ABI.
     * @return primary ABI
     */
    public static String getPrimaryAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Before API 21 only CPU_ABI exists; SUPPORTED_ABIS is ordered by preference, so index 0
        // is the primary ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI; //deprecated in API 21
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    /**
     * Checks the primary ABI against the expected prefix, the excluded value and
     * the alternate ABIs.
     * @return true if the primary ABI has the expected prefix, is not the excluded
     * value and is not an alternate ABI
     */
    public static boolean isMatchingAbi() {
        // Checks run in order (required prefix, excluded exact value, alternate ABI) and the first
        // failing check returns false.
        String abi = getPrimaryAbi();

        if (!abi.startsWith(stringTable[27])) return false;

        if (abi.equals(stringTable[28])) return false;

        if (isAlternateAbi()) return false;

        return true;
    }

    /**
     * Get whether or not the primary ABI equals or starts with one of the alternate values.
     * @return true if this is an alternate ABI
     */
    public static boolean isAlternateAbi() {
        String abi = getPrimaryAbi();

        // Alternate means an exact match with stringTable[40] or a prefix match with
        // stringTable[39].
        return abi.equals(stringTable[40]) || abi.startsWith(stringTable[39]);
    }

    /**
     * Returns whether the primary ABI ends with the expected suffix.
     * @return true if the suffix matches
     */
    public static boolean hasAbiSuffix() {
        String abi = getPrimaryAbi();
        return abi.endsWith(stringTable[18]);
    }

    /**
     * Returns whether the primary ABI equals the expected value.
     * @return true if the value matches
     */
    public static boolean isSpecificAbi() {
        String abi = getPrimaryAbi();
        return abi.equals(stringTable[41]);
    }

    public static String getInstallationId(Context context) {
        // Below API 14 no provider is used and the id is an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return InstallationIdProvider.get(context);
        }

        return "";
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);

            // Can be "" when the process list is unavailable, in which case the comparison below
            // yields false.
            String currentProcessName = getCurrentProcessName(context);

            // The application's default process name is compared with this process's name, so a
            // secondary process yields false.
            return packageInfo.applicationInfo.processName.equals(currentProcessName);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorTagged(logTag, stringTable[5]);
        }

        return false;
    }

    /**
     * True when any declared activity runs outside the application's default process; no declared
     * activities gives false, and a failed lookup is reported as true.
     */
    public static boolean hasOtherProcessActivities(Context context) {
        try {
            String packageName = context.getPackageName();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);

            String mainProcess = packageInfo.applicationInfo.processName;
            if (packageInfo.activities == null) {
                return false;
            }

            for (ActivityInfo activity : packageInfo.activities) {
                if (!activity.processName.equals(mainProcess)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorTagged(logTag, stringTable[22]);
            return true;
        }

        return false;
    }

    public static String getCurrentProcessName(Context context) {
        // The result of getSystemService is cast to ActivityManager, so stringTable[0] must name
        // that service.
        ActivityManager activityManager = (ActivityManager)context.getSystemService(stringTable[0]);

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            Logger.warn(logTag, stringTable[1]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            // The current process is found by matching pid; a null list or no match is logged and
            // gives "".
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        Logger.warn(logTag, stringTable[2]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                // Matches the exact class name from the manifest entry; the returned process name
                // is whatever that entry declares.
                for (ServiceInfo svc : packageInfo.services) {
                    if (svc.name != null && svc.name.equals(serviceClassName)) {
                        return svc.processName;
                    }
                }
            }

            // not found in manifest
            Logger.warn(logTag, stringTable[20] + serviceClassName + stringTable[19]);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorTagged(logTag, stringTable[21]);
        }

        // Also returned when the service is not declared or the package lookup fails.
        return "";
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, stringTable[4], e);
            return stringTable[3];
        }
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only a lowercase first letter is raised, and an empty manufacturer is left alone: "xyz"
        // with model "M1" gives "Xyz M1".
        if (!manufacturer.isEmpty() && Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(Activity activity) {
        // A null activity gives false.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void dispatchTask(final CompletionCallback task) {
        // On the main-handler path the task runs later on the main thread, even when dispatchTask
        // is itself called from the main thread.
        final Runnable callbackRunnable = new RunnableWrapper(task);
        if (mainHandler != null) {
            mainHandler.post(callbackRunnable);
        } else {
            ExecutorHolder.threadPool.submit(callbackRunnable);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the original exception propagates without
        // being wrapped; the declared return type lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

    // Reverses the XOR obfuscation applied to the string table entries.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by its position modulo 5, so position 7
        // uses key 21; applying XOR twice restores the input, and interning lets equal entries
        // share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 24;
                break;
            case 1:
                key = 53;
                break;
            case 2:
                key = 21;
                break;
            case 3:
                key = 76;
                break;
            default:
                key = 61;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The table must be filled first because expectedSignatureTokens reads entries 43 to 45
        // further down.
        stringTable = new String[46];
        for (int index = 0; index < stringTable.length; index++) {
            stringTable[index] = decode("");
        }

        logTag = AppEnvironment.class.getSimpleName();
        // Null marks the version flags as not yet computed, so the first getter call runs
        // updateVersionRecord.
        firstLaunch = null;
        versionChanged = null;
        expectedSignatureTokens = new HashSet<>(
                Arrays.asList(stringTable[45], stringTable[43], stringTable[44]));

        final Looper mainLooper = Looper.getMainLooper();

        mainHandler = mainLooper != null ? new Handler(mainLooper) : null;

        debuggable = null;

        cpuAbi = null;
    }
}
