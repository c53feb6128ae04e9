package com.ixlerel.dev380605.app968673;

/**
 * Hears the info read for a track, or null when none could be read.
 */
public interface TrackInfoCallback {
    /**
     * Implementations must handle a null info.
     */
    void onTrackInfo(TrackInfo info);
}
