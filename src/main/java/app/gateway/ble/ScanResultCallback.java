/*
 * Keeps service.devices as a list of advertisers that pass a fixed format check, one entry per
 * DeviceInfo key. A result is dropped unless it has a scan record, a 28-character name and a
 * 62-byte raw record. It must also match service.scanFilterData outside index 7 and have '-' at
 * each position listed in service.advertisingTypes.
 */
package app.gateway.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.crossinter.powergateway.MyService;

import java.util.Arrays;

public final class ScanResultCallback extends ScanCallback {
    public final MyService service;

    public ScanResultCallback(MyService service) {
        super();
        this.service = service;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        Log.d("MyService", "onScanResult()");

        if (result.getScanRecord() == null) return;

        String scanName = result.getScanRecord().getDeviceName();
        byte[] scanData = result.getScanRecord().getBytes();

        if (scanName == null) return;
        if (scanName.length() != 28) return;
        if (scanData == null) return;
        if (scanData.length != 62) return;

        if (!scanName.startsWith("")) return;
        if (!scanName.contains("")) return;

        for (int pos : service.advertisingTypes)
            if (scanName.charAt(pos) != '-') return;

        // Byte 7 may differ. scanFilterData must be no longer than 62 bytes, the checked length of
        // scanData.
        for (int i = 0; i < service.scanFilterData.length; i++)
            if (i != 7)
                if (scanData[i] != service.scanFilterData[i]) return;

        // Keeps the last 12 of the 28 characters. Bytes 20 to 25 of the record, six bytes, are
        // copied into the device.
        String name = scanName.substring(16);
        result.getRssi();
        DeviceInfo foundDevice = new DeviceInfo(name,
                scanData[10], scanData[14],
                result.getDevice().getAddress(), Arrays.copyOfRange(scanData, 20, 26));

        // A repeat advertiser replaces its existing entry in place, so list order stays as first
        // seen.
        for (int i = 0; i < service.devices.size(); ++i) {
            if (service.devices.get(i).key.equals(foundDevice.key)) {
                //Update device with new info
                service.devices.set(i, foundDevice);
                return;
            }
        }

        service.devices.add(foundDevice);
    }
}
