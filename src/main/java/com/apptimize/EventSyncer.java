/*
 * Turns analytics calls into timestamped requests and hands them to a sync state for dispatch. It
 * also counts and reads pending events from the queue and the database. Each send method builds a
 * request and passes it to sendRequest. sendRequest drops the request once the state is stopped.
 * Otherwise it stamps the clock's epoch and monotonic time, the fixed offset and the user id, then
 * routes the request through onRequestDone to the state's dispatch. processRequest follows the
 * same route but keeps the times already on the request. Except start and stop, every method that
 * uses the state synchronizes on this instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class EventSyncer {
    final EventHistoryBuffer historyBuffer;
    final DatabaseProvider databaseProvider;
    final EventQueue queue;
    final Executor executor;

    private final AttributeStore attributeStore;
    public static boolean useHandlerThread;

    static final String TAG = EventSyncer.class.getSimpleName();

    /**
     * Computed when the class loads. Indexes 2 and 0 name the two methods added to the dispatcher,
     * 1 is the error logged when that fails, and 3 is the debug message in sendRecords.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    final HookContext config;


    /**
     * Set by onRequestDone from the request it just handled. It is true only when that request's
     * state is RETRY.
     */
    private boolean retryPending = false;
    /**
     * Epoch time minus monotonic time, taken once at construction and attached to every request,
     * so epoch time is roughly monotonic time plus this value. For example, epoch 1,000,000 and
     * monotonic 4,000 give an offset of 996,000.
     */
    final long timeOffset;
    RequestDispatcher dispatcher;
    private SyncState syncState;

    public EventSyncer(DatabaseProvider databaseProvider, AttributeStore attributeStore,
                       EventHistoryBuffer historyBuffer, Registrar registrar, HookContext config,
                       EventQueue queue, Executor executor) {
        this.databaseProvider = databaseProvider;
        this.attributeStore = attributeStore;
        this.historyBuffer = historyBuffer;
        this.config = config;
        this.queue = queue;
        this.executor = executor;
        timeOffset = this.config.getClock().currentEpochTime() - this.config.getClock().currentMonotonicTime();

        try {
            // If a method lookup fails, the error is only logged, dispatcher stays null and
            // construction continues.
            this.dispatcher = new MethodProxyBuilder(this)
                    .addMethod(strings[2], EventSyncer.class.getDeclaredMethod("", Request.class, DispatchMode.class))
                    .addMethod(strings[0], EventSyncer.class.getDeclaredMethod("", String.class))
                    .build(config.getController());
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(TAG, strings[1], e);
        }

        // The state is created before registering, so any call that reaches this object through
        // the registrar finds it set.
        syncState = createState();

        registrar.register(this);
    }

    /** Decodes an obfuscated string literal. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public synchronized void handleEvent(String key) {
        syncState.onSessionKey(key);
    }

    public synchronized void flush() {
        syncState.stop();
    }

    /**
     * Unlike handleEvent and flush, start and stop call the state without locking this instance.
     */
    public void start() {
        syncState.start();
    }

    /**
     * This releases the state's latch rather than stopping the state. flush is the method that
     * calls stop on the state.
     */
    public void stop() {
        syncState.releaseLatch();
    }

    /**
     * The retry flag is updated before dispatch, so sendRecords sees the state of the most recent
     * request routed here.
     */
    protected synchronized void onRequestDone(Request<?, ?> request, DispatchMode mode) {
        retryPending = (request.getState() == RequestState.RETRY);
        dispatch(request, mode);
    }

    protected synchronized void trackWithParams(String event, EventType eventType, Map<String, Object> eventParams) {
        // Tracked events go out with PRIORITY, while custom events below use NORMAL.
        sendRequest(TrackEventRequest.create().setName(event).setEventType(eventType).setParams(eventParams), DispatchMode.PRIORITY);
    }

    protected synchronized void sendEvent(String event, Map<String, Object> eventParams) {
        sendRequest(CustomEventRequest.create().setName(event).setParams(eventParams), DispatchMode.NORMAL);
    }

    protected synchronized void sendItem(EventItem item) {
        sendRequest(UserRequest.create().setItemId(item.getId()).setItem(item), DispatchMode.PRIORITY);
    }

    protected synchronized void sendNoop() {
        sendRequest(NoopRequest.create(), DispatchMode.NORMAL);
    }

    protected synchronized void sendHeartbeat() {
        sendRequest(HeartbeatRequest.create(), DispatchMode.PRIORITY);
    }

    protected synchronized void sendBatch(int startId, Set<Long> unconvertedIds, List<EventItem> events) {
        sendRequest(BatchRequest.create().setStartId(startId).setUnconvertedIds(unconvertedIds).setEvents(events), DispatchMode.PRIORITY);
    }

    protected synchronized void sendIds(Set<Long> unconvertedIds, List<EventItem> associations) {
        // The user id set here is set again from the same store by attachUserId when the request
        // passes through sendRequest.
        sendRequest(IdsRequest.create().setIds(unconvertedIds).setItems(associations).setUserId(attributeStore.getUserId(config)), DispatchMode.PRIORITY);
    }

    protected synchronized void sendRecords(List<EventRecord> records) {
        if (retryPending) {
            Logger.debug(TAG, strings[3]);
            if (!DebugFlags.enabled) return;
        }

        sendRequest(RecordsRequest.create().setRecords(records), DispatchMode.NORMAL);
    }

    protected synchronized void onRecordsAdded(List<EventRecord> records) {

    }

    /**
     * Used for requests that already carry times. Their stored epoch and monotonic times are
     * reapplied with the current offset and user id, instead of reading the clock.
     */
    protected synchronized void processRequest(Request<?, ?> request, DispatchMode mode) {
        if (syncState.isStopped()) return;

        applyTimes(request, request.getEpochTime(), request.getMonotonicTime());

        onRequestDone(request, mode);
    }

    /* Flushes the queue and reads all pending events from the store. */
    protected synchronized List<JSONObject> getPendingEvents() {
        config.getController().requireService();
        // Moving queued items into the store first means the read below includes them.
        queue.flushToStore();
        List<JSONObject> list = new ArrayList<>();
        // The database work runs with StrictMode disk writes allowed. The previous policy is
        // restored in the finally block even if the transaction throws.
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Transaction t = databaseProvider.getDatabase().beginTransaction();
            try {
                list = t.getAll();
                t.commit();
            } finally {
                // end runs even when getAll or commit throws, so the transaction is always closed.
                t.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
        return list;
    }

    /**
     * Returns whether there are any events pending to be sent.
     */
    protected synchronized boolean hasPendingEvents() {
        // Returns false without touching the database before the controller has started, so
        // countPending and its requireService check are reached only after start.
        if (!config.getController().isStarted()) return false;
        return countPending() != 0;
    }

    /**
     * Returns the number of pending events in the store and the queue
     */
    protected synchronized int countPending() {
        this.config.getController().requireService();
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        int count;
        try {
            Transaction t = databaseProvider.getDatabase().beginTransaction();
            try {
                count = t.count();
                t.commit();
            } finally {
                t.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
        // Stored rows plus items still in the queue. The queue is not flushed first, so both are
        // counted; for example, 5 rows and 2 queued give 7.
        return count + queue.size();
    }

    protected synchronized void onBatchSent(List<JSONObject> batches, HttpURLConnection connection) {
        syncState.onBatchSent(batches, connection);
    }

    private synchronized void dispatch(Request<?, ?> request, DispatchMode mode) {
        syncState.dispatch(request, mode);
    }

    private synchronized void sendRequest(Request<?, ?> request, DispatchMode mode) {
        // Requests made after the state has stopped are discarded without stamping or dispatch.
        if (syncState.isStopped()) return;

        stampTimes(request);
        onRequestDone(request, mode);
    }

    synchronized void stampTimes(Request<?, ?> request) {
        applyTimes(request, config.getClock().currentEpochTime(), config.getClock().currentMonotonicTime());
    }

    /**
     * Shared by fresh requests, which pass clock times, and by processRequest, which passes the
     * request's own times.
     */
    private synchronized void applyTimes(Request<?, ?> target, long epochTime, long monotonicTime) {
        setTimes(target, epochTime, monotonicTime);
        attachUserId(target);
    }

    private synchronized void attachUserId(Request<?, ?> target) {
        target.setUserId(attributeStore.getUserId(config));
    }

    /**
     * The offset is always the constructor's value and is never recomputed per request.
     */
    private synchronized void setTimes(Request<?, ?> target, long epochTime, long monotonicTime) {
        target.setEpochTime(epochTime);
        target.setMonotonicTime(monotonicTime);
        target.setTimeOffset(timeOffset);
    }

    /**
     * Every EventSyncer uses an EventDispatcher as its state.
     */
    private SyncState createState() {
        return new EventDispatcher(this);
    }
}
