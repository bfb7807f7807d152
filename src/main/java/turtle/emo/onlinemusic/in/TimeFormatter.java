/*
 * Formats a duration in seconds as clock-style text for display.
 */
package turtle.emo.onlinemusic.in;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. Example: 75 gives "1:15" and 3675 gives
     * "1:01:15". A negative value counts as 0.
     */
    static String formatSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        // Minutes within the hour, so 3675 gives 1 and not 61.
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }
}
