package app.gateway.ble;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

// Row holder with references to the device row's views
public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    /**
     * These start null and are filled by DeviceAdapter.onCreateViewHolder right after construction.
     */
    public ConstraintLayout container;
    public TextView nameView;
    public TextView versionView;
    public TextView addressView;
    public TextView macView;
    public TextView typeView;

    public DeviceViewHolder(View view) {
        super(view);
    }
}
