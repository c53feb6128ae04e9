/*
 * Opens the second player screen while a local server answers its requests, and checks its list
 * and the info text shown for a tapped row. The first test lets the screen expand its list from
 * the feed and save it. It then reads a live stream's status with the server up and again with it
 * stopped. The second test writes a saved playlist and registers tag metadata beforehand, so the
 * screen loads that list and shows tags, name-only info or a failure toast.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The second player screen: its list through its playlist manager, and a tapped track's info. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private HttpServer server;
    private Host host;
    private Audioplayer_1602823867_6f9a0eb4cb screen;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens so its first expansion and status requests can reach it.
        server = Host.serveStubs();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RecyclerView start() {
        screen = Robolectric.buildActivity(Audioplayer_1602823867_6f9a0eb4cb.class).setup().get();
        // Settling lets the screen finish loading or expanding its list before rows are read.
        host.settle();
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Taps a row and returns the info dialog's text, or null when the progress dialog is the last one. */
    private String info(RecyclerView list, int row) {
        // The click starts fetching the track's info, and settling lets it finish before the
        // latest dialog is inspected.
        list.getChildAt(row).performClick();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // A ProgressDialog still being the latest means the info never replaced it; its message
        // view is then not read.
        return dialog instanceof ProgressDialog ? null : message.getText().toString();
    }

    @Test
    public void theListIsExpandedFromTheFeedAndAStreamShowsItsStatus() {
        RecyclerView list = start();
        // Four rows after expansion, with row 3 being the feed's Episode 2, and the list saved
        // under the screen's playlist file name.
        assertEquals(4, list.getChildCount());
        assertEquals("Episode 2", PlayerScreenTest.rowTitle(list, 3));
        assertTrue(screen.getFileStreamPath("Audioplayer_1602823867_6f9a0eb4cb_playlist.json").exists());

        assertEquals("Name: Station live\nURL: http://localhost:8000/live\nTitle: Sample Station - Morning Show\n"
                + "Comment: Listeners: 12 (9 unique)\nBitrate: 128 kbps", info(list, 1));
        assertTrue(screen.infoDialogRequested);

        // the server gone: the status message is the comment
        server.stop(0);
        String text = info(list, 1);
        assertTrue(text, text.startsWith("Name: Station live\nURL: http://localhost:8000/live\nComment: "));
        // The text after "Comment: " (9 characters) must be exactly the screen's last stream
        // message.
        assertEquals(text.substring(text.indexOf("Comment: ") + 9), screen.lastStreamMessage);
    }

    @Test
    public void aLoadedListShowsTagsNameOnlyOrTheFailure() throws Exception {
        // Saved under the screen's class name and its playlist file name, so start loads this list
        // instead of expanding the feed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1602823867_6f9a0eb4cb.class.getName(), "Saved");
        expander.assetFolder = "Audioplayer_1602823179_0985cf511d/playlist_0";
        new Playlist.PlaylistStorage(expander.addTracks(
                new String[]{"sample.wav", "http://localhost:8000/remote.wav", "file:///nowhere/tone.wav", "missing.wav"},
                new String[]{"Tone", "Remote", "Elsewhere", "Missing"}, new String[]{"", "", "", ""},
                new String[]{"file", "file", "file", "file"}).build())
                .save(host.app, "Audioplayer_1602823867_6f9a0eb4cb_playlist.json");
        // The metadata shadow identifies an asset source by its start offset, so the tag is
        // registered under that same key.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audioplayer_1602823179_0985cf511d/playlist_0/sample.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        RecyclerView list = start();
        assertEquals(4, list.getChildCount());
        assertEquals("Name: Tone\nURL: sample.wav\nTitle: Tone\nArtist: Tone Maker", info(list, 0));
        assertEquals("Name: Remote\nURL: http://localhost:8000/remote.wav\nTitle: Remote\nAlbum: Tones", info(list, 1));
        assertEquals("Name: Elsewhere\nURL: file:///nowhere/tone.wav", info(list, 2));
        assertEquals(null, info(list, 3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
