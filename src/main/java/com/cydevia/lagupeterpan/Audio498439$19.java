package com.cydevia.lagupeterpan;

import android.widget.Toast;

final class Audio498439$19 implements Runnable {

    final Audio498439 audio;

    Audio498439$19(Audio498439 p_audio) {

        audio = p_audio;
    }

    @Override
    public final void run() {

        // Only dialog 3 is closed; no track fields or trackLoaded change.
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
