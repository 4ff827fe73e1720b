package com.jalbevex.songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.jalbevex.songs.CacheItem.CacheStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, kept in least recently used order and bounded by
 * maxEntries. Past the bound the least recently used unlocked entry is dropped and its file
 * deleted. The map is saved to and loaded from an app-private file.
 */
public class AudioCacheMap {
    public interface CacheEventListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String TEMP_SUFFIX = ".tmp";

    public CacheStatusListener statusListener;
    public CacheEventListener cacheListener;

    private final int maxEntries;
    // Access ordered: iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int maxEntries, CacheEventListener cacheListener) {
        this.maxEntries = maxEntries;
        this.cacheListener = cacheListener;
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded && new File(item.path).exists();
    }

    public synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The last segment of the URI's path, the name its download is stored under.
     */
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.getEmpty();
    }

    public synchronized CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * Creates the entry when there is none. DOWNLOADED marks the entry downloaded and moves its
     * path from the temp name to the final one.
     */
    public void setStatus(String fromUri, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            changed = item == null || item.status != status;
            if (item == null) item = put(fromUri, new CacheItem());
            item.status = status;
            if (status == CacheStatus.DOWNLOADED) {
                item.downloaded = true;
                if (item.path.endsWith(TEMP_SUFFIX))
                    item.path = item.path.substring(0, item.path.length() - TEMP_SUFFIX.length());
            }
        }

        CacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public synchronized void setSize(String fromUri, int size) {
        entry(fromUri).size = size;
    }

    public void setSizeAndStatus(String fromUri, int size, CacheStatus status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    public synchronized void setLocked(String fromUri, boolean locked) {
        entry(fromUri).locked = locked;
    }

    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    /**
     * The entry's file is the temp file until its download is complete.
     */
    public synchronized void setTempPath(String fromUri, String tempPath) {
        CacheItem item = entry(fromUri);
        item.path = tempPath;
        item.downloaded = false;
    }

    public String createTempPath(String fromUri) {
        return new File(getDirectory(), getFileName(fromUri) + TEMP_SUFFIX).getAbsolutePath();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Adds the other map's entries, replacing this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                otherItems.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : otherItems.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes every entry to the app's private file. The entries are written to a buffer first, so
     * a cancel before the file is opened leaves the file as it was.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (task.isCancelled()) return;
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.locked);
                out.writeBoolean(item.downloaded);
            }
        }
        if (task.isCancelled()) return;

        try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            buffer.writeTo(file);
        }
    }

    /**
     * Reads the entries of the app's private file into this map. Throws FileNotFoundException when
     * there is no such file.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.locked = in.readBoolean();
                item.downloaded = in.readBoolean();
                synchronized (this) {
                    put(fromUri, item);
                }
            }
        }
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : put(fromUri, new CacheItem());
    }

    /**
     * Past maxEntries, drops the least recently used unlocked entry and deletes its file.
     */
    private CacheItem put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        if (items.size() > maxEntries) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheItem> e = it.next();
                if (!e.getValue().locked && e.getValue() != item) {
                    it.remove();
                    File file = new File(e.getValue().path);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (cacheListener != null)
                            cacheListener.onDeleteResult(e.getKey(), file.getPath(), deleted);
                    }
                    break;
                }
            }
        }
        return item;
    }
}
