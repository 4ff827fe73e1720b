/*
 * Runs playlist work on an IntentService worker thread, one queued request at a time: it loads a
 * playlist file with an optional age limit, expands the last loaded playlist with track data from
 * string-array resources, and saves it. Each step records a Status in the volatile field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers without an instance of the service. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The playlist itself is kept in the static lastPlaylist,
 * which expand and save read. A cancel request is handled in onStartCommand on the main thread,
 * before the request is queued, and marks the current loader and expander cancelled.
 */
package com.jalbevex.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist data.
 */
public class Audioplayer_1611077896_77907c1f7c_PlaylistManager extends IntentService  {
    // Actions this service can perform.
    public static final String ACTION_LOAD = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.action.LOAD";
    /**
     * Expand and save work on lastPlaylist rather than on a playlist named in the intent, so a
     * load must have succeeded earlier in the process.
     */
    public static final String ACTION_EXPAND = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.action.EXPAND";
    /**
     * Cancel takes effect in onStartCommand before the request is queued; its queued copy does
     * nothing in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.action.SAVE";

    // Broadcast actions.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, with EXTRA_STATUS giving the reason set by
     * loadPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name at the time of sending, plus the filename or playlist id when the
     * caller has one.
     */
    private static final String BROADCAST_ERROR = "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager.broadcast.ERROR";

    // Extras.
    private static final String EXTRA_FILENAME =
            "com.jalbevex.songs.PlaylistManager.extra.FILENAME";
    /**
     * Long extra; when it is absent, a load accepts a playlist up to one day old.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.jalbevex.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.jalbevex.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.jalbevex.songs.PlaylistManager.extra.STATUS";
    /**
     * This and the next three are string-array resource ids read by an expand; an absent extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.jalbevex.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.jalbevex.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.jalbevex.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.jalbevex.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Needs EXTRA_FILENAME as well; an empty filename turns the save off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.jalbevex.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared Preferences.
    private static final String SHARED_PREFERENCES_NAME =
            "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager";
    /**
     * Key under which setStatus stores the Status name; readStatus turns it back into a Status
     * with Status.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Age units.
    private final static long MILLISECONDS_IN_A_SECOND = 1000;
    private final static long MILLISECONDS_IN_A_MINUTE = MILLISECONDS_IN_A_SECOND * 60;
    private final static long MILLISECONDS_IN_A_HOUR = MILLISECONDS_IN_A_MINUTE * 60;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the default age limit for a load.
     */
    private final static long MILLISECONDS_IN_A_DAY = MILLISECONDS_IN_A_HOUR * 24;

    /**
     * Set through setStatus; volatile so onDestroy on the main thread sees the value the worker
     * thread last wrote.
     */
    private volatile Status status = Status.UNKNOWN;
    /**
     * Replaced at the start of each expand, load or save; volatile because onStartCommand and
     * onDestroy cancel them from the main thread while the worker runs.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader playlistStore;
    /**
     * Set by a cancel request and never reset, so once set, later loads and expands handled by the
     * same service instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance; set after a successful load or expand, and read
     * by expand and save.
     */
    private static Playlist lastPlaylist;

