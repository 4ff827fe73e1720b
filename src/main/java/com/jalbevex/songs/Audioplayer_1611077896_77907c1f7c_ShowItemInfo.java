package com.jalbevex.songs;

/**
 * Shows the track info dialog with only the {@link com.jalbevex.songs.AudioItem} details
 * when no {@link com.jalbevex.songs.TrackInfo} is available.
 */
final class Audioplayer_1611077896_77907c1f7c_ShowItemInfo implements Runnable {

  final AudioplayerActivity audioplayer;
  final AudioItem audioItem;

  Audioplayer_1611077896_77907c1f7c_ShowItemInfo(AudioplayerActivity audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {

    audioplayer.removeDialog(3);
    AudioplayerActivity.endTrackInfoRequest(audioplayer);

    // Unlike the TrackInfo callback, removeInfoDialog runs here before the fields are filled.
    AudioplayerActivity.removeInfoDialog(audioplayer);

    // The fields match those set for a null TrackInfo: title and description come from the item.
    audioplayer.infoTitle = audioItem.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoYear = "";
    audioplayer.infoComment = "";
    audioplayer.infoDescription = audioItem.description;

    AudioplayerActivity.updateInfoText(audioplayer);

    audioplayer.showingTrackInfo = true;
    audioplayer.showDialog(2);
  }
}
