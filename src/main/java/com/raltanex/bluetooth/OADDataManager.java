package com.raltanex.bluetooth;

import java.util.Arrays;

/**
 * YMODEM frames for the classic scooter's firmware update. Each frame is 133 bytes: SOH, block
 * number, its complement, 128 data bytes and a CRC-16 (XMODEM polynomial 0x1021, start 0) of the
 * data, high byte first.
 */
public class OADDataManager {

    private static final byte SOH = 0x01;
    private static final byte CPMEOF = 0x1A;
    private static final int DATA_SIZE = 128;
    private static final int FRAME_SIZE = DATA_SIZE + 5;

    /**
     * Block 0: file name, NUL, file size as text, NUL, the rest zero. size is the frame length.
     */
    public static byte[] getFirstFrame(String fileName, String fileSize, int size) {
        byte[] data = new byte[DATA_SIZE];
        byte[] name = fileName.getBytes();
        byte[] length = fileSize.getBytes();
        System.arraycopy(name, 0, data, 0, name.length);
        System.arraycopy(length, 0, data, name.length + 1, length.length);
        byte[] frame = new byte[size];
        buildFrame(frame, (byte) 0, data);
        return frame;
    }

    /**
     * A data block; a page shorter than 128 bytes is filled up with 0x1A.
     */
    public static byte[] getBatchFrame(byte[] data, byte block) {
        byte[] page = new byte[DATA_SIZE];
        Arrays.fill(page, CPMEOF);
        System.arraycopy(data, 0, page, 0, Math.min(data.length, DATA_SIZE));
        byte[] frame = new byte[FRAME_SIZE];
        buildFrame(frame, block, page);
        return frame;
    }

    /**
     * Writes the closing empty block 0, which ends the YMODEM batch, into the first len bytes of
     * out.
     */
    public static void lastFrame(byte[] out, int len) {
        byte[] frame = new byte[FRAME_SIZE];
        buildFrame(frame, (byte) 0, new byte[DATA_SIZE]);
        System.arraycopy(frame, 0, out, 0, Math.min(len, FRAME_SIZE));
    }

    private static void buildFrame(byte[] frame, byte block, byte[] data) {
        frame[0] = SOH;
        frame[1] = block;
        frame[2] = (byte) ~block;
        System.arraycopy(data, 0, frame, 3, DATA_SIZE);
        int crc = crc16(data);
        frame[DATA_SIZE + 3] = (byte) (crc >> 8);
        frame[DATA_SIZE + 4] = (byte) crc;
    }

    /** CRC-16/XMODEM: "123456789" gives 0x31C3. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
