/*
 * Holds a null-safe equality helper. The private constructor keeps the class from being
 * instantiated.
 */
package turtle.emo.onlinemusic.in;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a value.
     */
    static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same object. Otherwise a's equals decides, and it is
        // called only on a non-null a.
        return a == b || (a != null && a.equals(b));
    }
}
