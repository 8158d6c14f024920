/*
 * Robolectric tests of the classic dashboard's buttons against a ClassicScooter, with the panel
 * opened through ClassicPanel the way a user would open it. Each test taps buttons found by their
 * label, advances the main looper so the scooter's replies and the app's delays run, and then
 * checks the scooter's registers and the hex frames it received. @After closes every opened panel
 * so its timers stop. The cases cover the light toggle, the mode dialog, dialogs that open before
 * any status arrives, the find buzzer, and the screens the other buttons start, including the
 * firmware screen's version extras and the settings screen chosen by model.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceColorActivity;
import com.raltanex.activity.DeviceFirmwareUpdateActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.DeviceRemoteActivity;
import com.raltanex.activity.DeviceSettingActivity;
import com.raltanex.activity.DeviceSettingHubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.ClassicScooter;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    /**
     * A new scooter for each test, since JUnit creates a fresh instance for every test method.
     */
    private final ClassicScooter scooter = new ClassicScooter();

    @After
    public void close() {
        // Ends the panels' timers so they do not carry into later tests.
        ClassicPanel.close();
    }

    @Test
    public void lightButtonFollowsTheScooterAndWritesItsFrame() {
        // The light register is 0x64 before opening, so the button's checked state must come from
        // the scooter's own value.
        scooter.setText(ClassicScooter.MODEL, "EVA100");
        scooter.set(ClassicScooter.LIGHT, 0x64, 1);
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        // The frame 010D0100 is among those the panel sends while opening.
        assertTrue(scooter.received.contains("010D0100"));
        assertTrue(ClassicPanel.button(panel, R.string.PanelLight).isChecked());

        // With the register cleared, a click sends the frame that ends in 64, and the register
        // reads 0x64 again.
        scooter.set(ClassicScooter.LIGHT, 0, 1);
        ClassicPanel.button(panel, R.string.PanelLight).performClick();
        assertEquals("020D0164", scooter.received.get(scooter.received.size() - 1));
        assertEquals(0x64, scooter.get(ClassicScooter.LIGHT));
    }

    @Test
    public void modeDialogWritesTheChoiceAndShowsTheScootersMode() {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicPanel.button(panel, R.string.PanelMode).performClick();
        // Gives the dialog 100 ms of looper time to appear after the click.
        ClassicPanel.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title starts with the current mode as two hex digits, 00 at first.
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("00 "));
        // Choosing the second item and confirming writes mode 1.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClassicPanel.idle(0);
        assertEquals(1, scooter.get(ClassicScooter.MODE));

        // A second of looper time lets a status with the new mode arrive, so the reopened dialog's
        // title starts with 01.
        ClassicPanel.idle(1000);
        ClassicPanel.button(panel, R.string.PanelMode).performClick();
        ClassicPanel.idle(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("01 "));
    }

    @Test
    public void modeAndSpeedDialogsOpenBeforeTheFirstStatus() {
        scooter.registers.remove(ClassicScooter.MODE);   // so no status frame fits the dashboard
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        // Both dialogs must still open while no status has been received.
        for (int label : new int[]{R.string.PanelMode, R.string.PanelSpeed}) {
            ClassicPanel.button(panel, label).performClick();
            ClassicPanel.idle(100);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    @Test
    public void buzzerAndTheScreensTheButtonsOpen() {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicPanel.button(panel, R.string.PanelFind).performClick();
        // Find sends the short frame 0316 as the last frame received.
        assertEquals("0316", scooter.received.get(scooter.received.size() - 1));
        assertEquals(DeviceColorActivity.class.getName(), opened(panel, R.string.PanelColor).getComponent().getClassName());
        assertEquals(DeviceRemoteActivity.class.getName(), opened(panel, R.string.PanelRemote).getComponent().getClassName());
        assertEquals(DeviceSettingActivity.class.getName(), opened(panel, R.string.PanelSetting).getComponent().getClassName());
        Intent firmware = opened(panel, R.string.PanelFirmware);
        assertEquals(DeviceFirmwareUpdateActivity.class.getName(), firmware.getComponent().getClassName());
        // The firmware screen receives the model, software version and serial number the scooter
        // reported.
        assertEquals(Arrays.asList("SBV100", "V1.0.2", "SN0123456789"), Arrays.asList(firmware.getStringExtra("HardwareVersion"),
                firmware.getStringExtra("SoftwareVersion"), firmware.getStringExtra("SN")));

        // After the model changes and the info is sent again, Settings opens the hub settings
        // screen, and the Settings button is not left checked.
        scooter.setText(ClassicScooter.MODEL, "HUB100");
        scooter.sendInfo();
        ClassicPanel.idle(100);
        assertEquals(DeviceSettingHubActivity.class.getName(), opened(panel, R.string.PanelSetting).getComponent().getClassName());
        assertFalse(ClassicPanel.button(panel, R.string.PanelSetting).isChecked());
    }

    /**
     * Clicks the labelled button, lets 100 ms of the app's delays run, and returns the next
     * activity the panel started, or null if there is none.
     */
    private static Intent opened(DevicePanelActivity panel, int label) {
        ClassicPanel.button(panel, label).performClick();
        ClassicPanel.idle(100);
        return shadowOf(panel).getNextStartedActivity();
    }
}
