/*
 * Resolves a stream's stats off the main thread and delivers them back. doInBackground fetches the
 * status page, strips its tags, splits the text into seven comma-separated fields and builds a
 * StreamStats; it returns null on any failure. The uri and result fields carry the stream and the
 * failure code from doInBackground to onPostExecute. onPostExecute reports a failure first and
 * then always hands the listener stats, which are empty when none were built.
 */
package turtle.emo.onlinemusic.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page, /7.html on its server, and hands the listener its stats. A
 * page that can't be fetched (-1) or read (-3) is reported to onResolveResult with the stream's
 * uri, and the listener then gets empty stats.
 */
final class StreamMetadataTask extends MetadataTask<String, StreamStats> {
    private final TrackResolver.Listener listener;
    private String uri;
    /**
     * -1 or -3 once a step has failed; read only when doInBackground returned null.
     */
    private int result;

    StreamMetadataTask(TrackResolver.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        uri = uris[0];
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Stream servers answer the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each; a timeout throws an IOException and so ends as -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    result = -1;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Stops at end of stream or on cancel; a cancelled read keeps the bytes read so
                // far.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Runs on every path, including the early return on a non-200 code.
                connection.disconnect();
            }
        } catch (IOException e) {
            result = -1;
            return null;
        }
        // The fields stand between the tags; the song title is last and may hold commas.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Example: "3,1,10,100,5,128,Song, Part 2" gives six numbers and the title "Song, Part 2".
        // Fewer than seven fields, or a field that isn't a number, ends as -3.
        try {
            return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            result = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onResolveResult(uri, result);
            stats = StreamStats.empty();
        }
        listener.onTrackData(stats);
    }
}
