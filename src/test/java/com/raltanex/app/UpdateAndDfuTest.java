/*
 * Robolectric tests for four flows: MainActivity checking the newest app version against a local
 * HTTP server, DfuInitiatorActivity's scan-and-pick path that starts DfuService,
 * NotificationActivity rebuilding the back stack, and OADDataManager padding a frame. The update
 * tests write the server's answer into a temporary folder, serve it through UpdateServer, and poll
 * the log until the app reports the version it compared; @After stops any server a test started.
 * The other tests drive shadows of the Bluetooth adapter, the dialogs and the looper, then read
 * the intents the activities start.
 */
package com.raltanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceFirmwareUpdateNewActivity;
import com.raltanex.activity.MainActivity;
import com.raltanex.activity.SplashActivity;
import com.raltanex.bluetooth.OADDataManager;
import com.raltanex.dfu.DfuInitiatorActivity;
import com.raltanex.dfu.DfuService;
import com.raltanex.dfu.NotificationActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.UpdateServer;

/** App update check, DFU from another app, the DFU notification (issue 6) and the YMODEM frame rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndDfuTest {
    /**
     * A fresh folder for each test, holding the file tree the local server serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only startWithServerVersion sets it, so it stays null in tests without a server, and
     * stopServer checks for that.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of zero closes the server without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Starts MainActivity against a server that names the given newest app version; waits for its answer. */
    private MainActivity startWithServerVersion(String version) throws Exception {
        // The version goes into a file whose path under the served root matches the update
        // request; its parent directories must exist before the write.
        File answer = new File(folder.getRoot(), "firmware/index.php/get_app_lastversion=0");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), version.getBytes());
        server = UpdateServer.start(folder.getRoot());
        // setup runs create through resume, which starts the update check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the update check logs each answer it compares; the answer may come before or after setup ends
        for (long end = System.currentTimeMillis() + 5000; !answered(); Thread.sleep(20)) {
            // Polls for up to 5 s of wall time, 20 ms per round. Each round idles the main looper,
            // so whatever the network thread posted back runs, and any dialog is shown before the
            // test looks for it.
            assertTrue("no answer from the update check", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    private static boolean answered() {
        // Reads Robolectric's captured log for this tag; any message with the compare prefix
        // counts, whatever version it names.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RaltaNex")) {
            if (item.msg.startsWith("app version:")) return true;
        }
        return false;
    }

    private static String installedVersion() throws Exception {
        // The versionName of the app under test, which the tests use to build the server's answer.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
    }

    @Test
    public void newerAppVersionOffersTheDownloadPage() throws Exception {
        // Appending .1 makes the server's version newer, for example 1.2 becomes 1.2.1, so an
        // update notice must appear.
        MainActivity main = startWithServerVersion(installedVersion() + ".1");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.Update_Now), notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clicking Update Now must open the base URL through a VIEW intent.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(App.URL_BASE), browse.getData());
    }

    @Test
    public void sameAppVersionShowsNothing() throws Exception {
        // The answer ends in a newline; since no dialog appears, the comparison treats it as no
        // newer than the installed version.
        startWithServerVersion(installedVersion() + "\n");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickedDeviceStartsDfuServiceWithTheFile() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and given one named device, which the LE scanner reports once
        // scanning starts.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:11:22:33:44:56");
        shadowOf(device).setName("DfuTarg");
        // The scan result has no scan record, an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));

        // These DFU extras must reach the service unchanged.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), DfuInitiatorActivity.class)
                .putExtra(DfuBaseService.EXTRA_FILE_PATH, "/data/fw.zip")
                .putExtra(DfuBaseService.EXTRA_INIT_FILE_PATH, "/data/fw.dat")
                .putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_APPLICATION)
                .putExtra(DfuBaseService.EXTRA_KEEP_BOND, true);
        DfuInitiatorActivity initiator = Robolectric.buildActivity(DfuInitiatorActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists each device as its name, a newline, then its address.
        assertEquals("DfuTarg\nC0:11:22:33:44:56", scanner.getListView().getAdapter().getItem(0));
        shadowOf(scanner).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Picking the device starts DfuService with the device's address and name added to the
        // passed-on file path, init path, type and keep-bond flag; the initiator then finishes.
        Intent service = shadowOf(initiator).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals("C0:11:22:33:44:56", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals("/data/fw.zip", service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals("/data/fw.dat", service.getStringExtra(DfuBaseService.EXTRA_INIT_FILE_PATH));
        assertEquals(DfuBaseService.TYPE_APPLICATION, service.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, 0));
        assertTrue(service.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false));
        assertTrue(initiator.isFinishing());
    }

    @Test
    public void initiatorWithoutFileFinishes() {
        // Launched with no extras, the initiator finishes during setup.
        assertTrue(Robolectric.buildActivity(DfuInitiatorActivity.class).setup().get().isFinishing());
    }

    @Test
    public void notificationRebuildsTheBackStackOnlyAsTaskRoot() {
        // The progress value of 40 must be passed on to the DFU screen.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("progress", 40);
        NotificationActivity root = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        Intent dfu = shadowOf(root).getNextStartedActivity(); // the newest start comes first: DFU screen on top
        assertEquals(DeviceFirmwareUpdateNewActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(40, dfu.getIntExtra("progress", 0));
        // The second queued start is the splash screen, which sits beneath the DFU screen in the
        // rebuilt stack.
        assertEquals(SplashActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        // Built but not set up, so the shadow can be marked as not the task root before onCreate
        // runs.
        ActivityController<NotificationActivity> over = Robolectric.buildActivity(NotificationActivity.class, tap);
        shadowOf(over.get()).setIsTaskRoot(false);
        over.setup();
        // When it is not the task root, the activity starts nothing and just finishes.
        assertNull(shadowOf(over.get()).getNextStartedActivity());
        assertTrue(over.get().isFinishing());
    }

    @Test
    public void shortLastPageIsFilledWith1A() {
        // Three data bytes with block argument 9 give a 133-byte frame. The data starts at offset
        // 3, and the 125 unused bytes up to offset 131 are filled with 0x1A, leaving two bytes
        // after the 128-byte payload.
        byte[] frame = OADDataManager.getBatchFrame(new byte[]{1, 2, 3}, (byte) 9);
        assertEquals(133, frame.length);
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(frame, 3, 6));
        byte[] fill = new byte[125];
        Arrays.fill(fill, (byte) 0x1A);
        assertArrayEquals(fill, Arrays.copyOfRange(frame, 6, 131));
    }
}
