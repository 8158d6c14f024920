package com.raltanex.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.greendrivenew.R;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.DeviceScanActivity;
import com.raltanex.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.ClassicScooter;

/** Opens the classic dashboard as a user does: scan, tap the stand-in scooter; the panel connects. */
public class ClassicPanel {

    public static DevicePanelActivity open(ClassicScooter scooter) {
        scooter.install();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = scan.findViewById(R.id.lv_bleList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();
        while (shadowOf(scan).getNextStartedActivity() != null) ; // the scan's permission requests
        // Robolectric starts no service for bindService: the host plays the OS here.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(scan, BluetoothLeService.class), service.onBind(null));
        ActivityController<DevicePanelActivity> panel = Robolectric.buildActivity(DevicePanelActivity.class, intent).setup();
        opened.add(panel);
        idle(1000);
        return panel.get();
    }

    private static final List<ActivityController<DevicePanelActivity>> opened = new ArrayList<>();

    /** Call in @After: ends the panels, whose java.util.Timer threads would run on. */
    public static void close() {
        try {
            for (ActivityController<DevicePanelActivity> panel : opened) panel.pause().stop().destroy();
        } finally {
            opened.clear();
        }
    }

    /** Runs the main looper for ms of its clock (the scooter's frames, the app's delays). */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The dashboard buttons shown, in grid order. */
    public static List<RadioButton> buttons(Activity panel) {
        List<RadioButton> shown = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            RadioButton b = panel.findViewById(panel.getResources().getIdentifier("radiobutton" + i, "id", panel.getPackageName()));
            if (b.getVisibility() == View.VISIBLE) shown.add(b);
        }
        return shown;
    }

    /** The shown button with this label. */
    public static RadioButton button(Activity panel, int label) {
        for (RadioButton b : buttons(panel))
            if (b.getText().toString().equals(panel.getString(label))) return b;
        throw new AssertionError("no button " + panel.getString(label));
    }
}
