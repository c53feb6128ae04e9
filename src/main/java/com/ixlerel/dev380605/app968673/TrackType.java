package com.ixlerel.dev380605.app968673;

import java.util.Locale;

/**
 * Kind of a playlist entry, as named in a track types array: "file" (an asset or a remote file),
 * "live_stream" or "feed" (an RSS feed whose items replace it when the playlist is expanded).
 */
public enum TrackType {
    FILE, LIVE_STREAM, FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Case and surrounding spaces are ignored: " Live_Stream " gives LIVE_STREAM. A null or
     * unknown name gives FILE instead of an error.
     */
    public static TrackType parse(String name) {
        if (name != null) {
            for (TrackType type : values()) {
                // Locale.US keeps upper-casing the same on every device. Under a Turkish locale,
                // "file" would become "FİLE" and match nothing.
                if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                    return type;
                }
            }
        }
        return FILE;
    }
}
