package com.jalbevex.songs;

final class Audioplayer_1611077896_77907c1f7c_ItemPlaybackCallback implements PlayerLoader.PlaylistCallback {

  final AudioplayerActivity audioplayer;
  final AudioItem audioItem;

  Audioplayer_1611077896_77907c1f7c_ItemPlaybackCallback(AudioplayerActivity audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(PlaybackResult playbackResult) {
    // Passes the result on together with the item this callback was created for.
    AudioplayerActivity.startPlaying(audioplayer, audioItem, playbackResult);
  }

  @Override
  public final void onError(String errorMsg, int errorCode) {
    // Only ERROR_NO_STREAM and ERROR_READ keep the message on the player. Other errors are dropped.
    if (errorCode == PlayerLoader.ERROR_NO_STREAM ||
            errorCode == PlayerLoader.ERROR_READ) {
      audioplayer.lastErrorMessage = errorMsg;
    }
  }
}
