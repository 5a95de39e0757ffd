/*
 * Switches Firebase Analytics collection on with a given context, and off through the application
 * context. disable does nothing when that context is null.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns Firebase Analytics collection on and off.
 */
final class AnalyticsController {

    static void enable(Context context) {

        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {

        Context context = AndromoApplication.getAppContext();
        if ( context != null ) {

            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        }
    }
}
