/*
 * Checks that the analytics switch in the settings screen stores its choice in the default
 * preferences and turns the measurement preference off and back on. A ServiceHost runs the
 * services involved until the measurement preference reaches each expected value.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firebase Analytics keeps the first application it sees: one test a class, one class a JVM. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void analyticsSwitchStoresTheChoiceAndTurnsAnalyticsOffAndOn() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        final SharedPreferences measurement = app.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        ServiceHost host = new ServiceHost();
        // Analytics starts enabled, so the test first waits for measurement to turn on.
        host.runUntil(() -> measurement.getBoolean("measurement_enabled", false));

        // SettingsActivity is expected to host AndromoPreferencesFragment at android.R.id.content.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        assertTrue(analytics.isChecked());
        RecyclerView list = fragment.getListView();

        // The first row of the list is taken to be the analytics switch; a click toggles it.
        list.getChildAt(0).performClick();
        assertFalse(analytics.isChecked());
        assertFalse(settings.getBoolean("enable_analytics_fa", true));
        // Storing false is immediate, but turning measurement off takes service work, so the test
        // waits for it.
        host.runUntil(() -> !measurement.getBoolean("measurement_enabled", true));

        list.getChildAt(0).performClick();
        assertTrue(settings.getBoolean("enable_analytics_fa", false));
        host.runUntil(() -> measurement.getBoolean("measurement_enabled", false));
    }
}
