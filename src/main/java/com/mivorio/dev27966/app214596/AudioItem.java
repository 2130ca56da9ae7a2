package com.mivorio.dev27966.app214596;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from, its texts and tags, and its kind.
 */
public class AudioItem implements Parcelable {

    /** The codes of R.array.AudioNNNNN_track_types. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server, which can be downloaded into the cache. */
        REMOTE,
        /** A live (SHOUTcast) stream. */
        STREAM,
        /** An RSS feed, expanded into one REMOTE track per enclosure. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its fields are real values, so only matches() keeps it apart from actual rows, and it does
     * so by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder for "no item", which matches no real row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when a is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * Equal uris make two items the same track, titles aside; the empty item never matches
     * anything, itself included.
     */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Every kind but ASSET counts as remote, so streams and feeds are remote too.
     */
    public boolean isRemote() {
        return !isAsset();
    }

    /**
     * Only REMOTE items are downloadable, never streams or feeds.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes by name and must not be null; the write order must match createFromParcel.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read in the order writeToParcel wrote; the type is filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that no constant has.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
