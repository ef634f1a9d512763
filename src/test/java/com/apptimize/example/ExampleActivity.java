/*
 * Drives the library through one screen's onCreate: setup with an app key, the welcome experiment
 * run before and after forcing a variation, variable and flag reads, tracked events, user and
 * custom attributes, listeners, and variant overrides applied then cleared before going offline.
 * Each result goes to standard output through print. WelcomeTest's two methods each write their
 * own name into shown, so reading shown after a runTest tells which one ran. printStoredEvents
 * reads the events table back afterwards, in id order.
 */
package com.apptimize.example;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.CustomAttributeKey;

import java.util.Collections;

/**
 * A small app screen that sets the library up and uses it as an app would, printing what each call gives.
 */
public class ExampleActivity extends Activity {
    public static class WelcomeTest extends ApptimizeTest {
        /**
         * Null until one of the two methods runs, so a print before that shows "null".
         */
        String shown;

        @Override
        public void baseline() {
            shown = "baseline";
        }

        public void variation1() {
            shown = "variation1";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView welcome = new TextView(this);
        welcome.setText("Welcome");
        setContentView(welcome);

        Apptimize.setup(this, "example-app-key");
        print("app key", Apptimize.getAppKey());
        print("ready", Apptimize.isReady());

        WelcomeTest test = new WelcomeTest();
        Apptimize.runTest("welcome", test);
        print("welcome test ran", test.shown);
        Apptimize.forceVariation("welcome", "variation1");
        // The same test object is reused and shown is never reset, so it holds whatever the latest
        // run wrote.
        Apptimize.runTest("welcome", test);
        print("welcome test with forced variation ran", test.shown);

        print("integer variable", Apptimize.getInteger("columns", 2));
        print("string variable", Apptimize.getString("greeting", "Hello"));
        print("feature flag", Apptimize.isFeatureFlagOn("new_checkout"));
        // Uses the same name and default as the getInteger read above; it comes after that read,
        // so the printed value predates it.
        Apptimize.setVariableValue(ApptimizeVar.createInteger("columns", 2), 3);

        Apptimize.track("opened_example");
        Apptimize.track("purchase", 9.99);
        Apptimize.incrementMetric("visits", 1);

        Apptimize.setUserName("example-user");
        print("user id", Apptimize.getUserId());
        Apptimize.setAttributes(Collections.<String, Object>singletonMap("plan", "gold"));
        Apptimize.setCustomValue(CustomAttributeKey.CUSTOM, "age", 30);
        // Sets a value under an empty attribute name alongside the named ones.
        Apptimize.setCustomValue(CustomAttributeKey.CUSTOM, "", "no name");
        Apptimize.setCustomValues(CustomAttributeKey.CUSTOM, Collections.<String, Object>singletonMap("city", "Oslo"));
        print("custom values", Apptimize.getCustomValues(CustomAttributeKey.CUSTOM));
        // Falls between two reads of getCustomValues, so the two prints show the CUSTOM values
        // before and after clearing.
        Apptimize.clearCustomValue(CustomAttributeKey.CUSTOM);
        print("custom values after clearing", Apptimize.getCustomValues(CustomAttributeKey.CUSTOM));
        print("test infos", Apptimize.getTestInfos());
        print("experiment history", Apptimize.getExperimentHistory());
        // This run listener stays registered, so it can print for later runs such as the one under
        // the forced variant 42.
        Apptimize.addRunListener((experimentName, variantName, firstRun) -> print("experiment run", experimentName + " " + variantName));
        Apptimize.OnExperimentsProcessedListener processed = () -> print("experiments processed", Apptimize.getTestInfos());
        // Removed right after being added, so it is registered only between these two calls.
        Apptimize.addProcessedListener(processed);
        Apptimize.removeProcessedListener(processed);

        // Under this override the greeting is reread and the welcome test rerun, then both
        // override calls drop it.
        Apptimize.forceVariant(42L);
        print("string variable with variant 42 forced", Apptimize.getString("greeting", "Hello"));
        Apptimize.runTest("welcome", test);
        print("welcome test with variant 42 forced ran", test.shown);
        Apptimize.removeOverride(42L);
        Apptimize.clearOverrides();
        Apptimize.setOfflineMode(true);
    }

    /**
     * The library writes what it tracks to its events store on its own thread; this prints the rows that are there.
     */
    void printStoredEvents() {
        // Opens read-only under the app's database directory; openDatabase throws if events.db is
        // not there yet.
        SQLiteDatabase events = SQLiteDatabase.openDatabase(getDatabasePath("events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor rows = events.query("events", new String[] {"data"}, null, null, null, null, "id ASC")) {
            while (rows.moveToNext()) {
                // Column 0 is data, the only column selected.
                print("stored event", rows.getString(0));
            }
        } finally {
            events.close();
        }
    }

    /**
     * String concatenation prints a null value as "null".
     */
    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }
}
