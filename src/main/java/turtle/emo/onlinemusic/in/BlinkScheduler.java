/*
 * Runs an action over and over on the main thread, one call each interval, until stopped. The task
 * posts itself again after each run, and running is read at the start of every tick, so clearing
 * it stops the loop at its next tick.
 */
package turtle.emo.onlinemusic.in;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is true. The caller posts
 * task once and sets running; clearing running, or removing task from handler, ends it.
 */
final class BlinkScheduler {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable action) {
        task = new Runnable() {
            @Override
            public final void run() {
                // When running is false, the task neither runs the action nor posts itself again,
                // so the chain of posts ends here.
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
