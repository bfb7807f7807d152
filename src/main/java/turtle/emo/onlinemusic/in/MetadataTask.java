/*
 * Gives the metadata tasks a shared helper that reads four tags from a prepared retriever into a
 * TrackInfo and always releases the retriever afterwards, whatever the outcome.
 */
package turtle.emo.onlinemusic.in;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info tasks: a cancellable AsyncTask that reads a track's metadata off the
 * main thread. Cancelling it keeps its result from being delivered.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The title, artist, album and year tags of the retriever's source, or null when it has none
     * of them. The retriever is released.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null is returned only when all four tags are missing. When only the year is set, for
            // example, the title, artist and album come back as "" and the year keeps its value.
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year));
        } finally {
            // Release runs in its own try, so a failing release neither replaces the returned
            // value nor hides an exception thrown while reading.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
