/*
 * Tests for the playlist service, Audio498439_PlaylistManager. Each test sends intents through
 * startService, lets a ServiceHost run them, and compares the service's local broadcasts, in
 * order, with the expected ones. A receiver registered before each test records every action name
 * without its prefix. The tests also clear the static current playlist, which the tests and the
 * service share. They check the expand, save, load, stale, not-found, error and cancel outcomes
 * through getStatus and getCurrentPlaylist.
 */
package com.cydevia.lagupeterpan;

import static com.cydevia.lagupeterpan.Audio498439_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix, then "broadcast.", then the name. The receiver
        // strips both so that only the name is recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getPrefix() + "broadcast." + name);
        }
        // An intent that carries a category matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(getPrefix().length() + "broadcast.".length()));
            }
        }, filter);
        // The current playlist is static and outlives a test, so each test starts with none.
        setCurrentPlaylist(null);
    }

    /**
     * Waits until at least as many broadcasts as expected have arrived, then requires the exact
     * list in order. A missing broadcast times out, and a wrong or extra one fails the comparison.
     */
    private void run(Intent intent, String... expected) throws Exception {
        broadcasts.clear();
        app.startService(intent);
        host.runUntil(() -> broadcasts.size() >= expected.length);
        assertEquals(java.util.Arrays.asList(expected), broadcasts);
    }

    private Intent intent(String action, String fileName) {
        // The explicit component makes startService reach the manager, where the ServiceHost picks
        // it up.
        return new Intent(action, null, app, Audio498439_PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName);
    }

    private Intent expandIntent(String fileName) {
        return intent(ACTION_EXPAND, fileName)
                .putExtra(EXTRA_FILES_RES_ID, R.array.audio498439_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.audio498439_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audio498439_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audio498439_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandBuildsItemsFromArraysAndSavesThemForTheNextLoad() throws Exception {
        // Expanding needs a current playlist; its items come from the four string arrays passed in
        // expandIntent.
        setCurrentPlaylist(new Playlist("498439", "Songs"));
        run(expandIntent("list.json"), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, getStatus(app));

        setCurrentPlaylist(null);
        run(createLoadIntent(app, "list.json"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Songs", loaded.name);
        String[] files = app.getResources().getStringArray(R.array.audio498439_files);
        String[] descriptions = app.getResources().getStringArray(R.array.audio498439_descriptions);
        assertEquals(files.length, loaded.items.size());
        assertEquals(files[2], loaded.items.get(2).file);
        assertEquals(descriptions[1], loaded.items.get(1).description);
        assertEquals("Track 2", loaded.items.get(1).title);
    }

    @Test
    public void loadEndsNotFoundForNoFileAndStaleForAnOldOne() throws Exception {
        run(createLoadIntent(app, "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        // Writes the file directly through the loader, without the service.
        new Playlist.PlaylistLoader(new Playlist("1", "old")).save(app, "old.json");
        // The 5 ms sleep makes the file older than the 1 ms maximum age, so the load reports it as
        // STALE.
        Thread.sleep(5);
        run(intent(ACTION_LOAD, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L), "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.STALE, getStatus(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameEndInErrors() throws Exception {
        // @Before cleared the current playlist, so there is nothing to expand.
        run(expandIntent("list.json"), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));

        setCurrentPlaylist(new Playlist("1", "list"));
        // An empty file name makes the save fail with ERROR_SAVING.
        run(intent(ACTION_SAVE, ""), "ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("1", "list")).save(app, "list.json");
        Audio498439_PlaylistManager manager = Robolectric.buildService(Audio498439_PlaylistManager.class).create().get();
        // The private worker looper is read by reflection so that its queue can be held.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // The load waits on the worker until the cancel has arrived on the main thread.
        shadowOf(worker).pause();
        // Start ids 1 and 2 are passed directly, bypassing the ServiceHost.
        manager.onStartCommand(createLoadIntent(app, "list.json"), 0, 1);
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio498439_PlaylistManager.class), 0, 2);
        // Releasing the worker runs the queued load, which finds the cancel already delivered and
        // ends with a single ERROR.
        shadowOf(worker).unPause();
        host.runUntil(() -> broadcasts.size() == 1);
        assertEquals("ERROR", broadcasts.get(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        assertNull(getCurrentPlaylist());
    }
}
