/*
 * Tests how the lifecycle tracker turns Robolectric activity transitions into listener notices,
 * and how the lifecycle manager forwards each activity callback. A Recorder collects the
 * activities reported as started and counts down a latch on background. The background notice
 * arrives from ExecutorHolder.scheduler after the last stop, not during it, so tests either wait
 * on the latch or wait past the 600 ms window before checking that it never came. The tracker's
 * isEnabled reads false while an activity is started and true after the last one has stopped.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LifecycleTest extends SdkTestCase {

    /** Records what the tracker tells its listeners. */
    static class Recorder implements ActivityListener {
        /**
         * Every activity the tracker reported through onActivity, in order.
         */
        final List<Activity> started = new ArrayList<>();
        /**
         * Starts at 1, so a count still at 1 after waiting shows that no background notice was
         * sent.
         */
        final CountDownLatch background = new CountDownLatch(1);

        @Override
        public void onBackground() {
            background.countDown();
        }

        @Override
        public void onActivity(Activity activity) {
            started.add(activity);
        }
    }

    /** Waits until the scheduler thread has run everything due within the tracker's 600 ms. */
    private static void awaitSchedulerPast600ms() throws Exception {
        // The 50 ms margin past 600 ms lets anything due in that window run first, and the 2 s
        // bound on get fails the test if the scheduler stalls.
        ExecutorHolder.scheduler.schedule(() -> { }, 650, TimeUnit.MILLISECONDS).get(2, TimeUnit.SECONDS);
    }

    /**
     * With one activity, start and resume report it once and make isEnabled false; stopping it
     * later brings the background notice and makes isEnabled true.
     */
    @Test
    public void startingThenStoppingTheLastActivityGoesForegroundThenBackground() throws Exception {
        Apptimize.setup(app, "app-key");
        Recorder recorder = new Recorder();
        Apptimize.lifecycleTracker.handle(recorder);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals(List.of(controller.get()), recorder.started);
        assertFalse(Apptimize.lifecycleTracker.isEnabled());

        controller.pause().stop();
        // Right after stop the count is still 1, which shows the notice is delivered later from
        // the scheduler; the test then waits up to 2 s for it.
        assertEquals(1, recorder.background.getCount());
        assertTrue(recorder.background.await(2, TimeUnit.SECONDS));
        assertTrue(Apptimize.lifecycleTracker.isEnabled());
    }

    /**
     * With two activities, only the first start is reported. Stopping the first while the second
     * runs sends nothing, and restarting the second soon after its stop cancels the pending
     * background notice, so isEnabled stays false.
     */
    @Test
    public void onlyTheFirstStartAndTheLastStopCountAndAQuickReturnStaysSilent() throws Exception {
        Apptimize.setup(app, "app-key");
        Recorder recorder = new Recorder();
        Apptimize.lifecycleTracker.handle(recorder);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
        first.pause().stop();
        second.pause().stop();
        second.start().resume();
        awaitSchedulerPast600ms();

        assertEquals(List.of(first.get()), recorder.started);
        assertEquals(1, recorder.background.getCount());
        assertFalse(Apptimize.lifecycleTracker.isEnabled());
    }

    /**
     * After disable, the tracker still follows activities (isEnabled is true after the stop) but
     * calls neither onActivity nor onBackground on its listeners.
     */
    @Test
    public void aDisabledLibraryTracksActivitiesButTellsItsListenersNothing() throws Exception {
        Apptimize.setup(app, "app-key");
        Recorder recorder = new Recorder();
        Apptimize.lifecycleTracker.handle(recorder);
        Apptimize.disable();

        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop();
        awaitSchedulerPast600ms();

        assertTrue(recorder.started.isEmpty());
        assertEquals(1, recorder.background.getCount());
        assertTrue(Apptimize.lifecycleTracker.isEnabled());
    }

    /**
     * The expected list has no "saved" because the controller chain never calls saveInstanceState,
     * so only the six callbacks that were driven appear, in lifecycle order.
     */
    @Test
    public void eachActivityCallbackReachesTheManagersListenersInOrder() {
        Apptimize.setup(app, "app-key");
        final List<String> calls = new ArrayList<>();
        Apptimize.lifecycleManager.addListener(new ActivityLifecycleListener() {
            public void onActivityCreated(Activity activity) { calls.add("created"); }
            public void onActivityStarted(Activity activity) { calls.add("started"); }
            public void onActivityResumed(Activity activity) { calls.add("resumed"); }
            public void onActivityPaused(Activity activity) { calls.add("paused"); }
            public void onActivityStopped(Activity activity) { calls.add("stopped"); }
            public void onActivitySaveInstanceState(Activity activity) { calls.add("saved"); }
            public void onActivityDestroyed(Activity activity) { calls.add("destroyed"); }
        });

        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop().destroy();

        assertEquals(List.of("created", "started", "resumed", "paused", "stopped", "destroyed"), calls);
    }
}
