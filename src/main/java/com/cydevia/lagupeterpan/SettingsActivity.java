/*
 * Shows the preferences fragment filling the activity's content view.
 */
package com.cydevia.lagupeterpan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: hosts AndromoPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself, so adding another here
        // would stack a duplicate.
        if ( savedInstanceState == null ) {

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
