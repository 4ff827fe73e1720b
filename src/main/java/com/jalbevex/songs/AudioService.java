package com.jalbevex.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service. PLAY stops what played before and plays the given address with a
 * MediaPlayer, as a foreground service whose notification names the track. The name is taken by
 * the track's index from the playlist that the PlaylistManagers hand over through the static hooks,
 * or else from the first manager's shared playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.jalbevex.songs.AudioService.action.PLAY";
    public static final String EXTRA_ADDRESS = "com.jalbevex.songs.extra.FROM_URI";
    public static final String EXTRA_TRACK_INDEX = "com.jalbevex.songs.extra.TRACK_INDEX";

    private static int notificationId = R.id.audio_playback_notification;
    private static String channelId = "audio_playback";

    /**
     * The playlist that track names are read from. Static, as the managers call the hooks from
     * their own worker threads whether this service runs or not.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static Intent createPlayIntent(Context context, String address, int trackIndex) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        return intent;
    }

    /**
     * Makes the loaded playlist the one that track names come from.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Makes the expanded playlist the one that track names come from.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static String getTrackName(int trackIndex, String address) {
        Playlist current = playlist;
        if (current == null) {
            // No playlist was handed over: the first manager's shared playlist names the track.
            current = Audioplayer_1611025179_e175aec18b_PlaylistManager.getSharedPlaylist();
        }
        if (current != null && current.titles != null && trackIndex >= 0 && trackIndex < current.titles.length) {
            return current.titles[trackIndex];
        }
        return address;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel(channelId, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String address = intent.getStringExtra(EXTRA_ADDRESS);
            if (address != null && address.length() > 0) {
                play(address, intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String address, int trackIndex) {
        stopPlayer();

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getTrackName(trackIndex, address))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(notificationId, notification);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(address);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlayer();
        return true;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
