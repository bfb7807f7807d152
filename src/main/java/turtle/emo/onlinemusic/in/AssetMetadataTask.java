/*
 * Opens an asset's bytes in a MediaMetadataRetriever in doInBackground, reads the tags with
 * readTags, and onPostExecute passes the result to the listener, null when reading failed.
 */
package turtle.emo.onlinemusic.in;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags, and hands them to the listener, or null when none could be read.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; an asset can be a slice of a larger file, hence the
        // offset and length.
        AssetFileDescriptor afd = afds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The descriptor is closed here whatever happens, so the caller must not close or
            // reuse it.
            try {
                afd.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
