package com.raltanex.bluetooth;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the service UUIDs out of a BLE advertisement's AD structures (length, type, data).
 * 16- and 32-bit UUIDs are given in the Bluetooth base form, e.g. 0000ffe0-0000-1000-8000-00805f9b34fb.
 */
public class ScanRecordUtil {

    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private List<ParcelUuid> serviceUuids;

    private ScanRecordUtil(List<ParcelUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /** The advertised service UUIDs, or null when there are none. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Parses the AD structures up to the first zero length or the end of the record; a structure
     * running past the end is left out.
     */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length)
                break;
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 2, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 4, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 16, uuids);
                    break;
                default:
                    break;
            }
            pos += length + 1;
        }
        return new ScanRecordUtil(uuids.isEmpty() ? null : uuids);
    }

    /** UUIDs in the record are little-endian, lowest byte first. */
    private static void parseUuids(byte[] record, int start, int dataLength, int uuidLength,
                                   List<ParcelUuid> uuids) {
        for (int offset = start; offset + uuidLength <= start + dataLength; offset += uuidLength) {
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                for (int i = 7; i >= 0; i--)
                    lsb = (lsb << 8) | (record[offset + i] & 0xFF);
                for (int i = 15; i >= 8; i--)
                    msb = (msb << 8) | (record[offset + i] & 0xFF);
                uuids.add(new ParcelUuid(new UUID(msb, lsb)));
            } else {
                long value = 0;
                for (int i = uuidLength - 1; i >= 0; i--)
                    value = (value << 8) | (record[offset + i] & 0xFF);
                uuids.add(new ParcelUuid(new UUID((value << 32) | 0x1000L, BASE_UUID_LSB)));
            }
        }
    }
}
