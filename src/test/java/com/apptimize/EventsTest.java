/*
 * Tests how tracked events travel from the public track calls, through the event syncer's
 * executor, into the SQLite-backed pending queue. It also checks what that queue holds after
 * setupAgain, after refused and accepted uploads, at the row cap, after user-id changes and after
 * requests without parameters. Each test sets up with an app key and takes the current manager's
 * eventSyncer. It then calls drain before reading getPendingEvents, so the work queued before the
 * read has run. The helpers named and typed filter rows by their "name" or "type" field, and
 * Robolectric's ShadowLog shows which exceptions were logged under a tag.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EventsTest extends SdkTestCase {

    @Before
    public void logUntaggedMessages() {
        // DiagnosticFlags.debugMode is a static field, so it is switched on before every test and
        // reset afterwards; without the After method it would stay on for later tests in the same
        // JVM.
        DiagnosticFlags.debugMode = true;
    }

    @After
    public void stopLoggingUntaggedMessages() {
        DiagnosticFlags.debugMode = false;
    }

    @Test
    public void trackedEventsAndMetricsAreStoredAsTheyComeWithIncreasingSequenceAndOutliveSetupAgain() throws Exception {
        Apptimize.setup(app, "app-key");
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;

        Apptimize.track("signup");
        Apptimize.track("price", 2.5);
        Apptimize.incrementMetric("clicks", 3);
        // Waits for the TaskDispatcher queue first and then the syncer's executor, in that order,
        // so that anything the worker hands on to the syncer has been queued before the syncer is
        // drained.
        drainWorker();
        drain(syncer);

        SqliteStore store = syncer.databaseProvider.getDatabase();
        // readAll reads the stored rows straight from the readable database. named keeps only the
        // three tracked names, in stored order, and drops any rows the library queued on its own.
        List<JSONObject> rows = named(store.readAll(store.getReadableDatabase()), "signup", "price", "clicks");
        assertEquals(3, rows.size());
        assertEquals("signup", rows.get(0).getString("name"));
        // Both numeric calls store their value under the empty-string key of "params";
        // incrementMetric's 3 comes back as the double 3.0.
        assertEquals(2.5, rows.get(1).getJSONObject("params").getDouble(""), 0);
        assertEquals(3.0, rows.get(2).getJSONObject("params").getDouble(""), 0);
        // Each row must have a strictly larger sequence and timestamp than the row before it;
        // starting at i = 1 compares each adjacent pair once, so the rows are in call order.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i).getLong("sequence") > rows.get(i - 1).getLong("sequence"));
            assertTrue(rows.get(i).getLong("timestamp") > rows.get(i - 1).getLong("timestamp"));
        }
        assertTrue(rows.stream().allMatch(row -> "CUSTOM".equals(row.optString("eventType"))));

        // shutdown followed by setupAgain builds a new manager and syncer, and the new syncer must
        // read the same three rows back, compared as JSON text.
        Apptimize.shutdown();
        Apptimize.setupAgain();
        EventSyncer next = Apptimize.manager.getExperimentManager().eventSyncer;
        assertEquals(rows.toString(), named(next.getPendingEvents(), "signup", "price", "clicks").toString());
    }

    @Test
    public void libraryEventAfterSetupAgainReachesTheNewManagersQueue() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.setupAgain();
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;

        // The diagnostic logger is reached through the environment rather than the manager, yet
        // its HANG event must land in the queue of the syncer created by setupAgain.
        Apptimize.environment.getEventLogger().log(DiagnosticEventType.HANG);
        drain(syncer);
        assertEquals(1, named(syncer.getPendingEvents(), "HANG").size());
    }

    @Test
    public void refusedUploadKeepsEventsQueuedForANewSyncerOverTheSameDatabase() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        EventSyncer syncer = experiments.eventSyncer;

        Apptimize.track("before");
        drain(syncer);
        // No MalformedURLException has been logged under ApiClient.TAG yet, so the first upload
        // attempt was not refused.
        assertFalse(uploadRefused());

        // Stores an update whose actions hold one empty object; after it, the next upload attempt
        // logs a MalformedURLException, which uploadRefused detects.
        experiments.storeUpdate(ServerUpdate.fromJson(
                new JSONObject("{\"version\": 1, \"actions\": [{}]}"), Apptimize.environment), "s", "src", true);
        Apptimize.track("signup");
        drain(syncer);
        assertTrue(uploadRefused());

        // Shutting the manager down, then flushing and draining, leaves the events on disk; stored
        // is the list that a syncer built later must find first.
        experiments.shutdown();
        syncer.flush();
        drain(syncer);
        List<JSONObject> stored = syncer.getPendingEvents();

        // A second syncer built by hand over a fresh LazyDatabaseProvider of the EVENTS type, with
        // its own single-thread executor, and started before it tracks anything.
        DatabaseProvider database = new LazyDatabaseProvider(app, DatabaseType.EVENTS, ExecutorHolder.threadPool);
        EventSyncer restarted = new EventSyncer(database, new AttributeStore(), new EventHistoryBuffer(), new Registrar(),
                Apptimize.environment, new EventQueue(database), Executors.newSingleThreadExecutor());
        restarted.start();
        restarted.trackWithParams("after", EventType.CUSTOM, new HashMap<String, Object>());
        drain(restarted);

        List<JSONObject> rows = restarted.getPendingEvents();
        assertEquals(2, named(stored, "before", "signup").size());
        // The restarted queue must begin with exactly the stored rows, followed by the new event,
        // whose sequence continues the old numbering: if the last stored sequence is n, "after"
        // has n + 1.
        assertEquals(stored.toString(), rows.subList(0, stored.size()).toString());
        assertEquals("after", rows.get(stored.size()).getString("name"));
        assertEquals(stored.get(stored.size() - 1).getLong("sequence") + 1, rows.get(stored.size()).getLong("sequence"));
    }

    @Test
    public void acceptedUploadDeletesSentRowsAndQueuesOneBatchEvent() throws Exception {
        Apptimize.setup(app, "app-key");
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;
        Apptimize.track("signup");
        Apptimize.track("purchase");
        drain(syncer);
        List<JSONObject> sent = syncer.getPendingEvents();

        // Calls the upload-success callback directly with a stub connection. Only getHeaderField
        // feeds the result: its value does not parse, so the BatchEvent's serverTime is -1 and a
        // ParseException is logged under EventSyncer.TAG. The other overrides are empty because
        // HttpURLConnection is abstract.
        syncer.onBatchSent(sent, new HttpURLConnection(null) {
            @Override
            public String getHeaderField(String name) {
                return "Tue, 15 Nov 1994 08:12:31 GMT";
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        });
        drain(syncer);

        List<JSONObject> left = syncer.getPendingEvents();
        // The sent rows are deleted and replaced by one BatchEvent row, whose oldest and latest
        // fields hold the first and last sent sequence numbers.
        assertTrue(named(left, "signup", "purchase").isEmpty());
        List<JSONObject> batches = typed(left, "BatchEvent");
        assertEquals(1, batches.size());
        JSONObject batch = batches.get(0);
        assertEquals(sent.get(0).getLong("sequence"), batch.getLong("oldest"));
        assertEquals(sent.get(sent.size() - 1).getLong("sequence"), batch.getLong("latest"));
        assertEquals(-1, batch.getLong("serverTime"));
        assertTrue(ShadowLog.getLogsForTag(EventSyncer.TAG).stream()
                .anyMatch(item -> item.throwable instanceof ParseException));
    }

    @Test
    public void queueStopsAtAThousandRowsWithOneLimitEvent() throws Exception {
        Apptimize.setup(app, "app-key");
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;
        // Tracks 1005 events, but the queue stops at 1000 rows. The last row, at index 999, is the
        // single LimitEvent, and its count field is 999, so 999 earlier rows plus the limit row
        // make 1000 and the remaining tracks are not stored.
        for (int i = 0; i < 1005; i++) {
            Apptimize.track("e" + i);
        }
        drain(syncer);

        List<JSONObject> rows = syncer.getPendingEvents();
        assertEquals(1000, rows.size());
        List<JSONObject> limits = typed(rows, "LimitEvent");
        assertEquals(1, limits.size());
        assertEquals(999, limits.get(0).getInt("count"));
        assertEquals(rows.get(999).toString(), limits.get(0).toString());
    }

    @Test
    public void newUserQueuesKeyEventsOnceAndLaterEventsCarryTheKey() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        // Setting the same id twice must still queue only one KeyEndEvent (with a null key) and
        // one KeyStartEvent for "user-1", so the repeated call adds nothing.
        experiments.setUserId("user-1");
        experiments.setUserId("user-1");
        Apptimize.track("signup");
        drain(experiments.eventSyncer);

        List<JSONObject> rows = experiments.eventSyncer.getPendingEvents();
        List<JSONObject> ends = typed(rows, "KeyEndEvent");
        List<JSONObject> starts = typed(rows, "KeyStartEvent");
        assertEquals(1, ends.size());
        assertEquals(1, starts.size());
        assertTrue(ends.get(0).isNull("key"));
        assertEquals("user-1", starts.get(0).getString("key"));
        JSONObject signup = named(rows, "signup").get(0);
        assertEquals("user-1", signup.getString("key"));
        assertEquals("user-1", signup.getString("userId"));
    }

    @Test
    public void requestsWithoutParamsStillQueueAfterATrackedEvent() throws Exception {
        Apptimize.setup(app, "app-key");
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;
        Apptimize.track("signup");
        // Both requests get an empty id set and an empty item list, and sendBatch gets a start id
        // of -1. Each must still queue a row after the signup event: one with startId -1, and one
        // with unconvertedIds but no startId.
        syncer.sendBatch(-1, new HashSet<Long>(), new ArrayList<EventItem>());
        syncer.sendIds(new HashSet<Long>(), new ArrayList<EventItem>());
        drain(syncer);

        List<JSONObject> rows = syncer.getPendingEvents();
        // later holds the rows after the first signup row, so rows queued before the tracked event
        // cannot satisfy the checks.
        List<JSONObject> later = rows.subList(rows.indexOf(named(rows, "signup").get(0)) + 1, rows.size());
        assertTrue(later.stream().anyMatch(row -> row.optInt("startId") == -1));
        assertTrue(later.stream().anyMatch(row -> row.has("unconvertedIds") && !row.has("startId")));
    }

    private static boolean uploadRefused() {
        // True once any log under ApiClient.TAG carries a MalformedURLException; the log persists,
        // so once true it stays true for the rest of the test.
        return ShadowLog.getLogsForTag(ApiClient.TAG).stream()
                .anyMatch(item -> item.throwable instanceof MalformedURLException);
    }

    private static List<JSONObject> named(List<JSONObject> rows, String... names) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            // optString returns "" for a row without "name", so such rows are kept only if an
            // empty name is asked for.
            if (List.of(names).contains(row.optString("name"))) {
                found.add(row);
            }
        }
        return found;
    }

    private static List<JSONObject> typed(List<JSONObject> rows, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            // As in named, a row without a "type" field reads as "", so it matches only an empty
            // type.
            if (type.equals(row.optString("type"))) {
                found.add(row);
            }
        }
        return found;
    }

    private static void drainWorker() throws InterruptedException {
        // Enqueues a callback that counts the latch down and returns once it has run; the
        // assertion fails the test if that takes more than 2 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.enqueue(new CompletionCallback() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    private static void drain(EventSyncer syncer) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Posts a countdown to the syncer's executor and waits up to 5 seconds. On a single-thread
        // executor, such as the one built for the restarted syncer, it runs only after every task
        // posted earlier.
        syncer.executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
