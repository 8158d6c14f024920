package com.raltanex.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.raltanex.activity.DeviceFirmwareUpdateNewActivity;
import com.raltanex.app.App;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.services.ScooterParas;
import com.raltanex.util.AesEntryDetry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import stubs.IoTScooter;

@RunWith(RobolectricTestRunner.class)
public class IoTRulesTest {

    @After
    public void end() {
        IoTRun.end();
    }

    @Test
    public void rideModeBitsDecodeIntoTheSettingsAndEncodeBackWithModeAndFlagsReplaced() {
        ScooterParas p = new ScooterParas();
        p.update_para(new byte[]{0x37, 0, 0, 30, 0x79, 1, 0, 0});
        assertEquals("3 true true true false 30 true true true true 1 true", fields(p));
        p.update_para(new byte[]{0x40, 0, 0, 10, (byte) 0xC0, 0, 0, 0});
        assertEquals("0 false false false true 10 false false false false 0 false", fields(p));

        p.ride_mode = 3;
        p.three_gear_enable = true;
        p.nfc_enable = 2;
        p.miles_enable = true;
        p.UpdateRidemodeBean();
        assertArrayEquals(new byte[]{(byte) 0xF4, 0, 0, 10, (byte) 0x80, 1, 0, 0}, p.ridecmdbyte);
        p.ride_mode = 1;
        p.three_gear_enable = p.rearlight_alwayon_enable = p.miles_enable = false;
        p.nfc_enable = 1;
        p.UpdateRidemodeBean();
        assertArrayEquals(new byte[]{(byte) 0x90, 0, 0, 10, 0x40, 0, 0, 0}, p.ridecmdbyte);
    }

    @Test
    public void repliesThatAreShortOrDoNotDecryptAreDroppedAndTheSnNeedsBothParts() throws Exception {
        IoTBluetooth iot = new IoTBluetooth();
        IoTBluetooth.get_token_success = false;
        IoTBluetooth.sn_number = null;
        iot.dataUnsolveProcess(null);
        iot.dataUnsolveProcess(new byte[0]);
        byte[] token = AesEntryDetry.encrypt(reply(1, "TOKN"));
        iot.dataUnsolveProcess(Arrays.copyOf(token, 10)); // cut short
        iot.dataUnsolveProcess(Arrays.copyOf(token, 20)); // not whole AES blocks
        assertFalse(IoTBluetooth.get_token_success);

        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(-63, "SC2024IO")));
        assertNull(IoTBluetooth.sn_number);
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(-62, "T0000417")));
        assertEquals("SC2024IOT0000417", IoTBluetooth.sn_number.trim());
    }

    @Test
    public void nameChunksFollowOneAnotherAndCoordinatesWithoutAFixLeaveTheLastOnes() throws Exception {
        IoTBluetooth iot = new IoTBluetooth();
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(-82, "IoT-Scoo")));
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(-81, "ter-0041")));
        assertEquals("IoT-Scooter-0041", new String((byte[]) ReflectionHelpers.getField(iot, "replyNameByte")).trim());

        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(35, "\u0007\u000122.5431230")));
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(36, "113.945678")));
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(35, "\u0000\u0000"))); // no fix: blank coordinates
        iot.dataUnsolveProcess(AesEntryDetry.encrypt(reply(36, "")));
        assertEquals("22.543123 113.945678", App.latitude + " " + App.lontitude);
    }

    @Test
    public void aCommandLongerThanAFrameReachesTheScooterWithItsTail() {
        IoTScooter scooter = IoTRun.scooter();
        IoTRun.panel(scooter.mac, scooter.name, scooter);
        byte[] cmd = {0x16, 0x5A, 0x40, 4, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 9, 8, 7, 6};
        IoTBluetooth.sendCMDToDevice(cmd, "");
        IoTRun.until(() -> scooter.frames.stream().anyMatch(f -> f[2] == 0x40));
        assertArrayEquals(cmd, scooter.frames.stream().filter(f -> f[2] == 0x40).findFirst().get());
    }

    @Test
    public void dfuAddressIsTheLastByteOfTheMacPlusOneInHex() {
        DeviceFirmwareUpdateNewActivity screen = Robolectric.buildActivity(DeviceFirmwareUpdateNewActivity.class).get();
        for (String[] mac : new String[][]{{"D4:36:39:A0:00:0F", "D4:36:39:A0:00:10"},
                {"D4:36:39:A0:00:9F", "D4:36:39:A0:00:A0"}, {"D4:36:39:A0:00:FF", "D4:36:39:A0:00:00"}}) {
            assertEquals(mac[1], ReflectionHelpers.callInstanceMethod(screen, "get_dfu_mac", ClassParameter.from(String.class, mac[0])));
        }
    }

    private static byte[] reply(int cmd, String data) {
        byte[] f = new byte[16];
        f[2] = (byte) cmd;
        f[3] = (byte) data.length();
        System.arraycopy(data.getBytes(), 0, f, 4, data.length());
        return f;
    }

    private static String fields(ScooterParas p) {
        return p.ride_mode + " " + p.noskate_start_enable + " " + p.cruise_enable + " " + p.three_gear_enable + " "
                + p.rearlight_alwayon_enable + " " + p.speedlimit + " " + p.standstick_alarm_enable + " "
                + p.always_power_on_eanble + " " + p.audio_auto_play_enable + " " + p.auto_lamp_enable + " "
                + p.nfc_enable + " " + p.miles_enable;
    }
}
