/*
 * Builds ExampleActivity through onCreate under Robolectric, runs the main looper's queued tasks,
 * waits, then prints the stored events.
 */
package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app's screen under Robolectric: `mvn -B test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void runExample() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives work on other threads half a second to write events before they are read.
        Thread.sleep(500);
        activity.printStoredEvents();
    }
}
