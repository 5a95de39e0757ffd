/*
 * Immutable pair of a track's URL and the local path TrackLoader found or downloaded.
 */
package com.cydevia.lagupeterpan;

/**
 * A track whose file TrackLoader has on disk.
 */
final class LoadedTrack {

    final String url;
    final String path;

    LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
