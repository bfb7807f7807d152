/*
 * Handles each request on the IntentService's worker thread: it reads the track, the asset folder
 * and the sound type from its extras, picks the shared folder for that type, copies the track
 * there, and makes the new MediaStore entry the default sound. The outcome goes out through
 * LocalBroadcastManager, so only receivers in this process get it. Success and error broadcasts
 * both carry the type.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * for that type, registered with the MediaStore as that kind of sound (from Android 10 on, the
 * MediaStore makes the file), and makes it the default with RingtoneManager. It reports RINGTONE_SET, or ERROR with a message when a step
 * fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so senders and receivers must use the
     * same full strings.
     */
    private static final String PREFIX = "turtle.emo.onlinemusic.in.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification, TYPE_ALL for one, uses the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.replaceAll("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one flag is true for the three known types. Any other type, which is saved
            // to the ringtones folder, sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            InputStream in = openTrack(item, folder);
            try {
                // From Android 10 the row is inserted first, because the MediaStore creates the
                // file and returns a uri to write to. Before that, the file is written first, and
                // its path is registered through DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Shared storage is the MediaStore's: it makes the file in the folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (soundUri == null) {
                        throw new IOException("The MediaStore didn't take " + name);
                    }
                    copy(in, resolver.openOutputStream(soundUri));
                } else {
                    File toDir = Environment.getExternalStoragePublicDirectory(directory);
                    // mkdirs runs only when the folder is missing. Failing to create it stops the
                    // request with an error.
                    if (!toDir.isDirectory() && !toDir.mkdirs()) {
                        throw new IOException("Unable to make " + toDir);
                    }
                    File toFile = new File(toDir, name);
                    // A file of the same name in the folder is overwritten.
                    copy(in, new FileOutputStream(toFile));
                    values.put(MediaStore.MediaColumns.DATA, toFile.getAbsolutePath());
                    soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(toFile.getAbsolutePath()), values);
                    if (soundUri == null) {
                        throw new IOException("The MediaStore didn't take " + toFile);
                    }
                }
            } finally {
                // The input is closed here on every path; copy closes the output.
                in.close();
            }
            // The default is set only after both the copy and the MediaStore insert have
            // succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra(PREFIX + "SOUND_URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // Any failure, such as a missing AUDIO_ITEM extra, which causes a
            // NullPointerException, replaces the success intent. String.valueOf turns a null
            // message into "null".
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track: a cached copy, a remote file fetched over HTTP, an asset under the folder, or a
     * local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String cachedPath = AudioService.getCachedPath(item);
        // A cached copy is used first, so a downloaded track is not fetched again.
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode sends the request. Any 4xx or 5xx status stops the request before a
            // body is read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + item.uri);
            }
            return connection.getInputStream();
        } else if (item.isAsset()) {
            // Assets are looked up under the folder when one is given, otherwise at the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Anything else is opened as a local file path.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the input, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading or writing fails. The input is left for the
            // caller to close.
            out.close();
        }
    }
}
