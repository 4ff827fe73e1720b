package com.jalbevex.songs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The tag data of a track: artist, album and year, read from the ID3v1 tag in the last 128 bytes
 * of the file.
 */
final class TrackInfo {
    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tag of the file at path. Returns null when the file has no ID3v1 tag, and throws
     * IOException when the file can't be read.
     */
    static TrackInfo read(String path) throws IOException {
        byte[] tag = new byte[TAG_SIZE];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < TAG_SIZE) {
                return null;
            }
            file.seek(file.length() - TAG_SIZE);
            file.readFully(tag);
        }

        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        // Fields: title 3-32, artist 33-62, album 63-92, year 93-96.
        return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
