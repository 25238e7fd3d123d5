/*
 * Robolectric tests of the app's start, each beginning with Launcher.host, which grants the three
 * Bluetooth permissions, enables the adapter and binds MyService, before Flow.mainScreen returns
 * the MainActivity. The assertions read what the screen requested, which messenger reached the
 * service, and the log lines captured by ShadowLog. The last test drives a MessageHandler
 * directly, with no service or screen.
 */
package com.crossinter.powergateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Message;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.gateway.ble.MessageHandler;
import lock.LockHolder;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Keeps only the message text of each entry for the tag, so containsAll and isEmpty compare
     * plain strings.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void startAsksPermissionsRegistersAndStopsTheService() {
        MyService service = Launcher.host();
        MainActivity main = Flow.mainScreen();
        assertEquals("Start", ((Button) main.findViewById(R.id.start)).getText().toString());
        // assertArrayEquals compares by position, so all three permissions must arrive in one
        // request in exactly this order.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(main.messenger, service.clientMessenger);
        // containsAll ignores order and extra lines, so only the presence of both messages is
        // checked.
        assertTrue(log("MyService").containsAll(List.of("MSG_WHAT_ACTIVITY", "MSG_WHAT_VOID")));
    }

    @Test
    public void startButtonOpensTheList() throws Exception {
        Launcher.host();
        MainActivity main = Flow.mainScreen();
        main.findViewById(R.id.start).performClick();
        // The main screen must finish itself when the button starts the next screen.
        assertTrue(main.isFinishing());
        assertTrue(Launcher.next(main) instanceof ListActivity);
    }

    @Test
    public void withoutScanPermissionTheServiceAnswersNothing() {
        MyService service = Launcher.host();
        // This runs after host(), which granted all three permissions, so only BLUETOOTH_SCAN is
        // withdrawn before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Flow.mainScreen();
        // A null messenger shows that no registration reached the service.
        assertNull(service.clientMessenger);
        assertTrue(log("MainActivity").isEmpty());
    }

    @Test
    public void lockHolderFlavorHandsMessageZeroToItsCallback() {
        LockHolder holder = new LockHolder();
        List<Object> received = new ArrayList<>();
        holder.callback = message -> received.add(message.obj);
        MessageHandler handler = new MessageHandler(3, holder);
        // Message.obtain with what 0 and obj "result" has no target; handleMessage is called
        // directly, must report true, and must pass obj to the callback.
        assertTrue(handler.handleMessage(Message.obtain(null, 0, "result")));
        assertEquals(List.of("result"), received);
        // A message with what 1 must be reported as unhandled.
        assertFalse(handler.handleMessage(Message.obtain(null, 1, "other")));
    }
}
