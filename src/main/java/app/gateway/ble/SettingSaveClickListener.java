/*
 * Handles the settings screen buttons. Mode 0 refills the fields with defaults from string
 * resources. Any other mode packs the SSID, password, server, port and type text into framed byte
 * arrays in ConfigData part1 to part5. It then sends them as message 10 through
 * activity.serviceMessenger while a progress view is shown and touches are blocked.
 */
package app.gateway.ble;

import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.crossinter.powergateway.R;
import com.crossinter.powergateway.SettingActivity;

import java.nio.charset.StandardCharsets;

public final class SettingSaveClickListener implements View.OnClickListener {

    public final SettingActivity activity;
    public final EditText server;
    public final EditText port;
    public final EditText type;
    /**
     * 0 selects the reset branch; every other value selects sending.
     */
    public final int mode;

    public SettingSaveClickListener(SettingActivity activity, EditText server, EditText port, EditText type, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.server = server;
        this.port = port;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: { // reset fields to defaults
                activity.ssidEdit.setText("");
                activity.passwordEdit.setText("");
                // Server, port and type get resource defaults, while SSID and password are cleared
                // to empty text.
                server.setText(activity.getString(R.string.ip));
                port.setText(activity.getString(R.string.port));
                type.setText(activity.getString(R.string.type));
                break;
            }
            default: { // send settings
                activity.statusText.setText(R.string.sending);
                activity.progressLayout.setVisibility(View.VISIBLE);
                // The window ignores touches while sending; this listener clears the flag only if
                // the message cannot reach the service.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The ConfigData is created fresh per tap, so earlier sends leave nothing behind
                // in its parts.
                ConfigData configData = new ConfigData();
                byte[] sendData;
                String temp_string;
                byte[] text;
                temp_string = activity.ssidEdit.getText().toString();
                // Frame layout: byte 0 is -86, byte 1 is the length of the text's UTF-8 bytes plus
                // one, and byte 2 tags the field (2 SSID, 3 password, 4 server, 5 port, 6 type).
                // The text starts at byte 3. Up to 17 bytes use a 20-byte frame; longer text gets
                // 40 bytes, or as many as it needs, and unused bytes stay zero. E.g. "home" gives a
                // 20-byte frame with byte 1 = 5.
                text = temp_string.getBytes(StandardCharsets.UTF_8);
                // For longer text the frame grows to fit: 30 bytes give max(40, 33) = 40, and 50
                // bytes give 53.
                if (text.length <= 17) sendData = new byte[20];
                else sendData = new byte[Math.max(40, text.length + 3)];
                sendData[0] = -86;
                // The cast keeps only the low eight bits, so 200 text bytes give 201, which is
                // stored as -55.
                sendData[1] = (byte) (text.length + 1);
                sendData[2] = 2;
                // The text goes right after the three header bytes. Empty text copies nothing and
                // leaves byte 1 at 1.
                System.arraycopy(text, 0, sendData, 3, text.length);
                configData.part1 = sendData;
                temp_string = activity.passwordEdit.getText().toString();
                text = temp_string.getBytes(StandardCharsets.UTF_8);
                if (text.length <= 17) sendData = new byte[20];
                else sendData = new byte[Math.max(40, text.length + 3)];
                sendData[0] = -86;
                sendData[1] = (byte) (text.length + 1);
                sendData[2] = 3;
                System.arraycopy(text, 0, sendData, 3, text.length);
                configData.part2 = sendData;
                temp_string = server.getText().toString();
                text = temp_string.getBytes(StandardCharsets.UTF_8);
                if (text.length <= 17) sendData = new byte[20];
                else sendData = new byte[Math.max(40, text.length + 3)];
                sendData[0] = -86;
                sendData[1] = (byte) (text.length + 1);
                sendData[2] = 4;
                System.arraycopy(text, 0, sendData, 3, text.length);
                configData.part3 = sendData;
                temp_string = port.getText().toString();
                text = temp_string.getBytes(StandardCharsets.UTF_8);
                if (text.length <= 17) sendData = new byte[20];
                else sendData = new byte[Math.max(40, text.length + 3)];
                sendData[0] = -86;
                sendData[1] = (byte) (text.length + 1);
                sendData[2] = 5;
                System.arraycopy(text, 0, sendData, 3, text.length);
                configData.part4 = sendData;
                temp_string = type.getText().toString();
                text = temp_string.getBytes(StandardCharsets.UTF_8);
                if (text.length <= 17) sendData = new byte[20];
                else sendData = new byte[Math.max(40, text.length + 3)];
                sendData[0] = -86;
                sendData[1] = (byte) (text.length + 1);
                sendData[2] = 6;
                System.arraycopy(text, 0, sendData, 3, text.length);
                configData.part5 = sendData;
                // Message.obtain takes a message from the platform pool instead of allocating one.
                Message msg = Message.obtain();
                msg.what = 10;
                msg.obj = configData;
                try {
                    // On a RemoteException the progress view and touch block are taken away again.
                    activity.serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.d("SettingActivity", e.toString());
                    activity.progressLayout.setVisibility(View.INVISIBLE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                break;
            }
        }
    }
}
