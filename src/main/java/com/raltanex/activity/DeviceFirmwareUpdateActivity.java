/*
 * Runs a firmware update for a connected Bluetooth device from one Android screen. On creation it
 * fetches a JSON list of firmware versions over HTTP and shows them in a list. Confirming an entry
 * downloads the binary to external storage on a worker thread, then drives a string-named state
 * machine through `OAD_State`. Replies arrive as broadcast hex strings; each reply advances the
 * state and sends the next frames through `DevicePanelActivity`. A one-second timer watches the
 * paged transfer and restarts the update after repeated silence.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.view.BatteryView;
import com.raltanex.app.App;
import com.raltanex.bluetooth.OADDataManager;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.HttpIo;
import com.raltanex.util.PhoneCallBack;
import com.raltanex.util.UpdateVersion;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broadcast receiver and both handlers run on the main thread, so `OAD_State`, `Trytimers` and
 * the receive buffer are only touched there.
 */
public class DeviceFirmwareUpdateActivity extends Activity {
    private final static String TAG = "RaltaNex";


    /**
     * Update stage, read and written by the receiver, `RXD`, `restartOAD`, `quit` and the timer
     * handler. Values used: NULL, OADStart, OADStart_END, OADBatch_FRIST, OADBatch_FINISH, OADEnd
     * and SUCCESS. Only NULL and SUCCESS let the screen close without a warning.
     */
    private String OAD_State = "NULL";
    private String HardwareVersion;
    private String SoftwareVersion;
    /**
     * Serial number from the launching intent; `RXD` hex-encodes it into the command that enters
     * update mode.
     */
    private String SN;
    private String Activity;
    /**
     * Set when the user confirms an update and at SUCCESS; their difference gives the seconds
     * shown in the success dialog.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Number of immediate resends allowed per page; the timer treats a count above this as a
     * timeout.
     */
    private int OADBatch_TryTimes = 4;
    /**
     * Zero-based index of the page being sent; it rises by one on each "06" reply.
     */
    private int OADBatchIndex = 0;
    /**
     * Shared between the receiver and the timer handler. A send raises it, an "06" reply resets it
     * to 0, and each timer tick while paging adds one.
     */
    private int Trytimers = 0;
    /**
     * Whole firmware file, loaded by `RXD` from `newFilename` once the device accepts the
     * enter-update exchange.
     */
    private byte[] oadBytes;
    /**
     * Index of the last 128-byte page, not a page count. For example, a 1000-byte file gives (1000
     * - 1) / 128 = 7, so pages 0 to 7 are sent.
     */
    private int oadBytesPage;
    /**
     * Local path of the downloaded binary, built from the last URL segment under the external
     * storage root.
     */
    private String newFilename;
    /**
     * Drives `handlerstartTimer` once per second. It is replaced on each `onResume`, so it only
     * ticks while the screen is in the foreground.
     */
    private Timer timer;

    private BatteryView device_update_progress;
    /**
     * Overwritten by each `getView` call, so it holds the button of the row bound most recently.
     */
    private Button btn_current_update;

