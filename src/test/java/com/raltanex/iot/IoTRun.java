package com.raltanex.iot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.app.App;
import com.raltanex.bluetooth.IoTBluetooth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.IoTScooter;

/** Steps the IoT runs share: the scooter in range, the dashboard connected to it, waiting. */
final class IoTRun {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Bluetooth on, the app's IoT state as at a fresh start, and the scooter in range. */
    static IoTScooter scooter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DevicePanelNewActivity.iotProtocol = new IoTBluetooth();
        IoTBluetooth.sn_number = null;
        IoTBluetooth.bms_soc = IoTBluetooth.ecu_temp = 0;
        App.product_id = App.iot_hardversion = App.iot_firmwareversion = App.ecu_hardversion = App.ecu_firmwareversion = 0;
        return new IoTScooter("D4:36:39:A0:00:41", "IoT-41");
    }

    /** The dashboard opened for a device as the scan list does; waits until the scooter's whole report came. */
    static ActivityController<DevicePanelNewActivity> panel(String mac, String name, IoTScooter s) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DevicePanelNewActivity.class)
                .putExtra("DEVICE_NAME", name).putExtra("DEVICE_ADDRESS", mac);
        ActivityController<DevicePanelNewActivity> c = start(DevicePanelNewActivity.class, open);
        if (s != null) until(() -> App.product_id == s.product && IoTBluetooth.bms_soc == s.battery);
        return c;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent open) {
        ActivityController<T> c = Robolectric.buildActivity(screen, open).setup();
        started.add(c);
        return c;
    }

    /** Destroys the screens a run started, so that no timer of theirs outlives it. */
    static void end() {
        for (ActivityController<?> c : started) {
            try {
                c.destroy();
            } catch (RuntimeException alreadyDestroyed) {
                // the panel's timeout dialog destroys it itself
            }
        }
        started.clear();
    }

    /** Runs the main looper alongside real time (the app's java.util.Timer ticks) until done. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
