/*
 * A Robolectric test of the settings screen opened from the device panel against the stub scooter.
 * With the NFC bits of ride-mode byte 4 clear, the NFC row is hidden. Once the scooter reports
 * NFC, the row shows checked and a miles unit stored in preferences is written into the ride mode.
 * A speed-limit drag and an NFC uncheck are then written back too. open() taps the panel's
 * settings button and keeps the started intent in opened, so the result can be handed back.
 */
package com.raltanex.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.greendrivenew.R;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.activity.DeviceSettingNewActivity;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.IoTScooter;

@RunWith(RobolectricTestRunner.class)
public class IoTSettingsTest {

    @After
    public void end() {
        IoTRun.end();
    }

    @Test
    public void settingsShowNfcOnlyWhenReportedAndWriteNfcSpeedLimitAndUnitIntoTheRideMode() {
        IoTScooter scooter = IoTRun.scooter();
        // Set before panel(), so the first report the panel reads has NFC off.
        scooter.rideMode[4] = 0; // no NFC
        ActivityController<DevicePanelNewActivity> panel = IoTRun.panel(scooter.mac, scooter.name, scooter);
        ActivityController<DeviceSettingNewActivity> settings = open(panel);
        assertEquals(View.GONE, settings.get().findViewById(R.id.relative_nfc).getVisibility());
        settings.get().findViewById(R.id.deviceinfos_back).performClick();
        // The settings result is handed to the panel by hand, under the intent that opened it,
        // before the panel resumes.
        settings.pause().stop().destroy();
        shadowOf(panel.get()).receiveResult(opened, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        panel.resume();

        // Only the scooter changes; the wait lasts until the panel decodes 0x80 as nfc_enable 2.
        scooter.rideMode[4] = (byte) 0x80; // NFC on
        IoTRun.until(() -> DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable == 2);
        // Stored before settings opens, so the screen reads it on start.
        new SharedPreferencesClass(panel.get()).wirte_data("SpeedUnit", "Meiles");
        DeviceSettingNewActivity shown = open(panel).get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.relative_nfc).getVisibility());
        CheckBox nfc = shown.findViewById(R.id.checkBox_NFC);
        assertTrue(nfc.isChecked());
        ShadowLooper.idleMainLooper();
        // Bit 0 of byte 5 set means opening the screen wrote the miles unit.
        assertEquals("miles", 1, scooter.rideMode[5] & 1);

        SeekBar limit = shown.findViewById(R.id.seekbar_speed_limit);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(limit).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress stand for a user's drag.
        drag.onStartTrackingTouch(limit);
        limit.setProgress(35);
        drag.onStopTrackingTouch(limit);
        nfc.performClick();
        ShadowLooper.idleMainLooper();
        // Limit 35 lands in byte 3, NFC off makes bits 0xC0 of byte 4 read 0x40, and the miles bit
        // stays 1.
        assertEquals("limit 35, NFC off, miles", "35 40 1", String.format("%d %02x %d",
                scooter.rideMode[3], scooter.rideMode[4] & 0xC0, scooter.rideMode[5] & 1));
    }

    /** The dashboard's setting button, as a user taps it. */
    private Intent opened;

    private ActivityController<DeviceSettingNewActivity> open(ActivityController<DevicePanelNewActivity> panel) {
        panel.get().findViewById(R.id.radiobutton5).performClick();
        // Idling lets the tap start settings; pausing the panel mirrors it being covered, and
        // IoTRun.start records the controller for end().
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        opened = shadowOf(panel.get()).getNextStartedActivity();
        panel.pause();
        return IoTRun.start(DeviceSettingNewActivity.class, opened);
    }
}
