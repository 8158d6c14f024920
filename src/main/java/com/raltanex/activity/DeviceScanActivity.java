/*
 * Scans for nearby BLE devices with FastBle and lists those that pass the signal, name and service
 * filters in a swipe-to-refresh RecyclerView. Tapping a row opens a panel activity chosen by the
 * device's advertised service UUIDs and sets App.device_type. onCreate registers a Bluetooth state
 * receiver, requests permissions, and then either asks to enable Bluetooth or scans at once. When
 * the adapter reports STATE_ON, the receiver starts the scan that the enable request could not.
 * The receiver is unregistered in onDestroy.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.raltanex.adapter.DeviceAdapter;
import com.raltanex.adapter.VDeviderDecoration;
import com.raltanex.app.App;
import com.raltanex.bluetooth.ScanRecordUtil;
import com.greendrivenew.R;

import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class DeviceScanActivity extends Activity {
    private final static int REQUEST_ENABLE_BT = 1;

    private DeviceAdapter adapter;

    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    Button btn_aboutUs;
    TextView btn_searchDev;

    ToggleButton tb_on_off;

    SwipeRefreshLayout srlRefresh;
    RecyclerView lv_bleList;
    private final static int REQUEST_BLE = 1;
    /**
     * Static, so it is shared by every instance of this activity; it is set true in onScanStarted
     * and false in onScanFinished.
     */
    private static boolean mScanning = false;
    private Handler mHandler;
    Timer timer;
    private Runnable runnableScanle;

    /**
     * Reacts only to adapter state changes, and only STATE_ON does work: it starts a scan, which
     * completes the enableBluetooth paths in onCreate and onRefresh. The other states are just
     * logged.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields 0, which matches no STATE_ constant, so nothing
                    // happens.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtils.d("state_turning_on");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtils.d("state_on");
                            scanDevice();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtils.d("state_turning_off");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtils.d("state_off");
                            break;
                    }
                    break;
            }
        }
    };

    private static String[] PERMISSIONS_BLE = {"android.permission.BLUETOOTH",  "android.permission.BLUETOOTH_ADMIN"};

    /**
     * Each group is judged by one permission (BLUETOOTH, or ACCESS_FINE_LOCATION) but requested as
     * a whole, and both requests use code REQUEST_BLE. The requests are asynchronous, so this
     * returns before the user answers.
     */
    public static void verifyBlePermissions(Activity activity) {
        // Check if we have the Bluetooth permission
        int permissions = ActivityCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH");

        if (permissions != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity, PERMISSIONS_BLE,
                    REQUEST_BLE
            );
        }

        int locationPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
        // Asks for fine, coarse and background location together in one request.
        String[] PERMISSIONS_LOCATION = {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity, PERMISSIONS_LOCATION,
                    REQUEST_BLE
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bluetooth_device_list);


        // Registered before any enable request is made, so the STATE_ON broadcast it triggers is
        // caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Does not block; the code below may start a scan before any permission is granted.
        verifyBlePermissions(this);



        mHandler = new Handler();
        lv_bleList = findViewById(R.id.lv_bleList);
        srlRefresh = findViewById(R.id.srlRefresh);
        adapter = new DeviceAdapter(this);
        lv_bleList.setLayoutManager(new LinearLayoutManager(this));
        lv_bleList.addItemDecoration(new VDeviderDecoration(1, this.getResources().getColor(R.color.black)));
        lv_bleList.setAdapter(adapter);
        // The intent defaults to DevicePanelNewActivity. Each advertised UUID is tested in order,
        // and a later match replaces the intent. With UUIDs [..1001.., ..ffe0..] the result is
        // DevicePanelActivity and OLD_DEVICE. If the record has no service list, the default is
        // kept and App.device_type is left unchanged.
        adapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BleDevice device) {
                    Intent intent = new Intent(DeviceScanActivity.this.getBaseContext(), DevicePanelNewActivity.class);

                // Parses the raw advertising bytes that were kept with the BleDevice.
                ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(device.getScanRecord());
                    List<ParcelUuid>services = scanRecordUtil.getServiceUuids();
                    if(services!=null){
                        for(ParcelUuid p:services){
                            Log.i("Bluetooth", "uuid:"+p.toString());
                            if(p.toString().contains("1001")){
                                App.device_type=App.IOT_DEVICE;
                                intent = new Intent(DeviceScanActivity.this.getBaseContext(), DevicePanelNewActivity.class);
                            }
                            if(p.toString().contains("ffe0")|| p.toString().contains("FFE0")){
                                App.device_type=App.OLD_DEVICE;
                                intent = new Intent(DeviceScanActivity.this.getBaseContext(), DevicePanelActivity.class);
                            }

                        }
                    }

                    // The target reads the name, the MAC and the whole BleDevice from these
                    // extras.
                    intent.putExtra("DEVICE_NAME", device.getName());
                    intent.putExtra("DEVICE_ADDRESS", device.getMac());
                    intent.putExtra("BleDevice", device);
                    startActivity(intent);
            }
        });
        // The scan is cancelled first and its exceptions are only logged, so a refresh can still
        // clear the list and restart.
        srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    BleManager.getInstance().cancelScan();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
                adapter.clearData();

                // With Bluetooth off the spinner is stopped here. The scan then starts from the
                // receiver once the adapter is on.
                if (!BleManager.getInstance().isBlueEnable()) {
                    BleManager.getInstance().enableBluetooth();
                    srlRefresh.setRefreshing(false);
                } else {
                    scanDevice();
                }
            }
        });
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
            srlRefresh.setRefreshing(false);
        } else {
            scanDevice();
        }
    }

    /**
     * Orders devices by RSSI, strongest first, because p2 is compared with p1. For example, -40
     * sorts before -70.
     */
    class BleDeviceComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {

            BleDevice p1 = (BleDevice) object1;
            BleDevice p2 = (BleDevice) object2;
            return new Double(p2.getRssi()).compareTo(new Double(p1.getRssi()));

        }

    }


    /**
     * Any running scan is stopped before the receiver that onCreate registered is removed.
     */
    @Override
    protected void onDestroy() {

        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the refresh spinner and starts a FastBle scan. The callbacks below clear the adapter,
     * filter each result into it, and hide the spinner.
     */
    private void scanDevice() {


        srlRefresh.setRefreshing(true);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // 开始扫描
                adapter.clearDevices();
                mScanning = true;
            }

            @Override
            public void onScanning(BleDevice result) {
                // 扫描到一个BLE设备：只保留信号足够强、有名称且带有 1001 或 FFE0 服务的设备
                if (100 > Math.abs(result.getRssi())) {
                    if (!StringUtils.isEmpty(result.getName())) {

                        ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(result.getScanRecord());
                        List<ParcelUuid>services = scanRecordUtil.getServiceUuids();
                        if(services!=null){
                            // Each UUID is checked against both patterns, so a record with both
                            // kinds of service reaches addDevice more than once.
                            for(ParcelUuid p:services){
                                Log.i("Bluetooth", "uuid:"+p.toString());
                                if(p.toString().contains("1001")){
                                    adapter.addDevice(result);
                                }
                                if(p.toString().contains("ffe0")|| p.toString().contains("FFE0")){
                                    adapter.addDevice(result);
                                }

                            }
                        }

                    }
                }

                // The spinner is hidden after the first result arrives, whether or not that result
                // was added.
                if (srlRefresh != null) srlRefresh.setRefreshing(false);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // 扫描结束
                mScanning = false;
                // The scan may finish without any result reaching onScanning, so the spinner is
                // also cleared here.
                if (srlRefresh != null) srlRefresh.setRefreshing(false);
            }
        });
    }

}
