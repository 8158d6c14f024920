/*
 * Stand-in for the classic scooter, a device that is not rebuilt, behind Robolectric's Bluetooth
 * shadows: it advertises service FFE0 with its name, accepts the GATT connection with FFE0/FFE1
 * (notify + write, CCCD 2902), unpacks the AA..AC frames the app writes (20-byte pieces joined;
 * AB A1/A2/A3 escapes and the checksum 0xFF minus the low byte of the payload sum, as
 * BluetoothDataPacket makes them) and answers from the register table it keeps.
 * A register holds its value as written after "02 id": length byte and bytes, e.g. 01 64.
 *   app writes          01 id ..              read: answers 01 id 01 <register>
 *                       01 F0 n id1..idn      multi-read: answers 01 F0 01 <register>... in the
 *                                             order asked; a register it lacks answers 00
 *                       02 id <len value>     write: stored
 *                       03 xx                 command: kept in the list of frames received
 *   once notified on    01 F0 (id <register>) for FLAG, SN, MODEL   version/SN frame
 *                       the multi-read answer of STATUS             status frame, every statusPeriodMs
 * rawListener, when set, gets the written bytes instead of the frame parser; notifyRaw sends bytes.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

public class ClassicScooter {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Registers the app names by id.
    public static final int ERROR = 0x00, SPEED_GEAR = 0x05, MODE = 0x08, COLOR = 0x09, LAMP_MODE = 0x0A,
            LIGHT = 0x0D, HUMAN_PUSH = 0x0E, LOCK = 0x0F, BALANCE = 0x17, CRUISING = 0x18, CURRENT = 0x19,
            VOLTAGE = 0x21, TEMPERATURE = 0x25, TRIP = 0x30, SPEED = 0x32, PRO_PLAYER = 0x44;
    // This scooter's own ids for what the app only reads in its pushed frames; UNSET has no value.
    public static final int FLAG = 0x1D, SN = 0x1E, MODEL = 0x1F, VERSION = 0x23, TOTAL = 0x24,
            BATTERY = 0x26, UNSET = 0x3F;
    public static final int[] STATUS = {ERROR, TOTAL, SPEED, VOLTAGE, TRIP, BATTERY, TEMPERATURE, UNSET,
            VERSION, SPEED_GEAR, MODE};

    public String name = "Classic scooter";
    public String address = "C0:FF:EE:00:00:01";
    /** false: the scooter is out of reach and answers no connection. */
    public boolean inRange = true;
    public long statusPeriodMs = 1000;
    public final Map<Integer, byte[]> registers = new TreeMap<>();
    /** Payloads of the good frames received (hex, upper case, no spaces), oldest first. */
    public final List<String> received = new ArrayList<>();
    public Consumer<byte[]> rawListener;
    public int statusFrames;
    public boolean notifying;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!notifying) return;
            sendStatus();
            if (statusPeriodMs > 0) main.postDelayed(this, statusPeriodMs);
        }
    };

    public ClassicScooter() {
        set(ERROR, 0, 1);
        set(TOTAL, 12345, 4);   // metres
        set(SPEED, 5000, 2);    // mm/s
        set(VOLTAGE, 365, 2);   // 0.1 V
        set(CURRENT, 52, 2);    // 0.1 A
        set(TRIP, 2500, 4);     // metres
        set(BATTERY, 80, 1);    // %
        set(TEMPERATURE, 253, 2); // 0.1 degC
        setText(VERSION, "V1.0.2");
        set(SPEED_GEAR, 1, 1);
        set(MODE, 0, 1);
        set(FLAG, 0xA1, 1);
        setText(SN, "SN0123456789");
        setText(MODEL, "SBV100");
        for (int id : new int[]{LIGHT, HUMAN_PUSH, LOCK, CRUISING, PRO_PLAYER, BALANCE}) set(id, 0, 1);
    }

    /** Stores a number of len bytes, low byte first. */
    public void set(int id, long value, int len) {
        byte[] r = new byte[len + 1];
        r[0] = (byte) len;
        for (int i = 0; i < len; i++) r[i + 1] = (byte) (value >> (8 * i));
        registers.put(id, r);
    }

    public void setText(int id, String ascii) {
        byte[] text = ascii.getBytes(StandardCharsets.US_ASCII);
        byte[] r = Arrays.copyOf(new byte[]{(byte) text.length}, text.length + 1);
        System.arraycopy(text, 0, r, 1, text.length);
        registers.put(id, r);
    }

    /** The register's first value as a number, low byte first. */
    public long get(int id) {
        byte[] r = registers.get(id);
        long value = 0;
        for (int i = r[0]; i > 0; i--) value = value << 8 | (r[i] & 0xFF);
        return value;
    }

    /** Enables Bluetooth, advertises and waits for the app's connection. */
    public ClassicScooter install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF, (byte) (nameBytes.length + 1), 0x09}, 0, 9);
        adv.write(nameBytes, 0, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, 0));
        return this;
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Drops the link, as when the scooter is switched off or rides away. */
    public void disconnect() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Comes back in reach: the connection the app asked for meanwhile goes through. */
    public void comeBack() {
        inRange = true;
        if (gatt != null) main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Sends a status frame now (when the app has turned notifications on). */
    public void sendStatus() {
        if (!notifying) return;
        statusFrames++;
        send(multiRead(STATUS));
    }

    /** Sends the version/SN frame now. */
    public void sendInfo() {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x01);
        p.write(0xF0);
        for (int id : new int[]{FLAG, SN, MODEL}) {
            p.write(id);
            p.write(registers.get(id), 0, registers.get(id).length);
        }
        send(p.toByteArray());
    }

    /** Notifies the bytes to the app as they are. */
    public void notifyRaw(byte[] bytes) {
        final byte[] copy = bytes.clone();
        main.post(() -> app.onCharacteristicChanged(gatt, characteristic, copy));
    }

    private byte[] multiRead(int[] ids) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x01);
        p.write(0xF0);
        p.write(0x01);
        for (int id : ids) {
            byte[] r = registers.getOrDefault(id, new byte[1]);
            p.write(r, 0, r.length);
        }
        return p.toByteArray();
    }

    /** Frames the payload and notifies it in pieces of 20 bytes. */
    private void send(byte[] payload) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xAA);
        f.write(payload.length);
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
            if ((b & 0xFF) >= 0xAA && (b & 0xFF) <= 0xAC) {
                f.write(0xAB);
                f.write(0xA1 + (b & 0xFF) - 0xAA);
            } else {
                f.write(b);
            }
        }
        f.write(0xFF - (sum & 0xFF));
        f.write(0xAC);
        final byte[] frame = f.toByteArray();
        main.post(() -> {
            for (int i = 0; i < frame.length; i += 20)
                app.onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        });
    }

    private void written(byte[] bytes) {
        if (rawListener != null) {
            rawListener.accept(bytes);
            return;
        }
        input.write(bytes, 0, bytes.length);
        byte[] in = input.toByteArray();
        int start = 0;
        while (start < in.length && (in[start] & 0xFF) != 0xAA) start++;
        if (start + 2 > in.length) {
            keep(in, start);
            return;
        }
        int len = in[start + 1] & 0xFF;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int i = start + 2;
        while (payload.size() < len && i < in.length && !((in[i] & 0xFF) == 0xAB && i + 1 == in.length)) {
            int b = in[i++] & 0xFF;
            payload.write(b == 0xAB ? 0xAA + (in[i++] & 0xFF) - 0xA1 : b);
        }
        if (payload.size() < len || i + 2 > in.length) {
            keep(in, start);
            return;
        }
        byte[] p = payload.toByteArray();
        int sum = 0;
        for (byte b : p) sum += b & 0xFF;
        keep(in, i + 2);
        if ((in[i] & 0xFF) == 0xFF - (sum & 0xFF) && (in[i + 1] & 0xFF) == 0xAC) answer(p);
        if (input.size() > 0) written(new byte[0]);
    }

    private void keep(byte[] in, int from) {
        input.reset();
        input.write(in, from, in.length - from);
    }

    private void answer(byte[] p) {
        StringBuilder hex = new StringBuilder();
        for (byte b : p) hex.append(String.format("%02X", b));
        received.add(hex.toString());
        int command = p[0] & 0xFF;
        if (command == 0x01 && p.length >= 3 && (p[1] & 0xFF) == 0xF0) {
            int[] ids = new int[Math.min(p[2] & 0xFF, p.length - 3)];
            for (int k = 0; k < ids.length; k++) ids[k] = p[3 + k] & 0xFF;
            send(multiRead(ids));
        } else if (command == 0x01 && p.length >= 2) {
            byte[] r = registers.getOrDefault(p[1] & 0xFF, new byte[1]);
            byte[] reply = Arrays.copyOf(new byte[]{0x01, p[1], 0x01}, 3 + r.length);
            System.arraycopy(r, 0, reply, 3, r.length);
            send(reply);
        } else if (command == 0x02 && p.length >= 3) {
            registers.put(p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length));
        }
    }

    /** Sits between the shadow gatt and the app's callback: sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED && !inRange) return;
            if (state != BluetoothProfile.STATE_CONNECTED) {
                notifying = false;
                input.reset();
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && !notifying) {
                notifying = true;
                sendInfo();
                main.post(tick);
            }
            app.onDescriptorWrite(g, d, status);
        }
    }
}
