/*
 * Stand-in for the outside rate-prompt library (package rating.android.rate), which no registry
 * serves: only the members that this app calls. It keeps the prompt's options; it shows no prompt.
 */
package rating.android.rate;

import android.content.Context;

public final class RatePrompt {

    private static RatePrompt instance;

    public Context context;
    public int installDays;
    public int launchTimes;
    public int remindInterval;
    public final DialogOptions dialogOptions = new DialogOptions();

    public static final class DialogOptions {
        public int textResId;
    }

    private RatePrompt() {
    }

    /** The one instance, working on the given context's application. */
    public static synchronized RatePrompt getInstance(Context context) {
        if (instance == null) {
            instance = new RatePrompt();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }
}
