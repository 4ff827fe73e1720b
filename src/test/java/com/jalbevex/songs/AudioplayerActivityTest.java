/*
 * Drives the player screen end to end under Robolectric. A local HTTP server on a free port serves
 * tracks and playlists, AppHost starts the services the app starts and idles the looper, and each
 * test clicks rows and waits until the screen or a service changes. launchServedPlaylist saves a
 * playlist that points at the server before launching, so the screen loads that playlist instead
 * of building its default one. tearDown closes every AppHost and stops the server.
 */
package com.jalbevex.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Request path to body. A path missing from the map gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port. base() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Every response declares audio/x-wav, including the playlists.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A length of -1 sends no body, and a 200 sends exactly the stored bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Each test gets a new AppHost, which clears the registered cache map and the shared
        // playlist.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        AppHost.close();
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves three tracks (the first one tagged, the others playlist files) in a saved playlist. */
    private AudioplayerActivity launchServedPlaylist() throws IOException {
        // An ID3v1 tag: TAG at offset 0, the artist at 33, the album at 63 and the year at 93,
        // padded with zeros. Placed after 1000 zero bytes, it becomes the last 128 bytes that
        // TrackInfo.read checks.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        System.arraycopy("Some Artist".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 11);
        System.arraycopy("Some Album".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, 10);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 4);
        byte[] track = new byte[1000 + 128];
        System.arraycopy(tag, 0, track, 1000, 128);
        served.put("/tone.wav", track);
        // list.m3u names tone.wav relative to the server. empty.m3u names no track at all.
        served.put("/list.m3u", "#EXTM3U\ntone.wav\n".getBytes(StandardCharsets.UTF_8));
        served.put("/empty.m3u", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));

        String[] files = {"tone.wav", "list.m3u", "empty.m3u"};
        String[] titles = {"Tone", "List", "Empty"};
        String[] descriptions = {"About tone", "About list", "About empty"};
        Playlist.Expander expander = new Playlist.Expander("test", "Test");
        // Relative file names resolve against the server's address, so every row points at this
        // server.
        expander.base = base();
        Playlist playlist = expander.setTrackData(files, titles, descriptions, new String[] {"audio", "stream", "stream"}).expand();
        // Saved under the playlist file name that the screen loads at launch.
        new Playlist.Loader(playlist).save(host.app, host.app.getString(R.string.playlist_filename));
        return host.launch();
    }

    /** The row's view, scrolled into sight once the list is laid out after its last change. */
    private View row(AudioplayerActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        list.scrollToPosition(position);
        // A row has no view holder until a layout pass places it, so the looper is idled until one
        // appears.
        host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void download(AudioplayerActivity screen) {
        // On a fresh row the action button downloads the track. The status text DOWNLOADED marks
        // the end of the download.
        row(screen, 0).findViewById(R.id.track_action).performClick();
        host.runUntil(() -> text(row(screen, 0), R.id.track_status).equals("DOWNLOADED"));
    }

    private String infoText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartBuildsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        AudioplayerActivity first = host.launch();
        // With no saved playlist, the screen builds a default playlist of four rows, the first
        // titled Tone A, and saves it.
        assertEquals("Tone A", text(row(first, 0), R.id.track_title));
        assertEquals(4, ((RecyclerView) first.findViewById(R.id.track_list)).getAdapter().getItemCount());
        host.runUntil(() -> Audioplayer_1611025179_e175aec18b_PlaylistManager.readStatus(host.app) == Status.SAVED);
        assertTrue(host.app.getFileStreamPath(host.app.getString(R.string.playlist_filename)).exists());

        // A second start with the file present reports FRESH and shows the saved rows.
        AppHost next = new AppHost();
        AudioplayerActivity second = next.launch();
        assertEquals(Status.FRESH, Audioplayer_1611025179_e175aec18b_PlaylistManager.readStatus(host.app));
        assertEquals("Tone stream", text(row(second, 3), R.id.track_title));
    }

    @Test
    public void aFirstStartNamesThePlayingTrackByItsTitle() {
        AudioplayerActivity screen = host.launch();
        host.runUntil(() -> Audioplayer_1611025179_e175aec18b_PlaylistManager.readStatus(host.app) == Status.SAVED);
        // Registers media info for the address the first row plays, so ShadowMediaPlayer can
        // prepare that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/tone-a.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(screen, 0).performClick();
        // AudioService exists only once runUntil has run the start intent from the click.
        host.runUntil(() -> host.service(AudioService.class) != null);
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Tone A", playing.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playStartsAudioServiceOnTheResolvedStreamAndShowsAnEmptyPlaylistsError() throws IOException {
        AudioplayerActivity screen = launchServedPlaylist();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base() + "tone.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Row 1 is a playlist. The play intent carries the stream it resolves to, tone.wav, while
        // the notification and the status line use the row's own title.
        row(screen, 1).performClick();
        host.runUntil(() -> host.started.stream().anyMatch(i -> AudioService.ACTION_PLAY.equals(i.getAction())));
        Intent play = host.started.get(host.started.size() - 1);
        assertEquals(base() + "tone.wav", play.getStringExtra(AudioService.EXTRA_ADDRESS));
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("List", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(screen.getString(R.string.now_playing, "List"), text(screen.getWindow().getDecorView(), R.id.status_line));

        // Row 2's playlist names no track, so the status line and lastErrorMessage both show
        // playlist_has_no_stream with the playlist's address.
        row(screen, 2).performClick();
        String noStream = screen.getString(R.string.playlist_has_no_stream, base() + "empty.m3u");
        host.runUntil(() -> noStream.equals(text(screen.getWindow().getDecorView(), R.id.status_line)));
        assertEquals(noStream, screen.lastErrorMessage);
    }

    @Test
    public void aRowDownloadsAndDeletesItsTrack() throws IOException {
        AudioplayerActivity screen = launchServedPlaylist();
        download(screen);
        assertEquals(screen.getString(R.string.delete), text(row(screen, 0), R.id.track_action));

        // The same button now deletes the track. The row returns to READY and the button reads
        // Download again.
        row(screen, 0).findViewById(R.id.track_action).performClick();
        host.runUntil(() -> text(row(screen, 0), R.id.track_status).equals("READY"));
        assertEquals(screen.getString(R.string.download), text(row(screen, 0), R.id.track_action));
    }

    @Test
    public void infoShowsTheTagOfADownloadedTrackTheItemOtherwiseAndAToastOnAReadFailure() throws IOException {
        AudioplayerActivity screen = launchServedPlaylist();
        download(screen);

        // For the downloaded row the tag is read off the main thread, and the message lists the
        // artist, album, year and the item's description.
        row(screen, 0).findViewById(R.id.track_info).performClick();
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Some Artist\nSome Album\n1999\nAbout tone", infoText());
        ShadowDialog.getLatestDialog().dismiss();
        host.runUntil(() -> !screen.showingTrackInfo);

        // Row 1 isn't cached, so the dialog shows without waiting and holds only the description.
        row(screen, 1).findViewById(R.id.track_info).performClick();
        assertTrue(screen.showingTrackInfo);
        assertEquals("About list", infoText());
        ShadowDialog.getLatestDialog().dismiss();

        // Replacing the cached file with a directory makes the tag read fail, and the failure
        // shows the unable_to_get_track_info toast.
        File file = new File(host.service(AudioCacheService.class).getFilePath(base() + "tone.wav"));
        assertTrue(file.delete() && file.mkdir());
        row(screen, 0).findViewById(R.id.track_info).performClick();
        String failure = screen.getString(R.string.unable_to_get_track_info);
        host.runUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWideListGetsMoreColumnsThanANarrowOne() {
        AudioplayerActivity screen = host.launch();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) list.getLayoutManager();
        int reference = LayoutUtils.getReferenceWidth(screen);

        // The list is laid out one reference width wide, then four, then one again, and the
        // manager is reattached after each layout. The span count goes 1, 4, 1, so the columns
        // follow the width both ways.
        list.layout(0, 0, reference, 100);
        grid.onAttachedToWindow(list);
        int narrow = grid.getSpanCount();
        list.layout(0, 0, reference * 4, 100);
        grid.onAttachedToWindow(list);
        assertEquals(1, narrow);
        assertEquals(4, grid.getSpanCount());
        list.layout(0, 0, reference, 100);
        grid.onAttachedToWindow(list);
        assertEquals(1, grid.getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap() {
        // A single-line title inside a bare view. Binding the preference lifts its line limit to
        // Integer.MAX_VALUE.
        TextView title = new TextView(host.app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout view = new FrameLayout(host.app);
        view.addView(title);

        new CustomCheckboxPreference(host.app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
