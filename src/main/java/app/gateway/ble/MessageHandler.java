/*
 * One Handler.Callback serves four owners, with flavor choosing which and obj cast to that owner's
 * type. As the service (flavor 1) it takes requests: 0 stops scanning and GATT, 1 registers a
 * client, 3 and 4 start scanning, 5 clears found devices, 6 asks for the device list, 8 connects,
 * and 10 and 12 schedule GATT work. It replies with 2, 7 and 9. The list screen starts scanning on
 * 2, copies devices from 7, and on 9 either rescans or opens settings. The settings screen handles
 * results 9, 11 and 13. Returning true marks a message as consumed.
 */
package app.gateway.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.crossinter.powergateway.ListActivity;
import com.crossinter.powergateway.MyService;
import com.crossinter.powergateway.SettingActivity;

import debug.DebugUtils;
import lock.LockHolder;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

// Handler.Callback that dispatches MSG_WHAT_* messages by flavor:
// 0 list screen, 1 service, 2 setting screen, anything else a lock holder.
public final class MessageHandler implements Handler.Callback {
    /**
     * Must be the owner type that flavor selects; a mismatch throws ClassCastException on the
     * first message.
     */
    public final Object obj;
    public final int flavor;

    public MessageHandler(int flavor, Object obj) {
        this.flavor = flavor;
        this.obj = obj;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (this.flavor) {
            case 2:
                switch (message.what) {
                    case 2:
                        Log.d("SettingActivity", "MSG_WHAT_SERVICE");
                        return true;
                    case 9:
                        Log.d("SettingActivity", "MSG_WHAT_CONNECT_RESULT");
                        // On the settings screen a null result 9 counts as a failed connection and
                        // returns to the list screen with a toast; a non-null 9 is ignored.
                        if (message.obj == null) {
                            SettingActivity settingActivity = (SettingActivity) this.obj;
                            Toast.makeText(settingActivity.thisActivity, settingActivity.getString(2131689651), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setClass(settingActivity.thisActivity, ListActivity.class);
                            settingActivity.startActivity(intent);
                            settingActivity.thisActivity.finish();
                        }
                        return true;
                    case 11:
                        Log.d("SettingActivity", "MSG_WHAT_SETTING_RESULT");
                        // The payload must be a Boolean, and null throws on unboxing. On true, the
                        // serial plus the SSID and password typed in the fields are passed to the
                        // list screen in a Bundle; on false, the screen returns with no extras.
                        if (((Boolean) message.obj).booleanValue()) {
                            SettingActivity settingActivity = (SettingActivity) this.obj;
                            Toast.makeText(settingActivity.thisActivity, settingActivity.getString(2131689657), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("Serial", settingActivity.serial);
                            bundle.putString("SSID", settingActivity.ssidEdit.getText().toString());
                            bundle.putString("Password", settingActivity.passwordEdit.getText().toString());
                            intent.putExtras(bundle);
                            intent.setClass(settingActivity.thisActivity, ListActivity.class);
                            settingActivity.startActivity(intent);
                            settingActivity.thisActivity.finish();
                        } else {
                            SettingActivity settingActivity = (SettingActivity) this.obj;
                            Toast.makeText(settingActivity.thisActivity, settingActivity.getString(2131689652), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setClass(settingActivity.thisActivity, ListActivity.class);
                            settingActivity.startActivity(intent);
                            settingActivity.thisActivity.finish();
                        }
                        return true;
                    case 13:
                        Log.d("SettingActivity", "MSG_WHAT_SCANNING_RESULT");
                        // The payload must be a List whose elements are all WifiEntry, or the cast
                        // below throws.
                        List list = (List) message.obj;
                        ArrayList<WifiEntry> entries = new ArrayList<>();
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            entries.add((WifiEntry) it.next());
                        }
                        // ssids mirrors entries index by index, so the index chosen in the dialog
                        // maps straight to an SSID through the array given to
                        // NetworkItemClickListener.
                        String[] ssids = new String[entries.size()];
                        for (int i = 0; i < entries.size(); i++) {
                            ssids[i] = entries.get(i).ssid;
                        }
                        SettingActivity settingActivity = (SettingActivity) this.obj;
                        AlertDialog.Builder builder = new AlertDialog.Builder(settingActivity.thisActivity);
                        // A checked index of -1 means no item starts out selected.
                        builder.setSingleChoiceItems(ssids, -1, new NetworkItemClickListener(this, ssids));
                        builder.setNegativeButton(2131689519, new CancelListener());
                        builder.create().show();
                        // Undoes what the search click in ActionClickListener set: button text,
                        // progress overlay and FLAG_NOT_TOUCHABLE.
                        settingActivity.searchButton.setText(2131689669);
                        settingActivity.progressLayout.setVisibility(View.INVISIBLE);
                        settingActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        return true;
                    default:
                        Log.d("SettingActivity", "MSG_WHAT_UNKNOWN");
                        return false;
                }
            case 1:
                // On Android 12 and later, without BLUETOOTH_SCAN every service message is refused
                // with false and only logged. This includes 1, so no client gets registered.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(((MyService) this.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    int what = message.what;
                    if (what == 0) {
                        Log.d("MyService", "MSG_WHAT_VOID");
                        MyService myService = (MyService) this.obj;
                        myService.scanning = false;
                        myService.bluetoothScanner.stopScan(myService.scanCallback);
                        myService.disconnectGatt();
                        return true;
                    } else if (what == 1) {
                        Log.d("MyService", "MSG_WHAT_ACTIVITY");
                        MyService myService = (MyService) this.obj;
                        // Keeps the sender's reply Messenger, then answers with 2, the message
                        // both ListActivity and MainMessageHandler wait for.
                        myService.clientMessenger = message.replyTo;
                        myService.sendMessage(2, null);
                        return true;
                    } else if (what == 3) {
                        Log.d("MyService", "MSG_WHAT_SCAN_START");
                        MyService myService = (MyService) this.obj;
                        // 3 clears the found devices before scanning, while 4 keeps them; both
                        // start scanning with null filters, which matches every device, and then
                        // drop any GATT connection.
                        myService.devices.clear();
                        myService.scanning = true;
                        myService.bluetoothScanner.startScan(null, myService.scanSettings, myService.scanCallback);
                        myService.disconnectGatt();
                        return true;
                    } else if (what == 4) {
                        Log.d("MyService", "MSG_WHAT_SCAN_CONTINUE");
                        MyService myService = (MyService) this.obj;
                        myService.scanning = true;
                        myService.bluetoothScanner.startScan(null, myService.scanSettings, myService.scanCallback);
                        myService.disconnectGatt();
                        return true;
                    } else if (what == 5) {
                        Log.d("MyService", "MSG_WHAT_SCAN_DATA_CLEAR");
                        ((MyService) this.obj).devices.clear();
                        return true;
                    } else if (what == 6) {
                        Log.d("MyService", "MSG_WHAT_SCAN_DATA_REQ");
                        MyService myService = (MyService) this.obj;
                        // Sends the service's own device list as obj; the list screen copies its
                        // items at case 7 instead of keeping this list.
                        myService.sendMessage(7, myService.devices);
                        return true;
                    } else if (what == 8) {
                        Log.d("MyService", "MSG_WHAT_CONNECT_START");
                        MyService myService = (MyService) this.obj;
                        // Scanning is stopped before the connection attempt.
                        myService.scanning = false;
                        myService.bluetoothScanner.stopScan(myService.scanCallback);
                        String address = (String) message.obj;
                        // If BLUETOOTH_CONNECT is missing on Android 12 and later, the request is
                        // only logged and no result 9 is sent.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(myService.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                // getRemoteDevice throws IllegalArgumentException for a malformed
                                // address. The catch sends 9 with null, so the list screen clears
                                // its overlay and scans again. autoConnect is passed as true.
                                myService.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(myService, true, myService.gattCallback);
                                return true;
                            } catch (IllegalArgumentException e) {
                                Log.d("MyService", e.toString());
                                myService.sendMessage(9, null);
                                myService.disconnectGatt();
                                return true;
                            }
                        } else {
                            Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                            return true;
                        }
                    } else if (what == 10) {
                        Log.d("MyService", "MSG_WHAT_SETTING_START");
                        ((MyService) this.obj).currentTask = (ConfigData) message.obj;
                        new Timer().schedule(new GattSendTask(this, 0), 300);
                        return true;
                    } else if (what == 12) {
                        Log.d("MyService", "MSG_WHAT_SCANNING_START");
                        // Same 300 ms Timer scheduling as 10, but with GattSendTask flavor 1 and
                        // no payload stored.
                        new Timer().schedule(new GattSendTask(this, 1), 300);
                        return true;
                    } else {
                        Log.d("MyService", "MSG_WHAT_UNKNOWN");
                        return false;
                    }
                } else {
                    Log.d("MyService", "BLUETOOTH_SCAN != PERMISSION_GRANTED");
                    return false;
                }
            case 0:
                switch (message.what) {
                    case 2: {
                        Log.d("ListActivity", "MSG_WHAT_SERVICE");
                        ListActivity listActivity = (ListActivity) this.obj;
                        Toast.makeText(listActivity.thisActivity, listActivity.getString(2131689655), Toast.LENGTH_SHORT).show();
                        // Asks the service for a fresh scan with 3, then posts scanTask 1 s later;
                        // DeviceClickListener removes that task when a device is picked.
                        listActivity.sendMessage(3, null);
                        listActivity.handler.postDelayed(listActivity.scanTask, 1000);
                        return true;
                    }
                    case 7:
                        Log.d("ListActivity", "MSG_WHAT_SCAN_DATA_RESP");
                        // Only an ArrayList payload is accepted, and anything else leaves the list
                        // untouched. The local list is cleared before copying, so it always
                        // mirrors the service's last reply.
                        if (message.obj instanceof ArrayList) {
                            ListActivity listActivity = (ListActivity) this.obj;
                            listActivity.devices.clear();
                            for (Object item : (List) message.obj) {
                                listActivity.devices.add((DeviceInfo) item);
                            }
                            listActivity.deviceAdapter.notifyDataSetChanged();
                        } else {
                            Log.d("ListActivity", "message.obj is not ArrayList");
                        }
                        return true;
                    case 9: {
                        Log.d("ListActivity", "MSG_WHAT_CONNECT_RESULT");
                        ListActivity listActivity = (ListActivity) this.obj;
                        // Hides the progress overlay and clears FLAG_NOT_TOUCHABLE that
                        // DeviceClickListener set.
                        listActivity.progressLayout.setVisibility(View.INVISIBLE);
                        listActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // A null result sends 4 to resume scanning without clearing devices, posts
                        // scanTask again and forgets the selected serial. A non-null result opens
                        // SettingActivity with the serial DeviceClickListener saved and the
                        // returned config.
                        if (message.obj == null) {
                            Toast.makeText(listActivity.thisActivity, listActivity.getString(2131689651), Toast.LENGTH_SHORT).show();
                            listActivity.sendMessage(4, null);
                            listActivity.handler.postDelayed(listActivity.scanTask, 1000);
                            listActivity.selectedSerial = null;
                        } else {
                            Toast.makeText(listActivity.thisActivity, listActivity.getString(2131689650), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setClass(listActivity.thisActivity, SettingActivity.class);
                            intent.putExtra("Serial", listActivity.selectedSerial);
                            // The payload must be Serializable, or this cast throws.
                            intent.putExtra("Config", (Serializable) message.obj);
                            listActivity.startActivity(intent);
                            listActivity.thisActivity.finish();
                        }
                        return true;
                    }
                    default:
                        Log.d("ListActivity", "MSG_WHAT_UNKNOWN");
                        return false;
                }
            default:
                // This owner handles only message 0. message.obj must be non-null, and the message
                // is passed to lockHolder.callback while holding lockHolder.lock, so other code
                // locking it waits until the callback returns.
                if (message.what != 0) {
                    return false;
                }
                LockHolder lockHolder = (LockHolder) this.obj;
                DebugUtils.checkNotNull(message.obj);
                synchronized (lockHolder.lock) {
                    DebugUtils.checkNotNull(lockHolder.callback);
                    return lockHolder.callback.handleMessage(message);
                }
        }
    }
}
