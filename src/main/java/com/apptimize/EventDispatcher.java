/*
 * Turns requests into queued event records and reacts to sent batches, mostly through work posted
 * to the syncer's executor. The public callbacks (start, onSessionKey, dispatch, onBatchSent) only
 * submit tasks. The private handlers they run give each event the current key, the next sequence
 * number and an increasing timestamp in persistEvent before adding it to syncer.queue. The
 * counters these handlers share (sequence, maxTimestamp, batchCount, limitReached and the key
 * pair) are restored from the database by loadState and recounted after each sent batch. Once stop
 * is called, key changes, new events and range events are dropped.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EventDispatcher builds events, persists them to the EventSyncer's queue and handles batches once they were sent.
 */
class EventDispatcher implements SyncState {
    final EventSyncer syncer;
    private final SyncState delegate;

    /**
     * Written under the lock in stop but read by handlers on the executor without that lock, hence
     * volatile.
     */
    private volatile boolean stopped = false;

    private long maxTimestamp = 0; // maximum timestamp given to a persisted event (see adjustTimestamp)
    private long sequence = 0; // increments for every persisted event (see persistEvent)
    private int batchCount = 0; // number of events waiting in the queue
    private boolean limitReached = false; // set once the queue limit has been hit
    /**
     * Holds the latch of a pending loadState; while it is non-null, start will not schedule
     * another load until releaseLatch clears it.
     */
    private AtomicReference<CountDownLatch> pendingLatch = new AtomicReference<>(null);
    /**
     * lastKey is the key stamped on persisted events, and currentKey is the key most recently
     * reported. They differ when updateKey had no queue room for the key-change events, and
     * handleSentBatch retries the switch once space is freed.
     */
    private String lastKey = null;
    private String currentKey = lastKey;
    /**
     * Params of the previous event, compared with the next event's params in recordParams; null
     * until the first event or a restored state.
     */
    private Map<String, Object> lastParams;

    private Handler handler;
    private ApptimizeExperimentManager manager;
    ApiClient client;

    /**
     * Decoded once when the class loads; the entries are used only by index below.
     */
    private static final String[] STRINGS = decodeAll(new String[] { "", "", "", "", "", "", "", "", "" });

    // The dispatcher manages the event sequence number.
    EventDispatcher(final EventSyncer syncer) {
        this.syncer = syncer;
        this.delegate = this;
        // Only schedules ensureHandler on the executor, and only when the service is enabled, so
        // the constructor itself never blocks on the handler latch.
        checkEnabled();
        handler = null;
    }

