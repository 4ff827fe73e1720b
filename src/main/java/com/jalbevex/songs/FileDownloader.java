package com.jalbevex.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI per intent on the worker thread into the request's temp file (TO_PATH), and
 * renames it without its .tmp ending once complete. Progress and the outcome go out as local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MS = 250;

    private volatile CancelableTask downloadTask;
    private volatile String downloadUri;
    // Latest CANCEL time per URI: queued requests made before it are not downloaded.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void sendResult(String result, Intent intent, Intent extras) {
        Intent sendIntent = new Intent();

        sendIntent.setAction("com.jalbevex.songs.FileDownloader.broadcast." + result);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtras(intent);
        if (extras != null) {
            sendIntent.putExtras(extras);
        }

        this.broadcastManager.sendBroadcast(sendIntent);
    }

    private void sendError(Intent intent, String message) {
        this.sendResult("ERROR", intent, new Intent().putExtra("com.jalbevex.songs.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || "com.jalbevex.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.jalbevex.songs.extra.TO_PATH");
        File tempFile = new File(toPath);
        HttpURLConnection connection = null;

        // Published before the cancel times are read, so a cancel arriving meanwhile is seen
        // either here or by onStartCommand.
        CancelableTask task = new CancellationFlag();
        this.downloadUri = fromUri;
        this.downloadTask = task;

        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        if (cancelTime != null && intent.getLongExtra("com.jalbevex.songs.extra.TIMESTAMP", 0) <= cancelTime) {
            task.cancel();
        }

        try {
            if (task.isCancelled()) {
                this.sendResult("CANCELLED", intent, null);
                return;
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.jalbevex.songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalbevex.songs.extra.UNACCEPTABLE_MIME_TYPES");

            if (code >= 400) {
                this.sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
            }
            else if (unacceptable != null && unacceptable.contains(mimeType)) {
                this.sendError(intent, "Unacceptable content type " + mimeType);
            }
            else {
                this.sendResult("DOWNLOADING", intent, null);

                long total = Math.max(connection.getContentLengthLong(), 0);
                long progress = 0;
                long lastProgressTime = 0;
                byte[] buffer = new byte[8192];

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    int count;
                    while (!task.isCancelled() && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progress += count;

                        // Throttled, so the notification is not rewritten for every buffer
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            Intent extras = new Intent()
                                    .putExtra("com.jalbevex.songs.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.jalbevex.songs.extra.TOTAL_BYTES", total);
                            this.sendResult("PROGRESS", intent, extras);
                        }
                    }
                }

                if (task.isCancelled()) {
                    tempFile.delete();
                    this.sendResult("CANCELLED", intent, null);
                }
                else {
                    File finalFile = tempFile;
                    if (toPath.endsWith(".tmp")) {
                        finalFile = new File(toPath.substring(0, toPath.length() - 4));
                        if (!tempFile.renameTo(finalFile)) {
                            throw new IOException("Unable to rename " + tempFile + " to " + finalFile);
                        }
                    }
                    this.sendResult("DOWNLOADED", intent, new Intent().putExtra("com.jalbevex.songs.extra.TO_PATH", finalFile.getPath()));
                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            tempFile.delete();
            this.sendError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            this.downloadTask = null;
            this.downloadUri = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download the worker thread is running
        // as well as the requests still queued behind it.
        if (intent != null && "com.jalbevex.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra("com.jalbevex.songs.extra.TIMESTAMP", System.currentTimeMillis()));

                CancelableTask task = this.downloadTask;
                if (task != null && fromUri.equals(this.downloadUri)) {
                    task.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
