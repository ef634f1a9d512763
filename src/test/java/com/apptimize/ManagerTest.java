/*
 * Tests the public Apptimize calls against the manager that setup() builds. It covers code-block
 * tests and forced variations, dynamic variables, user id and custom attributes, listeners,
 * metadata-derived info, persisted variant overrides, waiting for an update, property parsing,
 * re-setup and shutdown, and behaviour while disabled or before setup. Experiment data comes from
 * ExperimentsTest.update. Where writes happen on a worker, a latch task is queued behind them so
 * the assertions run after those writes.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ManagerTest extends SdkTestCase {

    /**
     * A code-block test that records which method ran; greenButton and broken are the variations
     * that runTest picks by the name given to forceVariation, and broken throws.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void greenButton() {
            ran.add("greenButton");
        }

        public void broken() {
            throw new IllegalStateException("variant failed");
        }
    }

    /**
     * Checks that runTest runs baseline without an override and the forced method when it exists.
     * A name with no method falls back to baseline, and the exception a variation throws reaches
     * the caller with its message unchanged.
     */
    @Test
    public void codeBlockTestRunsBaselineOrTheForcedVariation() {
        Apptimize.setup(app, "app-key");
        Checkout test = new Checkout();

        Apptimize.runTest("checkout", test);
        Apptimize.forceVariation("checkout", "greenButton");
        Apptimize.runTest("checkout", test);
        Apptimize.forceVariation("checkout", "missing");
        Apptimize.runTest("checkout", test);

        assertEquals(List.of("baseline", "greenButton", "baseline"), test.ran);
        Apptimize.forceVariation("checkout", "broken");
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> Apptimize.runTest("checkout", test));
        assertEquals("variant failed", thrown.getMessage());
    }

    /**
     * Unknown variables return the defaults passed in, getVariableValue falls back to the
     * variable's own default of 5, and setVariableValue reaches the registry only after the
     * dispatcher's queued work runs.
     */
    @Test
    public void dynamicVariablesGiveDefaultsAndSetValuesGoToTheRegistry() throws Exception {
        Apptimize.setup(app, "app-key");

        assertEquals(7, Apptimize.getInteger("count", 7));
        assertEquals("plain", Apptimize.getString("label", "plain"));
        assertEquals(1.5, Apptimize.getDouble("ratio", 1.5), 0);
        assertFalse(Apptimize.isFeatureFlagOn("newFlow"));
        assertEquals(Integer.valueOf(5), Apptimize.manager.getVariableValue(ApptimizeVar.createInteger("count", 5)));

        Apptimize.setVariableValue(ApptimizeVar.createInteger("count", 5), 9);
        final CountDownLatch drained = new CountDownLatch(1);
        // Queued after setVariableValue's work; the test relies on the dispatcher running tasks in
        // order, so once this callback runs, count holds 9.
        TaskDispatcher.enqueue(new CompletionCallback() {
            @Override
            public void run() {
                drained.countDown();
            }
        });
        assertTrue(drained.await(2, TimeUnit.SECONDS));
        assertEquals(9, Apptimize.registry.get("count"));
    }

    /**
     * The user id is null before any name is set, and each setUserName replaces the previous
     * value.
     */
    @Test
    public void userNameIsTheUserId() {
        Apptimize.setup(app, "app-key");
        assertNull(Apptimize.getUserId());

        Apptimize.setUserName("alice");
        assertEquals("alice", Apptimize.getUserId());
        Apptimize.setUserName("bob");
        assertEquals("bob", Apptimize.getUserId());
    }

    /**
     * setAttributes, setCustomValue and setCustomValues all feed one CUSTOM map, a null value
     * removes its key (plan disappears), and clearCustomValue empties the map.
     */
    @Test
    public void customAttributesAreKeptAndCleared() {
        Apptimize.setup(app, "app-key");

        Apptimize.setAttributes(Collections.<String, Object>singletonMap("plan", "gold"));
        Apptimize.setCustomValue(CustomAttributeKey.CUSTOM, "age", 30);
        Map<String, Object> more = new HashMap<>();
        more.put("city", "Oslo");
        more.put("plan", null);
        Apptimize.setCustomValues(CustomAttributeKey.CUSTOM, more);

        Map<String, Object> expected = new HashMap<>();
        expected.put("age", 30);
        expected.put("city", "Oslo");
        assertEquals(expected, Apptimize.getCustomValues(CustomAttributeKey.CUSTOM));
        Apptimize.clearCustomValue(CustomAttributeKey.CUSTOM);
        assertTrue(Apptimize.getCustomValues(CustomAttributeKey.CUSTOM).isEmpty());
    }

    /**
     * Checks that a processed listener hears updates on the main thread and hears nothing after
     * removal, while the run listener sees the first run of the updated experiment.
     */
    @Test
    public void listenersHearUpdatesAndRunsOnTheMainThreadUntilRemoved() throws InterruptedException {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        final List<Thread> heard = new ArrayList<>();
        final List<String> runs = new ArrayList<>();
        Apptimize.OnExperimentsProcessedListener listener = () -> heard.add(Thread.currentThread());
        Apptimize.addProcessedListener(listener);
        Apptimize.addRunListener((experimentName, variantName, firstRun) -> runs.add(experimentName + "/" + variantName + "/" + firstRun));

        // Per the assertions below, update 1 sets shape to "circle" and gives experiment "shapes"
        // a first run with variant "shapes".
        experiments.storeUpdate(ExperimentsTest.update(1), "session", "source", false);
        // The store hands the update to the manager on a pool thread, which then posts the notice to the main thread.
        idleUntil(() -> !heard.isEmpty());
        assertEquals("circle", Apptimize.getString("shape", "square"));
        // Idling delivers any notice still posted before the listener is removed, so update 2 must
        // reach no one.
        shadowOf(Looper.getMainLooper()).idle();
        Apptimize.removeProcessedListener(listener);
        experiments.storeUpdate(ExperimentsTest.update(2), "session", "source", false);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one notice was heard, and it ran on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), heard);
        assertEquals(List.of("shapes/shapes/true"), runs);
    }

    /**
     * Both maps are empty before any update; update 1 yields test info keyed by "shapes" and
     * history keyed by ids 10 and 11.
     */
    @Test
    public void testInfoAndHistoryComeFromMetadata() {
        Apptimize.setup(app, "app-key");

        assertTrue(Apptimize.getTestInfos().isEmpty());
        assertTrue(Apptimize.getExperimentHistory().isEmpty());
        Apptimize.manager.getExperimentManager().storeUpdate(ExperimentsTest.update(1), "session", "source", false);
        assertEquals(Set.of("shapes"), Apptimize.getTestInfos().keySet());
        assertEquals(Set.of(10L, 11L), Apptimize.getExperimentHistory().keySet());
    }

    /**
     * Seeds stored state in the primary database before setup, then checks that adding and
     * removing overrides reaches storage, survives setupAgain, and that clearOverrides empties it.
     * Each check reads through a new StateHolder, so it sees what was stored.
     */
    @Test
    public void forcedVariantsAreAddedRemovedClearedAndPersisted() {
        Apptimize.onShimStart();
        CacheHolder primary = new CacheHolder(new LazyDatabaseProvider(app, DatabaseType.PRIMARY, ExecutorHolder.threadPool), "metrics");
        new StateHolder(primary, Apptimize.environment, false).setState(new StateSnapshot("", "", "", 0L,
                new ServerUpdate(1, 1, null, null, null, null, null), new HashSet<Long>(), ""));
        Apptimize.setup(app, "app-key");

        Apptimize.forceVariant(11L);
        Apptimize.forceVariant(12L);
        Apptimize.removeOverride(11L);
        // 11 was forced and then removed, so only 12 is left.
        assertEquals(Collections.singleton(12L), new StateHolder(primary, Apptimize.environment, false).getState().getOverrides());
        Apptimize.setupAgain();
        Apptimize.forceVariant(13L);
        assertEquals(Set.of(12L, 13L), new StateHolder(primary, Apptimize.environment, false).getState().getOverrides());
        Apptimize.clearOverrides();
        assertTrue(new StateHolder(primary, Apptimize.environment, false).getState().getOverrides().isEmpty());
    }

    /**
     * In this test process waitForUpdate returns before its 300 ms timeout and leaves the latch at
     * 1; storeUpdateAsync then opens the latch within 2 s.
     */
    @Test
    public void waitForUpdateSkipsTheWaitOutsideTheServiceAndAnUpdateOpensTheLatch() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.syncLatch = new CountDownLatch(1);
        ApptimizeOptions options = new ApptimizeOptions();
        options.setUpdateMetaDataTimeout(300L);

        long start = System.nanoTime();
        Apptimize.waitForUpdate(options);
        long waited = (System.nanoTime() - start) / 1000000;
        assertTrue("waited " + waited, waited < 300);
        assertEquals(1, Apptimize.syncLatch.getCount());

        Apptimize.manager.getExperimentManager().storeUpdateAsync(ExperimentsTest.update(1), "session", "source", false);
        assertTrue(Apptimize.syncLatch.await(2, TimeUnit.SECONDS));
    }

    /**
     * validateProperties trims values and rejects an unknown serverUrl key. Since every reader
     * here uses the empty key, one stored value answers every getter: 100 gives intervals of 3000,
     * "soon" makes both interval getters throw, and "true" feeds the log level, offline, debug and
     * app-key readers alike.
     */
    @Test
    public void propertiesAreValidatedAndRead() {
        Properties hidden = new Properties();
        hidden.setProperty("", "  5000 ");
        ApptimizeManager.validateProperties(hidden);
        assertEquals("5000", hidden.getProperty(""));
        Properties other = new Properties();
        other.setProperty("serverUrl", "x");
        assertThrows(ApptimizeConfigException.class, () -> ApptimizeManager.validateProperties(other));

        hidden.setProperty("", "100");
        assertEquals(Long.valueOf(3000), ApptimizeManager.getSyncInterval(hidden));
        assertEquals(Long.valueOf(3000), ApptimizeManager.getRefreshInterval(hidden));
        hidden.setProperty("", "soon");
        assertThrows(ApptimizeConfigException.class, () -> ApptimizeManager.getSyncInterval(hidden));
        assertThrows(ApptimizeConfigException.class, () -> ApptimizeManager.getRefreshInterval(hidden));
        hidden.setProperty("", "true");
        assertEquals("true", ApptimizeManager.getLogLevel(hidden));
        assertTrue(ApptimizeManager.isOfflineMode(hidden));
        assertTrue(ApptimizeManager.isDebugEnabled(hidden));
        assertEquals("true", ApptimizeManager.readAppKey(hidden));
    }

    /**
     * setupAgain builds a new manager, shuts down the old one's experiment manager, empties the
     * registry and keeps the app key; shutdown stops the current manager but leaves the same
     * instance in place.
     */
    @Test
    public void setupAgainRebuildsTheManagerAndShutdownStopsIt() {
        Apptimize.setup(app, "app-key");
        ApptimizeManager first = Apptimize.manager;
        Apptimize.registry.put("count", 9);

        Apptimize.setupAgain();
        assertNotSame(first, Apptimize.manager);
        assertTrue(first.getExperimentManager().shutdown);
        assertTrue(Apptimize.registry.isEmpty());
        assertEquals("app-key", Apptimize.getAppKey());

        ApptimizeManager second = Apptimize.manager;
        Apptimize.shutdown();
        assertSame(second, Apptimize.manager);
        assertTrue(second.getExperimentManager().shutdown);
    }

    /**
     * Checks that the library is ready after setup and that, after disable, guarded calls do
     * nothing. Overrides and registry stay empty, the user id reads "", getString returns its
     * default, getTestInfos is null, and track and incrementMetric add no pending events.
     */
    @Test
    public void readyUntilDisabledThenGuardedCallsAreSkipped() throws Exception {
        assertFalse(Apptimize.isReady());
        Apptimize.setup(app, "app-key");
        assertTrue(Apptimize.isReady());
        EventSyncer syncer = Apptimize.manager.getExperimentManager().eventSyncer;
        Apptimize.manager.getExperimentManager().storeUpdate(ExperimentsTest.update(1), "session", "source", false);
        assertEquals("circle", Apptimize.getString("shape", "square"));

        Apptimize.disable();
        assertFalse(Apptimize.isReady());
        Apptimize.forceVariation("checkout", "greenButton");
        assertTrue(Apptimize.variationOverrides.isEmpty());
        assertEquals("", Apptimize.getUserId());
        assertEquals("square", Apptimize.getString("shape", "square"));
        Apptimize.setVariableValue(ApptimizeVar.createInteger("count", 5), 9);
        assertTrue(Apptimize.registry.isEmpty());
        Apptimize.setUserName("alice");
        assertNull(Apptimize.getTestInfos());
        Apptimize.track("signup");
        Apptimize.incrementMetric("clicks", 3);
        final CountDownLatch drained = new CountDownLatch(1);
        // Runs on the syncer's executor after any earlier task, so an event queued by track or
        // incrementMetric would already be pending when the latch opens.
        syncer.executor.execute(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        for (org.json.JSONObject row : syncer.getPendingEvents()) {
            assertFalse(row.toString(), Set.of("signup", "clicks").contains(row.optString("name")));
        }
    }

    /**
     * Before setup, runTest still runs baseline and getTestInfos returns null; the four calls
     * together log exactly four warnings, none carrying a throwable.
     */
    @Test
    public void callsBeforeSetupWarnAndRunTheBaseline() {
        Checkout test = new Checkout();

        Apptimize.runTest("checkout", test);
        Apptimize.setOfflineMode(true);
        Apptimize.setUserName("alice");

        assertEquals(List.of("baseline"), test.ran);
        assertNull(Apptimize.getTestInfos());
        assertEquals(4, ShadowLog.getLogs().stream().filter(item -> item.type == Log.WARN).count());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.throwable != null));
    }

    /**
     * A log-level value that names no level must not stop setup from building the manager.
     */
    @Test
    public void aLogLevelPropertyThatNamesNoLevelLetsSetupGoOn() {
        Properties properties = new Properties();
        properties.setProperty("", "warning");

        Apptimize.setup(app, "app-key", new ApptimizeOptions(), properties);

        assertNotNull(Apptimize.manager);
    }
}
