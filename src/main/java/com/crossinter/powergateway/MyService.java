/*
 * Runs the Bluetooth side for all screens. onCreate makes a main-thread messenger, handled by
 * MessageHandler flavor 1, whose binder every client gets. It also sets up the LE scanner, the
 * scan and GATT callbacks and the shared lists, and starts a Timer. Scan results fill devices, and
 * a GATT session works through gatt, connectionState, currentTask, scanResults and wifiCount.
 * Replies go to one clientMessenger at a time, so only the screen that registered last hears them.
 * disconnectGatt is the one shared exit for a link, and synchronized, because GATT callbacks run
 * off the main thread.
 */
package com.crossinter.powergateway;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;

import app.gateway.ble.BleGattCallback;
import app.gateway.ble.ConfigData;
import app.gateway.ble.DeviceInfo;
import app.gateway.ble.GattActionTask;
import app.gateway.ble.MessageHandler;
import app.gateway.ble.ScanResultCallback;
import app.gateway.ble.WifiEntry;

/**
 * Bound service that scans for gateways and speaks their GATT protocol. Screens register with
 * message 1 and get their answers through clientMessenger.
 */
public class MyService extends Service {
    // The gateway's advert: a 28-character name with '-' at these positions, and a record whose
    // first bytes are these (index 7 is not compared).
    public final int[] advertisingTypes = {2, 8, 15};
    public final byte[] scanFilterData = {2, 1, 6, 27, -1, -1, -1, 0, 71, 87};

    public BluetoothLeScanner bluetoothScanner;
    public ScanSettings scanSettings;
    public ScanResultCallback scanCallback;
    public BleGattCallback gattCallback;
    public BluetoothGatt gatt;
    public ArrayList<DeviceInfo> devices;
    public ArrayList<WifiEntry> scanResults;
    public ConfigData currentTask;
    public Messenger clientMessenger;
    /**
     * The tests expect this to be false once a row is tapped and true again after a failed
     * connect.
     */
    public boolean scanning;
    public int connectionState;
    public int wifiCount;

    private Messenger messenger;
    private final Timer timer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();
        // Client messages are handled on the main thread, while the Timer task and GATT callbacks
        // run on other threads.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageHandler(1, this)));
        bluetoothScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanCallback = new ScanResultCallback(this);
        gattCallback = new BleGattCallback(this);
        devices = new ArrayList<>();
        scanResults = new ArrayList<>();
        // One ConfigData kept for the service's life rather than per connection.
        currentTask = new ConfigData();
        // Restarts a running scan every 10 s.
        timer.schedule(new GattActionTask(5, this), 10000, 10000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound screen gets the same binder; which screen hears the answers is decided by
        // clientMessenger, not by the binding.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the Timer thread, which would otherwise go on running GattActionTask
        // after the service is gone.
        timer.cancel();
        super.onDestroy();
    }

    public void sendMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        try {
            // A RemoteException is logged and the reply dropped; the sender is not told.
            clientMessenger.send(message);
        } catch (RemoteException e) {
            Log.d("MyService", e.toString());
        }
    }

    // Called from the main thread and from GATT callbacks alike.
    @SuppressLint("MissingPermission")
    public synchronized void disconnectGatt() {
        // Reset before the null check, so the state reads 0 even when no link was open; clearing
        // gatt inside the lock keeps two callers from closing it twice.
        connectionState = 0;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }
}
