/*
 * Lists the gateways the bound service has found and keeps the list current by polling. onCreate
 * builds the adapter over devices and routes both the swipe and Bluetooth on/off broadcasts to one
 * ListRefreshHandler. It also creates a main-thread messenger for replies and binds MyService.
 * While scanTask is posted, it sends request 6 every second. The activity's state sits in public
 * fields, read by the tests and open to the handlers given this activity. onDestroy stops the
 * poll, the receiver and the binding.
 */
package com.crossinter.powergateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.gateway.ble.BindConnection;
import app.gateway.ble.DeviceAdapter;
import app.gateway.ble.DeviceInfo;
import app.gateway.ble.ListRefreshHandler;
import app.gateway.ble.MessageHandler;
import receiver.BroadcastListener;
import receiver.MessengerHost;
import receiver.ReceiverBridge;

// The gateways found by scanning; a row tap connects and reads the gateway's settings.
public class ListActivity extends Activity implements MessengerHost, BroadcastListener {
    public final ListActivity thisActivity = this;
    /**
     * Main-looper handler that runs scanTask, so the polling and anything else posted here run on
     * the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();
    public Messenger messenger;
    public Messenger serviceMessenger;
    public DeviceAdapter deviceAdapter;
    public View progressLayout;
    public String selectedSerial;
    // Asks the service for its device list (6) once a second.
    public final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            sendMessage(6, null);
            // Reposting itself keeps one post polling until removeCallbacks; posting it a second
            // time would start a second chain and double the rate.
            handler.postDelayed(this, 1000);
        }
    };
    private ListRefreshHandler refreshHandler;
    private BindConnection connection;
    private ReceiverBridge receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this, devices);
        list.setAdapter(deviceAdapter);
        SwipeRefreshLayout swipe = findViewById(R.id.swipe);
        refreshHandler = new ListRefreshHandler(this, swipe);
        swipe.setOnRefreshListener(refreshHandler);
        progressLayout = findViewById(R.id.progress);
        progressLayout.setVisibility(View.INVISIBLE);
        receiver = new ReceiverBridge(this);
        // The receiver reaches onBroadcast through ReceiverBridge, and it must be unregistered in
        // onDestroy.
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Flavor 0 of MessageHandler handles the service's replies for this screen, on the main
        // thread, so it may touch views directly.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageHandler(0, this)));
        connection = new BindConnection(this, 0);
        // serviceMessenger is not assigned in this class, so sendMessage relies on it having been
        // set once the binding is up.
        bindService(new Intent(this, MyService.class), connection, BIND_AUTO_CREATE);
    }

    // Bluetooth was switched on or off: the found gateways are dropped as on a swipe.
    @Override
    public void onBroadcast() {
        refreshHandler.onRefresh();
    }

    public void sendMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        try {
            // Only RemoteException is caught; it is logged and the message dropped, and the caller
            // gets no sign of the failure.
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Log.d("ListActivity", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Polling is stopped first so scanTask cannot send through a binding that is about to be
        // removed.
        handler.removeCallbacks(scanTask);
        unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }
}
