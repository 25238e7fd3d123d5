/*
 * Runs a BLE exchange with a gateway device from GATT callbacks and keeps all progress on the
 * MyService instance. connectionState picks how a notification is read, currentTask gathers the
 * read settings, and wifiCount and scanResults gather the scan results. A connect starts service
 * discovery. A successful discovery enables notifications on the third service and schedules
 * command 5. After that, most notifications either schedule the next GattCommandTask 300 ms later,
 * report through service.sendMessage, or report and then disconnect.
 */
package app.gateway.ble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.crossinter.powergateway.MyService;

import java.util.Timer;

import androidx.core.content.ContextCompat;

/**
 * Keeps no state of its own; every decision reads or writes fields of the service passed in.
 */
public final class BleGattCallback extends BluetoothGattCallback {
    public final MyService service;

    public BleGattCallback(MyService service) {
        this.service = service;
    }

    /**
     * Never checks which characteristic changed: connectionState alone decides how the value is
     * parsed, and this class never assigns connectionState.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (service.connectionState) {
            case 1: {
                Log.d("MyService", "onCharacteristicChanged: BLE_AUTH_HANDSHAKE");
                // The reply must hold at least two bytes: byte 0 equal to 44 and byte 1 equal to
                // 0. Any other reply sends message 9 with null and drops the link, so the next
                // step is only scheduled after a matching answer.
                if (characteristic.getValue()[0] == 44 && characteristic.getValue()[1] == 0) {
                    // 성공 시 다음 Command 수행
                    new Timer().schedule(new GattCommandTask(this, gatt, 6), 300);
                } else {
                    service.sendMessage(9, null);
                    service.disconnectGatt();
                }
            }
            break;
            case 2: {
                Log.d("MyService", "onCharacteristicChanged: BLE_AUTH_USERNAME");
                // Same check as the handshake, but byte 0 must be '*' and success schedules
                // command 7.
                if (characteristic.getValue()[0] == '*' && characteristic.getValue()[1] == 0) {
                    // 성공 시 다음 Command 수행
                    new Timer().schedule(new GattCommandTask(this, gatt, 7), 300);
                } else {
                    service.sendMessage(9, null);
                    service.disconnectGatt();
                }
            }
            break;
            case 3: {
                Log.d("MyService", "onCharacteristicChanged: BLE_AUTH_PASSWORD");
                // Same check again with '+'; success schedules command 8, the first read step
                // below.
                if (characteristic.getValue()[0] == '+' && characteristic.getValue()[1] == 0) {
                    // 성공 시 다음 Command 수행
                    new Timer().schedule(new GattCommandTask(this, gatt, 8), 300);
                } else {
                    service.sendMessage(9, null);
                    service.disconnectGatt();
                }
            }
            break;
            // The value is not inspected: any notification in this state reports message 11 with
            // true and ends the connection.
            case 255: {
                Log.d("MyService", "onCharacteristicChanged: BLE_AUTH_REBOOT");
                service.sendMessage(11, true);
                service.disconnectGatt();
            }
            break;
            case 4: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_AP_SSID");
                byte[] sendData;
                // An empty part1 means this is the first chunk. Byte 1 above 18 matches a frame
                // whose text is longer than the 17 bytes a 20-byte frame from
                // SettingSaveClickListener carries, so more data is expected.
                if (service.currentTask.part1.length == 0) { // setting data part1 is empty.
                    service.currentTask.part1 = characteristic.getValue();
                    // Leaving the switch here skips the scheduling below, so the step waits for
                    // the next notification, which lands in the else branch.
                    if (service.currentTask.part1[1] > 18) break;
                } else {
                    // setting data part1 is not empty. that is mean previous data is received.
                    sendData = new byte[service.currentTask.part1.length + characteristic.getValue().length];
                    // The second chunk is appended after the first. For example, two 20-byte
                    // notifications leave a 40-byte part1, and command 9 is then scheduled.
                    System.arraycopy(service.currentTask.part1, 0, sendData, 0, service.currentTask.part1.length);
                    System.arraycopy(characteristic.getValue(), 0, sendData, service.currentTask.part1.length, characteristic.getValue().length);
                    service.currentTask.part1 = sendData;
                }
                // A new Timer is created per step, and the next command runs 300 ms later on that
                // timer's thread rather than inside this callback.
                new Timer().schedule(new GattCommandTask(this, gatt, 9), 300);
            }
            break;
            case 5: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_AP_PW");
                byte[] sendData;
                // Same two-chunk assembly as part1, stored in part2, then command 10.
                if (service.currentTask.part2.length == 0) { // setting data part2 is empty.
                    service.currentTask.part2 = characteristic.getValue();
                    if (service.currentTask.part2[1] > 18) break;
                } else {
                    // setting data part2 is not empty. that is mean previous data is received.
                    sendData = new byte[service.currentTask.part2.length + characteristic.getValue().length];
                    System.arraycopy(service.currentTask.part2, 0, sendData, 0, service.currentTask.part2.length);
                    System.arraycopy(characteristic.getValue(), 0, sendData, service.currentTask.part2.length, characteristic.getValue().length);
                    service.currentTask.part2 = sendData;
                }
                new Timer().schedule(new GattCommandTask(this, gatt, 10), 300);
            }
            break;
            case 6: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_AP_TYPE");
                byte[] sendData;
                // Same assembly into part3, then command 11.
                if (service.currentTask.part3.length == 0) { // setting data part3 is empty.
                    service.currentTask.part3 = characteristic.getValue();
                    if (service.currentTask.part3[1] > 18) break;
                } else {
                    // setting data part3 is not empty. that is mean previous data is received.
                    sendData = new byte[service.currentTask.part3.length + characteristic.getValue().length];
                    System.arraycopy(service.currentTask.part3, 0, sendData, 0, service.currentTask.part3.length);
                    System.arraycopy(characteristic.getValue(), 0, sendData, service.currentTask.part3.length, characteristic.getValue().length);
                    service.currentTask.part3 = sendData;
                }
                new Timer().schedule(new GattCommandTask(this, gatt, 11), 300);
            }
            break;
            case 7: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_MQTT_SERVER");
                byte[] sendData;
                // Same assembly into part4, then command 12.
                if (service.currentTask.part4.length == 0) { // setting data part4 is empty.
                    service.currentTask.part4 = characteristic.getValue();
                    if (service.currentTask.part4[1] > 18) break;
                } else {
                    // setting data part4 is not empty. that is mean previous data is received.
                    sendData = new byte[service.currentTask.part4.length + characteristic.getValue().length];
                    System.arraycopy(service.currentTask.part4, 0, sendData, 0, service.currentTask.part4.length);
                    System.arraycopy(characteristic.getValue(), 0, sendData, service.currentTask.part4.length, characteristic.getValue().length);
                    service.currentTask.part4 = sendData;
                }
                new Timer().schedule(new GattCommandTask(this, gatt, 12), 300);
            }
            break;
            case 8: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_MQTT_PORT");
                byte[] sendData;
                // Last read step: after part5 is assembled, no command is scheduled and the whole
                // currentTask is reported instead, still only after a long first chunk has its
                // second notification.
                if (service.currentTask.part5.length == 0) { // setting data part5 is empty.
                    service.currentTask.part5 = characteristic.getValue();
                    if (service.currentTask.part5[1] > 18) break;
                } else {
                    // setting data part5 is not empty. that is mean previous data is received.
                    sendData = new byte[service.currentTask.part5.length + characteristic.getValue().length];
                    System.arraycopy(service.currentTask.part5, 0, sendData, 0, service.currentTask.part5.length);
                    System.arraycopy(characteristic.getValue(), 0, sendData, service.currentTask.part5.length, characteristic.getValue().length);
                    service.currentTask.part5 = sendData;
                }
                // 읽은 구성 값 전달
                service.sendMessage(9, service.currentTask);
            }
            break;
            case 9: {
                Log.d("MyService", "onCharacteristicChanged: BLE_WRITE_AP_SSID");
                // For write steps, a first byte of 0 means the device accepted the value. Anything
                // else reports message 11 with false and disconnects.
                if (characteristic.getValue()[0] == 0) { // success
                    new Timer().schedule(new GattCommandTask(this, gatt, 13), 300);
                } else { // Fail
                    service.sendMessage(11, false);
                    service.disconnectGatt();
                }
            }
            break;
            case 10: {
                Log.d("MyService", "onCharacteristicChanged: BLE_WRITE_AP_PW");
                // Success here schedules command 0; the write steps map 9, 10, 11, 12, 13 to
                // commands 13, 0, 1, 2, 3.
                if (characteristic.getValue()[0] == 0) { // success
                    new Timer().schedule(new GattCommandTask(this, gatt, 0), 300);
                } else { // Fail
                    service.sendMessage(11, false);
                    service.disconnectGatt();
                }
            }
            break;
            case 11: {
                Log.d("MyService", "onCharacteristicChanged: BLE_WRITE_AP_TYPE");
                if (characteristic.getValue()[0] == 0) { // success
                    new Timer().schedule(new GattCommandTask(this, gatt, 1), 300);
                } else { // Fail
                    service.sendMessage(11, false);
                    service.disconnectGatt();
                }
            }
            break;
            case 12: {
                Log.d("MyService", "onCharacteristicChanged: BLE_WRITE_MQTT_SERVER");
                if (characteristic.getValue()[0] == 0) { // success
                    new Timer().schedule(new GattCommandTask(this, gatt, 2), 300);
                } else { // Fail
                    service.sendMessage(11, false);
                    service.disconnectGatt();
                }
            }
            break;
            case 13: {
                Log.d("MyService", "onCharacteristicChanged: BLE_WRITE_MQTT_PORT");
                if (characteristic.getValue()[0] == 0) { // success
                    new Timer().schedule(new GattCommandTask(this, gatt, 3), 300);
                } else { // Fail
                    service.sendMessage(11, false);
                    service.disconnectGatt();
                }
            }
            break;
            case 14: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_WIFI_SCAN");
                // A non-zero first byte does nothing: no message, no next command and no
                // disconnect.
                if (characteristic.getValue()[0] == 0) { // success
                    // 두 번째 바이트는 수신할 Wi-Fi 항목 수
                    service.wifiCount = characteristic.getValue()[1];
                    // Command 4 follows, after which each notification in state 15 is one list
                    // entry.
                    new Timer().schedule(new GattCommandTask(this, gatt, 4), 300);
                }
            }
            break;
            case 15: {
                Log.d("MyService", "onCharacteristicChanged: BLE_READ_WIFI_LIST");
                byte[] value = characteristic.getValue();
                // Values under three bytes, and values whose first byte is 0x19, are dropped and
                // do not count toward wifiCount.
                if (value == null || value.length < 3) break;
                if (value[0] == (byte) 0x19) break;
                // For example, {3, 0, 4, 'h', 'o', 'm', 'e'} gives authmode 3 and end = min(4 + 3,
                // 7) = 7, so the SSID is "home".
                int authmode = value[0];
                int extra = value[1];
                int ssidLength = value[2];
                // Clamping to value.length keeps a length byte larger than the data from reading
                // past the array. A length of 10 in an 8-byte value stops at index 8.
                int end = Math.min(ssidLength + 3, value.length);
                StringBuilder ssid = new StringBuilder();
                // Each byte becomes one char on its own, with no charset decoding.
                for (int x = 3; x < end; x++) {
                    ssid.append((char) value[x]);
                }
                service.scanResults.add(new WifiEntry(authmode, ssid.toString()));
                // Filtering runs only when the count equals wifiCount exactly. The list sent as
                // message 13 then holds only authType 3 entries, so it can be shorter than
                // wifiCount.
                if (service.scanResults.size() == service.wifiCount) {
                    // Stepping i back after a removal makes the shifted-down next entry get
                    // checked too.
                    for (int i = 0; i < service.scanResults.size(); i++) {
                        // keep only entries with AuthMode == 3
                        if (service.scanResults.get(i).authType != 3) {
                            service.scanResults.remove(i);
                            i--;
                        }
                    }
                    service.sendMessage(13, service.scanResults);
                }
            }
            break;
            case 0:
                Log.d("MyService", "onCharacteristicChanged: BLE_NONE");
                break;
            default:
                Log.d("MyService", "onCharacteristicChanged: BLE_UNKNOWN");
                break;
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d("MyService", "onConnectionStateChange received: " + newState);
        // On Android 12 and later without BLUETOOTH_CONNECT, the method returns before any message
        // is sent, so the service is not told of the state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
            return;
        }
        /*
        GATT의 연결 상태가 바뀌었을 때 호출되는 콜백 Method
        연결이 일어나면 GATT Service를 탐색하게 된다.
        연결 해제일 경우 연결 해제 메시지와 같이 GATT 연결도 해제해준다.
         */
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // State 255 means a reboot was requested, so a drop then is reported as message 11
            // with true; any other drop reports message 9 with null.
            if (service.connectionState == 255)
                service.sendMessage(11, true);
            else
                service.sendMessage(9, null);
            service.disconnectGatt();
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d("MyService", "onServicesDiscovered received: " + status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(service.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MyService", "BLUETOOTH_CONNECT != PERMISSION_GRANTED");
            return;
        }
        /*
        GATT service 탐색이 완료되면 호출되는 콜백 Method
        세 번째 service의 characteristic 알림을 활성화한다.
         */
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The service list must hold at least three services, and the third at least eleven
            // characteristics, or get throws. Indices 5 to 7 are left without notifications.
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(0), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(1), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(2), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(3), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(4), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(8), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(9), true);
            gatt.setCharacteristicNotification(gatt.getServices().get(2).getCharacteristics().get(10), true);
            // Command 5 starts the chain that ends in the handshake reply handled in state 1.
            new Timer().schedule(new GattCommandTask(this, gatt, 5), 300);
        } else {
            service.sendMessage(9, null);
            service.disconnectGatt();
        }
    }
}
