/*
 * Edits a gateway's settings. onCreate fills five fields from the ConfigData extra, each part a
 * length-prefixed frame decoded by text. It wires search, reset, save and the three field icons,
 * then binds MyService with MessageHandler flavor 2 for replies. The click listeners receive this
 * activity or the field views, so views such as searchButton, progressLayout and statusText are
 * public fields.
 */
package com.crossinter.powergateway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.gateway.ble.ActionClickListener;
import app.gateway.ble.BindConnection;
import app.gateway.ble.ConfigData;
import app.gateway.ble.MessageHandler;
import app.gateway.ble.SettingSaveClickListener;
import receiver.MessengerHost;
import textfield.ClearableField;
import textfield.PasswordToggleHelper;
import textfield.ViewController;

// Shows the settings read from a gateway and writes new ones to it.
public class SettingActivity extends Activity implements MessengerHost {
    public final SettingActivity thisActivity = this;
    public Messenger messenger;
    public Messenger serviceMessenger;
    public String serial;
    public EditText ssidEdit;
    public EditText passwordEdit;
    public Button searchButton;
    public View progressLayout;
    public TextView statusText;
    private BindConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ssidEdit = findViewById(R.id.ssid);
        passwordEdit = findViewById(R.id.password);
        EditText server = findViewById(R.id.server);
        EditText port = findViewById(R.id.port);
        EditText type = findViewById(R.id.server_type);
        searchButton = findViewById(R.id.search);
        progressLayout = findViewById(R.id.progress);
        statusText = findViewById(R.id.status);

        Intent intent = getIntent();
        serial = intent.getStringExtra("Serial");
        // Both extras must be present: a missing Config makes config null and the next line
        // throws.
        ConfigData config = (ConfigData) intent.getSerializableExtra("Config");
        // The fields are filled before ClearableField is built below, and its constructor's first
        // check picks up the filled SSID.
        ssidEdit.setText(text(config.part1));
        passwordEdit.setText(text(config.part2));
        server.setText(text(config.part3));
        port.setText(text(config.part4));
        type.setText(text(config.part5));

        searchButton.setOnClickListener(new ActionClickListener(1, this));
        // The same listener class with mode 0 and mode 1; the tests show mode 0 filling defaults
        // and mode 1 sending all five fields.
        findViewById(R.id.reset).setOnClickListener(new SettingSaveClickListener(this, server, port, type, 0));
        findViewById(R.id.save).setOnClickListener(new SettingSaveClickListener(this, server, port, type, 1));
        findViewById(R.id.password_toggle).setOnClickListener(
                new ActionClickListener(5, new PasswordToggleHelper(passwordEdit, findViewById(R.id.password_toggle))));
        // Registering the watcher here makes the clear button follow every later SSID edit,
        // including a pick from the Wi-Fi dialog.
        findViewById(R.id.ssid_clear).setOnClickListener(
                new ActionClickListener(3, new ClearableField(ssidEdit, findViewById(R.id.ssid_clear))));
        findViewById(R.id.server_icon).setOnClickListener(new ActionClickListener(4, new ViewController(server)));

        // Flavor 2 handles the replies for search and save on the main thread.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageHandler(2, this)));
        connection = new BindConnection(this, 2);
        bindService(new Intent(this, MyService.class), connection, BIND_AUTO_CREATE);
    }

    // A read frame: byte 1 is the text length plus one, the text starts at byte 3.
    private static String text(byte[] frame) {
        // Example: bytes {x, 5, y, 'h', 'o', 'm', 'e'} give length 5 - 1 = 4 from index 3, so
        // "home"; bytes past that length are ignored, and the platform default charset decodes
        // them.
        return new String(frame, 3, frame[1] - 1);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
