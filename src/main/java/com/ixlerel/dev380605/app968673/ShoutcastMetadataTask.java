/*
 * doInBackground reads and parses the page, and onPostExecute passes the result to the callback.
 * An IOException becomes the empty metadata rather than null. readStatusPage and parse are static
 * so that StreamMetadataTask can reuse them.
 */
package com.ixlerel.dev380605.app968673;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html, whose body is
 * "listeners,status,peak,max,unique,bitrate,song title". A page that cannot be read or parsed
 * gives TrackMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String, TrackMetadata> {
    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Callback callback;

    public ShoutcastMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            return parse(readStatusPage(urls[0]));
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    static String readStatusPage(String streamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        // the status page is only served to browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Ten-second limits on connect and read make an unreachable server fail with an
        // IOException instead of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    static TrackMetadata parse(String page) {
        // Tags are stripped first; for example, "<html><body>12,1,40,500,30,128,Song,
        // Live</body></html>" becomes the bare list.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title, so the example splits into six numbers and
        // "Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count discards the whole page rather than leaving the metadata
            // half filled.
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
