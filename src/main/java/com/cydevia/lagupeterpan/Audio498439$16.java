package com.cydevia.lagupeterpan;

final class Audio498439$16 implements TrackLoader.AudioTrackListener {

    final Audio498439 audio;
    final AudioItem item;

    Audio498439$16(Audio498439 p_audio, AudioItem p_item) {

        audio = p_audio;
        item = p_item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {

        Audio498439.access$3300(audio, item, loadedTrack);
    }

    @Override
    public final void onLoadFailed(String s, int i) {

        // Only codes -3 and -1 record the message; other codes leave errorMessage as it was.
        if ( i == -3 || i == -1 ) audio.errorMessage = s;

        audio.runOnUiThread(new Audio498439$19(audio));
    }
}
