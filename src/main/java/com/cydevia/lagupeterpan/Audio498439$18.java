package com.cydevia.lagupeterpan;

final class Audio498439$18 implements Runnable {

    final Audio498439 audio;
    final AudioItem item;

    Audio498439$18(Audio498439 p_audio, AudioItem p_item) {

        audio = p_audio;
        item = p_item;
    }

    /**
     * Fallback path: the item's title and duration, with all track metadata cleared so no earlier
     * values remain.
     */
    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio498439.access$5300(audio);

        // Here access$5500 runs before trackLoaded is set true.
        Audio498439.access$5500(audio);

        audio.itemTitle = item.title;

        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";

        audio.itemDuration = item.duration;

        Audio498439.access$5100(audio);

        audio.trackLoaded = true;

        audio.showDialog(2);
    }
}
