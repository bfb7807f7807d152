/*
 * Two ways of playing tracks: streamed, or downloaded first.
 */
package turtle.emo.onlinemusic.in;

/**
 * How tracks are played. Its ordinal is the PLAYER_TYPE extra, so STREAM, 0, comes first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
