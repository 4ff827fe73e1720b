package com.jalbevex.songs;

final class Audioplayer_1611077896_77907c1f7c$16 implements PlayerLoader.PlaylistCallback {

  final AudioplayerActivity audioplayer;
  final AudioItem audioItem;

  Audioplayer_1611077896_77907c1f7c$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(PlaybackResult playbackResult) {
    // Passes the result on together with the item this callback was created for.
    AudioplayerActivity.access$3300(audioplayer, audioItem, playbackResult);
  }

  @Override
  public final void onError(String errorMsg, int errorCode) {
    // Only codes -3 and -1 keep the message on the player. Other errors are dropped.
    if (errorCode == -3 ||
            errorCode == -1) {
      audioplayer.lastErrorMessage = errorMsg;
    }
  }
}
