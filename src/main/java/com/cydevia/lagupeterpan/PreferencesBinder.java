/*
 * Attaches a change listener to the analytics switch, so a toggle takes effect at once rather than
 * only at the next start.
 */
package com.cydevia.lagupeterpan;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Binds the settings screen's preferences to the code that applies them.
 */
final class PreferencesBinder {

    static void bind(PreferenceFragmentCompat fragment) {

        Preference analytics = fragment.findPreference("enable_analytics_fa");
        // The preference may be absent from the fragment's hierarchy; in that case nothing is
        // bound.
        if ( analytics != null ) {

            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Off disables analytics, on enables it again; the switch then stores the value.
                    AndromoApplication.configureAnalytics(!(Boolean) newValue);
                    // Returning true lets the preference store newValue; returning false would
                    // discard the change.
                    return true;
                }
            });
        }
    }
}
