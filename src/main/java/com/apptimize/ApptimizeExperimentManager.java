/*
 * Coordinates experiment state for the SDK. Server updates, reverts and the override set go to an
 * ExperimentStore, together with an EvalContext built from attributes, flags, history and tag
 * sets. When a state is applied, the manager resets per-state enrollment, sends participation
 * records through the EventSyncer, refreshes context attributes and asks the EventDispatcher to
 * upload. Tracking methods update the StatsTracker, queue events and notify VariantListeners. Most
 * methods synchronize on the manager and return early once `shutdown` is set. The constructor
 * wires handlers into the store, attaches the manager to the dispatcher and event logger, loads
 * stored overrides and then runs the first refresh.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApptimizeExperimentManager {
    //region Fields

    static final String TAG = ApptimizeExperimentManager.class.getSimpleName();
    /**
     * Taken from the configuration rather than passed in. It supplies `currentTime()` for each
     * EvalContext and for the timestamp written by persistEnrollment.
     */
    private final RuntimeFactory runtimeFactory;
    /**
     * Persistent StateSnapshot holder. The constructor reads overrides from it, and
     * persistOverrides and persistEnrollment replace its state with derived copies.
     */
    private final StateHolder storage;
    final EventDispatcher dispatcher;
    /**
     * Built inside the constructor, not injected. Every state query here (`getCurrent`,
     * `getSnapshot`, `getEnabledIds`) and every update path goes through it.
     */
    private final ExperimentStore experimentRepository;
    final EventSyncer eventSyncer;
    private final EventHistoryBuffer historyBuffer;
    private final StatsTracker statsTracker;
    private final AttributeStore attributeStore;
    private final KeyProvider flagStore;
    private final TagSetRegistry providerRegistry;
    /**
     * Records snapshot ids and per-id ranges, where `recordRange` yields the didRun flag passed to
     * run listeners. It also keeps the participation timestamps that getTestInfos turns into
     * dates.
     */
    private final EventTracker activationStore;
    final boolean debugMode;
    /**
     * When false, notifyNativeSdk makes no reflective calls even if both methods were found.
     */
    private final boolean legacyApiEnabled;
    private final String apiKey;
    /**
     * Not final. Only setUserId changes it, and it also pushes the new value to the attribute
     * store, event syncer and experiment store.
     */
    private String userId;
    private final AttributeLookup contextProvider;
    private final Context androidContext;

    /* Executor for tasks queued from this manager. */
    private final WorkQueue workQueue;

    /**
     * Kept for adjustNesting, which asks its controller whether the service is enabled.
     */
    private HookContext sdkConfig;

    /**
     * May be null. notifyRunListener reads it under the lock and dispatches only when it is
     * non-null.
     */
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * Stays null if the method lookup in the constructor throws NoSuchMethodException; the error
     * is logged instead.
     */
    private RequestDispatcher reflectionProxy;
    /**
     * Changed only by adjustNesting, which adds the delta when the proxy branch does not return
     * first.
     */
    private int nestingDepth = 0;
    /**
     * Volatile because several methods test it before taking the lock, so they must see the write
     * made inside the synchronized shutdown().
     */
    volatile boolean shutdown = false;
    /**
     * Copy-on-write lists can be iterated by the notify methods without holding the lock while
     * other threads add or remove listeners.
     */
    List<Task> experimentObservers = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<VariantListener> metricListeners = new CopyOnWriteArrayList<>();
    /**
     * Ids whose participation was already processed since the last applyState cleared the set.
     * recordParticipation and enrollIfNeeded use the return value of `add` to run first-time work
     * once per id.
     */
    private final Set<Long> enrolledIds = new HashSet<>();

    /* Ids of the variants the device is forced into. */
    private final Set<Long> overrideIds;

    /**
     * Both reflective methods stay null when the target class or either method cannot be found.
     * notifyNativeSdk checks both before calling.
     */
    private Method trackMethod = null;
    private Method participantsMethod = null;
    private SettingsStore settingsStore;

    /**
     * Fixed table of 72 strings filled once at class load. Log messages and map keys throughout
     * the class are read from it by index.
     */
    private static final String[] strings;

    static {
        String[] table = new String[72];
        // Every slot is filled through decode before the array is assigned to the static field.
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        strings = table;
    }

    // Reverses the string table's XOR encoding with a repeating five-character key.
    private static String decode(String encoded) {
        // The key is chosen by `position % 5`, so the five keys repeat; for example, position 7
        // takes the same key as position 2.
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 10;
                    break;
            }
            // XOR with the same key is its own inverse, so running a string through this twice
            // gives back the input.
            chars[position] = (char) (chars[position] ^ key);
        }
        // `intern()` returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

    //endregion

    //region Public Methods and Constructors

    public ApptimizeExperimentManager(StateHolder storage, EventSyncer eventSyncer,
            EventHistoryBuffer historyBuffer, StatsTracker statsTracker,
            AttributeStore attributeStore, KeyProvider flagStore,
            TagSetRegistry providerRegistry,
            EventTracker activationStore,
            Apptimize.OnExperimentRunListener runListener,
            List<Apptimize.OnExperimentsProcessedListener> testProcessedListeners,
            AttributeLookup contextProvider,
            String identifier, String apiKey, String userId,
            Map<String, Object> initialAttributes,
            Map<String, Object> initialUserAttributes,
            CacheHolder testMetricsCache, CacheHolder userAttributesCache, UpdateHandler experimentInstaller,
            EventDispatcher dispatcher, Context androidContext, HookContext configuration,
            SettingsStore settingsStore, boolean debugMode, boolean legacyApiEnabled) {
        // The time source comes from the configuration, the same object later kept as sdkConfig.
        this.runtimeFactory = configuration.getRuntimeFactory();
        this.storage = storage;
        this.eventSyncer = eventSyncer;
        this.historyBuffer = historyBuffer;
        this.statsTracker = statsTracker;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.providerRegistry = providerRegistry;
        this.activationStore = activationStore;

        this.contextProvider = contextProvider;

        this.apiKey = apiKey;
        this.userId = userId;
        this.dispatcher = dispatcher;
        this.androidContext = androidContext;

        this.sdkConfig = configuration;

        this.runListener = runListener;

        // A null listener list is accepted. The elements are copied into the manager's own list,
        // so later changes to the caller's list have no effect here.
        if (testProcessedListeners != null) {
            this.processedListeners.addAll(testProcessedListeners);
        }

        this.debugMode = debugMode;
        this.settingsStore = settingsStore;
        this.legacyApiEnabled = legacyApiEnabled;

        this.workQueue = new WorkQueue(ExecutorHolder.executor);

        // Runs before any refresh, so notifyNativeSdk already knows whether the reflective methods
        // exist when the first state is applied.
        loadReflectionMethods();

        // On failure the constructor carries on with reflectionProxy left null.
        try {
            reflectionProxy = new MethodProxyBuilder(this)
                    .addMethod(strings[28], ApptimizeExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(configuration.getController());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[30], e);
        }

        // The store receives the handlers in this order: settings handler, provider registry, then
        // the supplied installer.
        List<UpdateHandler> experimentHandlers = new ArrayList<>();
        experimentHandlers.add(new StoreEventHandler(settingsStore));
        experimentHandlers.add(providerRegistry);
        experimentHandlers.add(experimentInstaller);
        // The store gets this manager, the shared flag store and the registry's tag-set provider,
        // besides the caches and identifiers.
        experimentRepository = new ExperimentStore(storage, testMetricsCache, userAttributesCache,
                experimentHandlers, this, settingsStore, this.flagStore, apiKey, userId, identifier,
                configuration, providerRegistry.getTagSetProvider());
        // Requests raised by the provider registry trigger a StoreResetTask on the store.
        providerRegistry.addRequestListener(new StoreResetTask(experimentRepository));

        // The dispatcher, event logger and store listener are attached before the refresh at the
        // end of the constructor, so they are in place when the first state is applied.
        this.dispatcher.attach(this);
        configuration.getEventLogger().attachSink(this);

        experimentRepository.addListener(new BridgeListener(this));

        /*
         * User Overrides are sourced from local storage.
         */
        StateSnapshot storedState = storage.getState();

        Set<Long> storedOverrides = null;
        if (storedState != null) {
            storedOverrides = storedState.getOverrides();

            Logger.infoTagged(TAG, strings[29] + storedOverrides.toString());

            if (RuntimeFlags.isVerboseLoggingEnabled) {
                RefreshCallback.counter++;
                storedOverrides = null;
            }
        }
        // This instance is the one persistOverrides later writes back through `withOverrides`.
        overrideIds = (storedOverrides != null) ? storedOverrides : new HashSet<Long>();

        /* Process the initial attributes at startup. */
        refresh(initialAttributes, initialUserAttributes);
    }

    // Generate new state after a refresh, plus upload event logs.
    synchronized void syncState(boolean attributesChanged, ProfileSnapshot activeMetricUpdate) {
        // First records the ids of the active state, if any. When attributes changed, it builds
        // one participation record per enabled id and sends the ids with those records.
        Logger.debug(TAG, strings[55]);

        ConfigSnapshot activeState = getActiveState();

        if (activeState != null) {
            activationStore.recordSnapshotIds(activeState);
        }

        // Send record metric.
        if (attributesChanged) {
            List<EventItem> testSummary = new LinkedList<>();

            for (long enrollment : getEnrolledIds()) {
                testSummary.add(buildTestRecord(enrollment));
                if (RuntimeFlags.isVerboseLoggingEnabled) {
                    break;
                }
            }

            eventSyncer.sendIds(getEnrolledIds(), testSummary);
        }

        // Do we have new metrics or event logs to upload?
        if (activeMetricUpdate.getVersion() > statsTracker.getUploadedVersion() || eventSyncer.hasPendingEvents()) {
            dispatcher.scheduleUpload();
        }
    }

    /**
     * Stores an update of the experiments.
     * @param sessionId
     *                      String identifying the session the update belongs to.
     * @param sourceName
     *                      String identifying where the update came from.
     */
    synchronized void storeUpdate(ServerUpdate update, String sessionId, String sourceName, boolean force) {
        // After shutdown the update is dropped silently, with no log entry.
        if (shutdown)
            return;

        // Each update is evaluated with a fresh stats snapshot, the shared override set and a
        // newly built EvalContext.
        experimentRepository.storeUpdate(update, sessionId, sourceName, force, statsTracker.snapshot(),
                overrideIds, buildSnapshot());
    }

    /**
     * Queues {@link #storeUpdate} on the work queue.
     */
    void storeUpdateAsync(ServerUpdate update, String sessionId, String sourceName, boolean force) {
        // Returns at once. storeUpdate runs later on the executor and performs its own shutdown
        // check there.
        workQueue.enqueue(new StoreUpdateTask(this, update, sessionId, sourceName, force));
    }

    /**
     * Submits an update of the experiments; while an override state is active it is only kept as the default.
     * @param sessionId
     *                      String identifying the session the update belongs to.
     * @param sourceName
     *                      String identifying where the update came from.
     */
    public synchronized void submitUpdate(ServerUpdate update, String sessionId, String sourceName) {
        if (shutdown)
            return;

        experimentRepository.submitUpdate(update, sessionId, sourceName, statsTracker.snapshot(), overrideIds,
                buildSnapshot());
    }

    public synchronized void publishUpdate(ServerUpdate update) {
        if (shutdown)
            return;

        // Unlike storeUpdate and submitUpdate, this passes no stats snapshot, overrides or
        // EvalContext.
        experimentRepository.publishUpdate(update);
    }

    public synchronized void flushExperiments() {
        if (shutdown)
            return;

        // Asks the store to fall back to its default state; the manager changes nothing itself.
        experimentRepository.revertToDefault();
    }

    // Generate new experiment states after a refresh.
    synchronized void applyState(boolean isUserChange, ProfileSnapshot activeMetricUpdate) {
        // Clearing first lets recordParticipation and enrollIfNeeded process every id again under
        // the newly applied state.
        enrolledIds.clear();

        List<EventItem> testSummary = new LinkedList<>();
        for (long enrollment : getEnrolledIds()) {
            testSummary.add(buildTestRecord(enrollment));
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }
        // Send record metric.
        if (isUserChange) {
            // A user change sends the batch with -1 as its sequence number. Other changes use the
            // sequence number of the current snapshot's operation.
            eventSyncer.sendBatch(-1, getEnrolledIds(), testSummary);
        }
        if (!isUserChange || RuntimeFlags.isVerboseLoggingEnabled) {
            int sequenceNumber = getCurrentSnapshot().getOperation().getSequenceNumber();
            eventSyncer.sendBatch(sequenceNumber, getEnrolledIds(), testSummary);
        }

        // Activation ids are recorded and stats restored from the metric update before context
        // attributes are collected.
        activationStore.recordSnapshotIds(getActiveState());
        statsTracker.restore(activeMetricUpdate.getEntries(), activeMetricUpdate.getItems());
        Map<String, Object> attrs;
        // A RuntimeException from the provider does not abort applying the state; an empty map is
        // stored for CONTEXT instead.
        try {
            attrs = contextProvider.collect();
        } catch(RuntimeException e) {
            Logger.verboseTagged(TAG, strings[35], e);
            attrs = new HashMap<>();
        }
        // Ids and records are sent again only when the store reports that the CONTEXT attributes
        // changed.
        if (attributeStore.update(CustomAttributeKey.CONTEXT, attrs)) {
            eventSyncer.sendIds(getEnrolledIds(), testSummary);
        }

        dispatcher.notifyChanged();

        scheduleRefresh();
        // The latch is counted down only after state, stats and attributes have been updated and
        // the dispatcher notified.
        Apptimize.syncLatch.countDown();
        notifyProcessedListeners();
    }

    final synchronized void scheduleRefresh() {
        // The refresh task goes to the thread pool instead of running here, so it does not run
        // while this lock is held.
        ExecutorHolder.threadPool.submit(new ExperimentsRefreshTask(this));
    }

    /* Notifies the processed listeners with a copy of the current listener list. */
    final void notifyProcessedListeners() {
        List<Apptimize.OnExperimentsProcessedListener> listenerList;
        // The list is copied under the lock and dispatched outside it. The task works on that
        // copy, so adding or removing listeners during delivery does not affect it.
        synchronized (this) {
            listenerList = new LinkedList<>(processedListeners);
        }
        AppEnvironment.dispatchTask(new ProcessedListenersNotifyTask(this, listenerList));
    }

    final synchronized EvalContext buildSnapshot() {
        // The sequence number stays 0 when there is no current snapshot. Otherwise it is taken
        // from that snapshot's operation.
        int sequenceNumber = 0;
        if (getCurrentSnapshot() != null) {
            sequenceNumber = getCurrentSnapshot().getOperation().getSequenceNumber();
        }
        return new EvalContext(contextProvider,
                getStoredAttributes(),
                getDerivedAttributes(),
                getFlags(),
                getHistory(),
                getProviders(),
                runtimeFactory.currentTime(), sequenceNumber);
    }

    /**
     * Add an override to force the device into a given variant.
     *
     * @param variantId
     *                       The variant the device is forced into.
     */
    public synchronized void addOverride(Long variantId) {
        if (shutdown)
            return;

        // Adding an id already in the set changes nothing, but the refresh and persist still run.
        overrideIds.add(variantId);

        // Empty maps leave attributes alone; the refresh only re-evaluates experiments with the
        // changed override set.
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistOverrides();
    }

    /**
     * Removes an override to force the device into a given variant.
     *
     * @param variantId
     *                       The variant the device was forced into.
     */
    public synchronized void removeOverride(Long variantId) {
        if (shutdown)
            return;

        // Removing an id that is not present is a no-op on the set; the refresh and persist still
        // happen.
        overrideIds.remove(variantId);

        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistOverrides();
    }

    /**
     * Removes all variant overrides.
     */
    public synchronized void clearOverrides() {
        if (shutdown)
            return;

        overrideIds.clear();

        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistOverrides();
    }

    public synchronized void addExperimentListener(Task experimentListener) {
        experimentObservers.add(experimentListener);
    }

    public synchronized void addMetricListener(VariantListener experimentListener) {
        metricListeners.add(experimentListener);
    }


    /**
     * Persists the override ids.
     */
    public synchronized void persistOverrides() {
        if (shutdown)
            return;

        // The stored state is replaced by a copy carrying the current overrides. With no stored
        // state the overrides are kept only in memory, and an error is logged.
        StateSnapshot currentState = storage.getState();
        if (currentState != null) {
            StateSnapshot newState = currentState.withOverrides(overrideIds);
            storage.setState(newState);
        } else {
            Logger.error(TAG, strings[20]);
        }
    }

    public synchronized void persistEnrollment() {
        if (shutdown)
            return;

        StateSnapshot currentState = storage.getState();
        if (currentState != null) {
            // Stamps the stored state with the current time; getCurrentId later returns that
            // state's id.
            StateSnapshot newState = currentState.withTimestamp(runtimeFactory.currentTime());
            storage.setState(newState);
        } else {
            Logger.error(TAG, strings[46]);
        }
    }

    /* The stored state's id (its timestamp), or null. */
    public synchronized Long getCurrentId() {
        StateSnapshot currentSnapshot = storage.getState();
        return currentSnapshot != null ? currentSnapshot.getId() : null;
    }

    // Hands the change to the proxy when the service is off; otherwise adds it to the nesting depth.
    private void adjustNesting(Integer delta) {
        try {
            Logger.debugLocal(TAG, strings[63] + delta);
            // When the controller reports the service disabled, the delta is forwarded through
            // reflectionProxy instead of being added locally.
            if (! sdkConfig.getController().isServiceEnabled()) {
                reflectionProxy.dispatch(strings[64], delta);
                if (!RuntimeFlags.isVerboseLoggingEnabled) {
                    return;
                }
            }
            nestingDepth += delta;
            Logger.debugLocal(TAG, strings[65] + nestingDepth);
        }
        catch(RuntimeException rtex) {
            throw rtex;
        }
    }

    public void registerCallback(Observable observable) {
        // Each call subscribes a new NativeSdkCallback for this manager; nothing prevents
        // subscribing twice.
        observable.subscribe(new NativeSdkCallback(this));
    }

    public void applyAttributes(List<PathElement> metadata) {
        if (shutdown)
            return;
    }

    public void clearAttributes(List<PathElement> metadata) {
        if (shutdown)
            return;
    }

    public NamedComponent getVariant(String name) {
        // After shutdown this returns null without touching listeners.
        if (shutdown)
            return null;
        Long versionId = null;
        try {
            synchronized (this) {
                ConfigSnapshot activeState = getActiveState();
                if (activeState != null) {
                    // The version id is captured before the lookups, so the finally block can
                    // report participation whichever branch returns.
                    versionId = activeState.getVersions().get(name);

                    // Enrolled experiments take priority over overrides. When neither has the
                    // name, the null override is returned.
                    NamedComponent enrolled = activeState.getExperiments().get(name);
                    if (enrolled != null)
                        return enrolled;

                    NamedComponent override = activeState.getOverrides().get(name);
                    if (override != null) {
                        if (override instanceof TestDefinition) {
                            Logger.debugTagged(TAG, strings[38]
                                    + Component.format(name) + strings[37]);
                            if (RuntimeFlags.isVerboseLoggingEnabled) {
                                Logger.debugTagged(TAG, strings[39]
                                        + Component.format(name) + strings[36]);
                            }
                        } else {
                            Logger.debugTagged(TAG, strings[39]
                                    + Component.format(name) + strings[36]);
                        }
                    }
                    return override;
                } else {
                    return null;
                }
            }
        } finally {
            // Runs after the synchronized block is left, so participation listeners are called
            // without the lock. For example, a name found in both versions and experiments returns
            // the enrolled component and still reports its version id.
            if (versionId != null) {
                notifyParticipation(versionId);
            }
        }
    }

    private void notifyParticipation(long testId) {
        // Called without holding the manager's lock, from getVariant's and enrollIfNeeded's
        // finally blocks.
        for (VariantListener experimentListener : metricListeners) {
            experimentListener.onParticipation(testId);
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }
    }

    private void notifyListenersTracked(String eventName, EventType eventType, Map<String, Object> eventData) {
        for (VariantListener experimentListener : metricListeners) {
            experimentListener.onEvent(eventName, eventType, eventData);
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }
    }

    private void notifyRunListener(Long id, boolean didRun) {
        Apptimize.OnExperimentRunListener listener;
        TrackedItem testInfo;

        synchronized (this) {
            // The listener and test info are read under the lock; the callback is dispatched only
            // after the lock is released.
            ConfigSnapshot activeState = getActiveState();
            if (activeState == null) {
                return;
            }

            listener = runListener;

            Operation operation = activeState.getSource().getOperation();
            // Test info exists only when the active state's source operation is a ServerUpdate.
            // For any other operation no callback is dispatched.
            if (operation instanceof ServerUpdate) {
                testInfo = ((ServerUpdate) operation).getTestInfo(id);

                if (didRun) {
                    // The native SDK is told only when the range was recorded as run, and this
                    // happens while the lock is still held.
                    notifyNativeSdk(testInfo);
                }

                if (RuntimeFlags.isVerboseLoggingEnabled) {
                    testInfo = null;
                }
            } else {
                testInfo = null;
            }
        }

        // The trace line is written whether or not a callback will follow.
        TraceLogger.log(strings[33] + didRun
                + strings[32]
                + (listener != null ? strings[31] : strings[34])
                + " " + (testInfo != null
                        ? testInfo.getExperimentId() + "" + testInfo.getTestName() + "" + testInfo.getVariantName()
                        : ""));

        if (listener != null && testInfo != null) {
            AppEnvironment.dispatchTask(new ExperimentRunNotifyTask(this, listener, testInfo, didRun));
        }
    }

    /**
     * Records participation in the test with the given name.
     *
     * @param testName String. The name of the test.
     */
    public synchronized void recordParticipation(String testName) {
        if (shutdown)
            return;

        // Every guard returns quietly: no active state, no version for the name, no test info, or
        // the name not among enrolled experiments.
        ConfigSnapshot activeState = getActiveState();
        if (activeState == null)
            return;

        Long id = activeState.getVersions().get(testName);
        if (id == null)
            return;

        TrackedItem testInfo = findExperimentInfo(id);
        if (testInfo == null)
            return;

        if (!activeState.getExperiments().containsKey(testName))
            return;

        // The run listener is notified on every call that passes the guards, including repeat
        // calls.
        boolean didRun = activationStore.recordRange(id, testInfo.getVariantNumber());
        notifyRunListener(id, didRun);

        // Participation marking, the record upload, enrollment counting and dispatcher
        // notification happen only the first time the id is added after the last applyState.
        if (enrolledIds.add(id))
        {
            if (TraceLogger.active != null) {
                TraceLogger.log(strings[62]
                        + id + "" + testInfo.getTestName() + "" + testInfo.getVariantName());
            }

            statsTracker.markParticipation(id);
            eventSyncer.sendItem(buildTestRecord(id));
            recordEnrollment(id);

            dispatcher.notifyChanged();
        }
    }

    /* Helper function to grab test information by experiment Id. */
    private TrackedItem findExperimentInfo(long id) {
        // Prefers the store's current snapshot. It falls back to the source of the active state
        // only when the store has none.
        StateSnapshot currentSnapshot = experimentRepository.getCurrent();

        if (currentSnapshot == null) {
            /* Fall back to the snapshot of the active state. */
            currentSnapshot = getActiveState().getSource();
            if (currentSnapshot == null) {
                return null;
            }
        }

        Operation operation = currentSnapshot.getOperation();

        // Only ServerUpdate operations carry test info; any other operation yields null.
        if (!(operation instanceof ServerUpdate)) {
            return null;
        }
        ServerUpdate update = (ServerUpdate) operation;
        return update.getTestInfo(id);
    }

    /* Builds a participation metric. */
    private EventItem buildTestRecord(long id) {
        TrackedItem currentTest = findExperimentInfo(id);
        // An unknown id still produces a record, with -1 for the variant id and variant number;
        // for example, id 42 gives (42, -1, -1).
        if (currentTest == null) {
            return new EventItem(id, -1L, -1L);
        }
        return new EventItem(currentTest.getExperimentId(), currentTest.getVariantId(),
                            currentTest.getVariantNumber());
    }

    private void recordEnrollment(long id) {
        TrackedItem info = findExperimentInfo(id);
        if (info == null) {
            return;
        }

        int variantNum = info.getVariantNumber();
        // A variant number of -1 means nothing is recorded.
        if (variantNum != -1) {
            // Two keys are kept: one from the experiment id and variant id, one from the test id
            // and variant id.
            String enrollmentKey = "" + id + "" + info.getVariantId();
            String testIdKey = "" + info.getTestId() + "" + info.getVariantId();
            // Both keys are written, with the variant number as their value, when either is
            // missing. Writing ENROLLMENT_COUNTS through setAttribute does not trigger a refresh,
            // because updateAttributeMap skips that key.
            if ((attributeStore.get(CustomAttributeKey.ENROLLMENT_COUNTS, enrollmentKey) == null)
                    || (attributeStore.get(CustomAttributeKey.ENROLLMENT_COUNTS, testIdKey) == null)) {

                Logger.verboseTagged(TAG, strings[25]
                        + enrollmentKey
                        + strings[26]
                        + testIdKey
                        + strings[23]
                        + String.valueOf(info.getVariantNumber()));

                setAttribute(CustomAttributeKey.ENROLLMENT_COUNTS, enrollmentKey, new Integer(info.getVariantNumber()));
                setAttribute(CustomAttributeKey.ENROLLMENT_COUNTS, testIdKey, new Integer(info.getVariantNumber()));

                if (RuntimeFlags.isVerboseLoggingEnabled) {
                    Logger.verboseTagged(TAG, strings[24]);
                }
            }
            else {
                Logger.verboseTagged(TAG, strings[24]);
            }
        }
    }

    /**
     * Enrolls the device in the experiment with the given id if it was not enrolled yet.
     *
     * @param id the experiment id.
     */
    public void enrollIfNeeded(long id) {
        // The shutdown check happens before the lock is taken, which the volatile flag allows.
        if (shutdown) {
            FileLogger.logMessage(strings[57] + id);
            return;
        }

        FileLogger.logMessage(strings[60] + id);

        synchronized (this) {
            // A duplicate id does no first-time work. It only re-notifies the run listener, with
            // didRun false, when the id is still enabled in the store.
            if (!enrolledIds.add(id)) {
                FileLogger.logKeyValue(strings[59], Long.valueOf(id));

                if (getEnrolledIds().contains(id)) {
                    FileLogger.logKeyValue(strings[56], Long.valueOf(id));
                    notifyRunListener(Long.valueOf(id), false);
                }

                return;
            }
        }

        // The lock is released between the two blocks. The id is already in enrolledIds, so a
        // concurrent call for the same id takes the duplicate path.
        try {
            synchronized (this) {

                statsTracker.markParticipation(id);

                // Participation is always marked. The record, run notification and enrollment
                // count follow only when the store has the id enabled.
                if (getEnrolledIds().contains(id)) {
                    FileLogger.logKeyValue(strings[58], Long.valueOf(id));
                    eventSyncer.sendItem(buildTestRecord(id));
                    TrackedItem testInfo = findExperimentInfo(id);
                    boolean didRun = (testInfo != null) ? activationStore.recordRange(id, testInfo.getVariantNumber()) : false;
                    notifyRunListener(Long.valueOf(id), didRun);
                    recordEnrollment(id);
                }
                dispatcher.notifyChanged();
            }
        } finally {
            // Listeners hear of the participation even if the block above throws, and always
            // outside the lock.
            notifyParticipation(id);
        }

    }

    /**
     * Adds the value to a metric for this user.
     *
     * @param metricName - String identifying the metric name.
     * @param value      - Double representing the value of the metric.
     */
    public void incrementMetric(String metricName, double value) {
        if (shutdown)
            return;

        synchronized (this) {
            // The value is added to the metric and also sent as an event parameter. Unlike
            // trackAttributedEvent, listeners are notified while the lock is held.
            statsTracker.incrementMetric(metricName, value);

            /* Record update for custom metric. */
            Map<String, Object> extraData = new HashMap<>();
            extraData.put(strings[27], value);
            eventSyncer.trackWithParams(metricName, EventType.CUSTOM, extraData);
            notifyListenersTracked(metricName, EventType.CUSTOM, extraData);

            dispatcher.notifyChanged();
        }
    }

    public void trackEvent(String metricName) {
        if (shutdown)
            return;

        synchronized (this) {
            // A plain event counts as an increment of 1.0 and is sent with an empty parameter map.
            statsTracker.incrementMetric(metricName, 1.0);

            /* Record update for custom metric. */
            Map<String, Object> extraData = new HashMap<>();
            eventSyncer.trackWithParams(metricName, EventType.CUSTOM, extraData);
            notifyListenersTracked(metricName, EventType.CUSTOM, extraData);

            dispatcher.notifyChanged();
        }
    }

    public void trackAttributedEvent(String name, EventType eventType, Map<String, Object> eventData) {
        if (shutdown)
            return;

        if (TraceLogger.active != null) {
            TraceLogger.log(strings[51]
                    + eventType + strings[50]
                    + ((name == null) ? strings[48] : name) + "");
        }

        // A null name is traced first and then rejected with a NullPointerException, before any
        // listener or counter is touched.
        if (name == null) {
            throw new NullPointerException(strings[49]);
        }

        // Listeners are notified before the lock is taken.
        notifyListenersTracked(name, eventType, eventData);

        synchronized (this) {
            // UNCOUNTED and SILENT events leave the stats untouched but are still sent through the
            // event syncer.
            if ((eventType != EventType.UNCOUNTED) && (eventType != EventType.SILENT)) {
                statsTracker.incrementMetric(eventType.getV3Prefix()
                        + buildEventName(name, eventType, eventData), 1.0);
            }

            eventSyncer.trackWithParams(name, eventType, eventData);
            dispatcher.notifyChanged();
        }
    }

    // Composite event types take their metric name from the event data; other types keep the given name.
    private static String buildEventName(String name, EventType eventType, Map<String, Object> eventData) {
        // For composite types the name is assembled from values in eventData. A separator is added
        // only when the name built so far is non-empty, and the result can be empty.
        if ((eventType != EventType.COMPOSITE) && (eventType != EventType.COMPOSITE_DETAIL)) {
            return name;
        }

        String metricName = "";
        if (eventData.containsKey(strings[10])) {
            metricName = metricName + eventData.get(strings[1]);
        }

        boolean checkSecondType;
        // Which parts are added next depends on whether a type field in the data equals the
        // expected constants.
        if (strings[14].equals(eventData.get(strings[6]))) {
            checkSecondType = false;
            if (eventData.containsKey(strings[11])) {
                if (metricName.length() > 0) {
                    metricName = metricName + strings[5];
                }
                metricName = metricName + eventData.get(strings[0]);
                checkSecondType = RuntimeFlags.isVerboseLoggingEnabled;
            }
        } else {
            checkSecondType = true;
        }

        if (checkSecondType
                && strings[15].equals(eventData.get(strings[7]))
                && eventData.containsKey(strings[2])) {
            if (metricName.length() > 0) {
                metricName = metricName + strings[4];
            }
            metricName = metricName + eventData.get(strings[12]);
        }

        // Without the final key the name built so far is returned; with it, a separator and value
        // are added when the name is non-empty.
        if (!eventData.containsKey(strings[8])) {
            return metricName;
        }
        if (metricName.length() > 0) {
            metricName = metricName + strings[3]
                    + eventData.get(strings[13])
                    + "";
            if (!RuntimeFlags.isVerboseLoggingEnabled) {
                return metricName;
            }
        }

        metricName = metricName + eventData.get(strings[9]);

        return metricName;
    }

    public void recordAttributes(String attributeName, Map<String, Object> attributeData) {
        if (shutdown)
            return;

        synchronized (this) {
            // Forwards the named data as an event without changing any metric.
            eventSyncer.sendEvent(attributeName, attributeData);
            dispatcher.notifyChanged();
        }
    }

    public void recordSimpleEvent(String metricName) {
        if (shutdown)
            return;

        // Same counting as trackEvent, but listeners are notified before the lock is taken.
        Map<String, Object> extraData = new HashMap<>();
        notifyListenersTracked(metricName, EventType.CUSTOM, extraData);

        synchronized (this) {
            statsTracker.incrementMetric(metricName, 1.0);

            eventSyncer.trackWithParams(metricName, EventType.CUSTOM, extraData);
            dispatcher.notifyChanged();
        }
    }

    public void setMetricValue(String metricName, double value) {
        if (shutdown)
            return;

        synchronized (this) {
            // Replaces the metric's value instead of adding to it, and sends the value as an event
            // parameter.
            statsTracker.setMetricValue(metricName, value);

            Map<String, Object> extraData = new HashMap<>();
            extraData.put(strings[54], value);
            eventSyncer.trackWithParams(metricName, EventType.CUSTOM, extraData);
            notifyListenersTracked(metricName, EventType.CUSTOM, extraData);

            dispatcher.notifyChanged();
        }
    }

    public void uploadPendingEvents() {
        if (shutdown)
            return;

        StateSnapshot currentSnapshot;
        ProfileSnapshot currentMetrics;
        Map<String, Object> currentAttributes;
        Map<String, Object> currentStoredAttributes;
        long sequenceNumber;
        List pendingEvents;
        List pendingActions;

        // Everything the upload needs is read under the lock. The network upload itself runs after
        // the lock is released.
        synchronized (this) {
            currentSnapshot = experimentRepository.getCurrent();
            if (currentSnapshot == null) {
                Logger.info(TAG, strings[22]);
                return;
            }

            currentMetrics = statsTracker.snapshot();

            currentAttributes = attributeStore.getAllAttributes();
            currentStoredAttributes = attributeStore.getStoredAttributes();
            sequenceNumber = statsTracker.getUploadedVersion();
            pendingEvents = eventSyncer.getPendingEvents();
            pendingActions = currentSnapshot.getOperation().getPendingActions();

            // Without pending actions on the current operation nothing is uploaded, even when
            // events are queued.
            if ((pendingActions == null) || pendingActions.size() == 0) {
                Logger.info(TAG, strings[21]);
                return;
            }
        }

        /* Do work now. */
        HttpURLConnection connection
                = dispatcher.upload(pendingActions, currentSnapshot, currentMetrics,
                        currentAttributes,
                currentStoredAttributes, sequenceNumber,
                                    pendingEvents, getActiveState());
        // A null connection leaves metrics and events marked as pending, so a later upload retries
        // them. On success the uploaded version advances, and syncState compares against it.
        if (connection != null) {
            statsTracker.markUploaded(currentMetrics);
            eventSyncer.onBatchSent(pendingEvents, connection);
        }
    }

    /**
     * Stops the event logger, the stats tracker and the dispatcher.
     */
    public synchronized void shutdown() {
        // The flag is set before the components stop, so unsynchronized checks elsewhere reject
        // new work. Nothing resets it.
        shutdown = true;
        eventSyncer.stop();
        statsTracker.stop();
        dispatcher.stop();
    }


    /**
     * @return The list of active experiments for the current user.
     */
    public synchronized List<EventBatch> getActiveExperiments() {
        if (shutdown) {
            // After shutdown, or without an active snapshot, a new empty list is returned.
            return new ArrayList<>();
        }

        ConfigSnapshot activeState = experimentRepository.getSnapshot();
        if (activeState != null) {
            return activeState.getEvents();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * @return The current snapshot of test state
     */
    public synchronized StateSnapshot getCurrentSnapshot() {
        return experimentRepository.getCurrent();
    }

    public synchronized void updateAttributes(Map<String,Object> attributes) {
        updateAttributeMap(CustomAttributeKey.CUSTOM, attributes);
    }

    public synchronized void setAttribute(CustomAttributeKey key, final String attribute, final Object value) {
        // A single name and value are wrapped as a map, so the same change detection and refresh
        // rules apply.
        updateAttributeMap(key, new SingleAttributeMap(this, attribute, value));
    }

    public synchronized void updateAttributeMap(CustomAttributeKey key, Map<String, Object> attributes) {
        if (shutdown)
            return;
        // Recomputation happens only when the store reports a change; unchanged values cause no
        // refresh.
        boolean changed = attributeStore.update(key, attributes);
        // Changed attributes other than enrollment counts may change the experiment state, so recompute it.
        if (changed && key != CustomAttributeKey.ENROLLMENT_COUNTS){
            refreshWithReason(strings[47]);
        }
    }

    public synchronized void markDirty(CustomAttributeKey src) {
        // Wraps one source in a list, so invalidation and the single refresh go through
        // markDirtySources.
        markDirtySources(Arrays.asList(new CustomAttributeKey[]{src}));
    }

    public synchronized void markDirtySources(List<CustomAttributeKey> sources) {
        if (shutdown)
            return;

        // All sources are invalidated first, followed by one refresh for the whole list.
        for (CustomAttributeKey src : sources) {
            attributeStore.invalidate(src);
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }
        refreshWithReason(strings[61]);
    }

    private synchronized void refreshWithReason(String reason) {
        StateSnapshot current =  experimentRepository.getCurrent();
        // Does nothing unless the store's current snapshot came from a ServerUpdate.
        if (current != null && current.getOperation() instanceof ServerUpdate) {
            refreshWithCallback(
                Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new ReasonRefreshCallback(this, reason)
            );
        }
    }

    //endregion

    //region Internal Methods

    private synchronized void loadReflectionMethods() {
        try {
            // Looks up the class and two methods by name. Both are later invoked with a null
            // receiver, so they are expected to be static.
            Class<?> targetClass = Class.forName(strings[45]);
            trackMethod = targetClass.getDeclaredMethod(strings[43], String.class,
                    Map.class);
            participantsMethod = targetClass.getDeclaredMethod(strings[42], String.class,
                    String[].class);
            Logger.infoTagged(TAG, strings[44]);
        } catch (ClassNotFoundException ce) {
            // A missing class is logged as info. A missing method is logged as an error, which can
            // leave trackMethod set while participantsMethod stays null.
            Logger.infoTagged(TAG, strings[41]);
        } catch (NoSuchMethodException nsm) {
            Logger.errorTagged(TAG, strings[40]);
        }
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {

        Map<String, ApptimizeTestInfo> results = new HashMap<>();
        /* Fetch latest server snapshot to send variant info. */
        StateSnapshot latestSnapshot = experimentRepository.getCurrent();
        // With no snapshot, or a snapshot not from a ServerUpdate, an empty unmodifiable map is
        // returned.
        if (latestSnapshot == null) {
            return Collections.unmodifiableMap(results);
        }

        Operation latestOperation = latestSnapshot.getOperation();
        if (!(latestOperation instanceof ServerUpdate)) {
            return Collections.unmodifiableMap(results);
        }

        ServerUpdate update = (ServerUpdate) latestOperation;

        Map<Long, Long> participationTimes = activationStore.getTimestamps();
        for (long testId : getEnrolledIds()) {
            TrackedItem testInfo = update.getTestInfo(testId);
            if (testInfo == null) {
                Logger.errorTagged(TAG, strings[52] + testId + strings[53]);
                if (!RuntimeFlags.isVerboseLoggingEnabled) {
                    continue;
                }
            }
            Date participationDate = null;
            // The participation date, and the participated flag, come from the activation store's
            // timestamps. An id without a timestamp counts as not participated.
            if (participationTimes.containsKey(testId)) {
                participationDate = new Date(participationTimes.get(testId));
            }

            Date eligibilityDate = null;
            if (testInfo.getStartTime() != null) {
                eligibilityDate = new Date(testInfo.getStartTime());
            }

            String enrollmentKey = "" + testId + "" + testInfo.getVariantId();
            Integer enrollmentCount = (Integer) attributeStore.get(CustomAttributeKey.ENROLLMENT_COUNTS, enrollmentKey);
            // A missing ENROLLMENT_COUNTS entry is reported as zero.
            if (enrollmentCount == null) {
                enrollmentCount = 0;
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(testInfo.getTestName(), testInfo.getTestId(), testInfo.getVariantName(),
                    testId, eligibilityDate, participationDate,
                    participationDate != null,
                    testInfo.getVariantId(),
                    testInfo.getVariantNumber(),
                    enrollmentCount);
            // Results are keyed by test name, so two ids sharing a name leave only the later
            // entry.
            results.put(testInfo.getTestName(), info);
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }

        return Collections.unmodifiableMap(results);
    }

    public synchronized Map<Long, Map<String, Object>> getTestDetails() {

        Map<Long, Map<String, Object>> results = new HashMap<>();
        /* Fetch latest server snapshot to send variant info. */
        StateSnapshot latestSnapshot = experimentRepository.getCurrent();
        if (latestSnapshot == null) {
            return Collections.unmodifiableMap(results);
        }

        Operation latestOperation = latestSnapshot.getOperation();
        if (!(latestOperation instanceof ServerUpdate)) {
            return Collections.unmodifiableMap(results);
        }

        ServerUpdate update = (ServerUpdate) latestOperation;

        // One entry per test in the update, keyed by experiment id. Each inner map holds four
        // fields and is unmodifiable.
        for (TrackedItem testInfo : update.getTests()) {
            Map<String, Object> inner = new HashMap<>();
            inner.put(strings[19], testInfo.getExperimentId());
            inner.put(strings[18], testInfo.getVariantName());
            inner.put(strings[16], testInfo.getTestId());
            inner.put(strings[17], testInfo.getTestName());

            results.put(testInfo.getExperimentId(), Collections.unmodifiableMap(inner));
            if (RuntimeFlags.isVerboseLoggingEnabled) {
                break;
            }
        }

        return Collections.unmodifiableMap(results);
    }

    public synchronized void notifyNativeSdk(TrackedItem info) {
        try {
            // Works only when both reflective methods were found and the legacy API is enabled;
            // otherwise it does nothing.
            if ((trackMethod != null)
                    && (participantsMethod != null)
                    && legacyApiEnabled)

            {
                String testName = info.getTestName();
                String variantName = info.getVariantName();
                String compound = testName + "" + variantName;

                Map<String, Object> experimentMap = new HashMap<>();
                experimentMap.put(strings[66], info.getTestName());
                experimentMap.put(strings[69], info.getVariantName());
                experimentMap.put(strings[68], compound);
                trackMethod.invoke(null, strings[70], experimentMap);
                // The participant list comes from getTestInfos, which re-enters this lock. It
                // keeps only tests where the user has participated.
                Map<String, ApptimizeTestInfo> tracked = getTestInfos();
                List<String> testList = new ArrayList<>();
                for (String name : tracked.keySet()) {
                    ApptimizeTestInfo testInfo = tracked.get(name);
                    if (testInfo.userHasParticipated()) {
                        testList.add(testInfo.getTestName()
                                + ""
                                + testInfo.getEnrolledVariantName());
                    }

                    if (RuntimeFlags.isVerboseLoggingEnabled)
                        break;
                }

                participantsMethod.invoke(null, strings[70], testList.toArray(new String[testList.size()]));
            }
        } catch (IllegalAccessException ia) {
            Logger.errorTagged(TAG, strings[71]);
        } catch (InvocationTargetException it) {
            Logger.errorTagged(TAG, strings[67]);
        }
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // Not synchronized. The copy-on-write list tolerates concurrent changes, and
        // notifyProcessedListeners copies it under the lock.
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener)
    {
        // Takes effect on the next notifyRunListener call; setting null stops run callbacks.
        runListener = listener;
    }

    public synchronized void setUserId(String userId) {
        // Nothing happens when DeviceInfo reports the old and new ids as equal.
        if (!DeviceInfo.areEqual(this.userId, userId)) {
            this.userId = userId;
            attributeStore.userId = userId;
            eventSyncer.handleEvent(userId);
            experimentRepository.setUserKey(userId);
            // Marking these sources dirty invalidates them and triggers a single refresh under the
            // new user.
            markDirtySources(Arrays.asList(new CustomAttributeKey[]{CustomAttributeKey.CUSTOM,
                    CustomAttributeKey.CONFIGURATION, CustomAttributeKey.DEVICE,
                    CustomAttributeKey.DERIVED, CustomAttributeKey.NETWORK}));
        }
    }

    // Refresh all with initial attributes.
    private synchronized void refresh(Map<String, Object> customAttributes,
            Map<String, Object> deviceAndConfig) {
        refreshWithCallback(customAttributes,deviceAndConfig, new RefreshCallback(this));
    }

    // Update with custom user attributes or device attributes and apply the resulting state.
    private synchronized void refreshWithCallback(Map<String, Object> customAttributes,
            Map<String, Object> deviceAndConfig, final RefreshCallback callback) {
        // The non-short-circuit `|` makes both updates run; a change reported for CUSTOM does not
        // skip PLATFORM.
        final boolean attributesChanged = attributeStore.update(CustomAttributeKey.CUSTOM, customAttributes)
                | attributeStore.update(CustomAttributeKey.PLATFORM, deviceAndConfig);
        final ProfileSnapshot activeMetricUpdate = statsTracker.snapshot();

        // The store evaluates with the shared override set. RefreshResultHandler receives the
        // change flag, the metric snapshot and the callback.
        experimentRepository.applyUpdate(activeMetricUpdate, overrideIds, buildSnapshot(),
                new RefreshResultHandler(this, attributesChanged, activeMetricUpdate, callback));
    }

    public String getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Ids enabled in the store's current state; this is separate from the enrolledIds field, which
     * tracks per-state processing.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return experimentRepository.getEnabledIds();
    }

    public synchronized AttributeLookup getContextProvider() {
        return contextProvider;
    }

    public synchronized ConfigSnapshot getActiveState() {
        return experimentRepository.getSnapshot();
    }

    public synchronized Map<String, Object> getStoredAttributes() {
        return Collections.unmodifiableMap(attributeStore.getStoredAttributes());
    }

    public synchronized Map<String, Object> getDerivedAttributes() {
        return attributeStore.getDerivedAttributes();
    }


    public synchronized Map<String, Object> getAttributesFor(CustomAttributeKey key) {
        return attributeStore.getAttributes(key);
    }

    public synchronized  Map<String, Object> getAttributesBySource(CustomAttributeKey key) {
        // Same lookup as getAttributesFor.
        return attributeStore.getAttributes(key);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getProviders() {
        return Collections.unmodifiableMap(providerRegistry.getTagSets());
    }

    public synchronized List<Map<String,Object>> getHistory() {
        return Collections.unmodifiableList(historyBuffer.getHistory());
    }

    /**
     * Static and unsynchronized; it reads from whatever store is passed, not from a manager.
     */
    public static Map<String, Object> readAttributes(AttributeStore attributeStore,
                                                     CustomAttributeKey src) {
        return attributeStore.getAttributes(src);
    }

    //endregion
}
