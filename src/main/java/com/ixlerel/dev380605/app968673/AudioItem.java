/*
 * Describes one track as a parcelable value that passes between screens and the playback service.
 * Its URI decides where the track is read from: an asset (isAsset), a remote URL (isRemote), or
 * neither. sameAs and same decide whether two items are the same track.
 */
package com.ixlerel.dev380605.app968673;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names an asset in the playlist's asset folder;
 * an http(s) uri a remote file or live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared by every caller of empty(), so it is one instance rather than a fresh one per call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean sameAs(AudioItem other) {
        // Compares URI and track type only; title and tags may differ.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        return a == b || (a != null && a.sameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel exactly, because a parcel
        // holds values without names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read after the three tags, so it is null until the last read sets it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
