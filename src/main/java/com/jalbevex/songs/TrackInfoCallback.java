package com.jalbevex.songs;

/**
 * Receives the tag data read from a cached track, on the main thread. The info is null when the
 * file has no tag.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
