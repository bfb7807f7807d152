/*
 * Keeps the current cache map of downloaded audio files, starts the helper services that download,
 * save, load and update cache files, and turns their local broadcasts into AudioCache broadcasts
 * for the rest of the app. Commands arrive through onStartCommand or the AudioCacheApi methods,
 * and the receivers registered in onCreate handle the results that come back. A static registry
 * maps cache file names to maps, so the saver, the loader and later instances of this service can
 * reach the same map by name. download() raises activeDownloads and moves the service to the
 * foreground; every finished, failed or cancelled download that was counted lowers it, and at zero
 * the service saves the map if it changed and leaves the foreground. savingFile, loadingFile and
 * pendingLoad make sure one save or load per name is in flight, and the three timestamps decide
 * whether a save is needed.
 */
package turtle.emo.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import turtle.emo.onlinemusic.in.CacheItem.CacheState;

/**
 * Background service to save/load audio caches to disk, and download audio files to local cache directory.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Compared by isChanged. Status changes advance lastActivityTime, and each completed save
     * sets lastSaveTime to saveStartTime, when it started.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Taken when a save is requested. Example: a save starts at 1000, a status changes at 1500 and
     * SAVED arrives at 2000, so lastSaveTime becomes 1000 and lastActivityTime 1500 is still
     * newer, so the change made during the save is saved again.
     */
    private long saveStartTime;
    /**
     * Name of the file a save was started for, or "" when no save is running. saveFile refuses to
     * start a second save of the same name, and the saver receiver only acts on a result whose
     * name matches this one.
     */
    private String savingFile;
    /**
     * Name of the file a load was started for, or "" when no load is running. loadFile skips a
     * name equal to it, and the loader receiver reports errors and cancels only for this name.
     */
    private String loadingFile;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leave the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is cacheMap, or "" when none is current. download() tags
     * each download with it, which is how FileDownloaderReceiver later tells whether a result
     * belongs to the current map.
     */
    String currentFile = "";
    /**
     * Source URIs of downloads started by download() or reported as DOWNLOADING. Each removal sets
     * it back to null once it is empty, so null means nothing is pending, and isPending and
     * addPendingDownload both accept null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download started by download(). The receivers lower it when a pending
     * or current download ends and clamp it at zero, which is when the service saves if changed
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Created on first use and then reused, so progress updates rebuild the same notification that
     * startForeground showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The four receivers below are non-null only while registered. onCreate registers each one
     * only if its field is null, and onDestroy unregisters each one and nulls its field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static so that maps outlive a single service instance. It is created on the first
     * registerMap call and stays null until then, which getCacheMap checks for.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Cache maps by their file name
    /**
     * Reads the flag that markNotFound stored in this service's private preferences. For "a.cache"
     * the key is "notfound_a.cache". An empty name, or a name that was never marked, gives false.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag that wasNotFound reads. apply() writes it in the background. A null or empty
     * name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for filename. A null or empty filename changes nothing.
     */
    public static void registerMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or while nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // Returns the part of the path after the last '/' (or '\' if there is no '/')
    private static String getFileName(String path) {
        // Example: "/a/b/c.mp3" has its last '/' at index 4, so substring(5) gives "c.mp3";
        // "a\\b.mp3" gives "b.mp3"; "c.mp3" has no separator and is returned unchanged.
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Handed to each map this service creates or adopts. A successful delete is broadcast as
     * DELETED; a failed one is broadcast as an ERROR that carries the key and a message naming the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * True while a status change is newer than the start of the last completed save. lastSaveTime
     * is set when the SAVED broadcast arrives, to the time that save started.
     */
    private boolean isChanged() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. A SAVED result sends its autoplay
     * intent and a DOWNLOADED broadcast. SAVED, ERROR and CANCELLED all settle the pending
     * bookkeeping when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isSaved = ("turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action));
            final boolean isErrored = "turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action);
            final boolean isCancelled = "turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
            if (isSaved) {
                final String key = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the pending check, so it runs whether or
                    // not this service counted the download. A CanceledException is ignored so
                    // that the bookkeeping below still runs.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key was counted in activeDownloads, so only a pending key
                    // lowers it. Any other key is just broadcast.
                    if (isPending(key)) {
                        // Remove from pending set if it isn't already removed
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (isErrored) {
                final String key = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    // ERROR and CANCELLED from the updater send no broadcast here; they only
                    // release the pending slot and the count.
                    if (isPending(key)) {
                        // error - Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (isCancelled) {
                final String key = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Cancelled - Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event is applied to cacheMap only when the download was
     * tagged with the current file, or when the current map already has an entry for the URI. A
     * finished download tagged with another file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFile that download() put into the intent. If setCurrentFile or
            // closeCache ran since then, the tag no longer matches and isCurrent is false.
            final boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("turtle.emo.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                // DOWNLOADING marks the status and adds the URI to the pending set but does not
                // raise activeDownloads; only download() does that. Adding an existing key again
                // has no effect on the ArraySet.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    final String toPath = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("turtle.emo.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener told about
                        // the DOWNLOADED status already sees the entry as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // Run the "play song" intent for this downloaded file, if it has one
                        if (intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether this download is counted as an active download
                        final boolean fromList = (isCurrent || isPending(fromUri));
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (fromList) {
                            // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block also runs when the current map has an entry for the URI, so one
                    // result can update the current map and also be forwarded to the updater for
                    // the file it was tagged with. An untagged download (null or empty filename)
                    // is not forwarded.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent = new Intent("turtle.emo.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including the autoplay ones, are copied
                                // first, so the three puts below override any keys with the same
                                // name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("turtle.emo.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("turtle.emo.onlinemusic.in.extra.KEY", fromUri);
                            updateIntent.putExtra("turtle.emo.onlinemusic.in.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // PROGRESS only redraws the notification; it changes neither the map nor the counters.
            // The title is the last part of TO_PATH, for example "c.mp3" from "/x/c.mp3".
            if ("turtle.emo.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    final long totalBytes = intent.getLongExtra("turtle.emo.onlinemusic.in.extra.TOTAL_BYTES", 0L);
                    final long progressBytes = intent.getLongExtra("turtle.emo.onlinemusic.in.extra.PROGRESS_BYTES", 0L);
                    final String toPath = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.TO_PATH");
                    final String title = (toPath == null ? "" : getFileName(toPath));
                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // content of the foreground notification and does not add a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download moves to CANCELLED in the map. Like ERROR below, it lowers the
            // count only if it was current or pending.
            if ("turtle.emo.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        // Cancelled - Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("turtle.emo.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    final String errorDescription = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.ERROR_MESSAGE");
                    if (errorDescription != null && errorDescription.length() > 0) {
                        // The description, when given, travels in the FILE extra of the ERROR
                        // broadcast; without one, FILE is "".
                        broadcastError(errorDescription);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        // Error - Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement ActiveDownloads, save cache if nothing is pending anymore, and stop foreground when done
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of a save started by saveFile. A result counts only when its name
     * matches savingFile. Every outcome clears savingFile and then runs a deferred pendingLoad, so
     * a load that waited for the save starts after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isSaved = ("turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action));
            final boolean isErrored = "turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action);
            final boolean isCancelled = "turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action);
            // Only SAVED moves lastSaveTime forward. After CANCELLED or ERROR, isChanged stays
            // true and a later saveIfChanged tries again.
            if (isSaved) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Save complete, update lastSaveTime so an unchanged cache isn't saved again,
                    // while a change made during the save still is
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Unset savingFile and try to load pendingLoad (if any)
                    savingFile = "";
                    // loadFile already clears pendingLoad when the names match; the next line
                    // clears it in every case.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if (isCancelled) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Cancelled, mark state as no longer saving
                    broadcastCancelled(filename);
                    // Unset savingFile and try to load pendingLoad (if any)
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if (isErrored) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Error, mark state as no longer saving
                    broadcastError();
                    // Unset savingFile and try to load pendingLoad (if any)
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheLoader runs. Normal loads are matched against currentFile or
     * loadingFile. MERGE_AND_DELETE loads fold the loaded map into the current one and remove the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isLoaded = "turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action);
            final boolean isFileNotFound = "turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action);
            final boolean isErrored = "turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action);
            final boolean isCancelled = "turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action);
            if (isLoaded) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean isMergeAndDelete = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        // Merge the current map into the loaded map, make the loaded map the current one and mark the loaded cache file as "not found",
                        // as its map was merged and the file is deleted below
                        boolean mergeDone = false;
                        // The loaded map is looked up in the registry by file name. If nothing is
                        // registered under that name, or the name is the current file, nothing is
                        // merged and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);
                            if (loadedCacheMap != null) {
                                // Set listeners and merge cache maps if needed
                                loadedCacheMap.deleteCallback = deleteCallback;
                                loadedCacheMap.statusListener = mapStatusListener;
                                // The current in-memory map is merged into the loaded one, which
                                // then becomes current, so entries from both maps end up in the
                                // one kept.
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    loadedCacheMap.merge(cacheMap);
                                }
                                // Set new cache map
                                cacheMap = loadedCacheMap;
                                // The merged map takes over the current file's slot in the
                                // registry, so later saves of currentFile write it.
                                registerMap(currentFile, cacheMap);
                                // Delete file if it still exists
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs in the background and its result is not
                                    // acted on. The not-found flag below is set either way.
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(final boolean success) {
                                        }

                                    });
                                    deleter.execute(path);
                                }
                                // Set "not found" flag so it doesn't look for it again
                                markNotFound(AudioCacheService.this, filename);
                                mergeDone = true;
                                // Unregister this cache map as it has been merged with another (and its file is being deleted).
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Broadcast loaded message if map was merged
                        if (mergeDone) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current file.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load counts only if its file is still current.
                        // setCurrentFile(filename, true) adopts the map registered for that name,
                        // attaches this service's listeners, and merges the previous current map
                        // into it when the two differ.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            // The freshly loaded map counts as a change, so isChanged turns true
                            // and the next saveIfChanged writes it.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if (isFileNotFound) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                final boolean isMergeAndDelete = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is remembered through the not-found flag and no
                // error is reported. For a normal load, an error goes out only if it is the file
                // being loaded.
                if (isMergeAndDelete) {
                    // Set "not found" flag so it doesn't look for it again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (isErrored) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                final boolean isMergeAndDelete = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not reported. Errors of other loads are reported only
                // for the file being loaded, which also clears loadingFile.
                if (!isMergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (isCancelled) {
                final String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Optional outside listener. mapStatusListener forwards each status change to it after
     * broadcasting the change.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map that becomes current, so any status change in that map marks the cache
     * as changed and is broadcast.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheState state) {
            lastActivityTime = System.currentTimeMillis(); // Note the last time any status changed in case it needs to be saved later
            broadcastStatusChange(state, key);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Created when the service is constructed, before onCreate runs. onCreate replaces it only if
     * it is null or the shared EMPTY map. onDestroy sets it to null, which is why the public
     * methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Name of a load deferred until the running save ends, or "". AudioCacheSaverReceiver starts
     * it after any save outcome, and loadFile and the loader receiver clear it when they handle
     * that name.
     */
    private String pendingLoad = "";

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8 and later.
     * setOnlyAlertOnce keeps the frequent progress rebuilds from alerting again, and setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set lazily, because the removal code in the receivers sets it to null once it is
     * empty.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later a notification must name an existing channel, so the channel is
        // created here before download() can call startForeground. The low importance, secret
        // lockscreen visibility and disabled badge, lights and vibration keep the notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has usually created a map already. Only a missing map or the
        // shared EMPTY map is replaced, so that the mutable map belongs to this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Without this listener, status changes would neither advance lastActivityTime nor be
        // broadcast.
        cacheMap.statusListener = mapStatusListener;
        // Register file download receiver
        if (downloaderReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("turtle.emo.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("turtle.emo.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("turtle.emo.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("turtle.emo.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("turtle.emo.onlinemusic.in.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        // Register AudioCacheSaver broadcast receiver
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }
        // Register AudioCacheLoader broadcast receiver
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        // Register AudioCacheUpdater broadcast receiver
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("turtle.emo.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
        // file name is given. With ONLY_IF_CHANGED, a save is skipped unless isChanged(); for
        // example, lastActivityTime 500 against lastSaveTime 800 skips it.
        final String action = intent.getAction();
        if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // If the name is still empty because no file is current, loadFile ignores it and
            // nothing happens.
            loadFile(filename);
        } else if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.SET_ITEM")) {
            // Not implemented
        } else if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("turtle.emo.onlinemusic.in.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: don't recreate this service if it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, on the next bind.
        return true; // Call onRebind() if bound after return
    }

    /**
     * Saves the current map under currentFile. When currentFile is "", saveFile does nothing, so
     * changes to an unnamed map are not written.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveFile(currentFile, cacheMap);
        }
    }

    private void saveFile(final String filename, final AudioCacheMap cacheMap) {
        // The map is registered under the name so that the saver, which receives only FILENAME,
        // can fetch it with getCacheMap. A save is refused while one for the same name is in
        // flight; it is not queued.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            // If not already saving this filename, save it, otherwise wait until save is done or error triggered first
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);
            saverIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
            savingFile = filename;
            // Recorded before the saver starts, so any change after this moment stays newer than
            // the lastSaveTime the SAVED result will set.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // Loads the specified cache file asynchronously, unless it is already being loaded.
    final void loadFile(final String filename) {
        // Skips null, empty and in-flight names. The loader is started as an ordinary service,
        // unlike the saver, which is started as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // If not already loading this filename, load it, otherwise do nothing
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    @Override
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (!isPending(fromUri)) {
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                return false;
            }
            // A cached entry whose file is gone from disk falls through to a fresh download, as
            // does any request with overwrite set.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                // Set queued status initially, then create the parent directories
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                // The result of mkdirs is ignored, since the directory may already exist. The
                // generated name is stored in the map first, so getFilePath below returns the full
                // target path.
                new File(cacheMap.getDirectory()).mkdirs();
                final String toFilename = cacheMap.generateFilename(fromUri);
                cacheMap.setFilename(fromUri, toFilename);
                // Create file downloader intent
                final Intent fileDownloader = new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*"); // Expect an audio file
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY", autoPlay); // Play file after downloading
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFile); // Identifies the cache map this download belongs to
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite parameter only
                // decides whether the cache check above is skipped.
                fileDownloader.putExtra("turtle.emo.onlinemusic.in.extra.OVERWRITE", false);
                // text/html is listed as a type the downloader should refuse, so a web page served
                // in place of audio is not taken as the file.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloader.putStringArrayListExtra("turtle.emo.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Show the download notification and count this download as active
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted and moved to the foreground only for a download that starts.
                // stopForeground(true) runs when a receiver brings the count back to zero.
                activeDownloads++;
                // Goes to the foreground before the downloader starts. The notification id matches
                // the one PROGRESS updates use.
                startForeground(R.id.audio_download_notification, notification);
                startService(fileDownloader);
                // Added after the downloader is started. A DOWNLOADING event for the same URI adds
                // it again, which changes nothing.
                addPendingDownload(fromUri);
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean delete(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
            final String filename = cacheMap.getFilePath(key);
            if (filename != null && filename.length() > 0) {
                final File file = new File(filename);
                // Delete file and if successful, remove from map and set state to ready
                if (file.exists()) {
                    // The map is changed only in the callback, after the file is gone. The
                    // callback changes the map present when delete() was called, which stays
                    // even if this service is destroyed meanwhile.
                    final AudioCacheMap map = cacheMap;
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(final boolean success) {
                            // If file was deleted successfully, update cache and status and notify, otherwise report an error
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheState.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleter.execute(filename);
                    return true;
                } else {
                    // The file is already gone, so the map is corrected right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isCached(final String key) {
        return ((cacheMap != null) && cacheMap.isCached(key));
    }

    @Override
    public final boolean hasEntry(final String key) {
        return ((cacheMap != null) && cacheMap.hasEntry(key));
    }

    @Override
    public final CacheItem getItem(final String key) {
        // Returns CacheItem.empty() when there is no map, for example after onDestroy, not null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getFilePath(final String key) {
        return (cacheMap != null ? cacheMap.getFilePath(key) : "");
    }

    /**
     * Does nothing if filename is null or empty or is already being saved.
     */
    final void saveCache(final String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * The map of filename stops being current. It stays registered, so a save of it in flight
     * still writes it.
     */
    final void closeCache(final String filename) {
        // Only the current file can be closed. The fresh map gets this service's listeners, so
        // later status changes are still tracked, while the old map stays in the registry.
        if (filename != null && filename.equals(currentFile)) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = mapStatusListener;
            currentFile = "";
        }
    }

    /**
     * The named file in the cache directory.
     */
    final String getCacheFilePath(final String fileName) {
        // Needs a non-null cacheMap, so it must not be called after onDestroy.
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Keeps a track's resume position, in seconds.
     */
    final void setPosition(final String key, final int seconds) {
        // Advances lastActivityTime directly, so the next save-if-changed writes the new position.
        if (cacheMap != null) {
            cacheMap.setPosition(key, seconds);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * If a map is registered for filename, it is adopted; with loadAfterSave, the previous current
     * map is first merged into it. Otherwise a new empty map is created, registered under the name
     * and its file is loaded, and the LOADED result later calls back here with loadAfterSave true.
     */
    final void setCurrentFile(final String filename, final boolean loadAfterSave) {
        final AudioCacheMap loadedCacheMap = getCacheMap(filename);
        if (loadedCacheMap == null) {
            // Create a new cache map and try to load its file
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = mapStatusListener;
            // Registered before the load starts, so getCacheMap(filename) already returns this map
            // while the load is in flight.
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Attach listeners to the registered cache map
            loadedCacheMap.deleteCallback = deleteCallback;
            loadedCacheMap.statusListener = mapStatusListener;
            // If the registered map is different from the current map, merge the current map into it if requested, then make it current
            if (loadAfterSave && cacheMap != null && loadedCacheMap != cacheMap) {
                loadedCacheMap.merge(cacheMap);
            }
            cacheMap = loadedCacheMap;
        }
        // Update current file
        currentFile = filename;
    }

    @Override
    public final void setStatus(final String key, final CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void setDownloaded(final String key, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void updateProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Same as download with no overwrite and no autoplay, so an existing cached file is reused.
     */
    @Override
    public final boolean enqueueDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * The state goes as its enum name, for example "DOWNLOADING", and the key goes in the FILE
     * extra.
     */
    void broadcastStatusChange(final CacheState state, final String key) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("turtle.emo.onlinemusic.in.extra.STATUS", state.name());
        statusIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Carries no detail; FILE is "".
     */
    void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The description goes in the FILE extra, not in ERROR_MESSAGE, unlike broadcastErrorFor.
     */
    void broadcastError(final String errorDescription) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILE", errorDescription);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Names the affected key in FILE and puts the message in ERROR_MESSAGE.
     */
    void broadcastErrorFor(final String fromUri, final String errorDescription) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("turtle.emo.onlinemusic.in.extra.ERROR_MESSAGE", errorDescription);
        errorIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastLoaded(final String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastCancelled(final String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("turtle.emo.onlinemusic.in.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("turtle.emo.onlinemusic.in.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Works with a null set or a null URI, both of which give false.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

}
