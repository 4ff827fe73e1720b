package com.jalbevex.songs;

/**
 * Shows the track info dialog with only the {@link com.jalbevex.songs.AudioItem} details
 * when no {@link com.jalbevex.songs.TrackInfo} is available.
 */
final class Audioplayer_1611077896_77907c1f7c$18 implements Runnable {

  final AudioplayerActivity audioplayer;
  final AudioItem audioItem;

  Audioplayer_1611077896_77907c1f7c$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {

    audioplayer.removeDialog(3);
    AudioplayerActivity.access$5300(audioplayer);

    // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled.
    AudioplayerActivity.access$5500(audioplayer);

    // The fields match those set for a null TrackInfo: title and description come from the item.
    audioplayer.infoTitle = audioItem.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoYear = "";
    audioplayer.infoComment = "";
    audioplayer.infoDescription = audioItem.description;

    AudioplayerActivity.access$5100(audioplayer);

    audioplayer.showingTrackInfo = true;
    audioplayer.showDialog(2);
  }
}
