/*
 * A callback that receives a track's tags once they have been read.
 */
package turtle.emo.onlinemusic.in;

interface TrackInfoListener {
    /**
     * Called on the main thread with the track's tags, or null when none could be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
