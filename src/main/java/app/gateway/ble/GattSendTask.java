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
    public final int step;
    public final MessageHandler context;

    public GattSendTask(MessageHandler context, int step) {
        super();
        this.step = step;
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void run() {
        switch (step) {
            case 0: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((MyService) context.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                ((MyService) context.obj).connectionState = 9;

                byte[] b = ((MyService) context.obj).currentTask.part1;
                int length = b[1] - 1;
                if (length <=19) {
                    byte[] c = new byte[length+1];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, c[0]);
                    ((MyService) context.obj).gatt
                            .getServices().get(2).getCharacteristics().get(0)
                            .setValue(c);
                    ((MyService) context.obj).gatt
                            .writeCharacteristic(((MyService) context.obj).gatt
                                    .getServices().get(2).getCharacteristics().get(0));
                }
                else {
                    // Send the first 19 bytes now, the rest follows in a second write
                    byte[] c = new byte[20];
                    c[0] = (byte) length;
                    System.arraycopy(b, 3, c, 1, 19);
                    ((MyService) context.obj).gatt
                            .getServices().get(2).getCharacteristics().get(0)
                            .setValue(c);
                    ((MyService) context.obj).gatt
                            .writeCharacteristic(((MyService) context.obj).gatt
                                    .getServices().get(2).getCharacteristics().get(0));
                    new Timer().schedule(new GattActionTask(0, this),300);
                }
            }
            break;
            default: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(((MyService) context.obj).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
                        return;
                    }
                }

                ((MyService) context.obj).retryCount = 0;
                ((MyService) context.obj).scanResults.clear();

                ((MyService) context.obj).connectionState = 14;

                ((MyService) context.obj).gatt
                        .readCharacteristic(((MyService) context.obj).gatt
                                .getServices().get(2).getCharacteristics().get(8));
            }
        }
    }
}
