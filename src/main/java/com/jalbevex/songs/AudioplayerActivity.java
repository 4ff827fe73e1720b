/*
 * Shows the playlist's tracks with their cache state and drives the cache, playlist and playback
 * services from them. onCreate registers for local broadcasts, starts and binds AudioCacheService,
 * then asks the playlist manager to load the saved playlist. A NOT_LOADED reply makes the screen
 * build the playlist from resources and request its expansion. LOADED or EXPANDED replies fetch
 * the shared playlist, and every cache broadcast redraws the rows, which re-read status from the
 * controller. A tap plays a cached file directly or else goes through PlayerLoader, and the info
 * button reads tag data on a worker thread and posts the result back through the main-thread
 * handler.
 */
package com.jalbevex.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalbevex.songs.CacheItem.CacheStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The player screen and the app's start. It lists the playlist's tracks with their cache status,
 * plays a track on a tap, shows its tag info, and downloads, cancels or deletes its cached copy.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Each cache broadcast action is this prefix plus a result name; onCreate registers six of
     * them, and the receiver treats all but ERROR alike.
     */
    private static final String CACHE_ACTION_PREFIX = "com.jalbevex.songs.AudioCache.broadcast.";

    /**
     * play puts this on the status line after passing an error to the item callback, so the
     * callback's onError runs before it is read.
     */
    String lastErrorMessage;
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;
    String infoTitle;
    /**
     * These fields, plus infoDescription, are joined in this order by updateInfoText; infoTitle is
     * dialog 2's title.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;

    /**
     * Starts empty, so dialog 2 shows no message until updateInfoText has run.
     */
    private String infoText = "";
    /**
     * Keeps showTrackInfo from starting a second request while one is open; endTrackInfoRequest
     * clears it.
     */
    private boolean trackInfoPending;
    /**
     * Null until the binding connects and again after it drops; the rows then show READY with a
     * disabled action button.
     */
    private AudioCacheController cacheController;
    /**
     * Null until a LOADED or EXPANDED broadcast arrives; getItemCount reports zero meanwhile, so
     * getItem never reads it while null.
     */
    private Playlist playlist;
    private PlayerLoader playerLoader;
    private TextView statusLine;
    private TrackAdapter adapter;
    /**
     * The track-info worker thread posts its results here, so dialogs and views are touched only
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache file is selected, the rows are redrawn to replace the READY
            // placeholders with real statuses.
            cacheController = ((ServiceBinder<AudioCacheController>) service).getService();
            cacheController.selectFile(getString(R.string.cache_filename));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The first start: build the playlist from the arrays and save it for the next.
                Audioplayer_1611025179_e175aec18b_PlaylistManager.setSharedPlaylist(new Playlist(
                        getString(R.string.playlist_id), getString(R.string.playlist_name), getString(R.string.playlist_base)));
                // The four extras are resource ids of parallel arrays. The file name and save flag
                // make the manager save the expanded playlist under the same name onCreate loads
                // from, so later starts get LOADED.
                Intent expand = new Intent(Audioplayer_1611025179_e175aec18b_PlaylistManager.ACTION_EXPAND, null,
                        AudioplayerActivity.this, Audioplayer_1611025179_e175aec18b_PlaylistManager.class);
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
                expand.putExtra(Audioplayer_1611025179_e175aec18b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            }
            else if (Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Both replies leave their result in the manager's shared playlist; the screen
                // keeps only a reference to it.
                playlist = Audioplayer_1611025179_e175aec18b_PlaylistManager.getSharedPlaylist();
                adapter.notifyDataSetChanged();
            }
            else {
                // Only ERROR may carry a message for the status line; a missing message leaves the
                // previous text.
                if ((CACHE_ACTION_PREFIX + "ERROR").equals(action)) {
                    String message = intent.getStringExtra("com.jalbevex.songs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        statusLine.setText(message);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);

        statusLine = findViewById(R.id.status_line);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.span_count)));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);
        playerLoader = new PlayerLoader(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1611025179_e175aec18b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // STATUS_CHANGE, DOWNLOADED, DELETED, ALREADY_IN_CACHE, LOADED and ERROR all lead to a
        // redraw.
        for (String result : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
            filter.addAction(CACHE_ACTION_PREFIX + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Starting as well as binding keeps the cache service running after onDestroy unbinds, as
        // Android keeps a started service alive. The receiver is registered first so that no reply
        // to these requests is missed.
        startService(new Intent("com.jalbevex.songs.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The manager answers with LOADED or NOT_LOADED, both handled by the receiver above.
        startService(Audioplayer_1611025179_e175aec18b_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android builds a managed dialog only the first time its id is shown and reuses it after
        // that. Dialog 2 therefore keeps its old title and text until removeInfoDialog discards
        // it; dialog 3 is the waiting message.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Starts AudioService on what the item resolved to.
     */
    static void startPlaying(AudioplayerActivity activity, AudioItem item, PlaybackResult result) {
        // The index lets AudioService name the notification from its playlist; the address may be
        // a local cache path instead of the track's URL.
        activity.startService(AudioService.createPlayIntent(activity, result.address, item.index));
        activity.statusLine.setText(activity.getString(R.string.now_playing, item.title));
    }

    /**
     * Ends the pending info request.
     */
    static void endTrackInfoRequest(AudioplayerActivity activity) {
        activity.trackInfoPending = false;
    }

    /**
     * Puts the info fields, those that are set, into dialog 2's text.
     */
    static void updateInfoText(AudioplayerActivity activity) {
        // With infoArtist "A", infoYear "1999" and the other fields null or empty, the text is
        // "A", a newline, then "1999".
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.infoText = text.toString();
    }

    /**
     * Removes dialog 2, so that it is built again with the new text.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        // The next showDialog(2) calls onCreateDialog again and picks up the current infoTitle and
        // infoText.
        activity.removeDialog(2);
    }

    private AudioItem getItem(int position) {
        // tracks, titles and descriptions are parallel arrays indexed by row position.
        String address = playlist.tracks[position];
        try {
            // A relative track name such as "a.mp3" replaces the last segment of playlist.base,
            // while an absolute track URL stays as it is. A malformed base throws, and the raw
            // track name is kept.
            address = new URL(new URL(playlist.base), address).toString();
        }
        catch (MalformedURLException e) {
            // Not relative to an address: the track's file is its address.
        }
        return new AudioItem(position, playlist.titles[position], playlist.descriptions[position], address);
    }

    private void play(final AudioItem item) {
        // A cached track plays from its local file and skips PlayerLoader entirely.
        if (cacheController != null && cacheController.isCached(item.address)) {
            startPlaying(this, item, new PlaybackResult(cacheController.getFilePath(item.address)));
            return;
        }

        final PlayerLoader.PlaylistCallback callback = new ItemPlaybackCallback(this, item);
        // The wrapper forwards both results to the item callback and adds the status-line update
        // after an error.
        playerLoader.load(item, new PlayerLoader.PlaylistCallback() {
            @Override
            public void onLoaded(PlaybackResult result) {
                callback.onLoaded(result);
            }

            @Override
            public void onError(String message, int error) {
                callback.onError(message, error);
                statusLine.setText(lastErrorMessage);
            }
        });
    }

    private void showTrackInfo(final AudioItem item) {
        // Taps that arrive while a request is open are ignored.
        if (trackInfoPending) {
            return;
        }
        trackInfoPending = true;
        showDialog(3);

        // Without a controller, or for an uncached track, there is no local file to read, so
        // ShowItemInfo takes the item instead.
        if (cacheController == null || !cacheController.isCached(item.address)) {
            new ShowItemInfo(this, item).run();
            return;
        }

        // The path is looked up on the main thread; only the file read runs on the new thread.
        final String path = cacheController.getFilePath(item.address);
        final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfoLoaded(trackInfo);
                        }
                    });
                }
                catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The pending flag is cleared before the error shows, so a later tap
                            // can retry.
                            endTrackInfoRequest(AudioplayerActivity.this);
                            new ShowTrackInfoError(AudioplayerActivity.this).run();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * One row a track: its title, description and cache status, with info and the cache action
     * that the status allows.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = getItem(position);
            // READY stands in while no controller is bound.
            CacheStatus status = cacheController == null ? CacheStatus.READY : cacheController.getItem(item.address).status;
            final boolean cached = cacheController != null && cacheController.isCached(item.address);
            // QUEUED and DOWNLOADING both count as running, so either one offers cancel.
            final boolean running = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;

            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.status.setText(status.name());
            // Cached wins over running: the button offers delete first, then cancel, then
            // download.
            holder.action.setText(cached ? R.string.delete : running ? R.string.cancel : R.string.download);
            holder.action.setEnabled(cacheController != null);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cached and running were captured at bind time, so a click between a status
                    // change and the redraw acts on the earlier state.
                    if (cached) {
                        cacheController.deleteItem(item.address);
                    }
                    else if (running) {
                        cacheController.cancelDownload(item.address);
                    }
                    else {
                        cacheController.download(item.address);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from trackCount, not from the arrays' lengths.
            return playlist == null ? 0 : playlist.trackCount;
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row and reused on each bind.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        final Button info;
        final Button action;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
            info = view.findViewById(R.id.track_info);
            action = view.findViewById(R.id.track_action);
        }
    }
}
