/*
 * Loads an audio cache map from a named file on the IntentService worker thread and registers it
 * with AudioCacheService, answering each request with a local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, carrying the request's extras. The running load's task sits in a
 * volatile field so that a CANCEL handled in onStartCommand on the main thread, or onDestroy, can
 * cancel it while load runs. After load returns, the task's isCancelled decides between the
 * CANCELLED broadcast and registration.
 */
package com.cydevia.lagupeterpan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because it is set on the worker thread and cancelled on the main thread.
     */
    private volatile LoadTask loadTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancels a load still running when the service is destroyed; the worker then sends
        // CANCELLED for it.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FILENAME");
        // A missing or empty name with any action other than CANCEL falls through to the ERROR
        // broadcast at the end.
        if (fileName == null || fileName.length() <= 0) {
            // A CANCEL request was handled in onStartCommand; it is queued only so the service
            // stops after it.
            if ("com.cydevia.lagupeterpan.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
                return;
            }
        } else {
            // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread
            // while load() runs; read here through a local, as onDestroy clears the field.
            LoadTask task = loadTask = new CancelableLoadTask();
            try {
                // Sized from AudioCacheService's current cache size.
                AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                audioCacheMap.load(this, fileName, task);
                // A cancelled load is broadcast but never registered, so AudioCacheService keeps
                // whatever map it had for this file.
                if (task.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    // Put again after the copied extras so the name is present under this key
                    // whatever the request carried.
                    broadcastIntent.putExtra("com.cydevia.lagupeterpan.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                
                // Registered before LOADED is sent, so receivers of the broadcast can already find
                // the map.
                AudioCacheService.registerMap(fileName, audioCacheMap);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (FileNotFoundException e) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (IOException e) {
                // Any other read error falls through to the ERROR broadcast below.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagupeterpan.AudioCacheLoader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            // Copies all of the request's extras, so receivers can match the error to their
            // request.
            broadcastIntent.putExtras(intent);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only this action cancels, and only the running load: the loads queued behind it still
            // run. Every intent, including this one, is queued by the super call, so the service
            // stops after the last of them.
            if (action != null && action.equals("com.cydevia.lagupeterpan.AudioCacheLoader.action.CANCEL")) {
                if (loadTask != null) {
                    loadTask.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
