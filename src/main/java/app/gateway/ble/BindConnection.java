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
    public final MessengerHost host;
    public final int flavor;

    /**
     * flavor 0 is the list screen, 1 the main screen, anything else the setting screen. This
     * mapping differs from MessageHandler's.
     */
    public BindConnection(MessengerHost messengerHost, int i) {
        this.flavor = i;
        this.host = messengerHost;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.flavor) {
            case 0:
                ListActivity listActivity = (ListActivity) this.host;
                // The service messenger is set before message 1 is sent. The service's reply 2
                // therefore finds it non-null.
                listActivity.serviceMessenger = new Messenger(iBinder);
                Message obtain = Message.obtain();
                // 1 registers this screen's messenger as replyTo; the service answers with 2.
                obtain.what = 1;
                obtain.replyTo = ((ListActivity) this.host).messenger;
                try {
                    ((ListActivity) this.host).serviceMessenger.send(obtain);
                    return;
                } catch (RemoteException e) {
                    // A failed send is only logged and not retried, so the screen gets no service
                    // reply.
                    Log.d("ListActivity", e.toString());
                    return;
                }
            case 1:
                MainActivity mainActivity = (MainActivity) this.host;
                mainActivity.serviceMessenger = new Messenger(iBinder);
                Message obtain2 = Message.obtain();
                obtain2.what = 1;
                obtain2.replyTo = ((MainActivity) this.host).messenger;
                try {
                    ((MainActivity) this.host).serviceMessenger.send(obtain2);
                    return;
                } catch (RemoteException e2) {
                    Log.d("MainActivity", e2.toString());
                    return;
                }
            default:
                SettingActivity settingActivity = (SettingActivity) this.host;
                settingActivity.serviceMessenger = new Messenger(iBinder);
                Message obtain3 = Message.obtain();
                obtain3.what = 1;
                obtain3.replyTo = ((SettingActivity) this.host).messenger;
                try {
                    ((SettingActivity) this.host).serviceMessenger.send(obtain3);
                    return;
                } catch (RemoteException e3) {
                    Log.d("SettingActivity", e3.toString());
                    return;
                }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Clears the stale messenger for whichever screen this connection belongs to.
        int i = this.flavor;
        if (i == 0) {
            ((ListActivity) this.host).serviceMessenger = null;
        } else if (i != 1) {
            ((SettingActivity) this.host).serviceMessenger = null;
        } else {
            ((MainActivity) this.host).serviceMessenger = null;
        }
    }
}
