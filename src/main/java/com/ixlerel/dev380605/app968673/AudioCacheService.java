/*
 * Keeps, for the cache file now selected, a map from remote audio URIs to downloaded files, and
 * runs the work on it through other services: FileDownloader fetches tracks, AudioCacheSaver and
 * AudioCacheLoader write and read whole cache files, and AudioCacheUpdater records downloads that
 * finished for a cache file no longer selected. Requests arrive as start intents or as calls
 * through the bound CacheManager interface. Results come back as local broadcasts, which the four
 * inner receivers turn into status changes on currentCache and into this service's own AudioCache
 * broadcasts. Maps travel to the saver by file name through the static cacheMaps table. Each
 * started download holds the service in the foreground until its result arrives.
 */
package com.ixlerel.dev380605.app968673;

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
import android.support.v4.util.ArraySet;

import com.ixlerel.dev380605.app968673.CacheItem.CacheStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheManager method below hands the call to currentCache, or returns an empty default once
 * onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Name of the cache file whose save is in flight, or "" when none is. startSaver drops a
	 * second save for the same name until the saver receiver clears this.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file whose load is in flight. It is cleared when the load ends, is
	 * cancelled, or reports a missing file or an error, and startLoader ignores a repeat request
	 * for this name until then.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate, and every broadcast method below needs it, so no broadcast may be sent
	 * before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * The map that all lookups, downloads and deletes act on; onDestroy detaches its listeners and
	 * sets this to null.
	 */
	private AudioCacheMap currentCache;
	/**
	 * An empty value means no file has been selected yet, and selectFile then carries the existing
	 * entries into the first file chosen.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting for the running save to finish; each saver outcome starts it and clears this
	 * field.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Optional outside listener that receives every status change after it has been broadcast;
	 * null is allowed.
	 */
	private CacheManager.StatusListener statusListener;
	/**
	 * hasPendingChanges compares these two stamps. Status changes and finished loads move
	 * lastChangeTime, and only a SAVED result for the awaited file moves lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URIs whose download was started or reported as running and has not yet ended. The set is
	 * created on first use and reset to null once it is empty.
	 */
	private Set<String> pendingUris;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * One is added each time startDownload takes the foreground, and one is removed when that
	 * download ends or starts nothing; stopForeground runs only when the count reaches zero.
	 */
	private int activeDownloadCount;

	/**
	 * Maps keyed by cache file name and shared by all instances. It is created on first put, so
	 * getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/** The running service, so the player can find a downloaded track in the cache in use. */
	private static WeakReference<AudioCacheService> running = new WeakReference<>(null);

	/**
	 * Given to each map this service creates or adopts. It turns a delete result into a DELETED
	 * broadcast, or into an ERROR broadcast that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	{
		// Gives currentCache a value before onCreate runs.
		currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	}

	/**
	 * Stamps lastChangeTime, so that hasPendingChanges becomes true and the next conditional save
	 * writes the change. It then broadcasts the new status and passes it to the outside listener.
	 */
	private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
		@Override
		public void onStatusChanged(String path, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(path, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(path, status);
			}
		}
	};

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * after all of them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder built around this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Held weakly, so that getReadyFile can find the instance without keeping it alive after
		// it has been destroyed.
		running = new WeakReference<>(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O onward. The id "audio_cache" must match the one in
		// getNotificationBuilder, and low importance with lights, vibration and badge turned off
		// keeps the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}


		// The map from the instance initializer has no status listener yet. It is replaced here
		// only if it is missing or is AudioCacheMap.EMPTY, and the listener is attached after this
		// check.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is created and registered only once, and onDestroy unregisters it and sets
		// it back to null. The downloader filter covers all five results that FileDownloader
		// reports.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight at start, so the first startSaver call is not blocked.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.START")) {

		}
		else if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last save. For example, a change at 1000 and a save at 1200 skip it.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(filename);
			}
		}
		else if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// startLoader ignores an empty name or a file that is already loading.
			startLoader(filename);
		}
		else if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoplay, autoplayPendingIntent);
		}
		else if (action.equals("com.ixlerel.dev380605.app968673.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to repeat these commands.
		return START_NOT_STICKY;
	}

	/**
	 * startForeground with the same id only updates the one notification. So three downloads
	 * started in a row need three decrements before the service leaves the foreground.
	 */
	private void startDownloadForeground(Notification notification) {
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Runs when the last download finishes and on destroy, and saves the current file only if it
	 * changed after the last save.
	 */
	private void saveCurrentIfChanged() {
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}

	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The saver intent carries only the file name, so the map is first put into cacheMaps under
	 * that name. A save requested for a name that is already saving is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cache);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/*package*/ void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(intent);

				if (filename.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * A null map removes the name's entry, and an empty or null name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for a name never put, or before cacheMaps exists.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * Runs on a LOADED result flagged MERGE_AND_DELETE. The loaded map takes in the current
	 * entries, becomes current and is stored under the current file name. The old file is then
	 * deleted in the background, marked not found and dropped from cacheMaps under its own name.
	 * Returns false, doing nothing, for the current file or when no map was put under that name.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(currentFileName)) {
				AudioCacheMap cacheMap = getCacheMap(filename);
				if (cacheMap != null) {
					if (cacheMap != null) {
						cacheMap.deleteListener = deleteCallback;
						cacheMap.statusListener = cacheStatusListener;
						if (cacheMap != currentCache && currentCache != null) {
							// Entries flow from the map in use into the loaded map, which then
							// replaces it.
							cacheMap.mergeFrom(currentCache);
						}
						currentCache = cacheMap;
						// Storing it under the current name makes the next save write the merged
						// entries into the current file.
						putCacheMap(currentFileName, currentCache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory, where the cache files live.
					final File deleteFile = getFileStreamPath(filename);
					final String deletePath = deleteFile.getAbsolutePath();
					if (deleteFile.exists()) {
						DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean deleted) {
								// the merged file is no longer needed, nothing to report
							}
						});
						task.execute(deletePath);
					}
					// Recorded so that loadAndMerge never asks for this file again.
					markNotFound(this, filename);

					// Only the old name's entry goes; the same map stays reachable under
					// currentFileName.
					if (filename != null && filename.length() > 0) {
						if (cacheMaps != null) {
							cacheMaps.remove(filename);
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the flag "notfound_" plus the file name into the private "AudioCacheService"
	 * preferences. apply saves it in the background, and an empty or null name writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * filename must not be null. Files flagged as not found and the current file are skipped. The
	 * MERGE_AND_DELETE extra makes the loader's LOADED result go to mergeAndDelete instead of
	 * switchToCache.
	 */
	public void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_"+filename, false);
				}
			}

			if (!notFound) {
				if (!filename.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * If no map for the file is in memory, a new one becomes current right away and a load is
	 * started. Its entries arrive later through the LOADED broadcast. If a map exists, it is
	 * reused. Either way the current entries are carried over only when copyCurrentToNext is set.
	 */
	private void switchToCache(String filename, boolean copyCurrentToNext) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			AudioCacheMap previousCache = currentCache;
			// A fresh map uses the default size of 1024, and its entries stay empty until the
			// loader reports back.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			if (copyCurrentToNext && previousCache != null) {
				currentCache.mergeFrom(previousCache);
			}
			currentCache.statusListener = cacheStatusListener;
			// Put into cacheMaps before the loader starts, so the name already maps to the map in
			// use while the load runs.
			putCacheMap(filename, currentCache);
			startLoader(filename);
		}
		else {
			cacheMap.deleteListener = deleteCallback;
			cacheMap.statusListener = cacheStatusListener;
			if (copyCurrentToNext && currentCache != null) {
				if (cacheMap != currentCache) {
					cacheMap.mergeFrom(currentCache);
				}
			}
			currentCache = cacheMap;
		}
		// Set after both branches have run, so the FileDownloaderReceiver checks against the new
		// name from here on.
		currentFileName = filename;
	}

	@Override
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				// already showing it
				if (filename.equals(currentFileName)) {
					return;
				}

				// no file selected yet, carry the current entries over
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToCache(filename, true);
					return;
				}

				// save out the current cache first
				putCacheMap(currentFileName, currentCache);
				saveFile(currentFileName);
			}

			// switch to the new cache
			switchToCache(filename, false);
		}
	}

	/**
	 * True only when the latest change is newer than the latest confirmed save. Both stamps start
	 * at 0, so this is false until something changes.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void addPending(String uri) {
		if (pendingUris == null) {
			pendingUris = new ArraySet<>();
		}
		pendingUris.add(uri);
	}

	/*package*/ boolean isPending(String uri) {
		// A null URI or an empty set counts as not pending.
		return pendingUris != null && uri != null && pendingUris.contains(uri);
	}

	@Override
	public boolean download(String uri) {
		// A plain download with no overwrite and no autoplay.
		return startDownload(uri, false, false, null);
	}

	/**
	 * One builder is made once and reused. Callers set the text and progress on each use, so
	 * values from an earlier download stay unless they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent)
	{
		// already running
		if (isPending(uri)) {
			return true;
		}

		// The service goes to the foreground before any check, so the paths below that start no
		// download lower activeDownloadCount again.
		startDownloadForeground(getNotificationBuilder()
				.setContentText("")
				.build());

		// A null cache or an empty URI skips to the end, which releases the hold and returns
		// false.
		if (currentCache != null && uri != null && uri.length() > 0) {
			if (!overwrite) {
				// Unless overwrite is set, an entry whose file is still on disk is marked READY
				// and reported as ALREADY_IN_CACHE. An entry whose file is gone falls through and
				// is downloaded again.
				if (currentCache.containsFile(uri)) {
					String path = currentCache.getFilePath(uri);
					File downloadedFile = new File(path);
					boolean downloaded = downloadedFile.exists();
					if (downloaded) {
						currentCache.setStatus(uri, CacheStatus.READY);
						broadcastAlreadyInCache(uri, path);
						decrementActiveDownloads();
						return true;
					}
				}
			}

			// With no connection the request fails and returns false.
			if (ConnectivityUtils.isConnected()) {
				currentCache.setStatus(uri, CacheStatus.QUEUED);
				File cacheDir = new File(currentCache.getDirectory());
				cacheDir.mkdirs();
				// The entry's path is pointed at a temporary path before the download, and TO_PATH
				// is read back from the map after setPath.
				String tempPath = currentCache.createTempPath(uri);
				currentCache.setPath(uri, tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH", currentCache.getFilePath(uri));
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", autoplay);
				// FileDownloader's results carry this name back, so the receiver can tell whether
				// the file this download belongs to is still current.
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayPendingIntent != null) {
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				}
				// The downloader always gets OVERWRITE false, whatever the caller asked for.
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// A reply typed text/html is refused as audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev380605.app968673.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				// track it until the downloader reports back
				addPending(uri);

				return true;
			}
		}
		// Reached on every path that started no download, so the hold taken above is released.
		decrementActiveDownloads();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries can be cancelled. The result comes back as a CANCELLED
	 * broadcast to FileDownloaderReceiver, which releases the foreground hold.
	 */
	public void cancelDownload(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {

			CacheStatus status = currentCache.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {

				Intent intent = new Intent("com.ixlerel.dev380605.app968673.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev380605.app968673.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Needs a connection and a known entry, and returns false without either. It returns true once
	 * the entry is known, even when the path is empty or the delete is still running. If the file
	 * is already gone, the entry is unpinned and set READY at once, with no broadcast.
	 */
	public boolean deleteCachedFile(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			if (ConnectivityUtils.isConnected()) {
				if (currentCache.containsFile(uri)) {
					final String path = currentCache.getFilePath(uri);
					if (path != null && path.length() > 0) {
						File checkFile = new File(path);
						if (checkFile.exists()) {
							// The callback keeps this map, so the result lands on the map that
							// held the entry even if currentCache has changed by then.
							final AudioCacheMap deleteCache = currentCache;
							DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean deleted) {
									if (deleted) {
										// Runs when the delete task finishes, on the map the entry
										// was deleted from, even if the service is gone by then.
										deleteCache.setPinned(uri, false);
										deleteCache.setStatus(uri, CacheStatus.READY);
										broadcastDeleted(uri, path);
									}
									else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
						}
						else {
							currentCache.setPinned(uri, false);
							currentCache.setStatus(uri, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The file a remote track was downloaded to, when the cache in use holds it and it is still
	 * there; null otherwise.
	 */
	public static String getReadyFile(String uri) {
		AudioCacheService service = running.get();
		CacheItem item = service != null ? service.getCacheItem(uri) : CacheItem.empty();
		// A bare cache file name is resolved against the current cache directory. isFile then
		// rejects a path that is missing or is a directory.
		File file = item.available ? new File(service.getCacheFilePath(item.cacheFile)) : null;
		return file != null && file.isFile() ? file.getPath() : null;
	}

	/**
	 * The full path of a cache entry's file; a bare file name is taken to be in the cache
	 * directory.
	 */
	public String getCacheFilePath(String cacheFile) {
		// For example, with the directory "/dir/cache", "track.mp3" becomes
		// "/dir/cache/track.mp3", while "/other/a.mp3" is returned unchanged.
		return new File(cacheFile).isAbsolute() ? cacheFile : new File(getCacheDirectory(), cacheFile).getPath();
	}

	@Override
	public String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	@Override
	public CacheItem getCacheItem(String uri) {
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean isReady(String uri) {
		if (currentCache != null) {
			return currentCache.isReady(uri);
		}
		return false;
	}

	@Override
	public boolean containsFile(String uri) {
		if (currentCache != null) {
			return currentCache.containsFile(uri);
		}
		return false;
	}

	@Override
	public void setPinned(String uri, boolean pinned) {
		if (currentCache != null) {
			currentCache.setPinned(uri, pinned);
		}
	}

	@Override
	public void setProgress(String uri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(uri, progress, status);
		}
	}

	@Override
	public String getFilePath(String uri) {
		if (currentCache != null) {
			return currentCache.getFilePath(uri);
		}
		return "";
	}

	@Override
	public String getTempPath(String uri) {
		if (currentCache != null) {
			return currentCache.getTempPath(uri);
		}
		return "";
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/*package*/ static String getFileName(String uri) {
		if (uri == null) {
			return "";
		}
		String fileName = uri;
		int slashIndex = uri.lastIndexOf('/');
		if (slashIndex < 0) {
			slashIndex = uri.lastIndexOf('\\');
		}
		if (slashIndex >= 0) {
			// we don't want the slash included
			++slashIndex;
			fileName = uri.substring(slashIndex);
		}
		return fileName;
	}

	/*package*/ static int getDefaultCacheSize() {
		return 1024;
	}

	/*package*/ void broadcastDownloaded(String uri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
		downloadedIntent.putExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastDownloading(String uri, String toPath) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
		downloadingIntent.putExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}

	private void broadcastAlreadyInCache(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/*package*/ void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*package*/ void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev380605.app968673.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*package*/ void broadcastStatusChange(String uri, CacheStatus status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.ixlerel.dev380605.app968673.extra.STATUS", status.name());
		statusIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FILE", uri);
		broadcastManager.sendBroadcast(statusIntent);
	}

	/*package*/ void broadcastDeleted(String uri, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", uri);
		deletedIntent.putExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	/*package*/ void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	/*package*/ void broadcastErrorMessage(String path, String error) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixlerel.dev380605.app968673.extra.ERROR_MESSAGE", error);
		errorIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FILE", path);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The count never drops below zero. For example, with two downloads running the count is 2.
	 * The first to finish leaves it at 1, still in the foreground, and the second brings it to 0,
	 * saves any change and removes the notification.
	 */
	private void decrementActiveDownloads() {
		--activeDownloadCount;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;

			saveCurrentIfChanged();

			// remove notification
			// this also stops us from being in foreground state
			stopForeground(true);
		}
	}

	/**
	 * The set becomes null when empty, so isPending can stop at the null check.
	 */
	private void removePending(String uri) {
		if (pendingUris != null) {
			pendingUris.remove(uri);
			if (pendingUris.isEmpty()) {
				pendingUris = null;
			}
		}
	}

	/**
	 * Needs all three values to be non-empty, and does nothing otherwise. It copies every extra
	 * from the downloader's broadcast, including AUTOPLAY and AUTOPLAY_INTENT, then sets the file
	 * name, KEY and PATH. AudioCacheUpdaterReceiver reads KEY, PATH and AUTOPLAY from the
	 * updater's result.
	 */
	private void startUpdater(String filename, String uri, String path, Intent fromIntent) {
		if (filename != null && !filename.isEmpty()) {
			if (uri != null && !uri.isEmpty()) {
				if (path != null && !path.isEmpty()) {
					Intent intent = new Intent("com.ixlerel.dev380605.app968673.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
					if (fromIntent != null) {
						intent.putExtras(fromIntent.getExtras());
					}
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.AUDIO_CACHE_FILENAME", filename);
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.KEY", uri);
					intent.putExtra("com.ixlerel.dev380605.app968673.extra.PATH", path);
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads that finished while a different cache file was
	 * selected.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.KEY");
				if (uri != null && uri.length() > 0) {

					String toPath = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.PATH");

					// For downloads sent through the updater, autoplay fires here, once the entry
					// has been written into its file.
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignore) {}
						}
					}


					// Both branches broadcast DOWNLOADED, but only a URI still tracked as pending
					// releases a foreground hold.
					if (isPending(uri)) {
						removePending(uri);
						broadcastDownloaded(uri, toPath);
						decrementActiveDownloads();
					}
					else {
						broadcastDownloaded(uri, toPath);
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed update only ends tracking of a pending URI.
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						removePending(uri);
						decrementActiveDownloads();
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						removePending(uri);
						decrementActiveDownloads();
					}
				}
			}
		}
	}

	/**
	 * Applies FileDownloader's results to currentCache when the download belongs to the current
	 * file, or when the current map reports the URI ready. A finished download for another file is
	 * also handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.AUDIO_CACHE_FILENAME");
			// A missing file name counts as not current.
			boolean isCurrent = filename != null && filename.equals(currentFileName);

			if ("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					if (isCurrent || currentCache.isReady(uri)) {

						String toPath = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH");
						// The URI is tracked again here, so that a download reported as running
						// also releases a hold when it ends.
						currentCache.setStatus(uri, CacheStatus.DOWNLOADING);
						addPending(uri);
						broadcastDownloading(uri, toPath);
					}
				}
			}

			if ("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || currentCache.isReady(uri)) {

						String toPath = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH");
						// A finished file is pinned and marked DOWNLOADED before DOWNLOADED is
						// broadcast.
						currentCache.setPinned(uri, true);
						currentCache.setStatus(uri, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayPendingIntent =
									intent.getParcelableExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null) {
								try {
									autoplayPendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignore) {}
							}
						}

						// Taken before removePending clears the URI. For the current file the hold
						// is released even if the URI was never tracked.
						boolean wasPending = isCurrent || isPending(uri);

						removePending(uri);
						broadcastDownloaded(uri, toPath);

						if (wasPending) {
							decrementActiveDownloads();
						}
					}

					// downloads for another cache file are written into that file by the updater
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH");
						startUpdater(filename, uri, toPath, intent);
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || currentCache.isReady(uri)) {

						// Missing extras default to 0. The longs are cast to int for the progress
						// bar, and the text shows only the file name from TO_PATH.
						long progressBytes = intent.getLongExtra("com.ixlerel.dev380605.app968673.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev380605.app968673.extra.TOTAL_BYTES", 0);

						String path= intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							fileName = getFileName(path);
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Using the foreground id replaces the content of the running download
						// notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || currentCache.isReady(uri)) {

						currentCache.setStatus(uri, CacheStatus.CANCELLED);

						// A cancelled or failed download releases a hold only for the current file
						// or a URI still pending.
						if (isCurrent || isPending(uri)) {
							removePending(uri);
							decrementActiveDownloads();
						}
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || currentCache.isReady(uri)) {

						currentCache.setStatus(uri, CacheStatus.ERROR);

						// A message from the downloader is passed on with the URI; otherwise a
						// bare ERROR goes out.
						String error = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							broadcastErrorMessage(uri, error);
						}
						else {
							broadcastError();
						}

						if (isCurrent || isPending(uri)) {
							removePending(uri);
							decrementActiveDownloads();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to the file it is waiting on. Each outcome clears savingFileName and then starts
	 * any deferred load. Only SAVED stamps lastSaveTime, which makes hasPendingChanges false until
	 * the next change.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles load results. A normal load is applied only if its file is still current, and a
	 * merge load goes through mergeAndDelete instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// A failed merge sends no LOADED broadcast and leaves lastChangeTime as it
						// was.
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName)) {
						// The map is now in cacheMaps, so switchToCache adopts it and copies in
						// the entries gathered while it was loading.
						switchToCache(filename, true);
						if (filename.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						// Stamped so the merged result counts as changed and is written back by
						// the next conditional save.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFileName = "";
					}
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing file during a merge is only flagged, so loadAndMerge skips it from
					// then on; a null name writes nothing.
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev380605.app968673.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are ignored; only a normal load of the awaited file
				// reports one.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
}
