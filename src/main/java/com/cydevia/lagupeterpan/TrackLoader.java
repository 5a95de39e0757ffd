/*
 * Resolves a URL to a local file path and reports it to a listener. A URL that is already cached
 * is answered synchronously. Otherwise load() registers a receiver and asks the cache to download;
 * the first broadcast that matches unregisters the receiver before calling back. The receiver
 * reads url and listener from instance fields, so one TrackLoader serves one load at a time.
 */
package com.cydevia.lagupeterpan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the audio cache: the cached file, else a download, whose end it
 * learns from the AudioCache broadcasts.
 */
final class TrackLoader {

    /** The audio cache broadcast an error while the track downloaded */
    static final int ERROR_CACHE = -1;
    /** No download could start */
    static final int ERROR_DOWNLOAD_NOT_STARTED = -3;

    interface AudioTrackListener {

        void onTrackLoaded(LoadedTrack loadedTrack);

        void onLoadFailed(String message, int code);
    }

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheApi audioCache;
    /**
     * Read by the receiver; each new load() replaces both this and the listener.
     */
    private String url;
    private AudioTrackListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String file = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILE");
            if ("com.cydevia.lagupeterpan.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // A download error carries the downloader's message or the URL as FILE, and names
                // no URL of its own, so any of them ends the wait. One without FILE is a cache
                // file's, not a download's.
                if (file != null && file.length() > 0) {
                    cancel();
                    listener.onLoadFailed(file, ERROR_CACHE);
                }
            } else if (url.equals(intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI"))) {
                // Unregistering first means a later broadcast for the same URL cannot call the
                // listener again.
                cancel();
                listener.onTrackLoaded(new LoadedTrack(url, intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH")));
            }
        }
    };

    TrackLoader(Context context, AudioCacheApi audioCache) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.audioCache = audioCache;
    }

    void load(String url, AudioTrackListener listener) {
        this.url = url;
        this.listener = listener;
        // A cached file is reported at once without registering the receiver, so no cancel() is
        // needed afterward.
        if (audioCache.isCached(url)) {
            listener.onTrackLoaded(new LoadedTrack(url, audioCache.getItemPath(url)));
            return;
        }
        IntentFilter filter = new IntentFilter("com.cydevia.lagupeterpan.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.cydevia.lagupeterpan.AudioCache.broadcast.ERROR");
        // A filter must contain every category an intent carries, so adding DEFAULT lets
        // broadcasts tagged with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download() runs, so a broadcast sent during that call is not missed.
        broadcastManager.registerReceiver(receiver, filter);
        // When download() returns false nothing will be broadcast, so the receiver is removed and
        // the URL is reported as the message.
        if (!audioCache.download(url)) {
            cancel();
            listener.onLoadFailed(url, ERROR_DOWNLOAD_NOT_STARTED);
        }
    }

    /** Stops waiting for the download. */
    void cancel() {
        broadcastManager.unregisterReceiver(receiver);
    }
}
