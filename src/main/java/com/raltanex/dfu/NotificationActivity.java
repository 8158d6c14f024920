package com.raltanex.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltanex.activity.DeviceFirmwareUpdateNewActivity;
import com.raltanex.activity.SplashActivity;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As task root there are no app screens behind this one, so a back stack of
        // SplashActivity with DeviceFirmwareUpdateNewActivity on top is built, carrying the extras. Otherwise it just
        // finishes and uncovers the screen already open.
        if (isTaskRoot()) {
            final Intent parentIntent = new Intent(this, SplashActivity.class);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Intent startAppIntent = new Intent(this, DeviceFirmwareUpdateNewActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null)
                startAppIntent.putExtras(getIntent().getExtras()); // copy intent extras from previous intent
            startActivities(new Intent[] { parentIntent, startAppIntent });
        }
        finish();
    }
}
