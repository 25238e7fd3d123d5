/*
 * Checks which adverts reach the list and how a row shows them, that a repeated advert updates its
 * row in place, and that the scan returns after the host stops it. A second test checks that a
 * swipe and a Bluetooth state broadcast both empty the lists until the next poll refills them.
 */
package com.crossinter.powergateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;

import standin.Gateway;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ScanListTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins a row's five text views with spaces so one assertion covers the whole row.
     */
    private static String shown(View row) {
        return text(row, R.id.name) + " " + text(row, R.id.version) + " " + text(row, R.id.address) + " "
                + text(row, R.id.mac) + " " + text(row, R.id.type);
    }

    @Test
    public void listShowsMatchingGatewaysAndUpdatesThemInPlace() throws Exception {
        MyService service = Launcher.host();
        ListActivity list = Flow.listScreen();
        ShadowBluetoothLeScanner scanner = shadowOf(service.bluetoothScanner);
        // Opening the list leaves exactly one scan running in the service.
        assertEquals(1, scanner.getActiveScans().size());
        Gateway first = new Gateway("1A:2B:3C:4D:5E:6F", "A1B2C3D4E5F6", 0x23, 18);
        first.advertise();
        // Type 7 is still listed but shown as "Other type", while 18 is shown as "Type 18".
        new Gateway("AA:BB:CC:DD:EE:01", "B00000000002", 0x10, 7).advertise();
        // Its type is 18, but the SHORT serial keeps this gateway out, so the list waits for 2
        // rows, not 3.
        new Gateway("AA:BB:CC:DD:EE:02", "SHORT", 0x10, 18).advertise();
        Flow.until(() -> list.devices.size() == 2);
        // The version byte 0x23 shows as V2.3 and 0x10 as V1.0, one hex digit each side of the
        // point. The mac column shows the same colon form as the address.
        assertEquals("A1B2C3D4E5F6 V2.3 1A:2B:3C:4D:5E:6F 1A:2B:3C:4D:5E:6F Type 18", shown(Flow.row(list, 0)));
        assertEquals("B00000000002 V1.0 AA:BB:CC:DD:EE:01 AA:BB:CC:DD:EE:01 Other type", shown(Flow.row(list, 1)));

        first.version = 0x24;
        // The gateway keeps advertising, so the changed version arrives with a later advert and
        // replaces row 0 rather than adding one.
        Flow.until(() -> list.devices.get(0).version == 0x24);
        assertEquals("V2.4", text(Flow.row(list, 0), R.id.version));
        assertEquals(2, list.devices.size());

        // The host drops the scan; the service's periodic restart brings it back.
        service.bluetoothScanner.stopScan(service.scanCallback);
        // The restart comes from the service's 10 s Timer, which runs on real time, so it fits
        // inside until's 15 s deadline.
        Flow.until(() -> scanner.getActiveScans().size() == 1);
    }

    @Test
    public void swipeAndBluetoothSwitchEmptyTheListUntilTheNextPoll() throws Exception {
        MyService service = Launcher.host();
        ListActivity list = Flow.listScreen();
        new Gateway("1A:2B:3C:4D:5E:6F", "A1B2C3D4E5F6", 0x23, 18).advertise();
        Flow.until(() -> list.devices.size() == 1);

        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe);
        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads it; calling
        // it mimics a user's pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turned on first so the test can see the refresh turn the spinner off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the screen's copy and the service's list are emptied, so a stale poll reply cannot
        // bring the old row back.
        assertTrue(list.devices.isEmpty() && service.devices.isEmpty());
        assertFalse(swipe.isRefreshing());
        // The gateway is still advertising, so the next poll refills the list.
        Flow.until(() -> list.devices.size() == 1);

        // Reaches ReceiverBridge, then onBroadcast, which runs the same refresh as the swipe.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.devices.isEmpty() && service.devices.isEmpty());
        Flow.until(() -> list.devices.size() == 1);
    }
}
