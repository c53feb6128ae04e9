/*
 * Starts the first player screen twice on the Robolectric framework to check where its playlist
 * comes from. On the first start, with the HTTP server from serveStubs running, the sample
 * playlist is expanded to five rows and saved to a JSON file with status SAVED. Refresh expands it
 * again, showing the menu item's action view until the list is back. On the second start, after
 * the server is stopped, the same rows can only come from the saved file.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first player screen as the app starts it, with the stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ActivityController<Audioplayer_1602823179_0985cf511d> start() {
        ActivityController<Audioplayer_1602823179_0985cf511d> controller =
                Robolectric.buildActivity(Audioplayer_1602823179_0985cf511d.class).setup();
        host.settle();
        return controller;
    }

    static String rowTitle(RecyclerView list, int index) {
        // Reads the row_title text of the list's child at index; child and track indices match
        // because all five rows are on screen.
        return ((TextView) list.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsTheExpandedSamplePlaylistThenLoadsItsSavedCopy() {
        ActivityController<Audioplayer_1602823179_0985cf511d> controller = start();
        Audioplayer_1602823179_0985cf511d screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getChildCount());
        assertEquals("Bundled tone", rowTitle(list, 0));
        assertEquals("Episode 2", rowTitle(list, 4));
        // a long press opens the row's context menu
        assertTrue(list.getChildAt(2).performLongClick());
        // The context menu appears as an alert dialog whose title is the long-pressed track's
        // title.
        assertEquals("Live radio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(LoadStatus.SAVED, Audioplayer_1602823179_0985cf511d_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audioplayer_1602823179_0985cf511d_playlist.json").exists());

        // Refresh expands again, with the spinner running until the list is back
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The action view stays expanded while the refresh runs and collapses once host.settle()
        // returns.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, list.getChildCount());

        controller.pause().stop();
        host.settle();
        // Pausing and stopping the screen leaves the saved status unchanged.
        assertEquals(LoadStatus.SAVED, Audioplayer_1602823179_0985cf511d_PlaylistManager.readStatus(screen));
        controller.destroy();

        // with the server gone the list can only come from the saved file
        server.stop(0);
        Audioplayer_1602823179_0985cf511d again = start().get();
        RecyclerView list2 = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals(5, list2.getChildCount());
        // Row 3 reads "Episode 1" as it did on the first start, matching the saved copy.
        assertEquals("Episode 1", rowTitle(list2, 3));
    }
}
