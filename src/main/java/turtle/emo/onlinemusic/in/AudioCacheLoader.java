/*
 * Runs on the IntentService's worker thread. It reads the cache file named in the FILENAME extra
 * with AudioCacheMap.load and registers the map with AudioCacheService under the same name. It
 * then announces the outcome with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache file FILENAME of the app's files and registers its map under that name.
 * It reports LOADED, FILE_NOT_FOUND or ERROR with the file name, and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
        // The flag is only passed back, defaulting to false, so the broadcast's receiver knows
        // what to do with the loaded map.
        broadcast.putExtra("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
