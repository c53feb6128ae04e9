/*
 * A single playback state machine runs on the main thread: onStartCommand takes actions, play
 * starts a track, prepare opens it, and the media player's callbacks move it on. fail retries the
 * current track before giving up. Every state change is copied into the playlist and broadcast
 * with the player type. A PLAY for a playlist the service does not hold is parked in
 * pendingPlaylistId and pendingTrackIndex. The static playlist hooks then start it through the
 * running instance.
 */
package com.ixlerel.dev380605.app968673;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with the device's media player: assets from the playlist's asset
 * folder, remote files and live streams by URL. Screens drive it through action intents and read
 * it through the bound LocalBinder; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as a
     * loaded track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.ixlerel.dev380605.app968673.audio.action.";
    private static final String BROADCAST = "com.ixlerel.dev380605.app968673.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev380605.app968673.extra.";
    /**
     * With 2, a failing track is tried three times before ERROR is broadcast.
     */
    private static final int MAX_RETRIES = 2;

    /** The running service, so a playlist manager can hand it a playlist it waits for. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Retries made for the current track; reset when a new track starts, and by a screen's request. */
    public int retryCount;

    /**
     * Retries and parked plays are posted here. stopPlayback removes every posted message, which
     * cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Keeps the last PLAYER_TYPE received and is sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The newest instance replaces the reference. onDestroy clears it only if it still points
        // to this instance, so a later instance stays reachable.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        stopPlayback(true);
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // An intent without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Example: holding playlist "a" paused at track 2, a PLAY for "b" parks the request. A
            // PLAY for "a" with index -1 or 2 resumes, and one with index 4 restarts at track 4.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // play once the playlist is loaded: onPlaylistLoaded or onPlaylistExpanded
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignore) {
                    }
                }
            } else if (playlist != null && state == State.Paused
                    && (index < 0 || AudioItem.same(playlist.getItem(index), currentItem))) {
                resume();
            } else if (playlist != null) {
                // A negative requested index falls back to the playlist's current index, and below
                // 0 to the first track.
                play(index >= 0 ? index : Math.max(0, playlist.getCurrentIndex()));
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stopPlayback(true);
        } else if (action.equals(getNextAction())) {
            // Plays only when next returns true; otherwise the current track keeps its state.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * The check runs on the main thread like onStartCommand, so the pending fields are never read
     * and written from two threads. A load whose id is not the parked one, or one arriving after
     * stopPlayback cleared the id, is ignored.
     */
    private static void playPending(final Playlist loaded) {
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(Math.max(0, service.pendingTrackIndex));
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** A track is loaded once the player has prepared it. */
    public boolean isTrackLoaded() {
        // Preparing is excluded, so position, duration and seeking are not touched before
        // onPrepared; the getters then return -1.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track plays from the network, not from a file in the audio cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // The broadcast is sent only when the seek was passed to a loaded player.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept locally so that the mode holds while there is no playlist; getRepeatMode
        // prefers the playlist's value.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Drops what is waiting to play (a retry, or a track waiting for its playlist); with stopPlayer
     * the player itself stops too.
     */
    public void stopPlayback(boolean stopPlayer) {
        // With false, only the waiting work is cancelled, and the track that is playing keeps its
        // state.
        pendingPlaylistId = null;
        handler.removeCallbacksAndMessages(null);
        if (stopPlayer) {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before a new one is created, and the retry count restarts for
        // the new track.
        releasePlayer();
        retryCount = 0;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Both broadcasts go out before preparing, so screens show the new track even if it then
        // fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent textIntent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        prepare();
    }

    private void prepare() {
        // Each attempt, including a retry, builds a new player, because fail has released the old
        // one.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". With no
                // folder, the uri is used as it is.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor is closed once setDataSource returns, which MediaPlayer allows.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // a downloaded track plays from its file in the audio cache
                String cachedFile = AudioCacheService.getReadyFile(currentItem.uri);
                // A cached file wins over the URL. Only a remote track with no ready file counts
                // as streaming.
                streaming = cachedFile == null && currentItem.isRemote();
                player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
            }
            // The state changes before prepareAsync, so onPrepared's move to Playing comes after
            // it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup errors take the same retry path as playback errors; toString stands in when
            // the message is null.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void resume() {
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC marks an advance at the end of a track. When next gives no track, playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** Retries the current track up to MAX_RETRIES times, then stops and reports the error. */
    private void fail(String message) {
        releasePlayer();
        // Example: retryCount goes 0, 1, 2 across two retries; the third failure stops and
        // broadcasts. With no current item there is nothing to retry.
        if (retryCount < MAX_RETRIES && currentItem != null) {
            retryCount++;
            // Posting lets the failing callback return before the new player is built;
            // stopPlayback can still cancel it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prepare();
                }
            });
            return;
        }
        setState(State.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // The default category is added to every broadcast the service sends.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
