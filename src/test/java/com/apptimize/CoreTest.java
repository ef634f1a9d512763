/*
 * Robolectric tests for the core: setup and shim start, log filtering, the error sink, file logger
 * failure, the thread watchdog, delayed tasks, and which thread each TaskDispatcher call uses.
 * Tests that change static flags or sinks put them back in finally blocks, so later tests see the
 * defaults. Where main-thread work must run, the test drives the main looper by hand with
 * shadowOf(...).idle().
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CoreTest extends SdkTestCase {

    @Test
    public void setupStartsAndConnectsTheLibrary() {
        Apptimize.setup(app, "app-key");

        assertNotNull(Apptimize.manager);
        assertTrue(Apptimize.environment.getController().isStarted());
        assertEquals("app-key", Apptimize.getAppKey());
    }

    @Test
    public void shimStartsTheCoreOnce() {
        ApptimizeShim.start();
        HookContext first = Apptimize.environment;
        // A second start must leave the same environment in place.
        ApptimizeShim.start();

        assertNotNull(first);
        assertSame(first, Apptimize.environment);
        assertNotNull(Apptimize.watchdog);
    }

    @Test
    public void logLevelFromSetupPropertiesFiltersAndroidLog() {
        Properties properties = new Properties();
        // Sets the log level to WARNING through the setup properties.
        properties.setProperty("", "WARNING");
        Apptimize.setup(app, "app-key", new ApptimizeOptions(), properties);
        // Clears the log lines from setup itself, so the lookups below see only these three
        // messages.
        ShadowLog.clear();

        Logger.infoTagged("t", "info message");
        Logger.warningTagged("t", "warning message");
        Logger.warning("t", "untagged message");

        assertEquals(null, logged("info message"));
        // The untagged warning must leave no Android log line, unlike the tagged warning checked
        // next.
        assertEquals(null, logged("untagged message"));
        assertEquals(Log.WARN, logged("warning message").type);
    }

    @Test
    public void onlyNonLocalMessagesReachTheErrorSink() {
        final List<JSONObject> sent = new ArrayList<>();
        // An anonymous MessageQueue whose enqueue collects messages in a list instead of sending
        // them.
        ErrorReporter.setSink(new MessageQueue(null, () -> "", null, null) {
            @Override
            void enqueue(JSONObject message) {
                sent.add(message);
            }
        });
        try {
            Logger.errorTagged("t", "remote");
            Logger.errorTaggedLocal("t", "local");
            // Only the remote error arrived; the local one never reaches the sink.
            assertEquals(1, sent.size());
            Logger.errorTagged("t", "remote", new IllegalStateException("boom"));
            // The second remote message sits at index 1 and must contain the exception's message
            // text.
            assertTrue(sent.get(1).toString().contains("boom"));
        } finally {
            // Restores the default sink so later tests do not write into this list.
            ErrorReporter.clearSink();
        }
    }

    @Test
    public void fileLoggerTakesItsErrorPathWhenItsFileCannotOpen() {
        DiagnosticFlags.loggingEnabled = true;
        DiagnosticFlags.debugMode = true;
        try {
            // With a null first argument the file cannot open, so the logger must log at ERROR
            // with a throwable under its own tag.
            FileLogger.init(null, app);
            FileLogger.enable();
            FileLogger.logMessage("m");
            assertTrue(ShadowLog.getLogsForTag(FileLogger.class.getSimpleName()).stream()
                    .anyMatch(item -> item.type == Log.ERROR && item.throwable != null));
        } finally {
            FileLogger.close();
            DiagnosticFlags.loggingEnabled = false;
            DiagnosticFlags.debugMode = false;
        }
    }

    @Test
    public void watchdogReportsAHangWhenTheMainLooperStalls() throws Exception {
        Apptimize.onShimStart();
        // Polls every 50 ms, and nothing idles the main looper during the 500 ms sleep. That stall
        // is what the HANG event must report.
        ThreadWatchdog watchdog = new ThreadWatchdog(Apptimize.environment, 50);
        watchdog.start();
        Thread.sleep(500);
        watchdog.stop();

        // events reads the logger's private map to see which event types were recorded.
        assertTrue(events(Apptimize.environment.getEventLogger()).containsKey(DiagnosticEventType.HANG));
    }

    @Test
    public void watchdogStaysSilentWhileBothThreadsRun() throws Exception {
        Apptimize.onShimStart();
        ThreadWatchdog watchdog = new ThreadWatchdog(Apptimize.environment, 100);
        watchdog.start();
        long end = System.currentTimeMillis() + 600;
        // Idles the main looper every few milliseconds for 600 ms, so the main thread keeps
        // processing work across several 100 ms polls.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        watchdog.stop();
        // Waits longer than one poll interval after stopping, so a late HANG report would still
        // show up before the check.
        Thread.sleep(150);

        assertFalse(events(Apptimize.environment.getEventLogger()).containsKey(DiagnosticEventType.HANG));
    }

    @Test
    public void delayedTaskPostponedWithTheDebugFlagSetStillRuns() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        DelayedTask task = new RuntimeFactory().createTask(new CompletionCallback() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        // With SafeSupplier.enabled set, postponing twice, to 300 ms and then 400 ms, must still
        // let the task run within two seconds.
        SafeSupplier.enabled = true;
        try {
            task.postpone(300);
            task.postpone(400);
            assertTrue(ran.await(2, TimeUnit.SECONDS));
        } finally {
            SafeSupplier.enabled = false;
        }
    }

    @Test
    public void appWithoutDeclaredActivitiesHasNoOtherProcessActivities() {
        assertFalse(AppEnvironment.hasOtherProcessActivities(app));
    }

    @Test
    public void taskDispatcherRunsEachKindOfTaskOnItsThread() throws Exception {
        final AtomicReference<Thread> syncThread = new AtomicReference<>();
        // runSync must run the task on the calling thread.
        TaskDispatcher.runSync(new CompletionCallback() {
            @Override
            public void run() {
                syncThread.set(Thread.currentThread());
            }
        });
        assertSame(Thread.currentThread(), syncThread.get());

        final AtomicReference<Thread> workerThread = new AtomicReference<>();
        final CountDownLatch queued = new CountDownLatch(1);
        TaskDispatcher.enqueue(new CompletionCallback() {
            @Override
            public void run() {
                workerThread.set(Thread.currentThread());
                queued.countDown();
            }
        });
        assertTrue(queued.await(2, TimeUnit.SECONDS));
        // enqueue runs tasks on a worker thread named after TaskDispatcher's simple name.
        assertEquals(TaskDispatcher.class.getSimpleName(), workerThread.get().getName());

        final AtomicReference<Thread> mainThread = new AtomicReference<>();
        // runOnMain is called from a separate thread while this thread idles the main looper every
        // 5 ms; without idling, work posted to the main looper would not run. The loop ends once
        // the caller thread finishes.
        Thread caller = new Thread(() -> TaskDispatcher.runOnMain(new CompletionCallback() {
            @Override
            public void run() {
                mainThread.set(Thread.currentThread());
            }
        }));
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(5);
        }
        assertSame(Looper.getMainLooper().getThread(), mainThread.get());

        final List<String> order = new ArrayList<>();
        // Inside runSync, enqueueAsync must hold its task until the outer task ends, so "owner" is
        // recorded before "deferred". Both must be recorded before runSync returns.
        TaskDispatcher.runSync(new CompletionCallback() {
            @Override
            public void run() {
                TaskDispatcher.enqueueAsync(new CompletionCallback() {
                    @Override
                    public void run() {
                        order.add("deferred");
                    }
                });
                order.add("owner");
            }
        });
        assertEquals(List.of("owner", "deferred"), order);
        assertNotSame(workerThread.get(), mainThread.get());
    }

    /**
     * Returns the first captured log item whose message equals the text exactly, or null.
     */
    private static ShadowLog.LogItem logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<DiagnosticEventType, Map<String, Object>> events(EventLogger logger) throws Exception {
        // Reads the private events field by reflection while holding the logger's monitor. The
        // returned map is the logger's own, not a copy.
        Field events = EventLogger.class.getDeclaredField("events");
        events.setAccessible(true);
        synchronized (logger) {
            return (Map<DiagnosticEventType, Map<String, Object>>) events.get(logger);
        }
    }
}
