/*
 * Starts AudioCacheService with its START action, so the service is running from application
 * start-up on.
 */
package com.cydevia.lagupeterpan;

import android.app.Application;
import android.content.Intent;

/**
 * Starts the app's long-running services when the application is created.
 */
final class AppServices {

    /**
     * Uses the Application as the context, which outlives every screen that later binds the
     * service.
     */
    static void init(Application application) {

        // START does nothing but create AudioCacheService, so it is ready before a screen binds it.
        application.startService(new Intent("com.cydevia.lagupeterpan.AudioCache.action.START", null, application, AudioCacheService.class));
    }
}
