/*
 * Drives the classic dashboard, DevicePanelActivity, against a ClassicScooter stub and checks what
 * it shows and where it leads: the status readings, the button set and saved image key for each
 * reported model, the error screen after repeated error frames, the firmware prompts from the
 * scooter's flag and from the online check, and the reconnect cycle that ends at the scan screen.
 * Each test opens the panel through ClassicPanel, changes the stub's registers or link, has the
 * stub send frames, and lets the panel run with ClassicPanel.idle before it asserts. Tests that
 * expect the app to exit call AppExit.trap() first, then catch the AppExit that the exit raises.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.greendrivenew.R;
import com.raltanex.AppExit;
import com.raltanex.activity.DeviceErrorActivity;
import com.raltanex.activity.DeviceFirmwareUpdateActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.DeviceScanActivity;
import com.raltanex.util.SharedPreferencesClass;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.ClassicScooter;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final ClassicScooter scooter = new ClassicScooter();

    @After
    public void close() {
        // Runs after every test, failed ones included, so each test starts with ClassicPanel
        // closed.
        ClassicPanel.close();
    }

    @Test
    public void showsTheScootersStatus() {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        assertEquals("80%", ClassicPanel.text(panel, R.id.tv_battery));
        assertEquals("18.0", ClassicPanel.text(panel, R.id.tv_speed));
        assertEquals("12.3", ClassicPanel.text(panel, R.id.tv_allways));
        assertEquals("2.5", ClassicPanel.text(panel, R.id.tv_nowways));
        assertEquals("25.3°C", ClassicPanel.text(panel, R.id.tv_temperature));
        scooter.set(ClassicScooter.TRIP, 0xA00A, 4);   // "0AA0": a start marker inside the frame
        scooter.sendStatus();
        ClassicPanel.idle(100);
        // 0xA00A is 40970, which reads 41.0 at one decimal. Seeing it shows that the frame with
        // the marker bytes inside was parsed whole.
        assertEquals("41.0", ClassicPanel.text(panel, R.id.tv_nowways));
    }

    @Test
    public void theVersionFrameLoadsTheButtonSetOfTheModel() {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        // The stub's initial model gives 8 buttons and stores the image key sbv.
        assertEquals(8, ClassicPanel.buttons(panel).size());
        assertEquals("sbv", new SharedPreferencesClass(panel).read_data("DeviceMainActivityImageView1"));
        // Each row holds the reported model, the expected button count and the expected image key.
        // An unknown name such as XYZ100 is expected to get 14 buttons and the ies key.
        String[][] models = {{"EVA100", "5", "eva"}, {"HUB100", "4", "hub"}, {"IES100", "8", "ies"}, {"XYZ100", "14", "ies"}};
        for (String[] m : models) {
            scooter.setText(ClassicScooter.MODEL, m[0]);
            scooter.sendInfo();
            ClassicPanel.idle(200);
            // The model name is the assertion message, so a failure names its row.
            assertEquals(m[0], Integer.parseInt(m[1]), ClassicPanel.buttons(panel).size());
            assertEquals(m[2], new SharedPreferencesClass(panel).read_data("DeviceMainActivityImageView1"));
        }
    }

    @Test
    public void anErrorCodeAfterFiveFramesOpensTheErrorScreen() {
        AppExit.trap();
        scooter.statusPeriodMs = 0;
        scooter.set(ClassicScooter.ERROR, 3, 1);
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        // Opening delivers the first error frame, so the loop sends frames 2 to 4. After four
        // frames the panel must still not have started anything.
        for (int i = 2; i <= 4; i++) scooter.sendStatus();
        ClassicPanel.idle(100);
        assertNull(shadowOf(panel).getNextStartedActivity());
        // The fifth frame must open the error screen and exit the panel.
        scooter.sendStatus();
        try {
            ClassicPanel.idle(100);
            fail("the app should exit");
        } catch (AppExit expected) {
        }
        Intent error = shadowOf(panel).getNextStartedActivity();
        // The code arrives as the two-digit string 03, which the error screen shows before its
        // text.
        assertEquals("03", error.getStringExtra("ErrorCode"));
        DeviceErrorActivity screen = Robolectric.buildActivity(DeviceErrorActivity.class, error).setup().get();
        assertEquals("03/" + panel.getString(R.string.error_3), ClassicPanel.text(screen, R.id.tv_errorCode));
    }

    @Test
    public void aFirmwareFlagOtherThanA1OffersTheUpdate() {
        // 0xA5 stands for any flag other than A1. At opening the panel answers it with the
        // update-failed caution dialog.
        scooter.set(ClassicScooter.FLAG, 0xA5, 1);
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(panel.getString(R.string.oad_update_fail_caution), shadowOf(dialog).getMessage().toString());
        // Confirming starts the firmware update screen and hands it the stub's hardware version
        // and serial number.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClassicPanel.idle(0);
        Intent update = shadowOf(panel).getNextStartedActivity();
        assertEquals(DeviceFirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("SBV100", update.getStringExtra("HardwareVersion"));
        assertEquals("SN0123456789", update.getStringExtra("SN"));
    }

    @Test
    public void theOnlineCheckOffersANewerFirmware() throws Exception {
        // The answer is written under a path shaped like the version-check request for SBV100, so
        // the stub server returns V1.0.3 for it.
        File answer = new File(folder.getRoot(), "firmware/index.php/get_firmware_lastversion=1&HardwareVersion=SBV100");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), "V1.0.3\n".getBytes());
        HttpServer server = UpdateServer.start(folder.getRoot());
        try {
            DevicePanelActivity panel = ClassicPanel.open(scooter);
            // Polls up to 250 times, 20 ms apart, for about 5 s, because the answer arrives
            // asynchronously. idle(0) lets it reach the main looper.
            for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(20);
                ClassicPanel.idle(0);
            }
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The message ends with the scooter's current version, V1.0.2, then the server's
            // V1.0.3. On failure the full text is printed.
            assertTrue(message, message.endsWith("V1.0.2-->V1.0.3"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reconnectsThenTimesOutBackToTheScan() throws Exception {
        AppExit.trap();
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        scooter.inRange = false;
        scooter.disconnect();
        ClassicPanel.idle(0);
        assertEquals(panel.getString(R.string.Disconnected), ClassicPanel.text(panel, R.id.deviceinfos_title));
        // The title ends with the try number, so bt 2 means several reconnect tries have run.
        ControlTest.await(() -> ClassicPanel.text(panel, R.id.deviceinfos_title).endsWith(" bt 2"));
        scooter.comeBack();
        // After comeBack the title returns to My_Device and the stub is notifying again, so the
        // link was rebuilt fully.
        ControlTest.await(() -> panel.getString(R.string.My_Device).equals(ClassicPanel.text(panel, R.id.deviceinfos_title)));
        assertTrue(scooter.notifying);

        scooter.inRange = false;   // the next outage counts its tries from 0 again
        scooter.disconnect();
        ControlTest.await(() -> ClassicPanel.text(panel, R.id.deviceinfos_title).contains(" bt "));
        assertTrue(ClassicPanel.text(panel, R.id.deviceinfos_title).endsWith(" bt 0"));
        AlertDialog dialog = null;
        // Waits up to 300 × 100 ms, 30 s of real time, for the timeout dialog. The message check
        // passes over any other dialog.
        for (int i = 0; i < 300 && dialog == null; i++) {
            Thread.sleep(100);
            ClassicPanel.idle(0);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && panel.getString(R.string.bluetooth_connect_timeout_tips)
                    .equals(shadowOf(latest).getMessage().toString())) dialog = latest;
        }
        // If no timeout dialog came, dialog is still null and the click fails the test.
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ClassicPanel.idle(0);
            fail("the app should exit");
        } catch (AppExit expected) {
        }
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }
}
