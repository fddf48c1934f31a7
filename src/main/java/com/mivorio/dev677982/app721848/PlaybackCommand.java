package com.mivorio.dev677982.app721848;

/** What a PlaybackController can be asked whether it supports. */
public class PlaybackCommand {
    /**
     * The one command. PlaybackController.supports() refuses it for a live stream.
     */
    public enum Command {
        SEEK_TO
    }
}
