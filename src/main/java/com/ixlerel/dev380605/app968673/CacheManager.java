/*
 * Declares what callers can do with an audio cache keyed by track uri: choose its file, start
 * downloads with optional autoplay, look up entries, paths and readiness, and update pinning,
 * progress and status. StatusListener receives a uri together with its new CacheItem status.
 */
package com.ixlerel.dev380605.app968673;

import android.app.PendingIntent;

/**
 * What a screen may ask of the audio cache through the bound AudioCacheService.
 */
public interface CacheManager {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    void selectFile(String filename);

    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    String getCacheDirectory();

    CacheItem getCacheItem(String uri);

    boolean isReady(String uri);

    boolean containsFile(String uri);

    void setPinned(String uri, boolean pinned);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    String getFilePath(String uri);

    String getTempPath(String uri);
}
