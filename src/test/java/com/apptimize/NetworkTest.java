/*
 * Tests the network gate and API client that setup() builds, and how FetchCallback counts its
 * reports. setOfflineMode works through the task dispatcher, so drainWorker waits for queued work
 * before checks, and gates built afresh show which setting was stored. With no connection made,
 * fetches end in onError while online and onComplete while offline. warnings() gathers the
 * exception classes logged under ApiClient.TAG with debugMode on.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkTest extends SdkTestCase {

    private static final String URL = "http://localhost/resource";

    /**
     * Offline, fetchConfig ends with onComplete alone and a new gate with no start flag reads
     * isEnabled true, so the setting was stored; online reverses both, with onError and false.
     */
    @Test
    public void offlineModeStopsTheClientAndPersists() throws Exception {
        Apptimize.setup(app, "app-key");

        Apptimize.setOfflineMode(true);
        drainWorker();
        Calls<JSONObject> offline = new Calls<>();
        Apptimize.client.fetchConfig(URL, null, offline);

        assertTrue(Apptimize.networkGate.isOffline());
        assertEquals(List.of("complete"), offline.seen);
        assertTrue(new NetworkGate(app, null, Apptimize.environment).isEnabled());

        Apptimize.setOfflineMode(false);
        drainWorker();
        Calls<JSONObject> online = new Calls<>();
        Apptimize.client.fetchConfig(URL, null, online);

        assertFalse(Apptimize.networkGate.isOffline());
        assertEquals(List.of("error"), online.seen);
        assertFalse(new NetworkGate(app, null, Apptimize.environment).isEnabled());
    }

    /**
     * A non-null start flag wins over the stored offline setting; building the gate with FALSE
     * also leaves a later flagless gate reading isEnabled false.
     */
    @Test
    public void startFlagOverridesTheStoredOfflineSetting() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.setOfflineMode(true);
        drainWorker();

        assertFalse(new NetworkGate(app, Boolean.FALSE, Apptimize.environment).isOffline());
        assertFalse(new NetworkGate(app, null, Apptimize.environment).isEnabled());
        assertTrue(new NetworkGate(app, Boolean.TRUE, Apptimize.environment).isOffline());
    }

    /**
     * With debug on so warnings reach the log, the three fetches each end in onError,
     * requestConnection returns null, and four ProtocolException warnings are logged.
     */
    @Test
    public void clientRefusesEveryRequestBeforeConnecting() {
        Apptimize.setup(app, "app-key");
        Calls<Set<String>> keys = new Calls<>();
        Calls<JSONObject> config = new Calls<>();
        Calls<JSONObject> profile = new Calls<>();
        ShadowLog.clear();
        // debugMode is static, so the finally block resets it even if a call throws, keeping it
        // from leaking into other tests.
        DiagnosticFlags.debugMode = true;
        HttpURLConnection connection;
        try {
            Apptimize.client.fetchVariantKeys(URL, keys);
            Apptimize.client.fetchConfig(URL, "token", config);
            Apptimize.client.fetchProfile(URL, "token", profile);
            connection = Apptimize.client.requestConnection(URL, "{}");
        } finally {
            DiagnosticFlags.debugMode = false;
        }

        assertEquals(List.of("error"), keys.seen);
        assertEquals(List.of("error"), config.seen);
        assertEquals(List.of("error"), profile.seen);
        assertNull(connection);
        assertEquals(List.of(ProtocolException.class, ProtocolException.class, ProtocolException.class,
                ProtocolException.class), warnings());
    }

    /**
     * "resource" has no scheme, so building the URL fails; the callback gets onError and one
     * MalformedURLException is logged.
     */
    @Test
    public void malformedUrlTakesTheErrorPath() {
        Apptimize.setup(app, "app-key");
        Calls<Set<String>> keys = new Calls<>();
        ShadowLog.clear();
        DiagnosticFlags.debugMode = true;
        try {
            Apptimize.client.fetchVariantKeys("resource", keys);
        } finally {
            DiagnosticFlags.debugMode = false;
        }

        assertEquals(List.of("error"), keys.seen);
        assertEquals(List.of(MalformedURLException.class), warnings());
    }

    /**
     * Each report decrements the shared counter and completion runs when it reaches zero. With
     * CONTINUE, a failure counts like tags: 2 → 1 after reportTags, then 0 after reportFailure,
     * and completion runs once. With a null policy, a failure leaves the counter at 1 and
     * completion unrun.
     */
    @Test
    public void fetchCallbackCountsItsReportsDownToCompletion() throws Exception {
        Apptimize.setup(app, "app-key");
        TagSetRegistry tags = registry(Apptimize.manager.getExperimentManager());
        final AtomicInteger completed = new AtomicInteger();
        CompletionCallback completion = new CompletionCallback() {
            @Override
            public void run() {
                completed.incrementAndGet();
            }
        };
        AtomicInteger remaining = new AtomicInteger(2);
        FetchCallback callback = new FetchCallback(new FetchTask(tags), remaining, completion, FailurePolicy.CONTINUE);

        callback.reportTags("hash", Set.of("a", "b"));
        assertEquals(0, completed.get());
        callback.reportFailure("failed");

        assertEquals(1, completed.get());
        assertEquals(0, remaining.get());
        // The tags reported under "hash" show up through getProviders, because the FetchTask
        // writes to the manager's own registry.
        assertEquals(Map.of("hash", Set.of("a", "b")), Apptimize.manager.getExperimentManager().getProviders());

        AtomicInteger strict = new AtomicInteger(1);
        new FetchCallback(new FetchTask(tags), strict, completion, null).reportFailure("failed");
        assertEquals(1, strict.get());
        assertEquals(1, completed.get());
    }

    private static TagSetRegistry registry(ApptimizeExperimentManager experiments) throws Exception {
        // providerRegistry is private, so it is read by reflection to give FetchTask the same
        // registry that getProviders reads.
        Field field = ApptimizeExperimentManager.class.getDeclaredField("providerRegistry");
        field.setAccessible(true);
        return (TagSetRegistry) field.get(experiments);
    }

    // The client logs its warnings untagged, which reach android.util.Log only in debug mode
    private static List<Class<?>> warnings() {
        // Only entries that carry a throwable are counted, in log order.
        List<Class<?>> thrown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ApiClient.TAG)) {
            if (item.throwable != null) {
                thrown.add(item.throwable.getClass());
            }
        }
        return thrown;
    }

    /**
     * Queues a latch callback behind earlier dispatcher work and waits up to 5 s, relying on
     * in-order execution so that queued offline changes have applied when it returns.
     */
    private static void drainWorker() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        TaskDispatcher.enqueue(new CompletionCallback() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Records each callback name in call order, so tests can compare the exact sequence of
     * outcomes.
     */
    private static final class Calls<T> implements HttpCallback<T> {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onError() {
            seen.add("error");
        }

        @Override
        public void onComplete() {
            seen.add("complete");
        }

        @Override
        public void onResponse(T response, HttpURLConnection conn) {
            seen.add("response");
        }

        @Override
        public void onNotModified() {
            seen.add("not modified");
        }
    }
}
