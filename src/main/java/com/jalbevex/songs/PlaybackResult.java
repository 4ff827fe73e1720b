package com.jalbevex.songs;

/**
 * What PlayerLoader resolved an AudioItem to: the address that AudioService plays.
 */
final class PlaybackResult {
    final String address;

    PlaybackResult(String address) {
        this.address = address;
    }
}
