/*
 * Sends the second chunk of a characteristic write that was split, or restarts a BLE scan that is
 * already running, when a java.util.Timer fires. GattSendTask and GattCommandTask each schedule
 * one of these 300 ms after they write the first 20-byte chunk of a frame too long for one write,
 * and they pass themselves as target. The action number tells run() how to cast target and which
 * frame field and characteristic to use. The frame is read again from currentTask when this task
 * runs, so replacing currentTask during the delay changes what the second chunk contains.
 */
package app.gateway.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crossinter.powergateway.MyService;

import java.util.TimerTask;

public final class GattActionTask extends TimerTask {
    /**
     * Selects the branch in run() and also fixes the runtime type target must have, since each
     * branch casts target without checking it.
     */
    public final int action;
    /**
     * Must be a GattSendTask for action 0, a GattCommandTask for actions 1 to 4, and a MyService
     * for any other action, or the cast throws ClassCastException.
     */
    public final Object target;

    public GattActionTask(int action, Object target) {
        super();
        this.action = action;
        this.target = target;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // From API 31 on, writing needs the BLUETOOTH_CONNECT runtime permission. Without
                // it the chunk is dropped after a log line, and nothing retries it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((MyService) ((GattSendTask) target).handler.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                byte[] b = ((MyService) ((GattSendTask) target).handler.obj).currentTask.part1;
                // The first write held a length byte plus the 19 data bytes b[3] to b[21], so the
                // rest starts at b[22]. With b[1] = 30 the frame length is 29 and 19 bytes were
                // already sent, so this write copies 30 - 20 = 10 bytes, b[22] to b[31].
                int length = b[1] - 20;
                byte[] c = new byte[length];
                // b must hold at least b[1] + 2 bytes. Unlike the first chunk, this chunk has no
                // length byte in front of it.
                System.arraycopy(b, 22, c, 0, length);
                ((MyService) ((GattSendTask) target).handler.obj).gatt
                        .getServices().get(2).getCharacteristics().get(0)
                        .setValue(c);
                ((MyService) ((GattSendTask) target).handler.obj).gatt
                        .writeCharacteristic(((MyService) ((GattSendTask) target).handler.obj).gatt
                                .getServices().get(2).getCharacteristics().get(0));
            }
            break;

            // Continues step 0 of GattCommandTask: the rest of part3 goes to characteristic 2 of
            // the third service, using that task's own gatt.
            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((GattCommandTask) target).callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                byte[] b = ((GattCommandTask) target).callback.service.currentTask.part3;
                int length = b[1] - 20;
                byte[] c = new byte[length];
                System.arraycopy(b, 22, c, 0, length);
                ((GattCommandTask) target).gatt
                        .getServices().get(2).getCharacteristics().get(2)
                        .setValue(c);
                ((GattCommandTask) target).gatt
                        .writeCharacteristic(((GattCommandTask) target).gatt
                                .getServices().get(2).getCharacteristics().get(2));

            }
            break;

            // Continues step 1 of GattCommandTask with the rest of part4, on characteristic 3.
            case 2: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((GattCommandTask) target).callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                byte[] b = ((GattCommandTask) target).callback.service.currentTask.part4;
                int length = b[1] - 20;
                byte[] c = new byte[length];
                System.arraycopy(b, 22, c, 0, length);
                ((GattCommandTask) target).gatt
                        .getServices().get(2).getCharacteristics().get(3)
                        .setValue(c);
                ((GattCommandTask) target).gatt
                        .writeCharacteristic(((GattCommandTask) target).gatt
                                .getServices().get(2).getCharacteristics().get(3));
            }
            break;

            // Continues step 2 of GattCommandTask with the rest of part5, on characteristic 4.
            case 3: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((GattCommandTask) target).callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                byte[] b = ((GattCommandTask) target).callback.service.currentTask.part5;
                int length = b[1] - 20;
                byte[] c = new byte[length];
                System.arraycopy(b, 22, c, 0, length);
                ((GattCommandTask) target).gatt
                        .getServices().get(2).getCharacteristics().get(4)
                        .setValue(c);
                ((GattCommandTask) target).gatt
                        .writeCharacteristic(((GattCommandTask) target).gatt
                                .getServices().get(2).getCharacteristics().get(4));
            }
            break;

            // Continues the default step of GattCommandTask with the rest of part2, on
            // characteristic 1. Action numbers do not follow the order of the parts.
            case 4: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((GattCommandTask) target).callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                byte[] b = ((GattCommandTask) target).callback.service.currentTask.part2;
                int length = b[1] - 20;
                byte[] c = new byte[length];
                System.arraycopy(b, 22, c, 0, length);
                ((GattCommandTask) target).gatt
                        .getServices().get(2).getCharacteristics().get(1)
                        .setValue(c);
                ((GattCommandTask) target).gatt
                        .writeCharacteristic(((GattCommandTask) target).gatt
                                .getServices().get(2).getCharacteristics().get(1));
            }
            break;

            default: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // A scan restart checks BLUETOOTH_SCAN rather than BLUETOOTH_CONNECT.
                    if (ContextCompat.checkSelfPermission(((MyService) target).getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_SCAN != PERMISSION_GRANTED");
                        return;
                    }
                }
                // Acts only while scanning is set. Stopping the scan before starting it again with
                // the same scanCallback restarts it rather than starting it a second time.
                // startScan gets a null filter list, so ScanResultCallback does all the matching.
                if (((MyService) target).scanning) {
                    ((MyService) target).bluetoothScanner.stopScan(((MyService) target).scanCallback);
                    ((MyService) target).bluetoothScanner.startScan(null, ((MyService) target).scanSettings, ((MyService) target).scanCallback);
                }
            }
        }
    }
}
