/*
 * Robolectric tests that drive the Audio498439 screen with its playlist service run by a
 * ServiceHost. launch() builds the activity and then steps the host until the list has its three
 * rows, so every test can read or click rows by index. The tests check four things: the rows built
 * from the expanded playlist and then from the saved one, the info dialog for a track fetched from
 * a local AudioServer with tags set on Robolectric's metadata retriever, the toast when that fetch
 * fails, and the settings menu item.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    private Audio498439 screen;

    private ListView launch() throws Exception {
        // Runs the main looper and any services started so far before the activity is built.
        host.step();
        screen = Robolectric.buildActivity(Audio498439.class).setup().get();
        final ListView list = screen.findViewById(R.id.playlist);
        // Waits until the adapter is set and three rows are laid out, because text() and the
        // clicks reach rows through getChildAt, which only sees laid-out rows.
        host.runUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        return list;
    }

    /**
     * Reads the text of the TextView with the given id inside the laid-out row at position.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheExpandedPlaylistThenTheSavedOne() throws Exception {
        ListView list = launch();
        assertEquals("Track 1", text(list, 0, android.R.id.text1));
        assertEquals("The third track", text(list, 2, android.R.id.text2));
        // The first launch expands the playlist and then saves it. Once it is SAVED, clearing the
        // current playlist makes the next launch load the saved file, which leaves the status
        // FRESH.
        host.runUntil(() -> Audio498439_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);

        Audio498439_PlaylistManager.setCurrentPlaylist(null);
        list = launch();
        assertEquals(PlaylistStatus.FRESH, Audio498439_PlaylistManager.getStatus(app));
        assertEquals("Track 2", text(list, 1, android.R.id.text1));
    }

    @Test
    public void tappedTrackShowsItsTagsAndDuration() throws Exception {
        // The metadata is keyed on this cache path, so the retriever returns these tags only when
        // it reads the downloaded copy of track1.wav.
        String path = new File(new File(app.getFilesDir(), "audio_cache"), "track1.wav").getPath();
        DataSource file = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bintang");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Peterpan");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bintang di Surga");
        // 125000 ms is 125 s, shown as 2:05 in the dialog message below.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        try (AudioServer server = new AudioServer().serve("/audio/track1.wav", "audio/wav")) {
            ListView list = launch();
            list.performItemClick(list.getChildAt(0), 0, 0);
            // Dialog 3 shows at once on the tap. The test then waits for dialog 2, the info
            // dialog, while the server is still open.
            assertTrue(shadowOf(screen).getDialogById(3).isShowing());
            host.runUntil(() -> shadowOf(screen).getDialogById(2) != null);
        }
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 1", shadowOf(info).getTitle().toString());
        // Year is empty because no year tag was added for the file.
        assertEquals("Title: Bintang\nArtist: Peterpan\nAlbum: Bintang di Surga\nYear: \nDuration: 2:05",
                shadowOf(info).getMessage().toString());
        // The downloaded track stays in the cache after the dialog has shown.
        assertTrue(new File(path).exists());
    }

    @Test
    public void trackThatFailsToDownloadShowsTheToastOnly() throws Exception {
        // A server with no contexts answers 404 to every path, so the download of track 2 fails.
        try (AudioServer server = new AudioServer()) {
            ListView list = launch();
            list.performItemClick(list.getChildAt(1), 1, 1);
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void optionsMenuOpensSettings() throws Exception {
        host.step();
        Audio498439 screen = Robolectric.buildActivity(Audio498439.class).setup().get();
        // The PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(screen.onOptionsItemSelected(settings));
        // The settings item starts SettingsActivity through an intent, which Robolectric records
        // instead of launching.
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
