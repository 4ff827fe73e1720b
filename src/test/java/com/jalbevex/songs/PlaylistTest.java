/*
 * Tests the playlist model directly: Playlist.Loader saving a playlist and loading it back,
 * including the cancelled and missing-file cases, and Playlist.Expander appending track data to an
 * existing playlist or returning null once cancelled. The static playlist helper also builds the
 * test playlists used by PlaylistManagerTest.
 */
package com.jalbevex.songs;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an expanded playlist with id "p1", name "P1" and a localhost base; the file names
     * also serve as titles and descriptions, and three track types are always passed, whatever the
     * number of files.
     */
    static Playlist playlist(String... files) {
        Playlist.Expander expander = new Playlist.Expander("p1", "P1");
        expander.base = "http://localhost:8000/";
        return expander.setTrackData(files, files, files, new String[] {"audio", "stream", "audio"}).expand();
    }

    @Test
    public void savedPlaylistLoadsBackAndMissingFileFails() throws Exception {
        Playlist saved = playlist("a.wav", "b.m3u");
        new Playlist.Loader(saved).save(app, "p");
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "p");
        Playlist loaded = loader.getPlaylist(app);
        // Identity fields are compared as one concatenated string.
        assertEquals(saved.id + saved.name + saved.base + saved.createdMillis, loaded.id + loaded.name + loaded.base + loaded.createdMillis);
        assertArrayEquals(saved.tracks, loaded.tracks);
        assertArrayEquals(saved.titles, loaded.titles);
        assertArrayEquals(saved.descriptions, loaded.descriptions);
        // Only two types come back for two tracks, though the helper passed three.
        assertArrayEquals(new String[] {"audio", "stream"}, loaded.trackTypes);
        assertEquals(2, loaded.trackTypeCount);

        Playlist.Loader cancelled = new Playlist.Loader();
        // A loader set to CANCELLED before load returns no playlist.
        cancelled.state = Playlist.Loader.LoaderState.CANCELLED;
        cancelled.load(app, "p");
        assertNull(cancelled.getPlaylist(app));

        try {
            // The loader is reassigned inside the try, so the catch checks the one that failed.
            loader = new Playlist.Loader();
            loader.load(app, "none");
            fail();
        }
        catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void timestampIsTheSaveTime() throws Exception {
        long before = System.currentTimeMillis();
        Playlist.Loader saver = new Playlist.Loader(playlist("a.wav"));
        saver.save(app, "p");
        long after = System.currentTimeMillis();
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "p");
        assertEquals(saver.timestamp, loader.timestamp);
        // The saved timestamp lies between the clock readings taken before and after saving, and
        // loading returns the same value.
        assertTrue(before <= loader.timestamp && loader.timestamp <= after);
    }

    @Test
    public void expansionAppendsAndStopsOnceCancelled() {
        Playlist seed = playlist("a.wav", "b.wav");
        Playlist.Expander expander = new Playlist.Expander(seed.id, seed.name);
        // Fields are set directly so the expander continues from the seed's two tracks with
        // creation time 5 and base "b/".
        expander.createdMillis = 5L;
        expander.base = "b/";
        expander.tracks = seed.tracks;
        expander.titles = seed.titles;
        expander.descriptions = seed.descriptions;
        expander.trackTypes = seed.trackTypes;
        // One track is appended, giving three, with its title "C" added after the seed's titles.
        Playlist expanded = expander.setTrackData(new String[] {"c.ogg"}, new String[] {"C"}, new String[] {"c"}, new String[] {"video"}).expand();
        assertArrayEquals(new String[] {"a.wav", "b.wav", "c.ogg"}, expanded.tracks);
        assertArrayEquals(new String[] {"a.wav", "b.wav", "C"}, expanded.titles);
        assertEquals(3, expanded.trackCount);
        assertEquals(3, expanded.trackTypeCount);
        // "p1" + "P1" + 5 + "b/" gives "p1P15b/", so id, name, creation time and base are kept.
        assertEquals("p1P15b/", expanded.id + expanded.name + expanded.createdMillis + expanded.base);

        // Cancelling before expand makes it return null and leaves the expander marked cancelled.
        Playlist.Expander cancelled = new Playlist.Expander("x", "X").setTrackData(seed.tracks, null, null, null);
        cancelled.cancel();
        assertNull(cancelled.expand());
        assertTrue(cancelled.isCancelled());
    }
}
