/*
 * Fixed switches for track caching and auto-download: both always return true, and no setting is
 * read.
 */
package turtle.emo.onlinemusic.in;

/**
 * Caching of remote tracks, and downloading queued tracks on their own, are both switched on.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
