package com.mivorio.dev677982.app721848;

import android.os.AsyncTask;

/**
 * Reads track info in the background and hands it to the callback on the main thread, unless the
 * task was cancelled. A failed or empty read goes to onTrackInfoError (by default: TrackInfo2.empty()).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo2> {

    private final FetchCompleted<TrackInfo2> completed;

    protected TrackInfoTask(FetchCompleted<TrackInfo2> completed) {
        this.completed = completed;
    }

    @Override
    protected final TrackInfo2 doInBackground(P... params) {
        try {
            TrackInfo2 info = read(params[0]);
            // A null from read() becomes the empty result, so onPostExecute never receives null.
            return info != null ? info : TrackInfo2.empty();
        } catch (Exception e) {
            // Any exception from read(), or from params[0] when no params are given, turns into
            // the empty result instead of failing the task.
            return TrackInfo2.empty();
        }
    }

    protected abstract TrackInfo2 read(P source) throws Exception;

    @Override
    protected final void onPostExecute(TrackInfo2 info) {
        // A cancelled task or a null callback drops the result without calling anything.
        if (!isCancelled() && completed != null) {
            // Compared by identity, so only the instance TrackInfo2.empty() returns counts as a
            // failure; a separate empty-looking result goes to onFetchCompleted.
            if (info == TrackInfo2.empty()) {
                completed.onTrackInfoError();
            } else {
                completed.onFetchCompleted(info);
            }
        }
    }
}
