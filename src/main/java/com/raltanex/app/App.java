/*
 * Sets up process-wide services when the application starts: the utility library, the FastBle
 * manager with a ten-second scan rule, a hook that sets the locale for each activity, and on
 * Android 8.0 and later the notification channels for DFU and for connected devices. Its public
 * static fields are one shared store of connection, GPS, network and version state that any class
 * in the process reads and writes. They start at zero, false or empty in each new process and are
 * not persisted.
 */
package com.raltanex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.greendrivenew.R;
import com.raltanex.util.LanguageUtils;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class App  extends Application {
    public static boolean canSetTopic=false;
    public static boolean adminPermission=false;
    public static boolean ble_connect_flag=false;
    public static int test_mode=0;
    public static int satelite_num=0;
    public static int gps_valid=0;
    public static double latitude=0;
    public static double lontitude=0;
    public static boolean check_gps_peroid=false;
    public static int roaming=0;
    public static int rssi=0;
    public static int mnc=0;
    public static int mcc=0;
    public static int device_type=0;
    public static int iotTestState =0;
    public static long iotTestTime =0;
    public static int iotStateCode =0;
    public static int ecuStateCode=0;
    public static int batStateCode =0;
    public static int product_id=0;
    public static int iot_hardversion=0;
    public static int iot_firmwareversion=0;
    public static int ecu_hardversion=0;
    public static int ecu_firmwareversion=0;
    public static String ble_mac="";
    public static String iot_imei="";
    public static final int OLD_DEVICE =1;
    public static final int IOT_DEVICE =2;
    public Vibrator mVibrator;
    public static final String URL_BASE ="http://firmware.example:8800/firmware/";
    public static final String CONNECTED_DEVICE_CHANNEL = "connected_device_channel";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first because later helpers reach the application through Utils.getApp(), including
        // the string lookups in AppCMD.
        Utils.init(this);
        initBleManager();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each new activity gets the saved language as it is created, so every screen
                // follows the stored choice even if the process locale differs.
                LanguageUtils.setLocale(activity, LanguageUtils.getLanguageType(activity));
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // Channels API is only available on Android 8.0+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required for the Nordic DFU library.
            DfuServiceInitiator.createDfuNotificationChannel(this);

            // Create 'Connected devices' channel.
            final NotificationChannel channel = new NotificationChannel(CONNECTED_DEVICE_CHANNEL,
                    getString(R.string.channel_connected_devices_title), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_connected_devices_description));
            // LOW importance posts without sound, no launcher badge is shown, and the full content
            // stays visible on the lock screen.
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists adds no second channel, so running this
            // on every launch keeps a single one.
            manager.createNotificationChannel(channel);
        }

    }

    private void initBleManager() {
        BleManager.getInstance().init(this);
        // The timeout is in milliseconds, so each scan started through BleManager stops after 10
        // seconds unless it is stopped earlier.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

}
