/*
 * Connects an activity to the bound service, with flavor choosing the host type: 0 for the list
 * screen, 1 for the main screen, anything else for the settings screen. On connect it wraps the
 * binder in a Messenger and stores it as the host's serviceMessenger. It then sends message 1 with
 * the host's own messenger as replyTo. The service's MessageHandler keeps that replyTo and answers
 * with message 2, which starts each screen's work. On disconnect the host's serviceMessenger is
 * set back to null, so code that sends through it must cope with null once the service is gone.
 */
package app.gateway.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crossinter.powergateway.ListActivity;
import com.crossinter.powergateway.MainActivity;
import com.crossinter.powergateway.SettingActivity;

import receiver.MessengerHost;

// ServiceConnection: onServiceConnected binds the Messenger and sends MSG_WHAT_ACTIVITY
public final class BindConnection implements ServiceConnection {
    /**
     * Must be the activity type that flavor selects, or the cast in either callback throws.
     */
    public final MessengerHost host;
    public final int flavor;

    public BindConnection(MessengerHost host, int flavor) {
        this.flavor = flavor;
        this.host = host;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.flavor) {
            case 0: {
                ListActivity listActivity = (ListActivity) this.host;
                listActivity.serviceMessenger = new Messenger(iBinder);
                Message message = Message.obtain();
                message.what = 1;
                // The service saves this replyTo as its clientMessenger; without it the service
                // has nowhere to answer.
                message.replyTo = listActivity.messenger;
                try {
                    listActivity.serviceMessenger.send(message);
                    return;
                } catch (RemoteException e) {
                    Log.d("ListActivity", e.toString());
                    return;
                }
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.host;
                mainActivity.serviceMessenger = new Messenger(iBinder);
                Message message = Message.obtain();
                message.what = 1;
                message.replyTo = mainActivity.messenger;
                try {
                    mainActivity.serviceMessenger.send(message);
                    return;
                } catch (RemoteException e) {
                    Log.d("MainActivity", e.toString());
                    return;
                }
            }
            default: {
                SettingActivity settingActivity = (SettingActivity) this.host;
                settingActivity.serviceMessenger = new Messenger(iBinder);
                Message message = Message.obtain();
                message.what = 1;
                message.replyTo = settingActivity.messenger;
                try {
                    settingActivity.serviceMessenger.send(message);
                    return;
                } catch (RemoteException e) {
                    Log.d("SettingActivity", e.toString());
                    return;
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Uses the same flavor mapping as onServiceConnected: 0 is the list screen, 1 is the main
        // screen, and any other value is the settings screen.
        if (this.flavor == 0) {
            ((ListActivity) this.host).serviceMessenger = null;
        } else if (this.flavor != 1) {
            ((SettingActivity) this.host).serviceMessenger = null;
        } else {
            ((MainActivity) this.host).serviceMessenger = null;
        }
    }
}
