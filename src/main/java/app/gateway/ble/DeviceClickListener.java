package app.gateway.ble;

import android.view.View;
import android.view.WindowManager;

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
        // Shows the progress overlay and makes the window ignore touches until connect
        // result 9 arrives.
        this.adapter.activity.progressLayout.setVisibility(View.VISIBLE);
        this.adapter.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        int position = this.holder.getAdapterPosition();
        // 8 asks the service to stop scanning and connect to this row's address.
        this.adapter.activity.sendMessage(8, this.adapter.devices.get(position).address);
        // Cancels the pending periodic scan so it cannot restart scanning mid-connect.
        this.adapter.activity.handler.removeCallbacks(this.adapter.activity.scanTask);
        // The serial is kept so a successful connect can pass it to the setting screen.
        this.adapter.activity.selectedSerial = this.adapter.devices.get(position).serial;
    }
}
