/*
 * Keeps the experiment configuration state and turns server updates into a ConfigSnapshot. Two
 * StateHolders, a default one and a cache-backed override, sit behind activeState, and hasOverride
 * tells which one is live. An update goes through storeUpdate, the preprocess handler chain,
 * processUpdate and then the postprocess chain. processUpdate wires rule-evaluating visitors over
 * the update to build experiments, overrides, enrolled ids, settings and event batches, saves them
 * and notifies listeners. State changes happen under the instance lock, and each change is
 * recorded through the reflective sender with a checksum of the current snapshot.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Fields not marked final are guarded by the instance monitor, since every method that changes
 * them is synchronized or uses a synchronized block.
 */
public class ExperimentStore implements SyncedComponent {
    static final String TAG = ExperimentStore.class.getSimpleName();
    private final KeyProvider keyProvider;
    private TagSetProvider tagSetProvider;
    /**
     * Stays null until saveSnapshot, restoreSnapshot or the reload in applyUpdate sets it, so the
     * readers below treat null as empty.
     */
    private ConfigSnapshot snapshot;
    private Invocation sender;
    private final String clientKey;
    private final String identifier;

    private String userKey;
    /**
     * Read only by applyUpdate when the active operation is not a ServerUpdate.
     */
    private CacheHolder snapshotSource;
    private final List<UpdateHandler> updateHandlers;
    /**
     * Fallback holder: revertToDefault returns here, and submitUpdate writes here while an
     * override is active.
     */
    private final StateHolder defaultState;
    /**
     * Wraps the cache passed to the constructor; publishUpdate and a non-empty cache at
     * construction make it the active holder.
     */
    private final StateHolder cachedState;
    /**
     * Always points at either defaultState or cachedState; hasOverride compares by identity, not
     * by contents.
     */
    StateHolder activeState;

    /**
     * Counts load failures since the last publishUpdate; onLoadFailed acts only on the first and
     * second failure.
     */
    private int retryCount = 0;
    private final HookContext config;
    /**
     * A copy-on-write list lets listener notification on the thread pool iterate a stable view
     * while addListener appends.
     */
    List<ProfileChangeListener> listeners = new CopyOnWriteArrayList<ProfileChangeListener>();

    /**
     * Log texts and event names, referenced by index throughout the class and filled once in the
     * static initializer.
     */
    private static final String[] MESSAGES;

    // Message table, stored XOR-encoded
    static {
        // Eighteen entries; each one is passed through decode before storage, so MESSAGES keeps
        // the same indices.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        MESSAGES = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            MESSAGES[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a key that cycles every five positions (61, 91, 53, 14, 38). For
     * example, the character at index 7 uses 7 % 5 = 2, so key 53. XOR is its own inverse, so the
     * same function both produces and reverses the stored form.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical pooled instance for equal strings.
        return new String(chars).intern();
    }

    /**
     * Starts on the default holder, switches to the cached holder when the cache already holds a
     * state, then builds the sender that appendEvent calls go through.
     */
    public ExperimentStore(StateHolder defaultState, CacheHolder source, CacheHolder cache, List<UpdateHandler> updateHandlers, ApptimizeExperimentManager manager, SettingsStore settings, KeyProvider keys, String clientKey, String userKey, String identifier, HookContext config, TagSetProvider tagSetProvider) {
        // Both fields begin as the same object, so hasOverride reports false until the cached
        // holder takes over.
        this.defaultState = this.activeState = defaultState;
        snapshotSource = source;
        this.updateHandlers = updateHandlers;
        this.config = config;
        this.manager = manager;
        this.settingsStore = settings;
        this.clientKey = clientKey;
        this.identifier = identifier;
        this.keyProvider = keys;
        this.tagSetProvider = tagSetProvider;
        this.setUserKey(userKey);

        Logger.info(TAG, MESSAGES[1]);

        cachedState = new StateHolder(cache, config, true);
        // A stored cached state takes precedence over the default, and refresh is called on it
        // before any update arrives.
        if (cachedState.getState() != null) {
            activeState = cachedState;
            cachedState.refresh();
        }

        // Register the methods the persistence layer invokes reflectively
        try {
            // getDeclaredMethod needs the exact parameter type list of a method declared on this
            // class, otherwise it throws NoSuchMethodException, which the catch below handles.
            sender = new MethodRegistry(this)
                    .addMethod(MESSAGES[2], ExperimentStore.class
                            .getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class,
                                    Set.class, Set.class, List.class))
                    .addMethod(MESSAGES[3], ExperimentStore.class
                            .getDeclaredMethod(""))
                    .addMethod(MESSAGES[0], ExperimentStore.class
                            .getDeclaredMethod("", Map.class))
                    .build(config.getController());
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(TAG, MESSAGES[4], e);
            // The fallback registry registers no methods but still gives a non-null sender, so
            // later appendEvent calls do not hit a null field.
            sender = new MethodRegistry(this).build(config.getController());
        }

