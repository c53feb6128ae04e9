package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** The rules playlists are built and played by. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, one with no enclosure; only the two with audio should become tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Channel</title><link>http://example.org/</link><description>About</description><itunes:author>Host</itunes:author>"
            + "<itunes:image href=\"http://example.org/art.png\"/>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://example.org/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>No audio</description></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.org/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void feedItemsWithAudioBecomeTracksAndTheChannelFillsOnlyEmptyMetadata() throws Exception {
        // A title and description set up front must win over the channel's own.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Given title");
        expander.description = "Given description";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(FEED));
        expander.parseFeed(parser);
        Playlist playlist = expander.build();

        assertEquals(2, playlist.size());
        assertEquals("One", playlist.getItem(0).title);
        assertEquals("First", playlist.getItem(0).description);
        assertEquals("http://example.org/2.mp3", playlist.getUri(1));
        // An item with no description gets "" rather than null.
        assertEquals("", playlist.getItem(1).description);
        assertEquals("Given title", playlist.title);
        assertEquals("Given description", playlist.description);
        assertEquals("Host", playlist.author);
        assertEquals("http://example.org/", playlist.link);
        assertEquals("http://example.org/art.png", playlist.artwork);
    }

    @Test
    public void anUnreadableFeedOrACancelFailsTheBuild() throws Exception {
        HttpServer server = Host.serveStubs();
        try {
            // A feed the server does not serve makes build() return null, not a partial list.
            assertNull(new Playlist.PlaylistExpander("id", "").addTracks(new String[]{"http://localhost:8000/missing.xml"},
                    new String[]{"Gone"}, new String[]{""}, new String[]{"feed"}).build());
        } finally {
            server.stop(0);
        }

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "");
        // Cancelled before adding, build() still returns a playlist, but an empty one.
        cancelled.cancel();
        assertEquals(0, cancelled.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build().size());
    }

    @Test
    public void aManualAdvanceWrapsAtEitherEndWhateverTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "").addTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build();
        // From the last of three tracks, a manual next wraps to 0 and previous from 0 wraps back
        // to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK does not hold a manual advance on the same track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // An empty playlist cannot advance: next returns false.
        assertEquals(false, new Playlist.PlaylistExpander("id", "").build().next(Playlist.AdvanceMode.MANUAL));
    }
}
