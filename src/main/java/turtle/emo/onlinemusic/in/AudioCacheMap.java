/*
 * Holds per-track cache entries keyed by uri in a concurrent map and keeps them on disk in a
 * binary format that save writes and load reads back. Setters create a missing entry through
 * entry, so any setter call makes the key present; readers never create one and get
 * CacheItem.empty() instead. merge folds a second map in, deletes files that would be kept twice,
 * and reports each deletion through deleteCallback.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio cache: its entries by track uri. Status changes go to statusListener. The cached files
 * are in one directory on the external storage, and the map is saved to a file in the app's files.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * An empty map that no service owns.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both callbacks are volatile and are read once into a local before use, so another thread can
     * swap or clear them without the null check and the call seeing different values.
     */
    volatile DeleteCallback deleteCallback;
    volatile AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Stores a blank CacheItem on first use, so every setter can act on a key that has no entry
     * yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    boolean hasEntry(String key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * The entry, or the empty item when there is none.
     */
    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : entries.get(key);
        // Absent keys get the empty item, so getState and isCached need no null check.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Sets the state, and tells statusListener when it changes.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        CacheItem item = entry(key);
        // The listener hears only real changes: setting DOWNLOADED twice fires once.
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            entry(key).downloaded = downloaded;
        }
    }

    void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    void setFilename(String key, String fileName) {
        if (key != null) {
            entry(key).fileName = fileName;
        }
    }

    void setPosition(String key, int seconds) {
        if (key != null) {
            entry(key).position = seconds;
        }
    }

    String getDirectory() {
        // Rebuilt from the external storage root on each call.
        return new File(Environment.getExternalStorageDirectory(), "turtle.emo.onlinemusic.in/audio_cache").getPath();
    }

    /**
     * A name in the cache directory for the uri's file: its last path segment, behind the uri's
     * hash so that two uris with the same last segment don't meet.
     */
    String generateFilename(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        // Keeps the last path segment and replaces each character outside the allowed set with an
        // underscore, giving 'song_one.mp3'.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in a slash leaves an empty segment, so 'audio' is used; the result is the
        // uri's hash in hex, an underscore, then the name.
        return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    /**
     * The entry's file in the cache directory, or "" without a file name.
     */
    String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // A key with no entry also gives "", since the empty item is read; callers must test for
        // an empty string, not only for null.
        return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * Takes in the other map's entries that this one lacks, or whose file this one hasn't got. A
     * downloaded file that the other map holds beside this one's is deleted, and deleteCallback is
     * told.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> pair : other.entries.entrySet()) {
            String key = pair.getKey();
            CacheItem theirs = pair.getValue();
            CacheItem ours = entries.get(key);
            // A missing entry, or one here that isn't downloaded while theirs is, is replaced by a
            // copy of theirs.
            if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                entries.put(key, theirs.copy());
            } else if (theirs.downloaded && !theirs.fileName.equals(ours.fileName)) {
                File file = new File(getDirectory(), theirs.fileName);
                // deleted is false when the file was already gone; the callback is told either
                // way.
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Saves the entries to the named file of the app's files.
     */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: an int count, then per entry the key, file name, downloaded flag, state
            // name, progress and position; load reads them in the same order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> pair : entries.entrySet()) {
                CacheItem item = pair.getValue();
                out.writeUTF(pair.getKey());
                // DataOutputStream.writeUTF throws NullPointerException on null, so every saved
                // entry needs a non-null file name.
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Loads a map saved by save. An absent file throws FileNotFoundException, and one that isn't
     * a saved map throws IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for an absent file before anything is read,
        // which AudioCacheLoader reports on its own.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or below reads no entries; a file cut short throws EOFException, an
            // IOException, from the next read.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below so callers see one kind of failure.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
                cacheMap.entries.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a saved audio cache: " + filename, e);
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
