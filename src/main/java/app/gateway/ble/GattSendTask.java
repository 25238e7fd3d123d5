/*
 * Sends the first frame held by the MyService in handler.obj, or resets that service's collected
 * results and starts a read, depending on step. Step 0 writes part1 of currentTask to
 * characteristic 0 of the third service. It uses the same length-prefixed 20-byte split as
 * GattCommandTask and hands the rest to GattActionTask action 0. Any other step clears wifiCount
 * and scanResults, sets state 14 and reads characteristic 8.
 */
package app.gateway.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crossinter.powergateway.MyService;

import java.util.Timer;
import java.util.TimerTask;

public final class GattSendTask extends TimerTask {
    /**
     * 0 sends part1; every other value runs the default read.
     */
    public final int step;
    public final MessageHandler handler;

    public GattSendTask(MessageHandler handler, int step) {
        super();
        this.step = step;
        this.handler = handler;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void run() {
        switch (step) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above nothing happens without BLUETOOTH_CONNECT, and
                    // connectionState is left unchanged.
                    if (ContextCompat.checkSelfPermission(((MyService) handler.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                ((MyService) handler.obj).connectionState = 9;

                byte[] b = ((MyService) handler.obj).currentTask.part1;
                // b[1] - 1 data bytes start at b[3]. With b[1] = 8 the length is 7, giving a
                // single 8-byte write with c[0] = 7 followed by b[3] to b[9].
                int length = b[1] - 1;
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    ((MyService) handler.obj).gatt
                            .getServices().get(2).getCharacteristics().get(0)
                            .setValue(c);
                    ((MyService) handler.obj).gatt
                            .writeCharacteristic(((MyService) handler.obj).gatt
                                    .getServices().get(2).getCharacteristics().get(0));
                }
                else {
                    // Send the first 19 bytes now, the rest follows in a second write
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    ((MyService) handler.obj).gatt
                            .getServices().get(2).getCharacteristics().get(0)
                            .setValue(c);
                    ((MyService) handler.obj).gatt
                            .writeCharacteristic(((MyService) handler.obj).gatt
                                    .getServices().get(2).getCharacteristics().get(0));
                    // Action 0 is the only action that casts its target to GattSendTask, so this
                    // step must schedule action 0 and no other.
                    new Timer().schedule(new GattActionTask(0, this),300);
                }
            }
            break;
            // wifiCount and scanResults are reset before the read of characteristic 8 is issued,
            // so both are already empty when its result comes back.
            default: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((MyService) handler.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                ((MyService) handler.obj).wifiCount = 0;
                ((MyService) handler.obj).scanResults.clear();

                ((MyService) handler.obj).connectionState = 14;

                ((MyService) handler.obj).gatt
                        .readCharacteristic(((MyService) handler.obj).gatt
                                .getServices().get(2).getCharacteristics().get(8));
            }
        }
    }
}
