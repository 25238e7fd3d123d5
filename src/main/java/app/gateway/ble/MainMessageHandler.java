/*
 * Handles message 2 from the service for the main screen; the service sends it after
 * BindConnection registers the screen. The handler replies with message 0, which makes the service
 * stop scanning and drop its GATT connection.
 */
package app.gateway.ble;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.crossinter.powergateway.MainActivity;

// On MSG_WHAT_SERVICE, sends a MSG_WHAT_VOID message back to the service
public final class MainMessageHandler implements Handler.Callback {
    public final MainActivity activity;

    public MainMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what != 2) {
            Log.d("MainActivity", "MSG_WHAT_UNKNOWN");
            // Returning false lets the Handler fall back to its own handleMessage.
            return false;
        }
        Log.d("MainActivity", "MSG_WHAT_SERVICE");
        Message request = Message.obtain();
        request.what = 0;
        request.obj = null;
        try {
            this.activity.serviceMessenger.send(request);
            return true;
        } catch (RemoteException e) {
            Log.d("MainActivity", e.toString());
            return true;
        }
    }
}