    static Playlist getLastPlaylist() { return lastPlaylist; }
    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }


    /**
     * Shared prefix of the ACTION_* and BROADCAST_* strings; the EXTRA_* keys use a shorter one.
     */
    public static String getActionPrefix() { return "com.jalbevex.songs.Audioplayer_1611077896_77907c1f7c.PlaylistManager."; }


    /**
     * Reads the stored status, not the field, so it works from any component; a missing key gives
     * UNKNOWN.
     */
    static Status readStatus(ContextWrapper owner) {
        Status readStatus = Status.UNKNOWN;
        SharedPreferences sharedPreferences = owner.getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
            readStatus = Status.valueOf(sharedPreferences.getString(PREF_STATUS, Status.UNKNOWN.name()));
        return readStatus;
    }

    static boolean isExpanding(ContextWrapper owner) {
        return readStatus(owner) == Status.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        Status readStatus = readStatus(owner);
        return readStatus == Status.LOADING || readStatus == Status.EXPANDING;
    }


    /**
     * Expanding counts here because an expand can end in a save when EXTRA_SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper owner) {
            Status readStatus = readStatus(owner);
            return readStatus == Status.SAVING || readStatus == Status.EXPANDING;
    }


    /**
     * Creates an intent that loads the given playlist file whatever its age.
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611077896_77907c1f7c_PlaylistManager.class);
        // A max age of 0 disables the age check.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1611077896_77907c1f7c_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1611077896_77907c1f7c_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; otherwise it
     * returns null and leaves the reason in status. Example: with maxAgeMillisecs 86,400,000, a
     * timestamp 90,000,000 ms old gives STALE, and so does a timestamp in the future, since its
     * age is negative.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.Loader();
        Playlist playlist = null;
        if (playlistStore == null)
            return playlist;
        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // The playlist stays null. A cancel leaves the status LOADING, for the caller to tell
            // apart by checking the cancel flags; a failure sets ERROR_LOADING.
            if (playlistStore.isCancelled()) {
                // Nothing to do.
            } else if (playlistStore.isFailed()) {
                setStatus(Status.ERROR_LOADING);
            } else {
                long ageMillis = now - playlistStore.timestamp;
                // A max age of 0 or less accepts a cached playlist of any age.
                if (maxAgeMillisecs > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    setStatus(Status.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(Status.FRESH);
                    // The audio service gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before its superclass IOException, so a missing file reports NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(Status.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(Status.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlistToSave, String outputFilename) {
        // A null target filename still reaches broadcastError, which then leaves the filename
        // extra out.
        if (playlistToSave == null || outputFilename == null || "".equals(outputFilename)) {
            // Nothing to save or no file to save to.
            setStatus(Status.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }

        // Set again here because the expand path calls this directly, while status is still
        // EXPANDED.
        setStatus(Status.SAVING);
        // Replaces any earlier loader, so a cancel looks at this save; onDestroy does not cancel
        // the loader while status is SAVING.
        playlistStore = new Playlist.Loader(playlistToSave);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, outputFilename);

            setStatus(Status.SAVED);
            broadcastPlaylistSaved(outputFilename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(Status.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step, so readStatus sees each change made here.
     */
    private void setStatus(Status newStatus) {
        this.status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(String key, Status value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, which blocks the worker thread that calls
                // setStatus rather than the main thread.
                editor.commit();
            }
        }
    }


    // Broadcasts having optional parms.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so each caller sets the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled when the service is destroyed, except while
        // status is SAVING; an active expander is cancelled in every case.
        if (status != Status.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.Loader.LoaderState.CANCELLED;

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * Called on the worker thread for each queued request.
     *
     * @param intent: Received action (see ACTION_* constants) and data.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time in arrival order, so a load queued before an expand sets
        // lastPlaylist before the expand reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist, and if fresh enough notify playlist loaded.

                setStatus(Status.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; createLoadIntent passes 0 to accept a playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns. A cancel during the load leaves status
                    // LOADING, and this branch changes it to CANCELLED_LOADING and sends an error
                    // broadcast instead of a not-loaded one.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(Status.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(Status.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getLastPlaylist finds
                    // this playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the last playlist, notify playlist expanded,
                // and optionally save it to the given filename.

                setStatus(Status.EXPANDING);
                // Resource ids of the arrays of files, titles, descriptions
                // and track types.
                String playlistId;
                // Read once into a local, so a later change to the static field does not affect
                // this expand.
                Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of these must be a string-array resource id; getStringArray throws
                // Resources.NotFoundException for an id it cannot find, such as the default 0.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set it reaches
                // savePlaylist, which ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // This catches a cancel that arrived before the expander exists; a cancel during
                // expansion shows up in expander.isCancelled() below.
                if (cancelled) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The expander starts from the current playlist's creation time, base and arrays.
                            expander.createdMillis = playlistToExpand.createdMillis;
                            expander.base = playlistToExpand.base;
                            expander.tracks = playlistToExpand.tracks;
                            expander.titles = playlistToExpand.titles;
                            expander.descriptions = playlistToExpand.descriptions;
                            expander.trackTypes = playlistToExpand.trackTypes;

                            expandedPlaylist = expander.setTrackData(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
                // even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(Status.EXPANDED);
                    // The audio service gets the expanded playlist before receivers hear of it and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        // Runs in the same request after the expanded broadcast, so receivers get
                        // the expanded broadcast first, then a saved or an error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(Status.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            } else if (ACTION_SAVE.equals(action)) {
                // Save a playlist.
                setStatus(Status.SAVING);
                // Saves whatever lastPlaylist holds now, meaning the latest successful load or
                // expand handled so far in this process.
                Playlist playlistToSave = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the request arrives, before it is queued, so a cancel reaches
        // a load or expand already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf(), onDestroy runs its own cancel checks on the loader and
                // expander.
                stopSelf();
            }
        }
        // The super call queues the intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
