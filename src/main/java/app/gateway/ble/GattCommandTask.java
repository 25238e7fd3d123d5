/*
 * Runs one step of a numbered sequence of GATT reads and writes on the third discovered service,
 * setting callback.service.connectionState before it issues the operation. Steps 0, 1 and 2, and
 * any unlisted step, send part3, part4, part5 or part2 of currentTask to characteristics 2, 3, 4
 * or 1. Frames with more than 19 data bytes are split, and a GattActionTask sends the rest 300 ms
 * later. Steps 3, 5, 6 and 7 write an empty value to characteristic 10. Step 4 reads
 * characteristic 9, and steps 8 to 12 read characteristics 0 to 4, with step 8 first replacing
 * currentTask with a new ConfigData. Apart from connectionState and currentTask, the class changes
 * no shared state.
 */
package app.gateway.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public final class GattCommandTask extends TimerTask {
    /**
     * Values outside 0 to 12, negative ones included, fall to the default case, which writes
     * part2.
     */
    public final int step;
    /**
     * Only its service field is used, for the permission check, connectionState and currentTask.
     */
    public final BleGattCallback callback;
    /**
     * Every read and write goes through this connection. The follow-up GattActionTask reaches this
     * same field through the task reference.
     */
    public final BluetoothGatt gatt;

    public GattCommandTask(BleGattCallback callback, BluetoothGatt gatt, int step) {
        super();
        this.step = step;
        this.callback = callback;
        this.gatt = gatt;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void run() {
        switch (step) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above the step is skipped when BLUETOOTH_CONNECT is not
                    // granted. The check comes before connectionState is set, so a skipped step
                    // leaves the state as it was.
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                callback.service.connectionState = 11;

                byte[] b = callback.service.currentTask.part3;
                // The frame carries b[1] - 1 data bytes starting at b[3]. With b[1] = 12 the
                // length is 11, so c is 12 bytes long, c[0] = 11, and b[3] to b[13] follow it.
                int length = b[1] - 1;
                // A length byte plus up to 19 data bytes fits in one 20-byte write.
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    gatt
                            .getServices().get(2).getCharacteristics().get(2)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(2));
                }
                else {
                    // For longer frames the first write is always 20 bytes, and c[0] carries the
                    // full length, not the 19 bytes in this write. With b[1] = 25 the length is
                    // 24, b[3] to b[21] go now, and the 5 bytes b[22] to b[26] follow in the next
                    // write.
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    gatt
                            .getServices().get(2).getCharacteristics().get(2)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(2));
                    // Passing this gives the follow-up the same gatt and callback. A new Timer is
                    // made for each split frame, and if the permission is revoked within the 300
                    // ms the rest of the frame is never sent.
                    new Timer().schedule(new GattActionTask(1, this),300);
                }
            }
            break;

            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Same split as step 0, for part4 on characteristic 3, continued by action 2.
                callback.service.connectionState = 12;

                byte[] b = callback.service.currentTask.part4;
                int length = b[1] - 1;
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    gatt
                            .getServices().get(2).getCharacteristics().get(3)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(3));
                }
                else {
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    gatt
                            .getServices().get(2).getCharacteristics().get(3)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(3));
                    new Timer().schedule(new GattActionTask(2, this),300);
                }
            }
            break;

            case 2: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Same split as step 0, for part5 on characteristic 4, continued by action 3.
                callback.service.connectionState = 13;

                byte[] b = callback.service.currentTask.part5;
                int length = b[1] - 1;
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    gatt
                            .getServices().get(2).getCharacteristics().get(4)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(4));
                }
                else {
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    gatt
                            .getServices().get(2).getCharacteristics().get(4)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(4));
                    new Timer().schedule(new GattActionTask(3, this),300);
                }
            }
            break;

            case 3: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Steps 3, 5, 6 and 7 issue the same empty write to characteristic 10 and differ
                // only in the state they set: 255, 1, 2 and 3.
                callback.service.connectionState = 255;

                // An empty array writes a zero-length value.
                gatt
                        .getServices()
                        .get(2)
                        .getCharacteristics()
                        .get(10)
                        .setValue(new byte[]{});

                gatt
                        .writeCharacteristic( gatt
                                .getServices()
                                .get(2)
                                .getCharacteristics()
                                .get(10));
            }
            break;

            case 4: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Only starts the read of characteristic 9; the value arrives later through the
                // GATT callback, not here.
                callback.service.connectionState = 15;

                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(9));
            }
            break;

            case 5: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Same empty write as step 3, with state 1.
                callback.service.connectionState = 1;

                gatt
                        .getServices()
                        .get(2)
                        .getCharacteristics()
                        .get(10)
                        .setValue(new byte[]{});

                gatt
                        .writeCharacteristic( gatt
                                .getServices()
                                .get(2)
                                .getCharacteristics()
                                .get(10));
            }
            break;

            case 6: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Same empty write as step 3, with state 2.
                callback.service.connectionState = 2;

                gatt
                        .getServices()
                        .get(2)
                        .getCharacteristics()
                        .get(10)
                        .setValue(new byte[]{});

                gatt
                        .writeCharacteristic( gatt
                                .getServices()
                                .get(2)
                                .getCharacteristics()
                                .get(10));
            }
            break;

            case 7: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Same empty write as step 3, with state 3.
                callback.service.connectionState = 3;

                gatt
                        .getServices()
                        .get(2)
                        .getCharacteristics()
                        .get(10)
                        .setValue(new byte[]{});

                gatt
                        .writeCharacteristic( gatt
                                .getServices()
                                .get(2)
                                .getCharacteristics()
                                .get(10));
            }
            break;

            case 8: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Replacing currentTask here also changes what any split write still waiting on
                // its timer reads, because GattActionTask reads the parts again when it runs.
                callback.service.currentTask = new ConfigData();
                callback.service.connectionState = 4;

                // Steps 8 to 12 read characteristics 0 to 4 in order, setting states 4 to 8.
                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(0));
            }
            break;

            case 9: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Reads characteristic 1 with state 5.
                callback.service.connectionState = 5;

                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(1));
            }
            break;

            case 10: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Reads characteristic 2 with state 6.
                callback.service.connectionState = 6;

                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(2));
            }
            break;

            case 11: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Reads characteristic 3 with state 7.
                callback.service.connectionState = 7;

                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(3));
            }
            break;

            case 12: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                // Reads characteristic 4 with state 8.
                callback.service.connectionState = 8;

                gatt
                        .readCharacteristic(gatt
                                .getServices().get(2).getCharacteristics().get(4));
            }
            break;

            // Any other step sends part2 to characteristic 1 with state 10, using the same split
            // as step 0.
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(callback.service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                callback.service.connectionState = 10;

                byte[] b = callback.service.currentTask.part2;
                int length = b[1] - 1;
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    gatt
                            .getServices().get(2).getCharacteristics().get(1)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(1));
                }
                else {
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    gatt
                            .getServices().get(2).getCharacteristics().get(1)
                            .setValue(c);
                    gatt
                            .writeCharacteristic(gatt
                                    .getServices().get(2).getCharacteristics().get(1));
                    // Action 4 continues part2. Action 0 would cast this task to GattSendTask and
                    // throw.
                    new Timer().schedule(new GattActionTask(4, this),300);
                }
        }
    }
}
