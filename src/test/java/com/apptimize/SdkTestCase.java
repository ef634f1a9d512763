package com.apptimize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a new Application from Robolectric; the library's static state is put back to "not started"
 * so that every test starts the library as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application app;

    @Before
    public void resetLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Apptimize.environment = null;
        Apptimize.manager = null;
        Apptimize.callGuard = null;
        Apptimize.lifecycleManager = null;
        Apptimize.variationOverrides.clear();
        // Clearing the singleton lets the next setup build a new store for this test's app.
        Field store = PreferenceStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Logger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
        ShadowLog.clear();
    }

    @After
    public void stopWatchdog() {
        // The watchdog is stopped and dropped so it does not outlive the test.
        if (Apptimize.watchdog != null) {
            Apptimize.watchdog.stop();
            Apptimize.watchdog = null;
        }
    }

    // The library tells of a new state on its worker threads and posts what follows to the main one.
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 5 s by failing the assert instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Only the main looper is idled; worker threads run on during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
