/*
 * Tests the audio cache under Robolectric. A Harness starts and binds AudioCacheService, records
 * every local broadcast that the cache and its helper services send, and runs the helper services
 * the cache starts whenever a test asks for them. Each test gets a fresh Harness in setUp and
 * closes it in tearDown. Most tests drive the bound controller or send start intents, run the
 * started AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and wait for the broadcast they
 * expect while the main looper is idled. The last tests work on AudioCacheMap directly: saving and
 * loading, cancellation, merging and least-recently-used eviction.
 */
package com.jalbevex.songs;

import static android.os.Looper.getMainLooper;
import static com.jalbevex.songs.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's map, its file, and the services that save, load and update it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, broadcast and extra name built below, for example P +
     * "extra.FILENAME".
     */
    static final String P = "com.jalbevex.songs.";

    /**
     * Starts and binds AudioCacheService as Android does, runs the services it starts and records
     * the broadcasts of the cache and its services.
     */
    static class Harness extends BroadcastReceiver implements ServiceConnection {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Broadcasts in arrival order. await returns the first one with a given action, and count
         * counts them, so a repeated action stays visible for the whole test.
         */
        final List<Intent> events = new ArrayList<>();
        final ServiceController<AudioCacheService> service;
        /**
         * Set by onServiceConnected once the bind is delivered, and null before that, so the
         * constructor ends by idling the looper.
         */
        AudioCacheController controller;

        Harness() {
            // Creates the service and delivers a START action with start id 1, as a startService
            // call would.
            service = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
            Intent bind = new Intent(app, AudioCacheService.class);
            // Tells Robolectric which binder to return for this intent, so bindService connects to
            // this service instance and not to a new one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
            app.bindService(bind, this, Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter();
            // The cache's own broadcasts share the AudioCache.broadcast prefix. The helper
            // services' broadcasts below carry their own class names, so each one is listed with
            // its full suffix.
            for (String a : "SAVED LOADED ERROR DELETED DOWNLOADED DOWNLOADING ALREADY_IN_CACHE STATUS_CHANGE".split(" ")) {
                filter.addAction(P + "AudioCache.broadcast." + a);
            }
            for (String a : ("AudioCacheSaver.broadcast.ERROR AudioCacheUpdater.broadcast.SAVED AudioCacheUpdater.broadcast.ERROR AudioCacheUpdater.broadcast.CANCELLED"
                    + " FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.DOWNLOADED").split(" ")) {
                filter.addAction(P + a);
            }
            // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that
            // category too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
            idle();
        }

        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder handed over in the constructor is the service's own, so the controller is
            // the running AudioCacheService instance.
            controller = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        static Intent action(String action) {
            // The intent has no component. send delivers it straight to the service controller,
            // which doesn't need one.
            return new Intent(P + "AudioCache.action." + action);
        }

        void send(Intent intent) {
            // Bypasses startService and gives start id 2. Nothing is queued among the started
            // services.
            service.withIntent(intent).startCommand(0, 2);
        }

        /** Runs the next started service of that class, dropping those started before it. */
        <T extends Service> ServiceController<T> run(Class<T> cls) {
            // Skips started intents for other classes. If no intent of that class was started,
            // getNextStartedService returns null and the loop throws a NullPointerException.
            Intent intent;
            do {
                intent = shadowOf(app).getNextStartedService();
            } while (!intent.getComponent().getClassName().equals(cls.getName()));
            // Builds a new instance for the found intent and gives it one start command, with
            // start id 1.
            return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }

        void idle() {
            shadowOf(getMainLooper()).idle();
        }

        void waitFor(BooleanSupplier done) throws InterruptedException {
            // Polls up to 1000 times, 10 ms apart, which is about ten seconds. Each round idles
            // the looper so that posted broadcasts reach onReceive. The final assert fails the
            // test if done never holds.
            for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(done.getAsBoolean());
        }

        Intent await(String action) throws InterruptedException {
            waitFor(() -> count(action) > 0);
            // Returns the earliest matching event, not the latest. waitFor has already shown one
            // exists, so get() can't throw here.
            return events.stream().filter(e -> e.getAction().equals(P + action)).findFirst().get();
        }

        long count(String action) {
            return events.stream().filter(e -> e.getAction().equals(P + action)).count();
        }

        void close() {
            // Unregisters the receiver before destroying the service, so broadcasts sent during
            // the destroy aren't recorded.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            service.destroy();
        }
    }

    Harness h;
    /**
     * Passed to the saves and loads that should run to the end. One test overrides isCancelled to
     * stop a save early.
     */
    final CancellationFlag flag = new CancellationFlag();

    @Before
    public void setUp() {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** A map file holding one downloaded entry whose file exists. */
    AudioCacheMap mapFile(String name, String uri) throws Exception {
        File file = new File(h.app.getFilesDir(), uri.substring(uri.lastIndexOf('/') + 1));
        file.createNewFile();
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(uri, file.getPath());
        map.setStatus(uri, DOWNLOADED);
        map.save(h.app, name, flag);
        return map;
    }

    @Test
    public void saveCacheWritesTheMapUnlessUnchanged() throws Exception {
        // Changes the map so the first SAVE_CACHE has something to write.
        h.controller.setItemStatus("http://h/a.mp3", QUEUED);
        h.send(Harness.action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save"));
        h.run(AudioCacheSaver.class);
        assertEquals("save", h.await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(h.app, "save", flag);
        assertEquals(QUEUED, saved.getStatus("http://h/a.mp3"));

        // The same request with ONLY_IF_CHANGED, made right after a save, starts no service.
        h.send(Harness.action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(h.app).getNextStartedService());

        // A saver for a filename that has no registered map, and then a saver with no filename at
        // all, each broadcast ERROR. The second one waits for a count of two, because await would
        // return the first error at once.
        Robolectric.buildService(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "unregistered")).create().startCommand(0, 1);
        h.await("AudioCacheSaver.broadcast.ERROR");
        Robolectric.buildService(AudioCacheSaver.class, new Intent()).create().startCommand(0, 1);
        h.waitFor(() -> h.count("AudioCacheSaver.broadcast.ERROR") == 2);
    }

    static void hold(CountDownLatch latch) {
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSaverStaysInTheForegroundWhileAnotherSaveIsQueued() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Boxed so that the anonymous map can write it. It stays null until the second save runs.
        Boolean[] foreground = {null};
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "held")).create();
        AudioCacheService.putCache("held", new AudioCacheMap() {
            int saves;

            public void save(Context context, String filename, CancelableTask task) {
                // The first save blocks until the test releases it. The second save records
                // whether the saver is still in the foreground.
                if (saves++ == 0) hold(release);
                else foreground[0] = !shadowOf(saver.get()).isForegroundStopped();
            }
        });
        // The second start command arrives while the first save is held. It can only return
        // because the held save runs off the test thread.
        saver.startCommand(0, 1).startCommand(0, 2);
        release.countDown();
        h.waitFor(() -> foreground[0] != null);
        assertTrue(foreground[0]);
    }

    /** An updater whose save waits for the test once it has checked for a cancel. */
    static class HeldUpdater extends AudioCacheUpdater {
        /**
         * The latches are static and can't be reset, so they block only in the first test that
         * uses them.
         */
        static final CountDownLatch opened = new CountDownLatch(1), release = new CountDownLatch(1);

        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            opened.countDown();
            // Blocking here keeps the updater inside its save, past the cancel check, until the
            // test releases it.
            hold(release);
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void aCancelThatEndsTheUpdaterDuringItsSaveIsReported() throws Exception {
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "held")
                .putExtra(P + "extra.KEY", "http://h/u.mp3").putExtra(P + "extra.PATH", "/music/u.mp3");
        ServiceController<HeldUpdater> updater = Robolectric.buildService(HeldUpdater.class, update).create().startCommand(0, 1);
        // Waits on the test thread until the updater's save reaches openFileOutput.
        hold(HeldUpdater.opened);
        // The cancel arrives and the service is destroyed while the save is held. Releasing the
        // save afterwards must still produce a CANCELLED broadcast.
        updater.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL")).startCommand(0, 2).destroy();
        HeldUpdater.release.countDown();
        h.await("AudioCacheUpdater.broadcast.CANCELLED");
    }

    @Test
    public void loadCacheReadsTheFileOrReportsItsAbsence() throws Exception {
        // No file named load exists yet, so the loader that selectFile starts broadcasts ERROR.
        h.controller.selectFile("load");
        h.run(AudioCacheLoader.class);
        h.await("AudioCache.broadcast.ERROR");

        // The file now holds one downloaded entry. LOAD_CACHE reloads the selected file, and the
        // controller then reports that entry's status and path.
        AudioCacheMap map = mapFile("load", "http://h/l.mp3");
        h.send(Harness.action("LOAD_CACHE"));
        h.run(AudioCacheLoader.class);
        h.await("AudioCache.broadcast.LOADED");
        assertTrue(h.controller.isCached("http://h/l.mp3"));
        assertEquals(DOWNLOADED, h.controller.getItem("http://h/l.mp3").status);
        assertEquals(map.getPath("http://h/l.mp3"), h.controller.getFilePath("http://h/l.mp3"));
    }

    @Test
    public void selectFileMergesFirstThenSavesAndSwitches() throws Exception {
        // This entry exists before the switch. After first loads, it is still queued next to
        // first's own entry, so the load merged the two maps instead of replacing one with the
        // other.
        h.controller.setItemStatus("http://h/gathered.mp3", QUEUED);
        mapFile("first", "http://h/own.mp3");
        h.controller.selectFile("first");
        h.run(AudioCacheLoader.class);
        h.await("AudioCache.broadcast.LOADED");
        assertTrue(h.controller.isQueued("http://h/gathered.mp3"));
        assertTrue(h.controller.isCached("http://h/own.mp3"));

        // Switching to second saves the merged map back to first through a saver. The gathered
        // entry then leaves the controller.
        h.controller.selectFile("second");
        h.run(AudioCacheSaver.class);
        h.await("AudioCache.broadcast.SAVED");
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(h.app, "first", flag);
        assertTrue(saved.hasEntry("http://h/gathered.mp3") && saved.isCached("http://h/own.mp3"));
        assertFalse(h.controller.isQueued("http://h/gathered.mp3"));
    }

    @Test
    public void queueLoadAbsorbsTheCurrentEntriesOnce() throws Exception {
        // queueLoad merges other's entries into the current ones. other's file is then deleted and
        // its registered map cleared, so a second queueLoad of the same name starts no loader.
        h.controller.setItemStatus("http://h/current.mp3", QUEUED);
        mapFile("other", "http://h/other.mp3");
        h.controller.queueLoad("other");
        h.run(AudioCacheLoader.class);
        h.await("AudioCache.broadcast.LOADED");
        assertTrue(h.controller.isQueued("http://h/current.mp3") && h.controller.isCached("http://h/other.mp3"));
        h.waitFor(() -> !h.app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCache("other"));

        h.controller.queueLoad("other");
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadInItsFile() throws Exception {
        // Without PATH the update broadcasts ERROR and writes no file. putExtra then changes the
        // same intent in place, and with PATH added the update saves an entry that is downloaded,
        // has status DOWNLOADED and has that path.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "update")
                .putExtra(P + "extra.KEY", "http://h/u.mp3");
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        h.await("AudioCacheUpdater.broadcast.ERROR");
        assertFalse(h.app.getFileStreamPath("update").exists());

        Robolectric.buildService(AudioCacheUpdater.class, update.putExtra(P + "extra.PATH", "/music/u.mp3")).create().startCommand(0, 1);
        h.await("AudioCacheUpdater.broadcast.SAVED");
        AudioCacheMap map = new AudioCacheMap();
        map.load(h.app, "update", flag);
        CacheItem item = map.getItem("http://h/u.mp3");
        assertTrue(item.downloaded && item.status == DOWNLOADED && item.path.equals("/music/u.mp3"));
    }

    @Test
    public void controllerSettersBroadcastAndTheBoundEvicts() throws Exception {
        // A setter broadcasts STATUS_CHANGE with the status name and the URI.
        h.controller.setItemStatus("http://h/s.mp3", ERROR);
        Intent change = h.await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("ERROR", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("http://h/s.mp3", change.getStringExtra(P + "extra.FILE"));
        h.controller.setItemSize("http://h/s.mp3", 7);
        h.controller.setItemLocked("http://h/s.mp3", true);
        assertTrue(h.controller.getItem("http://h/s.mp3").locked && h.controller.getItem("http://h/s.mp3").size == 7);

        // Registers and selects a map that holds one downloaded entry with a real file, then adds
        // defaultCacheSize queued entries. Going past the bound evicts old.mp3: it broadcasts
        // DELETED with that URI and removes the file. s.mp3 was locked above, so eviction passes
        // over it.
        AudioCacheService.putCache("evict", mapFile("evict", "http://h/old.mp3"));
        h.controller.selectFile("evict");
        String path = h.controller.getFilePath("http://h/old.mp3");
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            h.controller.setItemStatus("http://h/" + i, QUEUED);
        }
        assertEquals("http://h/old.mp3", h.await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertTrue(h.controller.isQueued("http://h/s.mp3"));
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Sets every field to a value other than its default, so a field dropped by save or load
        // shows up after the round trip.
        map.setSizeAndStatus("u", 42, CANCELLED);
        map.setPath("u", "/p");
        map.setLocked("u", true);
        map.setDownloaded("u", true);
        map.save(h.app, "fields", flag);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(h.app, "fields", flag);
        CacheItem item = loaded.getItem("u");
        assertTrue(item.size == 42 && item.status == CANCELLED && item.path.equals("/p") && item.locked && item.downloaded);
    }

    @Test
    public void cancelStopsASaveMidwayAndKeepsTheFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("a", QUEUED);
        map.save(h.app, "cancel", flag);
        map.setStatus("b", QUEUED);
        map.setStatus("c", QUEUED);
        int[] checks = {0};
        // isCancelled returns false on its first check and true on the second. The save stops
        // after two checks, and the file keeps the earlier save's content: a is there and b is
        // not.
        map.save(h.app, "cancel", new CancellationFlag() {
            public boolean isCancelled() {
                return ++checks[0] > 1;
            }
        });
        assertEquals(2, checks[0]);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(h.app, "cancel", flag);
        assertTrue(loaded.hasEntry("a") && !loaded.hasEntry("b"));
    }

    @Test
    public void mergeFromLetsTheNewerEntryWin() {
        // For a key held in both maps, the argument's entry wins, here size 2 and DOWNLOADING.
        // Keys held only by the receiver stay.
        AudioCacheMap older = new AudioCacheMap();
        older.setSizeAndStatus("same", 1, ERROR);
        older.setStatus("old", QUEUED);
        AudioCacheMap newer = new AudioCacheMap();
        newer.setSizeAndStatus("same", 2, DOWNLOADING);
        older.mergeFrom(newer);
        assertEquals(DOWNLOADING, older.getStatus("same"));
        assertEquals(2, older.getItem("same").size);
        assertTrue(older.hasEntry("old"));
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedUnlockedEntry() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The bound is 3. The listener records each URI followed by the boolean it is given, so
        // "ctrue" names c.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + ok));
        File file = new File(h.app.getFilesDir(), "c.mp3");
        file.createNewFile();
        // Trace: a is locked, and b, then c, are added. getItem(b) makes c the least recently
        // used. Adding d makes four entries, so c, the oldest unlocked entry, is dropped and its
        // file deleted.
        map.setLocked("a", true);
        map.setStatus("b", QUEUED);
        map.setPath("c", file.getPath());
        map.getItem("b");
        map.setStatus("d", QUEUED);
        assertEquals(Arrays.asList("ctrue"), deleted);
        assertFalse(file.exists());
        assertTrue(map.hasEntry("a") && map.hasEntry("b") && map.hasEntry("d"));
    }
}
