/*
 * Decodes the tags of the first descriptor passed to execute on a background thread and hands them
 * to the callback once finished. A track the retriever cannot read gives null tags.
 */
package com.ixlerel.dev380605.app968673;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsCallback callback;

    public AssetMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = files[0];
            // Offset and length pick the track out of the asset's file, since an asset descriptor
            // can cover only part of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and on failure; only the first descriptor is
            // closed, because only it is read.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsLoaded(tags);
    }
}
