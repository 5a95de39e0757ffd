/*
 * Builds the settings screen from the one_signal_preferences XML and then passes the fragment to
 * PreferencesBinder.bind; that order lets binding see the inflated preferences.
 */
package com.cydevia.lagupeterpan;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.one_signal_preferences);

        PreferencesBinder.bind(this);
    }
}
