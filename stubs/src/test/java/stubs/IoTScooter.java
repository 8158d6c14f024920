/*
 * Stand-in for the IoT scooter (service 1001), a device that is not rebuilt here. It sits behind
 * Robolectric's Bluetooth shadows: it advertises its name and service 1001 to the scanner, accepts
 * the GATT connection with service 1001 (write 1002, notify 1003 with its 0x2902 descriptor),
 * decrypts each frame the app writes with AesEntryDetry and answers from its own state: the token
 * request with a fresh token; a ride-mode write (byte 3 = 8) is stored and reported back (frame 53).
 * The app's other commands are blank in this build, so the scooter cannot tell them apart: it
 * records each one and answers it with the next frame of its state report in turn (ride mode 53,
 * SN in two parts -63/-62, vehicle info 38 and 39, versions 34).
 * For a firmware update a run sends the acknowledgements a scooter sends (ack); after the ECU data
 * acknowledgement (0x91) it counts what the app writes as image bytes.
 * Numbers go low byte first, as the app reads them.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.raltanex.util.AesEntryDetry;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class IoTScooter {
    private static final UUID SERVICE = uuid(0x1001), WRITE = uuid(0x1002), NOTIFY = uuid(0x1003);
    private static final UUID CCCD = uuid(0x2902);

    public final String mac, name;
    /** Its state: speed 0.01 km/h, distances 0.01 km, times s, battery %, temperatures °C. */
    public int speed = 1250, trip = 340, total = 152300, tripTime = 600, totalTime = 36000;
    public int battery = 76, iotBattery = 90, temperature = 31, motorTemperature = 28;
    public int product = 7, iotHardware = 2, iotFirmware = 5, ecuHardware = 3, ecuFirmware = 4;
    public String sn = "SC2024IOT0000417";
    /** Ride-mode settings as the app's frame 53 lays them out: comfortable, limit 25, NFC on. */
    public final byte[] rideMode = {0x10, 0, 0, 25, (byte) 0x80, 0, 0, 0};
    public final byte[] token = new byte[4];
    /** Decrypted frames the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    public int imageBytes;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean subscribed, takingImage;
    private byte[] header = new byte[2];
    private int next;

    public IoTScooter(String mac, String name) {
        this.mac = mac;
        this.name = name;
        shadowOf(device(mac, name)).setGattConnectionInterceptor(this::connected);
    }

    public void advertise(int rssi) {
        advertise(mac, name, rssi, 0x1001);
    }

    /** Puts an advertisement (flags, one 16-bit service UUID, the name if any) before the scanner. */
    public static void advertise(String mac, String name, int rssi, int service) {
        byte[] n = name == null ? new byte[0] : name.getBytes();
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, 3, 3, (byte) service, (byte) (service >> 8),
                (byte) (n.length + 1), 9}, 9 + n.length);
        System.arraycopy(n, 0, record, 9, n.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device(mac, name), ScanRecord.parseFromBytes(name == null ? Arrays.copyOf(record, 7) : record), rssi, 0));
    }

    /** Sends the acknowledgement frame of an update step: cmd, length 1, 1 = go on, 0 = refused. */
    public void ack(int cmd, boolean ok) {
        byte[] f = frame(cmd, 1);
        f[4] = (byte) (ok ? 1 : 0);
        send(f);
        takingImage = ok && cmd == 0x91;
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt s = shadowOf(g);
        app = s.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notify);
        s.setGattCallback(new BluetoothGattCallback() { // sees what the app writes, then hands it on
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                main.post(() -> received(value));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        s.notifyConnection(mac);
    }

    private void received(byte[] value) {
        if (takingImage) {
            imageBytes += value.length;
            return;
        }
        byte[] f;
        try {
            // a command longer than a frame: its first 16 bytes encrypted, the rest as they are
            f = AesEntryDetry.decrypt(value.length > 16 ? Arrays.copyOf(value, 16) : value);
        } catch (Exception e) {
            return; // not a frame
        }
        if (value.length > 16) f = put(Arrays.copyOf(f, value.length), 16, Arrays.copyOfRange(value, 16, value.length));
        frames.add(f);
        header = Arrays.copyOf(f, 2);
        if (f[0] == 0x16 && f[1] == 0x5A && f[2] == 1) { // token request
            random.nextBytes(token);
            send(put(frame(1, 4), 4, token));
        } else if (f[3] == 8) { // ride-mode write
            System.arraycopy(f, 4, rideMode, 0, 8);
            send(put(frame(53, 8), 4, rideMode));
        } else {
            report();
        }
    }

    private void report() {
        byte[] s = sn.getBytes();
        switch (next++ % 6) {
            case 0: send(put(frame(53, 8), 4, rideMode)); break;
            case 1: send(put(frame(-63, 8), 4, Arrays.copyOfRange(s, 0, 8))); break;
            case 2: send(put(frame(-62, 8), 4, Arrays.copyOfRange(s, 8, 16))); break;
            case 3: {
                byte[] f = frame(38, 12);
                le(f, 5, tripTime, 4); le(f, 9, trip, 2); le(f, 11, speed, 2);
                f[13] = (byte) temperature;
                f[14] = (byte) motorTemperature;
                send(f);
                break;
            }
            case 4: {
                byte[] f = frame(39, 11);
                le(f, 5, total, 4); le(f, 9, totalTime, 4);
                f[13] = (byte) iotBattery;
                f[14] = (byte) battery;
                send(f);
                break;
            }
            default: {
                byte[] f = frame(34, 10);
                le(f, 4, iotHardware, 2); le(f, 6, iotFirmware, 2); le(f, 8, ecuHardware, 2);
                le(f, 10, ecuFirmware, 2); le(f, 12, product, 2);
                send(f);
            }
        }
    }

    private byte[] frame(int cmd, int length) {
        return new byte[]{header[0], header[1], (byte) cmd, (byte) length, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private static byte[] put(byte[] f, int at, byte[] data) {
        System.arraycopy(data, 0, f, at, data.length);
        return f;
    }

    private static void le(byte[] f, int at, long value, int n) {
        for (int i = 0; i < n; i++) f[at + i] = (byte) (value >> (8 * i));
    }

    private void send(byte[] f) {
        if (!subscribed || shadowOf(gatt).isClosed()) return;
        try {
            app.onCharacteristicChanged(gatt, notify, AesEntryDetry.encrypt(f));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }
}
