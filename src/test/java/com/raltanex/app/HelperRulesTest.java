/*
 * Robolectric tests that pin down shared helpers: the SwitchButton's toggling and listener, the
 * pixels drawn by the battery gauge and the hexagon image view, the AES helper's round trip and
 * key lookup, the byte order of the frame-number converters, and the scan-record parser's service
 * list. Views are driven through the private tap and draw helpers, which send synthetic touch
 * events and render into a bitmap. The AES test swaps the static AesEntryDetry.AES_KEY and puts it
 * back in a finally block, so later tests see the default key.
 */
package com.raltanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.greendrivenew.R;
import com.pelvivo.view.BatteryView;
import com.pelvivo.view.MyImageView;
import com.pelvivo.view.SwitchButton;
import com.raltanex.bluetooth.ScanRecordUtil;
import com.raltanex.util.AESUtils;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.DigitalTrans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the helpers of issue 3 carry for the jobs. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * Sends a down and then an up at (10,10), 50 ms apart and sharing one downTime, so the view
     * receives them as a single tap gesture.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void switchButtonTapTogglesAndTellsItsListener() {
        // The attribute set creates the button checked, so the first tap must report false.
        SwitchButton button = new SwitchButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.isChecked, "true").build());
        button.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        final List<Boolean> told = new ArrayList<>();
        // Records each state the listener reports, in the order it reports them.
        button.setOnCheckedChangeListener((view, isChecked) -> told.add(isChecked));
        assertTrue(button.isChecked());
        tap(button);
        tap(button);
        // Two taps give exactly one report each: off, then on again.
        assertEquals(Arrays.asList(false, true), told);
        assertTrue(button.isChecked());
        // Once disabled, a tap changes neither the state nor the list, which stays at its two
        // entries.
        button.setEnabled(false);
        tap(button);
        assertTrue(button.isChecked());
        assertEquals(2, told.size());
    }

    /**
     * Measures and lays out the view at exactly width by height, then draws it into a new
     * ARGB_8888 bitmap so the tests can read pixels by coordinate.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void switchBuiltInCodeDrawsAndIgnoresTapsWhileItSlides() throws Exception {
        SwitchButton button = new SwitchButton(RuntimeEnvironment.getApplication());
        // Built without an attribute set and drawn once, so the view must lay out and paint from
        // values set in code before animation is turned on.
        draw(button, 120, 40);
        button.setAnimation(true);
        // The first tap starts the slide and checks the button.
        tap(button);
        tap(button);   // while the thumb slides on
        // Still checked, because the tap that landed mid-slide was dropped.
        assertTrue(button.isChecked());
        // Waits a real second for the slide to end; a tap after that toggles again, to unchecked.
        Thread.sleep(1000);
        tap(button);
        assertFalse(button.isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gaugeBuiltInCodeDrawsItsLabelAndLowPower() {
        // The method's native graphics mode gives real pixel output, which the color checks need.
        BatteryView gauge = new BatteryView(RuntimeEnvironment.getApplication());
        gauge.updateBattery(100);
        gauge.setLowPower(true);
        Bitmap bitmap = draw(gauge, 500, 500);
        assertEquals(Color.rgb(255, 95, 32), bitmap.getPixel(250, 20));   // the tick at twelve o'clock
        // The label check passes if any pixel in the 40 by 20 box starting at (220,70) differs
        // from item_gray, that is, if something other than the gray is drawn there.
        int gray = RuntimeEnvironment.getApplication().getColor(R.color.item_gray);
        boolean label = false;
        for (int x = 220; x < 260; x++) for (int y = 70; y < 90; y++) label |= bitmap.getPixel(x, y) != gray;
        assertTrue(label);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hexagonTakesItsSizeForWrapContentAndDrawsTheSignal() {
        MyImageView image = new MyImageView(RuntimeEnvironment.getApplication());
        // AT_MOST 400 on both axes lets the view choose its own size, 250 by 100, which is under
        // the limit.
        int wrap = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        image.measure(wrap, wrap);
        assertEquals(250, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
        // Drawn at that wrap size, so the arc lies where the view placed it.
        assertEquals(Color.rgb(241, 144, 24), draw(image, 250, 100).getPixel(209, 50));   // on the middle arc
    }

    @Test
    public void aesRoundTripsAndTakesTheStoredKey() throws Exception {
        // Kept so the finally block can restore the default key for the tests that follow.
        byte[] defaultKey = AesEntryDetry.AES_KEY;
        try {
            // FIPS-197 C.1 vector for the key 00..0F
            AesEntryDetry.AES_KEY = DigitalTrans.hexString2Bytes("00CF3BA3E3CC6CC2887CA4115725F521");
            String plain = "00112233445566778899AABBCCDDEEFF";
            // One 16-byte block under a 16-byte key encrypts to upper-case hex, and decrypt turns
            // that hex back into the plaintext.
            assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", AESUtils.encrypt(plain));
            assertEquals(plain, AESUtils.decrypt("69C4E0D86A7B0430D8CDB78070B4C55A"));

            SPUtils.getInstance().put("AES_KEY", "Key0123456789abc");
            // init takes the AES_KEY string stored in SPUtils and installs its bytes as the static
            // key, as the next assertion checks.
            AppCMD.init();
            assertArrayEquals("Key0123456789abc".getBytes(), AesEntryDetry.AES_KEY);
            String cipher = AESUtils.encrypt(plain);
            // The new key gives a different ciphertext for the same block, yet the block still
            // round trips.
            assertNotEquals("69C4E0D86A7B0430D8CDB78070B4C55A", cipher);
            assertEquals(plain, AESUtils.decrypt(cipher));
        } finally {
            AesEntryDetry.AES_KEY = defaultKey;
        }
    }

    @Test
    public void frameNumbersUseOneByteOrder() {
        // intToByte4 writes the lowest byte first, so 0x12345678 becomes 78 56 34 12, and
        // bytesToLong reads those four bytes back as 0x12345678.
        byte[] four = AESUtils.intToByte4(0x12345678);
        assertEquals("78563412", AESUtils.bytesToHexString(four, 4));
        assertEquals(0x12345678L, AESUtils.bytesToLong(four, 0));
        // longToByte4 and bytes2int use the same order, so 0x1234 survives the round trip.
        assertEquals(0x1234, AESUtils.bytes2int(AESUtils.longToByte4(0x1234), 0));
    }

    @Test
    public void scanRecordGives16And128BitServicesOrNone() {
        // Each AD structure is a length, a type and data. In the expected list, the 16-bit entries
        // come first, each expanded onto the Bluetooth base UUID in record order, followed by the
        // 128-bit entry; the zero-length bytes at the end stop parsing.
        byte[] record = DigitalTrans.hexString2Bytes("020106" + "05030110E0FF"
                + "11079ECADC240EE5A9E093F3A3B50100406E" + "00000000");
        List<ParcelUuid> uuids = ScanRecordUtil.parseFromBytes(record).getServiceUuids();
        assertEquals(Arrays.asList(ParcelUuid.fromString("00001001-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")), uuids);

        // A record with flags and a name but no service-list structure gives null, not an empty
        // list.
        byte[] nameOnly = DigitalTrans.hexString2Bytes("020106" + "0409" + DigitalTrans.string2HexString("EVA") + "0000");
        assertNull(ScanRecordUtil.parseFromBytes(nameOnly).getServiceUuids());
    }
}
