/*
 * Drives one audio screen from the playlist to a track's details. onCreate listens for the
 * playlist manager's local broadcasts, asks it to load the saved playlist and binds
 * AudioCacheService. A missing playlist is expanded from string arrays, and a loaded or expanded
 * one fills the list. A tapped row shows progress dialog 3 while a TrackLoader fetches the file
 * and a background thread reads its tags. One of three main-thread runnables then closes dialog 3
 * and shows either dialog 2, built from the shared track fields and trackInfoText, or a toast.
 */
package com.cydevia.lagupeterpan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio screen: lists the playlist's tracks, and shows a track's info once the audio cache has
 * its file.
 */
public class Audio498439 extends AppCompatActivity {

    /**
     * PLAYLIST_FILE is both the file the load request names and the file an expanded playlist is
     * saved to.
     */
    static final String PLAYLIST_ID = "498439";
    static final String PLAYLIST_FILE = "audio498439_playlist.json";
    /**
     * The cache map file this screen activates once the cache service connects.
     */
    static final String CACHE_FILE = "audio498439_cache.json";

    String errorMessage;
    /**
     * Written on the main thread by TrackInfoLoadedListener or ShowFallbackInfo just before
     * updateTrackInfoText reads them.
     */
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String itemDuration;
    boolean trackLoaded;

