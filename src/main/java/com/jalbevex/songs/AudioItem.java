package com.jalbevex.songs;

/**
 * One track of the playlist as the player screen shows it: its index in the playlist, title,
 * description and the address that it is fetched from.
 */
final class AudioItem {
    final int index;
    final String title;
    final String description;
    final String address;

    AudioItem(int index, String title, String description, String address) {
        this.index = index;
        this.title = title;
        this.description = description;
        this.address = address;
    }
}
