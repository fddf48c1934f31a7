package com.mivorio.dev677982.app721848;

/**
 * A file's artist, album and year tags.
 */
public class TrackInfo {
    /**
     * A plain holder; each field stays null until it is set.
     */
    public String artist;
    public String album;
    public String year;
}
