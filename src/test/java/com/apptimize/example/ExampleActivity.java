package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

/**
 * A small app screen that sets the library up and uses it as an app would, printing what each call gives.
 */
public class ExampleActivity extends Activity {
    public static class WelcomeTest extends ApptimizeTest {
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
        Apptimize.runTest("welcome", test);
        print("welcome test with forced variation ran", test.shown);

        print("integer variable", Apptimize.getInteger("columns", 2));
        print("string variable", Apptimize.getString("greeting", "Hello"));
        print("feature flag", Apptimize.isFeatureFlagOn("new_checkout"));
        Apptimize.setVariableValue(ApptimizeVar.createInteger("columns", 2), 3);

        Apptimize.track("opened_example");
        Apptimize.track("purchase", 9.99);
        Apptimize.incrementMetric("visits", 1);
        print("events tracked", "opened_example, purchase, visits");

        Apptimize.forceVariant(42L);
        print("forced variant", 42L);
        Apptimize.setOfflineMode(true);
        print("offline mode", true);
        print("user id", Apptimize.getUserId());
    }

    private static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }
}
