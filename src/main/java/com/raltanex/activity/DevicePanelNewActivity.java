/*
 * Shows a live dashboard for one Bluetooth LE vehicle and sends control commands to it. onCreate
 * takes the device address from the launching Intent, starts a FastBle connection and a 500 ms
 * timer whose ticks reach the main-thread handler. On each tick the handler retries the
 * connection, requests a token, or, once iotProtocol reports get_token_success, refreshes the
 * gauges and polls vehicle data. A successful connect searches the GATT services for UUIDs
 * containing "1001", "1003" and "1002" and stores them in static fields. It also routes
 * notifications through MyBleNotifyCallback into iotProtocol and rebuilds the button grid. The
 * static address and UUID fields are shared with the static iot_send_data writer.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.pelvivo.view.BatteryView;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DevicePanelNewActivity  extends Activity {
    private static final String TAG = "RaltaNex";
    private int PanelRunTimes=0;
    /**
     * Three bar gauges fed at the end of panel_update: speed as a percentage of the 30-unit dial
     * range, temperature, and battery state of charge.
     */
    private BatteryView progress_battery,progress_speedView,progress_temperature;
    /**
     * imageView is the dial needle that panel_update rotates; it also carries the tap-history
     * listener set in onCreate.
     */
    private ImageView imageView,imageViewBack;
    /**
     * SpeedUnit is read once from preferences in onCreate, and the value "Meiles" switches every
     * displayed distance and speed to miles. timer drives the 500 ms poll and is replaced by each
     * startTimer call. mDevicePanelActivity is the static reference that getDevicePanNewActivity
     * returns.
     */
    private  String SpeedUnit;private Timer timer;private static DevicePanelNewActivity mDevicePanelActivity=null;
    /**
     * Count of named buttons from the last LoadButtonList call. Slots at or past this index are
     * hidden by showAllButton, and since it starts at 0, every slot stays hidden until the first
     * successful connect.
     */
    private int ButtonListSize;
    /**
     * Kept static so that iot_send_data, which has no instance, can rebuild the BleDevice from it.
     */
    public static String mDeviceAddress;
    public static String mDeviceName;
    /**
     * Ids of the sixteen button slots. LoadButtonList gives the first ButtonListSize slots a named
     * function and labels the rest by their index.
     */
    Integer[] ary_radiobutton_id = { R.id.radiobutton1, R.id.radiobutton2, R.id.radiobutton3, R.id.radiobutton4,R.id.radiobutton5,
            R.id.radiobutton6,R.id.radiobutton7,R.id.radiobutton8,R.id.radiobutton9,
            R.id.radiobutton10,R.id.radiobutton11,R.id.radiobutton12,R.id.radiobutton13,R.id.radiobutton14,R.id.radiobutton15,R.id.radiobutton16
    };
    /**
     * Assigned only when the settings icon is tapped, then passed to the detail and
     * firmware-update screens; they stay null if that icon was never tapped.
     */
    protected String HardwareVersion=null;protected String SoftwareVersion=null;protected String SN=null;

    /**
     * Speed shown on the previous tick, in display units; it is the start angle of the next needle
     * animation.
     */
    private double beforeSpeed=0.0;
    /**
     * Shared protocol parser; it holds the token flag, serial number, speed, distances, battery
     * and temperature that the handler and panel_update read.
     */
    public static IoTBluetooth iotProtocol=new IoTBluetooth();
    /**
     * Counters of timer ticks spent waiting for the link and for the token; onConnectSuccess
     * resets both, so each new connection gets the full timeout again.
     */
    private int ConnectedTimes=0;private int ConnectedTimesHW=0; //蓝牙连接次数
    /**
     * Set true only in onConnectSuccess and false on failure or disconnect; the handler branches
     * on it every tick.
     */
    public boolean btConnected=false;
    private boolean connectCanSend=false;
    protected String stringReceiveBuffer="";
    private String HexString_Select_05Speed="";
    private String HexString_Select_08Mode="";
    /**
     * Returns the instance most recently created, or null before any onCreate has run.
     */
    public static DevicePanelNewActivity getDevicePanNewActivity() {
        return mDevicePanelActivity;
    }
    /**
     * Filled by substring search in onConnectSuccess and reused by notify in onActivityResult and
     * by iot_send_data.
     */
    public static String uuidService,uuidCharacteristicWrite,uuidCharacteristicRead;
    /**
     * Wraps the device at mDeviceAddress; the timer's reconnects, the passive-disconnect reconnect
     * and onActivityResult all reuse this one object.
     */
    public static BleDevice currentBleDevice;

    /**
     * Receives FastBle notification events for the read characteristic and hands incoming bytes to
     * iotProtocol.
     */
    public class MyBleNotifyCallback extends BleNotifyCallback {
        private String log="";
        boolean isLogData;
        /**
         * Enabling notifications triggers the token request at once, so that the reply can arrive
         * through onCharacteristicChanged.
         */
        @Override
        public void onNotifySuccess() {
            // 打开通知操作成功
            IoTBluetooth.sendCMDToDevice(AppCMD.tokenCMDBean);


        }
        /**
         * Failure is ignored here; get_token_success stays false, so the timer keeps resending the
         * token command.
         */
        @Override
        public void onNotifyFailure(BleException exception) {

        }
        @Override
        public void onCharacteristicChanged(byte[] originData) {
            // Resets the inactivity counter. The handler raises it by one per tick while the token
            // is valid and clears the token once it passes 5, that is after six ticks (about 3 s)
            // with no notification.
            normal_time_out=0;
            // Raw bytes go to the parser, which updates the fields that the handler and
            // panel_update read on later ticks.
            iotProtocol.dataUnsolveProcess(originData);
        }
    }
    //结束当前Activity
    public void SystemExit()        		{
        finish();
   }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_panel);
        // Runs before any AppCMD command bean is sent by the notify callback or the timer.
        AppCMD.init();
        // Clearing the flag forces a fresh token exchange for this screen's connection.
        IoTBluetooth.get_token_success=false;

        mDevicePanelActivity=this;
        SharedPreferencesClass spcActivity = new SharedPreferencesClass(DevicePanelNewActivity.this);
        SpeedUnit = spcActivity.read_data("SpeedUnit");

        // Only the exact text "Meiles" (ignoring case) selects miles. It sets the protocol's miles
        // flag and the unit labels, and any other stored value selects the other branch.
        if (SpeedUnit.equalsIgnoreCase("Meiles" )) {
            iotProtocol.scooterPara.miles_enable = true;
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Meiles)");
            ((TextView) findViewById(R.id.tv_UnitNowways)).setText("(Meiles)");
        } else {
            iotProtocol.scooterPara.miles_enable = false;
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("");
            ((TextView) findViewById(R.id.tv_UnitNowways)).setText("");
        }
        // Keeps the display awake while the dashboard is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("DEVICE_NAME");
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); //初始化蓝牙适配器
        // getRemoteDevice throws IllegalArgumentException when the address is not a valid
        // Bluetooth address.
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(mDeviceAddress);
        // The wrapper carries zero RSSI and no scan record, because the device was not scanned on
        // this screen.
        currentBleDevice = new BleDevice(remoteDevice,0,null, 0);
        // The connection starts before the views below are looked up, and its callbacks may arrive
        // later on another thread.
        connectDevice(currentBleDevice);
        updateConnectionState(getResources().getString(R.string.Connecting));
        // All slots stay hidden until onConnectSuccess shows them.
        showAllButton( false);

        progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
        progress_temperature = (BatteryView) findViewById(R.id.progress_temperature);
        progress_battery = (BatteryView) findViewById(R.id.progress_battery);
        imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
        imageViewBack = (ImageView) findViewById(R.id.deviceinfos_back);

        // The settings icon opens the detail screen. The version strings are built at click time
        // from the App fields as "hard.firmware" for the ECU and the IoT module.
        findViewById(R.id.deviceinfos_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DevicePanelNewActivity.this,
                        DeviceDetailActivity.class);
                SN=iotProtocol.sn_number;HardwareVersion=""+App.ecu_hardversion+"."+App.ecu_firmwareversion;
                SoftwareVersion=""+App.iot_hardversion+"."+App.iot_firmwareversion;
                intent.putExtra("DEVICE_NAME",mDeviceName);
                intent.putExtra("DEVICE_ADDRESS",mDeviceAddress);
                // Sends the link state as the text "TRUE" or "FALSE".
                intent.putExtra("Connect_Status",String.valueOf(connectCanSend).toUpperCase());
                intent.putExtra("SoftwareVersion",SoftwareVersion);intent.putExtra("HardwareVersion",HardwareVersion);
                intent.putExtra("",SN);

                startActivity(intent);

            }
        });
        /** 记录最近几次点击的时间 */
        imageView.setOnClickListener(new View.OnClickListener() {
            // Keeps the uptime of the last four taps, oldest first; each tap shifts the array left
            // by one and stores the new time in the last slot.
            long[] mHints = new long[4];// 初始全部为0
            @Override
            public void onClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                final long nowTime = SystemClock.uptimeMillis();
                // After four taps, firstHint is the time of the tap three taps before the current
                // one.
                final long firstHint = mHints[0];


            }
        });

        // The back arrow opens MainActivity and then finishes this screen, which also disconnects
        // the device.
        findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent=new Intent(DevicePanelNewActivity.this,MainActivity.class);
                    startActivity(intent);
                SystemExit();
            }
        });

        new Handler();

        // Starts polling; onResume cancels this timer and starts a new one.
        startTimer();

    }

    /**
     * Runs when the settings screen (request 1) or the firmware screen (request 2) returns,
     * whatever the result code. It re-enables notifications on the stored UUIDs, and on success
     * the token request is sent again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        BleManager.getInstance().
                notify(currentBleDevice,
                        uuidService,
                        uuidCharacteristicRead,
                        new MyBleNotifyCallback());


    }

    /**
     * The first tick comes after 1000 ms, then one every 500 ms. The TimerTask runs on the timer's
     * own thread, so it only posts a message and leaves all view work to the handler on the main
     * thread.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message() ;
                // what 1 is the only code the handler acts on.
                message.what = 1 ;
                handler.sendMessage(message);
            }       }, 1000, 500);
    }
    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity.
     * Every tick steps a small state machine: not connected, connected without a token, or
     * connected with a token.
     */
    Handler handler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
            {

                if (btConnected==false) {
                    Log.d(TAG, "定时器查询到" + "   ：btConnected=="+String.valueOf(btConnected));
                    showAllButton( false);
                    // Reconnects only when the counter is a multiple of five (ticks 1, 6, 11 and
                    // so on), about every 2.5 s. The label shows the counter before it is
                    // incremented.
                    if (ConnectedTimes%5==0) {
                        connectDevice(currentBleDevice);
                    }
                    updateConnectionState(getResources().getString(R.string.Connecting)  + ""+Integer.toString(ConnectedTimes++));
                    Log.d(TAG, "Connect "+mDeviceAddress);
                    // The limit is 150 ticks. The 150th tick arrives at 1 s + 149 × 0.5 s, about
                    // 75 s after start.
                    if (ConnectedTimes>=30*5){
                        show_bluetooth_error_tips();
                    }
                }else{  //蓝牙已经连接，取得TOKEN后开始跟车辆控制器通信
                    if (connectCanSend){
                        if (iotProtocol.get_token_success){ //TOKEN获取成功了，跟车辆控制器通信
                            updateConnectionState(mDeviceName);
                            panel_update();
                            // Polling starts only once the serial number is known.
                            // check_ridemode_cont counts 1 to 10 and sends vehicleInfo1 on those
                            // ticks; on the 11th it resets to 0 and sends the ride-mode query
                            // instead, so the query goes out about every 5.5 s.
                            if (iotProtocol.sn_number!=null){
                                check_ridemode_cont=check_ridemode_cont+1;
                                if  (check_ridemode_cont>10){
                                    check_ridemode_cont=0;
                                    // Byte 3 of the shared ride-mode array is changed in place.
                                    // The mode and speed dialogs set it to 0x08 for their writes,
                                    // so the periodic query must set 0x00 again each time.
                                    AppCMD.rideModeCMDBean.getCmd()[3]=0x00;
                                    IoTBluetooth.sendCMDToDevice(AppCMD.rideModeCMDBean);
                                }else {
                                    IoTBluetooth.sendCMDToDevice(AppCMD.vehicleInfo1CMDBean);
                                }
                            }
                            //长时间未收到数据则重新获取TOKEN
                            normal_time_out=normal_time_out+1;
                            if (normal_time_out>5){
                                // Clearing the token moves the next tick into the token-request
                                // branch.
                                iotProtocol.get_token_success=false;
                            }
                        } else {//TOKEN还没有获取成功
                            // The token command is repeated every tick until the parser sets
                            // get_token_success.
                            IoTBluetooth.sendCMDToDevice(AppCMD.tokenCMDBean);
                            updateConnectionState(getResources().getString(R.string.Connecting)  + ""+Integer.toString(ConnectedTimesHW++));
                            // The limit is 100 ticks, about 50 s of token requests without
                            // success.
                            if (ConnectedTimesHW>=20*5){
                                show_bluetooth_error_tips();
                            }
                        }
                    }else{

                        updateConnectionState(getResources().getString(R.string.Connecting) + "");


                    }
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Ticks since the last notification; reset in onCharacteristicChanged.
     */
    private int normal_time_out=0;
    /**
     * Tick counter that spaces out ride-mode queries among vehicleInfo1 polls.
     */
    private int check_ridemode_cont=0;
    /********* 选择监听************/
    private void LoadButtonList() {

        List<String> AllReadyButtonList = Arrays.asList("light",
                "throttle_brake_alignment", "mode", "speed",
                "color", "cruising", "horizontal_alignment", "human_push",
                "lock", "professional_player", "remote_control",
                "setting","buzzer","firmware_update");


        // The order sets the slot position: slot i gets ButtonList.get(i), so these seven names
        // fill slots 0 to 6, and slots 7 to 15 are labelled "7" to "15".
        List<String> ButtonList = Arrays.asList("light",
                 "mode",  "buzzer",  "speed",
                "setting",  "lock", "firmware_update");

        update_device_main_ativity("");

        ButtonListSize=ButtonList.size();
        // Guards against more names than the sixteen slots; with seven names it passes.
        if (ButtonListSize>ary_radiobutton_id.length) {
            Util.showTips(DevicePanelNewActivity.this,
                    "");
            return;
        }

        // Visits all sixteen slots and records each one in buttonMap under its name or index. The
        // method runs on every successful connect, so listeners are replaced and map entries are
        // overwritten under the same keys.
        for (int i = 0; i < ary_radiobutton_id.length; i++) {
            final RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
            String strButtonIndex;
            if (i<ButtonListSize){
                strButtonIndex=ButtonList.get(i);
            }else{
                strButtonIndex=String.valueOf(i);
            }
            buttonMap.put(strButtonIndex,radioButton);
            // Light toggles a local is_on flag, updates the checked state and sends the light_on
            // or light_off command.
            if (strButtonIndex == "light") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_light);
                radioButton.setText(getResources().getString(R.string.PanelLight));
                // delay blocks whichever thread is running LoadButtonList for 100 ms before the
                // listener is attached.
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    // Starts false in every new listener, so the toggle state resets on reconnect
                    // and is not read back from the vehicle.
                    private boolean is_on;
                    @Override
                    public void onClick(View v) {
                        if (is_on==true) {
                            is_on=false;radioButton.setChecked(false);
                            // The command carries its localized label, a key and an empty payload.
                            IoTBluetooth.sendCMDToDevice(new CMDBean(getString(R.string.Light_OFF),"light_off",new byte[]{}));
                        }else{
                            is_on=true;radioButton.setChecked(true);
                            IoTBluetooth.sendCMDToDevice(new CMDBean(getString(R.string.Light_ON),"light_on",new byte[]{}));
                        }
                    }
                });
            } else if (strButtonIndex == "color") {
                // Opens DeviceColorActivity 100 ms after the tap and unchecks the button.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_color);
                radioButton.setText(getResources().getString(R.string.PanelColor));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Handler mhandler=new Handler();
                            mhandler.postDelayed(new Runnable(){
                                public void run() {
                                    Intent intent=new Intent(DevicePanelNewActivity.this,
                                            DeviceColorActivity.class);
                                    startActivity(intent);
                                    radioButton.setChecked(false);
                                }}, 100);
                        } catch (Exception e) {
                            Util.showTips(DevicePanelNewActivity.this,"Exception = " + e.getMessage());
                        }

                    }
                });
            } else if (strButtonIndex=="cruising") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_cruising);
                radioButton.setText(getResources().getString(R.string.PanelCruising));
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean push_on;
                    @Override
                    public void onClick(View v) {
                        if (push_on==true) {
                            push_on=false;radioButton.setChecked(false);
                        }else{
                            push_on=true;radioButton.setChecked(true);
                        }
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                            }}, 400);

                    }
                });
            } else if (strButtonIndex=="mode") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_mode);
                radioButton.setText(getResources().getString(R.string.PanelMode));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            // Held by this Runnable, so the choice made in the list lasts only for
                            // this one dialog.
                            private int select_index=0;
                            public void run() {
                                select_index=iotProtocol.scooterPara.ride_mode;

                                radioButton.setChecked(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(DevicePanelNewActivity.this);


                                builder.setTitle( getResources().getString(R.string.Please_select));

                                final String[] items = new String[]{ getResources().getString(R.string.economic),
                                        getResources().getString(R.string.comfortable),
                                        getResources().getString(R.string.sports)
                                };

                                builder.setSingleChoiceItems(items, select_index, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        select_index=which;
                                    }
                                });

                                builder.setPositiveButton( getResources().getString(R.string.OK), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // OK stores the choice and rebuilds ridecmdbyte through
                                        // UpdateRidemodeBean. Its first 8 bytes are copied into
                                        // bytes 4 to 11 of the shared ride-mode array, with byte 3
                                        // set to 0x08, and the raw bytes are sent. Cancel leaves
                                        // every value unchanged.
                                        iotProtocol.scooterPara.ride_mode=select_index;
                                        iotProtocol.scooterPara.UpdateRidemodeBean();
                                        byte[] rideCmd =AppCMD.rideModeCMDBean.getCmd();
                                        rideCmd[3]=0x08;
                                        // arraycopy throws IndexOutOfBoundsException unless
                                        // ridecmdbyte has at least 8 bytes and rideCmd at least
                                        // 12.
                                        System.arraycopy(iotProtocol.scooterPara.ridecmdbyte, 0, rideCmd, 4, 8);
                                        IoTBluetooth.sendCMDToDevice(rideCmd,"");
                                    }});
                                builder.setNegativeButton( getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();


                                    }});
                                builder.show();

                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="speed") {
                // Speed opens an off/on dialog for three_gear_enable, with index 0 meaning off and
                // 1 meaning on. It uses the same ride-mode write path as the mode dialog.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_speed);
                radioButton.setText(getResources().getString(R.string.PanelSpeed));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            private int select_index=0;
                            public void run() {
                                if (iotProtocol.scooterPara.three_gear_enable==true) {
                                    select_index=1;
                                }else {
                                    select_index=0;
                                }
                                radioButton.setChecked(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(DevicePanelNewActivity.this);


                                builder.setTitle( getResources().getString(R.string.sports)+" "+getResources().getString(R.string.Please_select));

                                final String[] items = new String[]{ getResources().getString(R.string.turn_off),getResources().getString(R.string.turn_on)};

                                builder.setSingleChoiceItems(items, select_index, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        select_index=which;
                                    }
                                });

                                builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Any choice other than index 0 enables the third gear.
                                        if (select_index==0) iotProtocol.scooterPara.three_gear_enable=false;else iotProtocol.scooterPara.three_gear_enable=true;
                                        iotProtocol.scooterPara.UpdateRidemodeBean();
                                        byte[] rideCmd =AppCMD.rideModeCMDBean.getCmd();
                                        rideCmd[3]=0x08;
                                        System.arraycopy(iotProtocol.scooterPara.ridecmdbyte, 0, rideCmd, 4, 8);
                                        IoTBluetooth.sendCMDToDevice(rideCmd,"");
                                    }});
                                builder.setNegativeButton( getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }});
                                builder.show();

                            }}, 100);

                    }
                });
            } else  if (strButtonIndex=="gps") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_gps);
                radioButton.setText("GPS");
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {radioButton.setChecked(false);}}, 100);

                    }
                });
            }else if (strButtonIndex=="horizontal_alignment") {

                // Opens DeviceHorizontalActivity 100 ms after the tap and unchecks the button.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.PanelHorizontal));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                Intent intent=new Intent(DevicePanelNewActivity.this,
                                        DeviceHorizontalActivity.class);
                                startActivity(intent);
                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="throttle_brake_alignment") {

                // Opens DeviceThrottleBrakeActivity 100 ms after the tap and unchecks the button.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.PanelThrottleBrakeAlignment));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                Intent intent=new Intent(DevicePanelNewActivity.this,
                                        DeviceThrottleBrakeActivity.class);
                                startActivity(intent);
                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="human_push") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_human_push);
                radioButton.setText(getResources().getString(R.string.PanelPush));
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;
                    @Override
                    public void onClick(View v) {
                        if (is_on==true) {
                            is_on=false;
                            radioButton.setChecked(false);
                        }else{
                            is_on=true;
                            radioButton.setChecked(true);
                        }
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                            }}, 400);

                    }
                });
            } else if (strButtonIndex=="lock") {
                // Lock alternates between lock_on and lock_off based on a local flag that starts
                // false, so the first tap after a reconnect always sends lock_on.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_lock);
                radioButton.setText(getResources().getString(R.string.PanelLock));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;
                    @Override
                    public void onClick(View v) {
                        if (is_on==true) {
                            is_on=false;
                            radioButton.setChecked(false);
                            IoTBluetooth.sendCMDToDevice(new CMDBean(getString(R.string.Lock_off),"lock_off",new byte[]{}));
                        }else{
                            is_on=true;
                            radioButton.setChecked(true);
                            IoTBluetooth.sendCMDToDevice(new CMDBean(getString(R.string.Lock_on),"lock_on",new byte[]{}));
                        }


                    }
                });
            } else if (strButtonIndex=="professional_player") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_professional_player);
                radioButton.setText(getResources().getString(R.string.PanelProPlayer));
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;
                    @Override
                    public void onClick(View v) {
                        if (is_on==true) {
                            is_on=false;radioButton.setChecked(false);

                        }else{
                            is_on=true;radioButton.setChecked(true);

                        }
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                            }}, 400);

                    }
                });
            } else if (strButtonIndex=="remote_control") {
                // Opens DeviceRemoteActivity 100 ms after the tap and unchecks the button.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_remote_control);
                radioButton.setText(getResources().getString(R.string.PanelRemote));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                Intent intent=new Intent(DevicePanelNewActivity.this,
                                        DeviceRemoteActivity.class);
                                startActivity(intent);
                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="setting") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_setting);
                radioButton.setText(getResources().getString(R.string.PanelSetting));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                Intent intent=new Intent(DevicePanelNewActivity.this,
                                        DeviceSettingNewActivity.class);
                                // Request code 1 makes onActivityResult re-enable notifications
                                // when this screen returns.
                                startActivityForResult(intent, 1); //1为该请求码
                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="firmware_update") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_firmware_update);
                radioButton.setText(getResources().getString(R.string.PanelFirmware));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                // Passes the version strings and serial, which stay null unless
                                // the settings icon was tapped earlier. Request code 2 leads back
                                // to the same notification re-enable in onActivityResult.
                                Intent intent=new Intent(DevicePanelNewActivity.this,
                                        DeviceFirmwareUpdateNewActivity.class);
                                intent.putExtra("HardwareVersion",HardwareVersion);
                                intent.putExtra("SoftwareVersion",SoftwareVersion);
                                intent.putExtra("", SN);
                                intent.putExtra("Activity","DevicePanelNewActivity");
                                startActivityForResult(intent,2);
                                radioButton.setChecked(false);

                            }}, 100);

                    }
                });
            } else if (strButtonIndex=="buzzer") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_buzzer);
                radioButton.setText(getResources().getString(R.string.PanelFind));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Find sends alarm_on on every tap; there is no matching off command, and
                        // the button unchecks after 100 ms.
                        IoTBluetooth.sendCMDToDevice(new CMDBean(getString(R.string.Alarm_on),"alarm_on",new byte[]{}));
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {
                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            } else {
                // Index-named slots get the undefined drawable and their index as text;
                // showAllButton hides them.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_undefined);
                radioButton.setText(strButtonIndex);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler mhandler=new Handler();
                        mhandler.postDelayed(new Runnable(){
                            public void run() {

                                radioButton.setChecked(false);
                            }}, 100);

                    }
                });
            }

        }
    }
    public void  show_bluetooth_error_tips(){
        // onDestroy cancels and clears the timer, so the handler gets no further ticks that could
        // repeat this tip.
        onDestroy();
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle(getResources().getString(R.string.Notice));
        normalDialog.setMessage( getResources().getString( R.string.bluetooth_connect_timeout_tips));
        normalDialog.setPositiveButton(getResources().getString( R.string.OK),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK returns to the scan screen and finishes this one, which disconnects all
                // devices.
                Intent intent=new Intent(DevicePanelNewActivity.this,DeviceScanActivity.class);
                startActivity(intent);
                DevicePanelNewActivity.this.SystemExit();

            }
        });
        normalDialog.show();


    }

    /**
     * Starts a FastBle connection; the callbacks set the flags that the timer reads on its next
     * tick.
     */
    public  void connectDevice(BleDevice bleDevice){
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Clearing the flags keeps the timer on its reconnect path.
                App.ble_connect_flag=false;btConnected=false;connectCanSend=false;
            }
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                ConnectedTimes=0;ConnectedTimesHW=0;btConnected=true;App.ble_connect_flag=true;connectCanSend=true;
                // The buttons are built and shown before the UUID search, so they appear even if
                // the search below fails.
                LoadButtonList();
                showAllButton( true);

                List<BluetoothGattService> serviceList = gatt.getServices();
                // With an empty or null service list, notifications are never enabled for this
                // connection.
                if (serviceList!= null && serviceList.size() > 0) {
                    UUID uuid_ser = null,uuid_chara_read=null,uuid_chara_write =null;
                    for (BluetoothGattService service : serviceList) {
                        // Matching is by substring of the UUID text. If several services contain
                        // "1001", the last one wins, and the same rule applies to the
                        // characteristics.
                        if (service.getUuid().toString().contains("1001")) {
                            uuid_ser = service.getUuid();
                            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                                if (characteristic.getUuid().toString().contains("1003")) {
                                    uuid_chara_read = characteristic.getUuid();
                                }
                                if (characteristic.getUuid().toString().contains("1002")) {
                                    uuid_chara_write = characteristic.getUuid();
                                }
                            }
                        }
                    }
                    // Returns without enabling notifications and leaves the previously stored UUID
                    // strings as they were.
                    if (uuid_ser==null || uuid_chara_write==null || uuid_chara_read==null){
                        LogUtils.i("uuid_ser or uuid_chara_write or uuid_chara_read is null");
                        return ;
                    }
                    uuidService = uuid_ser.toString();
                    uuidCharacteristicWrite = uuid_chara_write.toString();
                    uuidCharacteristicRead= uuid_chara_read.toString();
                    // Once notifications are enabled, onNotifySuccess sends the token request.
                    BleManager.getInstance().
                            notify(bleDevice,
                                    uuidService,
                                    uuidCharacteristicRead,new MyBleNotifyCallback());

                }

            }
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                btConnected=false;connectCanSend=false;
                // Only a disconnect the app did not start triggers an immediate reconnect. The
                // disconnect started by finish does not, and the timer still retries every fifth
                // tick.
                if (!isActiveDisConnected) {
                    connectDevice(currentBleDevice);
                }
                updateConnectionState(getResources().getString(R.string.Disconnected));
            }
        });
    }

    /**
     * Sleeps the calling thread. If interrupted, it prints the stack trace and returns early.
     */
    public void delay(int ms){
        try {
            Thread.sleep(ms);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so that BLE callbacks and the timer path can both update the title.
     */
    private void updateConnectionState(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.deviceinfos_title)).setText(text);
            }
        });
    }

    //更新选择过的设备记录，将当前选择放到ImageView1位置
    void update_device_main_ativity(final String str){
        SharedPreferencesClass spcActivity = new SharedPreferencesClass(DevicePanelNewActivity.this);
        String strA0=spcActivity.read_data("DeviceMainActivityImageView0");
        String strA1=spcActivity.read_data("DeviceMainActivityImageView1");
        String strA2=spcActivity.read_data("DeviceMainActivityImageView2");
        if (!strA0.equalsIgnoreCase(str)&&!strA1.equalsIgnoreCase(str)&&!strA2.equalsIgnoreCase(str)){
            spcActivity.wirte_data("DeviceMainActivityImageView1",str);
        }else  if (strA0.equalsIgnoreCase(str)){
            spcActivity.wirte_data("DeviceMainActivityImageView0",strA1);
            spcActivity.wirte_data("DeviceMainActivityImageView1",strA0);

        }else  if (strA2.equalsIgnoreCase(str)){
            spcActivity.wirte_data("DeviceMainActivityImageView1",strA2);
            spcActivity.wirte_data("DeviceMainActivityImageView2",strA1);
        }
    }

    //页面定时刷新，先更新各数值再播放指针动画
    void panel_update(){
        double distance=iotProtocol.total_trip_distance;
        // Raw protocol values are in hundredths, so a raw total of 12345 is shown as 123.45 km, or
        // converted to miles below.
        distance/=100;

        if  (SpeedUnit.equalsIgnoreCase("Meiles" ) ) { distance=Unit.km2miles(distance);}
        String strAllways= String.format("",distance);
        ((android.widget.TextView) findViewById(R.id.tv_allways)).setText(strAllways);

        double speedDouble=iotProtocol.speed;
        // Speed uses the same hundredths scaling; the text shows its absolute value, but the
        // needle and gauge use the signed value.
        speedDouble/=100;

        if  (SpeedUnit.equalsIgnoreCase("Meiles" ) ) speedDouble=Unit.Kmh2Mph(speedDouble);
        strAllways= String.format("",Math.abs(speedDouble));
        ((android.widget.TextView) findViewById(R.id.tv_speed)).setText(strAllways);

        distance=iotProtocol.trip_distance;
        distance/=100;
        if  (SpeedUnit.equalsIgnoreCase("Meiles" ) ) distance=Unit.km2miles(distance);
        strAllways= String.format("",distance);
        ((android.widget.TextView) findViewById(R.id.tv_nowways)).setText(strAllways);

        // State of charge is shown as-is with a percent sign and also fed to the battery gauge.
        int battery=iotProtocol.bms_soc;
        strAllways= String.valueOf(battery);
        ((android.widget.TextView) findViewById(R.id.tv_battery)).setText(strAllways+"%");


        double temperature=iotProtocol.ecu_temp;
        strAllways= String.valueOf(temperature)+ "";
        ((android.widget.TextView) findViewById(R.id.tv_temperature)).setText(strAllways);
        // A full turn equals 30 speed units. A speed of 15 gives 15 × 360 / 30 = 180 degrees and a
        // gauge value of 15 × 100 / 30 = 50; the angles are truncated to int.
        final double maxSpeed = 30;
        // The previous rotation is cleared before the new one starts. The 500 ms duration matches
        // the tick period, and fillAfter leaves the needle at its end angle.
        imageView.clearAnimation();
        float fromDegrees = (float) (beforeSpeed * 360 / maxSpeed);   //计算旧的速度相当于指针的角度
        float toDegrees = (float) (speedDouble * 360 / maxSpeed);     //计算当前速度相当于指针的角度
        RotateAnimation arrowAnimation = new RotateAnimation((int) fromDegrees, (int) toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowAnimation.setDuration(500);
        arrowAnimation.setInterpolator(new LinearInterpolator());
        arrowAnimation.setFillAfter(true);
        imageView.startAnimation(arrowAnimation);
        // The next tick animates from this speed, so the needle moves on from where it stopped.
        beforeSpeed = speedDouble; //更新旧速度值
        progress_speedView.updateBattery((int) (speedDouble * 100 / maxSpeed));
        progress_temperature.updateBattery((int)temperature);
        progress_battery.updateBattery(battery);






    }

    /**
     * Maps each slot's name, or index text, to its button; filled by LoadButtonList.
     */
    Map<String,RadioButton> buttonMap =new HashMap<String,RadioButton>();
    /**
     * Shows or hides all sixteen slots and the settings icon together. It then forces slots at or
     * past ButtonListSize to stay invisible with the text "Undef", so before the first connect
     * every slot is hidden.
     */
    void  showAllButton(boolean visible) {

            for (int i = 0; i < ary_radiobutton_id.length; i++) {
                RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
                if (visible){
                    radioButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.deviceinfos_set).setVisibility(View.VISIBLE);
                }
                else  {
                    radioButton.setVisibility(View.INVISIBLE);
                    findViewById(R.id.deviceinfos_set).setVisibility(View.INVISIBLE);
                }
                if (i>=ButtonListSize){
                    radioButton =(RadioButton) findViewById(ary_radiobutton_id[i]);
                    radioButton.setVisibility(View.INVISIBLE);radioButton.setText("Undef");
                }
            }
    }

    /******
     * 给单选按钮设置Drawable
     * @param radioButton 要设置的单选按钮
     * @param drawableId 要设置的Drawable的ID
     * ******/
    private void SetRadioDraw(RadioButton radioButton, int drawableId) {
        // The bounds are 3/5 of the drawable's minimum size, so a 100×80 icon becomes 60×48.
        // setCompoundDrawables uses these bounds as given and places the icon above the text.
        Drawable drawableAdd = getResources().getDrawable(drawableId);
        drawableAdd.setBounds(0, 0, drawableAdd.getMinimumWidth() * 3 / 5, drawableAdd.getMinimumHeight() * 3 / 5);
        radioButton.setCompoundDrawables(null, drawableAdd, null, null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling first ensures only one timer runs. A cancelled Timer cannot be rescheduled,
        // so startTimer always creates a new one.
        if (timer!=null) timer.cancel();
        startTimer();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks while another screen is on top, which also pauses the reconnect and
        // token counters.
        if (timer!=null) timer.cancel();
    }
    @Override
    public void finish() {
        // All devices are disconnected before the screen closes. This counts as an active
        // disconnect, so onDisConnected does not reconnect.
        BleManager.getInstance().disconnectAllDevice();
        super.finish();
    }
    @Override
    protected void onDestroy() {
        // The null check is needed because show_bluetooth_error_tips may already have cancelled
        // and cleared the timer.
        if ( null != timer  ){
            timer.cancel();
            timer = null ;
        }
        super.onDestroy();

    }



    /**
     * Writes one packet to the stored write characteristic, building a new BleDevice from the
     * static address on every call. A failed write clears only App.ble_connect_flag and leaves
     * btConnected as it was.
     */
    public static void iot_send_data(final byte[] sendData) //蓝牙发送函数
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); //初始化蓝牙适配器
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(mDeviceAddress);
        BleDevice cBleDevice = new BleDevice(remoteDevice,0,null, 0);
        BleManager.getInstance().write(
                cBleDevice,
                uuidService,
                uuidCharacteristicWrite,
                sendData,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        App.ble_connect_flag=false;
                    }
                });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back behaves like the back arrow: it opens MainActivity and finishes this
        // screen, and the key event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

                Intent intent=new Intent(DevicePanelNewActivity.this,MainActivity.class);
                startActivity(intent);
                DevicePanelNewActivity.this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
