/*
 * Declares the audio cache's operations, every one keyed by a track's uri string; StatusListener
 * is how a map reports state changes, as AudioCacheMap does from setStatus.
 */
package turtle.emo.onlinemusic.in;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: entries by track uri, and downloads into the cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean enqueueDownload(String key);

    boolean delete(String key);

    boolean isCached(String key);

    boolean hasEntry(String key);

    CacheItem getItem(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);

    void updateProgress(String key, int progress);
}
