package com.mivorio.dev677982.app721848;

/**
 * What a playlist manager is doing or last did; stored by name in the manager's preferences and
 * sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming a constant breaks saved values; reordering does not.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
