/*
 * Saves one audio cache to storage on the IntentService worker thread and reports the outcome as
 * SAVED, CANCELLED or ERROR local broadcasts. For each start, onStartCommand runs first on the
 * main thread. It counts the request and, on API 26 and later, enters the foreground with a quiet
 * notification. For a CANCEL action it also sets the running save's flag and stops the service.
 * onHandleIntent then finds the cache by its filename extra, saves it with a fresh cancellation
 * flag, broadcasts the result and leaves the foreground once the count reaches zero.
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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {
    /**
     * True between startForeground in onStartCommand and the next stopForeground, so that
     * stopForeground is only called while the notification is up.
     */
    private boolean isForeground;
    /**
     * Flag of the save in progress. It is written on the worker thread and cancelled from
     * onStartCommand or onDestroy on the main thread.
     */
    private CancelableTask saveTask;
    /** Starts not yet handled by onHandleIntent. */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    /**
     * The same notification id and channel id appear in AudioCacheUpdater, so both services post
     * to one notification slot on one channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and this one must exist before onStartCommand builds
        // the foreground notification with channelId.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so a background save
            // stays unobtrusive.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a save that may still be running on the worker when the service is torn down,
        // for example after a CANCEL calls stopSelf.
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
        String key = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(key);

        // A missing cache or a null or empty key ends in ERROR, and nothing is saved.
        if (cache == null || key == null || key.length() <= 0) {
            Intent sendIntent = new Intent();

            sendIntent.setAction("com.jalbevex.songs.AudioCacheSaver.broadcast.ERROR");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                // The whole incoming intent is passed here, which copies its extras, while the
                // other branches pass intent.getExtras().
                sendIntent.putExtras(intent);
            }

            this.broadcastManager.sendBroadcast(sendIntent);
        }
        else {
            // Each request gets a fresh flag, held in saveTask so a CANCEL handled in
            // onStartCommand can reach it. The local copy outlives onDestroy clearing the field.
            CancelableTask task = new CancellationFlag();
            this.saveTask = task;

            try {
                cache.save(this, key, task);

                Intent sendIntent;

                // The flag is read after save returns, so a CANCEL that arrives during the save
                // reports CANCELLED instead of SAVED.
                if (task.isCancelled()) {
                    sendIntent = new Intent();
                    sendIntent.setAction("com.jalbevex.songs.AudioCacheSaver.broadcast.CANCELLED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        sendIntent.putExtras(intent.getExtras());
                    }

                    this.broadcastManager.sendBroadcast(sendIntent);
                }
                else {
                    sendIntent = new Intent();
                    sendIntent.setAction("com.jalbevex.songs.AudioCacheSaver.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        sendIntent.putExtras(intent.getExtras());
                    }

                    this.broadcastManager.sendBroadcast(sendIntent);
                }
            }
            catch(IOException e) {
                // An IOException from save is only logged here and turned into an ERROR broadcast,
                // so the worker continues with the next queued request.
                e.printStackTrace();

                Intent sendIntent = new Intent();

                sendIntent.setAction("com.jalbevex.songs.AudioCacheSaver.broadcast.ERROR");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    sendIntent.putExtras(intent.getExtras());
                }

                this.broadcastManager.sendBroadcast(sendIntent);
            }
        }

        // Leaves the foreground once no other request is queued, whatever the outcome. The next
        // start enters it again.
        if (this.pendingRequests.decrementAndGet() <= 0 && this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is counted first so that each decrement in onHandleIntent has a matching increment.
        // CANCEL starts count too, since super.onStartCommand queues them as well. Example: two
        // saves queued give 2, and the first finishing gives 1, so the foreground stays. The
        // second gives 0, and it leaves the foreground.
        this.pendingRequests.incrementAndGet();
        if (intent != null) {
            // Every start on API 26 and later enters the foreground again. Older versions run
            // without a notification.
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

            // The worker may be inside cache.save at this point, and setting its flag is the only
            // way this main-thread call reaches it.
            if (action != null && action.equals("com.jalbevex.songs.AudioCacheSaver.action.CANCEL")) {
                if (this.saveTask != null) {
                    this.saveTask.cancel();
                }

                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including CANCEL intents, and
        // returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
