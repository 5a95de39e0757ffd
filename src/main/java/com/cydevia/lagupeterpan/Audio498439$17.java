package com.cydevia.lagupeterpan;

final class Audio498439$17 implements TrackInfoListener {

    final Audio498439 audio;
    final AudioItem item;

    Audio498439$17(Audio498439 p_audio, AudioItem p_item) {

        audio = p_audio;
        item = p_item;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo pTrackInfo ) {

        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);

        Audio498439.access$5300(audio);

        audio.itemTitle = item.title;

        // Null track info leaves title, artist and album empty rather than null.
        if ( pTrackInfo != null ) {

            audio.trackTitle = pTrackInfo.title;

            audio.trackArtist = pTrackInfo.artist;
            audio.trackAlbum = pTrackInfo.album;

        } else {

            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }

        // The year is always cleared; TrackInfo supplies none here.
        audio.trackYear = "";

        audio.itemDuration = item.duration;

        Audio498439.access$5100(audio);

        // trackLoaded becomes true only after every metadata field is filled.
        audio.trackLoaded = true;

        Audio498439.access$5500(audio);

        audio.showDialog(2);
    }
}
