/*
 * Declares the cache operations, keyed mostly by a track's source URI, that a bound client reaches
 * through the service binder. The player screen calls selectFile once when it connects, then
 * queries, downloads, cancels and deletes per track.
 */
package com.jalbevex.songs;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache (AudioCacheService).
 */
public interface AudioCacheController {
    boolean isCached(String fromUri);

    boolean isQueued(String fromUri);

    /**
     * The player screen passes a track's address here and plays the returned path once isCached
     * holds.
     */
    String getFilePath(String filename);

    String getFileName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean deleteItem(String fromUri);

    void selectFile(String filename);

    void queueLoad(String filename);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String fromUri, CacheItem.CacheStatus newStatus);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status);

    void setItemSize(String fromUri, int sizeBytes);

    void setItemLocked(String fromUri, boolean locked);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    String getCacheDirectory();
}