    // Strings are kept XOR-encoded; each character is decoded with a key picked by its position.
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ keyAt(pos));
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The key repeats every five positions, so position 7 uses the same key as position 2.
     */
    private static int keyAt(int pos) {
        switch (pos % 5) {
            case 0:
                return 112;
            case 1:
                return 109;
            case 2:
                return 125;
            case 3:
                return 37;
            default:
                return 17;
        }
    }

    void attach(ApptimizeExperimentManager manager) {
        this.manager = manager;
    }

    void setClient(ApiClient client) {
        this.client = client;
    }

    // Runs the manager's upload on the syncer's serial executor.
    void scheduleUpload() {
        // attach must have run before this task executes, because manager is dereferenced on the
        // executor thread.
        syncer.executor.execute(new Runnable() {
            @Override
            public void run() {
                manager.uploadPendingEvents();
            }
        });
    }

    // State changed: metrics or events may need sending.
    void notifyChanged() {
        scheduleUpload();
    }

    /**
     * Serializes the actions, snapshot id, metrics, both attribute maps, sequence number, events
     * and active ids into one JSON body and asks the client for a connection. Returns null without
     * contacting the client when any part fails to serialize.
     */
    HttpURLConnection upload(List pendingActions, StateSnapshot snapshot, ProfileSnapshot metrics,
            Map<String, Object> attributes, Map<String, Object> storedAttributes, long sequenceNumber,
            List pendingEvents, ConfigSnapshot activeState) {
        JSONObject body = new JSONObject();
        try {
            body.put("actions", new JSONArray(pendingActions));
            body.putOpt("snapshotId", snapshot.getId());
            body.put("metrics", metrics.toJson());
            body.put("attributes", new JSONObject(attributes));
            body.put("storedAttributes", new JSONObject(storedAttributes));
            body.put("sequenceNumber", sequenceNumber);
            body.put("events", new JSONArray(pendingEvents));
            // putOpt skips null values, so a null snapshot id or a null activeState leaves that
            // key out instead of writing null.
            body.putOpt("ids", activeState == null ? null : new JSONArray(activeState.getIds()));
        } catch (JSONException e) {
            Logger.warning(EventSyncer.TAG, STRINGS[1], e);
            return null;
        }
        return client.requestConnection(STRINGS[8], body.toString());
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        syncer.queue.cancel();
    }

    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    public void start() {
        // The latch is created first and published only if no other latch is pending, so
        // concurrent start calls schedule loadState once.
        final CountDownLatch latch = new CountDownLatch(1);
        if (pendingLatch.compareAndSet(null, latch)) {
            syncer.executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadState();
                    latch.countDown();
                }
            });
        }
    }

    @Override
    public void releaseLatch() {
        // Clearing the reference lets the next start schedule a load again, and counting down a
        // latch the load task already released has no further effect.
        CountDownLatch latch = pendingLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onSessionKey(final String key) {
        syncer.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateKey(key);
            }
        });
    }

    @Override
    public void dispatch(final Request<?, ?> event, final DispatchMode mode) {
        syncer.executor.execute(new Runnable() {
            @Override
            public void run() {
                handleEvent(event, mode);
            }
        });
    }

    @Override
    public void onBatchSent(final List<JSONObject> events, final HttpURLConnection conn) {
        syncer.executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSentBatch(events, conn);
            }
        });
    }

    private void checkEnabled() {
        if (syncer.config.getController().isServiceEnabled()) {
            syncer.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ensureHandler();
                }
            });
        }
    }

    private void loadState() {
        // StrictMode is relaxed only around the database read and is restored in the finally
        // block, even when reading fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final QueueTransaction t = new QueueTransaction(syncer.databaseProvider.getDatabase());
            try {
                final JSONObject state = t.readState();
                // The row count comes from the same transaction as the stored state, so batchCount
                // matches what that state was read alongside.
                final int dbBatchCount = t.count();
                try {
                    t.commit();

                    // Without stored state every counter keeps its initial value, so numbering
                    // starts at sequence 1 and lastKey stays null.
                    if (state != null) {
                        sequence = EventRecord.readSequence(state);
                        maxTimestamp = EventRecord.readTimestamp(state);
                        // Stored as an unmodifiable copy, so later changes to the parsed map
                        // cannot alter the baseline used by recordParams.
                        lastParams = Collections.unmodifiableMap(new HashMap<>(EventRecord.readParams(state)));
                        batchCount = dbBatchCount;

                        // Restore the last-used key.
                        lastKey = EventRecord.readKey(state);
                        currentKey = lastKey;
                    }
                } catch (JSONException e) {
                    throw e;
                }
            } catch (JSONException e) {
                // Malformed state is only logged; the fields keep whatever values were assigned
                // before the failure.
                Logger.errorTagged(EventSyncer.TAG, STRINGS[0], e);
            } finally {
                t.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Records the new key and, if it differs from the last one, persists the key change events.
     */
    private void updateKey(String newKey) {
        if (stopped) {
            return;
        }

        // currentKey is updated before the space check, so a key change refused here stays visible
        // to handleSentBatch, which retries it.
        currentKey = newKey;
        // canSend(2) reserves room for both the end and the start event, so the pair is persisted
        // together or not at all.
        if (!DeviceInfo.safeEquals(lastKey, newKey) && canSend(2)) {
            KeyEndEventBuilder endEvent = KeyEndEvent.builder();
            endEvent.setNewKey(newKey);
            syncer.stampTimes(endEvent);
            // persistEvent stamps the end event with the old lastKey; lastKey is switched only
            // afterwards, so the start event carries the new key.
            persistEvent(endEvent);

            String oldKey = lastKey;
            lastKey = newKey;

            KeyStartEventBuilder startEvent = KeyStartEvent.builder();
            startEvent.setOldKey(oldKey);
            syncer.stampTimes(startEvent);
            persistEvent(startEvent);
        }
    }

    private void handleEvent(Request<?, ?> event, DispatchMode mode) {
        syncer.config.getController().requireService();
        if (stopped) return;

        // Params are tracked even for events the limit later drops, so the next comparison is
        // always against this event.
        recordParams(event);

        if (!canSend(2)) {
            return;
        }

        // Runs before persistEvent, so a range event for a lagging clock is queued ahead of the
        // event it describes and maxTimestamp is lowered first.
        checkClockSkew(event);

        persistEvent(event);

        if (mode == DispatchMode.IMMEDIATE) {
            // Nudge the queue
            syncer.queue.flush();
        }

        try {
            // A serialization failure here is only logged; by this point the event is already in
            // the queue.
            syncer.historyBuffer.enqueue(event.build().toJson());
        } catch (JSONException e) {
            Logger.warning(EventSyncer.TAG, STRINGS[1], e);
        }
    }

    /**
     * Assigns the key, sequence number and timestamp to the event and adds it to the queue.
     */
    private void persistEvent(Request<?, ?> event) {
        // Numbering continues from the stored sequence, so after a restored sequence of 41 the
        // next event gets 42. Timestamp adjustment comes after numbering and before build, so the
        // record holds the final values.
        event.setKey(lastKey);
        event.setSequence(sequence + 1);

        sequence += 1;

        adjustTimestamp(event);

        EventRecord record = event.build();
        syncer.queue.add(record);
        // batchCount counts queued events locally between batches; handleSentBatch replaces it
        // with counts taken from the database and the queue.
        batchCount++;
    }

    /**
     * A params mismatch is only logged, and EXEMPT events skip the log; lastParams is replaced
     * with each event's params either way.
     */
    private void recordParams(Request<?, ?> event) {
        syncer.config.getController().requireService();

        final Map<String, Object> params = event.getParams();

        // Check for the change of parameters from one event to the next.
        if (lastParams != null && !ValueComparator.mapsEqual(params, lastParams) && event.getState() != RequestState.EXEMPT) {
            Logger.errorLocal(EventSyncer.TAG, STRINGS[2]);
        }

        lastParams = params;
    }

    /**
     * Returns whether events can be enqueued assuming the given number of spots. Persists a limit event the first
     * time the limit is reached.
     */
    private boolean canSend(int requiredSpace) {
        // The ceiling is 1000 queued events: with batchCount 999, canSend(2) needs 1001 and fails.
        // The limit event itself is persisted without a space check, which brings batchCount to
        // 1000. From then on every call returns false until handleSentBatch clears limitReached
        // when the queue is empty.
        if (limitReached || batchCount + requiredSpace > 1000) {
            if (!limitReached) {
                LimitEventBuilder limitEvent = LimitEvent.builder();
                syncer.stampTimes(limitEvent);
                limitEvent.setCount(batchCount);
                persistEvent(limitEvent);
                limitReached = true;
            }

            // No room left
            return false;
        }

        return true;
    }

    private void checkClockSkew(Request<?, ?> event) {
        // Check the clock skew.
        if (event.getTimestamp() <= maxTimestamp - 60000L) {
            // An event at least 60 seconds older than the newest persisted timestamp triggers a
            // range event: with maxTimestamp 100000, an event stamped 40000 qualifies and one
            // stamped 40001 does not.
            sendRange(event.getTimestamp(), event.getEndTimestamp());
        }
    }

    /**
     * Keeps persisted timestamps strictly increasing. With maxTimestamp 1000, an event at 1500
     * keeps 1500 and raises the maximum, while an event at 900 or 1000 is moved to 1001.
     */
    private void adjustTimestamp(Request<?, ?> event) {
        // Adjust timestamp for uniqueness and clock skew
        if (event.getTimestamp() > maxTimestamp) {
            event.setTimestamp(event.getTimestamp());
            maxTimestamp = event.getTimestamp();
            if (!DebugFlags.enabled) {
                return;
            }
        }
        event.setTimestamp(maxTimestamp + 1);
        maxTimestamp += 1;
    }

    /**
     * Persists a range event for an event whose timestamp lies too far behind the latest one.
     */
    private void sendRange(long start, long end) {
        if (stopped) return;

        RangeEventBuilder rangeEvent = RangeEvent.builder();
        syncer.stampTimes(rangeEvent);

        rangeEvent.setStart(start);
        rangeEvent.setEnd(end);
        rangeEvent.setOffset(syncer.timeOffset);
        // The range runs from one past the old maximum back to the lagging start. maxTimestamp is
        // lowered to start - 1 before the range event is persisted, so adjustTimestamp measures
        // the range event against that lower value.
        rangeEvent.setRangeFrom(maxTimestamp + 1).setRangeTo(start);
        maxTimestamp = start - 1;
        persistEvent(rangeEvent);
    }

    /**
     * Handles a batch that has been sent: updates the queue, records a batch event and recalculates the counts.
     */
    public void handleSentBatch(List<JSONObject> events, HttpURLConnection conn) {
        boolean debug = DebugFlags.enabled;

        syncer.config.getController().requireService();

        // An empty batch returns before any database work; buildBatchEvent relies on this because
        // it reads the first and last elements.
        if (events.size() == 0)
            return;

        // Saved so that a failed transaction can put limitReached back, since the steps below may
        // clear or set it.
        boolean prevLimitReached = limitReached;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            QueueTransaction trans = new QueueTransaction(syncer.databaseProvider.getDatabase());

            boolean success = false;
            // Holding the queue's monitor keeps markSent, the recount from trans.count() plus
            // queue.size(), and apply together against other code that synchronizes on the queue.
            synchronized (syncer.queue) {
                try {
                    trans.markSent(events);

                    // Compute current size
                    batchCount = trans.count() + syncer.queue.size();

                    // Only a fully drained queue lifts the limit; a partial drain keeps events
                    // blocked until a later batch empties it.
                    if (batchCount == 0) {
                        limitReached = false;
                    }

                    // The batch event needs one free slot and is skipped while the limit is still
                    // in force.
                    if (canSend(1)) {
                        persistEvent(buildBatchEvent(events, conn));
                    }

                    // Check for change to key, chase it down immediately
                    if (!DeviceInfo.safeEquals(currentKey, lastKey))
                        updateKey(currentKey);

                    // A key switch refused earlier has been retried just above, now that sent
                    // events no longer count. The queue's changes go into this same transaction,
                    // so they are committed together with markSent.
                    syncer.queue.apply(trans);

                    trans.commit();
                    success = true;

                } finally {
                    // end runs whether or not the commit happened, and afterwards batchCount is
                    // recounted from syncer.countPending in every case.
                    trans.end();

                    if (success) {
                        // Success - nudge the batch queue
                        syncer.queue.onBatchComplete();
                        if (debug) {
                            limitReached = prevLimitReached;
                        }
                    } else {
                        // Failure - restore the previous state
                        limitReached = prevLimitReached;
                    }

                    // Recalculate counts
                    batchCount = syncer.countPending();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private Request<?, ?> buildBatchEvent(List<JSONObject> events, HttpURLConnection conn) {
        syncer.config.getController().requireService();
        // oldest and latest stay -1 when either end's sequence cannot be read, and
        // serverReceivedTime stays -1 when the header is missing or unparsable; the batch event is
        // built in every case.
        long oldest = -1;
        long latest = -1;

        try {
            oldest = EventRecord.readSequence(events.get(0));
            latest = EventRecord.readSequence(events.get(events.size() - 1));
        } catch (JSONException e) {
            Logger.errorTagged(EventSyncer.TAG, STRINGS[3], e);
        }

        long serverReceivedTime = -1;
        // conn must be non-null; a response header supplies the server-side receive time.
        String dateStr = conn.getHeaderField(STRINGS[6]);
        if (dateStr != null) {
            try {
                // SimpleDateFormat is not thread-safe, so a new one is made each time.
                serverReceivedTime = new SimpleDateFormat(STRINGS[4]).parse(dateStr).getTime();
            } catch (ParseException e) {
                Logger.error(EventSyncer.TAG, STRINGS[5] + dateStr, e);
                if (DebugFlags.enabled) {
                    Logger.info(EventSyncer.TAG, STRINGS[7]);
                }
            }
        } else {
            Logger.info(EventSyncer.TAG, STRINGS[7]);
        }
        BatchEventBuilder batch = BatchEvent.builder();
        syncer.stampTimes(batch);
        return batch.setServerTime(serverReceivedTime).setOldest(oldest).setLatest(latest);
    }

    private void ensureHandler() {
        // Runs on the executor. The DispatcherThread is created only once, then each call posts a
        // HandlerReadyTask and blocks until the latch handed to it is counted down; an interrupt
        // simply ends the wait.
        if (EventSyncer.useHandlerThread) {
            if (handler == null) {
                DispatcherThread t = new DispatcherThread(this);
                t.start();

                handler = new Handler(t.looper());
            }
            CountDownLatch latch = new CountDownLatch(1);
            handler.post(new HandlerReadyTask(this, latch));
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