        this.setUserKey(userKey);
    }

    /**
     * Returns an Adler32 checksum over the snapshot's id set and name set, not a time. With no
     * snapshot, both sets are empty. The value changes whenever either set changes, and every
     * appendEvent call passes it along.
     */
    @Override
    public synchronized long getElapsedTime() {
        Adler32 adler32 = new Adler32();
        Set<Long> enabled = new HashSet<Long>();
        Set<String> seen = new HashSet<String>();
        if (this.snapshot != null) {
            enabled = this.snapshot.getIds();
            seen = this.snapshot.getNames();
        }
        // Ids are folded in before names; swapping the two calls changes the checksum.
        CryptoUtils.updateChecksum(adler32, CryptoUtils.checksumOf(enabled));
        CryptoUtils.updateChecksum(adler32, CryptoUtils.checksumOf(seen));
        return adler32.getValue();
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

    /**
     * With no override active, the update goes through the normal non-forced storeUpdate path.
     * With an override, it only replaces the default holder's state, so the override stays live
     * and this update becomes what revertToDefault falls back to.
     */
    public synchronized void submitUpdate(final ServerUpdate update, final String sessionId, final String sourceName, final ProfileSnapshot profile, final Set<Long> enabledIds, EvalContext context) {
        if (!hasOverride()) {
            storeUpdate(update, sessionId, sourceName, false, profile, enabledIds, context);
            return;
        }

        // The timestamp comes from the runtime factory, not the system clock directly.
        final StateSnapshot active = new StateSnapshot(this.identifier, sessionId, sourceName, this.config.getRuntimeFactory().currentTime(), update, enabledIds, DeviceInfo.get());
        this.defaultState.setState(active);
    }

    /**
     * With no active state, the callback runs at once. A ServerUpdate goes through the postprocess
     * chain and ends in ApplyIfNewerTask. Any other operation reloads the snapshot from
     * snapshotSource first and ends in ReloadCompleteTask.
     */
    public synchronized void applyUpdate(final ProfileSnapshot profile, final Set<Long> enabledIds, final EvalContext context, final CompletionCallback callback) {
        final StateSnapshot active = this.activeState.getState();
        if (active == null) {
            Logger.debugTagged(TAG, MESSAGES[13]);
            callback.run();
            return;
        }

        final Operation op = active.getOperation();
        if (op instanceof ServerUpdate) {
            runPostprocessors(op, new ApplyIfNewerTask(this, op, profile, active, enabledIds, context, callback));
        } else {
            // allowThreadDiskWrites also permits disk reads and returns the previous policy, which
            // the finally block restores even if the load throws.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                this.snapshot = SnapshotLoader.load(this.snapshotSource.read(), this.config);
            } finally {
                StrictMode.setThreadPolicy(policy);
            }

            runPostprocessors(op, new ReloadCompleteTask(this, callback));
        }
    }

    /**
     * Skips only when the current version is strictly greater. With current 5, op 4 is dropped,
     * while op 5 or 6 is processed.
     */
    synchronized void applyIfNewer(Operation op, ProfileSnapshot profile, StateSnapshot base, Set<Long> enabledIds, EvalContext context) {
        final StateSnapshot current = this.getCurrent();
        if (current != null && current.getOperation().getVersion() > op.getVersion()) {
            return;
        }

        processUpdate((ServerUpdate) op, profile, base, enabledIds, context);
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Wraps the handler chain so that each handler sees op before callback finally runs.
     */
    static CompletionCallback createPreprocessTask(Operation op, ListNode<UpdateHandler> handlers, CompletionCallback callback) {
        return new PreprocessTask(handlers, callback, op);
    }

    private static CompletionCallback createPostprocessTask(Operation op, ListNode<UpdateHandler> handlers, CompletionCallback callback) {
        return new PostprocessTask(handlers, callback, op);
    }

    /**
     * Builds a fresh ListNode chain from updateHandlers on each call, so no chain state carries
     * over between updates.
     */
    private void runPreprocessors(Operation op, CompletionCallback callback) {
        createPreprocessTask(op, ListNode.fromList(this.updateHandlers), callback).run();
    }

    private void runPostprocessors(Operation op, CompletionCallback callback) {
        createPostprocessTask(op, ListNode.fromList(this.updateHandlers), callback).run();
    }

    /**
     * Does nothing unless the service is enabled and an override is active. Counter 0→1 refreshes
     * the active holder, and 1→2 reverts to the default. After the revert, hasOverride is false,
     * so later calls return early until publishUpdate resets the counter.
     */
    void onLoadFailed() {
        if (!this.config.getController().isServiceEnabled() || !this.hasOverride()) {
            return;
        }

        if (++retryCount == 2) {
            revertToDefault();
        } else if (retryCount == 1) {
            this.activeState.refresh();
        }
    }

    private final ApptimizeExperimentManager manager;
    private final SettingsStore settingsStore;

    /**
     * The holder switch, refresh and commit happen under the lock. The async store and the event
     * are sent after the lock is released, and the store is forced so it skips the isNewer check
     * in storeUpdate.
     */
    public void publishUpdate(final ServerUpdate update) {
        synchronized (this) {
            this.retryCount = 0;
            Logger.info(TAG, MESSAGES[12]);
            activeState = cachedState;
            this.activeState.refresh();
            this.activeState.commit();
        }

        this.manager.storeUpdateAsync(update, "", null, true);

        try {
            // The event carries the checksum of the snapshot as it is before the new update is
            // processed.
            sender.appendEvent(MESSAGES[11], getElapsedTime(), JsonUtils.toMap(update.toJson()));
        } catch (JSONException e) {
            // A serialization failure is logged and reported but not rethrown; the holder switch
            // and store above have already happened.
            Logger.warningTagged(TAG, MESSAGES[10], e);
            this.config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        }
    }

    /**
     * Refreshes the holder being left, then activates the default. If the default holds a
     * ServerUpdate, it is stored again with its own session and source. A null op fails the
     * instanceof test, so active is non-null whenever it is used below.
     */
    public void revertToDefault() {
        StateSnapshot active = null;
        Operation op = null;
        synchronized (this) {
            activeState.refresh();
            activeState = defaultState;
            active = activeState.getState();
            if (active != null) {
                op = active.getOperation();
            }
        }
        if (op instanceof ServerUpdate) {
            this.manager.storeUpdateAsync((ServerUpdate) op, active.getSessionId(), active.getSourceName(), true);
        }

        sender.appendEvent(MESSAGES[14], getElapsedTime(), (Object) null);
    }

    /**
     * A null map means revert. A map that fails to parse is logged and publishes nothing, so the
     * current state is left as it is.
     */
    public void applyRemoteConfig(final Map<Object, Object> config) {
        //no config, revert
        if (config == null) {
            this.revertToDefault();
            return;
        }

        ServerUpdate update = null;
        try {
            update = ServerUpdate.fromJson(JsonUtils.toJsonObject(config), this.config);
        } catch (JSONException e) {
            Logger.warningTagged(TAG, MESSAGES[7], e);
            this.config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        }
        if (update != null) {
            publishUpdate(update);
        }
    }

    /**
     * A non-forced update that isNewer rejects is only recorded in the active holder, and no
     * handlers run. Otherwise the preprocess chain runs and then ProcessUpdateTask, carrying the
     * update's version.
     */
    synchronized void storeUpdate(ServerUpdate update, String sessionId, String sourceName, boolean force, ProfileSnapshot profile, Set<Long> enabledIds, EvalContext context) {
        StateSnapshot existing = this.activeState.getState();
        StateSnapshot next = new StateSnapshot(this.identifier, sessionId, sourceName, this.config.getRuntimeFactory().currentTime(), update, enabledIds, DeviceInfo.get());

        if (!force && !isNewer(existing, next)) {
            activeState.setState(next);
            return;
        }

        int version = update.getVersion();
        this.runPreprocessors(update, new ProcessUpdateTask(this, version, next, update, profile, enabledIds, context));
    }

    /**
     * Keeps the same names as keys and converts each component to a plain map, the form
     * appendEvent is given.
     */
    private static Map<String, Map<Object, Object>> serializeSnapshots(Map<String, NamedComponent> experiments) throws JSONException {
        Map<String, Map<Object, Object>> result = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, NamedComponent> entry : experiments.entrySet()) {
            result.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return result;
    }

    /**
     * A parsed component of the wrong type raises ClassCastException, which is rethrown as
     * JSONException so callers handle it like any other parse failure.
     */
    private Map<String, NamedComponent> deserializeSnapshots(Map<String, Map<Object, Object>> source) throws JSONException, MissingValueException {
        Map<String, NamedComponent> experiments = new HashMap<String, NamedComponent>();
        try {
            for (Map.Entry<String, Map<Object, Object>> entry : source.entrySet()) {
                experiments.put(entry.getKey(), (NamedComponent) Component.fromJson(JsonUtils.toJsonObject(entry.getValue()), config));
            }
        } catch (ClassCastException e) {
            throw new JSONException(e.getMessage());
        }
        return experiments;
    }

    /**
     * Rebuilds the snapshot from the plain-map form saveSnapshot emits, in the same seven-part
     * argument order. On a parse or missing-value failure, the constructor never returns, so the
     * previous snapshot stays in place.
     */
    private synchronized void restoreSnapshot(Map<Object, Object> state, Map<String, Map<Object, Object>> experimentsByName, Map<String, Map<Object, Object>> overridesByName, Map<String, Long> overrideIds, Set<Long> enabledIds, Set<String> sources, List<Object> eventsBatch) {
        try {
            snapshot = new ConfigSnapshot(StateSnapshot.fromJson(JsonUtils.toJsonObject(state), this.config),
                    deserializeSnapshots(experimentsByName),
                    deserializeSnapshots(overridesByName),
                    overrideIds,
                    enabledIds,
                    sources,
                    EventBatch.listFromJson(JsonUtils.toJsonArray(eventsBatch)));
        } catch (JSONException e) {
            Logger.warningTagged(TAG, MESSAGES[5], e);
            this.config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        } catch (MissingValueException e) {
            Logger.warningTagged(TAG, MESSAGES[6], e);
            this.config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        }
    }

    /**
     * The snapshot is assigned before the event is built, so the checksum from getElapsedTime
     * already reflects the new ids and names.
     */
    private synchronized void saveSnapshot(StateSnapshot update, Map<String, NamedComponent> experiments, Map<String, NamedComponent> overrides, Map<String, Long> overrideIds, Set<Long> enabledIds, Set<String> sources, List<EventBatch> events) {
        this.snapshot = new ConfigSnapshot(update, experiments, overrides, overrideIds, enabledIds, sources, events);

        try {
            sender.appendEvent(MESSAGES[8], getElapsedTime(), JsonUtils.toMap(update.toJson()),
                    serializeSnapshots(experiments),
                    serializeSnapshots(overrides),
                    overrideIds,
                    enabledIds,
                    sources,
                    JsonUtils.toList(EventBatch.listToJson(events)));
        } catch (JSONException e) {
            Logger.warningTagged(TAG, MESSAGES[9], e);
            this.config.getEventLogger().logError(DiagnosticEventType.STORE_FAILURE, e);
        }
    }

    /**
     * Builds a full snapshot from one update. The key provider is loaded before the context is
     * extended, because withKeys reads its keys. The visitors fill the local collections, and
     * cached variations the update did not rebuild are kept in items. Settings, snapshot and
     * listeners are updated last.
     */
    synchronized void processUpdate(final ServerUpdate update, final ProfileSnapshot profile, final StateSnapshot stateSnapshot, final Set<Long> enabledIds, final EvalContext ctx) {
        final List<VariationRecord> items = new ArrayList<VariationRecord>(profile.getItems());
        Map<Long, VariationRecord> cache = profile.getEntries();

        this.keyProvider.load(update.getKeyDefinitions(), ctx);
        final EvalContext context = ctx
                .withKeys(this.keyProvider.getKeys())
                .withTagSets(this.tagSetProvider.getTagSets())
                .withVersion(update.getVersion());

        final Map<String, NamedComponent> experiments = new HashMap<String, NamedComponent>();
        final Map<String, NamedComponent> overrides = new HashMap<String, NamedComponent>();
        final Map<String, Long> overrideIds = new HashMap<String, Long>();
        final Map<Long, VariationRecord> entries = new HashMap<Long, VariationRecord>();
        final Set<Long> enrolledIds = new HashSet<Long>();
        final Set<String> sources = new HashSet<String>();
        final List<EventBatch> events = new ArrayList<EventBatch>();
        final SettingsBuilder settings = SettingsBuilder.create();
        // allMatch treats a null filter list as a match, so a null list leaves this flag false.
        final boolean appOptInDidChange = !allMatch(update.getFilters(), context);

        // Override components are collected only when no ids are already enabled.
        if (enabledIds.isEmpty()) {
            collectOverrides(update, overrides, overrideIds, events, context, this.config);
        }

        Set<String> seen = collectKeys(update, enabledIds, context);

        buildSnapshot(update, cache, entries, experiments, enrolledIds, overrideIds, events, settings, enabledIds, context, this.clientKey, this.userKey, this.config);

        for (ExperimentConfig experimentConfig : update.getExperimentConfigs()) {
            // A batch is added if any audience condition matches, or if every constraint matches
            // and the opt-in flag is false. For example, if the filters failed, only the audience
            // branch can add it.
            if (anyMatch(experimentConfig.getAudienceConditions(), context) || (allMatch(experimentConfig.getConstraintConditions(), context) && !appOptInDidChange)) {
                events.add(experimentConfig.toBatch());
            }
        }

        // Cache entries that buildSnapshot did not put into entries are carried over unchanged
        // into items.
        for (Map.Entry<Long, VariationRecord> entry : cache.entrySet()) {
            if (!entries.containsKey(entry.getKey())) {
                items.add(entry.getValue());
            }
        }

        this.settingsStore.updateSettings(settings.build());
        // The ids enrolled during this pass, not the incoming enabledIds, become the snapshot's id
        // set, and the keys from collectKeys become its name set.
        saveSnapshot(stateSnapshot, experiments, overrides, overrideIds, enrolledIds, seen, events);
        // The -1L argument is passed as given to the ProfileSnapshot constructor.
        notifyChanged(new ProfileSnapshot(entries, items, -1L));

        Logger.verboseTagged(TAG, MESSAGES[15] + seen);
        Logger.infoTagged(TAG, MESSAGES[16]);
    }

    /**
     * A null evaluation counts as no match, and an empty list gives false.
     */
    private static boolean anyMatch(List<RuleCondition> conditions, EvalContext context) {
        for (RuleCondition c : conditions) {
            Boolean match = c.evaluate(context);
            if (match != null && match) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list gives true, and a null evaluation counts as a failure.
     */
    private static boolean allMatch(List<RuleCondition> conditions, EvalContext context) {
        if (conditions == null) {
            return true;
        }
        for (RuleCondition c : conditions) {
            Boolean match = c.evaluate(context);
            if (match == null || !match) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same filter and evaluator instances are given to both the collector and the visitor, so
     * traversal and collection apply identical rules.
     */
    private static Set<String> collectKeys(ServerUpdate update, Set<Long> enabledIds, EvalContext context) {
        KeyCollector collector = new KeyCollector();
        EnabledIdFilter enabledIdFilter = new EnabledIdFilter(enabledIds);
        collector.setEnabledIdFilter(enabledIdFilter);
        RuleEvaluator evaluator = new RuleEvaluator(context);
        collector.setEvalCondition(evaluator);
        KeyCollectingVisitor visitor = new KeyCollectingVisitor(collector);
        visitor.add(enabledIdFilter);
        visitor.add(evaluator);
        update.accept(visitor);

        return collector.getKeys();
    }

    /**
     * Routes the traversal through a user-bucket visitor keyed by clientKey and userKey. It
     * forwards to the audience handler, then to the generator and settings reporter. Evaluator,
     * enabled-id, bucket-range, audience and experiment filters are added to the router in that
     * order.
     */
    private static void buildSnapshot(ServerUpdate update, Map<Long, VariationRecord> cache, Map<Long, VariationRecord> entries, Map<String, NamedComponent> experiments, Set<Long> enrolledIds, Map<String, Long> overrideIds, List<EventBatch> events, SettingsBuilder settings, Set<Long> enabledIds, EvalContext context, String clientKey, String userKey, HookContext hookContext) {
        RuleEvaluator evaluator = new RuleEvaluator(context);
        EnabledIdFilter enabledIdFilter = new EnabledIdFilter(enabledIds);

        SnapshotGenerator generator = new SnapshotGenerator(cache, entries, enrolledIds, experiments, overrideIds, events, hookContext);

        AudienceHandler audienceHandler = new AudienceHandler(null);
        FilteredSettingsCollector reporter = new FilteredSettingsCollector(settings);
        CompositeVisitor forwarder = new CompositeVisitor(audienceHandler, new CompositeVisitor(generator, reporter));
        UserBucketVisitor router = new UserBucketVisitor(clientKey, userKey, forwarder);

        router.add(evaluator);
        router.add(enabledIdFilter);

        BucketRangeFilter bucketRangeFilter = new BucketRangeFilter();
        router.add(bucketRangeFilter);

        AudienceFilter audienceFilter = new AudienceFilter();
        audienceFilter.setBucketFilter(bucketRangeFilter);
        audienceFilter.setEvalCondition(evaluator);
        audienceFilter.setEnabledIdFilter(enabledIdFilter);
        router.add(audienceFilter);

        ExperimentFilter experimentFilter = new ExperimentFilter();
        router.add(experimentFilter);

        // The bucket filter refers back to the router that contains it, so this link can only be
        // set after both objects exist.
        bucketRangeFilter.setUserBucket(router);
        audienceHandler.setEvalCondition(evaluator);
        audienceHandler.setEnabledIdFilter(enabledIdFilter);
        audienceHandler.setAudienceFilter(audienceFilter);

        FilteredSettingsCollector.setEnabled(reporter, audienceFilter);
        generator.setFilter(experimentFilter);
        generator.setAudienceFilter(audienceFilter);

        // Wiring must be complete before this call, because accept drives every visitor at once.
        update.accept(router);
    }

    /**
     * Override components are evaluated against the context and recorded into the maps and event
     * list the caller passes in.
     */
    private static void collectOverrides(ServerUpdate update, Map<String, NamedComponent> overrides, Map<String, Long> overrideIds, List<EventBatch> events, EvalContext context, HookContext hookContext) {
        OverrideCollector recorder = new OverrideCollector(overrides, overrideIds, events, hookContext);

        PassThroughFilter actionFilter = new PassThroughFilter();
        OverrideCollector.setActionFilter(recorder, actionFilter);

        RuleEvaluator evaluator = new RuleEvaluator(context);
        OverrideCollector.setEvaluator(recorder, evaluator);

        OverrideVisitor forwarder = new OverrideVisitor(recorder);
        forwarder.add(evaluator);
        forwarder.add(actionFilter);
        update.accept(forwarder);
    }

    /**
     * True for no existing state, a strictly higher version, an existing operation that is not a
     * ServerUpdate, or a different session id or identifier. For example, existing v3 and next v3
     * with the same session and identifier gives false. The same versions with a different session
     * give true.
     */
    private static boolean isNewer(StateSnapshot existing, StateSnapshot restored) {
        return
                existing == null
                        || restored.getOperation().getVersion() > existing.getOperation().getVersion()
                        || !(existing.getOperation() instanceof ServerUpdate)
                        || !restored.getSessionId().equals(existing.getSessionId())
                        || !restored.getIdentifier().equals(existing.getIdentifier());
    }

    public synchronized void addListener(ProfileChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are notified on the shared thread pool, so they never run on the caller's thread
     * or under this lock's call stack. The event sent here carries only the checksum.
     */
    private synchronized void notifyChanged(ProfileSnapshot profile) {
        this.config.getRuntimeFactory().submit(ExecutorHolder.threadPool, new ListenerNotifyTask(this, profile));

        sender.appendEvent(MESSAGES[17], getElapsedTime());
    }

    /**
     * The reset work is submitted to the same shared pool as listener notification.
     */
    private synchronized void postReset() {
        this.config.getRuntimeFactory().submit(ExecutorHolder.threadPool, new StoreResetTask(this));
    }

    final synchronized boolean hasOverride() {
        return activeState != defaultState;
    }

    /**
     * May return null when the active holder has no state.
     */
    public synchronized StateSnapshot getCurrent() {
        return activeState.getState();
    }

    /**
     * With no snapshot, returns the immutable empty set, so callers must not try to modify the
     * result.
     */
    public synchronized Set<Long> getEnabledIds() {
        if (this.snapshot != null) {
            return this.snapshot.getIds();
        }
        return Collections.emptySet();
    }

    /**
     * Null until one of the snapshot-setting paths has run.
     */
    public synchronized ConfigSnapshot getSnapshot() {
        return this.snapshot;
    }

}
