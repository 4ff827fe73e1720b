package com.jalbevex.songs;

/**
 * The states that a PlaylistManager sets, stores and broadcasts as it loads, expands and saves the
 * playlist.
 */
public enum Status {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
