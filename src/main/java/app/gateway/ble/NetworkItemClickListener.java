package app.gateway.ble;

import android.content.DialogInterface;

import com.crossinter.powergateway.SettingActivity;

public final class NetworkItemClickListener implements DialogInterface.OnClickListener {

    public final String[] items;
    public final MessageHandler owner;

    public NetworkItemClickListener(MessageHandler owner, String[] items) {
        this.owner = owner;
        this.items = items;
    }

    /**
     * Copies the tapped entry into the SSID field. owner.obj must be a SettingActivity, and which
     * indexes items.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ((SettingActivity) owner.obj).ssidEdit.setText(items[which]);
        dialogInterface.dismiss();
    }
}
