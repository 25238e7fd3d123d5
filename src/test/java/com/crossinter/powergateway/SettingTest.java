/*
 * Checks the settings screen against a Gateway test object preset with five values. The tests
 * cover showing and resetting the values, and saving them with a reboot and return to the list.
 * They also cover a refused or dropped write, the Wi-Fi search dialog and the three field icons.
 * Each test reaches the screen through Flow.settingScreen, so every test also runs the full
 * connect and read.
 */
package com.crossinter.powergateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.Gateway;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Same order as part1 to part5 in the ConfigData that SettingActivity reads: SSID, password,
     * server, port, type.
     */
    private static final int[] FIELDS = {R.id.ssid, R.id.password, R.id.server, R.id.port, R.id.server_type};
    private Gateway gateway;

    /**
     * JUnit runs this once per test; the failure test calls it again by hand for its second case.
     */
    @Before
    public void setUp() {
        Launcher.host();
        gateway = new Gateway("1A:2B:3C:4D:5E:6F", "A1B2C3D4E5F6", 0x23, 18,
                "a-home-network-over-17", "secret", "mqtt.local", "1883", "2");
    }

    private static String[] fields(SettingActivity setting) {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = ((EditText) setting.findViewById(FIELDS[i])).getText().toString();
        }
        return values;
    }

    private static boolean touchable(SettingActivity setting) {
        return (setting.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /**
     * values must follow the FIELDS order and hold at least five entries.
     */
    private static void fill(SettingActivity setting, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) setting.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    @Test
    public void showsTheGatewaysValuesAndResetFillsTheDefaults() throws Exception {
        SettingActivity setting = Flow.settingScreen(gateway);
        assertArrayEquals(new String[]{"a-home-network-over-17", "secret", "mqtt.local", "1883", "2"}, fields(setting));
        setting.findViewById(R.id.reset).performClick();
        assertArrayEquals(new String[]{"", "", "127.0.0.1", "1883", "1"}, fields(setting));
    }

    @Test
    public void saveWritesAllFiveRebootsAndReturnsToTheList() throws Exception {
        SettingActivity setting = Flow.settingScreen(gateway);
        // A non-ASCII SSID counts in UTF-8 bytes; a WPA passphrase may take 63 characters.
        String[] values = {"Büro-Café", "a-passphrase-of-63-characters-which-is-the-longest-that-wpa-has", "broker.lan", "8883", "3"};
        fill(setting, values);
        setting.findViewById(R.id.save).performClick();
        // Status and progress change at once, before any write has finished.
        assertEquals("Sending…", setting.statusText.getText().toString());
        assertEquals(View.VISIBLE, setting.progressLayout.getVisibility());
        Flow.until(setting::isFinishing);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        // All five values reach the gateway unchanged, including the non-ASCII SSID.
        assertArrayEquals(values, gateway.settings);
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        // Serial, SSID and Password ride along to the list only after a successful save; the
        // failure test finds no SSID extra.
        assertEquals("A1B2C3D4E5F6", intent.getStringExtra("Serial"));
        assertEquals(values[0], intent.getStringExtra("SSID"));
        assertEquals(values[1], intent.getStringExtra("Password"));
    }

    @Test
    public void refusedWriteOrLostLinkReturnsToTheListWithAFailure() throws Exception {
        // Each case pairs how the gateway misbehaves with the toast expected for it.
        String[][] cases = {{"refuse", "Settings were not saved"}, {"hang up", "Connection failed"}};
        for (String[] failure : cases) {
            if (failure != cases[0]) {
                setUp();
            }
            SettingActivity setting = Flow.settingScreen(gateway);
            // Set only after the settings screen is open, so the connect and read succeed and only
            // the write fails.
            gateway.refuseWrites = failure[0].equals("refuse");
            gateway.hangUp = failure[0].equals("hang up");
            // Reset changes the values, so the unchanged SSID checked below shows that nothing was
            // stored.
            setting.findViewById(R.id.reset).performClick();
            setting.findViewById(R.id.save).performClick();
            Flow.until(setting::isFinishing);
            assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
            assertEquals("a-home-network-over-17", gateway.settings[0]);
            Intent intent = shadowOf(setting).getNextStartedActivity();
            assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
            assertNull(intent.getStringExtra("SSID"));
        }
    }

    /**
     * Builds a Wi-Fi list frame: byte 0 the auth mode, byte 2 the length argument, the name from
     * byte 3, byte 1 left 0. entry(3, 4, "home") gives {3, 0, 4, 'h', 'o', 'm', 'e'}.
     */
    private static byte[] entry(int authMode, int length, String ssid) {
        byte[] name = ssid.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[3 + name.length];
        frame[0] = (byte) authMode;
        frame[2] = (byte) length;
        System.arraycopy(name, 0, frame, 3, name.length);
        return frame;
    }

    @Test
    public void wifiSearchListsAuthMode3NetworksAndFillsTheSsid() throws Exception {
        // Six frames; only home, office and guest should be listed. Auth mode 0x19 and 1 are
        // dropped, and so is the two-byte frame that has mode 3 but no name. Order is kept.
        gateway.wifi.add(entry(3, 4, "home"));
        gateway.wifi.add(entry(0x19, 4, "busy"));
        gateway.wifi.add(entry(1, 4, "cafe"));
        gateway.wifi.add(new byte[]{3, 0});
        gateway.wifi.add(entry(3, 10, "office"));
        gateway.wifi.add(entry(3, 5, "guest"));
        SettingActivity setting = Flow.settingScreen(gateway);

        setting.searchButton.performClick();
        // While searching, the button reads Searching…, progress is shown and the window blocks
        // touches.
        assertEquals("Searching…", setting.searchButton.getText().toString());
        assertEquals(View.VISIBLE, setting.progressLayout.getVisibility());
        assertFalse(touchable(setting));
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("home office guest", items.getItem(0) + " " + items.getItem(1) + " " + items.getItem(2));
        // Once the dialog opens, the button label, progress and touch state are all restored.
        assertEquals("Search", setting.searchButton.getText().toString());
        assertEquals(View.INVISIBLE, setting.progressLayout.getVisibility());
        assertTrue(touchable(setting));
        // Picking item 1 copies "office" into the SSID field and closes the dialog.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("office", setting.ssidEdit.getText().toString());
        assertFalse(dialog.isShowing());

        // Cleared so the wait below matches the new dialog, not the one already shown.
        ShadowAlertDialog.reset();
        setting.searchButton.performClick();
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so the dismissal posted by the Cancel click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("office", setting.ssidEdit.getText().toString());
    }

    @Test
    public void fieldIconsToggleTheMaskClearTheSsidAndFocusTheServer() throws Exception {
        SettingActivity setting = Flow.settingScreen(gateway);
        Button toggle = setting.findViewById(R.id.password_toggle);
        // Caret placed at 3 to show that toggling the mask keeps the selection.
        setting.passwordEdit.setSelection(3);
        toggle.performClick();
        // A null transformation means plain text, so the button offers Hide.
        assertNull(setting.passwordEdit.getTransformationMethod());
        assertEquals("Hide", toggle.getText().toString());
        assertEquals(3, setting.passwordEdit.getSelectionEnd());
        toggle.performClick();
        assertEquals("Show", toggle.getText().toString());
        assertEquals(3, setting.passwordEdit.getSelectionEnd());

        Button clear = setting.findViewById(R.id.ssid_clear);
        // Visible from the start because the SSID was filled from the gateway before the watcher
        // was attached.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", setting.ssidEdit.getText().toString());
        // Clearing hides the button through the watcher, and typing shows it again.
        assertEquals(View.GONE, clear.getVisibility());
        setting.ssidEdit.setText("x");
        assertEquals(View.VISIBLE, clear.getVisibility());

        EditText server = setting.findViewById(R.id.server);
        setting.findViewById(R.id.server_icon).performClick();
        assertTrue(server.hasFocus());
        // The icon moves the caret to the end of the server text.
        assertEquals(server.length(), server.getSelectionStart());
    }
}
