/*
 * Holds the state of one cached track. copy() gives a separate item with the same field values.
 */
package turtle.emo.onlinemusic.in;

/**
 * One entry of an audio cache: the cached file's name in the cache directory, whether it is
 * downloaded, its state, its download progress and the track's resume position in seconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every call to empty() returns this same instance. Compare against it by reference; to get an
     * item of one's own, use copy().
     */
    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    boolean downloaded;
    CacheState state = CacheState.NONE;
    int progress;
    int position;

    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies all five fields into a new item, so the copy's fields can be set without changing
     * this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
