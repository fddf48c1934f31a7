package com.mivorio.dev677982.app721848;

/**
 * What the track-info dialog shows of a stream: the fields of a SHOUTcast 7.html page (current
 * listeners, status, peak, max and unique listeners, bitrate, song title), or the title and
 * bitrate read from a file. empty() is the one "nothing found" value, compared by identity.
 */
public class TrackInfo2 {

    /**
     * Its fields are public and mutable. Writing to empty() changes the value every caller shares.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** Nonzero while the stream is up. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts empty rather than null; only this package can set it.
     */
    String streamTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
