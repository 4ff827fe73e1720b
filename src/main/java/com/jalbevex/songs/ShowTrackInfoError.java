package com.jalbevex.songs;

import android.widget.Toast;

/**
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
final class ShowTrackInfoError implements java.lang.Runnable {
    final AudioplayerActivity audioplayer;

    ShowTrackInfoError(AudioplayerActivity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);

        Toast.makeText(
                this.audioplayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
