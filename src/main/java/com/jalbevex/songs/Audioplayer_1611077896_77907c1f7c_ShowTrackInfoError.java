/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.jalbevex.songs;

import android.widget.Toast;

final class Audioplayer_1611077896_77907c1f7c_ShowTrackInfoError implements Runnable {

  final AudioplayerActivity audioplayer;

  Audioplayer_1611077896_77907c1f7c_ShowTrackInfoError(AudioplayerActivity audioplayer) {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run() {
    audioplayer.removeDialog(3);
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
