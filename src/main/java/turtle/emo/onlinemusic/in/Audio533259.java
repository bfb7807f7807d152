/*
 * Shows one playlist of audio tracks with transport, shuffle and repeat controls, playing them
 * through a bound AudioService while a bound AudioCacheService records downloaded copies. The
 * playlist is built from resource arrays or loaded and expanded by Audio533259_PlaylistManager,
 * whose local broadcasts land in PlaylistManagerReceiver and reach the service through
 * syncServicePlaylist. onStart binds both services and registers three receivers; onStop saves,
 * unbinds and unregisters them, so service references and broadcasts are live only between the two
 * calls. Shuffle and repeat modes persist in shared preferences and are copied into both
 * playlists. Track context menus dispatch by group id.
 */
package turtle.emo.onlinemusic.in;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the control bar buttons and implements the track list adapter's selection and
 * context menu callbacks, so the adapter calls back into onTrackSelected and onCreateTrackMenu for
 * each row.
 */
public class Audio533259 extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener
{
    /**
     * Shows the playlist's tracks through a TrackListAdapter created in refreshPlaylistView. After
     * playback or cache changes, code calls notifyDataSetChanged on its adapter so the rows redraw
     * their state.
     */
    protected RecyclerView recyclerView;

    /**
     * Vertical layout manager. savePlaybackState stores its first fully visible position as
     * listIndex, and refreshPlaylistView scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and dimmed control icons. applyToolbarTheme replaces both starting values
     * from onCreate, and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. onServiceDisconnected
     * leaves it in place, so methods test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from the connection callback until onStop. bindingStarted marks a bind
     * call already issued, so onStart does not bind again while the connection callback is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false, bindingStarted = false;

    /**
     * Mirrors the text last passed to setTrackTitle. Code compares it with the no_track string to
     * tell whether a real title is showing, and it is saved and restored across recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches, all true here. They gate both the context menu entries and the matching
     * handlers in onContextItemSelected, and shareVisible also decides whether the toolbar share
     * action is kept.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true,
            alarmAllowed = true, shareAllowed = true, shareVisible = true;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * A sound request waiting on a permission dialog: the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 in either means nothing is pending, and each
     * dialog outcome resets both.
     */
    private int pendingTrackIndex = -1, permissionRequestCode = -1;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Position of this class in the activity_000_classes array, worked out in onCreate, or -1 when
     * it is not listed. It supplies the fallback title in share text.
     */
    int activityIndex = -1;

    /**
     * Whether the playlist comes from the playlist manager rather than fixed resources. It decides
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate clears it,
     * and whichever of onServiceConnected or refreshPlaylistView runs with both present consumes
     * it.
     */
    private boolean pendingAutoPlay;
    /**
     * The toolbar refresh item, kept so startRefreshAnimation and stopRefreshAnimation can swap a
     * ProgressBar into it. It is null when the menu drops the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady parks a spinner request made before the menu existed, and
     * onCreateOptionsMenu applies it. needRefreshAction keeps the refresh item in the menu. Both
     * survive recreation through saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    private boolean retainingConfig;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate. updatePlayPauseButtons shows one of
     * the two and hides the other.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Visibility the blinker applies on its next run. It flips on each run, so the elapsed time
     * flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post track info results and errors back to the UI from
     * onPrepareDialog and showTrackInfo.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is the display rotation read in onCreate. autoPlayTrack is the index from
     * the launching intent's AutoPlayTrack extra, -1 for none, and goes back to -1 once it has
     * been acted on.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    private static boolean enabled = true;

    /**
     * Shared by all instances; it answers isParentReachable for the material theme name.
     */
    private static AndromoActivity.Reachability reachability = new AndromoActivity.Reachability();

    /**
     * Bound cache service. Its cacheMap holds per-uri download states, which the context menu and
     * CacheSyncTask read.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheObserver cacheObserver;

    /**
     * The sync task in flight. onStop cancels and drops it so its loop stops early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. The fields below hold what it shows,
     * so the dialog can be rebuilt from saved state after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; non-null means a fetch is pending. It is
     * saved as a Parcelable so a recreated activity knows a fetch was underway. It is cleared when
     * the fetch finishes, when the asset cannot be opened and when the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or reaching onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose status could not be used; it is saved and restored with
     * instance state. volatile makes a write from any thread visible to later reads on the UI
     * thread.
     */
    volatile String lastBadStatusUri;

