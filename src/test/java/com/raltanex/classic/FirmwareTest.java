/*
 * Runs the classic firmware update end to end against stubs: a local update server holding version
 * lists and a 300-byte image, a ClassicScooter, and a ClassicYmodem receiver attached to it.
 * Before each test the server files are written and the server is started. The update screen is
 * reached from the panel's firmware button or from the console; it lists versions and, once the
 * first row is confirmed, downloads the image and sends it over Ymodem. The tests check the
 * received bytes and file name, the full progress gauge and the exit to MainActivity, or the
 * notice shown when the scooter refuses.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.greendrivenew.R;
import com.pelvivo.view.BatteryView;
import com.raltanex.AppExit;
import com.raltanex.activity.DeviceControlActivity;
import com.raltanex.activity.DeviceFirmwareUpdateActivity;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubs.ClassicScooter;
import stubs.ClassicYmodem;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final ClassicScooter scooter = new ClassicScooter();
    private final byte[] firmware = new byte[300];
    /**
     * Started in start and stopped in stop, so each test gets its own server over its own folder.
     */
    private HttpServer server;

    private void serve(String path, byte[] body) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    /**
     * Builds one version entry of the listing JSON. Its downloadURL ends in bin/ followed by
     * hardware and software, the name the image is served under.
     */
    private static String version(String h, String s) {
        return "{\"desc\":\"" + h + " " + s + "\",\"hversion\":\"" + h + "\",\"sversion\":\"" + s
                + "\",\"downloadURL\":\"http://firmware.example:8800/bin/" + h + s + ".bin\",\"downloadURL_2\":\"\"}";
    }

    @Before
    public void start() throws Exception {
        AppExit.trap();
        // i*7 cast to a byte wraps every 256 bytes, giving a varied pattern that shows misplaced
        // or lost bytes when the arrays are compared.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        serve("bin/SBV100V1.0.3.bin", firmware);
        // The per-hardware list holds two SBV100 versions, and the show_all list adds an SBV200
        // entry, so the row count tells the two routes to the screen apart.
        serve("beibaoshi/index.php/hversion=SBV100", ("[" + version("SBV100", "V1.0.1") + "," + version("SBV100", "V1.0.3") + "]").getBytes());
        serve("beibaoshi/index.php/show_all=1&hversion=SBV", ("[" + version("SBV200", "V2.0.0") + ","
                + version("SBV100", "V1.0.1") + "," + version("SBV100", "V1.0.3") + "]").getBytes());
        serve("firmware/index.php/get_firmware_lastversion=1&HardwareVersion=SBV100", "V1.0.2".getBytes());
        server = UpdateServer.start(folder.getRoot());
        scooter.statusPeriodMs = 0;
    }

    @After
    public void stop() {
        server.stop(0);
        ControlTest.close();
    }

    /** Waits for the list, checks it, and confirms the update of its first row (the newest version). */
    private DeviceFirmwareUpdateActivity chooseFirst(DeviceFirmwareUpdateActivity update, String... shown) throws Exception {
        ListView list = update.findViewById(R.id.device_update_listview);
        // Rows are waited for by count first, because the list fills asynchronously.
        ControlTest.await(() -> list.getAdapter().getCount() == shown.length);
        // A ListView creates its child rows only during layout, so it is measured and laid out at
        // 480×800 before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Rows are expected newest first, with SBV200 last, which is not the server's JSON order.
        for (int i = 0; i < shown.length; i++)
            assertEquals(shown[i], ((TextView) list.getChildAt(i).findViewById(R.id.tv_sversion)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_update_fw).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (confirm.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();   // the click: the download runs off the main thread
        assertNotEquals("retry => 03 A5 01", ClassicPanel.text(update, R.id.tv_debug));
        return update;
    }

    private static AlertDialog awaitDialog(String message) throws Exception {
        ControlTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadsTheChosenVersionAndSendsItByYmodem() throws Exception {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicYmodem ymodem = ClassicYmodem.attach(scooter);
        ClassicPanel.button(panel, R.string.PanelFirmware).performClick();
        ClassicPanel.idle(100);
        DeviceFirmwareUpdateActivity update = chooseFirst(ControlTest.launch(DeviceFirmwareUpdateActivity.class),
                "SBV100 / V1.0.3", "SBV100 / V1.0.1");

        AlertDialog done = awaitDialog(update.getString(R.string.device_oad_success));
        assertArrayEquals(firmware, ymodem.file);
        // The image arrives under this fixed name, not under the name of the downloaded file.
        assertEquals("MaBoardAES_x.bin", ymodem.fileName);
        assertEquals(0, ymodem.naks);
        Field gauge = BatteryView.class.getDeclaredField("batteryValue");   // degrees of the full circle
        gauge.setAccessible(true);
        assertEquals(360, gauge.getInt(update.findViewById(R.id.device_update_progress)));
        try {
            // Confirming the success dialog exits, and afterwards MainActivity must have been
            // started.
            done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ClassicPanel.idle(0);
            fail("the app should exit");
        } catch (AppExit expected) {
        }
        assertNotNull(ControlTest.started(MainActivity.class));
    }

    @Test
    public void fromTheConsoleAllVersionsAreListedAndARefusingScooterShowsTheNotice() throws Exception {
        DevicePanelActivity panel = ClassicPanel.open(scooter);
        ClassicYmodem ymodem = ClassicYmodem.attach(scooter);
        // A stub that is not upgradable makes the scooter refuse, so the screen must show the
        // refusal and no file is ever received.
        ymodem.upgradable = false;
        DeviceControlActivity console = ControlTest.console(panel);
        console.findViewById(R.id.tx_button_firmware).performClick();
        // The console route lists every version, SBV200 included, from the show_all listing.
        DeviceFirmwareUpdateActivity update = chooseFirst(ControlTest.launch(DeviceFirmwareUpdateActivity.class),
                "SBV100 / V1.0.3", "SBV100 / V1.0.1", "SBV200 / V2.0.0");

        awaitDialog(update.getString(R.string.The_device_cannot_execute_this_action));
        assertNull(ymodem.file);
    }
}
