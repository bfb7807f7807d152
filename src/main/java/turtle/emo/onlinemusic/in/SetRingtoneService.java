package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default sound of a type: it copies the track into the shared storage folder
 * for that type, registers the copy with the MediaStore as that kind of sound, and makes it the
 * default with RingtoneManager. It reports RINGTONE_SET, or ERROR with a message when a step
 * fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "turtle.emo.onlinemusic.in.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File copy = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String extension = MimeTypeMap.getFileExtensionFromUrl(copy.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (soundUri == null) {
                throw new IOException("The MediaStore didn't take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra(PREFIX + "SOUND_URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, an asset under the folder, a cached or local file, or a remote file, into
     * the shared folder of the sound type.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File toDir = Environment.getExternalStoragePublicDirectory(directory);
        if (!toDir.isDirectory() && !toDir.mkdirs()) {
            throw new IOException("Unable to make " + toDir);
        }
        String name = item.uri.replaceAll("[?#].*$", "");
        File toFile = new File(toDir, name.substring(name.lastIndexOf('/') + 1));
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        InputStream in;
        HttpURLConnection connection = null;
        if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getFilePath(item.uri)).exists()) {
            in = new FileInputStream(cacheMap.getFilePath(item.uri));
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + item.uri);
            }
            in = connection.getInputStream();
        } else if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return toFile;
    }
}
