package turtle.emo.onlinemusic.in;

/**
 * Watches the audio cache for the screen. The screen only holds one and clears it when the cache
 * service disconnects.
 */
final class CacheObserver {
}
