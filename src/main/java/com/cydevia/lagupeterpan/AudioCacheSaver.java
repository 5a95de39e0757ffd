/*
 * Writes a registered AudioCacheMap to its file on the IntentService worker thread, one request at
 * a time, and reports the outcome as a local broadcast whose action ends in the result. onCreate
 * moves the service to the foreground before any request is handled. onDestroy cancels the shared
 * saveTask, which map.save checks before writing. AudioCacheUpdater reuses save.
 */
package com.cydevia.lagupeterpan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME to that file, and broadcasts SAVED, CANCELLED
 * or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    LocalBroadcastManager broadcastManager;
    /** Cancelled when the service is stopped during a save */
    final LoadTask saveTask = new CancelableLoadTask();

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must go to the foreground soon.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    @Override
    public void onDestroy() {
        saveTask.cancel();
        super.onDestroy();
    }

    /** SAVED, CANCELLED or ERROR for saving the map under filename. */
    final String save(AudioCacheMap map, String filename) {
        try {
            map.save(this, filename, saveTask);
            // isCancelled is read after map.save returns, so CANCELLED means the task was
            // cancelled by this point, not that nothing was written.
            return saveTask.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // A filename with no registered map is reported as ERROR and no file is touched.
        String result = map == null ? "ERROR" : save(map, filename);
        Intent broadcastIntent = new Intent("com.cydevia.lagupeterpan.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
