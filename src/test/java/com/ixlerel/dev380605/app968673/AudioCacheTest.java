/*
 * Drives AudioCacheService both by direct calls and by startService intents named from PREFIX, and
 * records the broadcasts it sends to check their order and extras. Each test selects a cache file,
 * changes statuses or downloads a track from the HTTP server started by Host.serveStubs, then
 * checks statuses in the static AudioCacheMap for that file, the file itself on disk, or both.
 * Clearing a map with AudioCacheService.putCacheMap(name, null) and building a second service
 * makes it read the data back from the file. The last test exercises AudioCacheMap directly: size
 * limit, pinning and merging.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService driven through its intents and binder, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared start of the service's action and broadcast names; actions() strips it plus
     * "broadcast." to get short names.
     */
    private static final String PREFIX = "com.ixlerel.dev380605.app968673.AudioCache.";
    private static final String EXTRA = "com.ixlerel.dev380605.app968673.extra.";
    /**
     * Served by the server from serveStubs; its downloaded copy is expected to be 8044 bytes long.
     */
    private static final String REMOTE = "http://localhost:8000/remote.wav";

    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    /**
     * Intents for the seven recorded broadcast actions, in arrival order; tests clear it before a
     * step so they only see what that step sends.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        host = new Host();
        cache = host.service(AudioCacheService.class.getName());
        broadcasts = Host.record(PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
                PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, PREFIX + "broadcast.DELETED" becomes "DELETED".
            actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return actions;
    }

    private Intent action(String name) {
        // An explicit intent for the service with no data URI; name is appended after PREFIX +
        // "action.".
        return new Intent(PREFIX + "action." + name, null, host.app, AudioCacheService.class);
    }

    @Test
    public void aCacheFileIsSavedWhenChangedAndLoadedByANewService() {
        cache.selectFile("a.dat");
        host.settle();
        // Changes an entry so that the first ONLY_IF_CHANGED save has something to write.
        cache.setProgressAndStatus(REMOTE, 40, CacheItem.CacheStatus.PAUSED);
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertTrue(actions().contains("SAVED"));
        broadcasts.clear();
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        // The second save sends no broadcast at all, because nothing changed since the first one.
        assertEquals(new ArrayList<String>(), actions());

        // a new process: nothing in memory, the file is read back
        AudioCacheService.putCacheMap("a.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("a.dat");
        host.settle();
        // These values can only have come from a.dat, because the in-memory map was cleared before
        // this service was built.
        assertEquals(CacheItem.CacheStatus.PAUSED, fresh.getCacheItem(REMOTE).status);
        assertEquals(40, fresh.getCacheItem(REMOTE).progress);
    }

    @Test
    public void anOldScreenCacheIsMergedIntoTheCurrentOneAndDeleted() {
        cache.selectFile("old.dat");
        host.settle();
        // Gives old.dat an entry that must survive the merge into c.dat.
        cache.setStatus("http://localhost:8000/episode1.wav", CacheItem.CacheStatus.STOPPED);
        host.app.startService(action("SAVE_CACHE"));
        host.settle();
        assertTrue(host.app.getFileStreamPath("old.dat").exists());
        // Drops the in-memory map so that loadAndMerge has to read old.dat from disk.
        AudioCacheService.putCacheMap("old.dat", null);

        // an entry made before the first file is chosen is carried into it
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setStatus(REMOTE, CacheItem.CacheStatus.STOPPED);
        fresh.selectFile("c.dat");
        // Merges old.dat into c.dat; the checks below show that the file is then deleted and the
        // flag "notfound_old.dat" is set in the "AudioCacheService" preferences.
        fresh.loadAndMerge("old.dat");
        host.settle();
        assertEquals(CacheItem.CacheStatus.STOPPED, fresh.getCacheItem("http://localhost:8000/episode1.wav").status);
        assertEquals(CacheItem.CacheStatus.STOPPED, fresh.getCacheItem(REMOTE).status);
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.dat", false));
    }

    @Test
    public void aRemoteTrackIsDownloadedOnceThenFoundInTheCache() throws Exception {
        cache.selectFile("a.dat");
        host.settle();
        List<CacheItem.CacheStatus> statuses = new ArrayList<>();
        AudioCacheMap current = AudioCacheService.getCacheMap("a.dat");
        CacheManager.StatusListener listener = current.statusListener;
        // Wraps the map's listener so that every status is recorded and still passed on to the
        // original listener.
        current.statusListener = (uri, status) -> {
            statuses.add(status);
            listener.onStatusChanged(uri, status);
        };
        AudioService player = host.service(AudioService.class.getName());
        // A one-track playlist, so the play intent's TRACK_INDEX 0 points at REMOTE.
        player.setPlaylist(new Playlist.PlaylistExpander("list", "").addTracks(new String[]{REMOTE}, new String[]{"Remote"},
                new String[]{""}, new String[]{"file"}).build());
        Intent play = new Intent(player.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0);
        broadcasts.clear();
        // The PendingIntent is the play request; the Playing state checked further down shows that
        // it is sent once the download finishes.
        assertTrue(cache.startDownload(REMOTE, false, true, PendingIntent.getService(host.app, 1, play, 0)));
        host.settle();

        assertTrue(statuses.containsAll(List.of(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING, CacheItem.CacheStatus.DOWNLOADED)));
        // The download reports DOWNLOADING, then DOWNLOADED, then SAVED once the cache file has
        // been written.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        // Index 1 is the DOWNLOADED broadcast, which carries the downloaded file's path.
        String path = broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(8044, new File(path).length());
        assertTrue(cache.getCacheItem(REMOTE).available);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        // A second request for a file already cached only broadcasts ALREADY_IN_CACHE and sets the
        // status to READY.
        cache.download(REMOTE);
        host.settle();
        assertEquals("ALREADY_IN_CACHE", actions().get(0));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(REMOTE).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty URI is rejected at once, and foreground remains stopped.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        // A URL that fails to download ends with an ERROR broadcast and the ERROR status for that
        // URL.
        cache.download("http://localhost:8000/7.html");
        host.settle();
        assertEquals("ERROR", actions().get(0));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem("http://localhost:8000/7.html").status);
    }

    @Test
    public void aCancelThatComesAfterItsDownloadLeavesTheNextOneAlone() {
        cache.selectFile("a.dat");
        host.settle();
        cache.download(REMOTE);
        host.settle();
        // The cancel arrives after the first download has finished; the second download must still
        // reach DOWNLOADED.
        host.app.startService(new Intent("com.ixlerel.dev380605.app968673.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", REMOTE));
        host.settle();
        cache.startDownload(REMOTE, true, false, null);
        host.settle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(REMOTE).status);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        cache.selectFile("a.dat");
        host.settle();
        cache.download(REMOTE);
        // Switches files before the download finishes, so its result must go to a.dat's map and
        // file, not to b.dat.
        cache.selectFile("b.dat");
        host.settle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheService.getCacheMap("a.dat").getStatus(REMOTE));
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("a.dat").toPath())).contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem(REMOTE).status);
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aCachedFileIsDeletedOrTheFailureReported() throws Exception {
        cache.selectFile("a.dat");
        host.settle();
        cache.download(REMOTE);
        host.settle();
        String path = cache.getFilePath(REMOTE);

        // a path that cannot be deleted: a folder with a file in it
        File folder = new File(cache.getCacheDirectory(), "kept");
        // mkdirs makes both kept and kept/inside directories, so File deletion of kept fails
        // because it is not empty.
        new File(folder, "inside").mkdirs();
        AudioCacheMap map = AudioCacheService.getCacheMap("a.dat");
        map.setPath(REMOTE, folder.getPath());
        broadcasts.clear();
        // The call returns true even though the failure is only reported afterwards, through the
        // ERROR broadcast and its message.
        assertTrue(cache.deleteCachedFile(REMOTE));
        host.settle();
        assertEquals(List.of("ERROR"), actions());
        assertEquals("Unable to delete " + folder.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // the delete ends after the service is gone
        map.setPath(REMOTE, path);
        broadcasts.clear();
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", REMOTE));
        // onDestroy runs before settle, so the delete has to finish without a live service; the
        // item then becomes unavailable with the READY status.
        host.deliver();
        cache.onDestroy();
        host.settle();
        assertEquals(List.of("DELETED"), actions());
        assertFalse(new File(path).exists());
        assertFalse(map.getItem(REMOTE).available);
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus(REMOTE));
    }

    @Test
    public void entriesBeyondTheSizeAreDroppedUnlessPinned() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map holding at most 2 entries, whose callback records each deleted URI and marks
        // failed deletions.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : " failed")));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            File file = new File(dir, name);
            file.createNewFile();
            map.setPath(name, file.getPath());
        }
        // Adding c and then d pushes the size to 3 each time, so a and then b are dropped and
        // their files deleted.
        assertEquals(List.of("a", "b"), deleted);
        assertFalse(map.containsFile("a"));
        assertFalse(new File(dir, "a").exists());

        map.setPinned("c", true);
        map.setPinned("d", true);
        // With c and d pinned and the size limit of 2 reached, e is not kept, so its status reads
        // NONE.
        map.setStatus("e", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.containsFile("c") && map.containsFile("d"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("e"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("c", CacheItem.CacheStatus.PLAYING);
        // Merging brings in c's PLAYING status from a map that has no path for it, and c's path
        // then reads as empty.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.PLAYING, map.getStatus("c"));
        assertEquals("", map.getFilePath("c"));
    }
}
