/*
 * Wraps a service in a weak reference so that a bound client can reach it.
 */
package turtle.emo.onlinemusic.in;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a client that
 * keeps the binder doesn't keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check for null on
     * each use.
     */
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
