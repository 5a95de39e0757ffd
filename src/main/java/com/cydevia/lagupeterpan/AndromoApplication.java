/*
 * Sets up process-wide state when the app starts. onCreate keeps the resources and application
 * context in static fields, calls AppServices.init, and sets the RatePrompt thresholds. It then
 * writes the install date once, increments the stored launch count and finally calls
 * StartupTasks.run. configureAnalytics reads the stored context, so it only has one to use after
 * onCreate has run.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import rating.android.rate.RatePreferences;
import rating.android.rate.RatePrompt;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    /**
     * Stays null until onCreate assigns it; the disable path of configureAnalytics checks for
     * that, but the enable path passes it on unchecked.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The disable path also persists false under "enable_analytics_fa"; the enable path writes no
     * preference and stores the FirebaseAnalytics instance on AnalyticsTracker.
     */
    static void configureAnalytics(boolean disable) {

        if ( disable ) {

            // Disable analytics and remember the choice

            AnalyticsController.disable();

            Context context = appContext;
            if ( context != null ) {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                if ( settings != null ) {

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }

        } else {

            // Initialize Firebase Analytics

            AnalyticsController.enable(AndromoApplication.appContext);

            AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(AndromoApplication.appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load
        // before any application code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();

        // Get application context
        appContext = getApplicationContext();

        // appContext is assigned before this call and before StartupTasks.run, so getAppContext
        // returns non-null for code reached from either.
        AppServices.init(this);

        // Configure the rating prompt
        RatePrompt ratePrompt = RatePrompt.getInstance(this);
        // These fields are set on the shared instance before the install date and launch counter
        // below are written.
        ratePrompt.installDays = 1;
        ratePrompt.launchTimes = 0;
        ratePrompt.remindInterval = 7;
        ratePrompt.dialogOptions.textResId = R.string.rate_popup_text;

        // Store the install date on the first launch
        if ( ratePrompt.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L ) {

            // A stored 0L, which is also the read default, means no date has been recorded yet, so
            // later launches keep the first timestamp.
            SharedPreferences.Editor installEditor = RatePreferences.getEditor(ratePrompt.context);
            installEditor.putLong("android_rate_install_date", new Date().getTime());
            installEditor.apply();
        }

        // Count this launch
        // The counter goes up once per onCreate, that is, once per process start.
        int launchTimes = RatePreferences.getLaunchTimes(ratePrompt.context) + 1;
        // apply() writes asynchronously, so the new count is not guaranteed to be on disk when
        // StartupTasks.run starts.
        SharedPreferences.Editor launchEditor = RatePreferences.getEditor(ratePrompt.context);
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();

        StartupTasks.run(this);
    }

}
