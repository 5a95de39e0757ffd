/*
 * Keeps a cache map of audio items keyed by source URL: it starts downloads, loads and saves the
 * map through separate worker services, and reports every result as a local broadcast. A download
 * request marks the item QUEUED, assigns it a path, moves the service to the foreground and starts
 * FileDownloader. FileDownloaderReceiver then updates the item's status, and onDownloadDone leaves
 * the foreground and saves the map once no downloads remain. Loads and saves go through
 * startLoader and startSaver, where loadingFilename, savingFilename and nextFilename stop
 * duplicate requests and queue a load behind a save. Maps are shared by filename through a static
 * registry, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.cydevia.lagupeterpan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods at the end forward to whichever cacheMap is active at the moment and
 * return neutral values (empty string, false, an empty item) when onDestroy has set cacheMap to
 * null.
 */
@SuppressWarnings({"WeakerAccess", "UnnecessaryLocalVariable", "SyntheticAccessor", "BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
public class AudioCacheService extends Service implements AudioCacheApi
{

    // Prefix for SharedPreferences keys that record a cache filename as having no file; for
    // example, the filename "a.cache" gives the key "notfound_a.cache".
    private static final String CACHE_NOTFOUND_PREFIX = "notfound_";
    // Static registry of maps by filename, created lazily by registerMap and shared across
    // instances in the process. ConcurrentHashMap does not accept null keys or values, so
    // registerMap turns a null map into a removal.
    @SuppressWarnings("StaticCollection")
    private static Map<String, AudioCacheMap> cacheMaps =  null;

    //
    // Private Data
    //

    LocalBroadcastManager broadcastManager;
    // The four receivers are created and registered in onCreate and then unregistered and set to
    // null in onDestroy. Each is registered only when its field is null, so one instance is never
    // registered twice.
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Set by startLoader and cleared when the loader reports CANCELLED, FILE_NOT_FOUND or ERROR
    // for this name, or LOADED for the current file. While it is set, startLoader refuses to start
    // the same filename again.
    private String loadingFilename; // Filename currently being loaded.
    // Set by startSaver; saver broadcasts are ignored unless their filename equals this value, and
    // each SAVED, CANCELLED or ERROR for it resets the value to empty.
    private String savingFilename; // Filename currently being saved.
    // Read by the saver receiver once a save ends; startLoader and the loader's LOADED branch
    // clear it when they handle the same name, so the file is not loaded twice.
    private String nextFilename = ""; // Filename to load as soon as current save is complete
    // Assigned only by activateMap. It is the default name for SAVE_CACHE and LOAD_CACHE, is
    // stamped into each download request, and is compared against the filename in downloader
    // broadcasts.
    String currentFilename = ""; // Filename to make active when a loader completes
    // Compared with lastSaveTime by isChanged. It is updated on every item status change and on
    // every successful load or merge.
    private long lastChangeTime; // Timestamp of last change to cacheMap
    // Updated only when the saver reports SAVED for savingFilename, so a cancelled or failed save
    // still leaves isChanged true.
    private long lastSaveTime; // Timestamp of last write of cacheMap to disk
    // Receives the same status changes as the STATUS_CHANGE broadcast, called right after that
    // broadcast is sent.
    private AudioCacheApi.StatusListener listener;

    // Stuff for foreground notifications
    private NotificationCompat.Builder notificationBuilder;
    // Obtained in onCreate; it posts progress updates under the same notification id that
    // startForeground uses, so progress replaces the foreground notification in place.
    private NotificationManager notificationManager;
    // Incremented by showForeground once per started download and decremented by onDownloadDone.
    // When it reaches zero the foreground state is dropped, and any negative value is reset to
    // zero.
    private int activeDownloads;

    // Pending downloads
    private Set<String> pendingDownloads;

    // Cached audio
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // The map calls this after it tries to delete a file for from_url; success becomes a
        // DELETED broadcast, and failure becomes an ERROR broadcast whose message includes the
        // path.
        @Override
        public final void onDelete(String from_url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from_url, path);
            } else {
                broadcastErrorMessage(from_url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // The initial map is built from getCacheSize() and the delete listener; onCreate attaches the
    // status listener, and onCreate replaces the map if it is null or AudioCacheMap.EMPTY.
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
    // Attached to every map that becomes active (in onCreate, activateMap and mergeCachedFile) so
    // that item changes mark the cache as changed.
    private AudioCacheApi.StatusListener itemListener = new ItemStatusListener();

//////
///// Auxiliary classes
//////

    private class ItemStatusListener implements AudioCacheApi.StatusListener
    {
        /**
         * Setting lastChangeTime here makes isChanged true, so the next onDownloadDone or
         * onDestroy saves the map; the broadcast is sent before the external listener is notified.
         */
        public final void onStatusChanged(String from_url, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(from_url, status);
            if (listener != null) {
                listener.onStatusChanged(from_url, status);
            }
        }
    }

    // Handles FileDownloader broadcasts. An event is applied to cacheMap only when the request's
    // cache filename equals currentFilename or the URL already has an item in the active map; for
    // other requests, only a finished download is acted on, and it is forwarded to
    // AudioCacheUpdater.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This is the filename stamped into the request by startDownload; it can differ from
            // currentFilename when the active file changed while the download was running.
            String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatch = false;
            if (filename != null && filename.equals(currentFilename)) {
                filenameMatch = true;
            }
            // A Set holds the pending URLs, so addPending here is harmless even though
            // startDownload already added this URL.
            if ("com.cydevia.lagupeterpan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0 &&
                    (filenameMatch || cacheMap.hasItem(from_url))) {
                    String to_file = intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH");
                    cacheMap.setStatus(from_url, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(from_url);
                    broadcastDownloading(from_url, to_file);
                }
            }
            if ("com.cydevia.lagupeterpan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0) {
                    // finish must be decided before removePending runs, because once the URL is
                    // removed isDownloadPending returns false and onDownloadDone would never
                    // balance the foreground count.
                    boolean finish = false;
                    if (filenameMatch || cacheMap.hasItem(from_url)) {
                        String to_file = intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH");
                        // Sets the item's flag, which deleteCached later clears, before the status
                        // change triggers the status listener.
                        cacheMap.setFlag(from_url, true);
                        cacheMap.setStatus(from_url, CacheItem.CacheStatus.DOWNLOADED);
                        // When AUTOPLAY is set, the pending intent supplied with the request is
                        // fired; a cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        if (filenameMatch || isDownloadPending(from_url))
                        {
                            finish = true;
                        }
                        removePending(from_url);
                        broadcastDownloaded(from_url, to_file);
                        if (finish) {
                            onDownloadDone();
                        }
                    }
                    // When the request was made for a different cache file, the result goes to
                    // AudioCacheUpdater as SET_DOWNLOADED together with all the original extras.
                    // This happens even if the active map also held the URL, and the outcome
                    // returns through AudioCacheUpdaterReceiver.
                    if (!filenameMatch) {
                        String to_path = intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH");
                        sendSetDownloaded(filename, from_url, to_path, intent);
                    }
                }
            } else if ("com.cydevia.lagupeterpan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0 &&
                    (filenameMatch || cacheMap.hasItem(from_url))) {
                    // A missing extra defaults to zero bytes; both values are cast to int for the
                    // progress bar.
                    long progress_bytes = intent.getLongExtra("com.cydevia.lagupeterpan.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.cydevia.lagupeterpan.extra.TOTAL_BYTES", 0);
                    String to_file = intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH");
                    String status = "";
                    if (to_file != null) {
                        // The notification text is the last path segment, so "/files/audio/a.mp3"
                        // is shown as "a.mp3".
                        status = getFileName(to_file);
                    }
                    // The shared builder keeps the text and progress set here until the next build
                    // changes them.
                    Notification notification = getNotificationBuilder()
                        .setContentText(status)
                        .setProgress((int)total_bytes, (int)progress_bytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cydevia.lagupeterpan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0 &&
                    (filenameMatch || cacheMap.hasItem(from_url))) {
                    cacheMap.setStatus(from_url, CacheItem.CacheStatus.CANCELLED);
                    boolean finish = false;
                    // The same pattern as DOWNLOADED: finish is computed before removePending so
                    // that onDownloadDone runs exactly when this URL was still counted as pending.
                    if (filenameMatch || isDownloadPending(from_url))
                    {
                        finish = true;
                    }
                    removePending(from_url);
                    if (finish) {
                        onDownloadDone();
                    }
                }
            } else if ("com.cydevia.lagupeterpan.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
                if (from_url != null && from_url.length() > 0 &&
                    (filenameMatch || cacheMap.hasItem(from_url))) {
                    cacheMap.setStatus(from_url, CacheItem.CacheStatus.ERROR);
                    String error_message = intent.getStringExtra("com.cydevia.lagupeterpan.extra.ERROR_MESSAGE");
                    // The downloader's message goes under the FILE extra, not ERROR_MESSAGE;
                    // without a message, broadcastError sends an empty FILE.
                    if (error_message != null && error_message.length() > 0) {
                        // The downloader's message is passed on as the file extra
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.cydevia.lagupeterpan.extra.FILE", error_message);
                        broadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }
                    boolean finish = false;
                    if (filenameMatch || isDownloadPending(from_url))
                    {
                        finish = true;
                    }
                    removePending(from_url);
                    if (finish) {
                        onDownloadDone();
                    }
                }
            }
        }
    }

    // Handles AudioCacheSaver results. Each outcome is applied only for the filename being saved,
    // resets savingFilename, and then starts any load queued in nextFilename.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED moves lastSaveTime, so isChanged stays false until the next item
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // nextFilename is cleared after startLoader, so a load request that
                        // arrives during the save runs exactly once after the save ends.
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // NB do NOT update lastSaveTime!
                    // This would prevent automatic save on cancel
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose map is to be folded
    // into the active one; otherwise a load is applied only when it is for currentFilename.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Both the broadcast and the change timestamp depend on mergeCachedFile
                        // succeeding, which requires a map registered for this filename.
                        if (mergeCachedFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // activateMap picks up the map registered for this filename and merges
                            // the previously active map into it.
                            activateMap(filename, true);
                            // Avoid double loading next file
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared only after activateMap. If activateMap
                            // finds no registered map, its startLoader call sees the same
                            // loadingFilename and does not start a second load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is remembered in preferences so that isNotFound
                // reports it later; no error is broadcast.
                if (merge) {
                    // Save that there is no cache file for this data
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; only the load tracked in loadingFilename
                // produces an ERROR broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheUpdater results for downloads forwarded by sendSetDownloaded. The URL
    // arrives under KEY, and a pending URL is removed so that the foreground count is reduced.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.KEY");
                if (from_url != null && from_url.length() > 0) {
                    String to_path = intent.getStringExtra("com.cydevia.lagupeterpan.extra.PATH");
                    if (intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // A URL that is not pending is still reported as DOWNLOADED, but
                    // onDownloadDone is skipped so the foreground count is not lowered twice.
                    if (isDownloadPending(from_url)) {
                        removePending(from_url);
                        broadcastDownloaded(from_url, to_path);
                        onDownloadDone();
                    } else {
                        broadcastDownloaded(from_url, to_path);
                    }
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.KEY");
                if (from_url != null && from_url.length() > 0 &&
                    isDownloadPending(from_url)) {
                    removePending(from_url);
                    onDownloadDone();
                }
            } else if ("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String from_url = intent.getStringExtra("com.cydevia.lagupeterpan.extra.KEY");
                if (from_url != null && from_url.length() > 0)
                {
                    if (isDownloadPending(from_url))
                    {
                        removePending(from_url);
                        onDownloadDone();
                    }
                }
            }
        }
    }

//////
///// Public Static methods
//////

    static int getCacheSize()
    {
        // Every AudioCacheMap built by this class receives this value.
        return 1024;
    }

    // Check if a filename has been marked as 'not found'
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        // Uses the same preference file name and key prefix as markNotFound, so only names stored
        // by markNotFound read as true.
        if (filename.length() > 0)
        {
            SharedPreferences prefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean(CACHE_NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    // Register an AudioCacheMap for a filename.
    // A null map removes the registration.
    public static void registerMap(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null)
            {
                cacheMaps.put(filename, cache);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    // Get an AudioCacheMap that has been registered for a filename.
    // Returns null if no map is registered for the filename.
    public static AudioCacheMap getRegisteredMap(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

//////
///// Private methods
//////

    private void showForeground(Notification notification)
    {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    @SuppressWarnings({"TypeMayBeWeakened", "SameParameterValue"})
    private void sendSetDownloaded(String audio_filename, String from_url, String to_path, Intent intent)
    {
        if (audio_filename != null && !audio_filename.isEmpty())
        {
            if (from_url != null && !from_url.isEmpty())
            {
                if (to_path != null && !to_path.isEmpty())
                {
                    Intent set_downloaded = new Intent("com.cydevia.lagupeterpan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                    {
                        Bundle extras = intent.getExtras();
                        set_downloaded.putExtras(extras);
                    }
                    set_downloaded.putExtra("com.cydevia.lagupeterpan.extra.AUDIO_CACHE_FILENAME", audio_filename);
                    set_downloaded.putExtra("com.cydevia.lagupeterpan.extra.KEY", from_url);
                    set_downloaded.putExtra("com.cydevia.lagupeterpan.extra.PATH", to_path);
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService on earlier versions.
                    ContextCompat.startForegroundService(this, set_downloaded);
                }
            }
        }
    }

    // apply() writes the preference asynchronously; a null or empty filename writes nothing.
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(CACHE_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Makes the map loaded for filename the active one. It first absorbs the current map's items,
    // then is registered under currentFilename, which is left unchanged. Returns false, with no
    // change made, when filename is empty, equals currentFilename, or has no registered map.
    private boolean mergeCachedFile(String filename)
    {
        boolean success = false;
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(currentFilename))
            {
                AudioCacheMap copyCache = getRegisteredMap(filename);
                if (copyCache != null) {
                    String path;
                    // The listeners are moved over before the swap, so changes made during or
                    // after the merge reach this service.
                    copyCache.deleteListener = mapListener;
                    copyCache.statusListener = itemListener;
                    if (copyCache != cacheMap && cacheMap != null) {
                        copyCache.mergeFrom(cacheMap);
                    }
                    // After this assignment the registry holds the same map under both names until
                    // the remove below drops the merged filename.
                    cacheMap = copyCache;
                    registerMap(currentFilename, cacheMap);
                    // Delete merged file
                    File file = getFileStreamPath(filename);
                    path = file.getAbsolutePath();
                    if (file.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                            }
                        }).execute(path);
                    }

                    // Set marker that this filename has no cached file
                    markNotFound(AudioCacheService.this, filename);
                    // Forget the loaded cached map
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    // Saves without checking isChanged; startSaver ignores an empty name or a save already running
    // for the same name.
    final void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    // Saves only when an item changed after the last SAVED, and always under currentFilename.
    private void saveIfChanged()
    {
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    // This and the other broadcast helpers send locally through LocalBroadcastManager with
    // CATEGORY_DEFAULT, the same category the receivers in this class filter on.
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Sent by startDownload when an item's file already exists on disk and no download is needed.
    private void broadcastAlreadyInCache(String from_url, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", from_url);
        intent.putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    // The status is sent as the enum constant's name, and the URL goes under FILE rather than
    // FROM_URI.
    private void broadcastStatusChanged(String from_url, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.STATUS", status.name());
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILE", from_url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_url, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", from_url);
        intent.putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String from_url, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", from_url);
        intent.putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_url, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", from_url);
        intent.putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    // Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which supplies
    // both.
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Used for delete failures; the message is formatted with the file path by the caller.
    final void broadcastErrorMessage(String from_url, String error_message)
    {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagupeterpan.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.cydevia.lagupeterpan.extra.FILE", from_url);
        broadcastManager.sendBroadcast(intent);
    }

    // Both timestamps start at zero, so a fresh service reports false; with lastChangeTime 5000
    // and lastSaveTime 4000 it reports true until a later SAVED.
    private boolean isChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    // Built once and reused, so text and progress set by one caller remain until another overrides
    // them; the "audio_cache" channel it names is created in onCreate on API 26 and later.
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // If no map is registered for filename, a new empty map is created, registered and filled by a
    // loader. Otherwise the registered map takes over this service's listeners and, when merge is
    // true, the contents of the current map. currentFilename is set in both cases.
    final void activateMap(String filename, boolean merge)
    {
        AudioCacheMap actmap = getRegisteredMap(filename);
        if (actmap == null) {
            // No registered map: create one and load it
            cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Apply to new map
            actmap.deleteListener = mapListener;
            actmap.statusListener = itemListener;
            // Merging a map into itself is skipped; on a fresh map there is nothing to merge.
            if (merge && cacheMap != null && actmap != cacheMap) {
                actmap.mergeFrom(cacheMap);
            }
            cacheMap = actmap;
        }
        currentFilename = filename;
    }

    // Does nothing for an empty name or for a load already running for the same name.
    // loadingFilename is set before the service starts, so a second call made meanwhile is
    // ignored.
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loader);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    // Does nothing without a name or map, or while the same filename is already being saved. The
    // map is registered under the filename first, so getRegisteredMap can reach it by that name.
    private void startSaver(String filename, AudioCacheMap act_map)
    {
        if (filename != null && filename.length() > 0 && act_map != null)
        {
            if (!filename.equals(savingFilename)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, act_map);
                saver.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    // The set is created lazily; removePending sets it back to null when it empties, which is why
    // isDownloadPending checks for null.
    private void addPending(String from_url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from_url);
    }

    private void removePending(String from_url)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(from_url);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    // A value below zero, for example from an extra completion, is reset to zero. Once nothing is
    // downloading, a changed map is saved and stopForeground(true) removes the notification.
    private void onDownloadDone()
    {
        activeDownloads -= 1;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            if (isChanged())
            {
                saveIfChanged();
            }
            stopForeground(true);
        }
    }

//////
///// Private Static methods
//////

    private static String getFileName(String out_file)
    {
        String result = "";
        if (out_file != null)
        {
            result = out_file;
            int ix = result.lastIndexOf('/');
            if (ix < 0)
            {
                ix = result.lastIndexOf('\\');
            }
            if (ix >= 0)
            {
                result = result.substring(ix + 1);
            }
        }
        return result;
    }

//////
///// Service
//////

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Create the notification channel, if required
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance channel for download progress
            NotificationChannel audio_channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hide the notification on the lock screen.
            audio_channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Do not show a badge count
            audio_channel.setShowBadge(false);
            audio_channel.enableLights(false);
            audio_channel.enableVibration(false);
            notificationManager.createNotificationChannel(audio_channel);
        }

        // Create the main item cache, if necessary
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
        }
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagupeterpan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagupeterpan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagupeterpan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagupeterpan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagupeterpan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.START"))
        {
            // Do nothing - this just force creates the AudioCacheService
        }
        else if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; if that is also empty,
            // saveFile receives the empty value and startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                // Default to currently active cached audio file
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save happens only when isChanged is true; without it the
            // save is forced.
            boolean onlychanged = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.ONLY_IF_CHANGED", false);
            if (!onlychanged || isChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                // Default to currently active cached audio file
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.SET_ITEM"))
        {
            // Not handled
        }
        else if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.DOWNLOAD"))
        {
            String from_uri = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY_INTENT");
            startDownload(from_uri, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals("com.cydevia.lagupeterpan.AudioCache.action.DELETE"))
        {
            String from_uri = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
            deleteCached(from_uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Force the use of the same instance each time that a bind is made.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Stop receiving status change events
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Prepare for destruction
        saveIfChanged();
        if (cacheMap != null)
        {
            // The listeners are detached so that the retained map no longer calls back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

//////
///// Interface AudioCacheApi
//////

    public final void setItemFlag(final String from_url, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(from_url, flag);
        }
    }

    public final void setItemStatus(final String from_url, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(from_url, status);
        }
    }

    public final void setItemProgress(final String from_url, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(from_url, progress);
        }
    }

    public final void setItemStatusProgress(final String from_url, int progress, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressStatus(from_url, progress, status);
        }
    }

    public final String getCacheDirectory()
    {
        String dir = "";
        if (cacheMap != null)
        {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    // Returns CacheItem.empty() instead of null when no map is active.
    public final CacheItem getItem(final String from_url)
    {
        CacheItem item;
        if (cacheMap != null)
        {
            item = cacheMap.getItem(from_url);
        }
        else
        {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(final String from_url)
    {
        boolean present = false;
        if (cacheMap != null)
        {
            present = cacheMap.hasItem(from_url);
        }
        return present;
    }

    public final boolean isCached(final String from_url)
    {
        boolean present = false;
        if (cacheMap != null)
        {
            present = cacheMap.isCached(from_url);
        }
        return present;
    }

    public final String getItemPath(final String from_url)
    {
        String path = "";
        if (cacheMap != null)
        {
            path = cacheMap.getPath(from_url);
        }
        return path;
    }

    public final String getItemFileName(final String from_url)
    {
        String filename = "";
        if (cacheMap != null)
        {
            filename = cacheMap.getFileName(from_url);
        }
        return filename;
    }

    // A null URL, or no pending set at all, gives false.
    final boolean isDownloadPending(String from_url)
    {
        boolean status = false;
        if (pendingDownloads != null && from_url != null)
        {
            status = pendingDownloads.contains(from_url);
        }
        return status;
    }

    // Starts a download with no overwrite and no autoplay; it returns the same result as
    // startDownload.
    public final boolean download(final String from_url)
    {
        return startDownload(from_url, false, false, null);
    }

    // Returns true when the URL is already pending, its cached file exists (the item becomes READY
    // and ALREADY_IN_CACHE is sent), or a download was started. It returns false with no map, an
    // empty URL, or no connectivity; a cached entry whose file is missing goes on to download.
    public final boolean startDownload(final String from_url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
    {
        boolean status = false;
        if (isDownloadPending(from_url))
        {
            // Return the current status
            status = true;
        }
        else
        {
            if (cacheMap != null && from_url != null && from_url.length() > 0) {
                // overwrite only skips this disk check; the request below always carries OVERWRITE
                // false.
                if (!overwrite && cacheMap.isCached(from_url)) {
                    String path = cacheMap.getPath(from_url);
                    File item_file = new File(path);
                    if (item_file.exists()) {
                        cacheMap.setStatus(from_url, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(from_url, path);
                        status = true;
                    }
                }
                // Download when not already cached on disk
                if (!status && ConnectivityUtil.isConnected()) {
                    // Only a download goes to the foreground; onDownloadDone takes it back.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    showForeground(notification);
                    cacheMap.setStatus(from_url, CacheItem.CacheStatus.QUEUED);
                    // The cache directory is created before a file path is chosen in it.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The map chooses the target path, and the request reads it back with getPath,
                    // so the request and the map hold the same path.
                    String path = cacheMap.nextFilename(from_url);
                    cacheMap.setPath(from_url, path);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", from_url);
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", cacheMap.getPath(from_url));
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY", autoplay);
                    // Stamping currentFilename lets the downloader receiver tell whether a result
                    // belongs to the active file or should be forwarded to AudioCacheUpdater.
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplay_intent != null)
                    {
                        downloader.putExtra("com.cydevia.lagupeterpan.extra.AUTOPLAY_INTENT", autoplay_intent);
                    }
                    downloader.putExtra("com.cydevia.lagupeterpan.extra.OVERWRITE", false);
                    // A response with the text/html content type is listed as unacceptable.
                    ArrayList<String> unacceptable_content_types = new ArrayList<>();
                    unacceptable_content_types.add("text/html");
                    downloader.putStringArrayListExtra("com.cydevia.lagupeterpan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_content_types);
                    startService(downloader);
                    status = true;
                    // The URL becomes pending right after the service starts, so a repeat call
                    // returns true without starting a second download.
                    addPending(from_url);
                }
            }
        }
        return status;
    }

    // Works only when a map is active, the URL is non-empty, the device is connected, and the item
    // is cached. It then returns true even if the stored path is empty and nothing is deleted.
    public final boolean deleteCached(final String from_url)
    {
        boolean status = false;
        if (cacheMap != null) {
            if (from_url != null && from_url.length() > 0) {
                if (ConnectivityUtil.isConnected()) {
                    if (cacheMap.isCached(from_url)) {
                        final String path = cacheMap.getPath(from_url);
                        if (path != null && path.length() > 0) {
                            File item_file = new File(path);
                            if (item_file.exists()) {
                                // The item is cleared only after the background delete reports its
                                // result: success sets the flag false, makes the item READY and
                                // broadcasts DELETED, and failure broadcasts an error.
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                        if (result) {
                                            cacheMap.setFlag(from_url, false);
                                            cacheMap.setStatus(from_url, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(from_url, path);
                                        } else {
                                            broadcastErrorMessage(from_url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // When the file is already missing, the item is reset the same way
                                // at once but without a DELETED broadcast.
                                cacheMap.setFlag(from_url, false);
                                cacheMap.setStatus(from_url, CacheItem.CacheStatus.READY);
                            }
                        }
                        status = true;
                    }
                }
            }
        }
        return status;
    }

}
