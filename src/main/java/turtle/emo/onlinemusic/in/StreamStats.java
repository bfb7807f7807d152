/*
 * An immutable snapshot of one status page, with a single shared instance standing for a failed
 * lookup.
 */
package turtle.emo.onlinemusic.in;

/**
 * A stream server's status, from the fields of its /7.html page: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and song title.
 */
final class StreamStats {
    /**
     * Every empty() call returns this one instance of zeros and an empty title.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Declared in the page's field order, which is also the constructor's parameter order.
     */
    final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
