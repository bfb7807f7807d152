/*
 * A non-instantiable holder of the Listener through which StreamMetadataTask reports. On a
 * failure, onResolveResult comes first, then onTrackData with empty stats.
 */
package turtle.emo.onlinemusic.in;

/**
 * Resolves what a live stream is playing, from its server's status page.
 */
final class TrackResolver {
    private TrackResolver() {
    }

    interface Listener {
        /**
         * Reports a status page that could not be used: -1 when it couldn't be fetched, -3 when
         * it couldn't be read. The first argument is the stream's uri.
         */
        void onResolveResult(String uri, int result);

        /**
         * Called on the main thread with the stream's stats, empty after a failure.
         */
        void onTrackData(StreamStats trackData);
    }
}