    /**
     * The message of dialog 2; empty until a track's info is composed.
     */
    private String trackInfoText = "";
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private AudioCacheService audioCache;
    /**
     * The TrackLoader of the last tapped track; cleared when its info is shown, and cancelled in
     * onDestroy while still set.
     */
    private TrackLoader trackLoader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so prefix + "broadcast.ERROR" becomes "broadcast.ERROR".
            // The filter admits only actions that start with that prefix.
            String action = intent.getAction().substring(Audio498439_PlaylistManager.getPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Both cases read the playlist the manager holds, not one carried in the intent.
                showPlaylist(Audio498439_PlaylistManager.getCurrentPlaylist());
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED leads to building the playlist from the app's resources.
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(action)) {
                Toast.makeText(Audio498439.this, R.string.unable_to_get_playlist, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs AudioCacheService's onBind to return a ServiceBinder of itself.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Downloads are recorded in the screen's own cache file.
            audioCache.activateMap(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio498439);

        String prefix = Audio498439_PlaylistManager.getPrefix();
        // The receiver is registered before the load request starts, so no result broadcast can go
        // out before anyone listens.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts tagged CATEGORY_DEFAULT need this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio498439_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // BIND_AUTO_CREATE creates the service if it is not running; the binding then lasts until
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no playlist broadcast reaches the screen while it is being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A load still in progress is stopped by sending ACTION_CANCEL to the manager service.
        if (Audio498439_PlaylistManager.isLoading(this)) {
            startService(new Intent(Audio498439_PlaylistManager.ACTION_CANCEL, null, this, Audio498439_PlaylistManager.class));
        }
        if (trackLoader != null) {
            trackLoader.cancel();
        }
        // Pairs with the bindService in onCreate; unbinding a connection that was never bound
        // throws, so the two calls must stay together.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** No saved playlist: builds it from the string arrays, and saves it for the next start. */
    private void expandPlaylist() {
        // The app name serves as both the playlist's name and its title.
        Playlist playlist = new Playlist(PLAYLIST_ID, getString(R.string.app_name));
        playlist.title = getString(R.string.app_name);
        Audio498439_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio498439_PlaylistManager.ACTION_EXPAND, null, this, Audio498439_PlaylistManager.class);
        // The four arrays are passed by resource id, not by content.
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio498439_files);
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio498439_titles);
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio498439_descriptions);
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio498439_track_types);
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With this flag the expanded playlist is saved under PLAYLIST_FILE, the same file
        // onCreate asks to load.
        intent.putExtra(Audio498439_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Rows are built in the order of items, so a clicked position picks the matching
        // AudioItem; items is final so the click listener can use it.
        final List<AudioItem> items = playlist.items;
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : items) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        ListView list = findViewById(R.id.playlist);
        // simple_list_item_2 shows the title in text1 and the description in text2.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadTrack(items.get(position));
            }
        });
    }

    /** Shows the loading dialog while the audio cache gets the track's file. */
    private void loadTrack(AudioItem item) {
        // Dialog 3 stays up until ShowTrackInfoError, ShowFallbackInfo or TrackInfoLoadedListener
        // removes it.
        showDialog(3);
        // A new TrackLoader is made for each tap and kept so that onDestroy can cancel it.
        trackLoader = new TrackLoader(this, audioCache);
        trackLoader.load(item.file, new TrackLoadListener(this, item));
    }

    /** Reads the loaded file's tags off the main thread, then shows them, or the fallback. */
    private void readTrackInfo(final AudioItem item, final LoadedTrack loadedTrack) {
        // Reading metadata blocks on file I/O, so it runs on its own thread; screen fields and
        // dialogs are touched only from runnables posted with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(loadedTrack.path);
                    // info is built before the duration is parsed, so a failure there still shows
                    // the tags, along with whatever duration the item already held.
                    info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (millis != null) {
                        // Example: "185000" ms gives 185 s, shown as "3:05"; Locale.US keeps the
                        // digits ASCII.
                        long seconds = Long.parseLong(millis) / 1000;
                        // item.duration is written here on the background thread and read later on
                        // the main thread by both display runnables.
                        item.duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
                    }
                    retriever.release();
                } catch (Exception e) {
                    // The file's tags can't be read
                }
                // A null info means setDataSource or the tag reads failed, so only the item's own
                // title and duration are shown.
                if (info == null) {
                    runOnUiThread(new ShowFallbackInfo(Audio498439.this, item));
                } else {
                    final TrackInfo trackInfo = info;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoLoadedListener(Audio498439.this, item).onTrackInfoLoaded(trackInfo);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Missing tags become "" so that the formatted track info never shows "null".
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** The track loader has done its work. */
    private void releaseTrackLoader() {
        trackLoader = null;
    }

    /** Composes the track info dialog's text from the track fields. */
    private void updateTrackInfoText() {
        // The format arguments go in this order: title, artist, album, year, duration.
        trackInfoText = getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackYear, itemDuration);
    }

    /** Drops the last track info dialog, so that showDialog(2) builds it with the new track. */
    private void resetTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is indeterminate, because no progress value is ever set.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track));
            return dialog;
        }
        // Android calls onCreateDialog only when a dialog id is first shown after being removed,
        // so the title and message are captured then. resetTrackInfoDialog makes the next
        // showDialog(2) rebuild it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(itemTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A static nested class that holds the screen explicitly and is passed to TrackLoader.load for
     * one AudioItem.
     */
    static final class TrackLoadListener implements TrackLoader.AudioTrackListener {

        final Audio498439 audio;
        final AudioItem item;

        TrackLoadListener(Audio498439 p_audio, AudioItem p_item) {

            audio = p_audio;
            item = p_item;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack loadedTrack) {

            // readTrackInfo starts its own thread, so this call returns at once.
            audio.readTrackInfo(item, loadedTrack);
        }

        @Override
        public final void onLoadFailed(String message, int code) {

            // Only these two codes record the message; other codes leave errorMessage as it was.
            if ( code == TrackLoader.ERROR_DOWNLOAD_NOT_STARTED || code == TrackLoader.ERROR_CACHE ) audio.errorMessage = message;

            // runOnUiThread puts the error display on the main thread, whatever thread calls
            // onLoadFailed.
            audio.runOnUiThread(new ShowTrackInfoError(audio));
        }
    }

    /**
     * readTrackInfo posts this listener to the main thread with the tags it read.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio498439 audio;
        final AudioItem item;

        TrackInfoLoadedListener(Audio498439 p_audio, AudioItem p_item) {

            audio = p_audio;
            item = p_item;
        }

        @Override
        public final void onTrackInfoLoaded( TrackInfo pTrackInfo ) {

            // Dialog 3 is removed before dialog 2 is shown at the end.
            audio.removeDialog(3);

            audio.releaseTrackLoader();

            audio.itemTitle = item.title;

            // Null track info leaves title, artist and album empty rather than null.
            if ( pTrackInfo != null ) {

                audio.trackTitle = pTrackInfo.title;

                audio.trackArtist = pTrackInfo.artist;
                audio.trackAlbum = pTrackInfo.album;

            } else {

                audio.trackTitle = "";
                audio.trackArtist = "";
                audio.trackAlbum = "";
            }

            // The year is always cleared; TrackInfo supplies none here.
            audio.trackYear = "";

            audio.itemDuration = item.duration;

            // The text is composed before dialog 2 is removed and shown, because onCreateDialog
            // reads trackInfoText.
            audio.updateTrackInfoText();

            // trackLoaded becomes true only after every metadata field is filled.
            audio.trackLoaded = true;

            audio.resetTrackInfoDialog();

            audio.showDialog(2);
        }
    }

    /**
     * Runs when the tags cannot be read, and builds dialog 2 from the AudioItem alone.
     */
    static final class ShowFallbackInfo implements Runnable {

        final Audio498439 audio;
        final AudioItem item;

        ShowFallbackInfo(Audio498439 p_audio, AudioItem p_item) {

            audio = p_audio;
            item = p_item;
        }

        /**
         * Fallback path: the item's title and duration, with all track metadata cleared so no earlier
         * values remain.
         */
        @Override
        public final void run() {

            audio.removeDialog(3);

            audio.releaseTrackLoader();

            // Here resetTrackInfoDialog runs before trackLoaded is set true.
            audio.resetTrackInfoDialog();

            audio.itemTitle = item.title;

            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";

            audio.itemDuration = item.duration;

            audio.updateTrackInfoText();

            audio.trackLoaded = true;

            audio.showDialog(2);
        }
    }

    /**
     * Runs when the track could not be loaded at all.
     */
    static final class ShowTrackInfoError implements Runnable {

        final Audio498439 audio;

        ShowTrackInfoError(Audio498439 p_audio) {

            audio = p_audio;
        }

        @Override
        public final void run() {

            // Only dialog 3 is closed; no track fields or trackLoaded change.
            audio.removeDialog(3);

            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
