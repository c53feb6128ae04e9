package com.ixlerel.dev380605.app968673;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads what a remote track offers: with a TrackTagsCallback the tags of a file at a URL; with a
 * Listener the status page of a live stream, reporting failures through onStatus (STATUS_ERROR
 * when the server cannot be reached, STATUS_NO_METADATA when its page cannot be parsed) before
 * onMetadata.
 */
public class StreamMetadataTask extends MetadataTask<String, Object> {
    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onStatus(String message, int status);
    }

    public static final int STATUS_ERROR = -1;
    public static final int STATUS_NO_METADATA = -3;

    private final TrackTagsCallback callback;
    private final Listener listener;
    /**
     * Set on the background thread and read in onPostExecute; a null message means no failure.
     */
    private String statusMessage;
    private int status;

    public StreamMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public StreamMetadataTask(Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        if (listener != null) {
            try {
                TrackMetadata metadata = ShoutcastMetadataTask.parse(ShoutcastMetadataTask.readStatusPage(urls[0]));
                // Compared by identity, which matches the failure result of parse only while
                // empty() hands out one shared instance.
                if (metadata == TrackMetadata.empty()) {
                    status = STATUS_NO_METADATA;
                    statusMessage = "No metadata in the status page of " + urls[0];
                }
                return metadata;
            } catch (IOException e) {
                status = STATUS_ERROR;
                statusMessage = e.toString();
                return TrackMetadata.empty();
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any failure to read tags yields null, which is passed on to onTagsLoaded.
            return null;
        } finally {
            try {
                // release is declared to throw IOException on newer SDKs; a failure there does not
                // change the result.
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            // onStatus is called only on failure, and always before onMetadata.
            if (statusMessage != null) {
                listener.onStatus(statusMessage, status);
            }
            listener.onMetadata((TrackMetadata) result);
        } else {
            // Each constructor sets exactly one of callback and listener, so callback is set here.
            callback.onTagsLoaded((TrackTags) result);
        }
    }
}
