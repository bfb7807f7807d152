/*
 * An immutable holder of a track's title, artist, album and year, all as text.
 */
package turtle.emo.onlinemusic.in;

/**
 * The tags read from a track's file; a tag the file lacks is "".
 */
final class TrackInfo {
    final String title, artist, album, year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
