package com.raltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.raltanex.activity.DeviceMainActivity;
import com.raltanex.activity.MainActivity;
import com.raltanex.activity.SplashActivity;
import com.raltanex.activity.UserMainActivity;
import com.raltanex.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher entry of the manifest, as Android starts the app. */
    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return main.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    @Test
    public void launcherLeadsToMainWithBothTabs() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent launch = launcherIntent();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabHost tabs = main.getTabHost();
        assertEquals(DeviceMainActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("tab_Mall"))
                .getContentAsIntent().getComponent().getClassName());
        assertEquals(UserMainActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("tab_UserCenter"))
                .getContentAsIntent().getComponent().getClassName());
    }
}
