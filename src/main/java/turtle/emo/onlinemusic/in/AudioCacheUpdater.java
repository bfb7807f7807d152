/*
 * On the IntentService's worker thread, takes the map registered for the AUDIO_CACHE_FILENAME
 * extra or else loads it from disk. It records KEY as downloaded under PATH's file name, saves the
 * map back to the same file and broadcasts the outcome.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that isn't the current one: KEY is marked
 * downloaded, at PATH, in AUDIO_CACHE_FILENAME, which is saved again. It reports SAVED or ERROR
 * with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.KEY");
        String path = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so code holding it sees the new entry;
            // otherwise the file is read.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No saved file yet means an empty map, so the first download into a cache
                    // still creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Only the file name is kept, and getFilePath later joins it to the cache directory,
            // so PATH has to lie in that directory.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // On a registered map this tells its status listener, if it has one, of the change to
            // DOWNLOADED.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go into the broadcast, so the receiver gets KEY, PATH and the
        // file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
