/*
 * Holds a playlist's fields and its AudioItem list, and moves them in and out of JSON.
 * PlaylistLoader reads a file into its own JSONObject, and the Playlist(loader, context)
 * constructor then copies that object into fields. Given a Playlist, the loader instead serializes
 * it, stamped with the save time, into a file through PrivateFiles. PlaylistExpander builds the
 * item list by walking parallel string arrays. Both helpers keep a volatile state that other code
 * may set to CANCELLED, and they check it between their steps.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in a JSON file among the app's private files;
 * PlaylistExpander builds it from the string arrays of the app's resources.
 */
final class Playlist {

    String id;
    String name;
    /**
     * Metadata defaults to empty strings under the (id, name) constructor; the JSON constructor
     * overwrites all of them.
     */
    String title = "";
    String description = "";
    String category = "";
    String language = "";
    /**
     * Final, so both builders fill this same list in place; only its contents ever change.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Reads loader.json directly, so load() must have parsed the file first.
        JSONObject json = loader.json;
        // optString gives "" for a missing key, so a file lacking a field still builds, with empty
        // text.
        id = json.optString("id");
        name = json.optString("name");
        title = json.optString("title");
        description = json.optString("description");
        category = json.optString("category");
        language = json.optString("language");
        JSONArray array = json.optJSONArray("items");
        // A missing or non-array "items" yields null from optJSONArray and leaves the list empty
        // instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.file = object.optString("file");
            item.title = object.optString("title");
            item.description = object.optString("description");
            item.type = object.optString("type");
            item.duration = object.optString("duration");
            items.add(item);
        }
    }

    /**
     * Reads a playlist file (PlaylistLoader()) or writes one (PlaylistLoader(playlist)).
     */
    static final class PlaylistLoader {

        /**
         * Nothing inside the loader sets CANCELLED; other code writes it into state.
         */
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /** When the file was saved */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set as soon as the text parses, even if the timestamp read that follows then fails.
         */
        private JSONObject json;

        PlaylistLoader() {
            // A loader without a playlist can only load, because save() reads playlist.items.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it can't be
         * read. A load cancelled meanwhile stops and keeps the state CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                // A missing file raises FileNotFoundException, which is an IOException, so the
                // catch below marks FAILED and rethrows it unchanged.
                String text = PrivateFiles.read(context, fileName);
                // Checked again after the slow read, so a cancel made during it skips parsing and
                // leaves json and timestamp as they were.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // Unlike the opt calls, getLong throws when "timestamp" is missing or not a
                // number, so such a file fails the load.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // Callers only ever see IOException; a parse error is wrapped with the
                // JSONException as its cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        void save(Context context, String fileName) throws IOException {
            // save never checks cancellation and always ends in DONE or FAILED.
            state = State.RUNNING;
            // Stamped before writing, so the field changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("duration", item.duration));
                }
                // These key names must match the ones load() and the Playlist(loader) constructor
                // read back.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("language", playlist.language).put("items", array);
                // The write replaces any earlier file of that name as a whole.
                PrivateFiles.write(context, fileName, json.toString());
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with one AudioItem per file, each from the same index of every array.
     */
    static final class PlaylistExpander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Unlike the loader, this class has cancel() and no FAILED state.
         */
        volatile State state = State.PENDING;
        /**
         * Set these before expand(), which copies them into the new playlist.
         */
        String title;
        String description;
        String category;
        String language;

        private final String id;
        private final String name;
        private Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, and any extra
         * entries are ignored. Returns this so the caller can chain getPlaylist().
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            Playlist expanded = new Playlist(id, name);
            expanded.title = title;
            expanded.description = description;
            expanded.category = category;
            expanded.language = language;
            // Cancellation is checked before each item, so a cancel takes effect within one item.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.file = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                expanded.items.add(item);
            }
            // A cancelled run throws away its partial list. For example, with three files and a
            // cancel after the second item, playlist keeps its earlier value and state stays
            // CANCELLED.
            if (!isCancelled()) {
                playlist = expanded;
                state = State.DONE;
            }
            return this;
        }

        /** The expanded playlist; null when cancelled. */
        Playlist getPlaylist() {
            return playlist;
        }

        void cancel() {
            // Only sets the flag; expand() sees it at its next check.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