    /**
     * Handles link loss and incoming data for the update. Data is only processed when
     * `App.device_type` is `OLD_DEVICE`.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A disconnect only interrupts the user while an update is in progress. Before it
                // starts or after it succeeds, nothing happens.
                if (!OAD_State.equals("SUCCESS") && !OAD_State.equals("NULL")) {
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
                    normalDialog.setTitle(getResources().getString(R.string.Notice));
                    normalDialog.setMessage(getResources().getString(R.string.Disconnected));
                    normalDialog.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Leaving after a lost link also closes the device panel and
                                    // ends the process, so nothing continues talking to the
                                    // device.
                                    FinishCurrentAndPanelActivity();
                                }
                            });
                    // 显示
                    normalDialog.show();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each notification carries a hex-text chunk. Chunks are gathered in
                // `stringReceiveBuffer` because one reply can span several notifications.
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.d(TAG, data + "发现一个数据包：");
                switch (App.device_type) {
                    case App.OLD_DEVICE:
                        // A chunk is appended while the buffer holds data; otherwise it starts a
                        // new buffer. This covers the initial null and the "" left after each
                        // clear.
                        if (stringReceiveBuffer != "" && stringReceiveBuffer != null) {
                            stringReceiveBuffer += data;
                        } else {
                            stringReceiveBuffer = data;
                        }
                        // 匹配一个标准的数据包
                        Matcher m = Pattern.compile(".*?(AA.*AC).*",
                                Pattern.CASE_INSENSITIVE).matcher(
                                stringReceiveBuffer);

                        // The greedy inner `.*` takes everything from the first AA to the last AC.
                        // For example, buffer "00AA0301A50158AC11" yields "AA0301A50158AC". A
                        // framed reply is handed to `RXD` and the buffer is emptied.
                        if (m.matches()) {
                            stringReceiveBuffer = "";
                            // Unframed replies fall to the state branches below. They steer the
                            // paged transfer, so their order follows the state order.
                            String stringReceiveOK = m.group(1);
                            Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");
                            // 标准数据包处理
                            RXD(stringReceiveOK);
                            ((TextView) findViewById(R.id.tv_debug))
                                    .setText(OAD_State);
                        } else {
                            // Checked on the whole buffer, so "06" and "43" arriving in two chunks
                            // still match "0643". That match ends the start phase.
                            if (OAD_State.equals("OADStart")) {
                                ((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + "/" + stringReceiveBuffer);
                                // 发现等待确认的数据包，准备下一步动作。
                                if (Pattern
                                        .compile(".*0643.*",
                                                Pattern.CASE_INSENSITIVE)
                                        .matcher(stringReceiveBuffer).matches()) {
                                    // Only the stage changes here. The first page goes out on the
                                    // next notification that reaches the OADStart_END branch.
                                    OAD_State = "OADStart_END";
                                    stringReceiveBuffer = "";
                                } else if (data
                                        .equalsIgnoreCase("43")) {

                                    // Frame size used for the first frame. The last frame uses the
                                    // same 133 bytes.
                                    int byteSize = 133;
                                    device_update_progress.updateBattery(30);
                                    Log.d(TAG, "第一步先由接收方，发送一个字符'C'  "
                                            + "送第一帧数据包，内容如下："
                                            + "SOH 00 FF Foo.c NUL[123] CRC CRC");
                                    // The first frame carries a fixed file name and the firmware
                                    // length as decimal text, e.g. "1000" for a 1000-byte file.
                                    // `oadBytes` must already be loaded by `RXD`.
                                    byte[] bytes = OADDataManager.getFirstFrame("MaBoardAES_x.bin",
                                            oadBytes.length + "", byteSize);

                                    String String_bytes = DigitalTrans
                                            .bytes2HexString(bytes);
                                    Log.d(TAG, "发送开始     第一帧数据包"
                                            + String_bytes);
                                    // The frame is sent as hex text, split by `Util.getStrList`
                                    // with a length of 40 and written piece by piece with a 20 ms
                                    // pause between writes.
                                    List<String> List_g = Util.getStrList(
                                            String_bytes, 40);
                                    for (int i = 0; i < List_g.size(); i++) {
                                        String sub_action = List_g.get(i);
                                        Util.delay(20);
                                        DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(sub_action);
                                        Log.d(TAG, i
                                                + " sub data : " + sub_action);
                                    }
                                    Log.d(TAG, "发送完成     第一帧数据包");

                                } else if (data.equalsIgnoreCase("FE")) {
                                    ((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + "/ Error: Find return 0xFE");
                                    // An "FE" reply re-sends the packed "03 A5 01" command after
                                    // two seconds. That command is the one `restartOAD` sends to
                                    // start the exchange.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("03 A5 01"));
                                        }
                                    }, 2 * 1000);
                                }


                            } else if (OAD_State
                                    .equals("OADStart_END")) {
                                // Any notification in OADStart_END starts paging. It sets the
                                // progress bar to 50, resets the index and sends page 0.
                                device_update_progress.updateBattery(50);
                                stringReceiveBuffer = "";
                                Log.d(TAG, "准备发送数据包  第一包");
                                OAD_State = "OADBatch_FRIST";
                                stringReceiveBuffer = "";
                                ((TextView) findViewById(R.id.tv_debug)).setText(OAD_State);
                                OADBatchIndex = 0;
                                // Counts the first send of page 0, so the timer starts its timeout
                                // count from 1.
                                Trytimers++;
                                sendOADBatch(OADBatchIndex);
                                Util.delay(20);
                            } else if ((data
                                    .equalsIgnoreCase("06") || data.equalsIgnoreCase("43"))
                                    && OAD_State
                                    .equals("OADBatch_FRIST")) {
                                // "06" advances to the next page. "43" leaves the index unchanged,
                                // so the same page is sent again below.
                                if (data.equalsIgnoreCase("06")) {// 接收到确认包，重置重试次数，并且将包索引自增。
                                    OADBatchIndex++;
                                    Trytimers = 0;
                                }
                                // 当页码小于等于最大页数时，
                                if (OADBatchIndex <= oadBytesPage) {
                                    // An "06" that arrives after the last page lands in the else
                                    // branch below, which ends paging.
                                    stringReceiveBuffer = "";
                                    ((TextView) findViewById(R.id.tv_debug))
                                            .setText(OAD_State + ":"
                                                            + OADBatchIndex + "/"
                                                            + oadBytesPage
                                                            + " Trytimers:"
                                                            + String.valueOf(Trytimers));
                                    // Immediate resends stop once `Trytimers` exceeds
                                    // `OADBatch_TryTimes`. After that only the timer handler
                                    // reacts, by restarting the update.
                                    if (Trytimers <= OADBatch_TryTimes) {
                                        // 直接调用回调函数，相比于超时简单点儿。
                                        Trytimers++;
                                        sendOADBatch(OADBatchIndex);
                                    }

                                    // Maps pages onto the upper half of the bar. With
                                    // `oadBytesPage` 7 and index 3: 50*3/7 = 21, plus 50 gives 71.
                                    device_update_progress.updateBattery(50 * DeviceFirmwareUpdateActivity.this.OADBatchIndex / oadBytesPage + 50);
                                } else {// 所有的包已经发完。等待下一步代码发送。
                                    // Reached when the index passes the last page. For a 1000-byte
                                    // file this happens on the "06" that raises the index to 8.
                                    OAD_State = "OADBatch_FINISH";
                                    ((TextView) findViewById(R.id.tv_debug))
                                            .setText(OAD_State);
                                }
                            } else if (OAD_State
                                    .equals("OADBatch_FINISH")) {
                                // As in the start phase, "0643" is looked for in the accumulated
                                // buffer. It moves the exchange to OADEnd.
                                if (Pattern
                                        .compile(".*0643.*",
                                                Pattern.CASE_INSENSITIVE)
                                        .matcher(stringReceiveBuffer).matches()) {
                                    OAD_State = "OADEnd";
                                    stringReceiveBuffer = "";
                                    ((TextView) findViewById(R.id.tv_debug))
                                            .setText(OAD_State + ":"
                                                    + OADBatchIndex + "/" + oadBytesPage
                                                    + " Trytimers:"
                                                    + String.valueOf(Trytimers));
                                }
                                // "04" is written on every notification in this stage, including
                                // the one that switches to OADEnd.
                                DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex("04");
                                Util.delay(100);
                            } else if (OAD_State
                                    .equals("OADEnd")) {
                                // Success is taken from any buffered text containing a "0"
                                // character.
                                if (Pattern
                                        .compile(".*0.*",
                                                Pattern.CASE_INSENSITIVE)
                                        .matcher(stringReceiveBuffer).matches()) {
                                    OAD_State = "SUCCESS";
                                    endDate = new Date(System.currentTimeMillis());

                                    // Elapsed milliseconds since the user confirmed the update.
                                    // The dialog shows it divided by 1000 as whole seconds, e.g.
                                    // 83500 ms shows "83s".
                                    long diff = endDate.getTime() - startDate.getTime();//这样得到的差值是毫秒级别


                                    stringReceiveBuffer = "";
                                    ((TextView) findViewById(R.id.tv_debug))
                                            .setText(OAD_State);
                                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
                                    normalDialog.setTitle(getResources().getString(R.string.Notice));
                                    normalDialog.setMessage(getResources().getString(R.string.device_oad_success) + "\n\r" + String.valueOf((int) (diff / 1000)) + "s");
                                    normalDialog.setPositiveButton(getResources().getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    FinishCurrentAndPanelActivity();
                                                }
                                            });
                                    // 显示
                                    normalDialog.show();
                                }
                                // The closing frame is sent on every notification in OADEnd,
                                // including the one that reaches SUCCESS. It is a 133-byte buffer
                                // filled by `OADDataManager.lastFrame`.
                                int byteLenth = 133;
                                byte[] bytes = new byte[byteLenth];
                                OADDataManager.lastFrame(bytes, byteLenth);
                                String String_bytes = DigitalTrans
                                        .bytes2HexString(bytes);
                                Log.d(TAG, "发送开始     最后一帧数据包 : " + String_bytes);
                                List<String> List_Batch = Util.getStrList(
                                        String_bytes, 40);
                                for (int i_Batch = 0; i_Batch < List_Batch.size(); i_Batch++) {
                                    String sub_action = List_Batch
                                            .get(i_Batch);
                                    DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(sub_action);
                                    Log.d(TAG, i_Batch
                                            + " sub sub data : " + sub_action);
                                    Util.delay(20);
                                }
                            } else {
                                // In NULL, SUCCESS, or OADBatch_FRIST with a reply other than "06"
                                // or "43", the chunk is only logged. The buffer is not cleared
                                // here, so later chunks keep appending to it.
                                Log.d(TAG,
                                        "发现无效数据包 缓存，抛弃！"
                                                + stringReceiveBuffer);
                            }
                        }

                        // Other values of `App.device_type` fall through the switch, so their data
                        // is ignored here.
                        break;

                }
            }
        }
    };

    /**
     * Sends page `i` of `oadBytes`. Page `i` is entry `i` of the hex text split at 256 characters,
     * i.e. 128 bytes, which matches the 128 used for `oadBytesPage`. Callers keep `i` between 0
     * and `oadBytesPage`.
     */
    void sendOADBatch(int i) {
        // The whole file is re-encoded and re-split on every call, so the page boundaries always
        // come from the same split.
        List<String> List_g = Util.getStrList(DigitalTrans.bytes2HexString(oadBytes), 256);
        String sub_page = List_g.get(i);

        byte[] sub_bytes = DigitalTrans.hex2byte(sub_page);

        // Frame numbers start at 1 and are cast to a byte, so page 255 is numbered 0 and larger
        // page counts wrap.
        byte[] bytes = OADDataManager.getBatchFrame(sub_bytes, (byte) (i + 1));
        String String_bytes = DigitalTrans
                .bytes2HexString(bytes);

        Log.d(TAG, "数据 " + "页数:" + i + "/" + oadBytesPage
                        + "\r\nString_bytes" + String_bytes);
        // Each batch frame is written as hex text in pieces from `Util.getStrList` with a length
        // of 40, pausing 20 ms after each write.
        List<String> List_Batch = Util.getStrList(
                String_bytes, 40);
        for (int i_Batch = 0; i_Batch < List_Batch.size(); i_Batch++) {
            String sub_action = List_Batch
                    .get(i_Batch);
            DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(sub_action);
            Log.d(TAG, i_Batch
                    + " sub sub data : " + sub_action);
            Util.delay(20);
        }
    }

