/*
 * Marks one entry of an on-disk audio cache as downloaded. It loads the cache file named by an
 * extra, sets the entry's path, downloaded flag and DOWNLOADED status, writes the file back and
 * reports SAVED, CANCELLED or ERROR through local broadcasts. onStartCommand counts each start,
 * enters the foreground on API 26 and later, and for CANCEL sets the current flag and stops the
 * service. The load and the save each get a fresh CancellationFlag, held in saveTask. A counter
 * decremented at the end of onHandleIntent decides when to leave the foreground.
 */
package com.jalbevex.songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    private boolean isForeground;
    private CancelableTask saveTask;
    /** Starts not yet handled by onHandleIntent. */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    /**
     * These ids match AudioCacheSaver, so the two services share one notification slot and
     * channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which update was cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent sendIntent = new Intent();

        sendIntent.setAction("com.jalbevex.songs.AudioCacheUpdater.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            sendIntent.putExtras(intent.getExtras());
        }

        this.broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Passes the whole intent to putExtras, which copies its extras, unlike the getExtras() call
     * in the other broadcasts.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent sendIntent = new Intent();

        sendIntent.setAction("com.jalbevex.songs.AudioCacheUpdater.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            sendIntent.putExtras(intent);
        }

        this.broadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before onStartCommand posts the foreground notification on API 26
        // and later.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker when the service is destroyed.
        if (this.saveTask != null) {
            this.saveTask.cancel();
            this.saveTask = null;
        }

        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets the cancel and error paths skip the update and save while still reaching
        // the counter at the end of the method.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();

            // Only SET_DOWNLOADED does work. Other actions fall through to the counter.
            if ("com.jalbevex.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalbevex.songs.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.jalbevex.songs.extra.KEY");
                String path = intent.getStringExtra("com.jalbevex.songs.extra.PATH");

                // All three extras must be non-empty. Otherwise ERROR is sent and the file is
                // neither read nor written.
                if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
                    this.sendErrorBroadcast(intent);
                }
                else {
                    // Starts as an empty map that load fills. If the file is missing it stays
                    // empty and gains only this entry.
                    AudioCacheMap cache = new AudioCacheMap();

                    // Held in saveTask so a CANCEL handled in onStartCommand can stop the load.
                    // The local copy outlives onDestroy clearing the field.
                    CancelableTask task = new CancellationFlag();
                    this.saveTask = task;

                    try {
                        cache.load(this, filename, task);

                        // A CANCEL that arrives during the load stops the request before anything
                        // is changed or written.
                        if (task.isCancelled()) {
                            this.sendCancelledBroadcast(intent);

                            this.saveTask = null;
                            break handleIntent;
                        }

                        this.saveTask = null;
                    }
                    catch(FileNotFoundException e) {
                        // A missing cache file is not an error
                    }
                    catch(IOException e) {
                        e.printStackTrace();

                        this.sendErrorBroadcast(intent);

                        this.saveTask = null;
                        break handleIntent;
                    }

                    // Example: key "k" and path "/a.mp3" leave entry k with that path, downloaded
                    // set to true and status DOWNLOADED, ready to be saved.
                    cache.setPath(key, path);
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    if (filename == null || filename.length() <= 0) {
                        this.sendErrorBroadcast(intent);
                    }
                    else {
                        // A new flag is used because the load's flag was cleared, so the save
                        // starts uncancelled.
                        task = new CancellationFlag();
                        this.saveTask = task;

                        try {
                            cache.save(this, filename, task);

                            // As with the load, the flag is read after save returns, and a cancel
                            // during the save reports CANCELLED instead of SAVED.
                            if (task.isCancelled()) {
                                this.sendCancelledBroadcast(intent);
                            }
                            else {
                                this.saveTask = null;
                                Intent sendIntent = new Intent();

                                sendIntent.setAction("com.jalbevex.songs.AudioCacheUpdater.broadcast.SAVED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                if (intent != null) {
                                    sendIntent.putExtras(intent.getExtras());
                                }

                                this.broadcastManager.sendBroadcast(sendIntent);
                            }
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            this.sendErrorBroadcast(intent);
                        }
                    }
                }
            }
            else if ("com.jalbevex.songs.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Leaves the foreground once no other request is queued, including after errors and
        // cancels, which return through the label.
        if (this.pendingRequests.decrementAndGet() <= 0 && this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before anything else so that each handled intent, CANCEL included, has an
        // increment to match.
        this.pendingRequests.incrementAndGet();
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                this.isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            // This runs on the main thread while the worker may be inside load or save. The flag
            // is how the cancel reaches that work, and stopSelf ends the service once the queue is
            // done.
            if (action != null && action.equals("com.jalbevex.songs.AudioCacheUpdater.action.CANCEL")) {
                if (this.saveTask != null) {
                    this.saveTask.cancel();
                }

                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent and returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
