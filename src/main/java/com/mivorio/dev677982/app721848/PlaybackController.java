package com.mivorio.dev677982.app721848;

import android.media.MediaPlayer;

/** The service's player as its callers drive it. A live stream has no position to seek to. */
class PlaybackController {
    private final MediaPlayer player;
    private final boolean live;

    PlaybackController(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    boolean supports(PlaybackCommand.Command command) {
        // Every command but SEEK_TO is supported; SEEK_TO is supported only when not live.
        return command != PlaybackCommand.Command.SEEK_TO || !live;
    }

    /**
     * Callers check supports(SEEK_TO) first; this call does no check of its own.
     */
    void seekTo(int position) {
        player.seekTo(position);
    }
}
