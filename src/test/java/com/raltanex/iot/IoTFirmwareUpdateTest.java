/*
 * Runs the IoT scooter's firmware update from the DevicePanelNewActivity dashboard against a local
 * update server and an IoTScooter stub. offer writes a part's info file and image under the server
 * folder. start opens the update screen, checks its single offered row and confirms it, after
 * which the image downloads. One test follows the IoT image handed to DfuService and the broadcast
 * progress. The other follows an ECU image written over BLE after the scooter's acknowledgements,
 * including a first attempt that fails unanswered and a retry.
 */
package com.raltanex.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceFirmwareUpdateNewActivity;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.dfu.DfuService;
import com.raltanex.util.LanguageUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubs.IoTScooter;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class IoTFirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private IoTScooter scooter;
    /**
     * Set by start and read by the helpers progress and gauge.
     */
    private DeviceFirmwareUpdateNewActivity update;

    @Before
    public void setUp() throws IOException {
        server = UpdateServer.start(folder.getRoot());
        scooter = IoTRun.scooter();
        LanguageUtils.putLanguageType(RuntimeEnvironment.getApplication(), 2); // Chinese
    }

    @After
    public void end() {
        IoTRun.end();
        server.stop(0);
    }

    @Test
    public void iotImageGoesToDfuServiceAtTheNextAddressAndItsProgressShows() throws IOException {
        // Version 6 of the IoT part is offered, and start expects its row to read Bluetooth V2.6.
        offer(scooter.iotHardware, "info.json", 6, "app_dfu_package.zip", new byte[]{'P', 'K', 3, 4});
        start("Bluetooth V2.6");
        scooter.ack(0x80, true);
        scooter.ack(0x81, true);   // the size acknowledgement, while the delayed send is pending too
        IoTRun.until(() -> shadowOf(update).peekNextStartedService() != null);
        Intent dfu = shadowOf(update).getNextStartedService();
        // Moving the clock on by 1.5 s lets any delayed work run, so a second service start would
        // show in the check below.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(update).getNextStartedService());   // DFU starts once
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("D4:36:39:A0:00:42", dfu.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        assertTrue(dfu.getStringExtra(DfuService.EXTRA_FILE_PATH).endsWith("/app_dfu_package.zip"));

        progress(50);
        assertEquals(update.getString(R.string.dfu_status_uploading), IoTRun.text(update.findViewById(R.id.tv_debug)));
        // Progress maps onto a 360-degree gauge, so 50 % gives 50 × 360 / 100 = 180.
        assertEquals(50 * 360 / 100, gauge());
        progress(DfuService.PROGRESS_COMPLETED);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(update.getString(R.string.dfu_status_completed), IoTRun.text(update.findViewById(R.id.tv_debug)));
        assertEquals(update.getString(R.string.dfu_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ecuImageIsWrittenOverBleAfterTheScootersAcknowledgementsAlsoOnASecondAttempt() throws Exception {
        // Offered at the scooter's current IoT version, that part is not newer and gets no row,
        // which leaves only the ECU row.
        offer(scooter.iotHardware, "info.json", scooter.iotFirmware, "app_dfu_package.zip", new byte[4]); // not newer
        byte[] image = new byte[1000];
        new Random(1).nextBytes(image);
        offer(scooter.ecuHardware, "ecu_info.json", 6, "ecu.bin", image);
        start("ECU  V3.6");
        // Unanswered, the attempt gives up after 30 ticks of the second; the next attempt counts its own.
        String failed = update.getString(R.string.Fireware_updateError);
        // The loop is bounded by 40 s of real time. Each round sleeps 100 ms and moves the main
        // looper on by the same, until the failure dialog shows.
        for (long end = System.currentTimeMillis() + 40000; ShadowAlertDialog.getLatestAlertDialog() == null
                || !failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ((ListView) update.findViewById(R.id.device_update_listview)).getChildAt(0).findViewById(R.id.btn_update_fw).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IoTRun.until(() -> IoTRun.text(update.findViewById(R.id.tv_debug)).equals("Download success ,Retry:0"));
        // Dialogs are cleared, so any dialog seen after the 1.5 s wait comes from the retry. None
        // showing means the retry has not failed early.
        ShadowAlertDialog.reset();
        long tick = System.currentTimeMillis() + 1500;
        IoTRun.until(() -> System.currentTimeMillis() > tick);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Acknowledging 0x90 makes the screen send the size frame next, which is read from the
        // last frame the stub recorded.
        scooter.ack(0x90, true);
        ShadowLooper.idleMainLooper();
        List<byte[]> frames = scooter.frames;
        byte[] size = frames.get(frames.size() - 1);
        // Bytes 4 to 7 hold the size low byte first: 1000 is 0x03E8, so the bytes are E8 03 00 00.
        assertEquals(image.length, (size[4] & 0xFF) | (size[5] & 0xFF) << 8 | size[6] << 16 | size[7] << 24);

        scooter.ack(0x91, true);
        // After 0x91 the stub counts image bytes until all 1000 have arrived, and then the gauge
        // must be full.
        IoTRun.until(() -> scooter.imageBytes == image.length);
        ShadowLooper.idleMainLooper();
        assertEquals(360, gauge());
        IoTRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && update.getString(R.string.device_oad_success)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** The server's info file of a part for the scooter's product, and the image under its version. */
    private void offer(int hardware, String info, int version, String file, byte[] image) throws IOException {
        // The folder follows updates/firmware/<product>/<hardware>, with the image inside a
        // subfolder named after the version.
        File dir = new File(folder.getRoot(), "updates/firmware/" + scooter.product + "/" + hardware);
        new File(dir, "" + version).mkdirs();
        // The info file uses unquoted keys and single quotes and holds the changelog in both
        // languages.
        Files.write(new File(dir, info).toPath(), ("{notify:1,version:" + version
                + ",changelogCN:'修复刹车',changelogEN:'Brake fix'}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, version + "/" + file).toPath(), image);
    }

    /** From the dashboard's firmware button to the list, which offers only the one newer version; tap, confirm. */
    private void start(String version) {
        // radiobutton7 is the dashboard's firmware button. The intent it starts is replayed into
        // the update screen after the panel is paused.
        ActivityController<DevicePanelNewActivity> panel = IoTRun.panel(scooter.mac, scooter.name, scooter);
        panel.get().findViewById(R.id.radiobutton7).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent open = shadowOf(panel.get()).getNextStartedActivity();
        panel.pause();
        update = IoTRun.start(DeviceFirmwareUpdateNewActivity.class, open).get();
        ListView list = update.findViewById(R.id.device_update_listview);
        IoTRun.until(() -> list.getAdapter().getCount() > 0);
        // After the first row appears, another 500 ms passes, so a slower second entry would have
        // arrived before the check for exactly one.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getAdapter().getCount());
        // populateItems makes the ListView create its row views, so getChildAt can return them.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(version + " 修复刹车", IoTRun.text(row.findViewById(R.id.tv_sversion)) + " "
                + IoTRun.text(row.findViewById(R.id.tv_note)));
        row.findViewById(R.id.btn_update_fw).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (confirm.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();   // the click: the download runs off the main thread
        // Right after the confirm the debug text is still empty, because the download finishes
        // later.
        assertEquals("", IoTRun.text(update.findViewById(R.id.tv_debug)));
        IoTRun.until(() -> IoTRun.text(update.findViewById(R.id.tv_debug)).startsWith("Download success"));
    }

    private void progress(int percent) {
        // Imitates DfuService's progress broadcast for the DFU address, with one part in total.
        // Idling the looper delivers it.
        LocalBroadcastManager.getInstance(update).sendBroadcast(new Intent(DfuService.BROADCAST_PROGRESS)
                .putExtra(DfuService.EXTRA_DEVICE_ADDRESS, "D4:36:39:A0:00:42").putExtra(DfuService.EXTRA_DATA, percent)
                .putExtra(DfuService.EXTRA_PARTS_TOTAL, 1));
        ShadowLooper.idleMainLooper();
    }

    private int gauge() {
        // Reads the private batteryValue of the progress gauge, in degrees of a full circle.
        return ReflectionHelpers.getField(update.findViewById(R.id.device_update_progress), "batteryValue");
    }
}
