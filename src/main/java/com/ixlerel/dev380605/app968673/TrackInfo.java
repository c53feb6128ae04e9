package com.ixlerel.dev380605.app968673;

/**
 * A track's title, artist and album as the second player screen shows them.
 */
public class TrackInfo {
    /**
     * A plain mutable holder; fields that are never set stay null.
     */
    public String title;
    public String artist;
    public String album;
}
