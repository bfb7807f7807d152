/*
 * Plays audio through the screen under Robolectric with Host and checks the results three ways:
 * the service's getters, the screen's views, and the state broadcasts collected in states. Each
 * test gets a new Host in setUp, so statics, services and the broadcast manager start fresh. Tests
 * drive the app through clicks, menu calls and clock advances, and each step is followed by a
 * settle.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    /**
     * Holds the state extras of every broadcast, in the order they arrive.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // A filter matches only when it holds every category the intent carries, so adding the
        // default category keeps intents that carry it.
        IntentFilter filter = new IntentFilter("turtle.emo.onlinemusic.in.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after new Host, so it goes to the broadcast manager instance created after
        // Host cleared the old one.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("turtle.emo.onlinemusic.in.extra.STATE"));
            }
        }, filter);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        host.view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Calls the screen's handler directly with the toolbar's own item; no menu is opened.
        host.activity.onOptionsItemSelected(((Toolbar) host.view(R.id.toolbar)).getMenu().findItem(id));
        host.settle();
    }

    private String playing() {
        // Gives, for example, "Playing 2": the state name, a space, then the current index.
        return service().getState() + " " + service().getPlaylist().getCurrentIndex();
    }

    private void assertShowsPause(boolean pause) {
        // Checks that exactly one of play and pause is visible and the other is gone.
        assertEquals(pause ? View.GONE : View.VISIBLE, host.view(R.id.play).getVisibility());
        assertEquals(pause ? View.VISIBLE : View.GONE, host.view(R.id.pause).getVisibility());
    }

    @Test
    public void tappingATrackPlaysItAndTheTimesAdvance() {
        host.launch();
        host.tapRow(0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertShowsPause(true);
        assertEquals("Asset Track", host.text(R.id.track_title));
        // A 10000 ms track shows as 0:10. After 2000 ms the position reads 0:02 and the seek bar
        // reads 2, so the bar counts seconds.
        assertEquals("0:10", host.text(R.id.time_total));

        host.advance(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals(2, ((SeekBar) host.view(R.id.seekbar)).getProgress());
    }

    @Test
    public void pausePlayAgainAndStopFromTheButtonsAndTheMenu() {
        host.launch();
        host.tapRow(0);
        host.advance(1000);

        click(R.id.pause);
        assertEquals("Paused 0", playing());
        assertShowsPause(false);
        View time = host.view(R.id.time_current);
        // While paused, the current time blinks: hidden 500 ms in and shown again at 1000 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals("Playing 0", playing());
        // The position is in seconds, so 1 means the 1000 ms played before the pause.
        assertEquals(1, service().getCurrentPosition());
        assertShowsPause(true);

        menu(R.id.stop);
        assertEquals("Stopped 0", playing());
        assertShowsPause(false);
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrMoveTheCursor() {
        // The screen is only started, not settled, so no playlist is loaded yet and next shows an
        // error toast.
        host.start(new Intent(host.app, Audio533259.class));
        host.view(R.id.next).performClick();
        assertEquals(host.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        host.settle();
        host.tapRow(1);
        click(R.id.next);
        assertEquals("Playing 2", playing());
        click(R.id.prev);
        assertEquals("Playing 1", playing());

        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[] { "a.wav" }, null, null, null).build();
        // Once the service holds another playlist, next only moves the screen's cursor: row 1 to
        // row 2, marked with a triangle. The other playlist's index stays -1.
        service().setPlaylist(other);
        click(R.id.next);
        assertEquals("\u25B6 Live Radio", host.rows().split("\n")[2]);
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.launch();
        host.tapRow(0);
        SeekBar seekBar = host.view(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would. Progress 7 seeks to
        // second 7.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
        host.settle();

        assertEquals(7, service().getCurrentPosition());
        assertEquals("0:07", host.text(R.id.time_current));
    }

    private int repeatIcon() {
        // Returns the resource id the repeat indicator's drawable was created from.
        return shadowOf(((ImageView) host.view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        host.launch();
        click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // The first click on repeat turns on single-track repeat, and the second turns on repeat
        // of all tracks.
        click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        // The modes picked from the menu must survive closing and reopening the screen.
        host.finish();
        host.launch();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
        host.launch();
        // Row 3 is the last of the four shipped tracks. Single repeat keeps it playing past its
        // end; repeat of all wraps to index 0 after 10000 ms; with repeat off, playback stops on
        // 3.
        host.tapRow(3);
        menu(R.id.repeat_mode_single);
        host.advance(Host.TRACK_MILLIS + 500);
        assertEquals("Playing 3", playing());

        menu(R.id.repeat_mode_all);
        host.advance(Host.TRACK_MILLIS);
        assertEquals("Playing 0", playing());

        host.tapRow(3);
        menu(R.id.repeat_mode_off);
        host.advance(Host.TRACK_MILLIS + 500);
        assertEquals("Stopped 3", playing());
    }

    @Test
    public void autoPlayPlaysTheGivenTrackOnceConnected() {
        host.launch(new Intent(host.app, Audio533259.class).putExtra("AutoPlayTrack", 1));

        assertEquals("Playing 1", playing());
        assertEquals("Remote Track", host.text(R.id.track_title));
    }

    @Test
    public void aSourceThatFailsShowsTheErrorAsTheTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            // The source fails 200 ms into playback, and the 500 ms advance goes past that point.
            info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        host.launch();
        host.tapRow(1);
        host.advance(500);

        assertEquals("Stopped 1", playing());
        assertEquals(host.activity.getString(R.string.error_unable_to_play, "Remote Track"),
                host.text(R.id.track_title));
    }

    private String trackMenu(int index) {
        return String.join(", ", host.trackMenu(index));
    }

    private void pick(int index, int titleId) {
        host.pick(index, titleId);
        // Unlike Host.pick, this wrapper settles after the choice.
        host.settle();
    }

    @Test
    public void theTrackMenuOffersWhatActsOnTheRowAndPlaysPausesAndStops() {
        // Every row offers these five entries first. Only row 1 also offers the two download
        // entries. The play, pause and stop entries follow the state of the playing row, while
        // other rows keep the idle set.
        String common = "Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, ";
        host.launch();
        assertEquals(common + "Play, Play from the start", trackMenu(0));
        assertEquals(common + "Download and play, Download, Play, Play from the start", trackMenu(1));
        assertEquals(common + "Play, Play from the start", trackMenu(2));

        pick(3, R.string.audio_context_menu_play);
        assertEquals("Playing 3", playing());
        assertEquals(common + "Play, Pause, Stop, Play from the start", trackMenu(3));
        assertEquals(common + "Play, Play from the start", trackMenu(0));

        pick(3, R.string.audio_context_menu_pause);
        assertEquals("Paused 3", playing());
        assertEquals(common + "Resume, Stop, Play from the start", trackMenu(3));

        pick(3, R.string.audio_context_menu_resume);
        assertEquals("Playing 3", playing());
        pick(3, R.string.audio_context_menu_stop);
        assertEquals("Stopped 3", playing());
        assertTrue(states.contains("Paused"));
        assertEquals(common + "Play, Play from the start", trackMenu(3));
    }
}
