/*
 * Extends AudioCacheSaver and reuses its foreground start, saveTask, broadcast manager and save
 * method. Each request marks one key as downloaded in a cache map and then writes that map back to
 * its file.
 */
package com.cydevia.lagupeterpan;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, records KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one), saves that map like AudioCacheSaver,
 * and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cydevia.lagupeterpan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are ignored and get no broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.cydevia.lagupeterpan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydevia.lagupeterpan.extra.KEY");
        String result;
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        try {
            if (map == null) {
                // A map made here has no delete listener, and no status listener is set on it, so
                // setStatus below notifies no one.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    map.load(this, filename, saveTask);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it
                }
            }
            // Path and flag are set before setStatus, so a registered map's listener sees the item
            // complete when it is called.
            map.setPath(key, intent.getStringExtra("com.cydevia.lagupeterpan.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            result = save(map, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.cydevia.lagupeterpan.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the request's extras, so a receiver can tell which filename and
        // key it answers.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
