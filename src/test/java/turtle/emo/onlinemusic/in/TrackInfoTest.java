/*
 * Tests the track-info dialog that opens from context menu group 6. For the asset and remote
 * tracks, it checks tags read through Robolectric's MediaMetadataRetriever shadow. For a live
 * stream, it checks stats fetched from the /7.html page of the stream's server. Other tests cover
 * the fallback when an asset can't be opened, cancelling the progress dialog, and the dialog
 * coming back after recreation. Two local Servers act as stream servers, one with a stats line and
 * one without, and both are stopped after each test.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String REMOTE = "https://music.example.org/audio/remote.mp3";

    private Host host;
    private Server server, badServer;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The body's fields trace as follows: 5 listeners, 1 shown as "Online", peak 10, max 100,
        // 4 unique and bitrate 128. The rest, "Song A, Part 2", is the song, so a comma inside the
        // title has to survive.
        server = new Server()
                .answer("/7.html", 200, "text/html", ("<html><body>5,1,10,100,4,128,Song A, Part 2</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
        // A body with no numbers leaves the stats row hidden for this station.
        badServer = new Server().answer("/7.html", 200, "text/html", "<html><body>nothing here</body></html>"
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
        badServer.stop();
    }

    private Dialog showTrackInfo(int index) {
        host.activity.onContextItemSelected(Host.menuItem(6, index));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Null means the dialog hid that row.
     */
    private static String row(Dialog dialog, int textId) {
        TextView view = dialog.findViewById(textId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() {
        // Every asset file descriptor stands for the shipped asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        // Because of the transform, this source equals the one built for the asset, so metadata
        // added here is returned for the asset track.
        DataSource asset = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Remote metadata is keyed by the URL itself.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        host.launch();

        Dialog dialog = showTrackInfo(0);
        assertEquals("Asset Track", row(dialog, R.id.title_text));
        assertEquals("Tone Maker", row(dialog, R.id.artist_text));
        // With no album tag, both the row and its heading are hidden.
        assertNull(row(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2024", row(dialog, R.id.year_text));
        assertEquals("A short tone shipped with the app", row(dialog, R.id.description_text));
        dialog.dismiss();

        dialog = showTrackInfo(1);
        assertEquals("Remote Track", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertEquals("Far Away", row(dialog, R.id.album_text));
        assertEquals("A file on a web server", row(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStats() {
        // Playlist 0 becomes two stream items pointing at the servers' roots, and the stats are
        // requested from /7.html under each root.
        host.savePlaylist(0, new String[] { server.url("/"), badServer.url("/") },
                new String[] { "Station", "Quiet Station" }, new String[] { "stream", "stream" });
        host.launch();

        Dialog dialog = showTrackInfo(0);
        // The title joins the station name, a blank line and the song taken from the stats.
        assertEquals("Station\n\nSong A, Part 2", row(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                row(dialog, R.id.shoutcast_text));
        assertNull(row(dialog, R.id.artist_text));
        dialog.dismiss();

        dialog = showTrackInfo(1);
        assertEquals("Quiet Station", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // The bad server was asked once.
        assertEquals(1, badServer.hits.get("/7.html").get());

        // Opening the same item again shows the dialog without a new request to /7.html.
        dialog = showTrackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Quiet Station", row(dialog, R.id.title_text));
        assertEquals(1, badServer.hits.get("/7.html").get());
    }

    @Test
    public void anAssetThatCanNotBeOpenedShowsTheTracksOwnInfo() {
        // When an asset can't be opened, the item's own name fills both the title and the
        // description.
        host.savePlaylist(0, new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "audio" });
        host.launch();

        Dialog dialog = showTrackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Missing", row(dialog, R.id.title_text));
        assertEquals("Missing", row(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        // The one-second delay keeps the task running while the progress dialog is cancelled.
        server.delayMillis = 1000;
        host.savePlaylist(0, new String[] { server.url("/") }, new String[] { "Station" }, new String[] { "stream" });
        host.launch();
        // There is no settle here, so the progress dialog is still the latest dialog.
        host.activity.onContextItemSelected(Host.menuItem(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        MetadataTask task = host.activity.trackInfoTask;

        progress.cancel();
        host.settle();

        // Cancelling clears the activity's track-info state, and no info dialog replaces the
        // progress dialog.
        assertTrue(task.isCancelled());
        assertNull(host.activity.trackInfoItem);
        assertFalse(host.activity.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTrackInfoDialogComesBackAfterRecreation() {
        host.launch();
        showTrackInfo(1);

        // Recreation makes a new activity instance, so host.activity is refreshed before settling.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote Track", row(dialog, R.id.title_text));
    }
}
