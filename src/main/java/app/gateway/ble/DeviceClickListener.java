package app.gateway.ble;

import android.view.View;

import com.crossinter.powergateway.ListActivity;

import java.util.List;

// Device row click: sends MSG_WHAT_CONNECT_START with the device address
public final class DeviceClickListener implements View.OnClickListener {
    public final DeviceAdapter adapter;
    public final DeviceViewHolder holder;

    public DeviceClickListener(DeviceAdapter adapter, DeviceViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Shows the progress overlay and makes the window ignore touches (flag 16) until connect
        // result 9 arrives.
        this.adapter.activity.progressLayout.setVisibility(0);
        this.adapter.activity.getWindow().setFlags(16, 16);
        ListActivity listActivity = this.adapter.activity;
        List<DeviceInfo> list = this.adapter.devices;
        DeviceViewHolder deviceViewHolder = this.holder;
        int position = deviceViewHolder.getAdapterPosition();
        // 8 asks the service to stop scanning and connect to this row's address.
        listActivity.sendMessage(8, list.get(position).address);
        // Cancels the pending periodic scan so it cannot restart scanning mid-connect.
        this.adapter.activity.handler.removeCallbacks(this.adapter.activity.scanTask);
        ListActivity listActivity2 = this.adapter.activity;
        List<DeviceInfo> list2 = this.adapter.devices;
        DeviceViewHolder deviceViewHolder3 = this.holder;
        // The serial is kept so a successful connect can pass it to the setting screen.
        listActivity2.selectedSerial = list2.get(deviceViewHolder3.getAdapterPosition()).serial;
    }
}
