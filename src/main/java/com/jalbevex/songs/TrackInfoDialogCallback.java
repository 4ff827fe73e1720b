/*
 * Shows a finished track-info lookup for one item in the activity's info dialog. It closes dialog
 * 3 and ends the request. Title and description come from the item, while artist, album and year
 * come from the TrackInfo. The text is refreshed, then any open info dialog is replaced with
 * dialog 2.
 */
package com.jalbevex.songs;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);

        AudioplayerActivity.endTrackInfoRequest(this.audioplayer);

        this.audioplayer.infoTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo == null) {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        else {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        }

        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;

        AudioplayerActivity.updateInfoText(this.audioplayer);

        this.audioplayer.showingTrackInfo = true;

        AudioplayerActivity.removeInfoDialog(this.audioplayer);

        this.audioplayer.showDialog(2);
    }
}
