/*
 * Shows a playlist of tracks and, when a track is tapped, a dialog with what can be read about it.
 * On create it registers for the playlist manager's local broadcasts and starts a load of the
 * saved playlist file. A not-loaded reply makes it build an empty playlist and ask the manager to
 * expand and save one from the track arrays, and a loaded or expanded reply for the matching id is
 * handed to the list adapter. A tap shows progress dialog 3 and starts a metadata read chosen by
 * track type; each result path fills the shared info fields and shows dialog 2, whose text
 * infoText builds from them.
 */
package com.ixlerel.dev380605.app968673;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * Second player screen: lists its sample playlist, obtained through its playlist manager, and
 * shows a track's info when it is tapped.
 */
public class Audioplayer_1602823867_6f9a0eb4cb extends AndromoActivity implements TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * The same file name goes to the load request and to the expand request that saves, so a
     * playlist saved after expanding is the one later loads find.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1602823867_6f9a0eb4cb_playlist.json";
    /**
     * Becomes the built playlist's asset folder; asset tracks are then opened at this folder plus
     * "/" plus the track's uri.
     */
    private static final String PLAYLIST_ASSET_FOLDER = "Audioplayer_1602823179_0985cf511d/playlist_0";
    /**
     * Prefix for the extra names put on the expand intent, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.";

    /**
     * Message kept by StreamMetadataListener.onStatus during the current stream read; cleared on
     * each tap, and used as the dialog comment when the stream returns the shared empty metadata.
     */
    String lastStreamMessage;
    /**
     * The info fields are written by showStreamInfo and the two info callbacks just before dialog
     * 2 is shown, and read by infoText, so only one track's info is held at a time.
     */
    String infoUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoName;
    /**
     * Set when new info is ready and cleared by the dialog's OK button; onPrepareDialog rewrites
     * the message only while it is set.
     */
    boolean infoDialogRequested;
    /**
     * The running metadata read, or null; kept so that cancelling the progress dialog or
     * destroying the screen can cancel it, and set to null by each path that ends the read.
     */
    private MetadataTask metadataTask;
    /**
     * Null until a loaded or expanded broadcast is accepted, and onTrackSelected ignores taps
     * while it is null.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Created with the activity, so it posts to the main thread; runs the plain info dialog and
     * the error toast after onTrackSelected has returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist: one is built and expanded, and its expanded broadcast later
                // comes back to this receiver.
                expandPlaylist();
            } else if (Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loaded = Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is static and shared, so a broadcast is taken
                // only when its playlist id matches that playlist's id; otherwise the list stays
                // as it was.
                if (loaded != null && loaded.id.equals(intent.getStringExtra(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.EXTRA_PLAYLIST_ID))) {
                    playlist = loaded;
                    ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            } else if (Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_ERROR.equals(action)) {
                String status = intent.getStringExtra(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.EXTRA_STATUS);
                // Only load and expand errors are reported; an error with any other status shows
                // nothing.
                if (LoadStatus.ERROR_EXPANDING.name().equals(status) || LoadStatus.ERROR_LOADING.name().equals(status)) {
                    Toast.makeText(Audioplayer_1602823867_6f9a0eb4cb.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.ParentHelper().isReachable(this, "material");
    }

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
        return getString(R.string.Audioplayer_1602823867_6f9a0eb4cb_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audioplayer_1602823867_6f9a0eb4cb_activity_title);
        // this screen plays nothing, so the player controls stay out
        findViewById(R.id.music_controls).setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist and is filled by setPlaylist when the receiver
        // accepts one; this activity is passed as context and as both listeners.
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, null,
                R.layout.audio_list_row_audioplayer_1602823179_0985cf511d));
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The receiver is registered before the load service is started, so a reply sent as soon
        // as the load ends has a receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.BR_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        startService(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onDestroy() {
        // Unregistering and cancelling the read keep broadcasts and task results from reaching a
        // destroyed screen.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    /** The saved playlist was not found: build it from the arrays, expanding its feed, and save it. */
    private void expandPlaylist() {
        // No tracks are added to the builder, so build gives an empty playlist whose id is this
        // class name and whose title is the screen title; it is the manager's current playlist
        // while the service expands the arrays.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetFolder = PLAYLIST_ASSET_FOLDER;
        builder.activityClassName = getClass().getName();
        Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.class);
        // Resource ids are sent rather than the arrays, and the service is asked to save the
        // result under the same file name that loads use.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602823867_6f9a0eb4cb_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602823867_6f9a0eb4cb_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602823867_6f9a0eb4cb_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602823867_6f9a0eb4cb_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int index) {
        // getItem returns null for an index outside the list, so a stale index and a missing
        // playlist both end here without a dialog.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The progress dialog goes up first; every result path, the error toast included, removes
        // dialog 3.
        showDialog(3);
        lastStreamMessage = null;
        try {
            // Live streams read the stream's status, asset and remote files read their tags, and
            // any other track gets a dialog with just its name and uri.
            if (item.trackType.isLiveStream()) {
                StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataListener(this, item));
                metadataTask = task;
                task.execute(item.uri);
            } else if (item.isAsset() || item.isRemote()) {
                final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
                TrackTagsCallback tagsCallback = new TrackTagsCallback() {
                    @Override
                    public void onTagsLoaded(TrackTags tags) {
                        // Missing tags give null info, which the callback turns into empty title,
                        // artist and album.
                        callback.onTrackInfo(tags != null ? toTrackInfo(item, tags) : null);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(tagsCallback);
                    metadataTask = task;
                    // openFd throws IOException when the asset is absent, which the catch below
                    // turns into the error toast.
                    task.execute(getAssets().openFd(playlist.assetFolder + "/" + item.uri));
                } else {
                    StreamMetadataTask task = new StreamMetadataTask(tagsCallback);
                    metadataTask = task;
                    task.execute(item.uri);
                }
            } else {
                handler.post(new PlainTrackInfoDialog(this, item));
            }
        } catch (IOException | RuntimeException e) {
            metadataTask = null;
            handler.post(new TrackInfoErrorToast(this));
        }
    }

    /**
     * The title comes from the playlist item, not the tags; only artist and album are taken from
     * the tags, so the year read by MetadataTask.readTags is not shown.
     */
    private static TrackInfo toTrackInfo(AudioItem item, TrackTags tags) {
        TrackInfo info = new TrackInfo();
        info.title = item.title;
        info.artist = tags.artist;
        info.album = tags.album;
        return info;
    }

    /**
     * Left empty: long-pressing a track adds no menu items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
    }

    /** A live stream's status page read: show what it says. */
    static void showStreamInfo(Audioplayer_1602823867_6f9a0eb4cb owner, AudioItem item, TrackMetadata metadata) {
        owner.removeDialog(3);
        clearMetadataTask(owner);
        owner.infoUrl = item.uri;
        owner.infoTitle = metadata.songTitle();
        owner.infoArtist = "";
        owner.infoAlbum = "";
        // The comparison is by reference against the shared empty instance. Example: a stream with
        // no status data yields TrackMetadata.empty(), so the comment becomes the message kept by
        // onStatus, or "" after blankMissingInfo when none came.
        owner.infoComment = metadata != TrackMetadata.empty()
                ? owner.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + "\n" + owner.getString(R.string.metadata_bitrate, metadata.bitrate)
                : owner.lastStreamMessage;
        owner.infoName = item.title;
        blankMissingInfo(owner);
        owner.infoDialogRequested = true;
        // Dropping the old dialog makes showDialog(2) call onCreateDialog again, so the message is
        // built from the fields just set.
        dropInfoDialog(owner);
        owner.showDialog(2);
    }

    /** The read is over: the task is dropped. */
    static void clearMetadataTask(Audioplayer_1602823867_6f9a0eb4cb owner) {
        owner.metadataTask = null;
    }

    /** Fields with nothing read become empty, so the dialog leaves them out. */
    static void blankMissingInfo(Audioplayer_1602823867_6f9a0eb4cb owner) {
        // infoName and infoUrl are left as they are; infoText skips them anyway when null or
        // empty.
        owner.infoTitle = owner.infoTitle != null ? owner.infoTitle : "";
        owner.infoArtist = owner.infoArtist != null ? owner.infoArtist : "";
        owner.infoAlbum = owner.infoAlbum != null ? owner.infoAlbum : "";
        owner.infoComment = owner.infoComment != null ? owner.infoComment : "";
    }

    /** An info dialog shown before is dropped, so the next one is built for this track. */
    static void dropInfoDialog(Audioplayer_1602823867_6f9a0eb4cb owner) {
        owner.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is computed when the dialog is created; onPrepareDialog refreshes it
            // when the same dialog is shown again.
            return new AlertDialog.Builder(this).setCancelable(true).setMessage(infoText()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    infoDialogRequested = false;
                }
            }).create();
        } else if (id == 3) {
            // Shown while a read runs; cancelling it with back cancels the running task.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && infoDialogRequested) {
            ((AlertDialog) dialog).setMessage(infoText());
        }
    }

    /** One line for each info field that has something to show. */
    String infoText() {
        // Each non-empty value is formatted into its label string, and lines are joined with "\n"
        // with none leading. Example: name "Intro", url "intro.mp3" and every other field "" give
        // two lines, the name line then the url line.
        StringBuilder text = new StringBuilder();
        String[] values = {infoName, infoUrl, infoTitle, infoArtist, infoAlbum, infoComment};
        int[] labels = {R.string.info_name, R.string.info_url, R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_comment};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
            }
        }
        return text.toString();
    }

    /**
     * Passes a stream read's results to the screen: metadata opens the info dialog, and status
     * messages are kept for it.
     */
    static final class StreamMetadataListener implements StreamMetadataTask.Listener {
        final Audioplayer_1602823867_6f9a0eb4cb owner;
        final AudioItem item;

        StreamMetadataListener(Audioplayer_1602823867_6f9a0eb4cb owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            showStreamInfo(owner, item, metadata);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only the no-metadata and error statuses keep their message; all others are ignored.
            if (status == StreamMetadataTask.STATUS_NO_METADATA || status == StreamMetadataTask.STATUS_ERROR) {
                // Kept for the case where the metadata that follows is the empty instance, when
                // showStreamInfo uses it as the comment.
                owner.lastStreamMessage = message;
            }
        }
    }

    /**
     * Receives a file's track info and shows it; null info leaves only the name and uri to show.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audioplayer_1602823867_6f9a0eb4cb owner;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer_1602823867_6f9a0eb4cb owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            clearMetadataTask(owner);
            owner.infoUrl = item.uri;
            if (info != null) {
                owner.infoTitle = info.title;
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
            } else {
                owner.infoTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
            }
            // File tags carry no comment, so the comment line is always left out.
            owner.infoComment = "";
            owner.infoName = item.title;
            blankMissingInfo(owner);
            owner.infoDialogRequested = true;
            dropInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Posted on the handler for tracks that are neither live streams nor asset or remote files;
     * shows only the track's name and uri.
     */
    static final class PlainTrackInfoDialog implements Runnable {
        final Audioplayer_1602823867_6f9a0eb4cb owner;
        final AudioItem item;

        PlainTrackInfoDialog(Audioplayer_1602823867_6f9a0eb4cb owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            clearMetadataTask(owner);
            // Unlike the callback version, dropInfoDialog runs here before the fields are set.
            dropInfoDialog(owner);
            owner.infoUrl = item.uri;
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
            owner.infoName = item.title;
            blankMissingInfo(owner);
            owner.infoDialogRequested = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when starting a read throws.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1602823867_6f9a0eb4cb owner;

        TrackInfoErrorToast(Audioplayer_1602823867_6f9a0eb4cb owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