    /**
     * True while the track info sheet should be on screen. showTrackInfo sets it, and the sheet's
     * OK and cancel handlers clear it. It is saved so a rotated activity restores it.
     */
    boolean showingTrackInfo;
    /**
     * Flashes the elapsed time while paused. startBlinking posts its task after intervalMillis,
     * and stopBlinking removes the task and makes the view visible again.
     */
    private BlinkScheduler blinker = new BlinkScheduler (new Runnable()
    {
        @Override
        public final void run() {
            // The view is found lazily by setCurrentTimeText, so it may not exist yet when the
            // task fires.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Player service connection. On connect it adopts or supplies a playlist, runs any pending
     * autoplay, and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service)
        {
            // The binder is a LocalBinder whose serviceRef.get() can yield null, which is why the
            // checks below test audioService rather than serviceBound.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled, so they reflect the
            // service's track even when no local playlist exists yet.
            updateControls();

            // Reattaching while the service is paused on this playlist restarts the flashing of
            // the elapsed time.
            if (audioService != null
                && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets the local playlist, starting at the beginning of a
                // track without restoring a saved position.
                if (audioServicePlaylist == null
                    || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist (playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePosition (false);
                }
                else
                {
                    // When the service already plays this same playlist, the service's instance
                    // replaces the local one. Both sides then share the current index and state,
                    // and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist (audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePosition (false);
                        TrackListAdapter adapter =
                            (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist (audioServicePlaylist);
                    }
                }

                // A track requested by the intent wins over a plain autoplay, and both flags are
                // cleared so the start happens once. Example: AutoPlayTrack 2 plays index 2 and
                // sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack (autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack (0);
                    pendingAutoPlay = false;
                }
            }

            // Mode icons are redrawn from the stored preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. It points the service at the shared cache file, merges this
     * activity's own cache file into it, and then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // Moves the service onto the shared cache file. If a map is loaded for another file,
            // an unset current file is replaced with true as the second argument, while a set one
            // is saved and closed first and then replaced with false. With no map loaded, the file
            // is set with false.
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!sharedCacheFile.equals (cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                            cacheService.setCurrentFile (sharedCacheFile, true);
                        else
                        {
                            cacheService.saveCache (cacheService.currentFile);
                            cacheService.closeCache (cacheService.currentFile);
                            cacheService.setCurrentFile (sharedCacheFile, false);
                        }
                    }
                }
                else
                    cacheService.setCurrentFile (sharedCacheFile, false);
            }

            // This activity's own cache file goes to AudioCacheLoader, which merges it into the
            // current file and then deletes it. This is skipped when the service has recorded the
            // file as not found or it already is the current file.
            String currentCacheFile = "Audio533259_cache.dat";
            if (currentCacheFile.length() > 0
                && !AudioCacheService.wasNotFound (audioCacheService, currentCacheFile)
                && !currentCacheFile.equals (audioCacheService.currentFile))
            {
                Intent loadIntent = new Intent (audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.FILENAME",
                    currentCacheFile);
                loadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService (loadIntent);
            }

            // The sync runs now if the playlist is already present; otherwise refreshPlaylistView
            // starts it when the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reconciles the playlist's cache entries once both the playlist and the cache service are
     * here, whichever comes last.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // A new task is made on each call because an AsyncTask instance can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio533259.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Moves the seek bar and elapsed time once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the chain, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run ()
        {
            if (audioService != null && seekBar != null)
            {
                int currentSecs = audioService.getCurrentPosition();
                // -1 means the position is unknown, and the label then shows 0:00.
                if (currentSecs != -1)
                {
                    seekBar.setProgress (currentSecs);
                    setCurrentTimeText (TimeFormatter.formatSeconds (currentSecs));
                }
                else
                {
                    seekBar.setProgress (currentSecs);
                    setCurrentTimeText ("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed (progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for a track: the title, then the non-empty subgenre, genre and category in
     * parentheses, then the uri when it is shareable. Example: title Song, genre Rock, category
     * Live gives Song (Rock, Live). A track with no title falls back to its uri, a null track
     * gives an empty payload, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem track)
    {
        String payload = "";

        if (track != null)
        {
            String title = track.title;

            String subgenre = track.subgenre;
            String genre = track.genre;
            String category = track.category;

            boolean haveSubgenre = false;
            boolean haveGenre = false;
            boolean haveCategory = false;

            if (subgenre != null && subgenre.length() > 0)
                haveSubgenre = true;

            if (genre != null && genre.length() > 0)
                haveGenre = true;

            if (category != null && category.length() > 0)
                haveCategory = true;

            if (title != null && title.length() > 0)
            {
                String format = title;

                // The first present field opens the parenthesis, and each later one is joined with
                // a comma and a space.
                if (haveSubgenre || haveGenre || haveCategory)
                {
                    format = title + " (";

                    if (haveSubgenre)
                    {
                        format += subgenre;
                        if (haveGenre)
                            format += ", " + genre;
                        if (haveCategory)
                            format += ", " + category;
                    }
                    else if (haveGenre)
                    {
                        format += genre;
                        if (haveCategory)
                            format += ", " + category;
                    }
                    else if (haveCategory)
                        format += category;
                    format = format + ")";
                }

                if (track.hasShareableUri())
                {
                    if (format.length() > 0)
                        format += " ";
                    format = format + track.uri;
                }

                payload = format;
            }
            else
            {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0)
                    payload = track.uri;
            }
        }

        return getString (R.string.listening_to, payload);
    }

    /**
     * True only for a non-null uri that differs from the last one whose status page could not be
     * used. lastBadStatusUri is not updated here.
     */
    private boolean differsFromLastBadStatus (String uri)
    {
        return (uri != null && !uri.equals (lastBadStatusUri));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * whether the path the service builds for that name exists on storage. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cacheFileExists (String fileName)
    {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File (audioCacheService.getCacheFilePath (fileName)).exists();
    }

    /**
     * This activity keeps the toolbar, does not recolour the window itself, and is not a detail
     * screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Both buttons go to the same listener, which switches on which. The cancel listener covers
     * back presses and taps outside, so callers reset pending state in both.
     */
    private void showConfirmDialog (
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder
            dialogBuilder = new AlertDialog.Builder (this);

        dialogBuilder.setMessage (message)
            .setPositiveButton (android.R.string.ok, listener)
            .setNegativeButton (android.R.string.cancel, listener)
            .setOnCancelListener (cancelListener)
            .create ().show();
    }

    /**
     * Preferences file that keeps REPEAT_MODE and PLAYLIST_MODE across launches.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences ("turtle.emo.onlinemusic.in.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, or OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, service
     * and OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null)
        {
            String repeatModeText =
                sharedPref.getString ("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf (repeatModeText);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null)
        {
            String shuffleModeText =
                sharedPref.getString ("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf (shuffleModeText);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * icon, stores the mode, and shows the given text as a toast when it is non-empty.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String shuffleModeText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy takes the local shuffle order so both play the same sequence,
                // but only when the sizes match or the service list is empty. Example: 10 order
                // entries against 10 service items are copied; 10 against 12 make the service
                // shuffle on its own.
                boolean copied = false;
                if (playlist != null
                    && playlist.shuffleOrder != null)
                {
                    if (audioServicePlaylist.items == null
                        || audioServicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())
                    {
                        audioServicePlaylist.shuffleOrder =
                            new ArrayList<> (playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon (shuffleMode);

        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleModeText != null && shuffleModeText.length() > 0)
            showToast (shuffleModeText);
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable in the active colour, and
     * SEQUENTIAL restores the plain shuffle drawable in the inactive colour.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton =
            (ImageButton)findViewById (R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter (inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter (color,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. OFF
     * ends up in the inactive colour and the two repeating modes in the active colour.
     */
    private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
            (ImageView)findViewById (R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (ThemeAttrs.resolveColor (this,
                        R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable (getResources().
                        getDrawable (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter (inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter (color,
                PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon (getShuffleMode());
        updateRepeatIcon (getRepeatMode());
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the icon and stores
     * the mode. The toast shows only for non-empty text, so menu picks pass null.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String repeatModeText)
    {
        if (audioService != null)
            audioService.setRepeatMode (repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon (repeatMode);

        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        if (repeatModeText != null && repeatModeText.length() > 0)
            showToast (repeatModeText);
    }

    /**
     * Shows pause and hides play only when the caller says playing and the service holds this
     * playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById (R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility (View.GONE);
            else
                playButton.setVisibility (View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById (R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility (View.VISIBLE);
            else
                pauseButton.setVisibility (View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the new title.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById (R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText (title);
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById (R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText (text);
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById (R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText (text);
    }

    /**
     * Zeroes the seek bar and the elapsed time. The seek bar is looked up again because onStop
     * nulls it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress (0);
        setCurrentTimeText ("0:00");
    }

    /**
     * running stops a second call from posting the task twice.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            BlinkScheduler scheduler = blinker;
            if (!scheduler.running)
            {
                scheduler.handler.postDelayed (scheduler.task, scheduler.intervalMillis);
                scheduler.running = true;
            }
        }
    }

    /**
     * Removes the pending task and leaves the time visible, so a pause that ends mid-flash does
     * not leave the time hidden. Does nothing before the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks (blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast (String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText (text);
                toast.show();
            }
        }
    }

    /**
     * Syncs the whole control bar with the service. When the service plays this playlist, the seek
     * bar is enabled and, once the track is prepared, set to the duration and current position.
     * Otherwise every control resets to the idle state with the no_track title.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop nulls the seek bar.
        seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled (true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax (audioService.getDuration());

                    // The title is replaced only when nothing real is shown, so an error or stream
                    // text set earlier by broadcasts is kept.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals (getString (R.string.no_track)))
                        setTrackTitle (audioService.getNowPlayingText());

                    int currentSecs = audioService.getCurrentPosition();
                    if (currentSecs != -1)
                    {
                        seekBar.setProgress (currentSecs);
                        setCurrentTimeText (TimeFormatter.formatSeconds (currentSecs));
                    }
                    else
                    {
                        seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                    }

                    currentSecs = audioService.getDuration();
                    if (currentSecs != -1)
                        setTotalTimeText (TimeFormatter.formatSeconds (currentSecs));
                    else
                        setTotalTimeText ("0:00");

                    // Starts the one-second progress chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed (progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress (0);

                // Seeks only on user drags, and only when the service plays this playlist.
                // Progress values are seconds, the same units as getCurrentPosition and
                // getDuration.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                    audioService.seekTo (progress);
                                setCurrentTimeText (TimeFormatter.formatSeconds (progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons (audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled (false);
                seekBar.setProgress (0);
                updatePlayPauseButtons (false);
                setCurrentTimeText ("0:00");
                setTotalTimeText ("0:00");
                setTrackTitle (getString (R.string.no_track));
                stopBlinking();
                // Rows redraw to match the idle state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick (View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist, with player type 0 as in the other play
                // intents.
                audioService.setPlaylist (playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent
                    (audioService.getActionPlay(), null,
                        this, audioService.getClass());
                int trackNumber = 0;
                if (playlist != null)
                    trackNumber = playlist.getCurrentIndex();
                playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.TRACK_INDEX",
                    trackNumber);
                playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYER_TYPE", 0);
                startService (playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent without checking which playlist the service holds.
            if (audioService != null)
            {
                startService (new Intent
                    (audioService.getActionPause(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService (new Intent
                    (audioService.getActionStop(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local selection moves and the list redraws, and with no playlist a toast says
            // so.
            if (isPlaylistPlaying())
            {
                startService (new Intent
                    (audioService.getActionPrevious(), null,
                        this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText (Audio533259.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService (new Intent
                    (audioService.getActionNext(), null,
                        this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText (Audio533259.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE,
                    getString (R.string.audio_shuffle_is_on));
            else
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL,
                    getString (R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, each step with
            // its toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                        getString (R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                        getString (R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode (Playlist.RepeatMode.OFF,
                        getString (R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist. A template with this activity's path, the
     * AUTOMATIC expand policy, the current modes and the owner class becomes the manager's current
     * playlist. The intent names the file, title, description and type resource arrays and the
     * JSON file to save afterwards, and the result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent
            ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio533259_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (Audio533259.this);
        builder.path = "Audio533259/playlist_974153_271569_533259";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template travels through the manager's static slot rather than the intent, so it is
        // set before startService.
        Audio533259_PlaylistManager.setCurrentPlaylist (builder.build());

        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio533259_track_files);
        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio533259_track_titles);
        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio533259_track_descriptions);
        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio533259_track_types);
        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.FILENAME",
            "Audio533259_playlist.json");
        expandIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
        startRefreshAnimation();
    }

    /**
     * Loads the ad into the same content layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd (this,
            (LinearLayout)findViewById (R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachability.isParentReachable (this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Audio533259_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent loadIntent = new Intent ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.action.LOAD", null,
            this, Audio533259_PlaylistManager.class);
        loadIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.FILENAME",
            "Audio533259_playlist.json");
        loadIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService (loadIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist (Playlist syncedPlaylist)
    {
        // Nothing happens without a bound service and a playlist. When the service holds no
        // playlist, the given one is simply handed over at the end.
        if (audioService != null && syncedPlaylist != null)
        {
            Playlist audioServicePlaylist =
                audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                // Stays true when the local playlist is the service's own instance or matches it
                // field by field. In that case no index search runs, and only the state copy and
                // the hand-over follow.
                boolean playlistUnchanged = true;

                Playlist.checkState();

                if (playlist != audioServicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal
                                (audioServicePlaylist.path, playlist.path)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.id, playlist.id)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.ownerClassName, playlist.ownerClassName)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.expandPolicy, playlist.expandPolicy)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.expandState, playlist.expandState)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.items, playlist.items)
                            || !ObjectUtils.equal
                                (audioServicePlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            playlistUnchanged = false;
                        }
                    }
                    else
                        playlistUnchanged = false;
                }

                if (!playlistUnchanged)
                {
                    // A service playing a different playlist is left untouched.
                    if (!audioServicePlaylist.isSamePlaylist (syncedPlaylist))
                        return;

                    int audioServiceTrack =
                        audioServicePlaylist.getCurrentIndex();

                    // When the service's index is unset or does not point at its current item,
                    // that item is searched for in the new playlist, first with equals and then by
                    // case-insensitive uri. Example: the service plays b.mp3 while its index says
                    // 0; in a new list [a.mp3, B.MP3] the uri pass finds index 1.
                    if (audioServiceTrack == -1
                        || !AudioItem.isSame
                            (audioServicePlaylist.getItem (audioServiceTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem =
                            audioService.getCurrentItem();
                        int track = -1;
                        if (currentAudioItem != null)
                        {
                            if (syncedPlaylist.items != null)
                            {
                                for (int ii = 0, len = syncedPlaylist.items.size(); ii < len; ii++)
                                {
                                    if (currentAudioItem.equals (syncedPlaylist.items.get (ii)))
                                    {
                                        track = ii;
                                        break;
                                    }
                                }
                            }
                            if (track == -1)
                            {
                                String trackUri =
                                    currentAudioItem.uri;
                                if (syncedPlaylist.items != null && trackUri != null)
                                {
                                    for (int ii = 0, len = syncedPlaylist.items.size(); ii < len; ii++)
                                    {
                                        if (trackUri.equalsIgnoreCase (syncedPlaylist.items.get (ii).uri))
                                        {
                                            track = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        audioServiceTrack = track;
                    }

                    // A search that finds nothing leaves -1, which isValidIndex rejects, so the
                    // new playlist keeps its own index.
                    if (syncedPlaylist.isValidIndex (audioServiceTrack))
                        syncedPlaylist.setCurrentIndex (audioServiceTrack);
                }

                // The new playlist takes the service's playback state, which savePlaybackState
                // later stores.
                syncedPlaylist.playerState =
                    audioService.getState();
            }

            // startPosition 0 follows each hand-over, as it does wherever a playlist is given to
            // the service.
            audioService.setPlaylist (syncedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies; it is registered in onStart and unregistered in
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean audioServicePlaylistIsSame = true;

            if ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Worked out before playlist is replaced. It is true only with a bound service
                // whose playlist is null or the same as the old local one.
                if (audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist (playlist)))
                    audioServicePlaylistIsSame = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio533259_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The modes from preferences override those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist (playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylistFile();

                    // A service that was on the old version of this playlist, or on none, gets the
                    // new instance.
                    if (audioServicePlaylistIsSame)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restarts the flashing of the elapsed time when the service is paused on this
                    // playlist.
                    if (audioService != null
                        && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
                expandPlaylist();
            else if ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same checks and hand-over as PLAYLIST_LOADED, without saving the file or
                // refreshing the controls.
                if (audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist (playlist)))
                    audioServicePlaylistIsSame = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                    Audio533259_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist (playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (audioServicePlaylistIsSame)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            }
            else if ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // action: it ends the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, runs any pending
     * autoplay and starts a cache sync.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter (new TrackListAdapter
                (Audio533259.this, Audio533259.this, Audio533259.this, playlist));
        else
        {
            TrackListAdapter adapter =
                (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist (playlist);
        }

        SharedPreferences preferences =
            getPreferences (MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 if none
            // was stored.
            int index = preferences.getInt ("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition (index);
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // A service that is already playing keeps going, and the requests are still cleared so
            // they do not fire later.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAreSame =
                    playlist.isSamePlaylist (audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsAreSame))
                    playTrack (autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean playlistsAreSame =
                    playlist.isSamePlaylist (audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsAreSame))
                    playTrack (0);
                pendingAutoPlay = false;
            }
        }

        startCacheSync();
    }

    /**
     * Inflates the controls, wires the listeners and the list, and restores saved state. It then
     * loads the playlist, waits for it, or builds it, depending on the playlist manager's status.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        boolean restoringTrackInfo = false;

        super.onCreate (savedState);
        localBroadcastManager =
            LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Audio533259_activity_title);

        // View.NO_ID keeps the inflated layout's own root id.
        ViewStub stub = (ViewStub)findViewById (R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource (R.layout.music_controls);
            stub.setInflatedId (View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility (View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById (R.id.play);
        if (playButton != null)
            playButton.setOnClickListener (this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById (R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);

        ImageButton imageButton =
            (ImageButton)findViewById (R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton)findViewById (R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton)findViewById (R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        imageButton = (ImageButton)findViewById (R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener (this);

        recyclerView =
            (RecyclerView)findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (Audio533259.this);
        recyclerView.setLayoutManager (layoutManager);

        // Finds this class in activity_000_classes by comparing its full name with the package
        // name, a dot and each entry. The first match wins, and -1 means no entry matched.
        if (activityIndex == -1)
        {
            String[] classNames =
                getResources().getStringArray (R.array.activity_000_classes);
            int index = -1;
            {
                String className = getClass().getName();
                String prefix = getPackageName() + ".";
                for (int ii = 0, len = classNames.length; ii < len; ii++)
                {
                    if (className.equals (prefix + classNames[ii]))
                    {
                        index = ii;
                        break;
                    }
                }
            }
            activityIndex = index;
        }

        if (savedState != null)
        {
            // A restored sheet flag or a pending fetch item each mean track info was in progress
            // when the activity was destroyed.
            restoringTrackInfo = savedState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadStatusUri = savedState.getString ("LastBad7Html");

            trackInfoItem =
                (AudioItem)savedState.getParcelable ("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedState.getString ("TrackInfoArtist");
            trackInfoYear = savedState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString ("TrackInfoDescription");
            trackInfoScrollY =
                savedState.getInt ("TrackInfoScrollY", 0);

            // The saved title is shown right away, before any service connects.
            statusText = savedState.getString ("StatusText");
            if (statusText != null)
            {
                setTrackTitle (statusText);
            }

            startProgressWhenReady =
                savedState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction =
                savedState.getBoolean ("NeedRefreshAction");
            playlistExpandable =
                savedState.getBoolean ("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built directly from the resource arrays. When the manager is busy, its
        // broadcasts deliver the result, so on a fresh start only the flags are set, and the
        // spinner shows if an expansion is running.
        if (!Audio533259_PlaylistManager.isLoadingOrExpanding (this))
        {
            playlistExpandable =
                Playlist.isExpandable (this);
            if (playlistExpandable)
            {
                // Keeps the refresh action in the menu.
                needRefreshAction = true;

                // A playlist is loaded for a day. A restored track info dialog passes 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillis = 0L;
                loadPlaylist (maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder
                    builder = new Playlist.PlaylistBuilder (Audio533259.this);
                builder.path = "Audio533259/playlist_974153_271569_533259";
                // Built with expandState NOT_EXPANDABLE from four parallel resource arrays of
                // files, titles, descriptions and types.
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.NOT_EXPANDABLE;
                Resources resources = getResources();
                builder.setTracks
                    (resources.getStringArray (R.array.Audio533259_track_files),
                    resources.getStringArray (R.array.Audio533259_track_titles),
                    resources.getStringArray (R.array.Audio533259_track_descriptions),
                    resources.getStringArray (R.array.Audio533259_track_types));
                builder.expandPolicy =
                    Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode =
                    getShuffleMode();
                builder.repeatMode =
                    getRepeatMode();
                builder.ownerClassName =
                    getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedState == null)
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable (this);
            if (Audio533259_PlaylistManager.isExpanding (this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.loadAd (this,
            (LinearLayout)findViewById (R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager)getSystemService (Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme derive the colours from the theme, since no swatch is known
        // yet.
        applyToolbarTheme (-1);
    }

    /**
     * Shows the share item as an always-visible icon or removes it, and keeps the refresh item
     * only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem (R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction
                    (MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon (R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem (R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem (R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem shuffleModeItem =
            menu.findItem (R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu =
                shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    subItemId = R.id.shuffle_mode_off;
                else
                    subItemId = R.id.shuffle_mode_on;
                MenuItem shuffleModeSubItem =
                    shuffleModeMenu.findItem (subItemId);
                if (shuffleModeSubItem != null)
                    shuffleModeSubItem.setChecked (true);
            }
        }

        MenuItem repeatModeItem =
            menu.findItem (R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeSubItem =
                    repeatModeMenu.findItem (subItemId);
                if (repeatModeSubItem != null)
                    repeatModeSubItem.setChecked (true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * After a return from the background, a stored manager status of EXPANDED starts a new
     * expansion, and SAVED loads the file if it is less than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Audio533259_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist (DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when state is retained for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A pick falls through to the base class when handled is false: repeat entries with no
     * playlist, the shuffle entries after they act, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int itemId = item.getItemId();

        boolean handled = true;
        switch (itemId)
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService (new Intent
                        (audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Share text prefers the service's now-playing text plus the shareable uri of its
            // item. Without a prepared service it is built from the local current track, and as a
            // last resort it names the activity title.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String stream = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (stream != null && stream.length() > 0 && !stream.equals (getString (R.string.no_track)))
                    {
                        text = getString (R.string.listening_to, stream);
                    }

                    AudioItem itemNowPlaying = audioService.getCurrentItem();
                    if (itemNowPlaying != null)
                    {
                        if (itemNowPlaying.hasShareableUri())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += itemNowPlaying.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildNowPlayingText (track);
                }

                if (text.length() == 0)
                {
                    text = getString (R.string.listening_to, ActivityTitles.get (this, activityIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, text);

                startActivity (sendIntent);
                break;
            }

            case R.id.refresh:
            {
                // Saves scroll position and playback state before the rebuild.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText (this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected (item);
        }
        return handled;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the track info state, refresh flags and title so onCreate can rebuild them. While the
     * sheet is showing, the scroll offset is read live from its scroll view.
     */
    @Override
    public void onSaveInstanceState (Bundle state)
    {
        super.onSaveInstanceState (state);
        if (trackInfoItem != null)
            state.putParcelable ("GettingTrackInfo", trackInfoItem);
        state.putString ("LastBad7Html", lastBadStatusUri);
        state.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString ("TrackInfoTitle", trackInfoTitle);
        state.putString ("TrackInfoAlbum", trackInfoAlbum);
        state.putString ("TrackInfoArtist", trackInfoArtist);
        state.putString ("TrackInfoYear", trackInfoYear);
        state.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString ("TrackInfoDescription", trackInfoDescription);
        state.putBoolean ("StartProgressWhenActionReady",
            startProgressWhenReady);
        state.putBoolean ("NeedRefreshAction",
            needRefreshAction);
        state.putBoolean ("PlaylistIsExpandable",
            playlistExpandable);
        state.putString ("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), the playlist's player state name and its
     * current index in the activity's private preferences. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            SharedPreferences preferences =
                getPreferences (MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt ("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString ("playerState",
                            playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt ("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A screenColor of -1 means no swatch colour, which leaves the controls background alone. The
     * text colour is passed on in either case.
     */
    @Override
    protected void onToolbarSwatchReady (int screenColor, int toolbarTextColor)
    {
        if (screenColor != -1)
        {
            toolbarColor = screenColor;
            LinearLayout controls =
                (LinearLayout)findViewById (R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor (toolbarColor);
        }
        applyToolbarTheme (toolbarTextColor);
    }

    /**
     * Sets activeColor to the given toolbar text colour, or for -1 to the contrast of the toolbar
     * theme colour, and derives inactiveColor from the theme. Without a toolbar theme the two stay
     * equal. Play, pause, previous, next and the time and title texts take the active colour;
     * shuffle and repeat take the inactive one.
     */
    private void applyToolbarTheme (int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int themeResId =
                ThemeAttrs.resolveResourceId (this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarTextColor = ThemeAttrs.getContrastColor
                    (ThemeAttrs.getThemeColor (this, themeResId));
                activeColor = toolbarTextColor;
            }
        }
        else
            activeColor = toolbarTextColor;
        inactiveColor = activeColor;

        int themeResId = ThemeAttrs.resolveResourceId (this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor =
                ThemeAttrs.getInactiveColor (ThemeAttrs.getThemeColor (this, themeResId), activeColor);
        }

        ImageView playView = (ImageView)findViewById (R.id.play);
        if (playView != null)
            playView.setColorFilter (activeColor,
                PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById (R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter (activeColor,
                PorterDuff.Mode.SRC_IN);
        TextView trackTitleView =
            (TextView)findViewById (R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor (activeColor);
        TextView currentTimeView =
            (TextView)findViewById (R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor (activeColor);
        ImageView prevView = (ImageView)findViewById (R.id.prev);
        if (prevView != null)
            prevView.setColorFilter (activeColor,
                PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById (R.id.next);
        if (nextView != null)
            nextView.setColorFilter (activeColor,
                PorterDuff.Mode.SRC_IN);
        ImageView shuffleView =
            (ImageView)findViewById (R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter (inactiveColor,
                PorterDuff.Mode.SRC_IN);
        ImageView repeatView =
            (ImageView)findViewById (R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter (inactiveColor,
                PorterDuff.Mode.SRC_IN);
        TextView totalTimeView =
            (TextView)findViewById (R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor (activeColor);
    }

    /**
     * Builds dialog 2, the track info sheet, and dialog 3, the indeterminate progress shown while
     * the info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from (this).
                    inflate (R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the sheet.
                dialog = new AlertDialog.Builder (this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dlgInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dlgInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog (this);
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dlgInterface) {
                        // Cancels the fetch and drops the pending item so saved state no longer
                        // asks for it. removeDialog discards the dialog, so the next showDialog(3)
                        // builds and prepares a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog (3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog (id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch that later fills
     * them.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dlg)
    {
        super.onPrepareDialog (id, dlg);

        switch (id)
        {
            case 2:
                // Each section's heading, rule and text show only when its field is non-empty; the
                // title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView =
                        (TextView)trackInfoView.findViewById (R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));
                    }
                    View headingView =
                        trackInfoView.findViewById (R.id.artist_heading);
                    View lineView =
                        trackInfoView.findViewById (R.id.artist_line);
                    TextView dataView =
                        (TextView)trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText (trackInfoArtist);
                            dataView.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (dataView != null)
                            dataView.setVisibility (View.GONE);
                    }

                    headingView =
                        trackInfoView.findViewById (R.id.album_heading);
                    lineView = trackInfoView.findViewById (R.id.album_line);
                    dataView =
                        (TextView)trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText (trackInfoAlbum);
                            dataView.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (dataView != null)
                            dataView.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.year_heading);
                    lineView = trackInfoView.findViewById (R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText (trackInfoYear);
                            dataView.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (dataView != null)
                            dataView.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById (R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById (R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText (trackInfoShoutcast);
                            dataView.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (dataView != null)
                            dataView.setVisibility (View.GONE);
                    }

                    headingView = trackInfoView.findViewById
                        (R.id.description_heading);
                    lineView = trackInfoView.findViewById
                        (R.id.description_line);
                    dataView = (TextView)trackInfoView.findViewById
                        (R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility (View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText (trackInfoDescription);
                            dataView.setVisibility (View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the text is laid out, restoring
                                // the offset saved before recreation.
                                scrollView.post (new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility (View.GONE);
                        if (lineView != null)
                            lineView.setVisibility (View.GONE);
                        if (dataView != null)
                            dataView.setVisibility (View.GONE);
                    }
                }
                break;

            case 3:
                // Copied into a local because the cancel and completion paths null the field.
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams fetch stream stats by uri; other tracks read tags from an asset
                    // or from a file.
                    if (item.streamType.isLiveStream())
                    {
                        // A live stream is fetched only when its uri differs from lastBadStatusUri.
                        // Otherwise the dialog opens with empty stats.
                        if (differsFromLastBadStatus (item.uri))
                        {
                            // The TrackLoadListener receives the fetched stats for this item.
                            TrackLoadListener listener =
                                new TrackLoadListener (Audio533259.this, item);
                            StreamMetadataTask streamMetadataTask =
                                new StreamMetadataTask (listener);
                            trackInfoTask = streamMetadataTask;

                            streamMetadataTask.execute (item.uri);
                        }
                        else
                            showTrackInfo
                                (item, StreamStats.empty());
                    }
                    else
                    {
                        // One callback serves both local readers.
                        TrackInfoCallback callback = new TrackInfoCallback
                            (Audio533259.this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetMetadataTask =
                                new AssetMetadataTask (callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String filename = item.uri;
                                // Asset tracks sit under the playlist folder when one is set.
                                // Example: folder music and uri a.mp3 give music/a.mp3.
                                String albumFolder = playlist.folder;
                                if (albumFolder != null && !"".equals (albumFolder))
                                    filename = albumFolder + "/" + filename;
                                AssetFileDescriptor afd =
                                    getAssets().openFd (filename);
                                assetMetadataTask.execute (afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post (new
                                        ApplyTrackRunnable (Audio533259.this, item));
                            }
                        }
                        else
                        {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask (callback);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute (item.uri);
                        }
                    }
                }
                else
                {
                    // There is no item to describe, so an error runnable is posted.
                    if (handler != null)
                        handler.post (new TrackInfoErrorRunnable (Audio533259.this));
                }
            break;
        }
    }

    /**
     * Turns fetched stream stats into track info text on the UI thread. It closes the progress
     * dialog, builds the title and a stats block, and shows dialog 2.
     */
    void showTrackInfo (
        AudioItem item,
        final StreamStats stats)
    {
        // Cleared first, so no fetch counts as pending once the results are in.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post (new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog (3);

                    String format = "";
                    String eol = System.getProperty ("line.separator");
                    // Stats that are neither null nor the object StreamStats.empty() returns fill
                    // in a status block; any other case keeps just the item title.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        String track = stats.getSongTitle();
                        // A non-empty song title is appended after a blank line. Example: item
                        // title Radio and song Tune give Radio, two line breaks, then Tune.
                        if (track.length() > 0)
                            trackInfoTitle = item.title
                                + eol + eol + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status picks the online string and zero picks the offline
                        // one; each line ends with the platform line separator.
                        format = getString
                                (stats.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        format += eol;

                        format += getString
                            (R.string.metadata_current_listeners, stats.currentListeners,
                            stats.uniqueListeners);
                        format += eol;

                        format += getString
                            (R.string.metadata_peak_listeners, stats.peakListeners);
                        format += eol;

                        format += getString
                            (R.string.metadata_max_listeners, stats.maxListeners);
                        format += eol;

                        format += getString
                            (R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    // The stats go into the shoutcast section, and artist, album and year are
                    // emptied, which hides those sections. The scroll resets to the top.
                    trackInfoShoutcast = format;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog (2);
                }
            });
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata fetch and drops the pending item and the service reference
        // before the base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, and
     * then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType (this);

        if (!serviceBound && !bindingStarted)
        {
            // bindingStarted stays true until onStop, so a second onStart before the connection
            // arrives does not bind twice.
            bindingStarted = true;
            Intent playIntent = new Intent ("turtle.emo.onlinemusic.in.audio.action.START", null,
                this, AudioService.class);
            // Player type 0, the same value the play intents send.
            playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYER_TYPE", 0);
            bindService (playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService (new Intent ("turtle.emo.onlinemusic.in.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered with the local broadcast manager only when not already held;
        // onStop unregisters it and nulls the field.
        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter ("turtle.emo.onlinemusic.in.broadcast.STATE_CHANGED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.broadcast.ERROR");
            broadcastFilter.addCategory
                (Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                new AudioServiceReceiver();
            localBroadcastManager.registerReceiver
                (audioServiceReceiver, broadcastFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter ("turtle.emo.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction ("turtle.emo.onlinemusic.in.SetRingtoneService.ERROR");
            broadcastFilter.addCategory (Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver
                (setRingtoneReceiver, broadcastFilter);
        }


        if (playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter
                    ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction
                ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory
                (Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver
                (playlistManagerReceiver, broadcastFilter);
        }

        updateControls();
    }

    /**
     * Relays playback broadcasts from the service to the controls. Every broadcast is ignored
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("turtle.emo.onlinemusic.in.broadcast.STATE_CHANGED".equals (action))
            {
                String stateText =
                    intent.getStringExtra ("turtle.emo.onlinemusic.in.extra.STATE");
                // STATE carries a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf (stateText);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and resets progress.
                    // Playing refreshes everything, Paused shows play and flashes the time, and
                    // Stopped resets progress and clears a real title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle
                                (audioService.getNowPlayingText());
                        updatePlayPauseButtons (true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons (true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons (false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons (false);
                        stopBlinking();
                        if (statusText != null
                            && !statusText.equals
                                (getString (R.string.no_track)))
                            setTrackTitle ("");
                        break;

                    default:
                        break;
                }
                // Rows redraw after any state change so each can show its play state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("turtle.emo.onlinemusic.in.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION is in seconds and defaults to 0.
                    int position = intent.getIntExtra
                        ("turtle.emo.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    setCurrentTimeText (TimeFormatter.formatSeconds (position));
                }
            }
            else if ("turtle.emo.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String nowPlayingText =
                    intent.getStringExtra
                        ("turtle.emo.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // while a real title is showing.
                if (nowPlayingText == null
                    || nowPlayingText.length() == 0)
                    nowPlayingText =
                        getString (R.string.no_track);
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals
                        (getString (R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle (nowPlayingText);
            }
            else if ("turtle.emo.onlinemusic.in.broadcast.TRACK_CHANGED".equals (action))
            {
            }
            else if ("turtle.emo.onlinemusic.in.broadcast.ERROR".equals (action))
            {
                String errorMessage =
                    intent.getStringExtra
                        ("turtle.emo.onlinemusic.in.extra.ERROR_MESSAGE");
                // Errors go to the title line; a missing message changes nothing.
                if (errorMessage != null)
                    setTrackTitle (errorMessage);
            }
        }
    }

    /**
     * Receives the results of the sound-setting service; both actions are matched and nothing
     * further is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("turtle.emo.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals (action))
            {
            }
            else if ("turtle.emo.onlinemusic.in.SetRingtoneService.ERROR".equals (action))
            {
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync, and releases both services and all receivers. It also drops cached views, which are
     * looked up again on next use.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable
            && !Audio533259_PlaylistManager.isSavingOrExpanding (this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // Clearing bindingStarted here lets the next onStart bind again.
            unbindService (playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService (cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver
                    (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver
                    (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver
                    (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves through the manager. The playlist goes into its static slot and the SAVE intent names
     * the JSON file; the reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent
            ("turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.action.SAVE", null,
             Audio533259.this, Audio533259_PlaylistManager.class);
        saveIntent.putExtra ("turtle.emo.onlinemusic.in.PlaylistManager.extra.FILENAME",
            "Audio533259_playlist.json");
        Audio533259_PlaylistManager.setCurrentPlaylist (playlist);
        startService (saveIntent);
    }

    @Override
    public final void onTrackSelected (int localIndex)
    {
        // Negative indices from the adapter are ignored.
        if (localIndex < 0)
            return;

        playTrack
            (localIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index locally. If the adapter's playlist has an item there and the service
     * exists, it hands the playlist over and asks the service to play that index without restoring
     * a saved position.
     */
    private void playTrack (int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex (index);

        // The item is looked up through the adapter's playlist; without an adapter or an item,
        // nothing is sent to the service.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item =
            (adapter != null)
                ? (adapter.playlist != null ? adapter.playlist.getItem (index) : null)
                : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
            audioService.setResumePosition (false);

            Intent playIntent = new Intent
                (audioService.getActionPlay(), null,
                 Audio533259.this,
                 audioService.getClass());
            playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.TRACK_INDEX", index);
            startService (playIntent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and its connection callback
            // refreshes the controls; with a bound service they are refreshed now.
            if (!serviceBound)
            {
                bindingStarted = true;
                bindService (playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * Group ids encode the action and item ids carry the track index: 1 is ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
     * the download, 14 play, 15 resume, 16 pause, 17 stop, 18 play from the start and 19 delete
     * the download. onContextItemSelected switches on the group. An entry shows only where its
     * handler would act on the track.
     */
    @Override
    public final void onCreateTrackMenu (ContextMenu menu, int index)
    {
        // Only valid indices get a menu. A null item still gets the sound and share entries, under
        // a generic title.
        if (playlist != null && playlist.isValidIndex (index))
        {
            AudioItem item = playlist.getItem (index);
            if (item != null)
            {
                menu.setHeaderTitle (item.title);
                menu.add (6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle (R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneCapable())
                menu.add (1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add (2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add (3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add (4, index, 0, R.string.audio_context_menu_share);

            if (item != null && item.isRemote() && !item.streamType.isLiveStream())
            {
                menu.add (11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add (12, index, 0, R.string.audio_context_menu_download);
            }
            if (item != null && audioCacheService != null && audioCacheService.cacheMap != null
                && item.uri != null && item.uri.length() > 0)
            {
                CacheItem.CacheState state = audioCacheService.cacheMap.getState (item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add (13, index, 0, R.string.audio_context_menu_cancel_download);
            }

            // current means the service holds this playlist and this row is its current index.
            // paused and playing derive from it, so play becomes resume only for the paused
            // current track.
            boolean current = isPlaylistPlaying() && playlist.isCurrentIndex (index);
            boolean paused = current && audioService.isPaused();
            boolean playing = current && audioService.isPlaying();
            if (!paused)
                menu.add (14, index, 0, R.string.audio_context_menu_play);
            else
                menu.add (15, index, 0, R.string.audio_context_menu_resume);
            if (playing)
                menu.add (16, index, 0, R.string.audio_context_menu_pause);
            if (playing || paused)
                menu.add (17, index, 0, R.string.audio_context_menu_stop);
            // Play from start needs the service and either the current row or the cache service,
            // which matches what group 18 can reset.
            if (audioService != null && (current || audioCacheService != null))
                menu.add (18, index, 0, R.string.audio_context_menu_play_from_start);

            if (item != null && audioCacheService != null && audioCacheService.isCached (item.uri))
                menu.add (19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Runs a ringtone, notification or alarm request behind the storage permission. The code and
     * index are stored first because a dialog may take over: a missing permission leads to a
     * rationale dialog or the system prompt, and onRequestPermissionsResult finishes the job. A
     * granted permission sets the sound at once and clears the pending state. Codes 1, 2 and 3 map
     * to the ringtone, notification and alarm types.
     */
    private void setSoundWithPermission (int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is needed, the system prompt appears only after OK; Cancel or
            // dismissing forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog (getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dlgInterface, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions
                                            (Audio533259.this,
                                            permissions, permissionRequestCode);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dlgInterface) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions (this, permissions, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound (pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound (pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound (pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName (int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return getString (id);
    }

    /**
     * Hands a track to SetRingtoneService for the given sound type after several checks: external
     * storage must be mounted, the playlist and item must exist, the track must not be a live
     * stream, and a ringtone needs telephony. Each failure shows a toast naming the reason.
     */
    private void setTrackAsSound (int index, final int soundTypeId)
    {
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex (index))
                    item = playlist.getItem (index);
                if (item != null)
                {
                    if (item.streamType.isLiveStream())
                    {
                        Toast.makeText (Audio533259.this,
                            getString (R.string.unable_to_set_live_stream, getSoundTypeName (soundTypeId)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && soundTypeId == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText (Audio533259.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent (Audio533259.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra ("turtle.emo.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra ("turtle.emo.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra ("turtle.emo.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", soundTypeId);
                        startService (setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText (Audio533259.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText (Audio533259.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText (Audio533259.this,
                getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (soundTypeId)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the bound service holds the same playlist as this activity, whatever its playback
     * state. UI paths use it to decide whether service broadcasts and commands concern this list.
     */
    private boolean isPlaylistPlaying()
    {
        boolean canPlay = false;
        if (audioService != null && playlist != null)
        {
            boolean playlistsAreSame =
                playlist.isSamePlaylist (audioService.getPlaylist());
            if (playlistsAreSame)
                canPlay = true;
        }

        return canPlay;
    }

    /**
     * Finishes a sound request after the storage prompt, using the index kept in
     * pendingTrackIndex. An empty result, as for an interrupted prompt, or a denial does nothing.
     * The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult (
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the track index and the group id is the action, as set in onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected (item);

        switch (item.getGroupId())
        {
            // Setting a sound needs the system write-settings permission first, then the storage
            // permission.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission (1, itemId);
                    else
                        requestWriteSettingsPermission (1, itemId);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission (2, itemId);
                    else
                        requestWriteSettingsPermission (2, itemId);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission (3, itemId);
                    else
                        requestWriteSettingsPermission (3, itemId);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // Shares the chosen track's text; a missing track or playlist gives an error
                    // toast instead.
                    int messageId = -1;
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem
                            (itemId);
                        if (track != null)
                        {
                            String text = buildNowPlayingText (track);
                            if (text.length() == 0)
                                text = getString (R.string.listening_to, ActivityTitles.get (this, activityIndex));

                            sendIntent = new Intent();
                            sendIntent.setAction (Intent.ACTION_SEND);
                            sendIntent.setType ("text/plain");
                            sendIntent.putExtra (Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                        messageId = R.string.error_no_playlist;

                    if (messageId != -1)
                        Toast.makeText (this, messageId, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity (sendIntent);
                }
                break;

            // Stores the track and opens the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (itemId);
                    if (track != null)
                    {
                        trackInfoItem = track;
                        showDialog (3);
                    }
                }
                break;

            // Download and play. A PLAY intent carrying this index, the playlist id, the manager
            // prefix and the title is wrapped in a PendingIntent that the cache fires after the
            // download, along with a PendingIntent that reloads this playlist's file. Separate
            // request codes from RequestCodes.next keep the two PendingIntents distinct.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (itemId);
                    if (track != null && track.isRemote() && !track.streamType.isLiveStream())
                    {
                        int playRequestCode = RequestCodes.next();
                        Playlist originalPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent ("turtle.emo.onlinemusic.in.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra
                            ("turtle.emo.onlinemusic.in.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYER_TYPE", 0);
                        if (originalPlaylist != null)
                        {
                            playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYLIST_ID",
                                originalPlaylist.id);
                        }
                        playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio533259_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                            Audio533259_PlaylistManager.createLoadIntent (this,
                                "Audio533259_playlist.json");
                        playIntent.putExtra ("turtle.emo.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService (this,
                            RequestCodes.next(),
                            loadIntent,
                            0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService (this,
                            playRequestCode,
                            playIntent, 0);
                        // Without a PendingIntent nothing could start playback later, so no
                        // download is started.
                        if (pendingIntent == null)
                        {
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download (track.uri,
                                false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent ("turtle.emo.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.AUTOPLAY", true);
                            downloadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService (downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only: queued on the bound service, or started through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (itemId);
                    if (track != null && track.isRemote() && !track.streamType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload (track.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent ("turtle.emo.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra ("turtle.emo.onlinemusic.in.extra.AUTOPLAY", false);
                            startService (downloadIntent);
                        }
                    }
                }
                break;

            // Cancel goes to FileDownloader only for entries still QUEUED or DOWNLOADING, with the
            // uri, the current time and the cache file name.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem (itemId);
                    if (track != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String trackUri = track.uri;
                        if (cacheService.cacheMap != null && trackUri != null && trackUri.length() > 0)
                        {
                            CacheItem.CacheState state = cacheService.cacheMap.getState (trackUri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent ("turtle.emo.onlinemusic.in.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra ("turtle.emo.onlinemusic.in.extra.FROM_URI", trackUri);
                                cancelIntent.putExtra ("turtle.emo.onlinemusic.in.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra ("turtle.emo.onlinemusic.in.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFile);
                                cacheService.startService (cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Play and resume both go through playTrack.
            case 14:
            case 15:
                playTrack
                    (itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the current track of the playlist the service holds; for
            // any other row they do nothing.
            case 16:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean playlistsAreSame =
                            playlist.isSamePlaylist (audioService.getPlaylist());
                        if (playlistsAreSame && playlist.isCurrentIndex (itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePosition (false);

                            startService (new Intent
                                (audioService.getActionPause(), null,
                                    Audio533259.this, audioService.getClass()));
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean playlistsAreSame =
                            playlist.isSamePlaylist (audioService.getPlaylist());
                        if (playlistsAreSame && playlist.isCurrentIndex (itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePosition (false);

                            startService (new Intent
                                (audioService.getActionStop(), null,
                                    Audio533259.this, audioService.getClass()));
                        }
                    }
                }
                break;

            // Play from start. On the current track it seeks to 0 and clears the stored position;
            // on another track it only clears the stored position, so the next play starts at 0.
            // The list redraws when anything changed.
            case 18:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean refresh = false;
                        boolean playlistsAreSame =
                            playlist.isSamePlaylist (audioService.getPlaylist());
                        if (playlistsAreSame && playlist.isCurrentIndex (itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePosition (false);

                            audioService.seekTo (0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition
                                    (playlist.getTrackKey (itemId), 0);
                            }
                            refresh = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition
                                    (playlist.getTrackKey (itemId), 0);
                                refresh = true;
                            }
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem (itemId);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete (trackItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent ("turtle.emo.onlinemusic.in.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra ("turtle.emo.onlinemusic.in.extra.FROM_URI",
                                trackItem.uri);
                            startService (deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected (item);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView (refreshMenuItem, new ProgressBar (this));
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the spinner and any parked request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView (refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Settings.System.canWrite applies from API 23; earlier versions get true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite (this);
        return true;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, and onActivityResult resumes the stored request. Declining or cancelling forgets
     * it.
     */
    private void requestWriteSettingsPermission (
        int requestCode, int pendingIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        showConfirmDialog (getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dlgInterface, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent
                                    (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData (Uri.parse ("package:" + "turtle.emo.onlinemusic.in"));
                                startActivityForResult (intent, 50);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dlgInterface) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult
        (int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted permission retries the stored request
        // through the storage check; otherwise the request is dropped.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1
                        && pendingTrackIndex != -1)
                        setSoundWithPermission
                            (permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the files on storage and the player state.
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Owning activity, set before execute; the task reads its fields from the background
         * thread.
         */
        Audio533259 activity;

        @Override
        protected final Boolean doInBackground (Void... unused)
        {
            boolean needsRefresh = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Read-only media still allows the file existence checks.
                boolean isCacheDirectoryAvailable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals (state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals (state))
                    isCacheDirectoryAvailable = true;
                // Whether queued entries should be handed to the download queue.
                boolean useCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem currentAudioItem = null;
                    boolean playlistsAreSame =
                        activity.playlist.isSamePlaylist
                            (activity.audioService.getPlaylist());
                    // With the service on another playlist, currentAudioItem is the empty item.
                    // isPlayingOrStreaming is used only together with playlistsAreSame.
                    if (playlistsAreSame)
                        currentAudioItem =
                            activity.audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();

                    int localIndex = 0;
                    int localCount = activity.playlist.size();
                    // Each pass checks isCancelled, so onStop can end the loop early.
                    while (localIndex < localCount
                        && !isCancelled())
                    {
                        AudioItem localAudioItem =
                            activity.playlist.getItem (localIndex);
                        if (localAudioItem != null)
                        {
                            String trackFrom = localAudioItem.uri;
                            boolean isPlayingOrStreaming = false;
                            if (currentAudioItem != null
                                && localAudioItem.uri != null
                                && currentAudioItem.uri != null)
                            {
                                // A track matches the playing item by normalized uri, ignoring
                                // case.
                                String localUri = AudioItem.normalizeUri
                                    (localAudioItem.uri);
                                String currentUri = AudioItem.normalizeUri
                                    (currentAudioItem.uri);
                                if (localUri.equalsIgnoreCase (currentUri))
                                    isPlayingOrStreaming = true;
                            }
                            if (activity.audioCacheService.hasEntry (trackFrom))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem (trackFrom);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = isCacheDirectoryAvailable
                                        && activity.cacheFileExists (cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded
                                            (trackFrom, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isCacheDirectoryAvailable
                                        && activity.cacheFileExists (cacheItem.fileName);

                                    if (fileExists)
                                        activity.audioCacheService.setDownloaded
                                            (trackFrom, true);
                                    else
                                        activity.audioCacheService.setStatus
                                            (trackFrom, CacheItem.CacheState.NONE);
                                    needsRefresh = true;
                                }
                                // With auto download off or the entry not queued, PLAYING or
                                // STREAMING entries that are not the service's current track fall
                                // back to STOPPED. With auto download on and the entry queued, a
                                // remote track that is not a live stream is enqueued for download.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (!useCache
                                    || cacheState != CacheItem.CacheState.QUEUED)
                                {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistsAreSame
                                            || !isPlayingOrStreaming)
                                        {
                                            activity.audioCacheService.setStatus
                                                (trackFrom, CacheItem.CacheState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                                else if (localAudioItem.isRemote()
                                    && !localAudioItem.streamType.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload
                                        (localAudioItem.uri);
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playlistsAreSame && isPlayingOrStreaming)
                            {
                                CacheItem.CacheState playState = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    playState = CacheItem.CacheState.PAUSED;
                                if (playState != null)
                                {
                                    activity.audioCacheService.setStatus
                                        (trackFrom, playState);
                                    needsRefresh = true;
                                }
                            }
                        }

                        localIndex++;
                    }
                }
                else
                {
                    // Without the player service, only file presence is reconciled.
                    int localIndex = 0;
                    int localCount = activity.playlist.size();
                    while (localIndex < localCount
                        && !isCancelled())
                    {
                        AudioItem localAudioItem =
                            activity.playlist.getItem (localIndex);
                        if (localAudioItem != null)
                        {
                            String trackFrom = localAudioItem.uri;
                            if (activity.audioCacheService.hasEntry (trackFrom))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem (trackFrom);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = isCacheDirectoryAvailable
                                        && activity.cacheFileExists (cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded
                                            (trackFrom, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isCacheDirectoryAvailable
                                        && activity.cacheFileExists (cacheItem.fileName);

                                    if (fileExists)
                                        activity.audioCacheService.setDownloaded (trackFrom, true);
                                    else
                                        activity.audioCacheService.setStatus
                                            (trackFrom, CacheItem.CacheState.NONE);
                                    needsRefresh = true;
                                }
                            }
                        }

                        localIndex++;
                    }
                }
            }

            // true tells onPostExecute that the list must redraw.
            return needsRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute (Boolean result)
        {
            // Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

}
