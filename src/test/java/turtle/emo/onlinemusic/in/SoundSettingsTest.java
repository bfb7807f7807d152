/*
 * Robolectric tests of the track context menu's sound settings and of the share actions. Each test
 * launches the activity through Host and picks menu items by group and index. It answers the
 * explanation dialogs, the write-settings screen and the storage permission request that these
 * picks raise. It then checks the local broadcasts named after SetRingtoneService, which are
 * collected in results, along with the default sounds RingtoneManager now holds and the toasts and
 * share intents shown. Every step is followed by host.settle before anything is checked.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    /**
     * One entry per received broadcast, in arrival order, so the index of an entry is the order of
     * the picks that set a sound.
     */
    private final java.util.List<String> results = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // Storage is mounted unless a test changes it; refusalsEachShowTheirToast sets it to
        // removed to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.content.IntentFilter filter = new android.content.IntentFilter(
                "turtle.emo.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
        filter.addAction("turtle.emo.onlinemusic.in.SetRingtoneService.ERROR");
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // Keeps only the action's last segment and appends the message extra; a
                        // success without a message reads "RINGTONE_SET null".
                        results.add(action.substring(action.lastIndexOf('.') + 1) + " "
                                + intent.getStringExtra("turtle.emo.onlinemusic.in.SetRingtoneService.ERROR_MESSAGE"));
                    }
                }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package; errored makes the check
        // fail, and the second test shows the activity then sends the user to the settings screen.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void trackMenu(int group, int index) {
        // In these tests groups 1, 2 and 3 set the ringtone, notification and alarm sound, group 4
        // shares and group 6 shows info. Index 0 is the asset track, 1 the remote track and 2 the
        // live stream.
        host.activity.onContextItemSelected(Host.menuItem(group, index));
        host.settle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * The latest dialog must be an AlertDialog or the cast fails.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    private void answerPermission(boolean granted) {
        // Fails unless the last request asked for storage alone, then answers it with one result
        // under the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        host.settle();
    }

    @Test
    public void aTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        // No dialog is answered in this test, so each menu pick must reach the service directly.
        shadowOf(host.app).grantPermissions(STORAGE);
        host.launch();
        byte[] track;
        // These bytes of the shipped track are compared with what each default sound's content URI
        // returns.
        try (InputStream in = host.app.getAssets().open("Audio533259/playlist_974153_271569_533259/track1.wav")) {
            track = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };
        // Group g maps to types[g-1] and folders[g-1], and results grows by one per pick, so
        // results.get(g - 1) is this pick's broadcast.
        for (int group = 1; group <= 3; group++) {
            trackMenu(group, 0);
            assertEquals("RINGTONE_SET null", results.get(group - 1));

            Uri sound = defaultSound(types[group - 1]);
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, in.readAllBytes());
            }
            // The relative path shows the copy went into the matching media folder, for example
            // Alarms/ for group 3.
            try (android.database.Cursor cursor = host.app.getContentResolver().query(sound,
                    new String[] { android.provider.MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(folders[group - 1], cursor.getString(0));
            }
        }
        // Three distinct URIs show that each type got its own copy.
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(defaultSound(types[0]),
                defaultSound(types[1]), defaultSound(types[2]))).size());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirstThenTheStoragePermission() {
        allowWriteSettings(false);
        host.launch();

        // Picking the notification sound first shows an explanation dialog, and its positive
        // button starts the write-settings screen for a result under request code 50.
        trackMenu(2, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result arrives, so the activity's recheck passes and it
        // moves on to the storage request.
        allowWriteSettings(true);
        shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        answerPermission(true);

        // The whole chain ends in exactly one successful set.
        assertEquals(java.util.Collections.singletonList("RINGTONE_SET null"), results);
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedPermissionsAndCancelledDialogsSetNothing() {
        allowWriteSettings(false);
        host.launch();
        // Four refusals follow: the settings dialog is cancelled, the permission is denied, the
        // rationale dialog is cancelled, and then the rationale is accepted but the permission is
        // denied again.
        trackMenu(3, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        allowWriteSettings(true);
        trackMenu(3, 0);
        answerPermission(false);

        // With a rationale due, the activity shows a dialog before asking again, which is why
        // buttons are pressed before answerPermission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        trackMenu(3, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        trackMenu(3, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        answerPermission(false);

        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsEachShowTheirToast() {
        shadowOf(host.app).grantPermissions(STORAGE);
        host.launch();

        // Row 2 is the live stream, and the toast names the chosen type in words.
        trackMenu(1, 2);
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream, "ringtone"),
                ShadowToast.getTextOfLatestToast());

        // Index 99 has no track row.
        trackMenu(2, 99);
        assertEquals(host.activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, a ringtone pick gives the wifi toast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        trackMenu(1, 0);
        assertEquals(host.activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        trackMenu(3, 0);
        assertEquals(host.activity.getString(R.string.unable_to_set_no_external_storage, "alarm sound"),
                ShadowToast.getTextOfLatestToast());
        // None of the refused picks set a sound.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    private String shared() {
        // The next started activity must be a send intent, and its text is what was shared.
        Intent send = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheOptionsMenuPrefersWhatPlays() {
        host.launch();
        android.view.MenuItem share = ((Toolbar) host.view(R.id.toolbar)).getMenu().findItem(R.id.share);
        host.activity.onOptionsItemSelected(share);
        // Nothing has played yet, so only the app name is shared.
        assertEquals("Listening to Online Music", shared());

        // The stream tapped here is still named, with its URL, after the stop action reaches
        // AudioService.
        host.tapRow(2);
        host.service(AudioService.class).onStartCommand(
                new Intent("turtle.emo.onlinemusic.in.audio.action.STOP"), 0, 0);
        host.activity.onOptionsItemSelected(share);
        assertEquals("Listening to Live Radio http://radio.example.org:8000/", shared());

        // Playing another row changes what the share names.
        host.tapRow(1);
        host.activity.onOptionsItemSelected(share);
        assertEquals("Listening to Remote Track https://music.example.org/audio/remote.mp3", shared());
    }

    @Test
    public void shareFromTheTrackMenuSendsTheTrack() {
        host.launch();
        // Group 4 with index 1 shares the remote track, whatever is playing.
        trackMenu(4, 1);
        assertEquals("Listening to Remote Track https://music.example.org/audio/remote.mp3", shared());
    }
}
