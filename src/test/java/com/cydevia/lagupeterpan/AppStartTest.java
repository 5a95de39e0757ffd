/*
 * Checks what AndromoApplication does at start-up. This covers the rating library's stored install
 * date and launch count, the RatePrompt settings, and whether the audio cache service is running.
 * A second onCreate must keep the install date and count one more launch.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rating.android.rate.RatePrompt;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startKeepsFirstInstallDateCountsLaunchesSetsRatePromptAndStartsAudioCache() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        // Robolectric has already run onCreate once before the test body starts.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        RatePrompt prompt = RatePrompt.getInstance(app);
        assertEquals(1, prompt.installDays);
        assertEquals(0, prompt.launchTimes);
        assertEquals(7, prompt.remindInterval);
        assertEquals(R.string.rate_popup_text, prompt.dialogOptions.textResId);

        ServiceHost host = new ServiceHost();
        host.step();
        assertNotNull(host.service(AudioCacheService.class));

        // Install dates are in milliseconds, so after a 2 ms sleep a rewritten date would differ;
        // equality therefore proves the date was kept.
        Thread.sleep(2);
        app.onCreate();
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }
}
