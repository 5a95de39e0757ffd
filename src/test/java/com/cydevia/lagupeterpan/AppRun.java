/*
 * Drives the app end to end and asserts nothing. A local AudioServer serves three WAV tracks, the
 * launcher activity is found through the package manager, and the run waits for the list and then
 * the dialog before capturing output. The server stays open for the whole try block, so every
 * download the tap starts can reach it.
 */
package com.cydevia.lagupeterpan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not one of the tests): starts the app under Robolectric with its
 * audio host on this machine, launches the manifest's launcher activity, lets its services and
 * broadcasts run, taps the first track, then prints the text on the screen and writes a
 * screenshot to target/audio-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        try (AudioServer server = new AudioServer()) {
            // Serves /audio/track1.wav through /audio/track3.wav, all with an audio content type.
            for (int i = 1; i <= 3; i++) {
                server.serve("/audio/track" + i + ".wav", "audio/wav");
            }
            host.step();
            // The launcher class is looked up at run time, so this keeps working if the manifest
            // names a different launcher activity.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and becoming visible.
            final Activity screen = Robolectric.buildActivity(screenClass, launcher).setup().get();
            final ListView list = screen.findViewById(R.id.playlist);
            // Rows appear only after the playlist loads, so the click has to wait for a first
            // child.
            host.runUntil(() -> list.getChildCount() > 0);
            list.performItemClick(list.getChildAt(0), 0, 0);
            // Waits for dialog 2 to open after the tap; its title and message are printed below.
            host.runUntil(() -> shadowOf(screen).getDialogById(2) != null);

            View root = screen.getWindow().getDecorView();
            System.out.println("== " + screen.getTitle());
            print(root);
            AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
            System.out.println("== dialog: " + shadowOf(info).getTitle() + "\n" + shadowOf(info).getMessage());

            // Sized to the decor view's laid-out size. NATIVE graphics mode is what makes draw()
            // produce real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/audio-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/audio-screen.png");
        }
    }

    /**
     * Depth-first walk that prints, in view order, each shown TextView with non-empty text; hidden
     * or empty views are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
