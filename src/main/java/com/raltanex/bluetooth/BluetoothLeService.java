/*
 * Bound service that owns one GATT connection and a queue of writes to it. A screen binds through
 * LocalBinder and calls initialize, then connect. mGattCallback broadcasts ACTION_GATT_CONNECTED
 * and starts service discovery. It then sends ACTION_GATT_SERVICES_DISCOVERED, and only after that
 * can getCharacteristic find FFE1 for get_connected_status, enable_noty and writeHex. enable_noty
 * and writeHex add to mPending, writeNext starts one GATT write, and each write callback calls
 * writeDone to start the next. A disconnect, close, or a refused write empties the queue.
 */
package com.raltanex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * GATT connection to the classic scooter (service FFE0, characteristic FFE1) for the screens that
 * bind it. Connection changes and notified bytes go out as com.example.bluetooth.le.* broadcasts to
 * this app's own receivers; the bytes as upper-case hex in EXTRA_DATA.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * connect sets CONNECTING before any callback arrives. mGattCallback sets CONNECTED or
     * DISCONNECTED, and close resets it. connect reads it to decide whether to reconnect.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /** GATT writes waiting: byte[] pieces for FFE1 or the CCCD descriptor. One runs at a time. */
    private final ArrayDeque<Object> mPending = new ArrayDeque<>();
    /**
     * True from the moment writeNext hands over a write until writeDone. It is touched only under
     * mPending's lock, because GATT callbacks and callers run on different threads.
     */
    private boolean mWriting = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the GATT connection, so a screen that binds again has to call connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                Log.d(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Writes queued for the old link are dropped and the busy flag is cleared, so a
                // write after reconnecting is not held back by a callback that will never come.
                synchronized (mPending) {
                    mPending.clear();
                    mWriting = false;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.w(TAG, "onServicesDiscovered status " + status);
            }
        }

        // Both write callbacks release the queue whatever the status, so a failed piece does not
        // stall the ones after it.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }
    };

    private void broadcastUpdate(String action, byte[] data) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (data != null) {
            StringBuilder hex = new StringBuilder();
            // %02X prints a byte unsigned in two digits, so the bytes 0x0A and -1 become "0AFF".
            for (byte b : data) hex.append(String.format("%02X", b));
            intent.putExtra(EXTRA_DATA, hex.toString());
        }
        sendBroadcast(intent);
    }

    /** @return false when the device has no Bluetooth. */
    public boolean initialize() {
        // The adapter is looked up once and kept. When there is no adapter, connect refuses every
        // address.
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) mBluetoothAdapter = manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /** Connects to the address; the connection to the same address is reused. */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a live GATT object, nothing is done while connecting or
        // connected. After a disconnect, the old object reconnects instead of a new one being
        // opened.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) return true;
            if (mBluetoothGatt.connect()) {
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            return false;
        }
        // Any other address first closes the present link, which also empties the queue. Then
        // connectGatt with autoConnect false starts a direct connection.
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) return false;
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void close() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        synchronized (mPending) {
            mPending.clear();
            mWriting = false;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /** Counts what the scooter must offer: FFE0, its FFE1, and FFE1's notify and write properties. */
    public int get_connected_status(List<BluetoothGattService> gattServices) {
        // Each FFE0 service adds 1, its FFE1 adds 1, and FFE1's notify and write properties add 1
        // each. A scooter whose FFE1 can both notify and write gives 4.
        int count = 0;
        for (BluetoothGattService service : gattServices) {
            if (!UUID_SERVICE.equals(service.getUuid())) continue;
            count++;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTIC);
            if (characteristic == null) continue;
            count++;
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) count++;
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) count++;
        }
        return count;
    }

    private BluetoothGattCharacteristic getCharacteristic() {
        if (mBluetoothGatt == null) return null;
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
        return service == null ? null : service.getCharacteristic(UUID_CHARACTERISTIC);
    }

    /** Turns on the notifications of FFE1 and writes its CCCD descriptor. */
    public void enable_noty() {
        BluetoothGattCharacteristic characteristic = getCharacteristic();
        if (characteristic == null) return;
        // This only lets the phone deliver FFE1 notifications. The CCCD write queued below is what
        // asks the scooter to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCCD);
        if (descriptor == null) return;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor shares the queue with data pieces, so it is never started while a
        // characteristic write is under way.
        synchronized (mPending) {
            mPending.add(descriptor);
        }
        writeNext();
    }

    /** Writes the bytes of the hex text (spaces ignored) to FFE1 in pieces of 20 bytes. */
    public void writeHex(String hex) {
        if (hex == null || getCharacteristic() == null) return;
        // Two hex digits make one byte, so "AA 55 01" gives 3 bytes. An odd last digit is left
        // out, and a non-hex pair makes parseInt throw before anything is queued.
        String digits = hex.replaceAll(" ", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        synchronized (mPending) {
            // 45 bytes are queued as pieces of 20, 20 and 5. They are all added under one lock, so
            // another caller's pieces cannot fall between them.
            for (int i = 0; i < data.length; i += 20) {
                byte[] piece = new byte[Math.min(20, data.length - i)];
                System.arraycopy(data, i, piece, 0, piece.length);
                mPending.add(piece);
            }
        }
        writeNext();
    }

    private void writeDone() {
        synchronized (mPending) {
            mWriting = false;
        }
        writeNext();
    }

    /** Starts the next waiting write unless one is under way. */
    private void writeNext() {
        synchronized (mPending) {
            // While a write is outstanding, nothing new starts; writeDone calls back in here once
            // the stack reports it finished.
            if (mWriting) return;
            BluetoothGattCharacteristic characteristic = getCharacteristic();
            Object next = mPending.poll();
            if (next == null || characteristic == null) return;
            mWriting = true;
            boolean started;
            if (next instanceof BluetoothGattDescriptor) {
                started = mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) next);
            } else {
                // The one FFE1 characteristic object takes each piece's value just before that
                // piece is written.
                characteristic.setValue((byte[]) next);
                started = mBluetoothGatt.writeCharacteristic(characteristic);
            }
            // When the stack refuses a write, no callback follows. Without clearing, mWriting
            // would stay true and block every later write.
            if (!started) {
                Log.w(TAG, "write refused, dropping " + mPending.size() + " waiting writes");
                mPending.clear();
                mWriting = false;
            }
        }
    }

    /** Hex text to the ASCII text it encodes, e.g. "4142" to "AB". */
    public String Hex2String(String hex) {
        StringBuilder text = new StringBuilder();
        // Digits are read in pairs, and a lone last digit is skipped, so "414" gives "A".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }
}
