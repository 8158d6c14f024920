// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scan, connect, notify and write over android.bluetooth. Connections are kept by MAC, so any BleDevice
 * of that address reaches them; their GATT writes go one at a time. Callbacks come on the main thread.
 */
public class BleManager {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler main = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<BleDevice> found = new ArrayList<>();
    private ScanCallback scanning;
    private BleScanCallback scanCallback;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Starts afresh: connections and a scan of an earlier start are forgotten. */
    public void init(Application app) {
        context = app;
        main = new Handler(Looper.getMainLooper());
        connections.clear();
        scanning = null;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    /** Scans for the rule's time out; reports each device once, then all of them. */
    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        if (scanning != null || scanner == null) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        found.clear();
        scanCallback = callback;
        scanning = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback self = this;
                main.post(() -> {
                    if (scanning != self) return;
                    for (BleDevice d : found) if (d.getMac().equals(result.getDevice().getAddress())) return;
                    byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                    BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
                    found.add(device);
                    callback.onScanning(device);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                main.post(BleManager.this::cancelScan);
            }
        };
        main.post(() -> callback.onScanStarted(true));
        scanner.startScan(scanning);
        // Only the rule's scan timeout is read here. FastBle's own scanner also filters results by
        // any device names, MAC or service UUIDs set in its BleScanRuleConfig.
        main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanning == null) return;
        main.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanning);
        scanning = null;
        final List<BleDevice> result = new ArrayList<>(found);
        final BleScanCallback callback = scanCallback;
        main.post(() -> callback.onScanFinished(result));
    }

    /** Connects and discovers the services before onConnectSuccess. */
    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        final Connection old = connections.remove(bleDevice.getMac());
        if (old != null && old.connected) {
            connections.put(bleDevice.getMac(), old);
            old.callback = callback;
            main.post(() -> callback.onConnectSuccess(old.device, old.gatt, BluetoothGatt.GATT_SUCCESS));
            return old.gatt;
        }
        if (old != null) old.gatt.close(); // an attempt still under way is started again
        final Connection c = new Connection(bleDevice, callback);
        main.post(callback::onStartConnect);
        c.gatt = isBlueEnable() && bleDevice.getDevice() != null
                ? bleDevice.getDevice().connectGatt(context, false, c, BluetoothDevice.TRANSPORT_LE) : null;
        if (c.gatt == null) {
            main.post(() -> callback.onConnectFail(bleDevice, new BleException("Bluetooth is off")));
            return null;
        }
        connections.put(bleDevice.getMac(), c);
        return c.gatt;
    }

    /** Turns notifications on (characteristic and its 0x2902 descriptor). */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic ch = find(c, uuidService, uuidNotify);
        BluetoothGattDescriptor cccd = ch == null ? null : ch.getDescriptor(CCCD);
        if (cccd == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            main.post(() -> callback.onNotifyFailure(new BleException("not connected or no notification")));
            return;
        }
        c.notifies.put(ch.getUuid(), callback);
        c.add(new Op(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, callback, 1, 1));
    }

    /** Writes the data in 20-byte packets, one after the other, reporting each one. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic ch = find(c, uuidService, uuidWrite);
        if (ch == null || data == null || data.length == 0) {
            main.post(() -> callback.onWriteFailure(new BleException("not connected, no characteristic or no data")));
            return;
        }
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        for (int i = 0; i < total; i++) {
            byte[] packet = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
            c.add(new Op(ch, packet, callback, i + 1, total));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        final Connection c = bleDevice == null ? null : connections.remove(bleDevice.getMac());
        if (c == null) return;
        c.gatt.disconnect();
        c.gatt.close();
        main.post(() -> {
            c.failAll("disconnected");
            if (c.connected) c.callback.onDisConnected(true, c.device, c.gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) disconnect(c.device);
    }

    private static BluetoothGattCharacteristic find(Connection c, String service, String characteristic) {
        if (c == null || !c.connected || service == null || characteristic == null) return null;
        BluetoothGattService s = c.gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    /** One GATT write: packet `index` of `total` of a write, or the descriptor value of a notify. */
    private static class Op {
        final Object target, callback; // characteristic or descriptor; BleWriteCallback or BleNotifyCallback
        final byte[] value;
        final int index, total;

        Op(Object target, byte[] value, Object callback, int index, int total) {
            this.target = target;
            this.value = value;
            this.callback = callback;
            this.index = index;
            this.total = total;
        }
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        Op current;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        boolean live() {
            return connections.get(device.getMac()) == this;
        }

        void add(Op op) {
            ops.add(op);
            next();
        }

        void next() {
            if (current != null || ops.isEmpty()) return;
            current = ops.poll();
            boolean started;
            if (current.target instanceof BluetoothGattDescriptor) {
                ((BluetoothGattDescriptor) current.target).setValue(current.value);
                started = gatt.writeDescriptor((BluetoothGattDescriptor) current.target);
            } else {
                ((BluetoothGattCharacteristic) current.target).setValue(current.value);
                started = gatt.writeCharacteristic((BluetoothGattCharacteristic) current.target);
            }
            if (!started) done(false);
        }

        void done(boolean ok) {
            Op op = current;
            current = null;
            if (!ok) fail(op, "the write failed");
            else if (op.callback instanceof BleWriteCallback) ((BleWriteCallback) op.callback).onWriteSuccess(op.index, op.total, op.value);
            else ((BleNotifyCallback) op.callback).onNotifySuccess();
            next();
        }

        /** Fails the operation and drops the rest of the packets of the same write. */
        void fail(Op op, String why) {
            ops.removeIf(o -> o.callback == op.callback);
            if (op.callback instanceof BleWriteCallback) ((BleWriteCallback) op.callback).onWriteFailure(new BleException(why));
            else ((BleNotifyCallback) op.callback).onNotifyFailure(new BleException(why));
        }

        void failAll(String why) {
            if (current != null) ops.addFirst(current);
            current = null;
            while (!ops.isEmpty()) fail(ops.peek(), why);
        }

        /** The link is gone or never came up. */
        void lost(int status) {
            connections.remove(device.getMac());
            gatt.close();
            failAll("disconnected");
            if (connected) callback.onDisConnected(false, device, gatt, status);
            else callback.onConnectFail(device, new BleException("connection failed, GATT status " + status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            main.post(() -> {
                if (!live()) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) lost(status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    lost(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            main.post(() -> {
                if (!live() || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    lost(status);
                    return;
                }
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            written(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            written(status);
        }

        private void written(final int status) {
            main.post(() -> {
                if (live() && current != null) done(status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            changed(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(ch, value);
        }

        private void changed(BluetoothGattCharacteristic ch, byte[] value) {
            final UUID uuid = ch.getUuid();
            final byte[] data = value == null ? null : value.clone();
            main.post(() -> {
                BleNotifyCallback cb = live() ? notifies.get(uuid) : null;
                if (cb != null) cb.onCharacteristicChanged(data);
            });
        }
    }
}
