package com.mivorio.dev677982.app721848;

/**
 * Receives a file's tags, as the older track-info callbacks ($17 helpers) receive them.
 */
public interface TrackInfoListener {
    /**
     * Delivers a TrackInfo, not the TrackInfo2 that TrackInfoTask passes to its callback.
     */
    void onTrackInfo(TrackInfo info);
}
