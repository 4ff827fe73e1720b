/*
 * Tests the two playlist manager services, FIRST and SECOND, which handle load, expand, save and
 * cancel intents and report results as local broadcasts with a status extra. setUp clears the
 * static playlists both managers keep, and registers one receiver for the result broadcasts of
 * both action prefixes. run starts a fresh service instance with one intent, and await polls the
 * collected broadcasts for the one wanted. The extra names imported from FIRST are used for
 * SECOND's intents as well.
 */
package com.jalbevex.songs;

import static com.jalbevex.songs.Audioplayer_1611025179_e175aec18b_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1611025179_e175aec18b_PlaylistManager> FIRST = Audioplayer_1611025179_e175aec18b_PlaylistManager.class;
    private static final Class<Audioplayer_1611077896_77907c1f7c_PlaylistManager> SECOND = Audioplayer_1611077896_77907c1f7c_PlaylistManager.class;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // These playlists are static, so they must be cleared or one test's result would leak into
        // the next.
        setSharedPlaylist(null);
        Audioplayer_1611077896_77907c1f7c_PlaylistManager.setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five result names under each of the two prefixes, ten actions in all.
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
            filter.addAction(Audioplayer_1611077896_77907c1f7c_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the service as Android does and waits for the broadcast that ends with the given name. */
    private Intent run(Class<? extends android.app.Service> service, Intent intent, String broadcast) throws Exception {
        // Each call builds a new service instance and starts it with id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper every 5 ms so posted broadcasts are
        // delivered, and throws an AssertionError on timeout.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matching on the suffix accepts either manager's prefix; removing the match makes
                // a later await for the same name wait for a new broadcast. Returning right after
                // the removal keeps the loop from iterating the changed list.
                if (intent.getAction().endsWith("broadcast." + broadcast)) {
                    received.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + broadcast);
    }

    private Intent intent(Class<?> service, String action, String filename) {
        // An explicit component plus the action, so the intent reaches the given service class.
        return new Intent(action, null, app, service).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(Class<?> service, String action, String filename) {
        // Expansion reads its track data from resource arrays, and the save flag makes the manager
        // save the result under the given file name.
        return intent(service, action, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files).putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void loadReportsFreshStaleMissingAndEmptyName() throws Exception {
        new Playlist.Loader(PlaylistTest.playlist("a.wav", "b.wav")).save(app, "old");
        // The short pause makes the saved file older than 1 ms, so the load with that maximum age
        // reports STALE while the default load reports FRESH.
        Thread.sleep(5);

        Intent loaded = run(FIRST, createLoadIntent(app, "old"), "PLAYLIST_LOADED");
        // "p1" is the id given by PlaylistTest.playlist.
        assertEquals("old/p1", loaded.getStringExtra(EXTRA_FILENAME) + "/" + loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertArrayEquals(new String[] {"a.wav", "b.wav"}, getSharedPlaylist().tracks);
        assertEquals(Status.FRESH, readStatus(app));

        assertEquals("STALE", run(FIRST, intent(FIRST, ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", run(FIRST, intent(FIRST, ACTION_LOAD, "none"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        // An empty file name is an error, reported as ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(FIRST, intent(FIRST, ACTION_LOAD, ""), "ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        // With no shared playlist there is nothing to expand.
        assertEquals("ERROR_EXPANDING", run(FIRST, expandIntent(FIRST, ACTION_EXPAND, "e"), "ERROR").getStringExtra(EXTRA_STATUS));

        setSharedPlaylist(new Playlist("songs", "Songs", "http://localhost:8000/"));
        assertEquals("songs", run(FIRST, expandIntent(FIRST, ACTION_EXPAND, "e"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        // Because of the save flag, a successful expansion is followed by PLAYLIST_SAVED.
        assertEquals("e", await("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(Status.SAVED, readStatus(app));
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // The shared playlist started with no tracks, so after expansion its tracks are exactly
        // the resource file list.
        assertArrayEquals(files, getSharedPlaylist().tracks);

        // Clearing the shared playlist before loading shows the tracks and base come back from the
        // saved file.
        setSharedPlaylist(null);
        run(FIRST, createLoadIntent(app, "e"), "PLAYLIST_LOADED");
        assertArrayEquals(files, getSharedPlaylist().tracks);
        assertEquals("http://localhost:8000/", getSharedPlaylist().base);
    }

    @Test
    public void expandKeepsThePlaylistsTracksBaseAndCreationTime() throws Exception {
        Playlist shared = PlaylistTest.playlist("a.wav");
        // The pause means a newly created playlist would get a different creation time, so the
        // final check can tell whether the original's was kept.
        Thread.sleep(5);
        setSharedPlaylist(shared);
        run(FIRST, expandIntent(FIRST, ACTION_EXPAND, "k1"), "PLAYLIST_EXPANDED");
        // The existing track stays first and the resource tracks are appended after it.
        assertEquals("a.wav,tone-a.wav,tone-c.wav,tone-e.wav,stream.m3u", String.join(",", getSharedPlaylist().tracks));

        Audioplayer_1611077896_77907c1f7c_PlaylistManager.setLastPlaylist(shared);
        run(SECOND, expandIntent(SECOND, Audioplayer_1611077896_77907c1f7c_PlaylistManager.ACTION_EXPAND, "k2"), "PLAYLIST_EXPANDED");
        Playlist expanded = Audioplayer_1611077896_77907c1f7c_PlaylistManager.getLastPlaylist();
        // Base and creation time are compared as one concatenated string.
        assertEquals(shared.base + shared.createdMillis, expanded.base + expanded.createdMillis);
    }

    @Test
    public void saveWritesSharedPlaylistOrFailsWithout() throws Exception {
        assertEquals("ERROR_SAVING", run(FIRST, intent(FIRST, ACTION_SAVE, "s"), "ERROR").getStringExtra(EXTRA_STATUS));

        setSharedPlaylist(PlaylistTest.playlist("a.wav"));
        assertEquals("s", run(FIRST, intent(FIRST, ACTION_SAVE, "s"), "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        // The saved file is in the app's private files folder under the given name.
        assertTrue(app.getFileStreamPath("s").isFile());
    }

    @Test
    public void cancelEndsLoadAsCancelled() throws Exception {
        new Playlist.Loader(PlaylistTest.playlist("a.wav")).save(app, "c");
        ServiceController<?> controller = Robolectric.buildService(FIRST, createLoadIntent(app, "c")).create();
        // Hold the worker thread so the cancel surely arrives while the load is being handled.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
        // The cancel goes to the same instance with start id 2 while the worker is paused, so both
        // intents are queued before the load runs and the load ends as CANCELLED_LOADING.
        controller.withIntent(new Intent(ACTION_CANCEL, null, app, FIRST)).startCommand(0, 2);
        shadowOf(worker).unPause();
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA_STATUS));
        // A cancelled load leaves no shared playlist.
        assertNull(getSharedPlaylist());
    }

    @Test
    public void secondManagerLoads() throws Exception {
        new Playlist.Loader(PlaylistTest.playlist("a.wav")).save(app, "l");
        Intent loaded = run(SECOND, Audioplayer_1611077896_77907c1f7c_PlaylistManager.createLoadIntent(app, "l"), "PLAYLIST_LOADED");
        // The second manager reports a load with the same file name and playlist id extras.
        assertEquals("l/p1", loaded.getStringExtra(EXTRA_FILENAME) + "/" + loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertArrayEquals(new String[] {"a.wav"}, Audioplayer_1611077896_77907c1f7c_PlaylistManager.getLastPlaylist().tracks);
        assertEquals(Status.FRESH, Audioplayer_1611077896_77907c1f7c_PlaylistManager.readStatus(app));
    }

    @Test
    public void secondManagerExpandsAfterItsTracksAndSaves() throws Exception {
        Audioplayer_1611077896_77907c1f7c_PlaylistManager.setLastPlaylist(PlaylistTest.playlist("a.wav"));
        run(SECOND, expandIntent(SECOND, Audioplayer_1611077896_77907c1f7c_PlaylistManager.ACTION_EXPAND, "e2"), "PLAYLIST_EXPANDED");
        assertEquals("e2", await("PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(Status.SAVED, Audioplayer_1611077896_77907c1f7c_PlaylistManager.readStatus(app));
        String[] tracks = Audioplayer_1611077896_77907c1f7c_PlaylistManager.getLastPlaylist().tracks;
        assertEquals("a.wav,tone-a.wav,tone-c.wav,tone-e.wav,stream.m3u", String.join(",", tracks));
        assertTrue(app.getFileStreamPath("e2").isFile());
        // Also checks the name AudioService gives for index 4 with an empty fallback.
        assertEquals("Tone stream", AudioService.getTrackName(4, ""));
    }
}
