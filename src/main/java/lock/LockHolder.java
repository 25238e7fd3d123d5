package lock;

// A monitor and the callback that it guards.
public final class LockHolder {
    public final Object lock = new Object();
    public Object callback;
}
