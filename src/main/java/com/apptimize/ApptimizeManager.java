/*
 * Acts as a facade over the experiment manager and the SDK's configuration. Variable reads, metric
 * and event tracking, attribute changes and listener registration are passed to the experiment
 * manager. Each attribute change is followed by a call to `reporter.reportConfigs()` when a
 * reporter exists. Static helpers check and read a `Properties` configuration, and they throw
 * `ApptimizeConfigException` on bad keys or values. `runTest` looks up a test variant and then
 * calls the chosen public no-argument method on the test object through reflection, falling back
 * to `baseline()`. It returns any `RuntimeException` instead of throwing it. Messages and property
 * keys come from a string table that is built once by the static initializers.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {
    /**
     * Table of messages and property keys, always read by fixed index. The highest index read is
     * 73, so the order and the count (74 entries) must stay aligned with every `strings[n]` use
     * below.
     */
    private static final String[] strings;

    private static final String logTag = ApptimizeManager.class.getSimpleName();

    /**
     * Public, non-final and static, so any caller can overwrite it. It is set once here, from the
     * same mask-then-decode path as the table.
     */
    public static String defaultValue;

    static {
        // Entries are decoded in the order they are listed, so inserting or removing one shifts
        // every index used later in the class.
        strings = new String[] {
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask("")),

                decode(mask("")),
                decode(mask("")),
                decode(mask("")),
                decode(mask(""))
        };
        defaultValue = decode(mask(""));
    }

    /**
     * Final references are set once by the constructor. This class never reassigns them, so every
     * delegating method works against the same experiment manager, reporter and context.
     */
    private final ApptimizeExperimentManager experimentManager;
    private final EventReporter reporter;
    private final HookContext config;
    final private Context context;

    private final String appKey;
    private final CacheHolder primaryStorage;
    private final CacheHolder secondaryStorage;
    private final ApptimizeOptions options;
    private final Properties properties;
    /**
     * In this class the flag is only read back by `isEnabled()`; no other method here checks it
     * before acting.
     */
    private final boolean enabled;

    public ApptimizeManager(ApptimizeExperimentManager experimentManager, EventReporter reporter, HookContext config, Context context, String appKey, CacheHolder primaryStorage, CacheHolder secondaryStorage, ApptimizeOptions options, Properties properties, boolean enabled) {
        this.experimentManager = experimentManager;
        this.reporter = reporter;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.primaryStorage = primaryStorage;
        this.secondaryStorage = secondaryStorage;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
    }

    /**
     * Get the appKey used for the ApptimizeManager.
     *
     * @return appKey.
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Get the ApptimizeOptions.
     *
     * @return ApptimizeOptions.
     */
    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Get the properties.
     *
     * @return properties.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Return whether Apptimize was enabled.
     *
     * @return enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns `null` on success and returns a `RuntimeException` instead of throwing it. The
     * variant key is built from `strings[4]` and the test name. A missing variant, or a variant
     * that is not a `TestDefinition`, leaves `testDefinition` null. `invokeTestMethod` then uses
     * its default method name and records no participation.
     */
    public RuntimeException runTest(String name, ApptimizeTest test) {
        TestDefinition testDefinition = null;

        try {
            String key = Component.build(strings[4], null, name);
            NamedComponent experiment = experimentManager.getVariant(key);

            if (experiment == null) {
                Logger.debugTagged(logTag, strings[2] + name + strings[5]);
            } else if (experiment instanceof TestDefinition) {
                testDefinition = (TestDefinition) experiment;
            } else {
                Logger.infoTagged(logTag, strings[1] + name + strings[3]);
            }
        } catch (Exception e) {
            // A failure during lookup skips reflection entirely. It runs `baseline()` directly,
            // and any `RuntimeException` that `baseline()` throws is handed back rather than
            // propagated.
            Logger.debugTagged(logTag, strings[6], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException rte) {
                return rte;
            }
        }

        return invokeTestMethod(test, testDefinition, name, experimentManager);
    }

    /**
     * Whitelist used by `validateProperties`: any property name outside this set rejects the whole
     * configuration. Wrapping it as unmodifiable keeps the static set fixed after class
     * initialization.
     */
    static final Set<String> allowedKeys;

    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));
        keys.add(decode(mask("")));

        allowedKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Each map translates a raw property value into the value `lookupProperty` returns. A raw
     * value that is not a key here makes `lookupProperty` throw. Each map has two entries.
     */
    static final Map<String, String> environmentMap;
    static final Map<String, String> networkMap;

    static {
        // The same local variable is reused for the second map. This is safe because the first map
        // is already wrapped and stored before the reassignment.
        Map<String, String> map = new HashMap<String, String>();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        environmentMap = Collections.unmodifiableMap(map);

        map = new HashMap<String, String>();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        networkMap = Collections.unmodifiableMap(map);
    }

    /**
     * Used by `getLogLevel` through `lookupProperty`, with the same reject-unknown-values rule as
     * the other two maps.
     */
    static final Map<String, String> logLevelMap;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        logLevelMap = Collections.unmodifiableMap(map);
    }

    public ApptimizeExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public EventReporter getReporter() {
        return reporter;
    }

    public SdkController getController() {
        return this.config.getController();
    }

    public void trackEvent(String eventName) {
        experimentManager.trackEvent(eventName);
    }

    public void recordMetric(String metricId, double value) {
        experimentManager.setMetricValue(metricId, value);
    }

    public void incrementMetric(String metricId, double increment) {
        experimentManager.incrementMetric(metricId, increment);
    }

    /**
     * The `HashMap` copy constructor throws `NullPointerException` on a null `eventData`. Copying
     * also means later changes the caller makes to its map do not reach the recorded event.
     */
    public void trackEvent(String metricId, EventType eventType, final Map<String, Object> eventData) {

        // defensive copy
        final Map<String, Object> eventDataCopy = new HashMap<String, Object>(eventData);

        experimentManager.trackAttributedEvent(metricId, eventType, eventDataCopy);
    }

    /**
     * Returns the variable's own default on every failed check, and records participation only
     * when all checks pass. Steps: no variant leads to a debug log; a type mismatch leads to an
     * error log plus a diagnostic event; a string-value mismatch leads to the same; otherwise
     * participation is recorded and the value is returned.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        final T defaultValue = VariableAccessor.getDefault(var);
        String key = VariableAccessor.getName(var);
        NamedComponent experiment = experimentManager.getVariant(key);
        if (experiment == null) {
            Logger.debugTagged(logTag, strings[65] + Component.build(key) + strings[66]);
            return defaultValue;
        }

        // The variant's declared type must equal the variable's type exactly (`equals`, not
        // assignability). Otherwise the unchecked cast at the end could produce the wrong type.
        if (!experiment.getType().equals(VariableAccessor.getType(var))) {
            Logger.errorTagged(logTag, strings[61] + Component.build(key) + strings[60] + experiment.getType() + strings[56]);
            config.getEventLogger().log(DiagnosticEventType.ERROR);
            return defaultValue;
        }

        // A non-null string value on the variable acts as an extra guard. The variant must then be
        // a `StringExperiment` whose string value is equal, or the default is returned.
        String stringValue = VariableAccessor.getStringValue(var);
        if (stringValue != null) {
            if (!(experiment instanceof StringExperiment)) {
                Logger.errorTagged(logTag, strings[55] + Component.build(key) + strings[64]);
                config.getEventLogger().log(DiagnosticEventType.ERROR);
                return defaultValue;
            } else {
                String experimentStringValue = ((StringExperiment) experiment).getStringValue();
                if (!stringValue.equals(experimentStringValue)) {
                    Logger.errorTagged(logTag, strings[63] + Component.build(key) + strings[58] + experimentStringValue + strings[57]);
                    config.getEventLogger().log(DiagnosticEventType.ERROR);
                    return defaultValue;
                }
            }
        }

        // Participation is recorded before the value is chosen, so a variant flagged as default
        // still counts as a participation. The cast to `T` is unchecked; it relies on the type
        // check above.
        experimentManager.recordParticipation(key);
        T returnValue = experiment.isDefault() ? defaultValue : (T) experiment.getValue();
        Logger.infoTagged(logTag, strings[59] + Component.build(key) + strings[62] + returnValue + "");
        return returnValue;
    }

    /**
     * Each attribute mutator updates the experiment manager first and then calls
     * `reportConfigs()`, so the report sees the new values. A null reporter just skips the report.
     */
    public void setAttributes(Map<String, Object> attributeValues) {
        experimentManager.updateAttributes(attributeValues);
        EventReporter reporter = getReporter();

        if (reporter != null) {
            reporter.reportConfigs();
        }
    }

    public void setCustomValue(CustomAttributeKey setName, String fieldName, Object fieldValue) {
        experimentManager.setAttribute(setName, fieldName, fieldValue);
        EventReporter reporter = getReporter();

        if (reporter != null) {
            reporter.reportConfigs();
        }
    }

    public void setCustomValues(CustomAttributeKey setName, Map<String, Object> fieldMap) {
        experimentManager.updateAttributeMap(setName, fieldMap);
        EventReporter reporter = getReporter();

        if (reporter != null) {
            reporter.reportConfigs();
        }
    }

    public void clearCustomValue(CustomAttributeKey setName) {
        // Clearing is done by marking the attribute set dirty rather than removing values here.
        // The report still follows as with the setters.
        experimentManager.markDirty(setName);
        EventReporter reporter = getReporter();

        if (reporter != null) {
            reporter.reportConfigs();
        }
    }

    public Map<String, Object> getCustomValues(CustomAttributeKey setName) {
        return experimentManager.getAttributesBySource(setName);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getExperimentHistory() {
        return experimentManager.getTestDetails();
    }

    public void setUserName(String userName) {
        // The trace line substitutes `strings[18]` for a null user name. The null itself is still
        // passed on to both the app environment and the experiment manager.
        TraceLogger.log(strings[19] + (userName == null ? strings[18] : userName));
        AppEnvironment.setUserIdentifier(context, userName);
        experimentManager.setUserId(userName);
    }

    public String getUserId() {
        return experimentManager.getUserId();
    }

    public String getSessionId() {
        return experimentManager.getApiKey();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeProcessedListener(listener);
    }

    /**
     * Rejects on the first property whose name is not whitelisted, or whose value is not a
     * `String`: `Properties.getProperty` returns null for non-string values. Otherwise it trims
     * each value in place, so the caller's `Properties` object is changed.
     */
    public static void validateProperties(Properties props) {
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw new ApptimizeConfigException(strings[0] + key);
            }
            // trim whitespace from every value
            props.setProperty(key, value.trim());
        }
    }

    /**
     * When the key `strings[8]` is present, the value stored under `strings[10]` is returned as
     * is, possibly null, with no map check. Otherwise `strings[9]` is translated through
     * `environmentMap`.
     */
    public static String getEnvironment(Properties props) {
        if (props.containsKey(strings[8])) {
            return props.getProperty(strings[10]);
        }
        return lookupProperty(props, strings[9], environmentMap);
    }

    /**
     * Same pattern as `getEnvironment`, with `strings[69]`, `strings[67]` and `strings[68]` and
     * the network map. Its result gates both interval getters below.
     */
    public static String getPlatform(Properties props) {
        if (props.containsKey(strings[69])) {
            return props.getProperty(strings[67]);
        }
        return lookupProperty(props, strings[68], networkMap);
    }

    public static String getLogLevel(Properties props) {
        if (props.containsKey(strings[11])) {
            return props.getProperty(strings[13]);
        }
        return lookupProperty(props, strings[12], logLevelMap);
    }

    /**
     * An absent key returns null. A present key whose value is mapped returns the mapped value. A
     * present but unmapped value throws, with the key and the raw value in the message. For
     * example, a value missing from the map fails here instead of being passed through.
     */
    private static String lookupProperty(Properties props, String key, Map<String, String> map) {
        String val = null;
        if (props.containsKey(key)) {
            val = props.getProperty(key);
            if (map.containsKey(val)) {
                return map.get(val);
            }
            throw new ApptimizeConfigException(strings[16] + key + strings[17] + val);
        }
        return val;
    }

    /**
     * Returns null when no platform is resolved, even if an interval is set. `getPlatform` may
     * itself throw on an unmapped value. Values below 3000 are raised to 3000 with a warning:
     * "1500" gives 3000, while "5000" gives 5000. Non-numeric text such as "5s" throws a config
     * exception.
     */
    public static Long getSyncInterval(Properties props) {
        String platform = getPlatform(props);
        if (platform == null)
            return null;
        String syncDelayStr = props.getProperty(strings[72]);
        if (syncDelayStr != null) {
            try {
                Long val = Long.parseLong(syncDelayStr);
                if (val != null) {
                    if (val < 3000) {
                        val = 3000L;
                        Logger.warningTagged(logTag, strings[70]);
                    }
                }
                return val;
            } catch (NumberFormatException e) {
                throw new ApptimizeConfigException(strings[71]);
            }
        }
        return null;
    }

    /**
     * Same rules as `getSyncInterval`, but read from `strings[54]` with its own messages. For
     * example, "0" is raised to 3000 and a negative number is raised to 3000 too.
     */
    public static Long getRefreshInterval(Properties props) {
        String platform = getPlatform(props);
        if (platform == null)
            return null;
        String refreshDelayStr = props.getProperty(strings[54]);
        if (refreshDelayStr != null) {
            try {
                Long val = Long.parseLong(refreshDelayStr);
                if (val != null) {
                    if (val < 3000) {
                        val = 3000L;
                        Logger.warningTagged(logTag, strings[53]);
                    }
                }
                return val;
            } catch (NumberFormatException e) {
                throw new ApptimizeConfigException(strings[52]);
            }
        }
        return null;
    }

    /**
     * Returns null when the property is unset, so callers can tell "not configured" apart from
     * false. `Boolean.valueOf` gives true only for "true", ignoring case; any other text gives
     * false.
     */
    public static Boolean getOptionalFlag(Properties p) {
        String val = p.getProperty(strings[7]);
        if (val != null) {
            return Boolean.valueOf(val);
        }
        return null;
    }

    public static String readAppKey(Properties p) {
        return p.getProperty(strings[14]);
    }

    /**
     * An absent property means false. As in `getOptionalFlag`, only "true", ignoring case, turns
     * it on.
     */
    public static boolean isDebugEnabled(Properties properties) {
        String debugOut = properties.getProperty(strings[73]);
        return debugOut != null ? Boolean.valueOf(debugOut) : false;
    }

    public static boolean isOfflineMode(Properties p) {
        String offlineString = p.getProperty(strings[15]);
        return offlineString != null ? Boolean.valueOf(offlineString) : false;
    }

    public void initialize() {
        initializeSdk(primaryStorage, secondaryStorage, context, config);
    }

    /**
     * Order: clear both caches, reset the preference store, then remove old state files, and
     * finally point the device info at the image cache directory. Clearing runs under relaxed
     * disk-write rules inside `clearStorage`.
     */
    public static void initializeSdk(CacheHolder primaryStorage, CacheHolder secondaryStorage, Context context, HookContext config) {
        clearStorage(primaryStorage, secondaryStorage);
        PreferenceStore.getInstance().reset(context);
        SdkStateCache.cleanOldFiles(context, config);

        DeviceInfo.setCacheDir(ImageLoader.getCacheDir(context));
    }

    /**
     * Clears both storages while disk writes are allowed on the current thread.
     */
    public static void clearStorage(CacheHolder primaryStorage, CacheHolder secondaryStorage) {
        // `allowThreadDiskWrites` returns the previous policy. The `finally` block restores it
        // even if clearing the first store throws, in which case the second store is left
        // uncleared.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryStorage.getStore().clear();
            secondaryStorage.getStore().clear();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds an ad hoc definition that names the method directly, then uses the shared path below.
     * Because the definition is non-null, participation is recorded under `testName`.
     */
    public RuntimeException invokeTestMethod(
            ApptimizeTest test, final String testName, final String methodName) {
        return invokeTestMethod(test, new TestDefinition(testName, methodName, false, null, null), testName, experimentManager);
    }

    /**
     * Picks a method name from the definition, or `strings[46]` when there is none. It resolves
     * that name by reflection and tries one alternate name if it is not found. Methods that
     * declare checked exceptions are refused. Participation is recorded, then the method is
     * invoked. Every fallback runs `baseline()` and returns null, and only a runtime failure is
     * returned to the caller.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestDefinition testDefinition, String displayName, ApptimizeExperimentManager experimentManager) {
        String methodName = strings[46];
        try {
            if (testDefinition != null) {
                methodName = testDefinition.getMethodName();
            }
            Method testMethod;
            try {
                // `getMethod` finds only public methods with no parameters, including inherited
                // ones. A private or overloaded-only method is treated as not found.
                testMethod = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                testMethod = null;
                String origMethodName = methodName;
                String alternateMethodName = null;
                // The alternate name is made by substring replacement. In the second branch the
                // alternate name also becomes the name shown in the error log.
                if (methodName.contains(strings[40])) {
                    alternateMethodName = methodName.replace(strings[48], strings[41]);
                } else if (methodName.contains(strings[25])) {
                    alternateMethodName = methodName.replace(strings[20], strings[35]);
                    origMethodName = alternateMethodName;
                }
                if (alternateMethodName != null) {
                    try {
                        testMethod = test.getClass().getMethod(alternateMethodName);
                        methodName = alternateMethodName;
                    } catch (NoSuchMethodException ignored) {
                        testMethod = null;
                    }
                }
                // Neither name resolved: log the error, run `baseline()` and report success with
                // null.
                if (testMethod == null) {
                    Logger.errorTagged(logTag, strings[29] + origMethodName + strings[33] + displayName + strings[44]);
                    methodName = strings[47];
                    test.baseline();
                    return null;
                }
            }
            if (testDefinition != null) {
                Logger.infoTagged(logTag, strings[51] + displayName + strings[27] + methodName + strings[34]);
            }
            // A method that declares any checked exception, such as `IOException`, is never
            // invoked; `baseline()` runs instead. Declared `RuntimeException` subclasses pass this
            // check.
            Class<?>[] exceptionTypes = testMethod.getExceptionTypes();
            for (Class<?> exceptionType : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.errorTagged(logTag, strings[22] + methodName + strings[38] + displayName + strings[42]);
                    methodName = strings[43];
                    test.baseline();
                    return null;
                }
            }
            // Participation is recorded before invocation, so a variant method that throws still
            // counts. Both a definition and a manager are required, which rules out the static
            // no-definition path from `runTest`.
            if (testDefinition != null && experimentManager != null) {
                experimentManager.recordParticipation(Component.build(strings[23], null, displayName));
            }
            try {
                testMethod.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.errorTagged(logTag, strings[24] + methodName + strings[45] + displayName + strings[50], e);
                methodName = strings[31];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the method throws. A `RuntimeException` cause is
                // unwrapped and returned. Any other cause, such as an `Error`, is logged and null
                // is returned, so it is not propagated.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.errorTagged(logTag, strings[21] + methodName + strings[39] + displayName + strings[28], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.errorTagged(logTag, strings[49] + methodName + strings[37] + displayName + strings[36], e);
                return null;
            }
        } catch (RuntimeException e) {
            Logger.errorTagged(logTag, strings[26] + methodName + strings[30] + displayName + strings[32], e);
            return e;
        }
    }

    // first step of restoring an obfuscated string: single characters get an extra XOR
    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        // Only strings of length one are changed here; every other length passes through untouched
        // before `decode` runs.
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    // second step: XOR every character with a key that cycles every five positions
    private static String decode(char[] chars) {
        // Each character is XORed in place with a key picked by position modulo 5. For example,
        // index 7 gives 7 % 5 = 2, so key 68. Index 10 wraps back to key 69.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // `intern()` returns the canonical pooled instance, so equal decoded values share one
        // `String` object.
        return new String(chars).intern();
    }
}
