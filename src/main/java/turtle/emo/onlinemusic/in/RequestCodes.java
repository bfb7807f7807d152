/*
 * Keeps one counter for the whole process that only ever goes up.
 */
package turtle.emo.onlinemusic.in;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call, so that two intents that
 * differ only in their extras don't replace each other.
 */
final class RequestCodes {
    /**
     * Starts at 1000, so the first code is 1001. incrementAndGet gives distinct codes across
     * threads, and the count starts again in each new process.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
