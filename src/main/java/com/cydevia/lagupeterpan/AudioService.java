/*
 * Keeps the latest playlist in a volatile static field; both callbacks just replace it, so
 * whichever runs last wins.
 */
package com.cydevia.lagupeterpan;

/**
 * The app's audio side: Audio498439_PlaylistManager tells it of each playlist it loads or expands.
 */
final class AudioService {

    /** The playlist the audio side works on. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }
}
