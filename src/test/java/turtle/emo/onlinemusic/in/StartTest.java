/*
 * Launches the main activity through Host, prints the screen text and checks the idle start: the
 * title, the asset track in the list, play shown and pause hidden, zero times and the no-track
 * title.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio533259 on its host and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithItsTitleTracksAndIdleControls() {
        Host host = new Host();
        host.launch();
        String screen = host.screen();
        System.out.println(screen);

        assertEquals("Online Music", String.valueOf(host.activity.getSupportActionBar().getTitle()));
        // The screen text is also the failure message, so a missing track shows what was there
        // instead.
        assertTrue(screen, screen.contains("Asset Track"));
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
        assertEquals(View.GONE, host.view(R.id.pause).getVisibility());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals("0:00", host.text(R.id.time_total));
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
    }
}
