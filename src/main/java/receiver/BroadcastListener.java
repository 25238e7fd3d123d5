/*
 * Single-method callback; ListActivity implements it to run the same refresh as a swipe.
 */
package receiver;

// Told by ReceiverBridge that a broadcast arrived.
public interface BroadcastListener {
    void onBroadcast();
}
