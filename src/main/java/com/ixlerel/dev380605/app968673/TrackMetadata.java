package com.ixlerel.dev380605.app968673;

/**
 * What a live stream's server reports on its status page: whether it is on the air, its
 * listeners, bitrate and the song now playing.
 */
public class TrackMetadata {
    /**
     * One shared instance: every empty() call returns it, so its fields must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as an empty string, not null.
     */
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String songTitle() {
        return songTitle;
    }
}
