/*
 * Robolectric tests that drive the audio cache through a launched screen's track menu. Host runs
 * the app, and Server answers three paths: an audio file, an HTML page and a 404. Most tests pick
 * a menu item on a playlist row, let Host settle, then check the cache service's item state, its
 * map and the files on disk. The cancellation tests pump step by step instead, so they can act
 * mid-download. A receiver registered in setUp records the download notification's progress at
 * every progress broadcast, and the last tests call UrlDownloader directly with a counting
 * listener.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 3 MiB, enough for many 100 KiB progress steps. setUp fills it with a byte pattern, so a
     * truncated or misplaced copy fails the array comparisons.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024];
    /**
     * Prefix of the action and extra names in the intents below.
     */
    private static final String PREFIX = "turtle.emo.onlinemusic.in.";

    private Host host;
    private Server server;
    private String song, page, missing;
    /**
     * "progress/max" of the download notification at each progress broadcast, or "none" when there
     * is no notification.
     */
    private final List<String> notifiedProgress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // page and missing hit UrlDownloader's two refusals: a text/html content type and a 404.
        server = new Server()
                .answer("/song.mp3", 200, "audio/mpeg", SONG)
                .answer("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
                .answer("/missing.mp3", 404, "text/plain", "gone".getBytes());
        song = server.url("/song.mp3");
        page = server.url("/page.mp3");
        missing = server.url("/missing.mp3");
        host = new Host();
        // The row order here gives the indexes that pick uses: 0 is song, 1 is page and 2 is
        // missing.
        host.savePlaylist(0, new String[] { song, page, missing }, new String[] { "Song", "Page", "Missing" },
                new String[] { "audio", "audio", "audio" });
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Every category of a broadcast must be in the filter, so this lets through progress
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf((NotificationManager) host.app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                notifiedProgress.add(notification == null ? "none"
                        : shadowOf(notification).getProgress() + "/" + shadowOf(notification).getMax());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looked up on each call, so tests that restart the service or Host get the live instance.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Picks a row's menu item and runs until idle. Tests that must see a mid-download state call
     * host.pick without settling.
     */
    private void pick(int index, int titleId) {
        host.pick(index, titleId);
        host.settle();
    }

    private File cachedFile(String uri) {
        return new File(cache().getFilePath(uri));
    }

    private void assertDownloaded(String uri) throws IOException {
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(uri).state);
        assertCached(uri);
    }

    private void assertCached(String uri) throws IOException {
        assertTrue(cache().isCached(uri));
        // The cached file must sit in the map's own directory.
        assertEquals(cache().cacheMap.getDirectory(), cachedFile(uri).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(cachedFile(uri).toPath()));
    }

    @Test
    public void downloadingATrackFromTheTrackMenuCachesItAndShowsProgress() throws Exception {
        host.launch();
        pick(0, R.string.audio_context_menu_download);

        assertDownloaded(song);
        assertEquals("audio/*", server.acceptHeaders.get("/song.mp3"));
        // The last recorded progress must be full out of full, and exactly two broadcasts must
        // have arrived.
        assertEquals(Collections.singletonList(SONG.length + "/" + SONG.length), notifiedProgress.subList(
                notifiedProgress.size() - 1, notifiedProgress.size()));
        assertEquals(2, notifiedProgress.size());

        // Once cached, a second download starts nothing and leaves no download notification.
        pick(0, R.string.audio_context_menu_download);
        // The service must have left the foreground state.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(null, shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void withoutTheCacheServiceBoundTheDownloadGoesByIntent() throws Exception {
        // The screen can't bind the cache service, so the download must reach it by a started
        // intent.
        host.cacheUnbindable();
        host.launch();
        pick(0, R.string.audio_context_menu_download);

        assertDownloaded(song);
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorLeavesAnErrorAndNoFile() {
        host.launch();
        pick(1, R.string.audio_context_menu_download);
        pick(2, R.string.audio_context_menu_download);

        for (String uri : new String[] { page, missing }) {
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(uri).state);
            assertFalse(cache().isCached(uri));
            assertFalse(cachedFile(uri).exists());
            // No leftover .part file either.
            assertFalse(new File(cachedFile(uri) + ".part").exists());
        }
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistAndPlaysTheCachedFile() throws Exception {
        // The device can't play the remote file: only the cached copy plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // Only the remote song uri errors, 100 ms in; every other source plays.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            if (dataSource.equals(org.robolectric.shadows.util.DataSource.toDataSource(song))) {
                info.scheduleErrorAtOffset(100, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        host.launch();
        // The player holds another playlist: the play request has it load the screen's first.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[] { "a.wav" }, null, null, null).build());
        pick(0, R.string.audio_context_menu_download_and_play);
        // Past the 100 ms error offset, so playing the remote uri would have failed by now.
        host.advance(500);

        // The screen's cache sync marks the entry PLAYING if it runs once the player has started.
        assertTrue(java.util.EnumSet.of(CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.PLAYING)
                .contains(cache().getItem(song).state));
        assertCached(song);
        assertEquals("Audio533259/playlist_974153_271569_533259", player.getPlaylist().id);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The item keeps its remote uri while the source is the cached file, as the false
        // isStreaming shows.
        assertEquals(song, player.getCurrentItem().uri);
    }

    @Test
    public void downloadAndPlayWithoutASavedPlaylistPlaysTheExpandedOne() {
        host.launch();
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[] { "a.wav" }, null, null, null).build());
        // With the saved playlist file gone, the play request falls back to the screen's expanded
        // playlist.
        assertTrue(host.app.getFileStreamPath("Audio533259_playlist.json").delete());
        pick(0, R.string.audio_context_menu_download_and_play);
        host.advance(500);

        assertEquals("Asset Track", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancellingARunningDownloadMarksItCancelled() {
        // Slows the server's answers so the download is still running when the cancel arrives.
        server.delayMillis = 1500;
        host.launch();
        host.pick(0, R.string.audio_context_menu_download);
        // Without settling, the download has only been queued.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(song).state);
        // Bounded pumping: a download that never starts fails the later assertions instead of
        // hanging the test.
        for (int i = 0; i < 100 && cache().getItem(song).state != CacheItem.CacheState.DOWNLOADING; i++) {
            host.pump();
        }

        pick(0, R.string.audio_context_menu_cancel_download);

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(song).state);
        assertFalse(host.trackMenu(0).contains(host.activity.getString(R.string.audio_context_menu_cancel_download)));
        assertFalse(cache().isCached(song));
        // Neither the target nor a .part file remains in the cache directory.
        assertFalse(new File(cache().cacheMap.getDirectory()).list().length > 0);
    }

    @Test
    public void cancellingAQueuedDownloadLeavesItToFinish() throws Exception {
        // The same bytes under a second path; savePlaylist replaces row 0's playlist before
        // launch.
        String again = server.answer("/again.mp3", 200, "audio/mpeg", SONG).url("/again.mp3");
        host.savePlaylist(0, new String[] { song, again }, new String[] { "Song", "Again" },
                new String[] { "audio", "audio" });
        server.delayMillis = 1500;
        host.launch();
        host.pick(0, R.string.audio_context_menu_download);
        for (int i = 0; i < 100 && cache().getItem(song).state != CacheItem.CacheState.DOWNLOADING; i++) {
            host.pump();
        }
        // Queued behind the running download of song.
        host.pick(1, R.string.audio_context_menu_download);
        host.pump();

        // The downloader cancels only what it runs: the queued download goes on.
        pick(1, R.string.audio_context_menu_cancel_download);

        assertDownloaded(song);
        assertDownloaded(again);
    }

    @Test
    public void deletingACachedTrackRemovesItsFile() throws Exception {
        host.launch();
        pick(0, R.string.audio_context_menu_download);
        File file = cachedFile(song);
        assertTrue(file.exists());

        pick(0, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        // Back to READY, and the menu no longer offers deletion.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(song).state);
        assertFalse(host.trackMenu(0).contains(host.activity.getString(R.string.audio_context_menu_delete_download)));

        pick(0, R.string.audio_context_menu_download);
        // The DELETE action sent by a started intent, without the menu.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", song));
        host.settle();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache().getItem(song).state);

        // The service may be gone before the deletion reports back: its map still learns of it.
        pick(0, R.string.audio_context_menu_download);
        // Read before stopping the service, to load its map afterwards.
        String cacheFile = cache().currentFile;
        host.pick(0, R.string.audio_context_menu_delete_download);
        host.stop(AudioCacheService.class);
        host.settle();
        assertFalse(file.exists());
        // The map is loaded statically by file name, since the service instance is gone.
        assertFalse(AudioCacheService.getCacheMap(cacheFile).isCached(song));
    }

    @Test
    public void theCacheSurvivesARestartAndTakesInTheScreensOwnCache() throws Exception {
        // The screen's own cache file, from before the shared one.
        AudioCacheMap own = new AudioCacheMap(null);
        // Marks page as downloaded under page.mp3 in a map saved under the screen's own file name,
        // with the bytes on disk to match.
        own.setFilename(page, "page.mp3");
        own.setDownloaded(page, true);
        own.setStatus(page, CacheItem.CacheState.DOWNLOADED);
        own.save(host.app, "Audio533259_cache.dat");
        new File(own.getDirectory()).mkdirs();
        Files.write(new File(own.getDirectory(), "page.mp3").toPath(), SONG);
        host.launch();
        // Launching takes in the screen's own file and removes it.
        assertFalse(host.app.getFileStreamPath("Audio533259_cache.dat").exists());
        pick(0, R.string.audio_context_menu_download);
        host.finish();
        // Finishing writes the shared cache file.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A fresh Host stands for a restart; both the new download and the taken-in entry must
        // survive it.
        host = new Host();
        host.launch();

        assertDownloaded(song);
        assertTrue(cache().isCached(page));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.launch();
        // Lies in the main cache directory, yet must be recorded only in other_cache.dat.
        File target = new File(cache().cacheMap.getDirectory(), "other_song.mp3");
        target.getParentFile().mkdirs();
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", song)
                .putExtra(PREFIX + "extra.TO_PATH", target.getPath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();

        AudioCacheMap other = AudioCacheMap.load(host.app, "other_cache.dat");
        assertTrue(other.isCached(song));
        assertEquals(target.getPath(), other.getFilePath(song));
        assertFalse(cache().isCached(song));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", song)
                .putExtra(PREFIX + "extra.TO_PATH", host.app.getCacheDir().getPath()));
        host.settle();

        assertArrayEquals(SONG, Files.readAllBytes(new File(host.app.getCacheDir(), "song.mp3").toPath()));
    }

    @Test
    public void cacheSyncFallsBackWhenADownloadedFileIsGone() throws Exception {
        host.launch();
        pick(0, R.string.audio_context_menu_download);
        // Removes the file behind the cache's back.
        assertTrue(cachedFile(song).delete());

        host.finish();
        host.launch();
        // One relaunch clears isCached; the NONE state is checked after a second relaunch.
        assertFalse(cache().isCached(song));
        host.finish();
        host.launch();
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(song).state);
    }

    @Test
    public void restartFromZeroResetsTheResumePosition() {
        host.launch();
        // Saved resume positions for both rows.
        cache().setPosition(song, 42);
        cache().setPosition(page, 17);
        // Playing song for 3 s moves the player off 0, so the last assertion tests a real reset.
        host.tapRow(0);
        host.advance(3000);

        pick(0, R.string.audio_context_menu_play_from_start);
        pick(1, R.string.audio_context_menu_play_from_start);

        assertEquals(0, cache().getItem(song).position);
        assertEquals(0, cache().getItem(page).position);
        assertEquals(0, host.service(AudioService.class).getCurrentPosition());
    }

    /**
     * Collects progress reports; stops once it has stopAfter of them.
     */
    private static final class Progress implements UrlDownloader.ProgressListener {
        /**
         * Every onProgress value, in order.
         */
        final List<Long> reports = new ArrayList<>();
        /**
         * The length passed to setTotalBytes.
         */
        long total;
        final int stopAfter;

        Progress(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        @Override
        public int getProgressStep() {
            // 102400 bytes, so the 3 MiB song gives about 30 step reports plus the final one.
            return 100 * 1024;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            reports.add(progressBytes);
            // Progress(1) stops at the first report; Progress(Integer.MAX_VALUE) never stops.
            return reports.size() >= stopAfter;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }
    }

    @Test
    public void urlDownloaderReportsStepsAndStopsWhenTold() throws Exception {
        File to = new File(host.app.getCacheDir(), "song.mp3");
        Progress progress = new Progress(Integer.MAX_VALUE);
        UrlDownloader.download(song, to, "audio/*", Collections.singletonList("text/html"), progress);

        assertEquals(SONG.length, progress.total);
        assertEquals(Long.valueOf(SONG.length), progress.reports.get(progress.reports.size() - 1));
        assertTrue(progress.reports.size() >= 20);
        // Skips the last gap, since the final report can fall less than a step after the one
        // before.
        for (int i = 1; i < progress.reports.size() - 1; i++) {
            assertTrue(progress.reports.get(i) - progress.reports.get(i - 1) >= 100 * 1024);
        }
        assertArrayEquals(SONG, Files.readAllBytes(to.toPath()));

        File stopped = new File(host.app.getCacheDir(), "stopped.mp3");
        // Stops at the first report, about 100 KiB in; the call returns normally and leaves no
        // file.
        UrlDownloader.download(song, stopped, null, null, new Progress(1));
        assertFalse(stopped.exists());
        assertFalse(new File(stopped + ".part").exists());
    }

    @Test
    public void urlDownloaderRefusesAnUnacceptableTypeAndAnHttpError() {
        File to = new File(host.app.getCacheDir(), "x.mp3");
        for (String uri : new String[] { page, missing }) {
            try {
                // Both throw before any body is read, so the stop count never comes into play.
                UrlDownloader.download(uri, to, "audio/*", Collections.singletonList("text/html"), new Progress(9));
                fail(uri);
            } catch (IOException expected) {
                // A refusal leaves no target file.
                assertFalse(to.exists());
            }
        }
    }
}
