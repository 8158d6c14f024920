/*
 * Robolectric tests of the device panel screen. One test runs it against the stub scooter: it
 * checks the state shown, a ride-mode change written back to the scooter, the details screen and
 * the back key. The other opens the panel on an address nothing answers and drives its timer until
 * the timeout dialog leads to the scan screen. IoTRun supplies the scooter and the screens, and
 * the @After method destroys what a run started.
 */
package com.raltanex.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceDetailActivity;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.activity.DeviceScanActivity;
import com.raltanex.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.IoTScooter;

@RunWith(RobolectricTestRunner.class)
public class IoTPanelTest {

    @After
    public void end() {
        // Destroying every started controller stops a panel's timer from firing into the next
        // test.
        IoTRun.end();
    }

    @Test
    public void panelShowsTheScootersStateAndSendsTheChosenModeIntoItsRideMode() {
        // Resets the static IoT state and turns Bluetooth on, so values left by an earlier test
        // cannot satisfy the waits below.
        IoTScooter scooter = IoTRun.scooter();
        // panel() returns only once the app's product id and battery match the scooter's.
        DevicePanelNewActivity panel = IoTRun.panel(scooter.mac, scooter.name, scooter).get();
        // until() polls with real sleeps and idles the main looper, failing after 10 s.
        IoTRun.until(() -> IoTRun.text(panel.findViewById(R.id.tv_battery)).equals("76%"));
        // Read without a further wait, so these must be on screen by the time the battery text is.
        assertEquals("31.0", IoTRun.text(panel.findViewById(R.id.tv_temperature)));
        assertEquals("IoT-41", IoTRun.text(panel.findViewById(R.id.deviceinfos_title)));

        panel.findViewById(R.id.radiobutton2).performClick(); // mode
        // Idling 100 ms lets the mode dialog show before it is fetched.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(2); // sports
        // The choice takes effect only on the positive button; idling then lets the write reach
        // the scooter.
        modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Bits 0x30 of byte 0 read 0x20, byte 3 stays 25 and bits 0xC0 of byte 4 stay 0x80, so
        // only the mode bits changed.
        assertEquals("sports, limit and NFC kept", "20 25 80", String.format("%02x %d %02x",
                scooter.rideMode[0] & 0x30, scooter.rideMode[3], scooter.rideMode[4] & 0xC0));
        // Byte 3 is the data length, 8 for ride-mode bytes; reduce keeps the last such frame,
        // whose bytes 12 to 15 follow the 8 data bytes.
        byte[] write = scooter.frames.stream().filter(f -> f[3] == 8).reduce((a, b) -> b).get();
        assertArrayEquals("with the token it got", scooter.token, Arrays.copyOfRange(write, 12, 16));

        panel.findViewById(R.id.deviceinfos_set).performClick();
        Intent details = shadowOf(panel).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("IoT-41 2.5 3.4", details.getStringExtra("DEVICE_NAME") + " "
                + details.getStringExtra("SoftwareVersion") + " " + details.getStringExtra("HardwareVersion"));

        // Only ACTION_DOWN is sent; that alone must start MainActivity and finish the panel.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void noScooterAnsweringEndsInTheTimeoutDialogThatLeadsBackToTheScan() {
        // The returned scooter is dropped and the panel targets another address, so nothing
        // answers.
        IoTRun.scooter();
        // Null skips panel()'s wait, which would never end here.
        DevicePanelNewActivity panel = IoTRun.panel("D4:36:39:A0:00:99", "Gone", null).get();
        // the panel's 500 ms timer, 75 s of it delivered at once
        Handler timer = ReflectionHelpers.getField(panel, "handler");
        // dispatchMessage runs each tick synchronously on the test thread; the loop stops at the
        // first dialog, and the cap of 200 bounds it if none comes.
        for (int tick = 0; tick < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; tick++) {
            timer.dispatchMessage(Message.obtain(timer, 1));
        }
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(panel.getString(R.string.bluetooth_connect_timeout_tips), shadowOf(timeout).getMessage());
        timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.isFinishing());
    }
}
