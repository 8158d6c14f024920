package com.raltanex.classic;

import static org.junit.Assert.assertEquals;

import com.raltanex.util.BluetoothDataPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BluetoothDataPacket: framing, escapes and checksum the classic scooter's frames rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void packFramesLengthPayloadAndChecksum() {
        assertEquals("AA020102FCAC", BluetoothDataPacket.Pack("01 02"));
        // the sum keeps its low byte: 0x80+0x90 = 0x110, checksum FF-10
        assertEquals("AA028090EFAC", BluetoothDataPacket.Pack("80 90"));
        assertEquals("AA0401F00117F6AC", BluetoothDataPacket.Pack_F0("17"));
    }

    @Test
    public void markerBytesAreEscapedAndRestored() {
        // length and checksum count the bytes before escaping: AA+AB+AC = 0x201, FF-01 = FE
        String packed = BluetoothDataPacket.Pack("AA AB AC");
        assertEquals("AA03ABA1ABA2ABA3FEAC", packed);
        assertEquals("AA03AAABACFEAC", BluetoothDataPacket.unPack(packed));
        // BA between 1A and 12 holds no escape: only whole bytes AB A1/A2/A3 are one
        assertEquals("AA031ABA1219AC", BluetoothDataPacket.unPack(BluetoothDataPacket.Pack("1A BA 12")));
    }
}
