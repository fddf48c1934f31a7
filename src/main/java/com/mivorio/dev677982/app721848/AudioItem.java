/*
 * Describes one playlist track and carries it between the service and the screens as a Parcelable.
 * StreamType decides how AudioService opens uri: as an asset, as a file path or by streaming.
 * Equality comes in two strengths: isSameTrack compares only the stream type and the uri, and
 * AudioService.play uses it to resume rather than restart, while areSame also compares every text
 * field.
 */
package com.mivorio.dev677982.app721848;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri, read by its stream type) and what it is called.
 */
public class AudioItem implements Parcelable {

    /** The track types of the playlists' track_types arrays, by their resource names. */
    public enum StreamType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), LIVE_STREAM("stream"), FEED("feed");

        final String typeName;

        StreamType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * The match ignores case, and any unknown or null name falls back to FILE: "Stream" gives
         * LIVE_STREAM, while "podcast" or null gives FILE.
         */
        static StreamType fromTypeName(String typeName) {
            for (StreamType type : values()) {
                if (type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * The strings start empty rather than null. The parcel keeps any null a caller stores, because
     * writeString and readString carry null.
     */
    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public StreamType stream = StreamType.FILE;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, StreamType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem item1, AudioItem item2) {
        // The same reference, including two nulls, counts as the same.
        if (item1 == item2) {
            return true;
        }
        if (item1 == null || item2 == null) {
            return false;
        }
        // isSameTrack comes first, so one uri under two different stream types counts as two
        // different items.
        return item1.isSameTrack(item2) && equal(item1.title, item2.title) && equal(item1.artist, item2.artist)
                && equal(item1.album, item2.album) && equal(item1.year, item2.year)
                && equal(item1.description, item2.description);
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** A remote file can be downloaded; a live stream has no end to download. */
    public boolean isDownloadable() {
        return stream == StreamType.REMOTE;
    }

    /** Played from a server, so its address means something to whoever it is shared with. */
    public boolean isRemote() {
        return stream == StreamType.REMOTE || stream == StreamType.LIVE_STREAM || stream == StreamType.FEED;
    }

    /**
     * A null other gives false, so a player that holds no item always treats a new item as a
     * different track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && stream == other.stream && equal(uri, other.uri);
    }

    /**
     * Null equals only null.
     */
    private static boolean equal(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The enum is written by its constant name, not by typeName, and valueOf reads it back.
        // The seven writes must stay in the same order as the reads in createFromParcel.
        dest.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.uri = source.readString();
            item.title = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.description = source.readString();
            item.stream = StreamType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
