/*
 * Callback that receives a TrackInfo once a track's tags are read.
 */
package com.cydevia.lagupeterpan;

interface TrackInfoListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
