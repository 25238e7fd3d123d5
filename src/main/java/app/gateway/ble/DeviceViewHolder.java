package app.gateway.ble;

import recycler.HolderBase;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

// Row holder with references to the device row's views
public final class DeviceViewHolder extends HolderBase {
    /**
     * These start null and are filled by DeviceAdapter.createHolder right after construction.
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
