/*
 * Groups the statuses by job: loading, expanding and saving, with UNKNOWN standing apart from all
 * three.
 */
package seven.jordanian.music.sh;

/**
 * The last outcome of a playlist job, as Audio45381_PlaylistManager stores and broadcasts it.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
