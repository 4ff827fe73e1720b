package com.jalbevex.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: the parallel arrays of track files (relative ones resolve against base), titles,
 * descriptions and track types. Loader reads and writes it in a private file, Expander makes a
 * longer copy of it.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final long createdMillis;
    public final String base;
    public final int trackCount;
    /** The number of distinct track types. */
    public final int trackTypeCount;
    public final String[] tracks;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /**
     * An empty playlist created now.
     */
    public Playlist(String id, String name, String base) {
        this(id, name, System.currentTimeMillis(), base, new String[4][0]);
    }

    /**
     * The columns are tracks, titles, descriptions and track types, of equal length.
     */
    private Playlist(String id, String name, long createdMillis, String base, String[][] columns) {
        this.id = id;
        this.name = name;
        this.createdMillis = createdMillis;
        this.base = base;
        this.tracks = columns[0];
        this.titles = columns[1];
        this.descriptions = columns[2];
        this.trackTypes = columns[3];
        this.trackCount = tracks.length;
        this.trackTypeCount = new HashSet<>(Arrays.asList(trackTypes)).size();
    }

    /**
     * Loads a playlist from, or saves one to, a private file holding the time it was saved.
     */
    public static class Loader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        // Moves the state on only from the expected one, so a cancel set meanwhile is kept.
        private static final AtomicReferenceFieldUpdater<Loader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Loader.class, LoaderState.class, "state");

        /** Set to CANCELLED from other threads to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that was read or written was saved. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the private file; returns early, with no playlist, once cancelled.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                long savedMillis = in.readLong();
                String id = readText(in);
                String name = readText(in);
                long createdMillis = in.readLong();
                String base = readText(in);
                String[][] columns = new String[4][in.readInt()];
                for (int i = 0; i < columns[0].length; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    for (String[] column : columns) {
                        column[i] = readText(in);
                    }
                }
                timestamp = savedMillis;
                playlist = new Playlist(id, name, createdMillis, base, columns);
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * The playlist that load read, or the one given to save.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time to the private file. A save is never cut short.
         */
        public void save(Context context, String filename) throws IOException {
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeText(out, playlist.id);
                writeText(out, playlist.name);
                out.writeLong(playlist.createdMillis);
                writeText(out, playlist.base);
                out.writeInt(playlist.trackCount);
                for (int i = 0; i < playlist.trackCount; i++) {
                    writeText(out, playlist.tracks[i]);
                    writeText(out, playlist.titles[i]);
                    writeText(out, playlist.descriptions[i]);
                    writeText(out, playlist.trackTypes[i]);
                }
                out.close();
                out = null;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        private static String readText(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null) {
                out.writeUTF(text);
            }
        }
    }

    /**
     * Makes a new playlist of the seeded tracks followed by the given ones. Null arrays count as
     * empty. A cancel, from any thread, stops expand() before its next track.
     */
    public static class Expander {
        private static final AtomicReferenceFieldUpdater<Expander, Loader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Expander.class, Loader.LoaderState.class, "state");

        public final String id;
        public final String name;
        public long createdMillis = System.currentTimeMillis();
        public int trackTypeCount;
        public int trackCount;
        public String base;
        public String[] tracks;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile Loader.LoaderState state = Loader.LoaderState.PENDING;
        private String[][] added = new String[4][];

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            added = new String[][] {files, titles, descriptions, trackTypes};
            return this;
        }

        /**
         * @return the expanded playlist, or {@code null} once cancelled.
         */
        public Playlist expand() {
            if (!STATE.compareAndSet(this, Loader.LoaderState.PENDING, Loader.LoaderState.RUNNING)) {
                return null;
            }
            String[][] seeded = {tracks, titles, descriptions, trackTypes};
            int seededCount = lengthOf(tracks);
            String[][] columns = new String[4][seededCount + lengthOf(added[0])];
            for (int i = 0; i < columns[0].length; i++) {
                if (isCancelled()) {
                    return null;
                }
                for (int c = 0; c < columns.length; c++) {
                    columns[c][i] = i < seededCount ? itemOf(seeded[c], i) : itemOf(added[c], i - seededCount);
                }
            }
            Playlist playlist = new Playlist(id, name, createdMillis, base, columns);
            return STATE.compareAndSet(this, Loader.LoaderState.RUNNING, Loader.LoaderState.DONE) ? playlist : null;
        }

        public void cancel() {
            state = Loader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.LoaderState.RUNNING;
        }

        private static int lengthOf(String[] array) {
            return array == null ? 0 : array.length;
        }

        private static String itemOf(String[] array, int index) {
            return index < lengthOf(array) ? array[index] : null;
        }
    }
}
