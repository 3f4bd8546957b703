package com.drameto.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track the uri is the file name inside the playlist's
 * asset folder (Playlist.folder); for a remote file or a live stream it is the URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the strings of the R.array.*_track_types arrays are these names. */
    enum TrackType {
        ASSET_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    String title;
    String description;
    String uri;
    TrackType type;
    String artist;
    String album;
    String year;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for "no track"; it is the same as no real item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the uri is a web address worth showing with the title. */
    boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /** Whether the track is a file that can be downloaded into the audio cache. */
    boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    /** The same track: same kind, uri, title and description (tags read later do not count). */
    boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    boolean contentEquals(AudioItem other) {
        return isSameAs(other) && equal(artist, other.artist) && equal(album, other.album)
                && equal(year, other.year);
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(title, description, uri, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
