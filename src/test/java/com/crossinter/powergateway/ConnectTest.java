/*
 * Drives the connect path end to end: tap a row, connect to the Gateway test object, read its
 * settings and open SettingActivity. A second test makes the Gateway fail and checks that the list
 * recovers. Both tests check screen state both during and after the connect attempt.
 */
package com.crossinter.powergateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.gateway.ble.ConfigData;
import standin.Gateway;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The app sets FLAG_NOT_TOUCHABLE while busy; a clear flag means the window takes touches
     * again.
     */
    private static boolean touchable(ListActivity list) {
        return (list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void rowTapConnectsReadsAndOpensTheSettings() throws Exception {
        // Runs before any screen is built; the second test keeps its return value as the service
        // to inspect.
        Launcher.host();
        Gateway gateway = new Gateway("1A:2B:3C:4D:5E:6F", "A1B2C3D4E5F6", 0x23, 18,
                "a-home-network-over-17", "secret", "mqtt.local", "1883", "2");
        ListActivity list = Flow.connect(gateway);
        // Checked right after the tap: progress shown, touches blocked, serial recorded and
        // polling stopped while the connect runs.
        assertEquals(View.VISIBLE, list.progressLayout.getVisibility());
        assertFalse(touchable(list));
        assertEquals("A1B2C3D4E5F6", list.selectedSerial);
        assertFalse(list.handler.hasCallbacks(list.scanTask));

        // The list finishes only once the settings are read and the next screen has been started.
        Flow.until(list::isFinishing);
        assertEquals("Connected to the gateway", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(list).peekNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("A1B2C3D4E5F6", intent.getStringExtra("Serial"));
        ConfigData config = (ConfigData) intent.getSerializableExtra("Config");
        // Parts are fixed-size frames, 40 bytes for part1 and 20 for part5, whatever the length of
        // the text inside.
        assertEquals(40, config.part1.length);
        assertEquals(20, config.part5.length);
    }

    @Test
    public void wrongHandshakeOrLostLinkFailsAndResumesScanning() throws Exception {
        // Path 0 answers the handshake wrongly, path 1 drops the link; each pass starts a fresh
        // host and screens.
        for (int path = 0; path < 2; path++) {
            MyService service = Launcher.host();
            Gateway gateway = new Gateway("1A:2B:3C:4D:5E:6F", "A1B2C3D4E5F6", 0x23, 18,
                    "home", "secret", "mqtt.local", "1883", "2");
            gateway.wrongHandshake = path == 0;
            gateway.hangUp = path == 1;
            ListActivity list = Flow.connect(gateway);
            // Scanning is already off before any failure shows.
            assertFalse(service.scanning);
            Flow.until(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
            // Idles once more so UI steps posted alongside the toast have run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.INVISIBLE, list.progressLayout.getVisibility());
            assertTrue(touchable(list));
            assertNull(list.selectedSerial);
            // Recovery restarts both the service's scan and the screen's poll, and disconnectGatt
            // has released gatt.
            assertTrue(service.scanning && list.handler.hasCallbacks(list.scanTask));
            assertNull(service.gatt);
            assertFalse(list.isFinishing());
            // Without the reset, the next pass's wait would match the previous pass's toast at
            // once.
            ShadowToast.reset();
        }
    }
}
