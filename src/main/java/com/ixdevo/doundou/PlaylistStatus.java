/*
 * Lists the stages of loading, expanding and saving a playlist, each with its result, error and
 * cancel states.
 */
package com.ixdevo.doundou;

/**
 * The playlist manager's status. The names are stored in preferences, so they must not change.
 */
enum PlaylistStatus
{
   UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
