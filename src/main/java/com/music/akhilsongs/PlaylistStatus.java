package com.music.akhilsongs;

/**
 * The status of the last request to the playlist manager.
 */
public enum PlaylistStatus {
  /**
   * Each request (load, expand or save) has its own in-progress status and outcome statuses.
   */
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
