package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the gateway device, a Bluetooth LE peripheral that these machines lack. It works
 * through Robolectric's Bluetooth shadows: it advertises to the scans that the app runs, and
 * answers each GATT write and read of the app with notifications, computed from what the app
 * writes and from the settings that it stores.
 */
public final class Gateway {
    // The advert: a record whose first bytes are these (byte 7 counts adverts), and a 28-character
    // name made of this head and the 12-character serial.
    private static final byte[] RECORD_HEAD = {2, 1, 6, 27, -1, -1, -1, 0, 71, 87};
    private static final String NAME_HEAD = "GW-SETUP-DEVICE-";

    public final String address;
    public final String serial;
    public byte version;
    public final byte type;
    /** SSID, password, server, port and type, as the gateway holds them. */
    public final String[] settings;
    /** Wi-Fi scan frames [auth mode, 0, SSID length, SSID]; frames starting 0x19 report status. */
    public final List<byte[]> wifi = new ArrayList<>();
    /** Knobs: answer the handshake wrongly, refuse writes, drop the link instead of the next answer. */
    public boolean wrongHandshake;
    public boolean refuseWrites;
    public boolean hangUp;

    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean dropping;
    private int commands;
    private int adverts;
    private final ByteArrayOutputStream[] incoming = new ByteArrayOutputStream[5];
    private final int[] expected = new int[5];

    public Gateway(String address, String serial, int version, int type, String... settings) {
        this.address = address;
        this.serial = serial;
        this.version = (byte) version;
        this.type = (byte) type;
        this.settings = settings;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::link);
    }

    /** Sends one advert to each running scan, and another every second from then on. */
    public void advertise() {
        byte[] record = new byte[62];
        System.arraycopy(RECORD_HEAD, 0, record, 0, RECORD_HEAD.length);
        record[7] = (byte) ++adverts;
        record[10] = version;
        record[14] = type;
        String[] mac = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[20 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        byte[] name = (NAME_HEAD + serial).getBytes(StandardCharsets.US_ASCII);
        record[31] = (byte) (name.length + 1);
        record[32] = 9; // complete local name
        System.arraycopy(name, 0, record, 33, name.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record),
                -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        air.postDelayed(this::advertise, 1000);
    }

    private void link(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        commands = 0;
        for (int k = 0; k < 3; k++) {
            final int order = k;
            // The host keeps services in a HashSet; fixed hashes keep them in this order.
            BluetoothGattService service = new BluetoothGattService(new UUID(0, k), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                @Override
                public int hashCode() {
                    return order;
                }
            };
            for (int c = 0; k == 2 && c < 11; c++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(new UUID(1, c),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.setValue(new byte[0]);
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // A disconnect that the app asks for would reach it after its close(): never.
                if (newState == BluetoothProfile.STATE_CONNECTED || dropping) {
                    dropping = false;
                    app.onConnectionStateChange(g, status, newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answer(c, true);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answer(c, false);
            }
        });
        shadow.notifyConnection(address);
    }

    private void answer(BluetoothGattCharacteristic c, boolean write) {
        if (!shadowOf(gatt).isConnected()) {
            return;
        }
        if (hangUp) {
            hangUp = false;
            drop();
            return;
        }
        int index = (int) c.getUuid().getLeastSignificantBits();
        if (index == 10) {
            // Handshake, user and password, then the reboot.
            switch (++commands) {
                case 1:
                    notifyApp(c, wrongHandshake ? 45 : 44, 0);
                    break;
                case 2:
                    notifyApp(c, 42, 0);
                    break;
                case 3:
                    notifyApp(c, 43, 0);
                    break;
                default:
                    notifyApp(c, 0);
                    drop();
            }
        } else if (index < 5 && write) {
            // [length, UTF-8 text]; text past 19 bytes follows in a second write.
            byte[] value = c.getValue();
            if (incoming[index] == null) {
                expected[index] = value[0];
                incoming[index] = new ByteArrayOutputStream();
                incoming[index].write(value, 1, value.length - 1);
            } else {
                incoming[index].write(value, 0, value.length);
            }
            if (incoming[index].size() < expected[index]) {
                return;
            }
            if (!refuseWrites) {
                settings[index] = new String(incoming[index].toByteArray(), StandardCharsets.UTF_8);
            }
            incoming[index] = null;
            notifyApp(c, refuseWrites ? 1 : 0);
        } else if (index < 5) {
            // [-86, length + 1, tag, text, zeros] in 20-byte notifications.
            byte[] text = settings[index].getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[text.length <= 17 ? 20 : 40];
            frame[0] = -86;
            frame[1] = (byte) (text.length + 1);
            frame[2] = (byte) (index + 2);
            System.arraycopy(text, 0, frame, 3, text.length);
            for (int at = 0; at < frame.length; at += 20) {
                notifyApp(c, Arrays.copyOfRange(frame, at, at + 20));
            }
        } else if (index == 8) {
            notifyApp(c, 0, (int) wifi.stream().filter(f -> f.length >= 3 && f[0] != 0x19).count());
        } else if (index == 9) {
            for (byte[] frame : wifi) {
                notifyApp(c, frame);
            }
        }
    }

    private void notifyApp(BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        notifyApp(c, value);
    }

    private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private void drop() {
        dropping = true;
        shadowOf(gatt).notifyDisconnection(address);
        dropping = false;
    }
}
