package com.mivorio.dev637484.app628912;

/**
 * Status of a playlist manager's last job. Stored by name in the manager's shared preferences
 * and sent by name as the STATUS extra, so the constants must keep their names.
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
