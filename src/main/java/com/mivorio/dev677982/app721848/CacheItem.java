package com.mivorio.dev677982.app721848;

/**
 * What the cache knows of one track: whether its file is complete, its state, the name of its file
 * in the cache folder and the resume position the screens keep for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public boolean complete;
    public CacheState state = CacheState.NONE;
    /**
     * Starts empty, so a new item names no file.
     */
    String path = "";
    int progress;

    /**
     * A fresh item: not complete, state NONE, no file name, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
