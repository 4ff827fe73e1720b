package com.jalbevex.songs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and comment are
 * blanked.
 */
final class AudioplayerActivity$18 implements java.lang.Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);

        AudioplayerActivity.access$5300(this.audioplayer);
        AudioplayerActivity.access$5500(this.audioplayer);

        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;

        AudioplayerActivity.access$5100(this.audioplayer);

        this.audioplayer.showingTrackInfo = true;

        this.audioplayer.showDialog(2);
    }
}
