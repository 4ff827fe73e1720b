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
 * An {@link IntentService} subclass for handling loading the Playlist instances in the background
 * and communicating information about them and their status back to client Activity classes
 * via broadcast Intent. You can set the status of the playlist and then read it again through
 * the static {@link #readStatus(ContextWrapper)}.
 */
public class Audioplayer_1611025179_e175aec18b_PlaylistManager extends IntentService {

  private static final String SERVICE_NAME = "PlaylistManager";
  /**
   * Actions and broadcasts share this prefix, so receivers can filter with getActionPrefix().
   * Changing it changes every action string that clients send or register for.
   */
  private static final String ACTION_PREFIX = "com.jalbevex.songs.Audioplayer_1611025179_e175aec18b." + SERVICE_NAME + ".";

  public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";

  /**
   * Extra keys are built from the package name, not ACTION_PREFIX, so they differ from the action
   * strings. Senders must use these constants, not literal keys.
   */
  public static final String EXTRA_FILENAME = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS  = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID        = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getPackage().getName() + "." + SERVICE_NAME + ".extra.SAVE_AFTER_EXPANDING";

  public static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Status is also stored in this preferences file, so readStatus() works without a running
   * service instance.
   */
  private static final String PREFERENCES_NAME = "com.jalbevex.songs.Audioplayer_1611025179_e175aec18b." + SERVICE_NAME;

  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled = false;
  private volatile Status status = Status.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  /**
   * Static, so it outlives the service. It is replaced after a successful load or expansion, and
   * by setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Constructs a new instance with a name derived from the {@link Class} simple name.
   */
  public Audioplayer_1611025179_e175aec18b_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audioplayer_1611025179_e175aec18b_PlaylistManager.class.getSimpleName());
  }

  /**
   * Creates an {@code Intent} to load a playlist from a local file for use by this service.
   * @param context the application context.
   * @param filename the filename for the saved playlist.
   * @return an {@link Intent} to load the specified playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611025179_e175aec18b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load a
    // file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Sets the private shared playlist instance. Used primarily to set the shared playlist when
   * this class is not specifically loading a playlist from a file.
   * @param playlist the {@link Playlist} to share via this service. Can be {@code null}.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast goes through it. The
    // broadcasts stay inside the app process.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If the loader is in progress, and not saving, request cancellation.
    if (this.status != Status.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
      // A running save is not cancelled here, so a write is not abandoned partway. savePlaylist
      // reuses the loader field, which is why the status has to be checked.
      this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
    }
    // Cancel an expansion that is still in progress.
    if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent carries no action, so nothing is done.
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(Status.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A null or empty filename fails before any loader is created. The error broadcast then has
      // no filename extra.
      if (filename == null || "".equals(filename)) {
        setStatus(Status.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // loadPlaylist itself sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. This method only
      // broadcasts the outcome.
      Playlist playlist = loadPlaylist(filename, maxAge);

      // Were we cancelled?
      final boolean wasCancelled = cancelled || (loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() );
      // Cancellation is checked after the load finishes, so a playlist read by a cancelled load is
      // discarded.
      if (wasCancelled) {
        setStatus(Status.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // We successfully loaded the Playlist from the file?
      if (playlist != null) {
        // Must be assigned before broadcasting, because broadcastPlaylistLoaded reads
        // sharedPlaylist.id.
        sharedPlaylist = playlist;
        broadcastPlaylistLoaded(filename);
      }

      // Couldn't load the Playlist from the file.
      else {
        // The broadcast carries the status loadPlaylist left in EXTRA_STATUS, such as STALE or
        // NOT_FOUND.
        broadcastPlaylistNotLoaded(filename);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(Status.EXPANDING);
      // This is the shared reference itself. Reading it once keeps this run on one playlist even
      // if sharedPlaylist is replaced meanwhile.
      final Playlist playlistToExpand = sharedPlaylist;
      if (playlistToExpand == null) {
        setStatus(Status.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured up front for the error broadcasts below.
      final String playlistId = playlistToExpand.id;

      // Were the expanding resource ids passed within the Intent?
      final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      // A missing id extra becomes 0, and getStringArray(0) throws Resources.NotFoundException.
      // All four ids must therefore be supplied.
      final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      // Was a playlist filename passed so we can auto-save the expanded Playlist?
      final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
      // A null saveFile passes the empty-string test. In that case save can be true, and
      // savePlaylist then ends with ERROR_SAVING.
      final boolean save = ( (!"".equals(saveFile))
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

      Playlist expandedPlaylist = null;
      // Only the service-wide flag is checked before starting. Cancellation of the expander itself
      // is checked after expand().
      if (cancelled) {
        setStatus(Status.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }
      else {

        // Attempt to do the expansion if able.
        Resources res = getResources();
        // Without resources, expandedPlaylist stays null and the run ends as ERROR_EXPANDING.
        if (res != null) {
          // Stored in the field so that onDestroy and ACTION_CANCEL can cancel this expansion
          // while it runs.
          expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
          if (expander != null) {
            // Obtain the data from the resources and then pass them in for expanding.
            String[] expandingFiles = res.getStringArray(filesResourceId);
            String[] expandingTitles = res.getStringArray(titlesResourceId);
            String[] expandingDescriptions = res.getStringArray(descriptionsResourceId);
            String[] expandingTrackTypes = res.getStringArray(trackTypesResourceId);

            // Copy over the pre-existing expanding parameters.
            Playlist.Expander currentExpander = expander;
            // The expander starts from the existing playlist's creation time, counts, base and
            // tracks. The resource arrays are then passed in through setTrackData before expand().
            currentExpander.createdMillis = playlistToExpand.createdMillis;
            currentExpander.trackTypeCount = playlistToExpand.trackTypeCount;
            currentExpander.trackCount = playlistToExpand.trackCount;
            currentExpander.base = playlistToExpand.base;
            currentExpander.tracks = playlistToExpand.tracks;
            currentExpander.titles = playlistToExpand.titles;
            currentExpander.descriptions = playlistToExpand.descriptions;
            currentExpander.trackTypes = playlistToExpand.trackTypes;

            // Perform the actual expansion here.
            expandedPlaylist = currentExpander.setTrackData(expandingFiles, expandingTitles,
                    expandingDescriptions, expandingTrackTypes).expand();
          }
        }
      }

      // Were we cancelled during expanding?
      final boolean wasCancelled = (expander != null) && expander.isCancelled();
      // Cancellation wins over a result: an expansion cancelled midway reports CANCELLED_EXPANDING
      // even if expand() returned a playlist.
      if (wasCancelled) {
        setStatus(Status.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null) {
        setStatus(Status.EXPANDED);

        // AudioService receives the expanded playlist. broadcastPlaylistExpanded then makes it the
        // shared playlist too.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        broadcastPlaylistExpanded(expandedPlaylist);
        // The save runs after EXPANDED is broadcast, so the final stored status is SAVED or
        // ERROR_SAVING.
        if (save) {
          savePlaylist(expandedPlaylist, saveFile);
        }
      }
      else {
        setStatus(Status.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      setStatus(Status.SAVING);
      // Saves whatever playlist is shared at this moment. A null playlist or filename ends as
      // ERROR_SAVING.
      savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
  }

  /**
   * Overriding method to intercept cancel requests.
   *
   * {@inheritDoc}
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onHandleIntent processes queued intents one at a time on
      // the worker thread. A cancel queued there would run only after the current work finished.
      if (action != null && ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued. onHandleIntent has no branch for ACTION_CANCEL, so it
    // does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Helper method to load a playlist from a file.
   * @param filename the local filename to load the Playlist from.
   * @param maxAgeInMillisecs the maximum age of the file in milliseconds, after which it's considered
   *   too stale and shouldn't be loaded; {@code 0} or less disables the check.
   * @return the loaded Playlist or {@code null} if no file was loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.Loader();
    if (loader != null) {
      try {
        // Taken before load(), so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        // Wasn't cancelled or failed while loading?
        if (!loader.isCancelled() && !loader.isFailed()) {
          // A file from the future or older than the maximum age is stale.
          long fileAge = now - loader.timestamp;
          // Example: with a max age of 86400000 and a file written 25 hours ago, the age is
          // 90000000, which is larger, so the file is STALE. A negative age means the timestamp is
          // later than now.
          if ((maxAgeInMillisecs > 0L) && ((fileAge < 0L)
                  || (fileAge > maxAgeInMillisecs))) {
            // A stale file yields no playlist, so the caller broadcasts not-loaded with STALE.
            setStatus(Status.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);
            setStatus(Status.FRESH);
            // AudioService is told before the loaded broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.isFailed()) {
          setStatus(Status.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so this catch has to come first.
        setStatus(Status.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(Status.ERROR_LOADING);
      }
    }

    // If the loader was cancelled, null is returned and the status stays LOADING; a failed load
    // ends as ERROR_LOADING.
    return playlist;
  }

  /**
   * Helper method to save a playlist to a local file.
   * @param playlist the Playlist instance which will be saved to the file.
   * @param filename the local filename to save the Playlist into.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // Handle cases where invalid parameters were passed in.
    if (playlist == null || (filename == null) || ("".equals(filename))) {
      // Rejected before the loader field is touched.
      setStatus(Status.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(Status.SAVING);
    // Replaces the loader field, so a cancel acts on this save. onDestroy skips it while the
    // status is SAVING.
    loader = new Playlist.Loader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(Status.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(Status.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Helper method to set the status of this instance and then save it to permanent storage so it can be
   * retrieved and used at any time.
   * @param status the new status value to set.
   */
  private void setStatus(Status status) {
    // The field feeds EXTRA_STATUS in broadcasts. The stored copy serves readStatus().
    this.status = status;
    putStatus("STATUS", status);
  }

  /**
   * Broadcasts that Playlist has been loaded.
   */
  private void broadcastPlaylistLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Needs a non-null sharedPlaylist, which the caller assigns first.
    intent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts that Playlist was unable to be loaded from the given filename.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts that the expanded Playlist is available and how it can be accessed.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // From here on, saves and getSharedPlaylist() see the expanded playlist.
    sharedPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts that the Playlist has been saved to the given filename.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts that an error has occurred.
   * @param filename the local filename to where the saved Playlist resides.
   * @param playlistId the current {@link com.jalbevex.songs.Playlist#id}.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every error carries the status name, which can be parsed back with Status.valueOf.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Retrieves the current shared Playlist instance.
   * @return the current Playlist stored as shared by this instance. Can be {@code null}.
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Retrieves the last status persisted for the Playlist loading process.
   */
  static Status readStatus(ContextWrapper context) {
    Status status = Status.UNKNOWN;

    // Read the values from the SharedPreferences for the associated class.
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name no longer matches a Status
      // constant, for example after a rename.
      status = Status.valueOf(preferences.getString("STATUS", Status.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Helper to persist the {@link Playlist} status in the shared preferences.
   * @param name the name to associate with the value.
   * @param status the new value.
   */
  private void putStatus(String name, Status status) {

    // Open the shared preferences associated with this class.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
    if (preferences != null) {

      // Create a SharedPreferences.Editor to alter and update the shared values
      // and persist the new values when committed.
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit() writes synchronously, so readStatus() sees the value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Convenience method to check if the Playlist is currently expanding.
   * @param context the current context within which to access various resources.
   * @return {@code true} if the expanding is still in progress; {@code false} otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == Status.EXPANDING;
  }

  /**
   * Convenience method to check if the Playlist is currently loading.
   * @param context the current context within which to access various resources.
   * @return {@code true} if the loading is still in progress; {@code false} otherwise.
   */
  static boolean isLoading(ContextWrapper context) {
    Status status = readStatus(context);
    // EXPANDING also counts as loading.
    return status == Status.LOADING || status == Status.EXPANDING;
  }

  /**
   * Convenience method to check if the Playlist is currently saving.
   * @param context the current context within which to access various resources.
   * @return {@code true} if the saving is still in progress; {@code false} otherwise.
   */
  static boolean isSaving(ContextWrapper context) {
    Status status = readStatus(context);
    // EXPANDING also counts as saving.
    return status == Status.SAVING || status == Status.EXPANDING;
  }
}
