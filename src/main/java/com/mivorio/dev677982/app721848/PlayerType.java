package com.mivorio.dev677982.app721848;

/** How the player gets a podcast's tracks: it streams them. */
public enum PlayerType {
    /**
     * The only value, so every podcast's tracks are streamed.
     */
    STREAM
}
