package com.jalbevex.songs;

/**
 * Told of every change of a cache entry's status.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus);
}
