/*
 * Checks two static readers on files in a temporary folder: PlayerLoader.firstStream, which
 * returns the first stream entry of an .m3u or .pls playlist resolved against the playlist's own
 * location, and TrackInfo.read, which parses the 128-byte ID3v1 tag at the end of a track. Both
 * return null when there is nothing to find and throw IOException when the file cannot be read.
 */
package com.jalbevex.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rules that play and info rest on: the first stream of an .m3u or .pls file, and the ID3v1 tag.
 */
public class PlayerRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns a plain file path, the form TrackInfo.read takes.
     */
    private String write(String name, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Returns a file: URI instead, since firstStream is given a URI and resolves relative entries
     * against it.
     */
    private String write(String name, String content) throws IOException {
        return new File(write(name, content.getBytes(StandardCharsets.UTF_8))).toURI().toString();
    }

    @Test
    public void playlistFilesGiveTheirFirstStreamResolvedAgainstThemselves() throws IOException {
        // Because the folder exists, its URI ends with a slash, so appending a relative name gives
        // a URI inside it.
        String dir = folder.getRoot().toURI().toString();
        // The second argument is false for .m3u and true for .pls. Comment lines, blank lines and
        // #EXTINF are skipped and surrounding spaces trimmed, so "sub/one.mp3" becomes dir +
        // "sub/one.mp3" and the later entry is ignored.
        assertEquals(dir + "sub/one.mp3", PlayerLoader.firstStream(write("a.m3u",
                "#EXTM3U\n\n#EXTINF:-1,One\n  sub/one.mp3  \nhttp://example.com/two.mp3\n"), false));
        // A lowercase "file1" key is accepted, and its absolute URL wins over File2.
        assertEquals("http://example.com/one.mp3", PlayerLoader.firstStream(write("b.pls",
                "[playlist]\nNumberOfEntries=2\nfile1=http://example.com/one.mp3\nTitle1=One\nFile2=two.mp3\n"), true));
        // With only File2 present, that entry is still returned, resolved against the folder.
        assertEquals(dir + "two.mp3", PlayerLoader.firstStream(write("c.pls", "[playlist]\nFile2=two.mp3\n"), true));

        assertNull(PlayerLoader.firstStream(write("d.m3u", "#EXTM3U\n# nothing here\n"), false));
        assertNull(PlayerLoader.firstStream(write("e.pls", "[playlist]\nNumberOfEntries=0\n"), true));
        // A missing playlist throws instead of returning null.
        try {
            PlayerLoader.firstStream(dir + "missing.m3u", false);
            fail("a missing playlist file is a read failure");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void trackInfoReadsTheId3v1TagAtTheEndOfTheFile() throws IOException {
        // The tag fills the last 128 bytes, starting at 172 in a 300-byte track. Within it "TAG"
        // sits at 0, the artist at 33, the album at 63 and the year at 93, with zero bytes
        // elsewhere.
        byte[] track = new byte[300];
        int tag = track.length - 128;
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, track, tag, 3);
        System.arraycopy("Artist  ".getBytes(StandardCharsets.ISO_8859_1), 0, track, tag + 33, 8);
        System.arraycopy("Album ä".getBytes(StandardCharsets.ISO_8859_1), 0, track, tag + 63, 7);
        System.arraycopy("2001".getBytes(StandardCharsets.ISO_8859_1), 0, track, tag + 93, 4);
        TrackInfo info = TrackInfo.read(write("t.mp3", track));
        // Trailing spaces are trimmed and zero padding ends a field; "ä" survives because the tag
        // is read as ISO-8859-1.
        assertEquals("Artist", info.artist);
        assertEquals("Album ä", info.album);
        assertEquals("2001", info.year);

        // Without the "TAG" marker, or with a file shorter than a tag, there is no info and the
        // result is null.
        assertNull(TrackInfo.read(write("untagged.mp3", new byte[300])));
        assertNull(TrackInfo.read(write("short.mp3", "TAG".getBytes(StandardCharsets.ISO_8859_1))));
        try {
            TrackInfo.read(new File(folder.getRoot(), "missing.mp3").getPath());
            fail("a missing file is a read failure");
        }
        catch (IOException expected) {
        }
    }
}
