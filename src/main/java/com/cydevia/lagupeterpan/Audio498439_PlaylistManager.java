/*
 * Runs playlist work on a single background thread: loading a playlist file, building an expanded
 * playlist from four string-array resources, and saving a playlist to a file. Each outcome is
 * reported through a local broadcast, and the status name is written to shared preferences so
 * other components can poll it through the static is* helpers. onHandleIntent dispatches on the
 * action. EXPAND and SAVE start from the static currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the volatile fields the worker checks.
 */
package com.cydevia.lagupeterpan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498439_PlaylistManager extends IntentService {
    
    /**
     * Used as the shared preferences file name and as the prefix of the actions and broadcast
     * actions, but not of the extras below, so receivers should use the constants rather than
     * build keys from this prefix.
     */
    static public final String CONTEXT_ADDENDUM = "com.cydevia.lagupeterpan.Audio498439.PlaylistManager.";
    
    static public final String ACTION_LOAD = CONTEXT_ADDENDUM + "action.LOAD";
    static public final String ACTION_EXPAND = CONTEXT_ADDENDUM + "action.EXPAND";
    static public final String ACTION_SAVE = CONTEXT_ADDENDUM + "action.SAVE";
    static public final String ACTION_CANCEL = CONTEXT_ADDENDUM + "action.CANCEL";

    static public final String EXTRA_FILES_RES_ID = "com.cydevia.lagupeterpan.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.cydevia.lagupeterpan.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagupeterpan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagupeterpan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_FILENAME = "com.cydevia.lagupeterpan.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagupeterpan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagupeterpan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_PLAYLIST_ID = "com.cydevia.lagupeterpan.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = "com.cydevia.lagupeterpan.PlaylistManager.extra.STATUS";

    /**
     * Key inside the CONTEXT_ADDENDUM preferences file under which setStatus stores the status
     * name and getStatus reads it back.
     */
    static public final String STATUS = "STATUS";
    
    /**
     * Static so it outlives a destroyed service instance; written by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by onStartCommand and never cleared, so once a CANCEL arrives every later LOAD and
     * EXPAND handled by this instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and PLAYLIST_NOT_LOADED send its name, so
     * it must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio498439_PlaylistManager() {
        super("Audio498439_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio498439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // If this is 0, PlaylistManager will load the playlist regardless of age
        // Otherwise it will only load it if the age is between 0 and the value of this
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     * @return the playlist, or null if it was not found, could not be read, was cancelled or is too old
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist =  null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFileName);
            // A cancelled or failed load returns null without touching the status, which stays at
            // the LOADING set by onHandleIntent.
            if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
            } else {
                long ageMillisecs = now - playlistLoader.timestamp;
                // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms in the past, the
                // age exceeds the limit, so the result is STALE and null; a timestamp in the
                // future also counts as stale, and maxAge 0 skips the check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                        
                    // AudioService is told before onHandleIntent decides about cancellation,
                    // updates currentPlaylist or sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass, which keeps
            // NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Gets the last stored status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(CONTEXT_ADDENDUM, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant; a missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static public String getPrefix() {
        return CONTEXT_ADDENDUM;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist or a null or empty name reports ERROR_SAVING without writing anything.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so a CANCEL in onStartCommand can mark it; onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }
    
    /**
     * Updates both copies, so the broadcasts that read the field and the pollers that read
     * preferences see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CONTEXT_ADDENDUM + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(CONTEXT_ADDENDUM, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CONTEXT_ADDENDUM + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which is how receivers tell a cancel from a
        // load, expand or save error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any load or expansion that is still in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
                            || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                        || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name check so pollers see LOADING as soon as the request is
                // picked up.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always puts 0, which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancel that lands mid-load wins: even a loaded
                    // playlist is then neither stored nor broadcast as loaded.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast playlist loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(CONTEXT_ADDENDUM + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers calling getCurrentPlaylist on the
                        // broadcast get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(CONTEXT_ADDENDUM + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed or was cancelled.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a setCurrentPlaylist call during the expansion cannot
                // change the input halfway.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = inputPlaylist.id;
                // Callers must supply all four ids; a missing one stays 0, which getStringArray
                // rejects by throwing Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name still reads the flag and then makes
                // savePlaylist report ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                    playlistExpander.title = inputPlaylist.title;
                    playlistExpander.description = inputPlaylist.description;
                    playlistExpander.category = inputPlaylist.category;
                    playlistExpander.language = inputPlaylist.language;
                    // The new playlist takes the input's id, name and metadata but its tracks come
                    // only from the four resource arrays.
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService receives the input playlist, before currentPlaylist is switched
                    // to the expanded one.
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(CONTEXT_ADDENDUM + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    // Runs after the EXPANDED broadcast, so a SAVED or save-error broadcast always
                    // follows it.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist inputPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inputPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    // onStartCommand runs on the main thread before the intent is queued, so the
                    // cancel reaches the work in progress instead of waiting behind it.
                    cancelled = true;
                    if (playlistLoader != null) {
                        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    // stopSelf without a start id asks the service to stop even with starts still
                    // queued, which leads to onDestroy cancelling what is left.
                    stopSelf();
                }
            }
        }
        // The super call still queues CANCEL; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
