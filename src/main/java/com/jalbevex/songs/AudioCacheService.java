/*
 * Keeps a map from audio URIs to locally cached files, downloads missing files and saves or loads
 * that map to and from named files. Requests arrive through the bound AudioCacheController methods
 * or as onStartCommand actions, and the work is passed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater as started services. Their results come back as local
 * broadcasts to the four inner receivers, which update the current map, track pending downloads
 * and re-broadcast AudioCache events. A count of active downloads keeps the service in the
 * foreground. The savingFilename and loadingFilename fields allow one save and one load per file
 * at a time.
 */
package com.jalbevex.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbevex.songs.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Registry of maps keyed by cache filename, created lazily by putCache. It is static, so it
	 * outlives any one service instance. A ConcurrentHashMap cannot hold null values, which is why
	 * putCache removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> caches;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Only startForegroundNotification raises this count. The downloader and updater receivers
	 * lower it and clamp it at zero, and reaching zero triggers a save and leaves the foreground
	 * state.
	 */
	private int activeDownloads;
	LocalBroadcastManager localBroadcaster;			// used for passing messages "in-process"
	private Set<String> pendingDownloads;			// URIs of downloads started here that haven't finished yet

	// Timestamps used to decide whether the Map has changes that haven't been saved yet
	private long lastSaveTime;
	/**
	 * lastUpdateTime is bumped by every status change and by each applied load. lastSaveTime is
	 * set only when AudioCacheSaver reports SAVED for savingFilename, so after a cancelled or
	 * failed save the map still counts as changed.
	 */
	private long lastUpdateTime;

	private String currentFilename = "";		// the cache file currently in use
	private String savingFilename;				// the file that is currently being saved to disk
	private String loadingFilename;				// the file that is currently being loaded from disk
	/**
	 * Name of a load deferred until the running save ends. Each saver outcome handler passes a
	 * non-empty value to loadFile and then clears it, and loadFile clears it as well when it loads
	 * that same name.
	 */
	private String queuedFilename = "";
	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheStatusListener listener;

	// ================================================================================
	private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {
		// AudioCacheMap reports here whether deleting the file for fromUri worked. Success becomes
		// a DELETED broadcast, and failure becomes an ERROR broadcast whose message names toPath.
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};	// end cacheListener

	/**
	 * Fields are initialised in order, so cacheListener is already set here but statusListener is
	 * still null. onCreate attaches statusListener to this map for that reason.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);

	// ================================================================================
	private CacheStatusListener statusListener = new CacheStatusListener() {
		// Stamping lastUpdateTime makes hasChangedSinceSave report unsaved work. The status
		// travels as the enum name string, so receivers must convert it back with valueOf.
		@Override
		public final void onStatusChanged(String fromUri, CacheStatus newStatus) {
			lastUpdateTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.jalbevex.songs.extra.STATUS", newStatus.name());
			broadcastIntent.putExtra("com.jalbevex.songs.extra.FILE", fromUri);
			localBroadcaster.sendBroadcast(broadcastIntent);

			if (listener != null)
				listener.onStatusChanged(fromUri, newStatus);
		}
	};	// end statusListener

	// ================================================================================
	private void startForegroundNotification(Notification notification) {
		// Each started download adds one to the count. Calling startForeground again with the same
		// id replaces the existing ongoing notification rather than adding a second one.
		int notificationId = R.id.audio_download_notification;

		activeDownloads++;
		startForeground(notificationId, notification);
	}	// end startForegroundNotification()

	// ================================================================================
	static public void putCache(String filename, AudioCacheMap cache) {
		// A null or empty filename is ignored. A null map unregisters the name, so putCache(name,
		// null) is the way to forget a file's map.
		if (filename != null && filename.length() > 0) {
			if (caches == null) caches = new ConcurrentHashMap<>();
			if (caches != null) {
				if (cache != null)
					caches.put(filename, cache);
				else
					caches.remove(filename);
			}
		}
	}	// end putCache()

	// ================================================================================
	static public AudioCacheMap getCache(String filename) {
		// Returns null for an empty name, for an unregistered name, or before anything has ever
		// been registered.
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			if (caches != null) cache = caches.get(filename);
		}
		return cache;
	}	// end getCache()

	// ================================================================================
	static private void markNotFound(Context ctx, String from) {
		// Stores a notfound_ flag per filename in the private "AudioCacheService" preferences.
		// queueLoad reads the same key and skips merge-loads of a flagged file. apply() writes to
		// disk asynchronously.
		if (from != null && from.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + from, true);
					editor.apply();
				}
			}
		}
	}	// end markNotFound()

	// ================================================================================
	private void saveCache(String filename, AudioCacheMap cache) {
		// If the same file is already being saved, a second request is dropped, not queued. The
		// map is registered under the filename first because only the filename travels in the
		// intent. ContextCompat uses startForegroundService from API 26 and plain startService
		// below that.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			saverIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}	// end saveCache()

	// ================================================================================
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap oldCache, newCache;

		// Two paths. If no map is registered for the name, a fresh map is created, optionally
		// filled from the old one, registered, and a disk load is started. If a map is registered,
		// it is adopted as the current map. The cache != oldCache test stops a map from merging
		// into itself, which happens when the LOADED handler calls this while the registered map
		// is already the current one.
		newCache = getCache(filename);
		if (newCache == null) {
			oldCache = cache;
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
			cache.statusListener = statusListener;
			if (merge && oldCache != null) cache.mergeFrom(oldCache);
			putCache(filename, cache);
			// The new map is registered before the load starts, and currentFilename is set only
			// after it. The LOADED handler acts only when its filename matches currentFilename.
			loadFile(filename);
		}
		else {
			oldCache = cache;
			cache = newCache;			// switch to this Map
			// onDestroy detaches both listeners from the current map, but that map stays in the
			// static registry. A map adopted from the registry therefore needs them attached
			// again, or its events would never reach this instance.
			cache.cacheListener = cacheListener;
			cache.statusListener = statusListener;
			if (merge && oldCache != null && cache != oldCache) {
				cache.mergeFrom(oldCache);
			}
		}

		// Set on both paths only after the switch, so the receivers' comparisons with
		// currentFilename see the new name only once the new map is in place.
		currentFilename = filename;
	}	// end switchCache()

	// ================================================================================
	private void saveIfChanged() {
		// Saves only the current file's map, and only when an update is newer than the last
		// completed save.
		if (hasChangedSinceSave()) {
			long nowTime = System.currentTimeMillis();
			saveCache(currentFilename, cache);
		}
	}	// end saveIfChanged()

	// ================================================================================
	static int defaultCacheSize() {
		// The same capacity is passed to every AudioCacheMap created in this class.
		return 1024;
	}	// end defaultCacheSize()

	// ================================================================================
	private boolean hasChangedSinceSave() {
		boolean changesToSave = false;

		// The comparison is strict, so equal stamps count as saved. For example, update 1000 and
		// save 1000 gives false. Both stamps start at 0, so a fresh instance with no updates has
		// nothing to save.
		if (lastUpdateTime > lastSaveTime) {
			changesToSave = true;
		}

		return changesToSave;
	}	// end hasChangedSinceSave()

	// ================================================================================
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Values set on it persist into later builds, which is why
		// startDownload sets the content text back to "" before building. The "audio_cache" id
		// must match the channel created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}	// end getNotificationBuilder()

	// ================================================================================
	private void persistCache(String filename) {
		// Always writes the current map, whatever name it is given. A SAVE_CACHE request with an
		// explicit filename stores the current map under that name.
		saveCache(filename, cache);
	}	// end persistCache()

	// ================================================================================
	private void addPendingDownload(String fromUri) {
		// The receivers set the set to null whenever they empty it, and it is created again here
		// on the next add. An ArraySet ignores duplicates, so adding a URI twice leaves one entry.
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(fromUri);
	}	// end addPendingDownload()

	// ================================================================================
	final void loadFile(String filename) {
		// Uses the same one-at-a-time guard as saveCache, based on loadingFilename. The loader
		// receiver clears loadingFilename on each outcome for that file, and until then another
		// load of the same name is ignored.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent readerIntent = new Intent(this, AudioCacheLoader.class);
			readerIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(readerIntent);
			if (filename.equals(queuedFilename)) queuedFilename = "";
		}
	}	// end loadFile()

	// ================================================================================
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(broadcastIntent);		// includes From Uri and To local file path
	}	// end broadcastDownloaded()

	// ================================================================================
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(broadcastIntent);		// includes From Uri and cached local file path
	}	// end broadcastAlreadyInCache()

	// ================================================================================
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FILE", "");		// unknown error
		localBroadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastError()

	// ================================================================================
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FILE", fromUri);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastErrorMessage()

	// ================================================================================
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(broadcastIntent);		// includes From Uri and deleted local file path
	}	// end broadcastDeleted()

	// ================================================================================
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastLoaded()

	// ================================================================================
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}	// end broadcastCancelled()

	// ================================================================================
	// AudioCacheController interface methods, also used internally
	// ================================================================================
	public final boolean isCached(String fromUri) {
		// Every query below reads the current map. When cache is null, as it is after onDestroy,
		// they fall back to false, "" or the empty item.
		boolean cached = false;

		if (cache != null) cached = cache.isCached(fromUri);

		return cached;
	}	// end isCached()

	// ================================================================================
	public final boolean isQueued(String fromUri) {
		boolean queued = false;

		// Answers from hasEntry, not from the item's status, so any entry counts, whatever state
		// it is in.
		if (cache != null) queued = cache.hasEntry(fromUri);

		return queued;
	}	// end isQueued()

	// ================================================================================
	public final String getFilePath(String filename) {
		String path = "";

		if (cache != null) path = cache.getPath(filename);

		return path;
	}	// end getFilePath()

	public final String getFileName(String fromUri) {
		String filename = "";

		if (cache != null) filename = cache.getFileName(fromUri);

		return filename;
	}	// end getFileName()

	public final CacheItem getItem(String fromUri) {
		CacheItem item;

		// Callers get the shared empty item instead of null when no map exists.
		if (cache != null) item = cache.getItem(fromUri);
		else item = CacheItem.getEmpty();

		return item;
	}	// end getItem()

	/**
	 * Returns true once the delete is accepted, which requires being online and the item being
	 * cached. The actual file removal runs asynchronously, and its outcome arrives later as a
	 * DELETED or ERROR broadcast. Offline or uncached items return false and nothing changes. An
	 * empty stored path still returns true, but leaves the entry as it was.
	 */
	public final boolean deleteItem(final String fromUri) {
		boolean deleted = false;

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkChecker.isOnline() && cache.isCached(fromUri)) {
				// Before we can set the status to READY, need to make sure the file is actually deleted
				final String path = cache.getPath(fromUri);

				if (path != null && path.length() > 0) {
					File file = new File(path);

					if (file.exists()) {
						// Runs after FileDeleteTask finishes. The entry is unlocked and set to
						// READY only on success, so a failed delete leaves it locked and cached
						// and sends an error instead.
						FileDeleteTask.FileDeleteCallback deleteListener = new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onDeleted(boolean deleted) {
								if (deleted) {
									cache.setLocked(fromUri, false);
									cache.setStatus(fromUri, CacheStatus.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						};

						FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
						deleteTask.execute(path);
					}
					else {
						// The file is already gone, so the entry is reset at once. No DELETED
						// broadcast is sent in this case.
						cache.setLocked(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}	// end if valid path

				deleted = true;
			}
		}

		return deleted;
	}	// end deleteItem()

	// ================================================================================
	public final void selectFile(String filename) {
		// Selecting the current name does nothing. When no name has been selected yet, the unnamed
		// map's entries are merged into the selected file's map. Otherwise the current map is
		// registered and saved under its own name, then replaced without merging. For example,
		// going from "a" to "b" saves "a" and then switches to "b" alone.
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;		// already working with this
				}
				else if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				putCache(currentFilename, cache);
				persistCache(currentFilename);
			}

			switchCache(filename, false);
		}
	}	// end selectFile()

	// ================================================================================
	public final void queueLoad(String filename) {
		Intent readerIntent;

		// Asks the loader to read another file with MERGE_AND_DELETE, so the LOADED handler folds
		// it together with the current map and deletes it. This skips files flagged by
		// markNotFound and the current file. loadingFilename is not set, so the one-load guard
		// does not apply, and the outcomes are handled by the MERGE_AND_DELETE branches.
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFilename)) {
				readerIntent = new Intent(this, AudioCacheLoader.class);
				readerIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
				readerIntent.putExtra("com.jalbevex.songs.extra.MERGE_AND_DELETE", true);
				startService(readerIntent);
			}
		}
	}	// end queueLoad()

	// ================================================================================
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already pending returns true at once, so a repeated request starts nothing. When
		// overwrite is off and the entry is cached with its file present, the entry is set to
		// READY and ALREADY_IN_CACHE is sent, with no download and no foreground notification. A
		// cached entry whose file is missing falls through and is downloaded again. When offline,
		// the result is false and the status is unchanged.
		boolean ok = false;

		if (isDownloadPending(fromUri))
			return true;			// download is already in progress or poised to finish

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			String toPath;

			if (!overwrite && cache.isCached(fromUri)) {
				String path = cache.getPath(fromUri);
				File f = new File(path);
				if (f.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);		// file is in place
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}

			if (NetworkChecker.isOnline()) {
				// QUEUED is set before the downloader starts, so cancelDownload, which accepts
				// QUEUED or DOWNLOADING, can cancel it before the DOWNLOADING broadcast arrives.
				cache.setStatus(fromUri, CacheStatus.QUEUED);

				File path = new File(cache.getDirectory());
				// mkdirs returns false when the directory already exists. Its result is not
				// checked.
				path.mkdirs();

				// TO_PATH is read back from the map after setTempPath, so the downloader gets
				// whatever path the map reports for the entry at that moment.
				toPath = cache.createTempPath(fromUri);		// use temp file until download is complete
				cache.setTempPath(fromUri, toPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.jalbevex.songs.extra.TO_PATH", cache.getPath(fromUri));
				downloadIntent.putExtra("com.jalbevex.songs.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.jalbevex.songs.extra.AUTOPLAY", autoplay);
				// Tags the download with the file that was current when it started. The downloader
				// receiver compares this tag with currentFilename to tell whether a result belongs
				// to a map that has since been switched away.
				downloadIntent.putExtra("com.jalbevex.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.jalbevex.songs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra("com.jalbevex.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.jalbevex.songs.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.jalbevex.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				// Only a download that is started raises activeDownloads and shows the ongoing
				// notification. The DOWNLOADED, CANCELLED and ERROR handlers lower the count and leave
				// the foreground state once it reaches zero.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);

				// Track the download, so that its completion ends the foreground notification
				addPendingDownload(fromUri);
				ok = true;
			}
		}

		return ok;
	}	// end startDownload()

	@Override
	public final void setItemStatus(String fromUri, CacheStatus newStatus) {
		if (cache != null)
			cache.setStatus(fromUri, newStatus);
	}	// end setItemStatus()

	public final void setItemSizeAndStatus(String fromUri, int size, CacheStatus status) {
		if (cache != null)
			cache.setSizeAndStatus(fromUri, size, status);
	}	// end setItemSizeAndStatus()

	@Override
	public final void setItemSize(String fromUri, int sizeBytes) {
		if (cache != null)
			cache.setSize(fromUri, sizeBytes);
	}	// end setItemSize()

	@Override
	public final void setItemLocked(String fromUri, boolean locked) {
		if (cache != null)
			cache.setLocked(fromUri, locked);
	}	// end setItemLocked()

	public final boolean download(String fromUri) {
		// Shorthand for a download that does not overwrite, does not autoplay and has no autoplay
		// intent.
		return startDownload(fromUri, false, false, null);
	}	// end download()

	final boolean isDownloadPending(String fromUri) {
		// A URI is pending from startDownload, or from a DOWNLOADING broadcast, until a downloader
		// or updater outcome removes it.
		boolean pending = false;
		if (pendingDownloads != null && fromUri != null)
			pending = pendingDownloads.contains(fromUri);
		return pending;
	}	// end isDownloadPending()

	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The status is not changed here; it
		// becomes CANCELLED when FileDownloader broadcasts the result.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.jalbevex.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.jalbevex.songs.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.jalbevex.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}	// end cancelDownload()

	// ================================================================================
	public final String getCacheDirectory() {
		String dir = "";
		if (cache != null) dir = cache.getDirectory();
		return dir;
	}	// end getCacheDirectory()

	// ================================================================================
	// Service overrides
	// ================================================================================
	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder = new ServiceBinder<>(this);
		return binder;
	}	// end onBind()

	// ================================================================================
	@Override
	public void onCreate() {
		// localBroadcaster must be set first, because every receiver below registers with it and
		// statusListener sends through it.
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26. This channel uses the "audio_cache" id the
		// builder uses, with low importance, no lights, no vibration, no badge, and it is hidden
		// on the lock screen.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// statusListener can only be attached here, because it is still null when the cache field
		// is initialised.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so it is never registered
		// twice. onDestroy unregisters it and clears the field again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbevex.songs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalbevex.songs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalbevex.songs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalbevex.songs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalbevex.songs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, filter);		// for results from FileDownloader
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbevex.songs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalbevex.songs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalbevex.songs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);		// for results from AudioCacheSaver
				// An empty name never equals a valid filename, so a reset here never blocks a
				// later save.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbevex.songs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalbevex.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jalbevex.songs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalbevex.songs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);		// for results from AudioCacheLoader
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbevex.songs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jalbevex.songs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jalbevex.songs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcaster.registerReceiver(updaterReceiver, filter);		// for results from AudioCacheUpdater
		}
	}	// end onCreate()

	// ================================================================================
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the map is dropped, so no late broadcast can reach a
		// null cache. Because savingFilename is cleared first, the final saveIfChanged is not
		// blocked by a save still in flight, but its result is no longer heard.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map can stay in the static registry, so its listeners are detached to stop it
		// calling into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.cacheListener = null;
		}
		cache = null;

		super.onDestroy();
	}	// end onDestroy()

	// ================================================================================
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}	// end onLowMemory()

	// ================================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
		// fall back to the current file when FILENAME is missing or empty. START_NOT_STICKY means
		// the system does not recreate the service after killing it.
		String action = intent.getAction();
		String filename;
		PendingIntent autoplayIntent;

		if (action.equals("com.jalbevex.songs.AudioCache.action.START")) {
		}
		else if (action.equals("com.jalbevex.songs.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save runs only if an update came after the last save.
			// For example, update 5000 and save 6000 skips the save.
			if (!intent.getBooleanExtra("com.jalbevex.songs.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
				persistCache(filename);
		}
		else if (action.equals("com.jalbevex.songs.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.jalbevex.songs.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.jalbevex.songs.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
			boolean forceOverwrite = intent.getBooleanExtra("com.jalbevex.songs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.jalbevex.songs.extra.AUTOPLAY", false);
			autoplayIntent = intent.getParcelableExtra("com.jalbevex.songs.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, forceOverwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.jalbevex.songs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
			deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}	// end onStartCommand()

	// ================================================================================
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}	// end onUnbind()

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}	// end onTaskRemoved()

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalbevex.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Either replace or merge the current cache with the one we've just loaded, once it's loaded
					if (intent.getBooleanExtra("com.jalbevex.songs.extra.MERGE_AND_DELETE", false)) {
						// The loaded map belongs to another file. It takes in the current map's
						// entries, becomes the current map and is registered under
						// currentFilename. The source file is then deleted, flagged not found and
						// removed from the registry, so it is merged only once. For example, with
						// "main" current, queueLoad("old") ends with "old"'s entries inside the
						// map for "main" and no "old" file left on disk.
						boolean updated = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// The map is looked up by name in the registry. If no map is
							// registered under filename, nothing changes and no LOADED broadcast
							// is sent.
							AudioCacheMap newCache = getCache(filename);
							if (newCache != null) {
								newCache.cacheListener = cacheListener;
								newCache.statusListener = statusListener;
								if (newCache != cache && cache != null)
									newCache.mergeFrom(cache);
								cache = newCache;
								putCache(currentFilename, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask.FileDeleteCallback deleteListener = new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleted(boolean deleted) {}
									};
									FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
									deleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (AudioCacheService.caches != null)
										AudioCacheService.caches.remove(filename);
								}
								updated = true;

							}
						}

						if (updated) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// A plain load of the current file. switchCache runs with merge on, so
						// entries the current map gained while the load ran are merged into the
						// registered map rather than dropped. loadingFilename is cleared last.
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) queuedFilename = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						// A file deselected while it loaded: later loads of it must not be ignored.
						loadingFilename = "";
					}
				}		// end if filename is valid
			}
			else if ("com.jalbevex.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				// Only the load tracked in loadingFilename is reported. A cancelled merge-load is
				// ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.jalbevex.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				// Mark the file as not having a saved Map, if the File wasn't found but a merge was scheduled
				if (intent.getBooleanExtra("com.jalbevex.songs.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.jalbevex.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				// Errors from a load scheduled for merging aren't reported
				if (!intent.getBooleanExtra("com.jalbevex.songs.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}	// end onReceive()
	}	// end AudioCacheLoaderReceiver()

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalbevex.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Only a result for the file in savingFilename counts. It stamps lastSaveTime,
				// announces SAVED, frees the saver slot and then starts any deferred load.
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.jalbevex.songs.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcastIntent);

					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.jalbevex.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Each saver outcome frees the slot and starts the deferred load, so a cancelled
				// or failed save does not leave the queued load waiting.
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.jalbevex.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalbevex.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}	// end onReceive()
	}	// end AudioCacheSaverReceiver()

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrent;
			String filename;			// filename for cache associated with this download
			String action = intent.getAction();

			filename = intent.getStringExtra("com.jalbevex.songs.extra.AUDIO_CACHE_FILENAME");
			// A result tagged with another file still changes the current map whenever that map
			// has an entry for the URI.
			isCurrent = (filename != null && filename.equals(currentFilename));

			if ("com.jalbevex.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {		// the download has started
				String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
				// The URI is added to pendingDownloads even for a download this instance did not
				// start, but activeDownloads is not raised. For one it started, the add leaves the
				// set unchanged.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri))) {
					String path = intent.getStringExtra("com.jalbevex.songs.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

					addPendingDownload(fromUri);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.jalbevex.songs.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.jalbevex.songs.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.jalbevex.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasEntry(fromUri)) {
						String path = intent.getStringExtra("com.jalbevex.songs.extra.TO_PATH");
						// The entry is locked as it becomes DOWNLOADED. deleteItem is the path
						// shown here that unlocks it again.
						cache.setLocked(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						// The autoplay PendingIntent is sent once the file is in place. A
						// cancelled intent is ignored.
						if (intent.getBooleanExtra("com.jalbevex.songs.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.jalbevex.songs.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the URI is removed, because isDownloadPending would
						// return false afterwards.
						boolean wasActive = isCurrent || isDownloadPending(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);

						// For example, with two downloads active the count is 2. The first
						// DOWNLOADED brings it to 1 and the service stays in the foreground. The
						// second brings it to 0, saves and removes the notification.
						if (wasActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();		// save all pending changes to the Map!
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file; let AudioCacheUpdater record it there
					if (!isCurrent) {
						String to = intent.getStringExtra("com.jalbevex.songs.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							to != null && !to.isEmpty())
						{
							// All of the downloader's extras, including autoplay, are copied
							// before the file name, KEY and PATH are set. When the current map had
							// no entry for the URI, the URI is still pending, so
							// AudioCacheUpdaterReceiver releases the download slot later instead.
							Intent updaterIntent = new Intent("com.jalbevex.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.jalbevex.songs.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.jalbevex.songs.extra.KEY", fromUri);
							updaterIntent.putExtra("com.jalbevex.songs.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.jalbevex.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri))) {
					long progress = intent.getLongExtra("com.jalbevex.songs.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.jalbevex.songs.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.jalbevex.songs.extra.TO_PATH");

					// Keeps the last path segment for the notification text. For example,
					// "/a/b/song.mp3" gives "song.mp3"; backslashes are tried if there is no '/',
					// and a path with no separator is used whole.
					String filePart = "";
					if (path != null) {
						int filenameIndex = path.lastIndexOf('/');
						if (filenameIndex < 0)
							filenameIndex = path.lastIndexOf('\\');
						if (filenameIndex < 0)
							filePart = path;
						else
							filePart = path.substring(filenameIndex + 1);
					}

					Notification notification =
							getNotificationBuilder()
									.setContentText(filePart)
									.setProgress((int) total, (int) progress, false)		// determinate
									.build();
					// Posting with the foreground notification's id updates that same notification
					// in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.jalbevex.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri))) {
					// Handled like DOWNLOADED, but without the lock, the autoplay, the DOWNLOADED
					// broadcast or the handoff to AudioCacheUpdater.
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
					if (isCurrent || isDownloadPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.jalbevex.songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.jalbevex.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri))) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					// A downloader message is forwarded without a FILE extra. Without a message,
					// the generic error is sent instead.
					String message = intent.getStringExtra("com.jalbevex.songs.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jalbevex.songs.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.jalbevex.songs.extra.ERROR_MESSAGE", message);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						broadcastError();
					}

					if (isCurrent || isDownloadPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}	// end onReceive()
	}	// end FileDownloaderReceiver()

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalbevex.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Completes a handoff made by the downloader receiver. Autoplay is sent here, and
				// DOWNLOADED is broadcast in both branches. The download slot is released only if
				// the URI was still pending.
				String from = intent.getStringExtra("com.jalbevex.songs.extra.KEY");
				if (from != null && from.length() > 0) {
					String path = intent.getStringExtra("com.jalbevex.songs.extra.PATH");
					if (intent.getBooleanExtra("com.jalbevex.songs.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbevex.songs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean wasActive = isDownloadPending(from);
					if (wasActive) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(from, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(from, path);
					}
				}
			}
			else if ("com.jalbevex.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.jalbevex.songs.extra.KEY");
				// A cancelled or failed update only releases a download slot that was still
				// pending. No error or cancel event is broadcast.
				if (from != null && from.length() > 0 && isDownloadPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			else if ("com.jalbevex.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.jalbevex.songs.extra.KEY");
				if (from != null && from.length() > 0 && isDownloadPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}	// end onReceive()
	}	// end AudioCacheUpdaterReceiver()

}	// end class AudioCacheService()
