/*
 * Checks the classic settings screens reached from the panel's setting button:
 * DeviceSettingActivity and, for a HUB100 model, DeviceSettingHubActivity. Each test loads the
 * stub's registers, waits for the screen to show the polled values, then changes controls and
 * reads back what the stub received.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.greendrivenew.R;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.DeviceSettingActivity;
import com.raltanex.activity.DeviceSettingHubActivity;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ClassicScooter;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final ClassicScooter scooter = new ClassicScooter();

    /** The panel's setting button opens the settings screen of the model. */
    private <T extends Activity> T open(Class<T> screen) {
        scooter.statusPeriodMs = 0;
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicPanel.button(panel, R.string.PanelSetting).performClick();
        ClassicPanel.idle(100);
        return ControlTest.launch(screen);
    }

    @After
    public void end() {
        ControlTest.close();
    }

    /** A drag of the slider to the value, as the finger does it. */
    private static void drag(SeekBar bar, int progress) {
        // Start tracking, setProgress and stop tracking are called in this order, so code that
        // acts on the stop sees the new progress, as in a real drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void settingsRestoreFromThePollAndWriteTheirFrames() throws Exception {
        // Pairs of register and one-byte value, loaded before the screen opens.
        int[][] state = {{0x37, 20}, {0x14, 1}, {0x15, 50}, {0x0B, 1}, {0x0C, 50}, {0x17, 0},
                {0x38, 1}, {0x39, 0}, {0x3A, 1}, {0x3B, 0}};
        for (int[] r : state) scooter.set(r[0], r[1], 1);
        DeviceSettingActivity settings = open(DeviceSettingActivity.class);
        // Waiting for the label to read 20 keeps the checks after the first poll has reached the
        // screen.
        ControlTest.await(() -> ClassicPanel.text(settings, R.id.tv_speed_limit).equals("20"));
        CheckBox buzzer = settings.findViewById(R.id.checkBox_Lock_Buzzer);
        CheckBox alarm = settings.findViewById(R.id.checkBox_Back_overspeed_alarm);
        assertEquals(20, ((SeekBar) settings.findViewById(R.id.seekbar_speed_limit)).getProgress());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBox_Automatic_shutdown)).isChecked());
        assertFalse(buzzer.isChecked());
        assertTrue(alarm.isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBox_Turn_off_brake_light)).isChecked());

        // The buzzer starts unchecked with 0x39 at 0, and a click must write 1 to that register.
        buzzer.performClick();
        assertEquals(1, scooter.get(0x39));
        drag(settings.findViewById(R.id.seekbar_speed_limit), 25);
        assertEquals(25, scooter.get(0x37));
        ((Spinner) settings.findViewById(R.id.spinner_batteryCapacity)).setSelection(1);
        ClassicPanel.idle(100);
        assertEquals("5.8", new SharedPreferencesClass(settings).read_data("batteryCapacity"));

        // Changing the register after the screen opened, then seeing the box clear, shows that the
        // screen keeps polling.
        scooter.set(0x3A, 0, 1);
        ControlTest.await(() -> !alarm.isChecked());
    }

    @Test
    public void hubSettingsReadAndWriteTheBalancePoint() throws Exception {
        scooter.setText(ClassicScooter.MODEL, "HUB100");
        scooter.set(ClassicScooter.BALANCE, -12, 1);
        DeviceSettingHubActivity hub = open(DeviceSettingHubActivity.class);
        ControlTest.await(() -> ClassicPanel.text(hub, R.id.tv_Balance_point).equals("-12"));
        SeekBar balance = hub.findViewById(R.id.seekbar_Balance_point);
        // The slider is offset by 50: −12 sits at progress 38, and the drag to 60 writes 60 − 50 =
        // 10.
        assertEquals(38, balance.getProgress());
        drag(balance, 60);
        assertEquals(10, scooter.get(ClassicScooter.BALANCE));
    }
}
