/*
 * Applies the saved analytics switch through AndromoApplication.configureAnalytics at launch;
 * PreferencesBinder handles toggles made later.
 */
package com.cydevia.lagupeterpan;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Work done at the end of AndromoApplication.onCreate.
 */
final class StartupTasks {

    static void run(Application application) {

        // Applies the stored analytics choice; analytics is on until the user turns it off.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("enable_analytics_fa", true);
        // configureAnalytics takes the negated value, just as PreferencesBinder passes it.
        AndromoApplication.configureAnalytics(!enabled);
    }
}
