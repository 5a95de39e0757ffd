/*
 * Keeps one FirebaseAnalytics instance in a static field for the rest of the app.
 */
package com.cydevia.lagupeterpan;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the FirebaseAnalytics instance that AndromoApplication.configureAnalytics sets.
 */
final class AnalyticsTracker {

    static FirebaseAnalytics firebaseAnalytics;
}
