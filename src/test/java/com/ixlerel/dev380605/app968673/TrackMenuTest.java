/*
 * Exercises the first player screen's row context menu, choosing entries by group id as a
 * long-press would. It checks the dialog, toast, started activity or service state each choice
 * leaves. Each test begins with the local server up and a screen whose list has settled, and stops
 * the server afterwards. Row 0 is a bundled asset, row 1 a remote file, row 2 a live stream, and
 * rows 3 and 4 are episodes. Group 6 shows info, groups 1 to 3 set ringtone, notification and
 * alarm sounds, group 4 shares, and groups 11 to 19 drive the cache and the player.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/** The first player screen's context menu: track info, ringtones and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private HttpServer server;
    private Host host;
    private ActivityController<Audioplayer_1602823179_0985cf511d> controller;
    private Audioplayer_1602823179_0985cf511d screen;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        host = new Host();
        controller = Robolectric.buildActivity(Audioplayer_1602823179_0985cf511d.class).setup();
        host.settle();
        // Taken after settling, once the list the menu acts on is in place.
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * pick settles afterwards, while pickOnly leaves the work pending so a test can interleave its
     * own steps.
     */
    private void pick(int row, int group) {
        pickOnly(row, group);
        host.settle();
    }

    /** Long-presses a row and picks the entry of that group from its context menu. */
    private void pickOnly(int row, int group) {
        View view = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group the last one is kept; the assertion fails when
            // none matches.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, chosen);
        // Calls the screen's handler directly, as the long-press menu would.
        screen.onContextItemSelected(chosen);
    }

    private View info(int id) {
        // Reads from the latest dialog, so it is only meaningful after the dialog-opening pick has
        // settled.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) info(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAnAssetReadsItsTagsAndSurvivesARotation() throws Exception {
        // The metadata shadow identifies an asset source by its start offset, so the tag is
        // registered under that key.
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audioplayer_1602823179_0985cf511d/playlist_0/sample.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        pick(0, 6);
        // Title and description come from the playlist and the artist from the tag; with no album
        // tag the album heading is gone.
        assertEquals("Bundled tone", infoText(R.id.title_text));
        assertEquals("Tone Maker", infoText(R.id.artist_text));
        assertEquals(View.GONE, info(R.id.album_heading).getVisibility());
        assertEquals("A track shipped with the app", infoText(R.id.description_text));

        // Recreating the activity, as a rotation does, must bring the dialog back showing with the
        // same tag.
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Maker", infoText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfARemoteFileReadsItsTagsFromTheUrl() {
        // A remote file's tags are keyed by its URL; with no artist tag the artist text is hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/remote.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pick(1, 6);
        assertEquals("Tones", infoText(R.id.album_text));
        assertEquals("2024", infoText(R.id.year_text));
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        pick(2, 6);
        // The row title is followed by a blank line and the title from the status page, whose
        // counters fill the status block.
        assertEquals("Live radio\n\nSample Station - Morning Show", infoText(R.id.title_text));
        assertEquals("On the air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
    }

    @Test
    public void statusPagesThatCannotBeParsedGiveEmptyMetadata() {
        // Identity comparison: parse returns the shared empty instance both for a page without
        // data and for a comma line it cannot read.
        assertTrue(ShoutcastMetadataTask.parse("<html><body>Server is down</body></html>") == TrackMetadata.empty());
        assertTrue(ShoutcastMetadataTask.parse("1,1,x,4,5,6,Song") == TrackMetadata.empty());

        // the stream's page gone: the dialog shows the title alone
        server.stop(0);
        // Without the page, only the playlist title remains and the status block is hidden.
        pick(2, 6);
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
    }

    private void grantAndAnswer(int requestCode) {
        // Grants storage permission, then replays the answer with the request code the screen
        // used: 1 after the ringtone entry, 2 after the notification entry.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    /** The default sound of the type is a copy of the whole track in the type's public folder. */
    private void assertSet(int type, String name, String folder) throws Exception {
        // The type's default must resolve to a media row named after the track and placed under
        // the type's folder.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertNotNull(uri);
        try (Cursor cursor = screen.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(0));
            assertTrue(cursor.getString(1).startsWith(folder));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            // Each track set in these tests is expected to be 8044 bytes long.
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void aTrackIsCopiedAndSetAsEachKindOfSound() throws Exception {
        // Collects every reply from the ringtone service so successful sets can be counted.
        List<Intent> replies = Host.record("com.ixlerel.dev380605.app968673.SetRingtoneService.RINGTONE_SET",
                "com.ixlerel.dev380605.app968673.SetRingtoneService.ERROR");

        // without the settings permission the screen asks for it first
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies write-settings, so the first pick shows an explanation dialog before
        // anything is set.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 1);
        // Accepting the dialog starts the system's write-settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is allowed before the result returns, so the screen goes on to its
        // storage-permission request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        grantAndAnswer(1);
        assertSet(RingtoneManager.TYPE_RINGTONE, "sample.wav", Environment.DIRECTORY_RINGTONES);

        pick(1, 2);
        grantAndAnswer(2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "remote.wav", Environment.DIRECTORY_NOTIFICATIONS);

        // No grantAndAnswer here: storage permission is already granted, so the alarm set proceeds
        // at once.
        pick(3, 3);
        assertSet(RingtoneManager.TYPE_ALARM, "episode1.wav", Environment.DIRECTORY_ALARMS);
        // Three sets, three replies, each RINGTONE_SET.
        assertEquals(3, replies.size());
        for (Intent reply : replies) {
            assertEquals("com.ixlerel.dev380605.app968673.SetRingtoneService.RINGTONE_SET", reply.getAction());
        }

        // A live stream is refused with a toast and never reaches the service, so the reply count
        // stays 3.
        pick(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(3, replies.size());

        // a device that cannot ring offers no ringtone
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Row 0's menu is rebuilt after the phone type changed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
        // With the ringtone entry gone, the notification entry, group 2, is the second item.
        assertEquals(2, menu.getItem(1).getGroupId());
    }

    @Test
    public void shareSendsTheTrackDescribed() {
        pick(1, 4);
        // A remote track is shared as "Listening to " plus its title and URL.
        assertEquals("Listening to Remote tone http://localhost:8000/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Artist and year are set on the service's playlist item itself; the bundled track's share
        // then shows them in brackets and no URL.
        AudioItem item = host.<AudioService>service(AudioService.class.getName()).getPlaylist().getItem(0);
        item.artist = "Tone Maker";
        item.year = "2024";
        pick(0, 4);
        assertEquals("Listening to Bundled tone (Tone Maker, 2024)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Exactly two shares were started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void cacheAndPlayerEntriesActOnTheirRow() {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        AudioService player = host.service(AudioService.class.getName());
        String remote = "http://localhost:8000/remote.wav";
        // Group 12 downloads the row and leaves the player stopped.
        pick(1, 12);
        assertTrue(cache.getCacheItem(remote).available);
        assertEquals(AudioService.State.Stopped, player.getState());
        // Group 19 removes the download again.
        pick(1, 19);
        assertFalse(cache.getCacheItem(remote).available);

        // Group 11 downloads row 3 and plays it.
        pick(3, 11);
        assertTrue(cache.getCacheItem("http://localhost:8000/episode1.wav").available);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Episode 1", player.getNowPlayingText());
        // the downloaded file plays, not the network
        assertFalse(player.isStreaming());
        // Group 16 pauses and 15 resumes; after three seconds of play, 18 leaves the position
        // under 1000, and 17 stops.
        pick(3, 16);
        assertEquals(AudioService.State.Paused, player.getState());
        pick(3, 15);
        assertEquals(AudioService.State.Playing, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(3, 18);
        assertTrue(player.getPosition() < 1000);
        pick(3, 17);
        assertEquals(AudioService.State.Stopped, player.getState());
        // Group 14 plays row 1 from the network without downloading it.
        pick(1, 14);
        assertEquals("Remote tone", player.getNowPlayingText());
        assertTrue(player.isStreaming());

        // a download still running can be cancelled
        String slow = "http://localhost:8000/episode2.wav";
        // Sends 32768 of 65536 bytes, pauses a second, then sends the rest, so the download is
        // still running when the cancel arrives.
        server.createContext("/episode2.wav", exchange -> {
            exchange.sendResponseHeaders(200, 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[32768]);
                out.flush();
                Thread.sleep(1000);
                out.write(new byte[32768]);
            } catch (InterruptedException | IOException ignore) {
            }
        });
        // Settling is held back until after the cancel (group 13), so the download cannot finish
        // first; deliver runs between the two picks instead.
        pickOnly(4, 12);
        host.deliver();
        pickOnly(4, 13);
        host.deliver();
        host.settle();
        // A cancelled download is marked CANCELLED and its partial file is removed.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainAfterTheSync() {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        String remote = "http://localhost:8000/remote.wav";
        pick(1, 12);
        // Deletes the downloaded file while the cache still lists it as available.
        assertTrue(new File(cache.getFilePath(remote)).delete());
        // Bringing the screen back through restart runs the sync that marks the item unavailable.
        controller.pause().stop().restart();
        host.settle();
        assertFalse(cache.getCacheItem(remote).available);
        // The row can then be downloaded again.
        pick(1, 12);
        assertTrue(cache.getCacheItem(remote).available);

        // a fresh open syncs once its playlist is in
        assertTrue(new File(cache.getFilePath(remote)).delete());
        // The cache instance fetched at the start is checked again after the newly built screen
        // settles.
        controller.pause().stop().destroy();
        host.settle();
        controller = Robolectric.buildActivity(Audioplayer_1602823179_0985cf511d.class).setup();
        host.settle();
        assertFalse(cache.getCacheItem(remote).available);
    }
}
