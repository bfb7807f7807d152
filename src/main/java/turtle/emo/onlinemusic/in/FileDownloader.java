/*
 * Downloads one address per queued intent to a file or a directory, and reports each stage as a
 * local broadcast. onHandleIntent reads the extras and calls downloadFile. downloadFile holds a
 * wifi lock, announces DOWNLOADING and hands a ProgressReporter to UrlDownloader. Cancel intents
 * are acted on in onStartCommand on the main thread. It sets the volatile cancelled flags that the
 * worker thread and the reporter read. Each broadcast carries the extras of the intent that caused
 * it, plus the source address.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Reporter for the current download, kept in a field so onStartCommand and onDestroy can flag
     * it as cancelled from the main thread.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; fromUri and
     * timestamp identify the running download that a cancel request is matched against.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null if either argument is null or an IOException occurs,
     * in which case an ERROR broadcast has been sent; the finally block releases the wifi lock on
     * every way out of the try.
     */
    private File downloadFile(String fromUri, String toPath, String acceptMime,
                              Collection<String> unacceptableMime, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File toFile;

            // Determine destination file
            toFile = new File(toPath);
            // For a directory, the file name comes from URLUtil.guessFileName on the address, and
            // the download goes inside that directory.
            if (toFile.isDirectory()) {
                // toPath is a directory, guess a file name inside it from the source address
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Check if already exists
            if (!overwrite) {
                // Without overwrite, an existing file counts as the result: it is returned with no
                // download and no DOWNLOADING broadcast, and onHandleIntent then reports
                // DOWNLOADED for it.
                if (toFile.exists()) {
                    return toFile;
                }
            }

            // Prevent wifi sleep
            WifiManager wifiManager = null;
            WifiLock wifiLock = null;
            try {
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download still runs without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Broadcast we are going to start downloading
                Intent i = new Intent();
                i.setAction("turtle.emo.onlinemusic.in.FileDownloader" + ".broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The extras are copied first, so the FROM_URI and TO_PATH put after them
                    // replace any same-named extras; TO_PATH becomes the resolved absolute file,
                    // not the requested directory.
                    i.putExtras(originalIntent.getExtras());
                } // copy extras we received
                i.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
                i.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(i);

                // Start downloading the file
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                UrlDownloader.download(fromUri, toFile, acceptMime, unacceptableMime, progressReporter);
                return toFile;

            } catch (IOException e) {
                e.printStackTrace();
                // The error is broadcast here, and the null result then tells onHandleIntent to
                // send nothing more unless the download was cancelled.
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("turtle.emo.onlinemusic.in.FileDownloader" + ".broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        } // copy extras we received
        i.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String err, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("turtle.emo.onlinemusic.in.FileDownloader" + ".broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        } // copy extras we received
        i.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
        i.putExtra("turtle.emo.onlinemusic.in.extra.ERROR_MESSAGE", err);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running reporter, so a download still in progress stops
        // sending PROGRESS and onProgress starts returning true.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * @param intent
     *            Parameters: turtle.emo.onlinemusic.in.extra.FROM_URI,
     *            turtle.emo.onlinemusic.in.extra.TIMESTAMP,
     *            turtle.emo.onlinemusic.in.extra.TO_PATH,
     *            turtle.emo.onlinemusic.in.extra.ACCEPT_HEADER,
     *            turtle.emo.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES,
     *            turtle.emo.onlinemusic.in.extra.OVERWRITE
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if (("turtle.emo.onlinemusic.in.FileDownloader" + ".action.CANCEL").equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand can compare a cancel request with the download now
        // running; IntentService handles one intent at a time, so these describe the current one.
        fromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
        timestamp = intent.getLongExtra("turtle.emo.onlinemusic.in.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.TO_PATH");
        String acceptMime = intent
                .getStringExtra("turtle.emo.onlinemusic.in.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMime = intent.getStringArrayListExtra(
                "turtle.emo.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("turtle.emo.onlinemusic.in.extra.OVERWRITE",
                true);

        if (fromUri != null && toPath != null) {
            // Start download
            File downloaded = downloadFile(fromUri, toPath, acceptMime, unacceptableMime, overwrite, intent);

            // Done
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                // Broadcast end of download
                Intent i = new Intent();
                i.setAction("turtle.emo.onlinemusic.in.FileDownloader" + ".broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                } // copy extras we received
                i.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
                i.putExtra("turtle.emo.onlinemusic.in.extra.TO_PATH",
                        downloaded.getAbsolutePath());
                broadcastManager.sendBroadcast(i);
            }
        } else {
            // A missing FROM_URI or TO_PATH ends with an ERROR broadcast and no download.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("turtle.emo.onlinemusic.in.FileDownloader" + ".action.CANCEL")) {
                String reqFromUri = intent.getStringExtra("turtle.emo.onlinemusic.in.extra.FROM_URI");
                long reqTimestamp = intent.getLongExtra("turtle.emo.onlinemusic.in.extra.TIMESTAMP", 0);
                // A zero timestamp on either side counts as newer; with a running timestamp of
                // 100, a request stamped 90 is ignored, while 100, 150 or 0 match.
                boolean isNewer = reqTimestamp == 0 || timestamp == 0 || reqTimestamp >= timestamp;
                // A null FROM_URI cancels whatever is running; otherwise the address must be
                // non-empty and equal to the current one.
                if (reqFromUri == null || (reqFromUri.length() > 0 && reqFromUri.equals(fromUri) && isNewer)) {
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    // Sent at once with the current address, before the worker thread notices the
                    // flag.
                    broadcastCancelled(fromUri, intent);

                    // Cancel requests also go to super below, so they are queued like other
                    // intents, and onHandleIntent skips them.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback handed to UrlDownloader: it stores the total size, turns each progress
     * call into a PROGRESS broadcast and returns the cancel flag.
     */
    private final class ProgressReporter implements UrlDownloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressStep() {
            // A 100 MB total gives 5,242,880 bytes, while 10 MB, or an unset total of 0, gives the
            // 2,097,152-byte floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no broadcast is sent and true is returned.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("turtle.emo.onlinemusic.in.FileDownloader" + ".broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra("turtle.emo.onlinemusic.in.extra.FROM_URI", fromUri);
                i.putExtra("turtle.emo.onlinemusic.in.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("turtle.emo.onlinemusic.in.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so TOTAL_BYTES reads 0 and the step is the 2
            // MB floor.
            this.totalBytes = totalBytes;
        }
    }
}
