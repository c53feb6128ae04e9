/*
 * Plays tracks through the real player screen and the AudioService it uses, tapping rows, buttons
 * and menu items and advancing the main looper clock. After each action, assertPlaying and similar
 * checks compare the service's state and current index with the title text and the play/pause
 * button visibility. The tests rely on the sample playlist: 0 Bundled tone, 1 Remote tone, 2 Live
 * radio, 3 Episode 1 and 4 Episode 2. Some tests replace server handlers or make MediaPlayer fail,
 * to cover retries and feed changes. The controller is kept so that a test can destroy the screen
 * and start a fresh one.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Playback from the first player screen through AudioService, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private HttpServer server;
    private Host host;
    private ActivityController<Audioplayer_1602823179_0985cf511d> controller;
    private Audioplayer_1602823179_0985cf511d screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        host = new Host();
        // The service is looked up only after the screen has been set up.
        start();
        service = host.service(AudioService.class.getName());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audioplayer_1602823179_0985cf511d.class).setup();
        host.settle();
        screen = controller.get();
    }

    private void tap(int id) {
        // Each helper calls host.settle() after acting, so the assertions that follow see its
        // effects.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapTrack(int index) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(int index, String title) {
        // Requires the service and the screen to agree: Playing state, current index, shown title,
        // and pause visible with play gone.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward by millis, running any timed updates that fall
        // due, then settles.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        tapTrack(1);
        assertPlaying(1, "Remote tone");
        // After 2100 ms the elapsed time shows "0:02"; the seek bar's maximum of 30000 ms matches
        // the "0:30" total.
        idle(2100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));

        // fromUser is true, so the change counts as a user drag and the service seeks to at least
        // 20000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        host.settle();
        assertTrue(service.getPosition() >= 20000);

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 600 ms paused the elapsed time is INVISIBLE; pressing play makes it visible again.
        idle(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertPlaying(1, "Remote tone");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next moves 1 to 2, and two presses of prev move 2 back to 0.
        tap(R.id.next);
        assertPlaying(2, "Live radio");
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying(0, "Bundled tone");

        // another row while paused starts that track, not the paused one
        tap(R.id.pause);
        tapTrack(3);
        assertPlaying(3, "Episode 1");
        assertEquals("Episode 1", service.getNowPlayingText());
        assertTrue(service.getPosition() < 1000);

        // Stop leaves the service reporting -1 for both position and duration.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleModesDecideWhatFollowsACompletedTrack() {
        // Each tap moves the repeat mode on, in the order current track, all tracks, off, with a
        // toast for each.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tapTrack(3);
        // 31000 ms passes the 30 s track's end, so the mode decides what plays next: track 3
        // again, 4 wraps to 0, or playback stops.
        idle(31000);
        assertPlaying(3, "Episode 1");

        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tapTrack(4);
        idle(31000);
        assertPlaying(0, "Bundled tone");

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapTrack(4);
        idle(31000);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Repeat all is set first so that next never stops at the end; with shuffle on, five
        // presses of next must visit all five indices.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tapTrack(0);
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 5; i++) {
            seen[service.getPlaylist().getCurrentIndex()] = true;
            tap(R.id.next);
        }
        for (boolean track : seen) {
            assertTrue(track);
        }

        // the modes are kept across starts
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
    }

    @Test
    public void aRefreshKeepsThePlayingTrackAndTheListGoesToIt() throws Exception {
        // Before any track has played there is nothing to scroll to, so the toast shows instead.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapTrack(3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertPlaying(3, "Episode 1");
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(3).isSelected());

        // an episode added above the playing one
        byte[] feed = new String(Files.readAllBytes(Paths.get("stubs/server/feed.xml")), StandardCharsets.UTF_8)
                .replaceFirst("<item>", "<item><title>Episode 0</title><enclosure url=\"http://localhost:8000/remote.wav\" type=\"audio/wav\"/></item><item>")
                .getBytes(StandardCharsets.UTF_8);
        // From now on /feed.xml serves the feed with one extra item placed before the first one,
        // moving Episode 1 from index 3 to index 4.
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertPlaying(4, "Episode 1");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolls to the top and clears toasts, so going to the current track has to scroll the
        // list and must not show a toast.
        list.scrollTo(0, 0);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertTrue(list.getScrollY() > 0);
        // The list is scrolled so that row 4's top sits at the scroll offset.
        assertEquals(list.getChildAt(4).getTop(), list.getScrollY());
        assertNull(ShadowToast.getLatestToast());
        tap(R.id.next);
        // Next continues from the new index 4, reaching Episode 2 at index 5.
        assertPlaying(5, "Episode 2");
    }

    @Test
    public void aTrackThatCannotBePreparedIsRetriedThenReported() {
        // Any prepare of this data source throws, so every attempt at track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote.wav"), new IOException("no such track"));
        tapTrack(1);
        // Two retries are counted before the service gives up, and the exception's message is
        // shown as the title.
        assertEquals(2, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("no such track", text(R.id.track_title));

        // the next track has retries of its own: its first try fails, its second plays
        int[] tries = {0};
        server.createContext("/live", exchange -> {
            // Answers 404 on the first request and 200 afterwards; two requests in all show that
            // one retry happened.
            exchange.sendResponseHeaders(tries[0]++ == 0 ? 404 : 200, -1);
            exchange.close();
        });
        tap(R.id.next);
        assertPlaying(2, "Live radio");
        assertEquals(2, tries[0]);
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksWaitsForItsLoad() {
        // Without a playlist the service can only play index 4 after sending the load intent that
        // comes with the play request.
        service.setPlaylist(null);
        Intent play = new Intent("com.ixlerel.dev380605.app968673.audio.action.PLAY", null, screen, AudioService.class)
                .putExtra("com.ixlerel.dev380605.app968673.extra.TRACK_INDEX", 4)
                .putExtra("com.ixlerel.dev380605.app968673.extra.PLAYLIST_ID", Audioplayer_1602823179_0985cf511d.class.getName())
                .putExtra("com.ixlerel.dev380605.app968673.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 7,
                        Audioplayer_1602823179_0985cf511d_PlaylistManager.createLoadIntent(screen, "Audioplayer_1602823179_0985cf511d_playlist.json"), 0));
        screen.startService(play);
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Episode 2", service.getNowPlayingText());
    }

    @Test
    public void returningToTheScreenRestoresThePlayingTrack() {
        // The paused track and state survive destroying the screen and starting it again, and
        // resuming shows no toast.
        tapTrack(3);
        tap(R.id.pause);
        controller.pause().stop().destroy();
        start();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertPlaying(3, "Episode 1");
        assertNull(ShadowToast.getLatestToast());
    }
}
