/*
 * Checks that a stored "off" choice reaches the analytics library's own preferences when the
 * application starts. The test first waits for measurement to read enabled after the initial
 * start. It then stores false, runs onCreate again, and waits for measurement to read disabled.
 */
package com.cydevia.lagupeterpan;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firebase Analytics keeps the first application it sees: one test a class, one class a JVM. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void storedChoiceIsAppliedAtStart() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        final SharedPreferences measurement = app.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        ServiceHost host = new ServiceHost();
        // Each default is the opposite of the value awaited, so a missing key can never satisfy
        // the wait.
        host.runUntil(() -> measurement.getBoolean("measurement_enabled", false));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_analytics_fa", false).commit();
        app.onCreate();
        host.runUntil(() -> !measurement.getBoolean("measurement_enabled", true));
    }
}
