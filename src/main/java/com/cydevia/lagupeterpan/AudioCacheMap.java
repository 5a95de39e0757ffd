/*
 * Tracks one cache's per-URL download state in memory and persists it. A LinkedHashMap in access
 * order keeps the recency. Every put that pushes the count past size evicts the eldest item and,
 * if that item's file is on disk, deletes the file and tells deleteListener. Mutators hold the
 * object's lock, while status listeners are called after the lock is released. load and save move
 * the map to and from a private JSON file and check a LoadTask so they can stop early; mergeFrom
 * folds in another map's items.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL to CacheItem, at most size items. Past that the least recently used item is dropped and its
 * file deleted. Saved as a JSON array among the app's private files, least recently used first.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String from_url, String path, boolean deleted);
    }

    /**
     * With size 0 every put evicts the entry it just added, so EMPTY never holds an item, and its
     * reads return fresh empty items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change */
    volatile AudioCacheApi.StatusListener statusListener;
    /** Told of every file deleted when its item is dropped */
    volatile DeleteListener deleteListener;

    /**
     * Access order (the true argument) means get and put move an entry to the end, so lookups
     * through getItem, isCached and item count as use; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. Example: with size 2 holding a then b, putting c makes
                // three and drops a.
                if (size() <= size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only a flagged item has a file on disk to delete; an unflagged one is dropped
                // without telling the listener.
                if (item.flag) {
                    boolean deleted = new File(item.path).delete();
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The item of the URL, added when it has none. */
    private CacheItem item(String from_url) {
        // Adding an item here can evict the eldest item, and an existing item moves to the most
        // recently used end.
        CacheItem item = items.get(from_url);
        if (item == null) {
            item = new CacheItem();
            items.put(from_url, item);
        }
        return item;
    }

    private void statusChanged(String from_url, CacheItem.CacheStatus status) {
        // The volatile field is read once into a local, so a concurrent change cannot null it
        // between the check and the call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from_url, status);
        }
    }

    synchronized void setFlag(String from_url, boolean flag) {
        item(from_url).flag = flag;
    }

    void setStatus(String from_url, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(from_url).status = status;
        }
        // The listener runs outside the lock, so it can call back into this map without this
        // thread holding it.
        statusChanged(from_url, status);
    }

    synchronized void setProgress(String from_url, int progress) {
        item(from_url).progress = progress;
    }

    void setProgressStatus(String from_url, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(from_url);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(from_url, status);
    }

    synchronized CacheItem getItem(String from_url) {
        CacheItem item = items.get(from_url);
        // A missing URL yields a new empty item that is not stored, so changes to it leave the map
        // as it was.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String from_url) {
        return items.containsKey(from_url);
    }

    /** Whether the URL's file is on disk */
    synchronized boolean isCached(String from_url) {
        CacheItem item = items.get(from_url);
        return item != null && item.flag;
    }

    synchronized String getPath(String from_url) {
        return getItem(from_url).path;
    }

    synchronized void setPath(String from_url, String path) {
        item(from_url).path = path;
    }

    /** The file name of the URL's path */
    String getFileName(String from_url) {
        // A URL with no item has the empty path "", so its file name is "" too.
        return new File(getPath(from_url)).getName();
    }

    /** The folder downloads go to */
    String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** A new path in the download folder, named after the URL, that no file or item has yet. */
    synchronized String nextFilename(String from_url) {
        String name = Uri.parse(from_url).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and dash become "_", so
        // "track(1).mp3" becomes "track_1_.mp3"; a URL with no path segment uses "audio".
        name = name == null ? "audio" : name.replaceAll("[^\\w.-]", "_");
        File file = new File(getDirectory(), name);
        // A taken name gets a counter prefix, "1_track.mp3" then "2_track.mp3", until neither a
        // file nor an item uses the path.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the other map's items that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock and then added under this one, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects are shared, not copied, and each put may evict this
                    // map's eldest item.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a saved map: FileNotFoundException when there is no file, IOException when it can't be
     * read. Stops when the task is cancelled.
     */
    void load(Context context, String fileName, LoadTask task) throws IOException {
        String text = PrivateFiles.read(context, fileName);
        try {
            JSONArray array = new JSONArray(text);
            // The file lists items least recently used first, and each item() call moves its URL
            // to the end, so loading rebuilds the recency. The lock is taken once per entry, so
            // other callers can run between entries.
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject object = array.getJSONObject(i);
                synchronized (this) {
                    CacheItem item = item(object.getString("url"));
                    item.path = object.getString("path");
                    item.flag = object.getBoolean("flag");
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // becomes an IOException just as JSON errors do.
                    item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Once the task is cancelled, a parse error is dropped and the entries read so far
            // stay in the map.
            if (!task.isCancelled()) {
                throw new IOException(e);
            }
        }
    }

    /** Writes the map, unless the task is cancelled first. */
    void save(Context context, String fileName, LoadTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating the entrySet does not reorder an access-order map, so the array comes out
            // least recently used first. Only building the JSON holds the lock; writing the file
            // does not.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
                            .put("flag", item.flag).put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // A cancelled task gets no write and the call returns normally, so callers check
        // isCancelled themselves.
        if (task.isCancelled()) {
            return;
        }
        PrivateFiles.write(context, fileName, array.toString());
    }
}
