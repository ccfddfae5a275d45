package com.ixlerel.dev5820.app645061;

/**
 * The last state of a playlist manager, kept by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant changes which value a stored name maps to.
     */
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the asked age. */
    FRESH,
    /** Found, but older than the asked age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
