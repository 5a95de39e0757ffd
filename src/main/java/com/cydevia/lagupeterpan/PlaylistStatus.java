/*
 * Request lifecycle values: load outcomes first, then the expand and save steps, each ending in
 * success, error or, for load and expand, cancel.
 */
package com.cydevia.lagupeterpan;

/**
 * The steps and results of Audio498439_PlaylistManager's requests.
 */
enum PlaylistStatus {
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
