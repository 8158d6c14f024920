/*
 * Robolectric tests of the debug console and the advanced settings screen, both reached from the
 * classic dashboard and run against a ClassicScooter. Helpers find the next started screen of a
 * class, launch it with that intent, poll the looper until a condition holds, and end every
 * launched screen and panel in @After. A local AES/ECB/NoPadding cipher keyed with
 * AesEntryDetry.AES_KEY plays the scooter's side of encryption, so tests can read what the app
 * sends and answer it. The tests cover the four-tap unlock, packed and encrypted frames, a reset
 * that carries a token, loading and writing the flag, hall-angle and PID registers, and the hex
 * reader's sign handling.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceControlActivity;
import com.raltanex.activity.DeviceControlAdvanceActivity;
import com.raltanex.activity.DeviceFirmwareUpdateActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.DigitalTrans;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.ClassicScooter;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final ClassicScooter scooter = new ClassicScooter();

    /** The next screen started of that class, passing over others (e.g. permission requests). */
    static Intent started(Class<? extends Activity> screen) {
        // The application shadow keeps a single queue of started activities, so each call uses up
        // every intent up to and including the match; finding the same class again needs a new
        // start.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedActivity()) != null; )
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /** Runs the main looper while timers and the network work, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms real sleep plus 20 ms of looper time, about 10 s; the
        // final assertion fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ClassicPanel.idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Every controller that launch creates, kept so close can end them; close clears the list
     * after each test.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts the screen with the intent the app last started it with. */
    static <T extends Activity> T launch(Class<T> screen) {
        // Builds the screen from the intent the app made, so extras such as the versions reach it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started(screen)).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Call in @After: ends the screens and the panels, whose java.util.Timer threads would run on. */
    static void close() {
        for (ActivityController<?> screen : screens) {
            // Each screen gets its own try, so one failing teardown does not leave the others
            // running.
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // the app ended it itself
            }
        }
        screens.clear();
        // The panels are ended after the screens that were opened from them.
        ClassicPanel.close();
    }

    @After
    public void end() {
        close();
    }

    /** Opens the debug console as the panel does: four taps on the dial within a second. */
    static DeviceControlActivity console(DevicePanelActivity panel) {
        // Four clicks in a row fall well inside the one-second window.
        for (int i = 0; i < 4; i++) panel.findViewById(R.id.deviceinfo_image_three).performClick();
        return launch(DeviceControlActivity.class);
    }

    /**
     * Mirrors the scooter's cipher: AES with ECB and no padding, so the data must be whole 16-byte
     * blocks. Any failure becomes an unchecked exception so the helper can be used inside the
     * listener lambda.
     */
    private static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(AesEntryDetry.AES_KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theDebugConsoleSendsPackedAndEncryptedFramesAndResetsWithTheToken() throws Exception {
        scooter.statusPeriodMs = 0;
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        View dial = panel.findViewById(R.id.deviceinfo_image_three);
        // Four taps 400 ms apart span more than a second and open nothing. After 1.1 s, three
        // quick taps are still too few, and the fourth opens the console.
        for (int i = 0; i < 4; i++) {
            ClassicPanel.idle(400);
            dial.performClick();
        }
        ClassicPanel.idle(1100);
        for (int i = 0; i < 3; i++) dial.performClick();
        assertNull(started(DeviceControlActivity.class));
        dial.performClick();
        DeviceControlActivity console = launch(DeviceControlActivity.class);
        // The console receives the hardware version the scooter reported.
        assertEquals("SBV100", console.getIntent().getStringExtra("HardwareVersion"));

        EditText txd = console.findViewById(R.id.tx_txd);
        txd.setText("02 0D 01 64");
        // Pack sends the typed bytes as a frame; here that sets the light register to 0x64.
        console.findViewById(R.id.tx_button_pack).performClick();
        assertEquals(0x64, scooter.get(ClassicScooter.LIGHT));
        txd.setText("21 30");
        // The F0 pack button sends the typed bytes so the last received frame is 01F0022130.
        console.findViewById(R.id.tx_button_pack_f0).performClick();
        assertEquals("01F0022130", scooter.received.get(scooter.received.size() - 1));

        // The scooter's AES side: it decrypts what it hears and answers a token request with its token.
        final String token = "1A2B3C4D";
        List<String> heard = new ArrayList<>();
        // Every raw write is decrypted and logged in order; a request starting with 165A01 gets an
        // encrypted reply that holds the token.
        scooter.rawListener = bytes -> {
            String plain = DigitalTrans.bytes2HexString(aes(Cipher.DECRYPT_MODE, bytes));
            heard.add(plain);
            if (plain.startsWith("165A01"))
                scooter.notifyRaw(aes(Cipher.ENCRYPT_MODE, DigitalTrans.hexString2Bytes("165A0104" + token + "0000000000000000")));
        };
        // Sixteen bytes, exactly one AES block, which the plain send button encrypts.
        txd.setText("165A0100000000000000000000000000");
        console.findViewById(R.id.tx_button).performClick();
        ClassicPanel.idle(100);
        assertEquals("165A0100000000000000000000000000", heard.get(0));
        String rxd = ((EditText) console.findViewById(R.id.tx_rxd)).getText().toString();
        // The receive area shows the decrypted reply, including the token.
        assertTrue(rxd, rxd.contains("Decrypt:165A0104" + token));
        console.findViewById(R.id.tx_button_reset).performClick();
        // Reset sends a block that ends with the token the scooter gave.
        assertEquals("616231010100000000000000" + token, heard.get(1));

        console.findViewById(R.id.tx_button_firmware).performClick();
        Intent update = started(DeviceFirmwareUpdateActivity.class);
        // The firmware screen gets only the first three characters of the hardware version, SBV
        // from SBV100, along with the console's name as the caller.
        assertEquals("SBV", update.getStringExtra("HardwareVersion"));
        assertEquals("DeviceControlActivity", update.getStringExtra("Activity"));
        console.findViewById(R.id.button_advance).performClick();
        assertNotNull(started(DeviceControlAdvanceActivity.class));
    }

    /** A PID register as the screen writes it: three 04-long numbers, low byte first. */
    private static byte[] pid(int p, int i, int d) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // Each number is a length byte of 4 followed by its four bytes, low first, so -2 becomes
        // 04 FE FF FF FF and the whole register is 15 bytes.
        for (int v : new int[]{p, i, d}) r.write(new byte[]{4, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}, 0, 5);
        return r.toByteArray();
    }

    @Test
    public void theAdvancedScreenLoadsAndWritesFlagsHallAngleAndPid() throws Exception {
        scooter.statusPeriodMs = 0;
        // Registers 4A, 4B and 4C are one byte each; 43 holds -60 in two bytes.
        scooter.set(0x4A, 0x01, 1);
        scooter.set(0x4B, 0xFF, 1);
        scooter.set(0x4C, 0x01, 1);
        scooter.set(0x43, -60, 2);
        for (int id : new int[]{0x4F, 0x50, 0x4D, 0x4E, 0x49}) scooter.registers.put(id, pid(id, -2, id + 1));
        scooter.registers.put(0x4E, pid(0x4E, -2, 0xA00A));   // "0AA0": a start marker inside the reply
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        console(panel).findViewById(R.id.button_advance).performClick();
        DeviceControlAdvanceActivity advance = launch(DeviceControlAdvanceActivity.class);
        ClassicPanel.idle(100);

        CheckBox balance = advance.findViewById(R.id.checkBox_Balance_direction);
        assertTrue(((CheckBox) advance.findViewById(R.id.checkBox_Riding_direction)).isChecked());
        assertFalse(balance.isChecked());
        Spinner angle = advance.findViewById(R.id.spinner_Holzer_Angle);
        assertEquals("-60", angle.getSelectedItem());
        assertEquals("79", ClassicPanel.text(advance, R.id.EditText_4F_P));
        assertEquals("-2", ClassicPanel.text(advance, R.id.EditText_50_I));
        assertEquals("74", ClassicPanel.text(advance, R.id.EditText_49_D));
        // 0xA00A reads as 40970, so a reply that contains the start-marker bytes is still parsed
        // in full.
        assertEquals("40970", ClassicPanel.text(advance, R.id.EditText_4E_D));

        // Clicking the unchecked balance box writes 0x01 to register 4B.
        balance.performClick();
        assertEquals(0x01, scooter.get(0x4B));
        // Item 8 of the spinner is 90; the register stores it as a signed 16-bit value, which is
        // why the read is cast to short.
        angle.setSelection(8);
        ClassicPanel.idle(100);
        assertEquals(90, (short) scooter.get(0x43));
        ((EditText) advance.findViewById(R.id.EditText_49_D)).setText("-7");
        // Writing -7 as D keeps the loaded P and I, as the expected register shows.
        advance.findViewById(R.id.btn_49).performClick();
        assertArrayEquals(pid(0x49, -2, -7), scooter.registers.get(0x49));
        ((EditText) advance.findViewById(R.id.EditText_49_D)).setText("");
        // With D empty, the click leaves the register unchanged.
        advance.findViewById(R.id.btn_49).performClick();
        assertArrayEquals(pid(0x49, -2, -7), scooter.registers.get(0x49));
        advance.findViewById(R.id.button_save).performClick();
        // Save sends 031C as the last frame.
        assertEquals("031C", scooter.received.get(scooter.received.size() - 1));

        // Ended here, not in close, to check that destroying the advanced screen unregisters its
        // receivers: none of those left may have that screen as its enclosing class.
        ActivityController<?> controller = screens.remove(screens.size() - 1);
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertNotSame(DeviceControlAdvanceActivity.class, r.getBroadcastReceiver().getClass().getEnclosingClass());
    }

    @Test
    public void theAdvancedScreenSendsNoAngleBeforeTheScootersAnswer() {
        scooter.statusPeriodMs = 0;
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        console(panel).findViewById(R.id.button_advance).performClick();
        StringBuilder heard = new StringBuilder();
        scooter.rawListener = bytes -> heard.append(DigitalTrans.bytes2HexString(bytes)).append(' ');
        launch(DeviceControlAdvanceActivity.class);
        ClassicPanel.idle(100);
        // On launch, the screen sends one read that lists all nine registers it shows.
        assertTrue(heard.toString(), heard.toString().contains("01F0094A4B4C434F504D4E49"));
        // Before any answer arrives, the screen must not send the angle-and-flag write shown here.
        assertFalse(heard.toString(), heard.toString().contains("0243024CFF"));
    }

    @Test
    public void hexToDecimalReadsThirtyTwoBitTwosComplement() {
        // Eight hex digits are read as a 32-bit two's-complement int, in either letter case:
        // FFFFFFFE is -2, and 80000000 is Integer.MIN_VALUE rather than 2147483648.
        assertEquals(-2, DeviceControlAdvanceActivity.hexToDecimal("FFFFFFFE"));
        assertEquals(-2, DeviceControlAdvanceActivity.hexToDecimal("fffffffe"));
        assertEquals(100, DeviceControlAdvanceActivity.hexToDecimal("00000064"));
        assertEquals(Integer.MIN_VALUE, DeviceControlAdvanceActivity.hexToDecimal("80000000"));
    }
}
