package com.ixlerel.dev380605.app968673;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that read a track's tags or a stream's status.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackTags readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks, so each field may be null.
        TrackTags tags = new TrackTags();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
