/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. onHandleIntent dispatches on the
 * intent action: loading and saving go through a Playlist.PlaylistStorage kept in loader, and
 * expanding builds a Playlist.PlaylistExpander from string-array resources. Each step records a
 * LoadStatus both in a volatile field and in private SharedPreferences, so the static readStatus
 * helpers can query progress from other components. A cancel intent is intercepted in
 * onStartCommand on the main thread, so it can flag a job while the worker is busy. The static
 * currentPlaylist holds the last loaded or expanded playlist and is the input for expand and save.
 */
package com.ixlerel.dev380605.app968673;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and broadcastNotLoaded copy its name into the intent, so it must be set
     * before they are called.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and each save, so it refers to the most recent storage job.
     * Cancellation sets its state field directly.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors, and it outlives the service between requests.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager() {
        super("Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish when the service is destroyed. A loader that is still busy
        // under any other status is marked cancelled.
        if (this.status != LoadStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so handling
            // cancel here reaches a job that onHandleIntent is still running. The cancel intent is
            // still passed on below and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf is called after the running jobs are flagged, and onDestroy then also
                // cancels whatever is still busy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours, 1000*60*60*24 = 86,400,000 ms. A value of zero or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);     // default 24hrs
                // A missing or empty filename fails at once with ERROR_LOADING, and loading is
                // never attempted.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation can be recorded in three places: the service flag, the storage job,
                // or an expander left from an earlier expand. Any one of them turns the result
                // into CANCELLED_LOADING.
                if (!cancelled  && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // then successful
                        this.broadcastLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation leaves the reason in status, such
                        // as NOT_FOUND, STALE or ERROR_LOADING, and this broadcast carries it.
                        this.broadcastNotLoaded(filename);
                    }
                } else {
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                // get current playlist
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each extra is the resource id of a string array, with 0 as the fallback when the
                // extra is missing.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename other than the empty
                // string. savePlaylist checks again for null and empty names.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (!cancelled) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in a field before building, so onStartCommand or
                        // onDestroy can cancel it while addTracks runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            // The four arrays are passed to addTracks in the order files, titles,
                            // descriptions, types.
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titleId);
                            final String[] desc = resources.getStringArray(descId);
                            final String[] types = resources.getStringArray(typeId);
                            // Metadata that the expander does not take in its constructor is
                            // copied from the source playlist field by field.
                            this.expander.subtitle = playlist.subtitle;
                            this.expander.author = playlist.author;
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.assetFolder = playlist.assetFolder;
                            expandedPlaylist = this.expander.addTracks(files, titles, desc, types).build();
                        }
                    }
                } else {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // Cancellation takes precedence over a built result: a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcastExpanded replaces currentPlaylist with the expanded playlist before
                    // sending, and the save runs only afterwards on the same worker thread.
                    this.broadcastExpanded(expandedPlaylist);
                    if (save) {
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this point. A null playlist or filename
                // ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a new storage job and returns a playlist only when it is fresh. Every
     * other outcome returns null and leaves the reason in status. The age is now minus the stored
     * timestamp, with now taken before loading. With the 24-hour default, a file stamped 2 hours
     * earlier gives diff 7,200,000, which is within 86,400,000, so it becomes FRESH; one stamped
     * 25 hours earlier is STALE. A timestamp after now gives a negative diff and is also STALE,
     * unless maxAgeMillis is zero or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long diff = now - this.loader.timestamp;
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(LoadStatus.FRESH);
                        // Only a fresh playlist is converted and announced to AudioService. Stale
                        // data is never turned into a Playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(LoadStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach the early return ends in ERROR_SAVING with an error
     * broadcast. This includes a null playlist and a null or empty filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            // Reuses the loader field so cancel requests and onDestroy see the save job. onDestroy
            // leaves it running because status is SAVING.
            this.loader = new Playlist.PlaylistStorage(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(LoadStatus.SAVED);
                    this.broadcastSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the field and SharedPreferences, so readers in this service
     * and readers in other components see the same value.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        this.persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(final String key, final LoadStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, and returns UNKNOWN when nothing has been written yet. The
     * stored string must be the name of a LoadStatus constant, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static LoadStatus readStatus(final ContextWrapper uiThreadWrapper) {
        LoadStatus ret = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = uiThreadWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            ret = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(final ContextWrapper uiThreadWrapper) {
        return (readStatus(uiThreadWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper uiThreadWrapper) {
        final LoadStatus status = readStatus(uiThreadWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper uiThreadWrapper) {
        final LoadStatus status = readStatus(uiThreadWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent with a max age of 0, which turns off the freshness check in
     * loadPlaylist, so any file read without failure counts as FRESH.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(
                Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.ACTION_LOAD, null, ctx, Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BR_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers can fetch the playlist with
            // getCurrentPlaylist. The broadcast itself carries only the id and the filename.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell NOT_FOUND apart from STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BR_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Filename and playlist id are added only when non-null. Load and save errors pass the
     * filename, and expand errors pass the playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Preferences file that holds the status under KEY_STATUS.
     */
    private static final String PREF_NAME = "com.ixlerel.dev380605.app968673.Audioplayer_1602823867_6f9a0eb4cb.PlaylistManager";

    /*
 * ACTION_LOAD
 */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Action strings are built from getActionPrefix at class initialization, and intents such as
     * the one from createLoadIntent match them by equals.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILENAME";  // type String
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.MAX_AGE_MILLISECS"; // type long

    /*
     * ACTION_SAVE
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /*
     * ACTION_EXPAND
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * ACTION_CANCEL
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /*
     * Broadcasts
     */
    public static final String BR_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BR_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BR_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BR_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BR_ERROR = getActionPrefix() + "broadcast.ERROR";

    /*
     * Common Extras
     */
    public static final String EXTRA_STATUS = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Returns the prefix action string for this application
     */
    public static String getActionPrefix() {
        // Ends with a dot so the constants can append suffixes like action.LOAD directly.
        return "com.ixlerel.dev380605.app968673.Audioplayer_1602823867_6f9a0eb4cb.PlaylistManager.";
    }
}
