/*
 * Constants fall into load, expand and save groups. Stored names are parsed back with valueOf, so
 * renaming one breaks reading older values.
 */
package com.mivorio.dev596215.app562397;

/**
 * The state of a playlist manager. The name is stored in the manager's preferences and sent in
 * its broadcasts.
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
