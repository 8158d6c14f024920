/*
 * A Robolectric test of the scan screen. Setting it up must turn Bluetooth on, and nothing is
 * listed until a STATE_ON broadcast. After that, only some of the advertising devices are listed,
 * and a pull to refresh adds one advertised later. Tapping a row opens the device panel with the
 * device's name, address and BleDevice as extras.
 */
package com.raltanex.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.data.BleDevice;
import com.greendrivenew.R;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.activity.DeviceScanActivity;
import com.raltanex.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import stubs.IoTScooter;

@RunWith(RobolectricTestRunner.class)
public class IoTScanTest {

    @Test
    public void bluetoothIsSwitchedOnThenNamedNearScootersAreListedAndATapOpensTheIoTPanel() {
        // Starting at 0 lets the last assertion show that the tap set it to 2.
        App.device_type = 0;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // The test never enabled the adapter, so the screen's setup must have.
        assertTrue(bt.isEnabled());
        IoTScooter scooter = new IoTScooter("D4:36:39:A0:00:41", "IoT-41");
        scooter.advertise(-60);
        // Of these four, only Classic-01 is expected in the list: the unnamed one, the one at -100
        // dBm and the one advertising 0x180D are left out, as the assertion after the broadcast
        // shows.
        IoTScooter.advertise("C8:00:00:00:00:01", "Classic-01", -70, 0xFFE0);
        IoTScooter.advertise("C8:00:00:00:00:02", null, -50, 0x1001);
        IoTScooter.advertise("C8:00:00:00:00:03", "Far", -100, 0x1001);
        IoTScooter.advertise("C8:00:00:00:00:04", "Heart", -40, 0x180D);
        RecyclerView list = scan.findViewById(R.id.lv_bleList);
        // Advertisements are already up, yet the list stays empty before Bluetooth reports
        // STATE_ON.
        assertEquals(0, names(list).size());

        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(Set.of("IoT-41", "Classic-01"), names(list));

        // Advertised after the first scan, so it appears only through the refresh.
        IoTScooter.advertise("D4:36:39:A0:00:55", "IoT-55", -80, 0x1001);
        // The listener is read from the layout's mListener field and called directly, as a pull
        // gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                scan.findViewById(R.id.srlRefresh), "mListener").onRefresh();
        assertEquals(Set.of("IoT-41", "Classic-01", "IoT-55"), names(list));

        // Only the IoT-41 row is checked and clicked; its address and strength texts must read the
        // MAC and -60.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!IoTRun.text(row.findViewById(R.id.tvName)).equals("IoT-41")) continue;
            assertEquals(scooter.mac + " -60", IoTRun.text(row.findViewById(R.id.tvAddress)) + " "
                    + IoTRun.text(row.findViewById(R.id.tvStrength)));
            row.performClick();
        }
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(DevicePanelNewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("IoT-41", open.getStringExtra("DEVICE_NAME"));
        assertEquals(scooter.mac, open.getStringExtra("DEVICE_ADDRESS"));
        // The parcelled BleDevice must carry the same MAC as the plain extra.
        assertEquals(scooter.mac, open.<BleDevice>getParcelableExtra("BleDevice").getMac());
        assertEquals(2, App.device_type);
    }

    private static Set<String> names(RecyclerView list) {
        // Idling 50 ms lets posted scan results reach the list before its rows are read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(IoTRun.text(row.findViewById(R.id.tvName)));
        }
        // The sorted set merges repeated names, so equal counts prove each row has a different
        // name.
        assertEquals("each once", names.size(), list.getChildCount());
        return names;
    }
}
