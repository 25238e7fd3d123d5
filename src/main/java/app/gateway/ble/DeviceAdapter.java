/*
 * Shows each DeviceInfo in the list given at construction as one row. onCreateViewHolder inflates
 * the row and fills the holder's view fields. onBindViewHolder then writes the serial, version,
 * address, MAC and type text, and attaches a DeviceClickListener. The constructor stores the list
 * reference rather than a copy, so changes made to that list show up after notifyDataSetChanged.
 */
package app.gateway.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.crossinter.powergateway.ListActivity;
import com.crossinter.powergateway.R;

import java.util.ArrayList;
import java.util.List;

// Binds device data to the row layout and sets the row's click listener
public final class DeviceAdapter extends RecyclerView.Adapter {
    public final ListActivity activity;
    public final List<DeviceInfo> devices;

    public DeviceAdapter(ListActivity activity, ArrayList<DeviceInfo> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public final int getItemCount() {
        return this.devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        deviceViewHolder.setIsRecyclable(false);
        deviceViewHolder.nameView.setText(this.devices.get(position).serial);
        int version = this.devices.get(position).version;
        // The version byte is split into nibbles: for example, 35 gives 35 / 16 = 2 and 35 % 16 =
        // 3, so the row shows "V2.3".
        deviceViewHolder.versionView.setText("V" + Integer.toString(version / 16) + "." + (version % 16));
        deviceViewHolder.addressView.setText(this.devices.get(position).address);
        DeviceInfo deviceInfo = this.devices.get(position);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits followed by a colon, so {0x0A, 0xFF} builds
        // "0A:FF:". For a Byte argument, %02X prints negative values unsigned.
        for (byte b : deviceInfo.mac) {
            sb.append(String.format("%02X", b));
            sb.append(":");
        }
        // Drops the trailing colon. At least one MAC byte is needed, because an empty array gives
        // substring(0, -1), which throws.
        deviceViewHolder.macView.setText(sb.substring(0, sb.length() - 1));
        Context context = this.activity.thisActivity;
        // Type 18 selects one label and every other value selects the second label.
        deviceViewHolder.typeView.setText(deviceInfo.type == 18 ? context.getString(2131689678) : context.getString(2131689680));
        // A new listener is made on each bind, and it receives the holder so the position is read
        // when the click happens rather than when the row is bound.
        deviceViewHolder.container.setOnClickListener(new DeviceClickListener(this, deviceViewHolder));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(2131427441, recyclerView, false);
        DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view);
        deviceViewHolder.container = view.findViewById(R.id.container);
        deviceViewHolder.nameView = view.findViewById(R.id.name);
        deviceViewHolder.versionView = view.findViewById(R.id.version);
        deviceViewHolder.addressView = view.findViewById(R.id.address);
        deviceViewHolder.macView = view.findViewById(R.id.mac);
        deviceViewHolder.typeView = view.findViewById(R.id.type);
        return deviceViewHolder;
    }
}
