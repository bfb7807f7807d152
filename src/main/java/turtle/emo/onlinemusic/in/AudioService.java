/*
 * Owns one MediaPlayer at a time and moves it through a small state machine. play releases any old
 * player, picks a source (a cached file, a bundled asset or the raw uri) and prepares it
 * asynchronously; onPrepared starts it, and onCompletion asks the playlist for the next index.
 * Every state change is copied into the playlist and announced as STATE_CHANGED. A PLAY for a
 * playlist not yet loaded waits in the static waitingPlay until handOver finishes it.
 */
package turtle.emo.onlinemusic.in;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it by setPlaylist with a MediaPlayer, driven by the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT intents, and reports to the screen with local broadcasts. A track the
 * shared audio cache holds is played from its cached file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "turtle.emo.onlinemusic.in.audio.action.";
    private static final String EXTRA_PREFIX = "turtle.emo.onlinemusic.in.extra.";
    private static final String BROADCAST_PREFIX = "turtle.emo.onlinemusic.in.broadcast.";
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, and a PLAY that waits for the playlist it names to be loaded. The
     * playlist manager hands that playlist on through onPlaylistLoaded or onPlaylistExpanded.
     */
    private static AudioService instance;
    /**
     * Only one PLAY waits at a time, and a newer one replaces it; it is static so the static
     * callbacks can reach it.
     */
    private static Intent waitingPlay;

    /**
     * Where, in seconds, the next track starts when resumePosition is set.
     */
    int startPosition;
    private boolean resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set for each track in play: true only when a remote uri is opened directly, not a cached
     * file or an asset.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Bound to the main looper, so work posted from other threads, as in handOver, runs on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    String getActionPlay() {
        return ACTION_PREFIX + "PLAY";
    }

    String getActionPause() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getActionStop() {
        return ACTION_PREFIX + "STOP";
    }

    String getActionPrevious() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getActionNext() {
        return ACTION_PREFIX + "NEXT";
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Runs on the manager's worker thread: the waiting PLAY, if it names this playlist, plays on
     * the main thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        final Intent play = waitingPlay;
        // A loaded playlist whose id differs from the waiting PLAY's leaves that PLAY waiting.
        if (service != null && play != null && loaded != null
                && ObjectUtils.equal(loaded.id, play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
            // Cleared before posting, so a second delivery of the same playlist can't play it
            // twice.
            waitingPlay = null;
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.setPlaylist(loaded);
                    // TRACK_INDEX defaults to 0, the first track.
                    service.play(play.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0));
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The newest service is the one handOver reaches; onDestroy clears it only if it is still
        // this one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action below and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getActionPlay().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or naming the current playlist, plays at once; only a
            // different id has to wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The named playlist isn't here yet: ask the manager to load it and wait.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Parked even when no load intent came, so a later onPlaylistLoaded for that id
                // can still start it.
                waitingPlay = intent;
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load can never deliver, so the waiting PLAY is dropped.
                        waitingPlay = null;
                    }
                }
            } else {
                // Without TRACK_INDEX the current track is meant, which is 0 when there is no
                // playlist.
                int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                // PLAY on the paused current track resumes where it stopped instead of starting it
                // again.
                if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionNext().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // -1 means there is no next track, and NEXT is then ignored while the current
                // track keeps playing.
                if (index != -1) {
                    play(index);
                }
            }
        } else if (getActionPrevious().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                // With no previous track, the current one is played again from its start.
                play(index != -1 ? index : playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system doesn't restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at index from the start, or from startPosition when resumePosition is set.
     */
    void play(int index) {
        // The old player goes first, so two tracks never play at once and no player is left
        // unreleased.
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // No playlist, or an index outside it, stops playback and clears currentItem.
        if (item == null) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            // Reset for every track; only the raw-uri branch for a remote uri sets it to true.
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Preparing is announced before prepareAsync; onPrepared or onError moves on from
            // there.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad uri or a player error all end in fail, which stops playback
            // and sends ERROR naming the track.
            fail();
        }
    }

    /**
     * The cached copy of a remote track in the shared audio cache, or null.
     */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // Only remote tracks are looked up, keyed by their exact uri; when no map is registered as
        // audio_cache.dat the result is null and the track streams.
        if (cacheMap != null && item.isRemote() && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getFilePath(item.uri);
            // An entry whose file is gone from storage falls back to playing the uri.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing while not Playing, including while Preparing, is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Only called when Paused, when player still holds the prepared track.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition is in seconds and seekTo takes milliseconds, so 90 seeks to 90000; play
        // never clears it, so while resumePosition is set every track starts there.
        if (resumePosition && startPosition > 0) {
            mediaPlayer.seekTo(startPosition * 1000);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say, and stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED rather than MANUAL tells the playlist that the track ran out by itself.
        int index = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code that reads the playlist sees
            // it too.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE goes out as an ordinal, so receivers compare it against
        // PlayerType.STREAM.ordinal().
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        // Preparing doesn't count, since the player can't give a position or duration before it is
        // prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while a remote source plays from the network rather than from a cached copy.
     */
    boolean isStreaming() {
        // Stopping leaves the flag as it was; the state check alone makes this false.
        return streaming && state != PlaybackState.Stopped;
    }

    /**
     * In seconds, -1 when nothing is prepared.
     */
    int getCurrentPosition() {
        // Milliseconds are cut to whole seconds: 65900 ms reads as 65.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() / 1000 : -1;
    }

    void seekTo(int seconds) {
        if (isPrepared()) {
            // Ignored while Preparing or Stopped; POSITION_CHANGED goes out at once, while
            // MediaPlayer's seek itself completes asynchronously.
            player.seekTo(seconds * 1000);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", seconds));
        }
    }

    String getNowPlayingText() {
        // Blank after a stop at an empty index, even though nowPlayingText still holds the last
        // track's text.
        return currentItem == null ? "" : nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
