/*
 * Static entry point that keeps the library's shared state in static fields. onShimStart builds
 * the context and the watchdog once; setup then prepares storage, logging, the bypass cache and
 * the network gate before wiring the event syncer, experiment manager, reporter and view binding
 * around one manager. Many public calls run a dedicated task object, and the manager calls go
 * through call, which applies a function to the manager on the task dispatcher and yields null
 * when isCallable refuses. A null manager means setup has not finished.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * The library's static entry point: an app calls setup() once with its app key, then the public calls.
 */
public class Apptimize {
    static final String logTag = Apptimize.class.getSimpleName();

    static int flowFlag;
    static int controlFlag;
    static int flowMode;

    static Map<String, Object> registry = new HashMap<>();
    static Object session;
    static HookContext environment;
    static NetworkGate networkGate;
    static SdkStateCache callGuard;
    static ApptimizeManager manager;
    /**
     * Concurrent, because runTest reads this map on the caller's thread without holding any lock.
     */
    static final Map<String, String> variationOverrides = new ConcurrentHashMap<>();
    static CountDownLatch syncLatch = new CountDownLatch(1);

    static ApiClient client;
    static LifecycleCallbackMonitor lifecycleManager;
    static ActivityLifecycleTracker lifecycleTracker;
    static ViewBindingManager viewBindingManager;
    static ThreadWatchdog watchdog;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Starts the library's core: the SDK context, the task threads and the hang watchdog.
     */
    public static synchronized void onShimStart() {
        // Repeat calls return at once, so the context and watchdog are created once per process
        // even though every setup calls this.
        if (environment != null) {
            return;
        }
        environment = new ApptimizeContextProvider().get();
        // The returned id is discarded.
        TaskDispatcher.getCurrentId();
        watchdog = new ThreadWatchdog(environment, 5000);
        watchdog.start();
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions(), new Properties());
    }

    /**
     * The order matters: onShimStart must set environment before fetchInstallationId and prepare
     * read it, and prepare must set networkGate before the ApiClient is built with it.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        onShimStart();
        // The application context, not the caller's, is passed to every component built below.
        Context appContext = context.getApplicationContext();
        ApptimizeManager.validateProperties(properties);
        String deviceId = AppEnvironment.fetchInstallationId(appContext, environment);
        ConfigReader configReader = new ConfigReader(properties);
        // prepare receives the properties as returned by ConfigReader.read, while the raw
        // properties go to the client settings and to the later setup.
        prepare(appContext, deviceId, configReader.read());
        AppInfo appInfo = new AppInfo(AppEnvironment.getDeviceModelName(), AppEnvironment.getSdkVersion());
        ApiClient apiClient = new ApiClient(createClientSettings(properties), new SecureRandom(), appInfo, appKey, environment, networkGate);
        setup(appContext, appKey, deviceId, apiClient, configReader, options, properties);
    }

    // Storage, relay, logging level, bypass state and network gate: what the API client is built on
    static synchronized void prepare(Context appContext, String deviceId, Properties properties) {
        PreferenceStore.getInstance().initStorage(appContext);
        // The controller is started only if it is not running already, so a second setup does not
        // restart it.
        if (!environment.getController().isStarted()) {
            environment.getController().start(appContext);
        }
        DeviceInfo.setDeviceId(deviceId);
        // A null level leaves logging unchanged; otherwise the text must match a constant name
        // exactly, such as "DEBUG", because valueOf is case-sensitive.
        String level = ApptimizeManager.getLogLevel(properties);
        if (level != null) {
            try {
                Logger.setLevel(ApptimizeOptions.LogLevel.valueOf(level));
            } catch (IllegalArgumentException e) {
                // a value that names no level keeps the level as it is
            }
        }
        callGuard = new SdkStateCache(appContext, environment, true, ApptimizeManager.isDebugEnabled(properties));
        // Offline mode passes Boolean.TRUE; otherwise null is passed rather than FALSE.
        networkGate = new NetworkGate(appContext, ApptimizeManager.isOfflineMode(properties) ? Boolean.TRUE : null, environment);
    }

    static ClientSettings createClientSettings(Properties properties) {
        return new ClientSettings(properties);
    }

    /**
     * Runs under the class lock and replaces client, manager and viewBindingManager on every call;
     * the lifecycle monitor and tracker are created only on the first call.
     */
    static synchronized void setup(Context appContext, String appKey, String deviceId, ApiClient apiClient, ConfigReader configReader,
                                   ApptimizeOptions options, Properties properties) {
        client = apiClient;
        boolean debug = ApptimizeManager.isDebugEnabled(properties);
        SettingsStore settingsStore = new SettingsStore(environment, appKey);
        environment.setSettingsStore(settingsStore);

        // Three lazily opened databases share one thread pool; the primary and secondary ones are
        // wrapped in caches labelled "metrics" and "attributes".
        DatabaseProvider eventsDatabase = new LazyDatabaseProvider(appContext, DatabaseType.EVENTS, ExecutorHolder.threadPool);
        CacheHolder primary = new CacheHolder(new LazyDatabaseProvider(appContext, DatabaseType.PRIMARY, ExecutorHolder.threadPool), "metrics");
        CacheHolder secondary = new CacheHolder(new LazyDatabaseProvider(appContext, DatabaseType.SECONDARY, ExecutorHolder.threadPool), "attributes");

        AttributeStore attributes = new AttributeStore();
        EventHistoryBuffer historyBuffer = new EventHistoryBuffer();
        EventSyncer syncer = new EventSyncer(eventsDatabase, attributes, historyBuffer, new Registrar(), environment,
                new EventQueue(eventsDatabase), Executors.newSingleThreadExecutor());
        // The syncer is started before the dispatcher, experiment manager and reporter that are
        // given it are built.
        syncer.start();

        ActivityDispatcher activityDispatcher = new ActivityDispatcher();
        ImageManager images = new ImageManager(appContext, activityDispatcher, ExecutorHolder.executor, networkGate, environment);
        EventDispatcher eventDispatcher = new EventDispatcher(syncer);
        eventDispatcher.setClient(apiClient);
        ApptimizeExperimentManager experimentManager = new ApptimizeExperimentManager(new StateHolder(primary, environment, false), syncer,
                historyBuffer, new StatsTracker(), attributes, new KeyProvider(), new TagSetRegistry(),
                new EventTracker(secondary, environment), null, null, new ContextAttributes(appContext), deviceId, appKey,
                null, new HashMap<String, Object>(), new HashMap<String, Object>(), primary, secondary, images,
                eventDispatcher, appContext, environment, settingsStore, debug, false);

        // The user-id supplier always yields an empty string, the manager's scheduleRefresh is
        // passed as a callback, and the last argument is true only for apps that are not
        // debuggable.
        EventReporter reporter = new EventReporter(appKey, appContext.getPackageName(), AppEnvironment.getSdkVersion(), null,
                () -> "", experimentManager, experimentManager::scheduleRefresh, environment,
                !AppEnvironment.isDebuggable(appContext, environment));
        // From this point on, error reports go to this reporter's queue.
        ErrorReporter.setSink(reporter.queue);

        // The last argument is the inverse of the bypass flag, read once at this moment.
        manager = new ApptimizeManager(experimentManager, reporter, environment, appContext, appKey, primary, secondary, options,
                properties, !callGuard.isEnabled());

        // Guarded so that a repeated setup keeps the first monitor and tracker, built from the
        // first context.
        if (lifecycleManager == null) {
            lifecycleManager = LifecycleCallbackMonitor.getInstance(appContext);
            lifecycleTracker = new ActivityLifecycleTracker(lifecycleManager, environment, callGuard);
        }
        viewBindingManager = new ViewBindingManager(appContext.getClassLoader(), lifecycleManager, reporter, environment,
                experimentManager, activityDispatcher, images, false);
        // Flushed last, after the manager and view binding exist.
        callGuard.flushEvents(environment);
    }

    public static void track(String eventName) {
        new QueueEventTask(eventName).run();
    }

    public static void track(String eventName, double value) {
        new QueueMetricTask(eventName, value).run();
    }

    public static void incrementMetric(String metricName, double value) {
        new DirectMetricTask(metricName, value).run();
    }

    public static String getUserId() {
        return new UserIdLookup().get();
    }

    public static String getSessionId() {
        return new SessionIdLookup().get();
    }

    public static String getAppKey() {
        return new AppKeyLookup().get();
    }

    public static boolean isFeatureFlagOn(String name) {
        return new FeatureFlagLookup(name, null).get();
    }

    public static int getInteger(String name, int defaultValue) {
        return new IntVariableLookup(defaultValue, name, null).get();
    }

    public static double getDouble(String name, double defaultValue) {
        return new DoubleVariableLookup(defaultValue, name, null).get();
    }

    public static String getString(String name, String defaultValue) {
        return new StringVariableWithDefault(defaultValue, name, null).get();
    }

    public static void setVariableValue(ApptimizeVar<?> variable, Object value) {
        new DynamicVarSetTask(variable, value).run();
    }

    /**
     * Runs the variation of a code-block test that applies to this user: a forced variation first, else the
     * assigned one, else the baseline.
     */
    public static void runTest(String testName, ApptimizeTest test) {
        // A method name stored for this test in variationOverrides is invoked instead of the
        // normal assignment.
        String methodName = variationOverrides.get(testName);
        RuntimeException failure;
        // Before setup a warning is logged, but the test is still invoked through the static
        // helper with null in place of the manager-side arguments.
        if (manager == null) {
            Logger.warningTagged(logTag, "");
            failure = ApptimizeManager.invokeTestMethod(test, null, testName, null);
        } else {
            failure = methodName != null ? manager.invokeTestMethod(test, testName, methodName) : manager.runTest(testName, test);
        }
        // The invokers return a failure instead of throwing it, and it is rethrown here on the
        // caller's thread so the test's exception reaches the app.
        if (failure != null) {
            throw failure;
        }
    }

    public static void forceVariation(String testName, String variationMethodName) {
        new ForceVariationTask(testName, variationMethodName).run();
    }

    public static void forceVariant(long variantId) {
        new ScheduleVariantTask(variantId).run();
    }

    public static void removeOverride(long variantId) {
        // Going through call makes this a no-op before setup or while the guard refuses.
        call(m -> { m.getExperimentManager().removeOverride(variantId); return null; });
    }

    public static void clearOverrides() {
        call(m -> { m.getExperimentManager().clearOverrides(); return null; });
    }

    public static void setUserName(String userName) {
        call(m -> { m.setUserName(userName); return null; });
    }

    public static void setAttributes(Map<String, Object> attributeValues) {
        call(m -> { m.setAttributes(attributeValues); return null; });
    }

    public static void setCustomValue(CustomAttributeKey setName, String fieldName, Object fieldValue) {
        call(m -> { m.setCustomValue(setName, fieldName, fieldValue); return null; });
    }

    public static void setCustomValues(CustomAttributeKey setName, Map<String, Object> fieldMap) {
        call(m -> { m.setCustomValues(setName, fieldMap); return null; });
    }

    public static void clearCustomValue(CustomAttributeKey setName) {
        call(m -> { m.clearCustomValue(setName); return null; });
    }

    public static Map<String, Object> getCustomValues(CustomAttributeKey setName) {
        // Yields null, not an empty map, when the call is refused.
        return call(m -> m.getCustomValues(setName));
    }

    public static Map<String, ApptimizeTestInfo> getTestInfos() {
        return call(ApptimizeManager::getTestInfos);
    }

    public static Map<Long, Map<String, Object>> getExperimentHistory() {
        return call(ApptimizeManager::getExperimentHistory);
    }

    public static void addRunListener(OnExperimentRunListener listener) {
        call(m -> { m.addRunListener(listener); return null; });
    }

    public static void addProcessedListener(OnExperimentsProcessedListener listener) {
        call(m -> { m.addProcessedListener(listener); return null; });
    }

    public static void removeProcessedListener(OnExperimentsProcessedListener listener) {
        call(m -> { m.removeProcessedListener(listener); return null; });
    }

    /**
     * Runs a call of the manager's on the task thread, as the library's own tasks do, and gives its result.
     */
    static <T> T call(final Function<ApptimizeManager, T> managerCall) {
        // The AtomicReference carries the result out of the callback run on the task thread, and
        // the get below relies on runSync having completed that callback.
        final AtomicReference<T> result = new AtomicReference<>();
        TaskDispatcher.runSync(new CompletionCallback() {
            @Override
            public void run() {
                // When isCallable refuses, the result stays null, so callers that return a value
                // get null.
                if (isCallable()) {
                    result.set(managerCall.apply(manager));
                }
            }
        });
        return result.get();
    }

    /**
     * The check that each public call's task makes first: skipped while the library is bypassed, a warning before
     * setup.
     */
    static boolean isCallable() {
        // A true result from callGuard.log counts as bypass, and the call is skipped without the
        // setup warning.
        if (callGuard != null && callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, logTag, "")) {
            return false;
        }
        if (manager == null) {
            Logger.warningTagged(logTag, "");
            return false;
        }
        return true;
    }

    public static void setOfflineMode(boolean offline) {
        new OfflineModeTask(offline).run();
    }

    public static boolean isReady() {
        // Starts at true, so the answer is "ready" unless IsReadyTask clears the flag.
        AtomicBoolean ready = new AtomicBoolean(true);
        TaskDispatcher.runSync(new IsReadyTask(ready));
        return ready.get();
    }

    public static void waitForUpdate(ApptimizeOptions options) {
        // The new Exception records the caller's stack at the moment of the call.
        new WaitForUpdateLauncher(options, new Exception()).run();
    }

    public static void shutdown() {
        // shutdown and setupAgain share one task class and differ only in the flag passed to it.
        new SetupLauncherTask(false).run();
    }

    public static void setupAgain() {
        new SetupLauncherTask(true).run();
    }

    /**
     * Puts the library in bypass: from now on every public call is skipped.
     */
    static void disable() {
        // Before prepare has run there is no cache, and this does nothing.
        if (callGuard != null) {
            callGuard.setEnabled(true);
        }
    }

    static void onBypassEnabled() {
        disable();
    }

    static void reportUnsupported(String message) {
        Logger.warningTagged(logTag, message);
    }
}
