package com.mivorio.dev677982.app721848;

import android.content.Context;

/** The podcast player's settings. */
public class PodcastPreferences {

    /** Streaming is the only player type there is. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
