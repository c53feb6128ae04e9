/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reports each
 * outcome as a local broadcast and mirrors its progress into shared preferences. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE intents. LOAD reads a stored playlist through
 * Playlist.PlaylistStorage and checks its age; EXPAND builds a larger playlist from string-array
 * resources with Playlist.PlaylistExpander; SAVE writes the current playlist back out. The static
 * currentPlaylist links these steps: a successful load or expand replaces it, and EXPAND and SAVE
 * read it. CANCEL is caught in onStartCommand on the main thread, so it can flag running work
 * before any queued intent is handled.
 */
package com.ixlerel.dev380605.app968673;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602823179_0985cf511d_PlaylistManager extends IntentService {
	/**
	 * Action strings that callers put on start intents; onStartCommand handles CANCEL, and
	 * onHandleIntent handles the other three.
	 */
	private static final String LOAD = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_LOADED = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action strings, so receivers must use these exact
	 * keys rather than getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is set by setCurrentPlaylist,
	 * broadcastLoaded and broadcastExpanded, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only set to true in onStartCommand and never cleared here, so once set it stays for the life
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1602823179_0985cf511d_PlaylistManager() {
		super("Audioplayer_1602823179_0985cf511d_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the storage is not marked cancelled, so a save in progress can finish; a
		// pending or running expansion is cancelled in every case.
		if (status != LoadStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so CANCEL takes effect at once;
		// the queued CANCEL later matches no branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, or one day; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a load cancelled after it returned
				// a playlist is still reported as CANCELLED_LOADING.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					broadcastLoaded(playlist, filename);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier load or setCurrentPlaylist; if
				// there is none, ERROR_EXPANDING is broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The missing-extra default is 0, which is not a valid resource id, and
				// getStringArray throws NotFoundException for it, so callers must pass all four
				// array ids.
				final int fileListRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleListRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionListRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesListRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the extra is true; savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null && getResources() != null) {
					final Resources resources = getResources();
					// The expander starts from the source id and title, and the other metadata
					// fields are copied before addTracks and build.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						final String[] filenames = resources.getStringArray(fileListRes);
						final String[] titles = resources.getStringArray(titleListRes);
						final String[] descriptions = resources.getStringArray(descriptionListRes);
						final String[] trackTypes = resources.getStringArray(trackTypesListRes);
						final Playlist.PlaylistExpander expander = playlistExpander;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;
						expander.assetFolder = playlist.assetFolder;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// The expander's cancel flag is checked first, so a cancel reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(LoadStatus.EXPANDED);
					// AudioService gets the pre-expansion playlist object, while broadcastExpanded
					// stores expandedPlaylist as currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(expandedPlaylist);

					// Saving happens after the EXPANDED broadcast, so receivers learn of the
					// expansion first and then get a separate SAVED or ERROR broadcast.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// A null currentPlaylist or missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
	 * enough; every other path returns null after setting the status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// The time is read before the load, so time spent reading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				boolean isOld = false;
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// then sees the cancel flag and sets CANCELLED_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (playlistStorage.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
				} else {
					long age = currentTime - playlistStorage.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age exceeds the limit, giving STALE and a null result. A future timestamp
					// gives a negative age and also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						isOld = true;
						setStatus(LoadStatus.STALE);
					} else {
						isOld = false;
					}
					if (!isOld) {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before broadcastLoaded runs, so it has the playlist
						// before any receiver reacts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Replacing the field lets a CANCEL during the save reach this storage object.
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change is also written to preferences, so other components can read it through
	 * readStatus without binding to the service.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatusPreference(PREF_STATUS, status);
	}

	private void saveStatusPreference(String key, LoadStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this runs on the worker thread except when
				// CANCEL-free onDestroy paths never call it.
				editor.commit();
			}
		}
	}

	/**
	 * Utility functions
	 */

	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored string is not a LoadStatus constant name.
		LoadStatus status = LoadStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored status persists across processes, so it reflects the last value written,
		// which may come from an earlier service run.
		final LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(LOAD, null, context, Audioplayer_1602823179_0985cf511d_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any stored playlist that loads without
		// failing is accepted.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// gets the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure or cancellation happened, and
		// the filename and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// prefix of the action strings
	public static String getActionPrefix() { return "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager."; }
}
