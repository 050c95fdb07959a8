/*
 * Loading, expanding and saving each have a running and an error value, and loading and expanding
 * can also be cancelled.
 */
package com.mivorio.dev775341.app914411;

/**
 * The playlist managers' status, kept by name in their shared preferences.
 */
public enum PlaylistStatus {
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
