/*
 * Keeps an in-memory cache map of downloaded audio items for one current cache file and drives
 * other services through intents: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches a URI to a path, and AudioCacheUpdater records a finished download in a
 * cache file other than the current one. Their results come back as local broadcasts to four inner
 * receivers, which update the map, the pending-URI set and the download count, and re-announce
 * them under the BCAST_ actions. A static registry keyed by filename holds cache maps so a map can
 * be reached through getCache. Changes are tracked by comparing lastUpdateTime with lastSaveTime,
 * and a save is requested when the last running download finishes or the service is destroyed.
 */
package com.elvovex.dj_feeling_good_remix_offline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started commands through onStartCommand and bound clients; a bound client gets a
 * ServiceBinder around this instance and may register one StatusCallback, which is called after
 * the STATUS_CHANGE broadcast for every item status change.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements StatusListener {
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are matched there but do nothing.
	 */
	public static final String ACTION_START = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.action.DELETE";

	// Broadcast actions
	public static final String BCAST_SAVED = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.SAVED";
	public static final String BCAST_LOADED = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.LOADED";
	public static final String BCAST_ERROR = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.ERROR";
	public static final String BCAST_DOWNLOADING = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.DOWNLOADING";
	public static final String BCAST_DOWNLOADED = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.DOWNLOADED";
	public static final String BCAST_DELETED = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.DELETED";
	public static final String BCAST_STATUS_CHANGE = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BCAST_CANCELLED = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.CANCELLED";
	public static final String BCAST_ALREADY_IN_CACHE = "com.elvovex.dj_feeling_good_remix_offline.AudioCache.broadcast.ALREADY_IN_CACHE";

	// Intent extras
	public static final String X_FILENAME = "com.elvovex.dj_feeling_good_remix_offline.extra.FILENAME";
	public static final String X_FILE = "com.elvovex.dj_feeling_good_remix_offline.extra.FILE";
	public static final String X_FROM_URI = "com.elvovex.dj_feeling_good_remix_offline.extra.FROM_URI";
	public static final String X_TO_PATH = "com.elvovex.dj_feeling_good_remix_offline.extra.TO_PATH";
	public static final String X_ONLY_IF_CHANGED = "com.elvovex.dj_feeling_good_remix_offline.extra.ONLY_IF_CHANGED";
	public static final String X_PROGRESS_BYTES = "com.elvovex.dj_feeling_good_remix_offline.extra.PROGRESS_BYTES";
	public static final String X_TOTAL_BYTES = "com.elvovex.dj_feeling_good_remix_offline.extra.TOTAL_BYTES";
	public static final String X_ERROR_MESSAGE = "com.elvovex.dj_feeling_good_remix_offline.extra.ERROR_MESSAGE";
	public static final String X_ACCEPT_HEADER = "com.elvovex.dj_feeling_good_remix_offline.extra.ACCEPT_HEADER";
	public static final String X_OVERWRITE = "com.elvovex.dj_feeling_good_remix_offline.extra.OVERWRITE";
	public static final String X_MERGE_AND_DELETE = "com.elvovex.dj_feeling_good_remix_offline.extra.MERGE_AND_DELETE";
	public static final String X_TIMESTAMP = "com.elvovex.dj_feeling_good_remix_offline.extra.TIMESTAMP";
	public static final String X_STATUS = "com.elvovex.dj_feeling_good_remix_offline.extra.STATUS";
	public static final String X_AUTOPLAY = "com.elvovex.dj_feeling_good_remix_offline.extra.AUTOPLAY";
	public static final String X_AUTOPLAY_INTENT = "com.elvovex.dj_feeling_good_remix_offline.extra.AUTOPLAY_INTENT";
	/**
	 * Names the cache file a download belongs to; FileDownloaderReceiver compares it with
	 * currentFilename to decide whether a result belongs to the current map or must be handed to
	 * AudioCacheUpdater.
	 */
	public static final String X_AUDIO_CACHE_FILENAME = "com.elvovex.dj_feeling_good_remix_offline.extra.AUDIO_CACHE_FILENAME";
	public static final String X_UNACCEPTABLE_MIME_TYPES = "com.elvovex.dj_feeling_good_remix_offline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String X_KEY = "com.elvovex.dj_feeling_good_remix_offline.extra.KEY";
	public static final String X_PATH = "com.elvovex.dj_feeling_good_remix_offline.extra.PATH";

	/**
	 * Prefix of boolean SharedPreferences keys that flag a cache file as not found; preload skips
	 * any file whose flag is true.
	 */
	private static final String NOTFOUND_FLAG_PREFIX = "notfound_";
	/**
	 * Size argument given to each AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Static, so it outlives a single service instance; stays null until the first registerCache
	 * call, and getCache treats null as an empty registry.
	 */
	private static Map<String, AudioCacheMap> caches = null;

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind call, each wrapping this same service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Set by a bound client; itemListener forwards each status change to it when it is not null.
	 */
	private StatusListener.StatusCallback statusListener;

	@Override
	public void setStatusCallback(StatusListener.StatusCallback callback) {
		this.statusListener = callback;
	}

	/**
	 * Map for currentFilename; replaced by setCurrentFile and mergeAndDelete, and set to null in
	 * onDestroy, which is why the accessors below check for null.
	 */
	private AudioCacheMap cache;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the file whose save or load is running, or "" when idle; used to drop a repeated
	 * request for the same file and to ignore result broadcasts for other files.
	 */
	private String savingFilename, loadingFilename;
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends; each saver outcome loads it and resets it to "".
	 */
	private String queuedFilename = "";
	/**
	 * Stamped on every item status change and after a load; isChanged compares it with
	 * lastSaveTime, which is stamped only when a save succeeds.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	private AudioCacheMap.DeleteListener cacheListener;
	private StatusListener.StatusCallback itemListener;
	/**
	 * URIs whose download is in flight; removePending sets it back to null when it empties, so
	 * null means nothing is pending.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads that put the service in the foreground; raised only by showNotification
	 * and lowered only by finishDownload.
	 */
	private int downloadCount;

	/**
	 * Each call counts one running download; startForeground uses the same notification id as the
	 * progress updates, so later notify calls replace this notification.
	 */
	private void showNotification(Notification notification) {
		++this.downloadCount;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Builds the listeners and a first map before onCreate; getString inside the delete listener
	 * is only evaluated when a deletion is reported.
	 */
	public AudioCacheService() {
		this.currentFilename = "";
		this.queuedFilename = "";
		this.cacheListener = new AudioCacheMap.DeleteListener() {
			@Override
			public void onDeleted(String key, String path, boolean success) {
				if (success)
					broadcastDeleted(key, path);
				else
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		};
		this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);
		// Every item status change marks the cache as changed by stamping lastUpdateTime,
		// broadcasts STATUS_CHANGE, then calls the bound client's callback if one is set.
		this.itemListener = (key, status) -> {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Obtain an instance of the notification manager
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later the "audio_cache" channel must exist before
		// getNotificationBuilder, which uses that channel id, can post; it is low importance with
		// no lights, vibration, badge or lock-screen content.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = this.getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					channelName,
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);

		}

		// Replaces a missing map or the shared EMPTY instance, then attaches itemListener so
		// status changes on this map mark the cache as changed.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);
		}
		this.cache.statusCallback = this.itemListener;

		// Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent
		// inside this process arrive; onDestroy unregisters all four.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	/**
	 * Returns without effect for an empty name, a null map, or a save already running for the same
	 * name; for example a second SAVE_CACHE for the same file before its SAVED broadcast is
	 * dropped. The map is registered first so getCache(filename) returns it, and ContextCompat
	 * starts the saver as a foreground service on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap aCache) {
		if (filename == null || filename.length() <= 0 || aCache == null
				|| filename.equals(this.savingFilename))
			return;
		Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		AudioCacheService.registerCache(filename, aCache);
		saver.putExtra(X_FILENAME, filename);
		this.savingFilename = filename;
		ContextCompat.startForegroundService(this, saver);
	}

	/**
	 * Returns null for an empty name or before any map was registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || caches == null)
			return null;

		return caches.get(filename);
	}

	/**
	 * Stores notfound_<filename> = true in the private "AudioCacheService" preferences; apply
	 * writes asynchronously. The flag is only ever set to true here.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (pref == null)
			return;
		SharedPreferences.Editor ed = pref.edit();
		if (ed != null) {
			ed.putBoolean(NOTFOUND_FLAG_PREFIX + filename, true);
			ed.apply();
		}
	}

	/**
	 * A null map removes the entry for that name; the ConcurrentHashMap is created on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap aCache) {
		if (filename == null || filename.length() <= 0)
			return;
		if (caches == null)
			caches = new ConcurrentHashMap<>();
		if (caches != null) {
			if (aCache != null)
				caches.put(filename, aCache);
			else
				caches.remove(filename);
		}
	}

	/**
	 * If no cache is registered under this filename, a new cache becomes current and is filled
	 * later by the loader. Otherwise the registered cache is adopted, with the listeners moved onto
	 * it. In both cases the old entries are merged in only when merge is true.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap aCache = getCache(filename);
		if (aCache == null) {
			// No map is registered under this name: start with a fresh map, optionally carrying
			// the old entries over, and register it before loading so the LOADED handler can find
			// it through getCache.
			AudioCacheMap old = this.cache;
			this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheListener);
			this.cache.statusCallback = this.itemListener;
			if (merge && old != null)
				this.cache.merge(old);
			AudioCacheService.registerCache(filename, this.cache);
			this.loadFile(filename);
		} else {
			// Merge
			aCache.deleteListener = this.cacheListener;
			aCache.statusCallback = this.itemListener;
			// The identity check avoids merging a map into itself, which happens when the
			// registered map is already the current one.
			if (merge && this.cache != null && aCache != this.cache)
				aCache.merge(this.cache);
			this.cache = aCache;
		}
		// Set after the load is started; the LOADED handler accepts a result only while its
		// filename still equals this field.
		this.currentFilename = filename;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Starts a save only when an item changed after the last successful save; startSaver still
	 * ignores an empty currentFilename.
	 */
	private void saveIfChanged() {
		if (this.isChanged()) {
			startSaver(this.currentFilename, this.cache);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save so no late result changes the map while it
		// is being handed off.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveIfChanged();

		// The map can stay reachable in the static registry, so both listeners are detached to
		// stop it calling back into this destroyed service.
		if (this.cache != null) {
			this.cache.statusCallback = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent is expected to carry an action.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			;
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// Falls back to the current file when no name is given; if both are empty the name
			// stays empty and startSaver ignores it. X_ONLY_IF_CHANGED skips the save when nothing
			// changed since the last save.
			String filename = intent.getStringExtra(X_FILENAME);
			if (filename == null || filename.length() == 0)
				if (this.currentFilename != null && this.currentFilename.length() > 0)
					filename = this.currentFilename;
			if (!intent.getBooleanExtra(X_ONLY_IF_CHANGED, false) || this.isChanged())
				this.saveFile(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(X_FILENAME);
			if ((filename == null || filename.length() == 0)
					&& this.currentFilename != null && this.currentFilename.length() > 0)
				filename = this.currentFilename;
			this.loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra(X_FROM_URI);
			// X_AUTOPLAY_INTENT is read as a PendingIntent and may be null, in which case none is
			// forwarded to the downloader.
			this.download(url, intent.getBooleanExtra(X_OVERWRITE, false),
					intent.getBooleanExtra(X_AUTOPLAY, false),
					intent.getParcelableExtra(X_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			String url = intent.getStringExtra(X_FROM_URI);
			this.deleteDownload(url);
		}

		// Tell the system not to restart the service.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all of them
		// unbound.
		return true;
	}

	public final String getCacheDirectory() {
		if (this.cache != null)
			return this.cache.getDirectory();
		else
			return "";
	}

	/**
	 * A null URI or an empty set gives false.
	 */
	final boolean isPending(String fromUri) {
		return this.pendingUrls != null
				&& fromUri != null && this.pendingUrls.contains(fromUri);
	}

	private void addPending(String fromUri) {
		// The set is created on first use and dropped back to null by removePending when it
		// empties.
		if (this.pendingUrls == null)
			this.pendingUrls = new android.support.v4.util.ArraySet<>();
		this.pendingUrls.add(fromUri);
	}

	private void removePending(String fromUri) {
		if (this.pendingUrls != null) {
			this.pendingUrls.remove(fromUri);
			if (this.pendingUrls.isEmpty())
				this.pendingUrls = null;
		}
	}

	// Leaves foreground mode and saves the cache once no download is running
	private void finishDownload() {
		// For example two started downloads raise the count to 2; the first finish leaves 1 and
		// the service stays in the foreground, the second reaches 0, saves if changed and removes
		// the notification. Clamping to 0 absorbs extra calls.
		this.downloadCount--;
		if (this.downloadCount <= 0) {
			this.downloadCount = 0;
			this.saveIfChanged();
			this.stopForeground(true);
		}
	}

	final void loadFile(String filename) {
		// A repeated request is dropped while the same file is still loading; loadingFilename is
		// cleared by the loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that
		// file.
		if (filename == null || filename.length() <= 0
				|| filename.equals(this.loadingFilename))
			return;
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra(X_FILENAME, filename);
		this.loadingFilename = filename;
		this.startService(loader);
		// The load has now started, so a matching queued name is cleared to keep the saver
		// receiver from loading it again.
		if (filename.equals(this.queuedFilename))
			this.queuedFilename = "";
	}

	public final void preload(String filename) {
		// The filename must not be null. Files flagged not found and the current file are skipped.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null)
					notFound = pref.getBoolean(NOTFOUND_FLAG_PREFIX + filename, false);
			}
			if (!notFound && !filename.equals(this.currentFilename)) {
				// Unlike loadFile this neither sets nor checks loadingFilename, and
				// X_MERGE_AND_DELETE routes the loader's result to mergeAndDelete instead of
				// making the file current through setCurrentFile.
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(X_FILENAME, filename);
				loader.putExtra(X_MERGE_AND_DELETE, true);
				this.startService(loader);
			}
		}
	}

	public final void select(String filename) {
		// The filename must not be null. Selecting the current file does nothing. With a named
		// current file, its map is registered under its old name and saved, then setCurrentFile
		// runs without merging. With no current name yet, setCurrentFile merges, so items gathered
		// before any file was chosen carry over. With no map at all, setCurrentFile runs without
		// merging.
		if (filename.length() > 0) {
			if (this.cache != null) {
				if (filename.equals(this.currentFilename))
					return;
				if (this.currentFilename != null && this.currentFilename.length() > 0) {
					// Save current cache, then load into memory the new
					// filename
					AudioCacheService.registerCache(this.currentFilename, this.cache);
					this.saveFile(this.currentFilename);
				} else {
					setCurrentFile(filename, true);
					return;
				}
			}
			setCurrentFile(filename, false);
		}
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent alreadyInCache = new Intent();
		alreadyInCache.setAction(BCAST_ALREADY_IN_CACHE);
		alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);

		alreadyInCache.putExtra(X_FROM_URI, from);
		alreadyInCache.putExtra(X_TO_PATH, to);

		this.localBroadcastManager.sendBroadcast(alreadyInCache);
	}

	/**
	 * The status is sent by enum name so receivers get a plain string under X_STATUS.
	 */
	private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
		Intent statusChange = new Intent();
		statusChange.setAction(BCAST_STATUS_CHANGE);
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		statusChange.putExtra(X_STATUS, status.name());
		statusChange.putExtra(X_FILE, fromUri);
		this.localBroadcastManager.sendBroadcast(statusChange);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deleted = new Intent();
		deleted.setAction(BCAST_DELETED);
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra(X_FROM_URI, fromUri);
		deleted.putExtra(X_TO_PATH, toPath);

		this.localBroadcastManager.sendBroadcast(deleted);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent download = new Intent();
		download.setAction(BCAST_DOWNLOADED);
		download.addCategory(Intent.CATEGORY_DEFAULT);
		download.putExtra(X_FROM_URI, fromUri);
		download.putExtra(X_TO_PATH, toPath);

		this.localBroadcastManager.sendBroadcast(download);
	}

	final void broadcastLoaded(String filename) {
		Intent loaded = new Intent();
		loaded.setAction(BCAST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(X_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(loaded);
	}

	final void broadcastCancelled(String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction(BCAST_CANCELLED);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra(X_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(cancelled);
	}

	/**
	 * Used when no message is available; X_FILE is "" and no X_ERROR_MESSAGE is added.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X_FILE, "");

		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String error) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(X_ERROR_MESSAGE, error);
		intent.putExtra(X_FILE, filename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * For example lastUpdateTime 1000 and lastSaveTime 900 give true; after a SAVED broadcast
	 * stamps lastSaveTime 1100 it stays false until the next status change.
	 */
	private boolean isChanged() {
		return this.lastUpdateTime > this.lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once and reused, so text and progress set by one caller remain
		// until another caller overwrites them.
		if (this.notificationBuilder == null)
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	public final boolean downloadIfAbsent(String url) {
		// Downloads only when the URI is not already cached with an existing file, with no
		// autoplay.
		return download(url, false, false, null);
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
								  PendingIntent autoplayIntent) {
		// A URI already in flight counts as success without starting a second download or raising
		// the count.
		if (this.isPending(fromUri))
			return true;

		if (this.cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// A cached file that still exists is reported as READY and ALREADY_IN_CACHE with true; if
		// the entry says downloaded but the file is gone, the code falls through and downloads
		// again.
		if (!overwrite && this.cache.isDownloaded(fromUri)) {
			String savedPath = this.cache.getFilePath(fromUri);
			if ((new File(savedPath)).exists()) {
				this.cache.setStatus(fromUri, CacheItem.Status.READY);
				this.broadcastAlreadyInCache(fromUri, savedPath);
				return true;
			}
		}
		// No network gives false before any notification is shown or the count is raised.
		if (!NetworkState.isAvailable())
			return false;

		// Only a download that is really started increments downloadCount through
		// showNotification(). finishDownload() is the only place that lowers the count.
		this.showNotification(this.getNotificationBuilder()
				.setContentText("")
				.build());
		// Setting QUEUED goes through itemListener, so it also marks the cache as changed and
		// broadcasts STATUS_CHANGE.
		this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);

		// Try to guarantee the target directory exists
		(new File(this.cache.getDirectory())).mkdirs();
		// Generate a filename for the item
		String filename = cache.generateFileName(fromUri);
		this.cache.setFileName(fromUri, filename);

		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra(X_FROM_URI, fromUri);
		download.putExtra(X_TO_PATH, this.cache.getFilePath(fromUri));
		download.putExtra(X_ACCEPT_HEADER, "audio/*");
		download.putExtra(X_AUTOPLAY, autoplay);
		download.putExtra(X_AUDIO_CACHE_FILENAME, this.currentFilename);
		download.putExtra(X_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null)
			download.putExtra(X_AUTOPLAY_INTENT, autoplayIntent);
		// The overwrite argument only bypasses the cached-file check above; the downloader always
		// receives false here.
		download.putExtra(X_OVERWRITE, false);
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		download.putStringArrayListExtra(X_UNACCEPTABLE_MIME_TYPES,
				unacceptable);
		this.startService(download);
		// The URI becomes pending only once the downloader was started, so the early returns above
		// never leave it pending.
		this.addPending(fromUri);

		return true;
	}

	public final boolean deleteDownload(final String fromUri) {
		// Returns false for no map, an empty URI, no network, or an entry not marked downloaded;
		// otherwise true, even when the stored path is empty and nothing is changed.
		if (this.cache == null || fromUri == null || fromUri.length() <= 0
				|| !NetworkState.isAvailable() || !this.cache.isDownloaded(fromUri))
			return false;
		final String deletePath = this.cache.getFilePath(fromUri);
		if (deletePath != null && deletePath.length() > 0) {
			File delete = new File(deletePath);
			// An existing file is deleted in a FileDeleteTask and the entry is updated in its
			// callback; a file already gone only has its entry reset, without a DELETED broadcast.
			if (delete.exists()) {
				(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						if (success) {
							cache.setAvailable(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, deletePath);
						} else
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deletePath));
					}
				})).execute(deletePath);
			} else {
				this.cache.setAvailable(fromUri, false);
				this.cache.setStatus(fromUri, CacheItem.Status.READY);
			}
		}

		return true;
	}

	private void saveFile(String filename) {
		startSaver(filename, this.cache);
	}

	/**
	 * Makes the already loaded cache of the given file the current one, merging the
	 * current entries into it, then deletes the file and marks it as not found.
	 */
	private boolean mergeAndDelete(String filename) {
		// The current file is refused, and so is a file with no registered map. Example: current
		// "a", preloaded "b"; b's map, with a's entries merged in, becomes current and registered
		// as "a", while "b" is deleted, flagged not found and dropped from the registry.
		if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename))
			return false;
		AudioCacheMap otherCache = AudioCacheService.getCache(filename);
		if (otherCache == null)
			return false;
		otherCache.deleteListener = this.cacheListener;
		otherCache.statusCallback = this.itemListener;
		if (otherCache != this.cache && this.cache != null)
			otherCache.merge(this.cache);
		this.cache = otherCache;
		AudioCacheService.registerCache(this.currentFilename, this.cache);

		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if (file.exists()) {
			(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					// The result is not used
				}
			})).execute(path);
		}
		// The flag keeps preload from loading this file again.
		markNotFound(this, filename);
		if (caches != null)
			caches.remove(filename);
		return true;
	}

	// Asks the updater to mark the item as downloaded in another cache file
	private void startUpdater(String cacheFilename, String key, String path, Intent source) {
		// All three of cache filename, key and path are required; otherwise nothing is started.
		if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty()
				|| path == null || path.isEmpty())
			return;
		Intent updater = new Intent("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		// The downloader's extras, such as X_AUTOPLAY and X_AUTOPLAY_INTENT, are copied over, and
		// the three puts below then override any same-named keys.
		if (source != null)
			updater.putExtras(source.getExtras());
		updater.putExtra(X_AUDIO_CACHE_FILENAME, cacheFilename);
		updater.putExtra(X_KEY, key);
		updater.putExtra(X_PATH, path);
		ContextCompat.startForegroundService(this, updater);
	}

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * These accessors delegate to the current map; with no map, as after onDestroy, they return
	 * CacheItem.empty(), false or "", and the setters do nothing.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		if (this.cache != null)
			return this.cache.get(fromUri);
		else
			return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (this.cache != null)
			return this.cache.contains(fromUri);
		else
			return false;
	}

	public final boolean isDownloaded(String fromUri) {
		if (this.cache != null)
			return this.cache.isDownloaded(fromUri);
		else
			return false;
	}

	public final String getFilePath(String fromUri) {
		if (this.cache != null)
			return this.cache.getFilePath(fromUri);
		else
			return "";
	}

	public final String getFileName(String fromUri) {
		if (this.cache != null)
			return this.cache.getFileName(fromUri);
		else
			return "";
	}

	public final void setAvailable(String fromUri, boolean isAvailable) {
		if (this.cache != null)
			this.cache.setAvailable(fromUri, isAvailable);
	}

	public final void setProgress(String fromUri, int progress) {
		if (this.cache != null)
			this.cache.setProgress(fromUri, progress);
	}

	public final void setProgressWithStatus(String fromUri, int progress,
							   CacheItem.Status status) {
		if (this.cache != null)
			this.cache.setProgress(fromUri, progress, status);
	}

	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (this.cache != null)
			this.cache.setStatus(fromUri, status);
	}

	/**
	 * A cancel request is sent only for a QUEUED or DOWNLOADING item; this method changes no
	 * status, pending entry or count itself, as those are handled in FileDownloaderReceiver's
	 * CANCELLED branch.
	 */
	public final void cancelDownload(String fromUri) {
		if (this.cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.Status status = this.cache.getStatus(fromUri);
				if (status == CacheItem.Status.QUEUED
						|| status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.action.CANCEL",
							null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(X_FROM_URI, fromUri);
					intent.putExtra(X_TIMESTAMP, System.currentTimeMillis());
					intent.putExtra(X_AUDIO_CACHE_FILENAME, this.currentFilename);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Each outcome is acted on only for the filename in savingFilename, frees the save slot and
	 * then loads any queued file. Only SAVED stamps lastSaveTime, so a cancelled or failed save
	 * leaves the cache marked as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}

			}
		}

		final void broadcastSaved(String filename) {
			Intent saved = new Intent();
			saved.setAction(BCAST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(X_FILENAME, filename);
			localBroadcastManager.sendBroadcast(saved);

		}
	}

	/**
	 * Handles loads started by loadFile and by preload; X_MERGE_AND_DELETE tells the two apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				if (filename != null && filename.length() > 0) {
					// A preload result bypasses loadingFilename; the LOADED broadcast and the
					// change stamp follow only if mergeAndDelete accepted the file.
					if (intent.getBooleanExtra(X_MERGE_AND_DELETE, false)) {
						if (mergeAndDelete(filename)) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				// A preloaded file that does not exist is flagged so later preloads skip it; no
				// error is broadcast.
				if (intent.getBooleanExtra(X_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra(X_FILENAME);
				// Errors from a preload are ignored; only the file being loaded by loadFile
				// reports an error.
				if (!intent.getBooleanExtra(X_MERGE_AND_DELETE, false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}

			}
		}
	}

	/**
	 * Receives the outcome of startUpdater, which records a download in a cache file other than
	 * the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String saveKey = intent
						.getStringExtra(X_KEY);
				if (saveKey != null && saveKey.length() > 0) {
					String path = intent.getStringExtra(X_PATH);
					// The autoplay intent is sent before DOWNLOADED is broadcast; a cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra(X_AUTOPLAY, false)) {
						PendingIntent pending = intent.getParcelableExtra(X_AUTOPLAY_INTENT);
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// DOWNLOADED is broadcast either way, but the count is lowered only for a URI
					// this instance still holds as pending, so one download is never finished
					// twice.
					if (isPending(saveKey)) {
						removePending(saveKey);
						broadcastDownloaded(saveKey, path);
						finishDownload();
					} else
						broadcastDownloaded(saveKey, path);

				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String saveKey = intent
						.getStringExtra(X_KEY);
				if (saveKey != null && saveKey.length() > 0) {
					if (isPending(saveKey)) {
						removePending(saveKey);
						finishDownload();
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String saveKey = intent
						.getStringExtra(X_KEY);
				if (saveKey != null && saveKey.length() > 0) {
					if (isPending(saveKey)) {
						removePending(saveKey);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles downloader results for any cache file; inCurrent marks those tagged with the current
	 * file, and results for other files are still applied when the current map holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent
					.getStringExtra(X_AUDIO_CACHE_FILENAME);
			boolean inCurrent = filename != null
					&& filename.equals(currentFilename);

			if ("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra(X_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Marking the URI pending here lets a download started elsewhere be finished
					// by this service as well.
					if (inCurrent || cache.contains(fromUri)) {
						String toPath = intent
								.getStringExtra(X_TO_PATH);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}

				}
			}
			// Tested as a separate if, but actions are exclusive, so at most one branch runs.
			if ("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra(X_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (inCurrent || cache.contains(fromUri)) {
						String toPath = intent
								.getStringExtra(X_TO_PATH);

						cache.setAvailable(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra(X_AUTOPLAY, false)) {
							PendingIntent pending = intent.getParcelableExtra(X_AUTOPLAY_INTENT);
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before removePending clears the entry; a result tagged with the
						// current file always finishes one counted download.
						boolean wasPending = inCurrent || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasPending)
							finishDownload();
					}
					// A result tagged with another cache file is also handed to the updater, which
					// records it in that file, even when the current map holds the URI too.
					if (!inCurrent) {
						String path = intent
								.getStringExtra(X_TO_PATH);
						startUpdater(filename, fromUri, path, intent);
					}
				}

			} else if ("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra(X_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (inCurrent || cache.contains(fromUri)) {
						// Byte counts are narrowed to int for setProgress, so they are assumed to
						// fit in an int.
						long progress = intent.getLongExtra(
								X_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(
								X_TOTAL_BYTES, 0);

						String contentText;
						String toPath = intent
								.getStringExtra(X_TO_PATH);
						if (toPath != null) {
							// Shows only the last path segment: "/x/cache/abc.mp3" gives
							// "abc.mp3"; with no '/' the last '\\' is tried, and with neither the
							// whole path is shown.
							int fnPos = toPath.lastIndexOf('/');
							if (fnPos < 0)
								fnPos = toPath.lastIndexOf('\\');
							if (fnPos >= 0)
								contentText = toPath.substring(fnPos + 1);
							else
								contentText = toPath;
						} else
							contentText = "";

						Notification notification = getNotificationBuilder()
								.setContentText(contentText)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Same id as startForeground, so the foreground notification is updated in
						// place.
						notificationManager.notify(
								R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra(X_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (inCurrent || cache.contains(fromUri)) {
						// The status is set for any matching URI, but the count is lowered only
						// for a download this service counted.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if (inCurrent || isPending(fromUri)) {
							removePending(fromUri);
							finishDownload();
						}
					}
				}
			} else if ("com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra(X_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (inCurrent || cache.contains(fromUri)) {
						// The failed item keeps ERROR status; the count is lowered under the same
						// rule as for CANCELLED.
						cache.setStatus(fromUri, CacheItem.Status.ERROR);

						String message = intent
								.getStringExtra(X_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							// A downloader message is sent under X_ERROR_MESSAGE, with the URI under
							// X_FILE. An empty message falls back to a plain error broadcast.
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}

						if (inCurrent || isPending(fromUri)) {
							removePending(fromUri);
							finishDownload();
						}
					}
				}
			}

		}

		/**
		 * Carries the URI and target path under X_FROM_URI and X_TO_PATH, the same extras used by
		 * DOWNLOADED and DELETED.
		 */
		final void broadcastDownloading(String fromUri, String toPath) {
			Intent download = new Intent();
			download.setAction(BCAST_DOWNLOADING);
			download.addCategory(Intent.CATEGORY_DEFAULT);
			download.putExtra(X_FROM_URI, fromUri);
			download.putExtra(X_TO_PATH, toPath);
			localBroadcastManager.sendBroadcast(download);
		}

	}
}
