package com.ixlerel.dev380605.app968673;

/**
 * One entry of an audio cache: the file a remote track is stored in and where it stands.
 * available is the pinned flag: set once the file is downloaded, cleared when it is deleted.
 */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * One shared instance with public fields: changing it changes what every caller of empty()
     * sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean available;
    public String cacheFile = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Gives a separate instance with the same four fields, so later changes to either one do not
     * reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.available = available;
        item.cacheFile = cacheFile;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
