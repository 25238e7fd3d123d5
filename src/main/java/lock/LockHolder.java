/*
 * Pairs a monitor with a settable Handler.Callback; callback is a plain field, so any guarding
 * depends on callers synchronizing on lock.
 */
package lock;

import android.os.Handler;

// A monitor and the callback that it guards.
public final class LockHolder {
    public final Object lock = new Object();
    public Handler.Callback callback;
}
