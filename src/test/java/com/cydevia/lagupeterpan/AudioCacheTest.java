/*
 * Exercises the audio cache through its real service intents against a local AudioServer,
 * recording every local broadcast the services send. Each test clears that record, sends a request
 * and waits for a named broadcast. It then checks the service's map, the files on disk and the
 * notifications. Other tests build AudioCacheMap directly to check saving, loading and
 * least-recently-used eviction.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Served as audio/wav, while PAGE is served as text/html so that its download ends in an
     * error.
     */
    private static final String TRACK = AudioServer.URL + "/audio/track1.wav";
    private static final String PAGE = AudioServer.URL + "/audio/page.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Action names without the package prefix, kept in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioServer server;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        server = new AudioServer().serve("/audio/track1.wav", "audio/wav").serve("/audio/page.wav", "text/html");
        IntentFilter filter = new IntentFilter();
        // Covers both the cache and the loader broadcasts, so one list shows their relative order.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction("com.cydevia.lagupeterpan." + action);
        }
        // DEFAULT is added so broadcasts tagged with that category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only prefixed actions, so cutting a fixed-length prefix is
                // always valid here.
                broadcasts.add(intent.getAction().substring("com.cydevia.lagupeterpan.".length()));
            }
        }, filter);
        // After one step the cache service is running, as AppStartTest also checks.
        host.step();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        // start() opens a new server for every test, so each one is closed here.
        server.close();
    }

    private void send(String action, String extra, String value, final String expected) throws Exception {
        // Cleared first so that a broadcast left over from an earlier request cannot satisfy the
        // wait.
        broadcasts.clear();
        // Action and extra are built from short names. For example, send("DELETE", "FROM_URI",
        // url, ...) sends action ...AudioCache.action.DELETE with extra ...extra.FROM_URI.
        app.startService(new Intent("com.cydevia.lagupeterpan.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.cydevia.lagupeterpan.extra." + extra, value));
        host.runUntil(() -> broadcasts.contains(expected));
    }

    @Test
    public void downloadCachesTheFileOnceThenAnswersAlreadyInCache() throws Exception {
        send("DOWNLOAD", "FROM_URI", TRACK, "AudioCache.broadcast.DOWNLOADED");
        // After a download the item is cached with status DOWNLOADED, and its file sits at
        // getItemPath.
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TRACK).status);
        File file = new File(cache.getItemPath(TRACK));
        assertEquals(2044, file.length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No download notification remains once the download has finished.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A second request for the same URL answers ALREADY_IN_CACHE and moves the item to READY.
        send("DOWNLOAD", "FROM_URI", TRACK, "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(TRACK).status);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        // For the text/html answer the item is kept with status ERROR, but it is not cached and no
        // file is left at its path.
        send("DOWNLOAD", "FROM_URI", PAGE, "AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(PAGE).status);
        assertFalse(cache.isCached(PAGE));
        assertFalse(new File(cache.getItemPath(PAGE)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() throws Exception {
        send("DOWNLOAD", "FROM_URI", TRACK, "AudioCache.broadcast.DOWNLOADED");
        // The path is captured before the delete, since the item is cleared afterward.
        File file = new File(cache.getItemPath(TRACK));
        send("DELETE", "FROM_URI", TRACK, "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void savedCacheLoadsIntoAnotherServiceInstance() throws Exception {
        // Activating cache.json first makes the download and the save below act on that map.
        cache.activateMap("cache.json", false);
        send("DOWNLOAD", "FROM_URI", TRACK, "AudioCache.broadcast.DOWNLOADED");
        String path = cache.getItemPath(TRACK);
        send("SAVE_CACHE", "FILENAME", "cache.json", "AudioCache.broadcast.SAVED");

        // A new process: no map is registered, and a new service loads the file.
        AudioCacheMap saved = AudioCacheService.getRegisteredMap("cache.json");
        // saved holds the old map for the assertNotSame below. Clearing the registration makes
        // LOAD_CACHE read the file instead of reusing that map.
        AudioCacheService.registerMap("cache.json", null);
        // Built directly rather than through startService, so onStartCommand is called by hand
        // with start id 1.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts.clear();
        other.onStartCommand(new Intent("com.cydevia.lagupeterpan.AudioCache.action.LOAD_CACHE")
                .putExtra("com.cydevia.lagupeterpan.extra.FILENAME", "cache.json"), 0, 1);
        host.runUntil(() -> broadcasts.contains("AudioCacheLoader.broadcast.LOADED"));
        other.activateMap("cache.json", false);
        assertNotSame(saved, AudioCacheService.getRegisteredMap("cache.json"));
        assertTrue(other.isCached(TRACK));
        // The same path after the round trip shows that the saved file keeps each URL's file
        // location.
        assertEquals(path, other.getItemPath(TRACK));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String path = new File(app.getFilesDir(), "other.wav").getPath();
        broadcasts.clear();
        // FileDownloader is started directly, tagged with a different cache file name, so the
        // running service's map is bypassed.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra("com.cydevia.lagupeterpan.extra.FROM_URI", TRACK)
                .putExtra("com.cydevia.lagupeterpan.extra.TO_PATH", path)
                .putExtra("com.cydevia.lagupeterpan.extra.AUDIO_CACHE_FILENAME", "other.json"));
        host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        // The active map never hears of this download.
        assertFalse(cache.hasItem(TRACK));

        // A fresh map with the service's size and no deletion callback reads other.json under a
        // CancelableLoadTask that is never cancelled.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        other.load(app, "other.json", new CancelableLoadTask());
        assertTrue(other.isCached(TRACK));
        assertEquals(path, other.getPath(TRACK));
    }

    @Test
    public void loaderReportsMissingFileAndItsCancelStopsOnlyTheRunningLoad() throws Exception {
        broadcasts.clear();
        // Asks the loader for a file that does not exist.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.cydevia.lagupeterpan.extra.FILENAME", "none.json"));
        // The wait also requires that the loader has stopped itself after reporting.
        host.runUntil(() -> broadcasts.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND") && host.service(AudioCacheLoader.class) == null);

        // A named pipe holds the load until its writer opens: a request with no extras, queued
        // behind it, and the cancel come first. The cancel itself sends nothing.
        File pipe = app.getFileStreamPath("pipe.json");
        // mkfifo must be available on the test machine; a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        broadcasts.clear();
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.cydevia.lagupeterpan.extra.FILENAME", "pipe.json"));
        // A non-null loadTask shows the pipe load has begun and is blocked opening the file.
        host.runUntil(() -> host.service(AudioCacheLoader.class) != null
                && ReflectionHelpers.getField(host.service(AudioCacheLoader.class), "loadTask") != null);
        // This request has no extras; it is queued behind the blocked load and later ends in
        // ERROR.
        app.startService(new Intent(app, AudioCacheLoader.class));
        // CANCEL reaches the service while the pipe load is still blocked.
        app.startService(new Intent("com.cydevia.lagupeterpan.AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
        host.step();
        // Closing the writer at once gives the reader end-of-file with no content. By then the
        // cancel has been seen, so the load reports CANCELLED.
        new FileOutputStream(pipe).close();
        host.runUntil(() -> host.service(AudioCacheLoader.class) == null);
        // The exact order is the cancelled pipe load first, then the queued request.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR"), broadcasts);
        // A cancelled load registers no map.
        assertNull(AudioCacheService.getRegisteredMap("pipe.json"));
    }

    @Test
    public void mapDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the callback records each eviction as "url path flag".
        AudioCacheMap map = new AudioCacheMap(2, (url, path, done) -> deleted.add(url + " " + path + " " + done));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), i + ".wav");
            assertTrue(files[i].createNewFile());
            map.setPath("u" + i, files[i].getPath());
            map.setFlag("u" + i, true);
            // Touching u0 on every round keeps it the most recently used item.
            map.getItem("u0");
        }
        // Trace: after round 1 the order is u1, u0. Adding u2 makes three items, so u1, the least
        // recently used, is dropped.
        assertEquals(1, deleted.size());
        assertEquals("u1 " + files[1].getPath() + " true", deleted.get(0));
        // Eviction also deletes the item's file from disk.
        assertFalse(files[1].exists());
        assertTrue(map.isCached("u0"));
        assertFalse(map.hasItem("u1"));
    }
}
