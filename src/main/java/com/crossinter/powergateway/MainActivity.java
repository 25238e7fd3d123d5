/*
 * Entry screen: the start button is handled by ActionClickListener flavor 0, and replies from the
 * service go to MainMessageHandler. The screen asks for scan, connect and fine-location permission
 * at once and binds MyService without waiting for the answer.
 */
package com.crossinter.powergateway;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import app.gateway.ble.ActionClickListener;
import app.gateway.ble.BindConnection;
import app.gateway.ble.MainMessageHandler;
import receiver.MessengerHost;

// Start screen: asks for the Bluetooth permissions, binds the service and opens the list.
public class MainActivity extends Activity implements MessengerHost {
    public final MainActivity thisActivity = this;
    public Messenger messenger;
    public Messenger serviceMessenger;
    private BindConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.start).setOnClickListener(new ActionClickListener(0, this));
        // Request code 1; the result callback is not overridden here, so a refusal is not handled
        // by this class.
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        messenger = new Messenger(new Handler(Looper.getMainLooper(), new MainMessageHandler(this)));
        connection = new BindConnection(this, 1);
        // BIND_AUTO_CREATE starts the service if needed; this screen and the list each hold their
        // own binding, so the service lives while either is bound.
        bindService(new Intent(this, MyService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Releases this screen's binding; the service stays up if another screen is still bound.
        unbindService(connection);
        super.onDestroy();
    }
}
