package com.cydevia.lagupeterpan;

import android.app.Application;

/**
 * Base of AndromoApplication; the app's own start-up lives there.
 */
public class AirBopApplication extends Application {
}
