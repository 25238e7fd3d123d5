package app.gateway.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.crossinter.powergateway.ListActivity;
import com.crossinter.powergateway.R;

import java.util.ArrayList;
import java.util.List;

// Binds device data to the row layout and sets the row's click listener
public final class DeviceAdapter extends RecyclerView.Adapter {
    public final ListActivity activity;
    public final List<DeviceInfo> devices;

    public DeviceAdapter(ListActivity listActivity, ArrayList<DeviceInfo> arrayList) {
        this.activity = listActivity;
        this.devices = arrayList;
    }

    @Override
    public final int getItemCount() {
        return this.devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        deviceViewHolder.setIsRecyclable(false);
        // The serial is shown in the name view.
        deviceViewHolder.nameView.setText(this.devices.get(i).serial);
        int i2 = this.devices.get(i).version;
        // High nibble is the major, low nibble the minor version: 35 (0x23) shows "V2.3".
        deviceViewHolder.versionView.setText("V" + Integer.toString(i2 / 16) + "." + (i2 % 16));
        deviceViewHolder.addressView.setText(this.devices.get(i).address);
        DeviceInfo deviceInfo = this.devices.get(i);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits plus ":", e.g. {0x1A, 0x2B} gives "1A:2B:".
        for (byte b : deviceInfo.mac) {
            sb.append(String.format("%02X", Byte.valueOf(b)));
            sb.append(":");
        }
        // Drops the trailing ":". mac needs at least one byte, or the end index is -1.
        deviceViewHolder.macView.setText(sb.substring(0, sb.length() - 1));
        DeviceInfo deviceInfo2 = this.devices.get(i);
        TextView textView = deviceViewHolder.typeView;
        Context context = this.activity.thisActivity;
        // Type 18 picks one label; every other value gets the second.
        textView.setText(deviceInfo2.type == 18 ? context.getString(2131689678) : context.getString(2131689680));
        // A new listener per bind ties the click to this holder.
        deviceViewHolder.container.setOnClickListener(new DeviceClickListener(this, deviceViewHolder));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        View inflate = LayoutInflater.from(recyclerView.getContext()).inflate(2131427441, recyclerView, false);
        DeviceViewHolder deviceViewHolder = new DeviceViewHolder(inflate);
        deviceViewHolder.container = (ConstraintLayout) inflate.findViewById(R.id.container);
        deviceViewHolder.nameView = (TextView) inflate.findViewById(R.id.name);
        deviceViewHolder.versionView = (TextView) inflate.findViewById(R.id.version);
        deviceViewHolder.addressView = (TextView) inflate.findViewById(R.id.address);
        deviceViewHolder.macView = (TextView) inflate.findViewById(R.id.mac);
        deviceViewHolder.typeView = (TextView) inflate.findViewById(R.id.type);
        return deviceViewHolder;
    }
}
