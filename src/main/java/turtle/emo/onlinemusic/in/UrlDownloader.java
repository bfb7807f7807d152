/*
 * Runs one blocking HTTP download. The response is checked for an error code and a refused MIME
 * type before any file is made; the body is then streamed to the .part file with progress reports
 * and finally renamed. A listener can stop the download by returning true from onProgress. That
 * ends the call normally, with no exception and no file, so callers must track the stop
 * themselves.
 */
package turtle.emo.onlinemusic.in;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file. The body goes to a ".part" file beside the target, which is renamed
 * to the target only once complete, so a failed or stopped download leaves no file.
 */
final class UrlDownloader {

    interface ProgressListener {
        /**
         * Bytes between progress reports.
         */
        int getProgressStep();

        /**
         * The bytes so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The length the server announced, -1 when unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * A GET with the Accept header. It fails with IOException on an HTTP error and on a MIME type
     * among the unacceptable ones, and reports progress every getProgressStep() bytes and at the
     * end.
     */
    static void download(String fromUri, File toFile, String acceptMime, Collection<String> unacceptableMime,
                         ProgressListener listener) throws IOException {
        // The cast requires an http or https uri.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptMime != null) {
                connection.setRequestProperty("Accept", acceptMime);
            }
            int code = connection.getResponseCode();
            // Thrown before anything is written, so no .part file exists on this path.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMime != null) {
                // Parameters are dropped: "text/html; charset=utf-8" becomes "text/html". The
                // collection must hold lower-case types for a match.
                String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMime.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + ": " + fromUri);
                }
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                boolean stopped = false;
                try {
                    byte[] buffer = new byte[8192];
                    // reported starts at -1, so an empty body still gets its final report of 0.
                    long total = 0, reported = -1;
                    // Each next report is due one step past the last reported total, not at a
                    // fixed multiple, so reports are at least a step apart.
                    long nextReport = listener.getProgressStep();
                    int count;
                    // A stop is checked before the next read, so no bytes are read after
                    // onProgress returns true.
                    while (!stopped && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        total += count;
                        if (total >= nextReport) {
                            stopped = listener.onProgress(total);
                            reported = total;
                            nextReport = total + listener.getProgressStep();
                        }
                    }
                    // The final report is sent unless the last one was already at the total. A
                    // stop here still discards the complete file.
                    if (!stopped && reported != total) {
                        stopped = listener.onProgress(total);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (!stopped && !partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
                complete = !stopped;
            } finally {
                // Covers a stop, any exception and a failed rename.
                if (!complete) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
