/*
 * Throws a NullPointerException with no message when value is null; otherwise returns with no
 * effect.
 */
package debug;

// The null check that MessageHandler's last flavor makes.
public final class DebugUtils {
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
