package com.ixlerel.dev380605.app968673;

/**
 * Tags read from an audio file.
 */
public class TrackTags {
    /**
     * Plain public fields; nothing here checks or fills them.
     */
    public String artist;
    public String album;
    public String year;
}
