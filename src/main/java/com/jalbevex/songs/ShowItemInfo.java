/*
 * Fills the activity's info fields from an item alone and shows the info dialog. It closes dialog
 * 3 and ends the pending request and any open info dialog. It then takes title and description
 * from the item, blanks artist, album, year and comment, and refreshes the text before showing
 * dialog 2.
 */
package com.jalbevex.songs;

final class ShowItemInfo implements java.lang.Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    ShowItemInfo(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);

        AudioplayerActivity.endTrackInfoRequest(this.audioplayer);
        AudioplayerActivity.removeInfoDialog(this.audioplayer);

        // All fields are set before updateInfoText, so the refreshed text shows this item and
        // nothing left from an earlier track.
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;

        AudioplayerActivity.updateInfoText(this.audioplayer);

        this.audioplayer.showingTrackInfo = true;

        this.audioplayer.showDialog(2);
    }
}
