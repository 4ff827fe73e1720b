package com.jalbevex.songs;

/**
 * One entry of the audio cache: where the file of a source URI is kept, its size, its download
 * status, and whether it is locked against eviction.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public int size;
    public boolean locked;
    public boolean downloaded;

    /**
     * A fresh item, as for a URI that has no entry.
     */
    public static CacheItem getEmpty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.size = size;
        item.locked = locked;
        item.downloaded = downloaded;
        return item;
    }
}