    /**
     * Handles one framed reply, passed in as the text from AA to AC.
     */
    void RXD(String data) {
        // Exact match only. This reply starts the update: it sets OADStart, sends the enter-update
        // command and loads the file.
        if (Pattern.compile("AA0301A50158AC").matcher(data).matches()) {
            OAD_State = "OADStart";
            // The command ends with the serial number as hex followed by 01. It is packed by
            // `BluetoothDataPacket.Pack` and then split for writing.
            String action = BluetoothDataPacket.Pack("03 A6 30 0C "
                    + DigitalTrans.string2HexString(SN) + " " + "01");

            ((TextView) findViewById(R.id.tv_debug)).setText(action);

            Log.d(TAG, "发送进入更新");
            List<String> List_g = Util.getStrList(action, 40);
            for (int i = 0; i < List_g.size(); i++) {
                String sub_action = List_g.get(i);
                DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(sub_action);
                Log.d(TAG, "sub_action1 : " + sub_action);
                Util.delay(20);
            }

            // Loading after the command is sent means `oadBytes` and `oadBytesPage` exist before
            // the "43" reply that asks for the first frame.
            oadBytes = loadFile(newFilename);
            // Integer division gives the last page index. A 256-byte file gives 255 / 128 = 1, so
            // two full pages.
            oadBytesPage = (oadBytes.length - 1) / 128;
        }
        // 发现指令错误响应包
        else if (Pattern.compile(".*A502.*").matcher(data).matches()) {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
            normalDialog.setTitle(getResources().getString(R.string.Notice));
            normalDialog.setMessage(getResources().getString(R.string.The_device_cannot_execute_this_action));
            normalDialog.setPositiveButton(getResources().getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Only this screen closes here; the state is left as it was.
                            finish();
                        }
                    });
            // 显示
            normalDialog.show();
        }
    }

    /**
     * Starts or restarts the whole exchange. It is called when a download finishes and when the
     * timer sees about 20 silent ticks while paging.
     */
    void restartOAD() {
        ((TextView) findViewById(R.id.tv_debug))
                .setText("Download success");
        // 动作从头开始。
        OAD_State = "OADStart";
        // Progress drops back to the value set when the update was confirmed.
        device_update_progress.updateBattery(5);
        // The device's answer to this command reaches `RXD`. There the exact matching reply
        // triggers the enter-update command.
        DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("03 A5 01"));
        ((TextView) findViewById(R.id.tv_debug))
                .setText("retry => 03 A5 01");
        // Clearing the counter and buffer prevents a stale timeout count or partial reply from
        // carrying into the new attempt.
        Trytimers = 0;
        stringReceiveBuffer = "";
    }

    /**
     * Reads the whole file into one array, sized by `available()` and filled by a single `read`.
     * Returns null if opening or reading throws.
     */
    public static byte[] loadFile(String newPathFileName) {

        File file = new File(newPathFileName);
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            int length = fis.available();

            buffer = new byte[length];
            fis.read(buffer);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }


    /**
     * Sets up the screen, fetches the version list and starts the watchdog timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉Activity上面的标题栏
        setContentView(R.layout.activity_device_firmware_update);

        // Keeps the screen on so the device stays awake during a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // for debug
        ((TextView) findViewById(R.id.tv_debug))
                .setText("");

        // get the update data
        Intent intent = getIntent();
        // The extras come from the launching screen. `Activity` names that screen and selects
        // which list URL is queried.
        HardwareVersion = intent
                .getStringExtra("HardwareVersion");
        SoftwareVersion = intent
                .getStringExtra("SoftwareVersion");
        SN = intent.getStringExtra("SN");
        Activity = intent.getStringExtra("Activity");
        // set progress
        device_update_progress = (BatteryView) findViewById(R.id.device_update_progress);

        // set data
        ((TextView) findViewById(R.id.tv_fw_s)).setText(SoftwareVersion);
        ((TextView) findViewById(R.id.tv_fw_h)).setText(HardwareVersion);
        // set quit button
        findViewById(R.id.deviceinfos_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quit();
                    }
                });
        // The list is bound to `versionList` through `updateAdapter`, so it stays empty until the
        // HTTP reply fills the list.
        ListView listView = (ListView) this.findViewById(R.id.device_update_listview);
        listView.setAdapter(updateAdapter);

        if (Util.isNetworkConnected(this)) {
            String url = "http://firmware.example:8800/beibaoshi/index.php?" + "hversion=" + HardwareVersion;
            // When launched from DeviceControlActivity, the query adds show_all=1 before the
            // hardware version.
            if (Activity.equalsIgnoreCase("DeviceControlActivity")) {
                url = "http://firmware.example:8800/beibaoshi/index.php?" + "show_all=" + "1&" + "hversion=" + HardwareVersion;
            }
            if (Util.isNetworkConnected(this)) {
                Util.showprogressdialog(DeviceFirmwareUpdateActivity.this, "Loading...", true, false);
                // The reply is handled on the main thread. It is parsed as a JSON array; empty or
                // unparsable replies leave the list empty.
                PhoneCallBack rc = new PhoneCallBack(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            if (Util.xh_pDialog != null) Util.xh_pDialog.dismiss();
                            String result = msg.obj.toString();
                            // The list is rebuilt on each reply, so repeat replies do not
                            // duplicate rows.
                            versionList.clear();
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                if (jsonArray.length() > 0) {
                                    // Iterating from the end lists the last array entry first. An
                                    // entry missing any of the five keys throws `JSONException`
                                    // and stops the fill at that point.
                                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        UpdateVersion bv = new UpdateVersion();
                                        bv.desc = jsonObject.getString("desc");
                                        // Rows display hardware and software version together,
                                        // e.g. "2.0 / 1.3".
                                        bv.sversion = jsonObject.getString("hversion") + " / " + jsonObject.getString("sversion");
                                        bv.url = jsonObject.getString("downloadURL");
                                        bv.url_2 = jsonObject.getString("downloadURL_2");
                                        versionList.add(bv);
                                    }
                                } else {
                                    ((TextView) findViewById(R.id.tv_debug))
                                            .setText("" + result);
                                }
                                // Refreshing goes through `handler` with what=1. That is the only
                                // message `handler` acts on.
                                handler.sendEmptyMessage(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Util.showTips(DeviceFirmwareUpdateActivity.this, e.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showTips(DeviceFirmwareUpdateActivity.this, e.getMessage());
                        }
                    }
                });

                // `HttpIo` is given the URL and callback; its reply reaches the `PhoneCallBack`
                // handler above.
                new HttpIo(this, url, rc);
            } else {
                Util.showTips(this, getResources().getString(R.string.Network_connection_failed));
            }
        } else {
            // Without a network at start, the only way out of the dialog finishes the screen and
            // ends the process.
            AlertDialog alert = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.Notice)).setMessage(getResources().getString(R.string.Network_connection_failed))
                    .setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DeviceFirmwareUpdateActivity.this.finish();
                                    System.exit(0);
                                }
                            }).create();
            alert.show();
        }
        // This timer is cancelled and replaced in `onResume`, which runs right after creation.
        startTimer();
    }

    /**
     * Back and the header back button both come here. Leaving is direct only before an update
     * starts or after it succeeds.
     */
    void quit() {
        if (OAD_State.equalsIgnoreCase("NULL") || OAD_State.equalsIgnoreCase("SUCCESS")) {
            super.onBackPressed();
            finish();
        } else {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
            normalDialog.setTitle(getResources().getString(R.string.Notice));
            normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
            normalDialog.setNegativeButton(getResources().getString(R.string.Forced_Quit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Resetting the state lets the re-entered `onBackPressed`, which calls
                            // this method again, take the direct exit branch.
                            OAD_State = "NULL";
                            onBackPressed();
                        }
                    });
            normalDialog.setPositiveButton(getResources().getString(R.string.Continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            // 显示
            normalDialog.show();
        }
    }

    /**
     * Routes the system back key through the same guard as the header button.
     */
    @Override
    public void onBackPressed() {
        quit();
    }

    List<UpdateVersion> versionList = new ArrayList<UpdateVersion>();
    /**
     * Rows show a version and its notes plus an update button. `getItem` and `getItemId` return
     * fixed values, so only `getCount` and `getView` carry data.
     */
    BaseAdapter updateAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return versionList == null ? 0 : versionList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            // New rows are inflated once and keep their child views in a `ViewHolder` tag.
            // Recycled rows reuse it instead of looking the views up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_firmware_adapter, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_sversion = (TextView) convertView.findViewById(R.id.tv_sversion);
                viewHolder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
                viewHolder.btn_update = (Button) convertView.findViewById(R.id.btn_update_fw);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tv_note.setText(versionList.get(position).desc);
            viewHolder.tv_sversion.setText(versionList.get(position).sversion + "");
            Log.i("tag", "versionList:" + versionList.get(position).sversion);
            btn_current_update = viewHolder.btn_update;
            // A new listener is set on each bind. It captures `position`, so a recycled button
            // always updates the row it now shows.
            viewHolder.btn_update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
                    normalDialog.setTitle(getResources().getString(R.string.Notice));
                    normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
                    normalDialog.setNegativeButton(getResources().getString(R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    normalDialog.setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // record start time
                                    startDate = new Date(System.currentTimeMillis());
                                    // The timer for the elapsed-seconds report starts here, before
                                    // the download, so the shown time includes download time.
                                    device_update_progress.updateBattery(5);
                                    final UpdateVersion version = versionList.get(position);
                                    String BinUrl = version.url;
                                    String path;

                                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    // The local file name is the text after the last "/" of the
                                    // URL. An older file with that name is removed first, so the
                                    // download starts from an empty file.
                                    String filename = BinUrl.substring(BinUrl.lastIndexOf("/") + 1);
                                    newFilename = path + "/" + filename;

                                    File file = new File(newFilename);
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    // The download runs off the main thread; its result is handled back on it.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // 构造URL
                                                URL url = new URL(BinUrl);
                                                // The policy only logs disk and network access
                                                // detected on this worker thread; it does not stop
                                                // the download.
                                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
                                                StrictMode.setThreadPolicy(policy);
                                                // 打开连接
                                                URLConnection con = url.openConnection();
                                                //获得文件的长度

                                                int contentLength = con.getContentLength();
                                                System.out.println("长度 :" + contentLength);
                                                // 输入流
                                                InputStream is = con.getInputStream();

                                                // 1K的数据缓冲
                                                byte[] bs = new byte[1024];
                                                // 读取到的数据长度
                                                int len;
                                                // 输出的文件流
                                                OutputStream os = new FileOutputStream(newFilename);
                                                // 开始读取
                                                while ((len = is.read(bs)) != -1) {
                                                    os.write(bs, 0, len);
                                                }
                                                // 完毕，关闭所有链接
                                                os.close();
                                                is.close();
                                                // The device exchange begins only after the file is
                                                // fully written and closed, because `RXD` later
                                                // reads it from disk.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        restartOAD();
                                                    }
                                                });
                                            } catch (final Exception ex) {
                                                // A failed download resets the bar to 0 and reports
                                                // the exception message. `OAD_State` is unchanged,
                                                // so no exchange is started.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((TextView) findViewById(R.id.tv_debug))
                                                                .setText("Download error:" + ex.getMessage());
                                                        device_update_progress.updateBattery(0);
                                                        Util.showTips(DeviceFirmwareUpdateActivity.this, "Download Error:\r\n" + ex.getMessage());
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            });
                    // 显示
                    normalDialog.show();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tv_sversion;
            TextView tv_note;
            Button btn_update;
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what=1, sent after the version list is rebuilt, refreshes the list.
            if (msg.what == 1) {
                updateAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Holds hex text gathered from data notifications until it forms a frame or matches the
     * expected reply. It is null until the first chunk arrives.
     */
    private String stringReceiveBuffer;
    /**
     * Called once per second from the `Timer` thread through this main-thread handler, so it can
     * touch views and shared fields.
     */
    Handler handlerstartTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("FastWheelSDK", String.valueOf(Trytimers));
            // The cap keeps the counter from growing without bound while idle in other states.
            if (Trytimers > 100) {
                Trytimers = 100;
            }
            // 主要在于异常处理
            // 每秒检查一次，重试次数超过上限后进行超时处理。
            if (OAD_State
                    .equals("OADBatch_FRIST")) {
                ((TextView) findViewById(R.id.tv_debug)).setText(OAD_State
                        + ":" + OADBatchIndex + "/" + oadBytesPage
                        + " Trytimers:" + String.valueOf(Trytimers)
                        + " Handler Timer");
                // The timeout only applies in OADBatch_FRIST. Each "06" resets the counter, so
                // about 20 silent ticks after a page send lead to `restartOAD`.
                if (Trytimers > OADBatch_TryTimes) {// 超时处理阶段
                    ((TextView) findViewById(R.id.tv_debug))
                            .setText(OAD_State + ":" + OADBatchIndex + "/"
                                    + oadBytesPage + " Trytimers:"
                                    + String.valueOf(Trytimers) + " Timer Out");
                    if (Trytimers >= 20) {
                        restartOAD();
                    }
                }
                // Counts one more second without a page acknowledgement; the ">= 20" check above
                // compares against this running count.
                Trytimers++;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns to `MainActivity`, shuts the device panel through its `SystemExit`, then finishes
     * this screen and ends the process.
     */
    void FinishCurrentAndPanelActivity() {
        Intent intent = new Intent(DeviceFirmwareUpdateActivity.this, MainActivity.class);
        startActivity(intent);
        DevicePanelActivity.getDevicePanelActivity().SystemExit();
        finish();
        System.exit(0);
    }

    /**
     * Posts an empty message to `handlerstartTimer` every second, starting one second after the
     * call.
     */
    private void startTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                handlerstartTimer.sendMessage(message);
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    /**
     * The receiver is registered only while in the foreground. Cancelling the old timer first
     * keeps exactly one timer ticking.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (timer != null) {
            timer.cancel();
        }
        startTimer();
    }

    /**
     * Unregistering stops reply handling and cancelling stops timeouts, so a backgrounded update
     * pauses on this side.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stops the timer for good and drops the reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        timer = null;
    }

    /**
     * Subscribes to four GATT broadcasts. The receiver acts only on disconnection and data
     * available; the other two arrive and are ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
