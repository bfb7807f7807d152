/*
 * The stages of loading, expanding and saving a playlist, each with running, success, error and
 * cancelled outcomes, plus freshness states.
 */
package turtle.emo.onlinemusic.in;

/**
 * The playlist manager's last outcome, kept in its preferences under its name.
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
