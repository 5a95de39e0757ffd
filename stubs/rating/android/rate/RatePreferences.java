/*
 * Stand-in for the outside rate-prompt library (package rating.android.rate), which no registry
 * serves: only the members that this app calls, over the library's preference file.
 */
package rating.android.rate;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePreferences {

    private static final String PREF_FILE = "android_rate_pref_file";

    private RatePreferences() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /** How often the app was launched; 0 before the first count. */
    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt("android_rate_launch_times", 0);
    }
}
