package com.mivorio.dev677982.app721848;

/**
 * Receives the result of a background fetch on the main thread.
 */
public interface FetchCompleted<T> {
    /**
     * The default onTrackInfoError passes a TrackInfo2 here, so it suits only implementors whose T
     * is TrackInfo2.
     */
    void onFetchCompleted(T result);

    /**
     * A TrackInfoTask read gave nothing (Audio239623 remembers a live stream's unreadable page
     * here). By default the empty result is handed on like any other.
     */
    @SuppressWarnings("unchecked")
    default void onTrackInfoError() {
        ((FetchCompleted<TrackInfo2>)this).onFetchCompleted(TrackInfo2.empty());
    }
}
