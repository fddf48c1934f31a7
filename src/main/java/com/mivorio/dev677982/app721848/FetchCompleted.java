package com.mivorio.dev677982.app721848;

/**
 * Receives the result of a background fetch on the main thread.
 */
public interface FetchCompleted<T> {
    void onFetchCompleted(T result);
}
