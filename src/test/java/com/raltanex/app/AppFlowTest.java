/*
 * Drives the app's screens under Robolectric as a user would: each test opens an activity, clicks
 * views, runs the main looper and then checks the text shown, the values stored in shared
 * preferences or the next activity started. Several tests set shared preferences or static fields
 * such as App.device_type before opening the screen that reads them, because activities read these
 * values while they are being created. The mileage test resets App.device_type in a finally block,
 * so a failed assertion does not leave it set for later tests.
 */
package com.raltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceDetailActivity;
import com.raltanex.activity.DeviceHorizontalActivity;
import com.raltanex.activity.DeviceMainActivity;
import com.raltanex.activity.DeviceRemoteActivity;
import com.raltanex.activity.DeviceScanActivity;
import com.raltanex.activity.DeviceThrottleBrakeActivity;
import com.raltanex.activity.MainActivity;
import com.raltanex.activity.SplashActivity;
import com.raltanex.activity.UserMainActivity;
import com.raltanex.activity.UserMainAppShareActivity;
import com.raltanex.activity.UserMainSetting;
import com.raltanex.activity.UserMainSettingKm;
import com.raltanex.activity.UserMainSettingLanguage;
import com.raltanex.util.LanguageUtils;
import com.raltanex.util.MyProgressDialog;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app's own screens (issue 7), each job started as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * setup() runs the activity through create, start, resume and visible, so views are laid out
     * and click listeners are set before the caller touches them.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Clicks the view, then drains the main looper so any work the click posted also runs before
     * reading the result. Each call takes one intent off the started-activity queue. If nothing
     * was started, getNextStartedActivity gives null and the chained call throws, which fails the
     * test.
     */
    private static String clickOpens(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void radioButtonsSwitchTheMainTabs() {
        MainActivity main = open(MainActivity.class);
        // tab_Mall is expected as the tab shown right after setup, before any radio button is
        // clicked.
        assertEquals("tab_Mall", main.getTabHost().getCurrentTabTag());
        main.findViewById(R.id.RadioButton_UserCenter).performClick();
        assertEquals("tab_UserCenter", main.getTabHost().getCurrentTabTag());
        main.findViewById(R.id.RadioButton_Mall).performClick();
        assertEquals("tab_Mall", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void deviceTabShowsTheKeptTypesAndOpensTheScan() {
        SharedPreferencesClass sp = new SharedPreferencesClass(RuntimeEnvironment.getApplication());
        // The kept types are written before the tab opens because the screen reads them while it
        // is created. Key suffixes 0 and 1 match the text views checked below, and slot 2 is left
        // unset on purpose.
        sp.wirte_data("DeviceMainActivityImageView0", "eva");
        sp.wirte_data("DeviceMainActivityImageView1", "hub");
        DeviceMainActivity tab = open(DeviceMainActivity.class);
        // The stored lower-case "eva" is expected back upper-case as "EVA".
        assertEquals("EVA", text(tab, R.id.DeviceMainActivityTextView0));
        assertEquals("HUB", text(tab, R.id.DeviceMainActivityTextView1));
        // A slot with no stored type shows the DeviceMainUnset string instead of a name.
        assertEquals(tab.getString(R.string.DeviceMainUnset), text(tab, R.id.DeviceMainActivityTextView2));
        assertEquals(DeviceScanActivity.class.getName(), clickOpens(tab, R.id.DeviceMainActivityImageView1));
    }

    @Test
    public void userTabAndSettingsOpenTheirScreens() {
        UserMainActivity user = open(UserMainActivity.class);
        assertEquals(UserMainSetting.class.getName(), clickOpens(user, R.id.LinearLayout_Setting));
        assertEquals(UserMainAppShareActivity.class.getName(), clickOpens(user, R.id.LinearLayout_Share));
        UserMainSetting setting = open(UserMainSetting.class);
        assertEquals(UserMainSettingLanguage.class.getName(), clickOpens(setting, R.id.LinearLayout_Language));
        assertEquals(UserMainSettingKm.class.getName(), clickOpens(setting, R.id.LinearLayout_km));
    }

    @Test
    public void milesAreKeptShownCheckedAndUsedByTheDetails() {
        UserMainSettingKm unit = open(UserMainSettingKm.class);
        unit.findViewById(R.id.RadioButtonMeiles).performClick();
        // The unit is stored under SpeedUnit with the spelling "Meiles", exactly as the assertion
        // compares it.
        assertEquals("Meiles", new SharedPreferencesClass(unit).read_data("SpeedUnit"));
        // A second, fresh instance of the screen must show the stored unit as checked, which
        // proves the choice survives beyond the screen that made it.
        assertTrue(((RadioButton) open(UserMainSettingKm.class).findViewById(R.id.RadioButtonMeiles)).isChecked());

        // App.device_type is static and outlives this test, so the finally block below puts it
        // back to 0.
        App.device_type = App.OLD_DEVICE;
        ActivityController<DeviceDetailActivity> details = Robolectric.buildActivity(DeviceDetailActivity.class).setup();
        try {
            // status frame: odometer 10000 m, max speed 10000 (36 km/h), the rest zero
            String frame = "AA1201F00104102700000200000400000000040000000002102701000200000100"
                    + "020000020000020000020000013200AC";
            // The frame is broadcast with the app's data-available action, and idling the main
            // looper lets the open details screen handle it before the assertions run.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                    .putExtra("com.example.bluetooth.le.EXTRA_DATA", frame));
            shadowOf(Looper.getMainLooper()).idle();
            // 10000 m is 10 km, and 10 / 1.609 gives about 6.21, shown as 6.2 Miles. Likewise 36
            // km/h / 1.609 gives about 22.37, shown as 22.4 MPH. String.format uses the default
            // locale, so the expected text does not hard-code a decimal separator.
            assertEquals(String.format("%.1fMiles", 6.2), text(details.get(), R.id.tv_nowways));
            assertEquals(String.format("%.1fMPH", 22.4), text(details.get(), R.id.tv_MaxSpeed));
        } finally {
            // This runs even after a failed assertion, ending the details screen and resetting the
            // static device type.
            details.pause().stop().destroy();
            App.device_type = 0;
        }
    }

    @Test
    public void choosingChineseRestartsThroughSplashInChinese() {
        UserMainSettingLanguage language = open(UserMainSettingLanguage.class);
        language.findViewById(R.id.RadioButtonChinese).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = null;
        // The loop drains every started intent and keeps the last one aimed at SplashActivity,
        // because other starts can come before it. If none matches, restart stays null and the
        // next line fails with a NullPointerException.
        for (Intent i; (i = shadowOf(language).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(SplashActivity.class.getName())) restart = i;
        }
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The splash screen is built from the restart intent, and the intent it starts next is
        // then used to build MainActivity. This follows the same path a real restart takes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The Chinese label is expected on the rebuilt main screen, which shows that the language
        // choice reached the new activity stack.
        assertEquals("我的", text(main, R.id.RadioButton_UserCenter));
        assertTrue(((RadioButton) open(UserMainSettingLanguage.class).findViewById(R.id.RadioButtonChinese)).isChecked());
    }

    @Test
    public void sharePageLoadsChineseUrlAndClosesTheDialogWhenFinished() {
        // Language type 2 is stored before the screen opens. The test expects it to select the
        // Chinese title and the CN page URL.
        LanguageUtils.putLanguageType(RuntimeEnvironment.getApplication(), 2);
        UserMainAppShareActivity share = open(UserMainAppShareActivity.class);
        assertEquals("分享", text(share, R.id.deviceinfos_title)); // the kept language holds from the start
        WebView web = share.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://app.vendor.example:8800/appshare/indexCN.php", url);
        assertTrue(Util.xh_pDialog.isShowing());
        // Robolectric's WebView loads nothing, so the test calls onPageFinished on the screen's
        // own WebViewClient by hand. That call should hide the shared static dialog
        // Util.xh_pDialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(Util.xh_pDialog.isShowing());
    }

    @Test
    public void progressTicksStopAfterAQuickSecondShowAndAfterBackOnAFixedDialog() throws InterruptedException {
        MyProgressDialog progress = new MyProgressDialog(open(UserMainAppShareActivity.class));
        progress.initDialog("loading..");
        // Show, dismiss, a 50 ms pause and a second show and dismiss cover the quick second show
        // named in the test.
        progress.dismiss();
        Thread.sleep(50);
        progress.initDialog("loading..");
        progress.dismiss();
        assertFalse(ticksGoOn(progress));

        // The dialog is made non-cancelable and given back-key handling before it is shown. The
        // BACK key is then sent to the latest dialog directly.
        progress.isCanCeable(false);
        progress.GetKeyBack();
        progress.initDialog("loading..");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(progress.isShowing());
        assertFalse(ticksGoOn(progress));
    }

    /** Waits out every tick thread's sleep, clears the ticks sent so far and sees if another comes. */
    private static boolean ticksGoOn(MyProgressDialog progress) throws InterruptedException {
        // 700 ms, then a drain of the main looper, then another 400 ms: only a tick posted after
        // the drain is left in the queue. The private field handler is read by reflection, and a
        // pending message with what = 0 counts as ticks still going on.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(400);
        return ReflectionHelpers.<Handler>getField(progress, "handler").hasMessages(0);
    }

    @Test
    public void bareScreensShowTheirTitleAndGoBack() {
        // The screens and titles arrays are matched by index, so they must keep the same length
        // and order.
        Class<?>[] screens = {DeviceHorizontalActivity.class, DeviceThrottleBrakeActivity.class, DeviceRemoteActivity.class};
        int[] titles = {R.string.PanelHorizontal, R.string.PanelThrottleBrakeAlignment, R.string.PanelRemote};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class));
            assertEquals(screen.getString(titles[i]), text(screen, R.id.deviceinfos_title));
            // Clicking the back view must finish the screen. isFinishing is checked because the
            // activity is not destroyed at that point.
            screen.findViewById(R.id.deviceinfos_back).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
