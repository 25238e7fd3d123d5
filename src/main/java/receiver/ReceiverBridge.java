/*
 * Adapts a BroadcastReceiver to a BroadcastListener: onBroadcast takes no arguments, so the
 * listener cannot tell which intent or action arrived.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Forwards every received broadcast to its listener.
public final class ReceiverBridge extends BroadcastReceiver {
    public final BroadcastListener listener;

    public ReceiverBridge(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.listener.onBroadcast();
    }
}
