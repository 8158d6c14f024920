/*
 * Opens the lights screen, DeviceColorActivity, from the panel. It checks that the lamp-mode
 * picker and the colour wheel each send a frame to the stub scooter, and that the mode frame is
 * also logged.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceColorActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.util.LogToFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ClassicScooter;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    @After
    public void close() {
        ClassicPanel.close();
    }

    @Test
    public void lampModeAndColourWheelSendTheirFrames() {
        ClassicScooter scooter = new ClassicScooter();
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicPanel.button(panel, R.string.PanelColor).performClick();
        ClassicPanel.idle(100);
        DeviceColorActivity lights = Robolectric.buildActivity(DeviceColorActivity.class,
                shadowOf(panel).getNextStartedActivity()).setup().get();

        NumberPicker picker = lights.findViewById(R.id.number_pick);
        picker.getChildAt(0).performClick(); // the picker's "+" button (this theme's picker has no wheel)
        assertEquals(7, picker.getValue());
        // The last received frame carries the picked value 07, and the log holds the same bytes
        // spaced out.
        assertEquals("020A020700", scooter.received.get(scooter.received.size() - 1));
        assertTrue(LogToFile.readToFile().contains("02  0A  02  07 00"));

        View wheel = lights.findViewById(R.id.cpv);
        // A touch 10 px right of the wheel's centre picks red, RGB565 F800, which travels low byte
        // first as 00 F8.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f + 10, wheel.getHeight() / 2f, 0));
        assertEquals("02090200F8", scooter.received.get(scooter.received.size() - 1));
        assertEquals(0xF800, scooter.get(ClassicScooter.COLOR));
        // pure blue (RGB565 001F) still fills the frame's two bytes
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f - 100, wheel.getHeight() / 2f - 173.205f, 0));
        // The second touch lies 200 px from the centre, since 100² + 173.205² = 40000, up and to
        // the left. Blue 001F likewise goes low byte first, as 1F 00.
        assertEquals("0209021F00", scooter.received.get(scooter.received.size() - 1));
        assertEquals(0x001F, scooter.get(ClassicScooter.COLOR));
    }
}
