/*
 * Holds the tracks, the current index and the repeat and shuffle modes, and works out which track
 * comes after or before the current one. PlaylistBuilder makes a playlist from the track arrays,
 * expanding .m3u entries into the tracks they list, and stamps its times in build(). PlaylistStore
 * is the saved form: it copies a playlist's fields and writes them as JSON with a save time.
 * load() reads them back, and the Playlist(store, context) constructor then rebuilds the playlist
 * from it. The builder's and the store's state fields are volatile, so a cancel written on one
 * thread is seen by a loop checking it on another.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, and the repeat and shuffle modes that decide which track
 * comes next. The activity, the track list and the audio service may share one instance.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a press of next or previous; TRACK_ENDED is the end of the playing track, where
     * ONE_TRACK plays the same track again.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandPolicy { AUTOMATIC, MANUAL }

    /**
     * The id names the playlist; it is also its path, the folder its asset tracks are under.
     */
    String id, title, path, folder, ownerClassName;
    /**
     * The context whose assets the playlist's relative entries are read from. It isn't saved.
     */
    Context source;
    long created, modified;
    int version;
    /**
     * With these defaults a new playlist plays in item order and stops after its last track.
     */
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    /**
     * Null until an expansion finishes. The builder records EXPANDED only when expand ran to the
     * end without being cancelled.
     */
    PlaylistBuilder.ExpandState expandState;
    /**
     * size(), and so every index check, treats a null list as empty.
     */
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes: the play order in SHUFFLE mode.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. Only setCurrentIndex, next, previous and the store constructor
     * change it.
     */
    private int currentIndex = -1;

    /**
     * Fresh playlists come only from PlaylistBuilder.build(). Restored ones come from the store
     * constructor.
     */
    private Playlist() {
    }

    /**
     * A playlist with every field that the store loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // The application context is kept rather than the given one; it lives as long as the
        // process.
        source = context.getApplicationContext();
        id = store.id;
        title = store.title;
        path = store.path;
        folder = store.folder;
        ownerClassName = store.ownerClassName;
        created = store.created;
        modified = store.modified;
        version = store.version;
        repeatMode = store.repeatMode;
        shuffleMode = store.shuffleMode;
        expandPolicy = store.expandPolicy;
        expandState = store.expandState;
        // Both lists are copied, so later changes on either side don't reach the other. A null
        // shuffle order stays null, and playOrder draws a new one when it is needed.
        items = new ArrayList<>(store.items);
        shuffleOrder = store.shuffleOrder == null ? null : new ArrayList<>(store.shuffleOrder);
        playerState = store.playerState;
        // Assigned directly, not through setCurrentIndex, so a saved index is not checked against
        // the items here. getItem still returns null for an index that is out of range.
        currentIndex = store.currentIndex;
    }

    /**
     * Playlists are shared between the screen, its list and the service, so they are touched on
     * the main thread only.
     */
    static void checkState() {
        // A thread without a looper gets null from myLooper(), which never equals the main looper,
        // so it throws too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is used off the main thread");
        }
    }

    /**
     * True when the shipped track list has an entry of the playlist type, which expanding
     * replaces by the tracks it lists.
     */
    static boolean isExpandable(Context context) {
        // Returns at the first type name that maps to PLAYLIST. An empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio533259_track_types)) {
            if (AudioItem.StreamType.fromTypeName(type) == AudioItem.StreamType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        // A null list counts as zero items, so every index is invalid and next and previous return
        // -1.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        // Validity is checked first, so -1, or an index left over after the list shrank, never
        // counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index, or -1 for no current track; any other value is ignored.
     */
    void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) leaves the index as it was, and setCurrentIndex(-1)
        // clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key of the track's cache entry: its uri, or "" for an invalid index.
     */
    String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // Never null: an invalid index and a track without a uri both give "".
        return item == null || item.uri == null ? "" : item.uri;
    }

    boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, not tracks. Two playlists with null ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Draws a new play order that holds every index once.
     */
    void shuffle() {
        // A new list is drawn on each call, so a list that someone else still holds is not
        // changed.
        List<Integer> order = indexes();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> indexes() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode, drawn anew when it doesn't fit the
     * items, and the items' order otherwise.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order whose size doesn't fit is replaced. With 3 entries and 4 items, say,
            // a new order is drawn that includes the new track, and the old order is dropped.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new list 0..size-1 is built on every call, so in SEQUENTIAL mode the order always
        // follows the current items.
        return indexes();
    }

    /**
     * Moves to the next track and returns its index. At the end of the order, ALL_TRACKS wraps to
     * the start and OFF stays, returning -1. A track that ended under ONE_TRACK is played again.
     * Without a current track, the first of the order comes next.
     */
    int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // The repeat applies only when a track ends. A press of next under ONE_TRACK moves on, and
        // at the end of the order it gives -1, as OFF does.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes 0. Example:
        // SEQUENTIAL, 3 items, current 2 → position 3, past the end. OFF returns -1 and leaves the
        // index at 2; ALL_TRACKS goes to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // In SHUFFLE mode with order [2, 0, 1] and current 0, position is 2, so track 1 becomes
        // current.
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. At the start of the order, ALL_TRACKS
     * wraps to the end and OFF stays, returning -1.
     */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        // -2 means the current index isn't in the order, that is, there is no current track. That
        // case starts at the first of the order instead of wrapping; -1 means the current track is
        // first in the order.
        if (position == -2) {
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps to the last of the order. With [2, 0, 1] and current 2, position is -1, so
            // track 1 becomes current.
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays, expanding the entries of the playlist type.
     */
    public static class PlaylistBuilder {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED, NOT_EXPANDABLE }

        String id, title, path, ownerClassName;
        Context source;
        long created, modified;
        int version;
        /**
         * These defaults are the same as Playlist's, so a builder left unset gives a sequential
         * playlist with no repeat.
         */
        ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * What the built playlist records; state is how far this builder's expansion got.
         */
        ExpandState expandState;
        /**
         * Volatile, so a cancel() from another thread is seen by expand's loop before its next
         * entry.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
            // Only source is set here. The other fields are package-private and are set directly
            // before build().
            source = context.getApplicationContext();
        }

        /**
         * The id is the playlist's path, so its assets are found under it.
         */
        PlaylistBuilder(String id, String title) {
            // This constructor leaves source null, so asset entries can't be opened: readM3u
            // throws for them, and expand leaves them out.
            this.id = id;
            this.title = title;
            this.path = id;
        }

        void cancel() {
            // The entry being read when cancel() is called is finished first. expand then stops
            // before the next entry, with the items read so far.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track per entry, as the arrays give it; a missing title or description is "".
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so calling setTracks again replaces the tracks instead of adding to
            // them.
            items.clear();
            // The files array sets the count. With 3 files and 2 titles, for example, the third
            // title is "" through at().
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.fromTypeName(at(types, i))));
            }
            return this;
        }

        /**
         * As setTracks, but an entry of the playlist type, an .m3u list in the assets under the
         * path or at a URL, is replaced by the tracks that it lists. An entry that can't be read
         * is left out.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // setTracks fills items with the raw entries. They are copied to entries, and items is
            // rebuilt from that copy.
            setTracks(files, titles, descriptions, types);
            List<AudioItem> entries = new ArrayList<>(items);
            items.clear();
            for (AudioItem entry : entries) {
                if (isCancelled()) {
                    // Returns with a partial list and state CANCELLED. expandState keeps its
                    // earlier value.
                    return this;
                }
                if (entry.streamType != AudioItem.StreamType.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    items.addAll(readM3u(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only a run that was not cancelled records EXPANDED. A cancel that comes after the
            // last entry still counts.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        private List<AudioItem> readM3u(AudioItem entry) throws IOException {
            InputStream in;
            // Remote lists are fetched from their URL. Local ones are read from the assets at
            // path/uri, or at uri alone when path is null.
            if (entry.isRemote()) {
                in = new URL(entry.uri).openStream();
            } else if (source != null) {
                in = source.getAssets().open(path == null ? entry.uri : path + "/" + entry.uri);
            } else {
                throw new IOException("No assets to read " + entry.uri + " from");
            }
            List<AudioItem> tracks = new ArrayList<>();
            // Read as UTF-8. Closing the reader also closes the stream under it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song". Without a
                    // comma, the title is null, and the track's own line is used as its title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = entry.isRemote() ? new URL(new URL(entry.uri), line).toString() : line;
                        tracks.add(new AudioItem(uri, title != null ? title : line, entry.description,
                                AudioItem.StreamType.FILE));
                        // Reset so that an EXTINF title applies only to the track right after it.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        private static String at(String[] values, int index) {
            // A null array, an array that is too short, or a null element all give "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            long now = System.currentTimeMillis();
            // id and path each fall back on the other, and folder follows path. When both are
            // null, all three stay null.
            playlist.id = id != null ? id : path;
            playlist.path = path != null ? path : id;
            playlist.folder = playlist.path;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            // A creation time that was set is kept; otherwise it is now. modified is always the
            // time of the build.
            playlist.created = created != 0 ? created : now;
            playlist.modified = now;
            playlist.version = version;
            playlist.expandPolicy = expandPolicy;
            playlist.expandState = expandState;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so a later setTracks or expand on this builder doesn't change the built
            // playlist.
            playlist.items = new ArrayList<>(items);
            // An order is drawn only in SHUFFLE mode. A SEQUENTIAL playlist keeps a null order
            // until playOrder needs one. currentIndex stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * load() sets LOADING, then FAILED or DONE. A CANCELLED written from elsewhere during a
         * load is kept instead of DONE.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        String id, title, path, folder, ownerClassName;
        long created, modified;
        int version, currentIndex = -1;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        PlaylistBuilder.ExpandState expandState;
        AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
        List<AudioItem> items = new ArrayList<>();
        List<Integer> shuffleOrder;

        PlaylistStore() {
        }

        /**
         * Reads the playlist's private currentIndex directly, which the enclosing class allows.
         */
        PlaylistStore(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            path = playlist.path;
            folder = playlist.folder;
            ownerClassName = playlist.ownerClassName;
            created = playlist.created;
            modified = playlist.modified;
            version = playlist.version;
            currentIndex = playlist.currentIndex;
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
            expandPolicy = playlist.expandPolicy;
            expandState = playlist.expandState;
            playerState = playlist.playerState;
            // The items are copied, so changes to the playlist's track list after this don't
            // change what is written.
            items = new ArrayList<>(playlist.items);
            shuffleOrder = playlist.shuffleOrder;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file of the app's files. An absent file throws FileNotFoundException,
         * and one that isn't a saved playlist throws IOException.
         */
        void load(Context context, String name) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the file, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is read into memory, then parsed as UTF-8 JSON, the encoding that
                // write uses.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, the three mode names, playerState and items must be present: a
                // missing key throws JSONException, and an unknown enum name throws
                // IllegalArgumentException from valueOf. Both become the IOException below.
                timestamp = json.getLong("timestamp");
                // optString with a null fallback keeps absent fields null. write leaves out fields
                // that are null, since org.json's put drops a key whose value is null.
                id = json.optString("id", null);
                title = json.optString("title", null);
                path = json.optString("path", null);
                folder = json.optString("folder", null);
                ownerClassName = json.optString("ownerClassName", null);
                created = json.optLong("created");
                modified = json.optLong("modified");
                version = json.optInt("version");
                // A missing index loads as -1, no current track.
                currentIndex = json.optInt("currentIndex", -1);
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
                // expandState is written only when it isn't null, so has() brings a null back as
                // null.
                expandState = json.has("expandState")
                        ? PlaylistBuilder.ExpandState.valueOf(json.getString("expandState")) : null;
                playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString without a fallback gives "" for a missing key. A track saved with
                    // a null title or genre therefore comes back with "".
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.StreamType.valueOf(track.getString("streamType")));
                    item.genre = track.optString("genre");
                    item.subgenre = track.optString("subgenre");
                    item.category = track.optString("category");
                    items.add(item);
                }
                // A missing order loads as null, so playOrder draws a new one when SHUFFLE needs
                // it.
                JSONArray order = json.optJSONArray("shuffleOrder");
                shuffleOrder = null;
                if (order != null) {
                    shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + name, e);
            }
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the time of the save.
         */
        void write(DataOutputStream out) throws IOException {
            // The field takes the save time before anything is written, so it changes even when
            // the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("title", title);
                json.put("path", path);
                json.put("folder", folder);
                json.put("ownerClassName", ownerClassName);
                json.put("created", created);
                json.put("modified", modified);
                json.put("version", version);
                json.put("currentIndex", currentIndex);
                json.put("repeatMode", repeatMode.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("expandPolicy", expandPolicy.name());
                if (expandState != null) {
                    json.put("expandState", expandState.name());
                }
                json.put("playerState", playerState.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("streamType", item.streamType.name())
                            .put("genre", item.genre).put("subgenre", item.subgenre)
                            .put("category", item.category));
                }
                json.put("items", tracks);
                if (shuffleOrder != null) {
                    // Saved only when an order exists, so load returns null in the other case.
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                }
                // One UTF-8 JSON document, the form load reads. The stream is not closed here; the
                // caller owns it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped, so callers handle one exception type for both JSON and I/O failures.
                throw new IOException(e);
            }
        }
    }
}
