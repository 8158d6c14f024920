/*
 * Checks the classic details screen, DeviceDetailActivity, reached from the panel's info button.
 * It covers the readings the screen formats from polled registers, and how the saved speed unit
 * and battery capacity change units and range. @Before loads the stub's registers, the open helper
 * clicks through and waits for the first reply, and each test compares the shown texts.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceDetailActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ClassicScooter;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private final ClassicScooter scooter = new ClassicScooter();

    @After
    public void end() {
        ControlTest.close();
    }

    @Before
    public void readings() {
        scooter.statusPeriodMs = 0;
        scooter.set(0x27, 3725, 4);   // total run time, s
        scooter.set(0x28, 90, 4);     // this ride, s
        scooter.set(0x29, 7000, 2);   // top speed, mm/s
        scooter.set(0x2B, 2, 1);      // battery state
        scooter.set(0x2A, 281, 2);    // battery temperature, 0.1 degC
        scooter.set(0x20, 0, 2);
        scooter.set(ClassicScooter.BATTERY, 50, 1);
    }

    /** The panel's info button opens the details, which poll until the reply is shown. */
    private DeviceDetailActivity open() throws InterruptedException {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        panel.findViewById(R.id.deviceinfos_set).performClick();
        DeviceDetailActivity details = ControlTest.launch(DeviceDetailActivity.class);
        // The voltage field fills only once a status reply has been shown, so waiting on it keeps
        // the assertions after the poll.
        ControlTest.await(() -> ClassicPanel.text(details, R.id.tv_Voltage).length() > 0);
        return details;
    }

    @Test
    public void showsTheReadingsOfThePolledStatus() throws Exception {
        DeviceDetailActivity d = open();
        assertEquals("SN0123456789", ClassicPanel.text(d, R.id.sn));
        assertEquals("SBV100", ClassicPanel.text(d, R.id.hardware_version));
        assertEquals("36.5V", ClassicPanel.text(d, R.id.tv_Voltage));
        assertEquals("5.2A", ClassicPanel.text(d, R.id.tv_Electric_current));
        // 36.5 V times 5.2 A gives the 189.8 W shown.
        assertEquals("189.8W", ClassicPanel.text(d, R.id.tv_Current_Power));
        assertEquals("18.0Km/h", ClassicPanel.text(d, R.id.tv_speed));
        // 7000 mm/s is 7 m/s, and times 3.6 that is 25.2 km/h.
        assertEquals("25.2Km/h", ClassicPanel.text(d, R.id.tv_MaxSpeed));
        assertEquals("2.5Km", ClassicPanel.text(d, R.id.tv_nowways));
        assertEquals("25.3°C", ClassicPanel.text(d, R.id.tv_temperature));
        assertEquals("28.1°C", ClassicPanel.text(d, R.id.tv_battery_temperature));
        // 3725 s is 3600 + 120 + 5, so it shows as 1 h 2 m 5 s. The 90 s below shows as 0 h 1 m 30
        // s.
        assertEquals("1 h 2 m 5 s", ClassicPanel.text(d, R.id.tv_runtime));
        assertEquals("0 h 1 m 30 s", ClassicPanel.text(d, R.id.tv_CurrentRuntime));
        assertEquals("02", ClassicPanel.text(d, R.id.tv_battery_state));
        assertEquals("0", ClassicPanel.text(d, R.id.tv_ErrorCode));
        assertEquals("50%", ClassicPanel.text(d, R.id.tv_battery));
        assertEquals("4.4AH", ClassicPanel.text(d, R.id.tv_Battery_Capacity));
        assertEquals("10.0Km", ClassicPanel.text(d, R.id.tv_Residual_mileage));
    }

    @Test
    public void milesAndThe58AhBatteryChangeUnitsAndRange() throws Exception {
        // The preferences are written before the panel opens, so the screen starts with miles and
        // the 5.8 Ah battery.
        SharedPreferencesClass sp = new SharedPreferencesClass(RuntimeEnvironment.getApplication());
        sp.wirte_data("SpeedUnit", "Meiles");
        sp.wirte_data("batteryCapacity", "5.8");
        scooter.set(0x28, 0xA10A, 4);   // its bytes 0A A1 read "0AA1": a start marker inside the frame
        DeviceDetailActivity d = open();
        // 0xA10A is 41226 s. Taking away 11 h, which is 39600 s, leaves 1626 s, and that is 27 m 6
        // s.
        assertEquals("11 h 27 m 6 s", ClassicPanel.text(d, R.id.tv_CurrentRuntime));
        // 2.5 km is about 1.55 miles, shown as 1.6. In the same way 18.0 km/h becomes 11.2 MPH.
        assertEquals("1.6Miles", ClassicPanel.text(d, R.id.tv_nowways));
        assertEquals("11.2MPH", ClassicPanel.text(d, R.id.tv_speed));
        assertEquals("5.8AH", ClassicPanel.text(d, R.id.tv_Battery_Capacity));
        assertEquals("9.3Meiles", ClassicPanel.text(d, R.id.tv_Residual_mileage));
    }
}
