/*
 * Holds the audio cache state for each track URI, namely the file, pinned flag, status and
 * progress. It is read by the playback and cache services and saved to JSON by them. Single reads
 * and writes lock the map. Listener calls and file deletion run outside the lock, so a listener
 * can call back into the map. Every setter goes through change, then changed. The status listener
 * is told first, then trim drops the least recently used unpinned entries until the count is back
 * within size.
 */
package com.ixlerel.dev380605.app968673;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of remote tracks by URI, least recently used first. Each change tells the
 * status listener. The map is bounded by its size: unpinned entries beyond it are dropped and
 * their files deleted, which the delete listener hears.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * With size 0, any change to this map drops every unpinned entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheManager.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Access order is on, so every get and put, including reads such as containsFile, moves that
     * entry to the most recently used end that trim reaches last.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cacheFile != null && !item.cacheFile.isEmpty();
    }

    /** Whether the entry waits for its download, so the downloader's reports belong to it. */
    public synchronized boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        return item != null && (item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).cacheFile;
    }

    /** The partial file a running download writes before it becomes the entry's file. */
    public synchronized String getTempPath(String uri) {
        // Example: a file path "/x/t.mp3" gives "/x/t.mp3.part". A track with no file gives "".
        return containsFile(uri) ? getFilePath(uri) + ".part" : "";
    }

    public String getDirectory() {
        Context context = ActivityThread.currentApplication();
        File base = context.getExternalFilesDir(null);
        // Falls back to internal storage when getExternalFilesDir returns null, as it does when
        // external storage is unavailable.
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new file in the cache directory for the track, unique to its URI. */
    public String createTempPath(String uri) {
        // The URI's hash in hex keeps two tracks with the same file name apart. Characters outside
        // letters, digits, dot, underscore and dash become "_", so "a b.mp3" becomes "a_b.mp3".
        String name = AudioCacheService.getFileName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + File.separator + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public void setPath(String uri, String path) {
        change(uri).cacheFile = path;
        changed(uri);
    }

    public void setPinned(String uri, boolean pinned) {
        change(uri).available = pinned;
        changed(uri);
    }

    public void setProgress(String uri, int progress) {
        change(uri).progress = progress;
        changed(uri);
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        change(uri).status = status;
        changed(uri);
    }

    /**
     * Both fields change under one lock, so the single notification never sees the new progress
     * with the old status.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = change(uri);
            item.progress = progress;
            item.status = status;
        }
        changed(uri);
    }

    /** Takes over every entry of the other map; its entries win over this map's. */
    public void mergeFrom(AudioCacheMap other) {
        // Items are copied under the other map's lock, then inserted under this map's lock. This
        // way the two locks are never held together. Each merged key counts as a fresh access and
        // moves to the most recently used end.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        trim();
    }

    /**
     * Creates a missing entry at the most recently used end. It neither notifies nor trims, so the
     * callers do that.
     */
    private synchronized CacheItem change(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        // The volatile field is read once, so the null check and the call use the same listener.
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, getStatus(uri));
        }
        trim();
    }

    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Walks from the least recently used entry and skips pinned ones. Example: with size 2
            // and entries A (pinned), B and C, only B is removed.
            while (items.size() > size && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().available) {
                    it.remove();
                    dropped.add(new String[]{entry.getKey(), entry.getValue().cacheFile});
                }
            }
        }
        for (String[] entry : dropped) {
            // Only a file that still exists is deleted and reported. An entry with no file leaves
            // the map silently.
            if (entry[1] != null && !entry[1].isEmpty() && new File(entry[1]).exists()) {
                boolean deleted = new File(entry[1]).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry[0], entry[1], deleted);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.cacheFile)
                    .put("available", item.available).put("status", item.status.name()).put("progress", item.progress));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // Entries are built with change, bypassing the setters. Loading therefore neither notifies
        // nor trims, and a file holding more entries than the default size keeps them all until
        // the next change.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.change(o.getString("uri"));
            // A missing "file" becomes "" and a missing "progress" becomes 0. A missing "status"
            // becomes NONE, but an unknown name makes valueOf throw IllegalArgumentException.
            item.cacheFile = o.optString("file");
            item.available = o.optBoolean("available");
            item.status = CacheItem.CacheStatus.valueOf(o.optString("status", CacheItem.CacheStatus.NONE.name()));
            item.progress = o.optInt("progress");
        }
        return map;
    }
}
