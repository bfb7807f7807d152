/*
 * Checks how the screen loads, expands, refreshes and saves its playlist, and how Playlist itself
 * moves through tracks, shuffles, compares and stores. The screen tests run through Host and count
 * the manager's not-loaded and expanded broadcasts. Some tests write the saved file by hand to
 * make it fresh, stale or corrupt before launch. The remaining tests build Playlist objects
 * directly, with no screen involved.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The rows shown after a playlist is expanded from scratch: four tracks.
     */
    private static final String SHIPPED_ROWS = "Asset Track\nRemote Track\nLive Radio\nSecond Tone\n";

    private Host host;
    /**
     * Status extras of not-loaded broadcasts, in the order they arrive; expanded counts the
     * expanded broadcasts.
     */
    private final List<String> notLoaded = new ArrayList<>();
    private int expanded;

    @Before
    public void setUp() {
        host = new Host();
        // One receiver handles both actions and tells them apart by action.
        IntentFilter filter = new IntentFilter(Audio533259_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(Audio533259_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Audio533259_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST.equals(intent.getAction())) {
                    expanded++;
                } else {
                    notLoaded.add(intent.getStringExtra(Audio533259_PlaylistManager.EXTRA_STATUS));
                }
            }
        }, filter);
    }

    private File playlistFile() {
        // The same file name that Host.savePlaylist writes and PlaylistStore.load reads.
        return host.app.getFileStreamPath("Audio533259_playlist.json");
    }

    private MenuItem refreshItem() {
        return ((Toolbar) host.view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void savePlaylist(long ageMillis) {
        host.savePlaylist(ageMillis, new String[] { "track1.wav", "track2.wav" },
                new String[] { "Saved One", "Saved Two" }, new String[] { "audio", "audio" });
    }

    /**
     * Writes raw text, which lets a test leave a corrupt file in place.
     */
    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(playlistFile())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void firstStartExpandsShowsAndSavesThePlaylist() {
        List<Boolean> progressWhileExpanding = new ArrayList<>();
        // Samples the refresh item at the moment the expand intent is delivered: a progress bar
        // must show then and be gone once launch settles.
        host.beforeDelivery = intent -> {
            if (intent.getAction() != null && intent.getAction().endsWith("action.EXPAND")) {
                progressWhileExpanding.add(refreshItem().getActionView() instanceof ProgressBar);
            }
        };
        host.launch();

        assertEquals(java.util.Collections.singletonList("NOT_FOUND"), notLoaded);
        assertEquals(java.util.Collections.singletonList(true), progressWhileExpanding);
        assertNull(refreshItem().getActionView());
        assertEquals(SHIPPED_ROWS, host.rows());
        assertTrue(playlistFile().exists());
    }

    @Test
    public void laterStartLoadsAFreshPlaylistAndExpandsAStaleOrCorruptOne() throws Exception {
        // A file saved one hour ago loads as-is with no expansion. One saved 25 hours ago counts
        // as stale and is replaced by the shipped rows. Unparsable text gives ERROR_LOADING. The
        // first launch sends no not-loaded broadcast.
        savePlaylist(60 * 60 * 1000L);
        host.launch();
        assertEquals("Saved One\nSaved Two\n", host.rows());
        assertEquals(0, expanded);
        host.finish();

        savePlaylist(25 * 60 * 60 * 1000L);
        host.launch();
        assertEquals(SHIPPED_ROWS, host.rows());
        host.finish();

        write("{ not a playlist");
        host.launch();
        assertEquals(SHIPPED_ROWS, host.rows());
        assertEquals(java.util.Arrays.asList("STALE", "ERROR_LOADING"), notLoaded);
    }

    @Test
    public void refreshExpandsAgainAndStoppingSavesThePlaylist() {
        host.launch();
        assertEquals(1, expanded);

        // Refresh must report itself handled and expand a second time.
        assertTrue(host.activity.onOptionsItemSelected(refreshItem()));
        host.settle();
        assertEquals(2, expanded);

        // The file is deleted so that its reappearance proves pausing and stopping the screen
        // saves it.
        assertTrue(playlistFile().delete());
        host.controller.pause().stop();
        host.settle();
        assertTrue(playlistFile().exists());
    }

    @Test
    public void tappingARowSelectsThatTrack() {
        host.launch();
        host.rows();
        host.list().getChildAt(1).performClick();
        host.settle();

        // The tapped row, index 1, now carries the triangle marker.
        assertEquals("Asset Track\n\u25B6 Remote Track\nLive Radio\nSecond Tone\n", host.rows());
    }

    private static Playlist playlist(int size) {
        // Builds files named track0.wav upward, with null titles, descriptions and types.
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("list", "List").setTracks(files, null, null, null).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = playlist(3);
        // From a fresh list, next gives 0 and previous gives -1. At the last index, 2, a finished
        // track with repeat off gives -1 and the index stays 2. Repeat of all wraps 2 to 0 and
        // back to 2. With single repeat, a finished track replays 2, a manual next gives -1, and
        // previous gives 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shuffleOrderCoversEveryIndexOnceAndIsFollowed() {
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // A set of 20 distinct indices shows each index appears once. Manual next then returns the
        // shuffle order exactly, ending with -1.
        assertEquals(20, new HashSet<>(playlist.shuffleOrder).size());

        List<Integer> played = new ArrayList<>();
        for (int index = playlist.next(Playlist.AdvanceReason.MANUAL); index != -1;
             index = playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(index);
        }
        assertEquals(playlist.shuffleOrder, played);
    }

    @Test
    public void playlistsAreTheSameByTheirId() {
        Playlist playlist = playlist(2);
        // Sameness depends on the id alone: "list" with two tracks matches "list" with five. A
        // different id or null does not match.
        assertTrue(playlist.isSamePlaylist(playlist(5)));
        assertFalse(playlist.isSamePlaylist(new Playlist.PlaylistBuilder("other", "List").build()));
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void aStoreKeepsEveryFieldThroughASaveAndALoad() throws Exception {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.items.get(1).genre = "Jazz";
        playlist.playerState = AudioService.PlaybackState.Paused;
        // Writes with PlaylistStore and reads back through load and the Playlist constructor. The
        // items must come back as an equal but separate list, and the id, path, folder and created
        // values are compared as one joined string.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(playlistFile()))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, "Audio533259_playlist.json");
        Playlist loaded = new Playlist(store, host.app);

        assertNotSame(playlist.items, loaded.items);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(playlist.id + playlist.path + playlist.folder + playlist.created,
                loaded.id + loaded.path + loaded.folder + loaded.created);
        assertTrue(Files.exists(playlistFile().toPath()));
    }
}
