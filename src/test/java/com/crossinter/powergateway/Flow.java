/*
 * Test helpers that open the screens like a user and wait for asynchronous results. until mixes
 * looper time with real time, because the main looper is paused under Robolectric while GATT work
 * and the service's Timer run on real threads. Each step builds on the one before, from main
 * screen to list to tapped row to settings screen.
 */
package com.crossinter.powergateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Gateway;
import standin.Launcher;

// Walks the screens as a user does; the service's GATT steps run on their own timers meanwhile.
final class Flow {
    /**
     * Gives up after 15 s of wall time. Each round moves the paused main looper 100 ms ahead, so
     * delayed posts such as the one-second poll fire, then sleeps 20 ms so other threads can
     * progress.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static MainActivity mainScreen() {
        // setup() takes the activity through create, start and resume, so the binding is
        // requested; the idle lets the connection callback run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ListActivity listScreen() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.start).performClick();
        // Launcher.next receives the activity that the start click launched.
        ListActivity list = (ListActivity) Launcher.next(main);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static View row(ListActivity list, int position) throws InterruptedException {
        RecyclerView recycler = list.findViewById(R.id.list);
        // Rows exist only after a poll reply has filled the adapter and the list has laid out.
        until(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    // Puts the gateway in the air, waits for its row and taps it.
    static ListActivity connect(Gateway gateway) throws Exception {
        ListActivity list = listScreen();
        gateway.advertise();
        // Waits for the one-second poll to bring the advertised gateway into the screen's list.
        until(() -> list.devices.size() == 1);
        row(list, 0).performClick();
        // Runs what the tap posted, so callers see the connecting state at once.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static SettingActivity settingScreen(Gateway gateway) throws Exception {
        ListActivity list = connect(gateway);
        // Waits for the list to finish, which it does after starting the settings screen.
        until(list::isFinishing);
        SettingActivity setting = (SettingActivity) Launcher.next(list);
        shadowOf(Looper.getMainLooper()).idle();
        return setting;
    }
}
