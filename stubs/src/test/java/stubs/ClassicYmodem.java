/*
 * Part of the classic scooter stand-in (a device, not rebuilt): its firmware upgrade, a YMODEM
 * receiver (CRC-16 mode, 128-byte blocks). attach() makes it the scooter's rawListener, so while
 * attached it gets every byte the app writes and the scooter's register answers are off.
 *   app writes AA..AC frame 03 A5 01                answers 01 A5 01, or 01 A5 02 when !upgradable
 *              03 A6 30 <SN register: 0C, text> 01  enters the upgrade: sends 'C'
 * then, as a YMODEM receiver: block 0 (name, NUL, size) ACK + 'C'; each next block ACK once its
 * number, complement and CRC hold (a repeat of the last block is ACKed again, not kept), else NAK;
 * first EOT NAK, second EOT ACK + 'C'; the empty block 0 ACK and the batch is done. Other bytes,
 * or a second of silence, get its prompt again: 'C' while it waits for a block 0, NAK for data.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

public class ClassicYmodem implements Consumer<byte[]> {
    static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, C = 0x43;

    public boolean upgradable = true;
    /** The file received, cut to the size that block 0 gave; null until the batch is done. */
    public byte[] file;
    public String fileName;
    /** Blocks refused (wrong number or CRC). */
    public int naks;

    private final ClassicScooter scooter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean receiving;
    private int prompt, expected, eots, size;
    private final Runnable timeout = () -> answer(prompt);

    private ClassicYmodem(ClassicScooter scooter) {
        this.scooter = scooter;
    }

    public static ClassicYmodem attach(ClassicScooter scooter) {
        ClassicYmodem ymodem = new ClassicYmodem(scooter);
        scooter.rawListener = ymodem;
        return ymodem;
    }

    @Override
    public void accept(byte[] bytes) {
        in.write(bytes, 0, bytes.length);
        byte[] b = in.toByteArray();
        if ((b[0] & 0xFF) == 0xAA) {
            command(b);
        } else if (!receiving) {
            in.reset();
        } else if (b[0] == EOT) {
            in.reset();
            if (expected == 0 || ++eots == 1) {
                answer(expected == 0 ? prompt : NAK);
            } else {
                finishFile();
                answer(ACK, C);
            }
        } else if (b[0] != SOH) {
            in.reset();
            answer(prompt);
        } else if (b.length >= 133) {
            in.reset();
            block(b);
        }
    }

    private void block(byte[] b) {
        int n = b[1] & 0xFF, crc = (b[131] & 0xFF) << 8 | (b[132] & 0xFF);
        byte[] page = Arrays.copyOfRange(b, 3, 131);
        if ((b[2] & 0xFF) != (~n & 0xFF) || crc != crc16(page)) {
            naks++;
            answer(NAK);
        } else if (expected == 0 && n == 0 && page[0] == 0) {
            receiving = false;
            main.removeCallbacks(timeout);
            answer(ACK);
        } else if (expected == 0 && n == 0) {
            String[] header = new String(page, StandardCharsets.US_ASCII).split("\0");
            fileName = header[0];
            size = Integer.parseInt(header[1].trim());
            data.reset();
            expected = 1;
            eots = 0;
            answer(ACK, C);
        } else if (expected > 0 && n == (expected & 0xFF)) {
            data.write(page, 0, page.length);
            expected++;
            prompt = NAK;
            answer(ACK);
        } else if (expected > 0 && n == ((expected - 1) & 0xFF)) {
            answer(ACK);
        } else {
            naks++;
            answer(NAK);
        }
    }

    private void finishFile() {
        file = Arrays.copyOf(data.toByteArray(), size);
        expected = 0;
        prompt = C;
    }

    /** The AA..AC command frames; a frame not yet whole waits for the next piece. */
    private void command(byte[] f) {
        if (f.length < 2) return;
        int len = f[1] & 0xFF, i = 2, sum = 0;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        while (p.size() < len && i < f.length) {
            int b = f[i++] & 0xFF;
            if (b == 0xAB && i == f.length) return;
            if (b == 0xAB) b = 0xAA + (f[i++] & 0xFF) - 0xA1;
            sum += b;
            p.write(b);
        }
        if (p.size() < len || i + 2 > f.length) return;
        in.reset();
        byte[] c = p.toByteArray();
        if ((f[i] & 0xFF) != 0xFF - (sum & 0xFF) || (f[i + 1] & 0xFF) != 0xAC || c.length < 3 || c[0] != 0x03) return;
        if ((c[1] & 0xFF) == 0xA5) {
            receiving = false;
            byte state = (byte) (upgradable ? 0x01 : 0x02);
            scooter.notifyRaw(new byte[]{(byte) 0xAA, 3, 0x01, (byte) 0xA5, state, (byte) (0xFF - 0xA6 - state), (byte) 0xAC});
        } else if ((c[1] & 0xFF) == 0xA6 && upgradable) {
            byte[] sn = scooter.registers.get(ClassicScooter.SN);
            if (Arrays.equals(Arrays.copyOfRange(c, 3, c.length - 1), sn)) {
                receiving = true;
                expected = 0;
                prompt = C;
                answer(C);
            }
        }
    }

    /** Notifies the bytes; silence from the app for a second brings the prompt again. */
    private void answer(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = (byte) bytes[i];
        scooter.notifyRaw(out);
        main.removeCallbacks(timeout);
        if (receiving) main.postDelayed(timeout, 1000);
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }
}
