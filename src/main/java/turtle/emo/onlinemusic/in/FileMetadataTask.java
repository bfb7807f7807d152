/*
 * Takes one path or URL, reads its tags on a worker thread with readTags, and hands the result, or
 * null, to the listener on the main thread.
 */
package turtle.emo.onlinemusic.in;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a file path or a URL, and hands them to the listener, or null when
 * none could be read.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A string with "://" is treated as a URL and goes through the overload that also
            // takes request headers, here an empty map; anything else is opened as a local path.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
