/*
 * Callback that takes the loaded track info for one audio item, fills the activity's info fields
 * from both, refreshes the info text and then shows dialog 2.
 */
package com.jalbevex.songs;

final class Audioplayer_1611077896_77907c1f7c_TrackInfoDialogCallback implements TrackInfoCallback {

  final AudioplayerActivity audioplayer;
  final AudioItem audioItem;

  Audioplayer_1611077896_77907c1f7c_TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    audioplayer.removeDialog(3);
    AudioplayerActivity.endTrackInfoRequest(audioplayer);
    // The title and description always come from the audio item; only artist, album and year come
    // from trackInfo, and the comment is always blank.
    audioplayer.infoTitle = audioItem.title;
    if (trackInfo != null) {
      audioplayer.infoArtist = trackInfo.artist;
      audioplayer.infoAlbum = trackInfo.album;
      audioplayer.infoYear = trackInfo.year;
    } else {
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoYear = "";
    }
    audioplayer.infoComment = "";
    audioplayer.infoDescription = audioItem.description;

    AudioplayerActivity.updateInfoText(audioplayer);

    audioplayer.showingTrackInfo = true;
    AudioplayerActivity.removeInfoDialog(audioplayer);
    audioplayer.showDialog(2);
  }
}
