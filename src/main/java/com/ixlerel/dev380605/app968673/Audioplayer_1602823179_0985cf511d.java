/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, a seek bar and a
 * context menu for each row, and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onCreate builds the playlist in memory from resource arrays,
 * or asks the playlist manager service to load a saved copy or expand one. onStart binds both
 * services and registers local broadcast receivers, and those callbacks hand the playlist to the
 * playback service and update the seek bar, buttons and title text. CacheSyncTask runs in the
 * background and reconciles each row's cache status with the files on disk and with the service's
 * current track. onStop saves the playlist, cancels the sync, unbinds the services and unregisters
 * the receivers, so each start and stop must come as a pair.
 */
package com.ixlerel.dev380605.app968673;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own listener for row
 * selection and row context menus, which is why refreshAdapter passes this twice to the
 * TrackListAdapter constructor.
 */
public class Audioplayer_1602823179_0985cf511d extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * The same file name goes to the playlist manager for load, save and expand requests, so a
     * list saved after expanding is the one found by the next load.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audioplayer_1602823179_0985cf511d_playlist.json";

    // persistent cache
    private static final String AUDIO_CACHE_DISK_CACHE_FILENAME = "audio_cache.dat";
    /**
     * On connect, the cache service selects the shared audio cache file as its working file and
     * then merges this activity's own cache file into it, in that order.
     */
    private static final String ACTIVITY_CACHE_DISK_CACHE_FILENAME = "Audioplayer_1602823179_0985cf511d_cache.dat";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day. It is sent as the maximum age of the saved
     * playlist file when loading. onCreate sends 0 instead while a track-info dialog is showing or
     * pending.
     */
    private static final long MAX_EXPANDED_PLAYLIST_AGE = 1000L * 60L * 60L * 24L;  // age in milliseconds
    // playlist
    private static final String PLAYLIST_ASSET_FOLDER = "Audioplayer_1602823179_0985cf511d/playlist_0";

    /**
     * buildEventName lower-cases this, so the event name it returns is "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    private int swatchColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved across recreation, and the receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection callbacks and by onStop. onStart binds the cache service
     * again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous task before it starts a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated again each time dialog 2 is created. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These track-info fields are filled by fillTrackInfo or by the tag callback in
     * onPrepareDialog. onPrepareDialog reads them for dialog 2, and they are saved and restored so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable, and onCreate treats a restored non-null value as a pending track-info request.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Volatile because it is read from task callbacks. isNewTrackInfo compares uris against it,
     * and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager
     * rather than built in memory. That choice decides whether onStop saves the list and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is available, track 0 is played once by the service connection or
     * by refreshAdapter, and the flag is then cleared.
     */
    private boolean playlistNeedsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays at -1 until onCreate looks up the app-name index. The share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int playerTypeIndex = -1;
    /**
     * Both pending values carry a ringtone request across the permission dialog or the system
     * settings screen. -1 means nothing is pending, and every path that ends the request resets
     * both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These are starting values only. applyColors overwrites primaryColor when a toolbar theme or
     * an override colour is present, and it always recomputes secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingInProgress is set before bindService so a second onStart does not bind twice while
     * the connection is still pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * Share in the options menu is gated separately by shareMenuEnabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every run of the blink runnable, so the current-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on its thread. Metadata callbacks post dialog changes through it,
     * so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning none. It is played
     * once, by whichever of the service connection and refreshAdapter first finds both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the binding from onStart or playTrack completes. It syncs the controls, reconciles
     * the local and service playlists, and then handles any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder to get the service instance
            LocalBinder binder = (LocalBinder) service;
            // audioService is read through null checks everywhere below, so this callback does not
            // depend on get() returning a value.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar and title reflect the service's
            // state before the playlist is reconciled.
            refreshPlayerState();

            // check if timeblink must be started
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.State.Paused) {
                // A paused service means the user is looking at a stopped position, so the current
                // time blinks until the state changes.
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                // get service playlist
                Playlist serviceSavedPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that sameAs reports equal to ours, the
                // activity adopts the service's object together with its current index and state,
                // and points the adapter at it. If the service holds nothing, or an empty list, it
                // is given ours. A different non-empty service list is left alone.
                if (serviceSavedPlaylist != null &&
                        serviceSavedPlaylist.size() != 0) {
                    if (playlist.sameAs(serviceSavedPlaylist)) {
                        playlist = serviceSavedPlaylist;
                        audioService.retryCount = 0;
                        audioService.stopPlayback(false);
                        // refresh adapter
                        TrackListAdapter adapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceSavedPlaylist);
                        }
                    }
                } else {
                    // retryCount is reset to 0 each time the service is handed a playlist, here
                    // and everywhere below.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.stopPlayback(false);
                }

                // A pending autoplay index wins over a pending refresh: with autoPlayTrack = 2 and
                // playlistNeedsRefresh true, track 2 plays and both are cleared. Only the refresh
                // alone plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistNeedsRefresh = false;
                } else if (playlistNeedsRefresh) {
                    playTrack(0);
                    playlistNeedsRefresh = false;
                }
            }

            // update indicators
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. The sync it starts needs both this service and the playlist, so
     * whichever arrives last triggers the sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder to get the service instance
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // activate caches
            audioCacheService.selectFile(AUDIO_CACHE_DISK_CACHE_FILENAME);
            audioCacheService.loadAndMerge(ACTIVITY_CACHE_DISK_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheObserver is dropped together with the binding.
            cacheObserver = null;
        }
    };

    /**
     * The helper decides when to run this runnable. Each run flips the current-time view between
     * visible and invisible, and does nothing before that view has been looked up.
     */
    private TimeBlinkHelper timeBlinkHelper = new TimeBlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Update seek bar progress.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when it has no real position. The bar is then set to
                    // -1 and the text shows 0:00, so the display does not imply progress.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // show that audio isn't really playing
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The updater reschedules itself once a second only while the service is
                    // playing. Pausing or stopping ends the loop, and refreshPlayerState starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and the playback service.
     * The caller must set activity before execute. The Boolean result says whether any status
     * changed, so the adapter redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * both services through it.
         */
        Audioplayer_1602823179_0985cf511d activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds. The adapter is notified
            // only when the task was not cancelled and something changed.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... args) {
            // Nothing is reconciled until both the playlist and a bound cache service exist. The
            // branch below then depends on whether the playback service is also bound.
            Playlist activityPlaylist = activity.playlist;
            boolean dataChanged = false;
            // Storage and network state are read once per pass rather than once per item.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = ConnectivityUtils.isStorageReadable();
                boolean connected = ConnectivityUtils.isConnected();
                if (activity.audioService != null) {
                    // When the service is playing a different list, an empty item is used as the
                    // comparison value, so per-item checks against the service's current track
                    // cannot match.
                    boolean isCurrentPlaylistLoaded = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    dataChanged = false;
                    // isCancelled is checked on every iteration, so cancel(true) from
                    // startCacheSync or onStop ends the pass between items.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.sameAs(currentAudioItem);
                            if (activity.audioCacheService.containsFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item flagged available whose file is no longer readable is
                                // unpinned. A DOWNLOADED item not yet flagged available is pinned
                                // if its file exists, and is otherwise reset to NONE. For example,
                                // a finished download whose file was deleted goes from DOWNLOADED
                                // to NONE.
                                if (cacheItem.available) {
                                    boolean available = storageReadable &&
                                            isCacheFileReady(activity, cacheItem.cacheFile);
                                    if (!available) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = storageReadable &&
                                            isCacheFileReady(activity, cacheItem.cacheFile);
                                    if (available) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // This is the status of the cache item fetched above, and it
                                // decides what happens next.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded only while connected and only when
                                // they are downloadable and not live streams, which matches the
                                // filter the context menu uses.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylistLoaded || !isCurrentAudioItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED, so only one row
                                    // shows as active.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // set now playing item status
                            if (isCurrentPlaylistLoaded && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only file availability is reconciled. Any
                    // path that changes nothing continues before dataChanged is set.
                    int playlistCount = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An available item whose file still exists needs no change.
                                if (cacheItem.available) {
                                    boolean available = storageReadable &&
                                            isCacheFileReady(activity, cacheItem.cacheFile);
                                    if (available) {
                                        // file available, do nothing
                                        continue;
                                    }
                                    // file not available
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    // Apart from the available case above, only DOWNLOADED entries
                                    // need work here.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // other statuses, do nothing
                                        continue;
                                    }
                                    boolean available = storageReadable &&
                                            isCacheFileReady(activity, cacheItem.cacheFile);
                                    if (available) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return dataChanged;
        }

        /**
         * After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * pass never notifies the adapter.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /** Syncs the cache with the list once both are in: the playlist and the bound cache service. */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // An AsyncTask can execute only once, so each sync builds a new task. The old one is
            // cancelled first so two passes never run together.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The activity is handed over by field because the task class takes no constructor
            // arguments.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the cache file name is non-empty, and a file
     * exists at the path the service resolves. This touches the disk, and it is called both from
     * the sync task and while building the context menu.
     */
    private static boolean isCacheFileReady(Audioplayer_1602823179_0985cf511d activity,
                                            String cacheFile) {
        return activity.audioCacheService != null &&
                cacheFile != null && cacheFile.length() > 0
                && new File(activity.audioCacheService.getCacheFilePath(cacheFile)).exists();
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private static void fillTrackInfo(Audioplayer_1602823179_0985cf511d activity,
                                      AudioItem audioItem, TrackMetadata metadata) {
        // The metadata is compared by reference with TrackMetadata.empty(). With metadata, a title
        // "Radio" and a song "Tune" become "Radio", a blank line, then "Tune", and the stream
        // section lists status, listeners, peak, maximum and bitrate, one per line. The status
        // line reads online when streamStatus is non-zero.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // several lines
            String newline = System.getProperty("line.separator");
            // Without a song title, the item title is used alone.
            if (metadata.songTitle().length() > 0) {
                activity.trackInfoTitle = audioItem.title + newline + newline + metadata.songTitle();
            } else {
                activity.trackInfoTitle = audioItem.title;
            }
            // Each line comes from a formatted string resource, so both the wording and the number
            // layout live in resources.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(activity.getString(metadata.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked on this path. Only the tag callback in
        // onPrepareDialog fills them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null key. Otherwise it is true unless the key equals lastBadHtml: with
     * lastBadHtml null, "a" gives true, and with lastBadHtml "a", "a" gives false.
     */
    private boolean isNewTrackInfo(String key) {
        if (key == null) {
            return false;
        }
        if (!key.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Called from the stream metadata callback. The task and the temporary item are cleared at
     * once, so a later cancel has nothing to act on, and the dialog swap is posted to the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task also keeps the progress dialog's cancel listener from acting on a task
        // that has already finished.
        metadataTask = null; // dispose of task
        trackInfoItem = null;   // dispose of temporary item
        if (handler != null) {
            // removeDialog(3), rather than dismiss, makes the next showDialog(3) rebuild the
            // progress dialog, so onPrepareDialog starts a fresh fetch.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(Audioplayer_1602823179_0985cf511d.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Reachability of the parent screen is decided by the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * The parent screens are read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602823179_0985cf511d_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base activity calls this to set the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, restores saved state, and picks the playlist source. The playlist is
     * built here only for non-expandable lists. Otherwise it arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Needed before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602823179_0985cf511d_activity_title);

        // The stub is swapped for the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
        if (vs != null) {
            // set the local resource of the included layout
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps its own layout id.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // setup buttons
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setup recyclerview
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // setup other stuff
        if (playerTypeIndex == -1) {
            playerTypeIndex = AppInfo.getAppNameIndex(this);
        }

        boolean pendingTrackInfo;
        // pendingTrackInfo becomes true if the info dialog was showing or a fetch was in progress,
        // and it later forces a fresh playlist load with a maximum age of 0.
        if (savedState != null) {
            pendingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");

            // A restored item means the progress dialog was up when the state was saved.
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // The saved status text is written back to the title view right away.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, which means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new instance starts without a pending refresh. Playing track 0 is requested only by
        // later code that sets this flag.
        playlistNeedsRefresh = false;

        // load saved track list
        if (!Audioplayer_1602823179_0985cf511d_PlaylistManager.isLoadingOrExpanding(this)) {
            // manager not running, load saved list
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1602823179_0985cf511d_track_types,
                    R.array.Audioplayer_1602823179_0985cf511d_track_files);

            // This branch runs only when the manager is idle. Expandable lists load the saved file
            // with a one-day age limit, and the result arrives as a broadcast. Other lists are
            // built here from the four resource arrays with no disk access, and the adapter is set
            // at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, when the dialog was showing before recreation, the age is 0 instead
                // of 86,400,000 ms.
                long maxAge = !showingTrackInfo && !pendingTrackInfo ? MAX_EXPANDED_PLAYLIST_AGE : 0L;
                loadPlaylistFile(maxAge);
            } else {    // use static array, no access to disk at all
                // The builder reads its tracks from the asset folder given by
                // PLAYLIST_ASSET_FOLDER.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetFolder = PLAYLIST_ASSET_FOLDER;
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audioplayer_1602823179_0985cf511d_track_files,
                        R.array.Audioplayer_1602823179_0985cf511d_track_titles,
                        R.array.Audioplayer_1602823179_0985cf511d_track_descriptions,
                        R.array.Audioplayer_1602823179_0985cf511d_track_types);

                // Modes come from saved preferences, so a rebuilt list keeps the user's shuffle
                // and repeat choices.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = currentPlaylistMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already running, so its broadcast will deliver the playlist. The
            // expandable flag is recomputed only on a fresh start, because otherwise it was
            // restored from the saved state.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602823179_0985cf511d_track_types,
                        R.array.Audioplayer_1602823179_0985cf511d_track_files);
            }

            // A running expansion shows the spinner now. startRefreshSpinner defers it if the menu
            // is not built yet.
            if (Audioplayer_1602823179_0985cf511d_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no override, so colours come from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Resolves primary and secondary colours, then tints the controls. A value of -1 means resolve
     * from the toolbar_theme attribute, and primaryColor stays unchanged when no such theme is
     * declared. Play, pause, previous, next and the text views use primary, while the shuffle and
     * repeat indicators use secondary.
     */
    private void applyColors(int overrideToolbarColor) {
        // get the color
        if (overrideToolbarColor == -1) {
            // A resolved attribute of 0 means no toolbar theme, so the primary colour keeps its
            // current value.
            int overrideToolbarTheme = ResourcesHelper.resolveThemeAttribute(this,
                    R.attr.toolbar_theme);
            if (overrideToolbarTheme != 0) {
                Context ctx = ResourcesHelper.getThemedContext(this,
                        overrideToolbarTheme);
                primaryColor = ResourcesHelper.getPrimaryColor(ctx);
            }
        } else {
            this.primaryColor = overrideToolbarColor;
        }

        // the secondary color comes from the toolbar theme if one is declared
        this.secondaryColor = primaryColor;
        // The secondary colour defaults to primary and is taken from the theme only when one is
        // declared, with primary passed in as the helper's fallback.
        int overrideToolbarTheme = ResourcesHelper.resolveThemeAttribute(this,
                R.attr.toolbar_theme);
        if (overrideToolbarTheme != 0) {
            Context ctx = ResourcesHelper.getThemedContext(this,
                    overrideToolbarTheme);
            secondaryColor = ResourcesHelper.getSecondaryColor(ctx,
                    primaryColor);
        }

        // Each view is null-checked, so a controls layout without some of these ids still works.
        ImageView btn;
        btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none was extracted, so the control background is left alone. Colours
     * are reapplied either way, using the override the toolbar supplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overrideToolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        // updateShuffleIcon and updateRepeatIcon read primaryColor and secondaryColor, so the
        // colours recomputed here apply from the next icon update.
        applyColors(overrideToolbarColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Handles playback broadcasts from the service. Every broadcast is ignored unless this
     * activity's playlist is the one the service holds, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This guard also covers error and position broadcasts.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlerel.dev380605.app968673.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev380605.app968673.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send an
                // exact AudioService.State name.
                AudioService.State state = AudioService.State.valueOf(sState);
                switch (state) {
                    // On Stopped, the seek bar resets and the play button shows. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        resetSeekBar(Audioplayer_1602823179_0985cf511d.this);
                        setPlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // On Playing, refreshPlayerState reloads duration, position and title, and
                    // restarts the once-a-second updater.
                    case Playing:
                        refreshPlayerState();
                        setPlayButtons(true);
                        stopTimeBlink();
                        break;
                    // On Preparing, the new track's title shows and the time resets to 0:00 before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Paused, the play button shows and the time blinks until the next state
                    // change.
                    case Paused:
                        setPlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // After any state change the whole list redraws, so row status indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev380605.app968673.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar and the text without waiting for
                // the updater.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev380605.app968673.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev380605.app968673.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // replaced by a blank title unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.ixlerel.dev380605.app968673.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev380605.app968673.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no handling here. An ERROR message replaces the title, and
                // an error without a message changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev380605.app968673.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev380605.app968673.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev380605.app968673.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results and the cache LOADED broadcast. Loaded and expanded lists
     * replace the local playlist and are pushed to the service if it was following this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // needsPlaylistChange is computed before the replacement: true when the service has no
            // playlist or holds one that sameAs matches the old local list.
            if ("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // set new track list
                boolean needsPlaylistChange = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));
                // The modes are read before the replacement, so the user's saved shuffle and
                // repeat settings carry over to the new list.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistMode playlistMode = currentPlaylistMode();

                // The loaded list is handed over through the manager's static holder rather than
                // the intent.
                Playlist loadedPlaylistFile = Audioplayer_1602823179_0985cf511d_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylistFile != null) {
                    // The new list must be in place before mergeRemotePlaylist runs, because that
                    // method compares the service's list with activity.playlist.
                    playlist = loadedPlaylistFile;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The cache sync restarts against the new list, because its rows may differ
                    // from the old ones.
                    mergeRemotePlaylist(Audioplayer_1602823179_0985cf511d.this, playlist);
                    refreshAdapter();
                    startCacheSync();

                    updateModeIcons();

                    // save new track list
                    savePlaylistFile();

                    // Before this step, the merged list was written back through the manager. The
                    // service switches to the new list only if it was following this activity's
                    // previous list.
                    if (needsPlaylistChange) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refresh controls
                    refreshPlayerState();

                    // check if timeblink must be started
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt by expanding it.
                expandPlaylist();   // track list cached file not found
            } else if ("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // track list saved, do nothing
            } else if ("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // set new track list
                boolean needsPlaylistChange = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));
                // Same flow as PLAYLIST_LOADED, except nothing is saved here, because the expand
                // request already asked the manager to save after expanding. The spinner stops
                // even when no list came back.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistMode playlistMode = currentPlaylistMode();

                Playlist loadedPlaylistFile = Audioplayer_1602823179_0985cf511d_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current list and the service untouched.
                if (loadedPlaylistFile != null) {
                    playlist = loadedPlaylistFile;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergeRemotePlaylist(Audioplayer_1602823179_0985cf511d.this, playlist);
                    refreshAdapter();
                    startCacheSync();

                    updateModeIcons();

                    // This uses the flag computed before the local list was replaced.
                    if (needsPlaylistChange) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev380605.app968673.AudioCache.broadcast.LOADED".equals(action)) {
                // the cache's entries are in
                startCacheSync();
            } else if ("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.ERROR".equals(action)) {
                // track list not loaded or expanded
                String sLoadStatus = intent.getStringExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a LoadStatus constant. Only an
                // expansion error stops the spinner, while loading and saving errors are left as
                // they are.
                if (sLoadStatus != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(sLoadStatus);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // An expansion error ends the spinner started by expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with a base list built from the asset folder and the current modes, then
     * asks it to expand that list from the four resource arrays and save the result. The outcome
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audioplayer_1602823179_0985cf511d_PlaylistManager.class);
        // The seed list is built with the same folder and modes as the in-memory list that
        // onCreate builds.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetFolder = PLAYLIST_ASSET_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = currentPlaylistMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();

        // The seed must be stored before startService, because the manager reads the static
        // current playlist when it handles the intent.
        Audioplayer_1602823179_0985cf511d_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in the intent, and the manager reads the arrays itself.
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602823179_0985cf511d_track_files);
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602823179_0985cf511d_track_titles);
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602823179_0985cf511d_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602823179_0985cf511d_track_types);
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylistFile.
        expandIntent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        startRefreshSpinner();
    }

    /**
     * Binds both services and registers the three receivers. onStop undoes each step, so they are
     * set up again on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to our service
        if (!serviceBound && !bindingInProgress) {
            // The flag is set before the bind call, so an onStart that runs again before the
            // connection arrives does not bind a second time.
            bindingInProgress = true;
            Intent intent = new Intent("com.ixlerel.dev380605.app968673.audio.action.START", null,
                    Audioplayer_1602823179_0985cf511d.this, AudioService.class);
            // Player type 0 is sent with the start intent, and the same value is sent with play
            // requests.
            intent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service binds on every start where it is not already bound. Its connection
        // callback then starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.ixlerel.dev380605.app968673.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // register broadcast receivers
        if (this.audioServiceReceiver == null) {
            // The receivers are created only when the field is null, and onStop nulls each one
            // after unregistering it, so each start registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev380605.app968673.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev380605.app968673.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev380605.app968673.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev380605.app968673.broadcast.ERROR");
            // Every filter adds CATEGORY_DEFAULT, so broadcasts must match that category as well
            // as the action.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService are delivered to this receiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev380605.app968673.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The cache service's LOADED action is routed to the playlist receiver, so a finished
            // cache load starts a sync.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.broadcast.ERROR");
            // This is the LOADED action that PlaylistManagerReceiver turns into a cache sync.
            filter.addAction("com.ixlerel.dev380605.app968673.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If the service was never connected, audioService is null and the controls show the
        // no-track state until the connection arrives.
        refreshPlayerState();
    }

    /**
     * Runs only for expandable lists, when returning from the background. If the manager reports
     * EXPANDED, the list is expanded again. If it reports SAVED, the saved file is reloaded with
     * the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Content ads refresh only for expandable lists.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Status values other than EXPANDED and SAVED leave the current list as it is.
            LoadStatus pmStatus = Audioplayer_1602823179_0985cf511d_PlaylistManager.readStatus(this);
            if (pmStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // The reloaded list arrives later through PLAYLIST_LOADED.
            if (pmStatus == LoadStatus.SAVED) {
                // reload track list from file
                loadPlaylistFile(MAX_EXPANDED_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list scroll position is saved on every pause, and refreshAdapter restores it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Writes the first fully visible row to this activity's preferences.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse, and saves an expandable list first unless the manager is already
     * saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second save request during one it
        // is already handling.
        if (playlistExpandable && !Audioplayer_1602823179_0985cf511d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled so it stops between items, and its onPostExecute is then
        // skipped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that has not connected yet must still be unbound, because bindService
        // registered the connection as soon as it was called.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // cacheBound is cleared here because unbinding does not call onServiceDisconnected.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled after unregistering, so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // titleView and seekBar are dropped, so setTrackTitle and refreshPlayerState look them up
        // again after a restart.
        titleView = null;
        seekBar = null;

        // Without the spinner stop, the refresh item would keep spinning across a stop and start.
        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch and drops the service reference, because onStop only cleared
     * serviceBound.
     */
    @Override
    public void onDestroy() {
        // cancel(true) on the task makes AsyncTask skip onPostExecute.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Records that a configuration change is retaining this instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The fetched item is stored only while a fetch is in progress. Its presence later marks a
        // pending track-info request.
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under the key "LastBad7Html", which is the key onCreate reads back.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info text is saved even when no dialog shows, so a restored dialog can be prepared
        // without fetching again.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request and the menu flags are saved, so the menu rebuilt after recreation
        // matches.
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Creates the adapter once, and on later calls only swaps its playlist. It then restores the
     * list scroll position and, when the service is bound, handles a pending autoplay or refresh.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            // On the first call the adapter is created with this activity as its selection and
            // context-menu listener.
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this,
                        this,
                        this, playlist, R.layout.audio_list_row_audioplayer_1602823179_0985cf511d);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved first visible row is scrolled to each time the list is set.
            restoreListPosition();

            // Without a playlist and a service, a pending autoplay stays pending for the service
            // connection.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // The condition reads isStopped() || (isPaused() && !playlistSameAsPlayer). A
                    // stopped service plays the requested track, and a paused service plays it
                    // only if it holds another list. The index is cleared either way.
                    boolean playlistSameAsPlayer = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() &&
                            !playlistSameAsPlayer) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!playlistNeedsRefresh) {
                    return;
                } else {
                    boolean playlistSameAsPlayer = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() &&
                            !playlistSameAsPlayer) {
                        playTrack(0);
                    }
                }
                // Both pending cases end here with the refresh flag cleared.
                playlistNeedsRefresh = false;
            }
        }
    }

    /**
     * Called by the adapter when a row is tapped. A negative index, such as an unbound row, is
     * ignored.
     */
    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes are ignored here.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current in the local list. If the adapter has that row and the service is known,
     * the service receives the list, stops, and gets a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves even when no service is known.
            playlist.setCurrentIndex(index);
        }

        // The adapter is read from the recycler without checking the recycler for null.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        // Without a row or a service, only the local index changed.
        if (selectedItem != null && audioService != null) {
            // load the new playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // stop the currently playing item
            audioService.stopPlayback(false);
            // The play intent goes through startService, so the service keeps running after this
            // activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1602823179_0985cf511d.this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev380605.app968673.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped, so the next setTrackTitle looks the view up again.
            titleView = null;
            // If the service is not bound, the same intent is used to bind it, and the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file, which is separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.ixlerel.dev380605.app968673.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, and persists the
     * mode name. msg is shown as a toast only when non-empty, so menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // commit writes synchronously, so currentRepeatMode sees the new value at once.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the shuffle mode to both lists and persists it. Switching to SHUFFLE reshuffles the
     * local list, and the service's list is reshuffled only when isSameList reports it is not the
     * local list, or when there is no local list.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Any change to SHUFFLE reshuffles the local list.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy gets the mode too, so the next advance follows it.
        Playlist remotePlaylist = null;
        if (audioService != null) {
            remotePlaylist = audioService.getPlaylist();
        }
        if (remotePlaylist != null) {
            remotePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when it is not the local list, or when there
                // is no local list.
                if (playlist != null ? !remotePlaylist.isSameList(playlist) : true) {
                    remotePlaylist.shuffle();
                }
            }
        }
        // The icon tint shows the new mode.
        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference decides the mode whenever prefs() returns an object, because
     * savedRepeatMode falls back to OFF when nothing is stored. The playlist and the service are
     * consulted only when prefs() returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // The stored mode is tried first.
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored fallback, so a first run
     * reads as not shuffled.
     */
    private Playlist.PlaylistMode currentPlaylistMode() {
        Playlist.PlaylistMode mode = savedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name, so only setRepeatMode should
     * write REPEAT_MODE.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(sMode);
        }
        return mode;
    }

    /**
     * valueOf throws on a stored name that is not a PlaylistMode constant, just as in
     * savedRepeatMode.
     */
    private Playlist.PlaylistMode savedPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(sMode);
        }
        return mode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 on first use.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int currentItemViewIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentItemViewIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist state and current index when a list
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is stored.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist state and current index are stored next to the scroll row.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu. Share stays only when shareMenuEnabled is set, and refresh only when
     * needRefreshAction is set. A spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share menu
        if (shareMenuEnabled) {
            // Share is pinned to the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh action
        if (needRefreshAction) {
            // Keeping the item lets startRefreshSpinner and stopRefreshSpinner expand and collapse
            // its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested earlier starts now that the refresh item exists.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Nulling the item makes later spinner requests record startProgressWhenReady instead
            // of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the extra arguments it takes.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                // Any mode other than SEQUENTIAL checks shuffle on.
                item = subItem.findItem(currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode playlistRepeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Modes outside the three cases leave repeat off checked.
                switch (playlistRepeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                item = subItem.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow menu actions. Repeat choices count as handled only when a
     * playlist exists. Shuffle choices return whatever the base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when there is none or the index is
            // invalid.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The position is saved before expanding, so the list returns to the same row when the
            // new list is set.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stopping goes through an intent to the service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text: "listening to" plus the now-playing title, with the uri appended for
            // remote items. With nothing loaded, the local current item is described. If that
            // still yields nothing, the app name fills the template.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    // The uri is appended only for remote items, with a space after any title.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += playingItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track loaded but the local list has a current
                    // index.
                    msg = describeItem(playlist.getCurrentItem());
                }
                // The app name fills the template only when no other text was found.
                if (msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, playerTypeIndex);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat choices need a playlist, and without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle choices leave handled false, so the base class result is returned.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
        }
        // Unhandled items are passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds a list that sameAs matches ours. Prev and
     * next, seeking, the receivers and the button state all depend on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row index: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13
     * cancel, 19 delete, 14 play, 15 resume, 16 pause, 17 stop, 18 restart. onContextItemSelected
     * decodes the same pairs.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {

        // An invalid index gets no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, while notification and alarm sounds
            // do not.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // cache and player entries, each only where its handler acts on this row
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                // Without a bound cache service, an empty cache item stands in. It is neither
                // downloading nor available, so both download entries are offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
                // Queued or downloading rows offer only cancel.
                boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
                // Available requires the file to exist as well as the flag.
                boolean downloaded = cacheItem.available && isCacheFileReady(this, cacheItem.cacheFile);
                if (downloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (!downloaded) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                } else {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Playback entries need a known service.
            if (selectedItem != null && audioService != null) {
                // A row counts as current only if the service holds this list, the row is its
                // current index, and playback is not stopped. A paused current row offers resume
                // (15), and any other row offers play (14).
                boolean current = isPlaylistActive() && playlist.isCurrent(index) && !audioService.isStopped();
                menu.add(current && audioService.isPaused() ? 15 : 14, index, 0,
                        current && audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                // Pause is offered only while the current row plays.
                if (current && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop and restart are offered only for the current row.
                if (current) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Decodes the group and row pairs added in onCreateItemContextMenu. Unknown groups and an item
     * id of -1 go to the base class, and every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog. onPrepareDialog then starts the
        // matching metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // This must run on the main thread.
                    showDialog(3); // requires us to be invoked from the main thread
                }
            }
        } else if (groupId == 1) {
            // Ringtone, notification and alarm requests each need write-settings access first.
            // Without it, the user is sent to the system screen and the request resumes in
            // onActivityResult.
            if (ringtoneEnabled) {
                // On Android M and later, writing system sound settings needs the write-settings
                // grant.
                if (canWriteSettings()) {
                    requestRingtone(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
        } else if (groupId == 2) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtone(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
        } else if (groupId == 3) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtone(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
        } else if (groupId == 4) {
            // Shares the row's description. If there is no item or no playlist, a toast explains
            // instead.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String msg = describeItem(audioItem);
                        if (msg.length() == 0) {
                            String appName = AppInfo.getAppName(this, playerTypeIndex);
                            msg = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == 11) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // play

                    int requestCode = RequestCodes.next();
                    // Download then play: the play request is wrapped in a PendingIntent that the
                    // cache service fires when the download finishes. It carries the row index,
                    // the playlist id, the manager's action prefix, the title, and a second
                    // PendingIntent that reloads the saved playlist.
                    String title = audioItem.title;

                    // This play intent targets AudioService directly, because the bound service
                    // may not be known here.
                    Intent playIntent = new Intent("com.ixlerel.dev380605.app968673.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1602823179_0985cf511d_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.TITLE", title);
                    }
                    // The load intent lets the playback side reload the saved playlist file.
                    Intent loadIntent = Audioplayer_1602823179_0985cf511d_PlaylistManager
                            .createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                    playIntent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));
                    // Each PendingIntent gets its own code from RequestCodes.next, so the two are
                    // kept as separate PendingIntents.
                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                    // If no PendingIntent could be built, a toast reports that the audio service
                    // could not start.
                    if (pendingIntent != null) {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes by intent with AUTOPLAY set, which starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // start the download service first
                            Intent cacheIntent =
                                    new Intent("com.ixlerel.dev380605.app968673.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == 12) {
            // Plain download, with the same filter as download and play and no autoplay.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // A bound service downloads directly, otherwise a DOWNLOAD intent carries the
                    // uri.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        // start the download service
                        Intent cacheIntent =
                                new Intent("com.ixlerel.dev380605.app968673.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
        } else if (groupId == 13) {
            // Cancelling needs the bound cache service, and without one nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (groupId == 14) {
            // Play and resume both go through playTrack, which restarts from the service's play
            // action for that index.
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        } else if (groupId == 15) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        } else if (groupId == 16) {
            // Pause applies only to the current row of the active list. Playback is stopped
            // through the bound service before the pause intent is sent.
            if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                // retryCount is reset before stopPlayback, matching the other stop paths.
                audioService.retryCount = 0;
                audioService.stopPlayback(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == 17) {
            if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                audioService.retryCount = 0;
                audioService.stopPlayback(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == 18) {
            // Restart: for the current row, playback stops, seeks to 0 and clears the saved
            // progress. For any other row only the saved progress is cleared, and that needs the
            // cache service.
            if (audioService != null && playlist != null) {
                boolean acting = false;
                // Seeking applies only when the row is the one the service is playing.
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.retryCount = 0;
                    audioService.stopPlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    acting = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    acting = true;
                }
                // The list redraws only if something was reset.
                if (acting) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == 19) {
            // A bound service deletes directly, otherwise a DELETE intent carries the uri.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // The bound service deletes directly.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        // start the delete action of the cache service
                        Intent cacheIntent =
                                new Intent("com.ixlerel.dev380605.app968673.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev380605.app968673.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
        } else {
            // Unknown groups go to the base class.
            return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, even when its action did nothing.
        return true;
    }

    /**
     * Records the request, then makes sure storage write permission is granted. The request code
     * sent to the system is the ringtone type, 1, 2 or 3, so onRequestPermissionsResult knows
     * which sound to set. With the permission already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Storage write permission is checked before the sound is set.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain, a confirm dialog comes first. OK requests the
            // permission, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1602823179_0985cf511d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale, the permission is requested directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending request is cleared once handled.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button id. Back-press
     * cancellation goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 come from requestRingtone. A granted result sets the sound for the
     * pending row, and other codes go to the base class. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied permission does nothing here.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other codes are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // Cleared in every case, so a later settings result cannot replay this request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to open the write-settings screen for this package.
     * onActivityResult then checks request code 50 and retries.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system settings screen for this package is opened.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev380605.app968673"));
                                // Request code 50 marks the return from this screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings grant did not exist, so this is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows fetch progress. Both are managed dialogs,
     * so onPrepareDialog runs on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is inflated fresh when created, which replaces trackInfoView.
            case 2:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog for the fetch.
            case 3: {
                // It has no fixed duration, because the fetch time is unknown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // creates a new dialog and fetches again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancellation by the user
                        if (metadataTask != null) {
                            // The task is cancelled before the dialog is removed.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, rule and text hide together, so an empty field leaves no gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist section shows only when there is artist text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post, after layout, because scrollTo
                        // before layout has no content height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so the method returns here.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                // Nothing else to prepare for dialog 2.
                return;
            }
        } else if (id == 3) {
            // Dialog 3 fetch: live streams read stream metadata, assets read tags from the asset
            // file, and other items read tags from their uri. With no item, the progress dialog is
            // removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams get stream metadata rather than file tags.
                if (item.trackType.isLiveStream()) {
                    // A fetch runs only when isNewTrackInfo accepts the uri. Otherwise the info
                    // shows at once with empty metadata.
                    if (isNewTrackInfo(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        // The task is kept so cancel and onDestroy can stop it.
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // Without a fetch, the info shows at once with empty metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-stream items read file tags.
                this.trackInfoItem = item;
                // The tag callback replaces the progress dialog with dialog 2 and fills each
                // field, using an empty string for any tag that is absent.
                TrackTagsCallback callback = new TrackTagsCallback() {
                    @Override
                    public void onTagsLoaded(TrackTags tags) {
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                        trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                        trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset items are read through a file descriptor from the assets.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String assetFolder = playlist.assetFolder;
                        // The folder and uri are joined with a slash: folder "music" and uri
                        // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri alone.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, filled from the
                        // item alone.
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        // The dialog swap is posted to the handler.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(Audioplayer_1602823179_0985cf511d.this, item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items are read from their uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                metadataTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed in a post.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it restarts at the storage-permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 marks the return from the settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set for the retry to run.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports false only when the TelephonyManager reports no phone type. Without a
     * TelephonyManager it reports true.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as phone capable.
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks storage, the playlist, the row, and whether the track can serve as this sound, then
     * hands the item, the asset folder and the type to SetRingtoneService. Each failure shows a
     * toast naming the sound type.
     */
    private void setRingtone(int index, int type) {
        // External storage must be mounted.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot be set. A ringtone also needs a phone radio, while
                    // notification and alarm sounds do not.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Audioplayer_1602823179_0985cf511d.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audioplayer_1602823179_0985cf511d.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service takes the item itself, the asset folder used to locate asset
                    // files, and the type.
                    Intent startSetRingtoneIntent = new Intent(Audioplayer_1602823179_0985cf511d.this,
                            SetRingtoneService.class);
                    startSetRingtoneIntent.putExtra("com.ixlerel.dev380605.app968673.SetRingtoneService.AUDIO_ITEM", audioItem);
                    startSetRingtoneIntent.putExtra("com.ixlerel.dev380605.app968673.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetFolder);
                    startSetRingtoneIntent.putExtra("com.ixlerel.dev380605.app968673.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(startSetRingtoneIntent);
                } else {
                    Toast.makeText(Audioplayer_1602823179_0985cf511d.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audioplayer_1602823179_0985cf511d.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audioplayer_1602823179_0985cf511d.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, and throws for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Callers pass only the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * True only when external storage is in the mounted state.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text "listening to ..." for an item. Title "T" with album "A" and year "Y"
     * gives "T (A, Y)". With only an artist "B" it gives "T (B)". Remote items get " " plus the
     * uri. Without a title, the uri alone is used, or an empty string if there is no uri.
     */
    private String describeItem(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Album, artist and year count only when non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasPart = hasAlbum || hasArtist || hasYear;
                // Parts are joined with ", " in album, artist, year order.
                if (hasPart) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                // The uri is appended only for remote items.
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) msg += " ";
                    msg += audioItem.uri;
                }
            } else {
                // Without a title, the uri is used alone, or an empty string if there is none.
                msg = audioItem.uri;
                if (msg == null || msg.length() <= 0) {
                    msg = "";
                }
            }
        }
        // The result is always wrapped in the listening_to template.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Handles the control buttons. Play hands the local list to the service and plays its current
     * index. Prev and next go through the service while the list is active, and otherwise only
     * move the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always hands the local list to the service first, so the service plays this
            // screen's list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev380605.app968673.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlerel.dev380605.app968673.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next are sent to the service only while it holds this list.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                    startService(intent);
                } else {    // select previous if no playlist
                    // While inactive, the buttons move only the local selection, and the list
                    // redraws.
                    if (playlist != null) {
                        playlist.previous();
                        // refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1602823179_0985cf511d.this, audioService.getClass());
                    startService(intent);
                } else {    // select next if no playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        // refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toast confirms each shuffle toggle.
                Playlist.PlaylistMode shuffleMode =
                        currentPlaylistMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        currentRepeatMode();
                // Each tap moves to the next repeat mode and shows a toast naming it.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Static, so other code can reset the bar through an activity reference. The seek bar is
     * looked up if needed, and both the bar and the time return to zero.
     */
    static void resetSeekBar(Audioplayer_1602823179_0985cf511d activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Hands the freshly loaded playlist to the service while keeping the service's current track.
     * It does nothing when no service is bound or the loaded playlist is null.
     */
    private static void mergeRemotePlaylist(Audioplayer_1602823179_0985cf511d activity, Playlist loadedPlaylist) {
        // When the service already holds a list, the service's current track is carried into the
        // loaded list where it can be found.
        if (activity.audioService != null && loadedPlaylist != null) {
            Playlist remotePlaylist = activity.audioService.getPlaylist();
            if (remotePlaylist != null) {
                // Playlist.prepare is called before any comparison.
                Playlist.prepare();
                // Callers have already stored the loaded list in activity.playlist, so this test
                // is against the loaded list. When isEqualTo holds, no index matching is needed.
                if (!remotePlaylist.isEqualTo(activity.playlist)) {
                    // A service list that is neither equal to nor sameAs the loaded one belongs
                    // elsewhere. The method returns before setPlaylist, so the service keeps its
                    // own list.
                    if (!remotePlaylist.sameAs(loadedPlaylist)) {
                        return;
                    }

                    // Starts from the service's own current index.
                    int currentTrackIndex = remotePlaylist.getCurrentIndex();
                    // If the remote index does not point at the service's current item in the new
                    // list, the item is looked up there, first by item and then by uri. -1 means
                    // no match, and the index is then left unchanged.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.same(loadedPlaylist.getItem(currentTrackIndex),
                                    activity.audioService.getCurrentItem())) {
                        // tracks are not coordinated, find a match in the local playlist
                        AudioItem remoteCurrentItem = activity.audioService.getCurrentItem();
                        if (remoteCurrentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(remoteCurrentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOf(remoteCurrentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the loaded list's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list takes the service's playback state.
                loadedPlaylist.state = activity.audioService.getState();
            }
            // Reached with a null service list or after any merge, so the service holds the loaded
            // list from here on.
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.retryCount = 0;
        }
    }

    /**
     * Both icons are refreshed from the current modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentPlaylistMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * recorded so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            // The recorded request is cleared once the spinner starts.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists. The recorded request is cleared either way,
     * so the spinner cannot start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title, play buttons and list from the service. If the service is
     * absent or holds another list, it resets everything to the no-track state.
     */
    private void refreshPlayerState() {
        // The seek bar is looked up again on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the service is absent or holds another list, everything resets to the no-track
            // state.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // ensure seek-bar is showing properly
            seekBar.setEnabled(true);
            // Only a loaded track gives a meaningful duration and position.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown or it reads no_track, so an error
                // or status text stays.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means no position, and the time then shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // The once-a-second updater is started only while playing.
                if (audioService.isPlaying()) {
                    // playing
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Dragging the bar seeks only while the list is active, but the time text follows the
            // drag whenever the service is known.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user seek, not progress set in code.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
            );
            // The play and pause buttons are set from the service's playing state.
            setPlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the saved file if it is younger than maxAgeMillis. The
     * result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers an expansion), or
     * ERROR.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // ask service to load new track list
        Intent intent =
                new Intent(
                        "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.LOAD", null,
                        this,
                        Audioplayer_1602823179_0985cf511d_PlaylistManager.class);
        // The same file name as save and expand.
        intent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        // The age limit in milliseconds.
        intent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current list to the manager through its static holder, then asks it to save under
     * the default file name. The result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        // ask service to save new track list
        Intent intent =
                new Intent(
                        "com.ixlerel.dev380605.app968673.Audioplayer_1602823179_0985cf511d.PlaylistManager.action.SAVE", null,
                        this,
                        Audioplayer_1602823179_0985cf511d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev380605.app968673.PlaylistManager.extra.FILENAME",
                DEFAULT_PLAYLIST_FILENAME);
        // hand the current playlist to the manager before saving
        Audioplayer_1602823179_0985cf511d_PlaylistManager.setCurrentPlaylist(playlist);
        // Started after the static holder is set.
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * list is active.
     */
    private void setPlayButtons(final boolean isPlaying) {
        // Shadows the static enabled field, and is used only for the button state.
        boolean enabled = isPlaying && isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (enabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the shuffle icon tinted secondary. SHUFFLE changes only the
     * tint to primary and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes in shuffle mode.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat icon tinted secondary. ONE_TRACK uses the repeat-one
     * icon, and ALL_TRACKS uses the repeat icon, both tinted primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one icon is used for ONE_TRACK.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so the tint that remains is
                // primaryColor in SRC_IN mode.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ResourcesHelper.getColor(this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is created on first use and reused for every message. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text, and setText fills it for each message.
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the view once, caches it, and writes the text only if the view exists.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup. The blink helper and stopTimeBlink use this cached view.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the no_track
     * comparisons see it even when the view is absent.
     */
    private void setTrackTitle(String title) {
        // Saved even when the view is not found.
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Starts the blink on pause, through the helper.
     */
    private void startTimeBlink() {
        if (timeBlinkHelper != null) {
            timeBlinkHelper.start();
        }
    }

    /**
     * The blink stops only once the time view is known, and that view is then made visible so it
     * does not stay hidden mid-cycle.
     */
    private void stopTimeBlink() {
        if (timeBlinkHelper != null) {
            // Without a known view there is nothing to restore.
            if (currentTimeView != null) {
                timeBlinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
