package com.ixlerel.dev380605.app968673;

/**
 * Hears the tags a metadata task read, or null when none could be read.
 */
public interface TrackTagsCallback {
    /**
     * tags is null when nothing could be read, so check it before use.
     */
    void onTagsLoaded(TrackTags tags);
}
