package com.mivorio.dev677982.app721848;

/**
 * A fetch of a stream's info, as the older track-info callbacks ($16 helpers) receive it.
 */
public interface Fetcher {

    interface FetchListener {
        /**
         * Gets the stream's parsed info; a failed read or parse goes to onFetchError with its
         * code.
         */
        void onFetched(TrackInfo2 info);

        /** code -1: the page could not be read, -3: it could not be parsed; text is the stream's uri. */
        void onFetchError(String text, int code);
    }
}
