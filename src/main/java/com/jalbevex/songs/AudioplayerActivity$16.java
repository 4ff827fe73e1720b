package com.jalbevex.songs;

/**
 * Playlist callback bound to one item. A loaded result is passed to the activity together with
 * that item.
 */
final class AudioplayerActivity$16 implements PlayerLoader.PlaylistCallback {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaybackResult result) {
        AudioplayerActivity.access$3300(this.audioplayer, this.item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 store the message in lastErrorMessage. Every other code is
        // ignored.
        if (error != -3 && error != -1) {
            return;
        }

        this.audioplayer.lastErrorMessage = message;
    }
}
