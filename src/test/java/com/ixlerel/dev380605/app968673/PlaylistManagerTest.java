/*
 * Runs the same three tests against each of two playlist manager classes, which are found by
 * simple name and reached only through reflection. Each test sets the manager's static current
 * playlist and starts action intents through the application. It then lets the host settle and
 * checks the last broadcast recorded under that manager's action prefix. A reply is checked by its
 * broadcast action, by its STATUS extra, and against the status read back through the manager's
 * static readStatus. The current playlist is static state shared by tests and by both parameter
 * runs, so setUp and tearDown clear it.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers, driven through their intents as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed string plus a suffix such as FILENAME or STATUS, the same for both
     * managers, while actions and broadcasts use each manager's own prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev380605.app968673.PlaylistManager.extra.";

    /**
     * Each row becomes one constructor argument, and the simple name also serves as the run's
     * display name through {0}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1602823179_0985cf511d_PlaylistManager.class.getSimpleName()},
                {Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.class.getSimpleName()}});
    }

    private final Class<?> manager;
    private final String prefix;
    private Host host;
    private Application app;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String name) throws Exception {
        // The class is resolved in the test's own package, so both managers must live there.
        manager = Class.forName(getClass().getPackage().getName() + "." + name);
        // getActionPrefix is static, hence the null receiver; actions become prefix + "action." +
        // name and broadcasts prefix + "broadcast." + name.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        setCurrent(null);
        // One list records every broadcast these tests expect, and run clears it before each
        // batch.
        broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Matches on name and argument count only, ignoring parameter types, and invokes statically;
     * setAccessible reaches private members. If nothing matches, it throws NoSuchMethodException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private LoadStatus storedStatus() throws Exception {
        return (LoadStatus) call("readStatus", (ContextWrapper) app);
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /** Starts the intents and returns the one broadcast they end with. */
    private Intent run(Intent... intents) {
        // Clearing first ties the returned broadcast to this batch; a batch that sends nothing
        // makes get(-1) throw.
        broadcasts.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // Every intent is started before the host settles, so CANCEL followed by EXPAND are both
        // started before either is settled.
        host.settle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(Intent broadcast, String name, LoadStatus status) throws Exception {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        // A null status checks the action alone; otherwise the extra must equal the enum name and
        // the stored status must agree with it.
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
            assertEquals(status, storedStatus());
        }
    }

    /**
     * A two-track playlist with asset folder "folder": a bare file name and a URL on localhost
     * port 8000, built from four parallel arrays with one entry per track.
     */
    private static Playlist sample(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sample");
        expander.assetFolder = "folder";
        return expander.addTracks(new String[]{"a.wav", "http://localhost:8000/b.wav"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        setCurrent(sample("list"));
        assertBroadcast(run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")), "PLAYLIST_SAVED", null);
        assertEquals(LoadStatus.SAVED, storedStatus());

        // With the current playlist cleared, the load below must rebuild it from list.json.
        setCurrent(null);
        Intent loaded = run((Intent) call("createLoadIntent", app, "list.json"));
        assertBroadcast(loaded, "PLAYLIST_LOADED", null);
        assertEquals(LoadStatus.FRESH, storedStatus());
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, current().size());
        assertEquals("folder", current().assetFolder);

        // written two days ago: stale for a one-day limit
        File file = app.getFileStreamPath("list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp changes, so the file stays valid and the STALE answer comes from its
        // age: two days against a one-day limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertBroadcast(run(load), "PLAYLIST_NOT_LOADED", LoadStatus.STALE);

        // A missing file is not an error: it ends in PLAYLIST_NOT_LOADED with NOT_FOUND, while an
        // empty name ends in ERROR with ERROR_LOADING.
        assertBroadcast(run((Intent) call("createLoadIntent", app, "absent.json")), "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);
        assertBroadcast(run((Intent) call("createLoadIntent", app, "")), "ERROR", LoadStatus.ERROR_LOADING);
        // a damaged file is not loaded, so the screen expands anew; the manager is not left loading
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        // Same ERROR_LOADING status as the empty name, but sent as PLAYLIST_NOT_LOADED rather than
        // ERROR.
        assertBroadcast(run((Intent) call("createLoadIntent", app, "list.json")), "PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING);
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        // Stopped in finally so a failing expansion does not leave the port bound for later tests.
        HttpServer server = Host.serveStubs();
        try {
            // Using the manager's own class name as the id lets the PLAYLIST_EXPANDED broadcast be
            // matched against it.
            setCurrent(sample(manager.getName()));
            run(action("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602823179_0985cf511d_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602823179_0985cf511d_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602823179_0985cf511d_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602823179_0985cf511d_track_types)
                    .putExtra(EXTRA + "FILENAME", "expanded.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            server.stop(0);
        }
        // Expansion is reported first and the save second, because SAVE_AFTER_EXPANDING chains the
        // save after it.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(manager.getName(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = current();
        // The two sample tracks grow to five, index 4 being Episode 2 from the server; the
        // sample's folder survives and the author is filled in.
        assertEquals(5, expanded.size());
        assertEquals("Episode 2", expanded.getItem(4).title);
        assertEquals("http://localhost:8000/episode2.wav", expanded.getUri(4));
        assertEquals("folder", expanded.assetFolder);
        assertEquals("Sample Station", expanded.author);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithoutPlaylistAndCancelledWork() throws Exception {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        assertBroadcast(run(action("EXPAND")), "ERROR", LoadStatus.ERROR_EXPANDING);

        setCurrent(sample("list"));
        // CANCEL started just before EXPAND gives CANCELLED_EXPANDING, and the error still names
        // the playlist.
        Intent cancelled = run(action("CANCEL"), action("EXPAND"));
        assertBroadcast(cancelled, "ERROR", LoadStatus.CANCELLED_EXPANDING);
        assertEquals("list", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));

        assertBroadcast(run(action("CANCEL"), (Intent) call("createLoadIntent", app, "list.json")), "ERROR", LoadStatus.CANCELLED_LOADING);

        setCurrent(null);
        // Saving with no current playlist fails with ERROR_SAVING and leaves the current playlist
        // null.
        assertBroadcast(run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")), "ERROR", LoadStatus.ERROR_SAVING);
        assertNull(current());
    }

    @After
    public void tearDown() throws Exception {
        setCurrent(null);
    }
}
