/*
 * Passes one item's playlist load results to an AudioplayerActivity. A loaded result starts
 * playback of that item through the activity's static startPlaying, while load errors only ever
 * store their message on the activity and never start anything.
 */
package com.jalbevex.songs;

final class ItemPlaybackCallback implements PlayerLoader.PlaylistCallback {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    ItemPlaybackCallback(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaybackResult result) {
        AudioplayerActivity.startPlaying(this.audioplayer, this.item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only ERROR_NO_STREAM and ERROR_READ store the message in lastErrorMessage. Every other
        // code is ignored.
        if (error != PlayerLoader.ERROR_NO_STREAM && error != PlayerLoader.ERROR_READ) {
            return;
        }

        this.audioplayer.lastErrorMessage = message;
    }
}
