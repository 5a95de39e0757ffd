/*
 * Immutable holder for a track's title, artist and album, handed to TrackInfoListener.
 */
package com.cydevia.lagupeterpan;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
