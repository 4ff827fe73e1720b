package com.jalbevex.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one load request per intent on the worker thread: reads the named cache file into a new
 * AudioCacheMap and registers it with AudioCacheService. Each outcome goes out as a local broadcast
 * (LOADED, FILE_NOT_FOUND, ERROR or CANCELLED) carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancelableTask loadTask;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void sendResult(String result, Intent intent) {
        Intent sendIntent = new Intent();

        sendIntent.setAction("com.jalbevex.songs.AudioCacheLoader.broadcast." + result);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtras(intent);

        this.broadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || "com.jalbevex.songs.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");

        if (filename == null || filename.length() <= 0) {
            this.sendResult("ERROR", intent);
            return;
        }

        AudioCacheMap cache = new AudioCacheMap();
        // The local copy outlives onDestroy clearing the field.
        CancelableTask task = new CancellationFlag();
        this.loadTask = task;

        try {
            cache.load(this, filename, task);

            // A cancelled load leaves a partial map, which is not registered.
            if (task.isCancelled()) {
                this.sendResult("CANCELLED", intent);
            }
            else {
                AudioCacheService.putCache(filename, cache);
                this.sendResult("LOADED", intent);
            }
        }
        catch(FileNotFoundException e) {
            this.sendResult("FILE_NOT_FOUND", intent);
        }
        catch(IOException e) {
            e.printStackTrace();
            this.sendResult("ERROR", intent);
        }

        this.loadTask = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a load that the worker thread is running.
        if (intent != null && "com.jalbevex.songs.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (this.loadTask != null) {
                this.loadTask.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
