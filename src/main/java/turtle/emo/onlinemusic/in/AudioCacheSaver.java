/*
 * Runs on the IntentService's worker thread. It takes the map AudioCacheService has registered
 * under the FILENAME extra, writes it with AudioCacheMap.save and sends a local broadcast whose
 * action ends in SAVED or ERROR. The service goes into the foreground in onCreate, before any
 * intent is handled, and AudioCacheUpdater uses the same helper.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under FILENAME to that file of the app's files, and
 * reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showInForeground(this);
    }

    /**
     * The cache service starts the saver and the updater with startForegroundService, so they
     * show themselves at once.
     */
    static void showInForeground(Service service) {
        // The notification carries only the download icon; on platform versions with notification
        // channels, the 'audio_cache' channel must already exist.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: a name with no registered map is never saved, and an IOException
        // while writing also ends here.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
