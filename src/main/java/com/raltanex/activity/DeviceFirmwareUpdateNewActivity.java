/*
 * Runs firmware updates for a paired device, either its Bluetooth module (update type 0) or its
 * ECU (type 1). Version checks over HTTP fill versionList, which the list adapter shows with one
 * update button per newer image. Confirming an update downloads the image on a worker thread and
 * calls restartOAD, which sends an upgrade command; replies arrive through the BLE notify callback
 * in dataUnsolveProcess. Type 0 images then go to the Nordic DFU service, and type 1 images are
 * written over BLE. OAD_State is shared by all of these paths, and a one-second timer reads it to
 * resend commands, time out or report success.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.pelvivo.view.BatteryView;
import com.google.gson.Gson;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.dfu.DfuService;
import com.raltanex.util.AESUtils;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.UpdateVersion;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Depends on DevicePanelNewActivity's static BLE device and its service and characteristic UUIDs,
 * which must be set before this screen opens.
 */
public class DeviceFirmwareUpdateNewActivity extends Activity  {

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Requested together when write access is missing; the same request code is used for the
	 * network permission request.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };//若没有此权限请开启
	private static final String TAG = "RaltaNex";
	/**
	 * Holds the text "V" + IoT hardware version + "." + IoT firmware version, shown in the
	 * software-version field.
	 */
	private String SoftwareVersion;
	/**
	 * Holds the same "V<hard>.<firmware>" form built from the ECU versions.
	 */
	private String HardwareVersion;

	/**
	 * The DFU-mode device that the DFU service connects to, resolved from the address made by
	 * get_dfu_mac.
	 */
	private BluetoothDevice selectedDevice;
	/**
	 * Update states: Stop is idle, Start waits for the device to accept the upgrade command, Batch
	 * is transferring, and Success is a finished transfer waiting for the timer to show the result
	 * dialog.
	 */
	private final int OADStop = 0;
	private final int OADStart = 1;
	private final int OADBatch = 2;
	private final int OADSuccess = 3;
	/**
	 * The whole downloaded image, read into memory; sendUpgradeFileSize and sendUpgradeFile both
	 * read it, so they must not run before a download has finished.
	 */
	private byte[] oadBytes;

	private int OAD_State = OADStop;
	private BatteryView device_update_progress;
	/**
	 * Ticks spent in the Start state since the upgrade command was last sent; the timer resends
	 * the command when this reaches 3.
	 */
	private int Trytimers = 0;
	private Timer timer;

	/**
	 * Last DFU failure text, set on abort or error.
	 */
	String dfuErr;

	private TextView debug_message;
	/**
	 * Gson fills these fields from the version JSON keys of the same names; a key that is missing
	 * leaves the default 0 or empty string, and a version of 0 never counts as newer.
	 */
	public class UpdateInfo{
		int notify = 0;
		int version = 0 ;
		String changelogCN = "";
		String changelogEN = "";
	}

	/**
	 * Rows shown in the update list; entries are added only on the main thread, and the adapter is
	 * refreshed through handler message 1.
	 */
	List<UpdateVersion> versionList = new ArrayList<>();
	/**
	 * Refers to the button of the row bound most recently, since each getView call overwrites it.
	 */
	private Button btn_current_update;

	/**
	 * Shows one row per available update; getItem and getItemId are not used, and each row button
	 * starts the download for its own position.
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



		class ViewHolder{
			TextView tv_note;
			TextView tv_sversion;
			Button btn_update;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored in a recycled view's tag, so findViewById runs once per
			// inflated row.
			ViewHolder viewHolder ;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_firmware_adapter,null);
				viewHolder = new ViewHolder();
				viewHolder.tv_sversion = (TextView) convertView.findViewById(R.id.tv_sversion);
				viewHolder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
				viewHolder.btn_update = (Button) convertView.findViewById(R.id.btn_update_fw);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tv_note.setText(versionList.get(position).desc);
			viewHolder.tv_sversion.setText("" + versionList.get(position).sversion);
			Log.i("tag","versionList:"+versionList.get(position).sversion);
			btn_current_update = viewHolder.btn_update;
			viewHolder.btn_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks are ignored unless no update is running, so a second update cannot
					// start in the middle of a transfer.
					if(OAD_State == OADStop) {
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
						normalDialog.setTitle(getResources().getString(R.string.Notice));
						normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
						normalDialog.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						normalDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Resets the timeout count here and not in restartOAD, so retries
								// in the Start state do not extend the 30-tick limit; the same
								// count goes on rising through the Batch state.
								startDate = new Date(System.currentTimeMillis());
								ota_timeout_count = 0;

								device_update_progress.updateBattery(5);
								UpdateVersion version = versionList.get(position);
								String BinUrl = version.url;
								// The image is stored in external storage under the last path
								// segment of its URL; for example, a URL ending in "/7/ecu.bin"
								// gives "<storage>/ecu.bin".
								String path = Environment.getExternalStorageDirectory().getAbsolutePath();
								String filename = BinUrl.substring(BinUrl.lastIndexOf("/") + 1);
								newFilename = path + "/" + filename;

								File file = new File(newFilename);
								// Removes an older copy first, so a failed download cannot leave a
								// stale image to be flashed.
								if (file.exists()) {
									file.delete();
								}
								// The download runs off the main thread; its result is handled back on it.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											URL url = new URL(BinUrl);

											// Logs disk and network use on this worker thread;
											// penaltyLog only writes a log and does not block
											// these calls.
											StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
													.penaltyLog().build();
											StrictMode.setThreadPolicy(policy);
		                /*得到连接（可能是断开的），其实建立连接的方法为con.connect()*/
											URLConnection con = url.openConnection();
											int ContentLength = con.getContentLength();

											System.out.println("长度 :" + ContentLength);
		                /*连接指定的资源*/
											InputStream is = con.getInputStream();
		                /*获取网络输入流*/
											byte[] bytes = new byte[1024];
											// Copies the response stream into the file in
											// 1024-byte chunks until read returns -1.
											int len;
											FileOutputStream downloadFile = new FileOutputStream(newFilename);
		                /*建立一个新的文件*/
											while ((len = is.read(bytes)) != -1) {
		                    /*不停地从网络读取内容，放到文件中*/
												downloadFile.write(bytes, 0, len);
												downloadFile.flush();
											}
											downloadFile.close();
											is.close();

											// Recorded before restartOAD runs, because restartOAD
											// and the reply handling choose the IoT or ECU path
											// from update_type.
											update_type = version.type;
											if (update_type == 0) {
												// Only the DFU path needs a URI for the zip package;
												// the ECU path uses oadBytes alone.
												fileStreamUri = Uri.fromFile(file);
											}

											// Loads the whole file into memory; both the size
											// command and the ECU write read oadBytes.
											oadBytes = loadFile(newFilename);

											// UI updates and the state change must happen on the
											// main thread, where the timer handler also reads
											// OAD_State.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													restartOAD(0);
												}
											});

										} catch (final Exception ex) {
											// Any download or file error lands here: the progress
											// bar goes back to 0 and OAD_State stays as it was, so
											// the row button can be used again.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													((TextView) findViewById(R.id.tv_debug)).setText("Download error:"+ex.getMessage());
													device_update_progress.updateBattery(0);
													Util.showTips(DeviceFirmwareUpdateNewActivity.this, "Download Error:\r\n" + ex.getMessage());
												}
											});
										}
									}
								}).start();
							}
						});
						normalDialog.show();
					}
				}
			});
			return convertView;
		}

	} ;



	/**
	 * 0 selects the Bluetooth-module DFU path and 1 the ECU BLE-write path; copied from the chosen
	 * UpdateVersion.type once the download finishes.
	 */
	int update_type = 0;

	/**
	 * Created on the main thread during construction, so network callbacks can post message 1 here
	 * to refresh the list safely.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				updateAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 请求权限
	 *
	 * @param activity
	 */
	public static void verifyStoragePermissions(Activity activity) {

		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity,
				"android.permission.WRITE_EXTERNAL_STORAGE");

		// Asks for storage access only when write access is missing; the result is not awaited,
		// and the rest of onCreate continues straight away.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE);
		}

		int permission2 = ActivityCompat.checkSelfPermission(activity,
				"android.permission.INTERNET");

		// INTERNET and ACCESS_NETWORK_STATE are asked for only when INTERNET is reported as not
		// granted.
		if (permission2 != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity,new String[]{"android.permission.INTERNET","android.permission.ACCESS_NETWORK_STATE"},
					REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_firmware_update);

		verifyStoragePermissions(this);

		// Keeps the screen on so the device does not sleep during a long transfer.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((TextView)findViewById(R.id.ecu_version_str)).setText(R.string.ecu_version);
		((TextView)findViewById(R.id.iot_version_str)).setText(R.string.display_version);


		((TextView)findViewById(R.id.tv_debug)).setText("");
		debug_message = ((TextView)findViewById(R.id.tv_debug));


		// For example, ECU hardware 2 and firmware 15 give "V2.15".
		HardwareVersion = "V"+App.ecu_hardversion + "." + App.ecu_firmwareversion;
		SoftwareVersion = "V"+App.iot_hardversion + "." + App.iot_firmwareversion;;

		device_update_progress = findViewById(R.id.device_update_progress);
		((TextView) findViewById(R.id.tv_fw_s)).setText(SoftwareVersion);
		((TextView) findViewById(R.id.tv_fw_h)).setText(HardwareVersion);
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    quit();

			}
		});
		if(!BleManager.getInstance().isBlueEnable())
			BleManager.getInstance().enableBluetooth();


		// Subscribes to the read characteristic of the panel's connected device; every
		// notification goes to dataUnsolveProcess, which drives the upgrade handshake.
		BleManager.getInstance().notify(
				DevicePanelNewActivity.currentBleDevice,DevicePanelNewActivity.uuidService,
				DevicePanelNewActivity.uuidCharacteristicRead,
				new MyBleNotifyCallback() );
		ListView listView = (ListView) findViewById(R.id.device_update_listview);
		listView.setAdapter(updateAdapter);

		// Clears the list before the two HTTP checks add entries asynchronously.
		versionList.clear();
		check_new_firmware();


		fileType = 0;

		// Lets DFU progress, completion, abort and error events reach dfuProgressListener until
		// onDestroy unregisters it.
		DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

		// onResume cancels this timer and starts a new one, so the next step after onCreate leaves
		// a single running timer.
		startTimer();
	}

	/**
	 * Handles encrypted device notifications that drive the upgrade handshake: byte 2 of the
	 * decrypted frame selects the reply, and byte 4 equal to 1 means the device accepted. Any
	 * other value in byte 4 stops the update and shows the reject notice.
	 */
	public void dataUnsolveProcess(byte[] originData)
	{
		// Null or empty notifications are ignored without changing state.
		if (originData == null || originData.length == 0) {
			return;
		}
		byte data[] = originData;
		byte decryBuf[] = null;
		try {
			decryBuf = AesEntryDetry.decrypt(data);
			LogUtils.i("onCharacteristicChanged decrypt success");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.i("onCharacteristicChanged decrypt failure");
		}
		// A frame that fails decryption is dropped, so the timer's retry or timeout handles the
		// missing reply.
		if (decryBuf == null)
			return;
		LogUtils.i("0x：" + AESUtils.BytetohexString(data).toLowerCase());
		// Reads bytes 2 to 4, so a decrypted frame must hold at least five bytes.
		byte cmd1 = decryBuf[3];
		byte cmd = decryBuf[2];
		switch(decryBuf[2]) {
			case -128:

				// For the Bluetooth-module path, an accepting reply sends the file size, then one
				// second later runs sendUpgradeFile, which starts DFU.
				if (decryBuf[4] == 1) {
					if (update_type == 0) {
						sendUpgradeFileSize(update_type);
						new android.os.Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								sendUpgradeFile(update_type);
							}
						}, 1000);
					}

				} else {
					OAD_State =  OADStop;
					show_notice_info(0);
				}

				break;
			// An accepting reply here also calls sendUpgradeFile; on the type-0 path the
			// Batch-state check in sendUpgradeFile stops DFU from starting a second time.
			case -127:

				if (decryBuf[4] == 1) {
					sendUpgradeFile(update_type);
				} else {
					OAD_State =  OADStop;
					show_notice_info(0);
				}
				break;

			// The error byte is read but does not change state.
			case -126:
				byte ack_error = decryBuf[4];
				break;

			// An accepting reply on this code sends the file; on the ECU path that is the BLE
			// write of the whole image.
			case -111:
				if (decryBuf[4] == 1) {
					sendUpgradeFile(update_type);
				} else {
					OAD_State =  OADStop;

					show_notice_info(0);
				}
				break;
			// An accepting reply here sends the file size only when the ECU path is active, and
			// its acknowledgement then leads to the file send.
			case -112:

				if (decryBuf[4] == 1) {
					if (update_type == 1) {
						sendUpgradeFileSize(update_type);
					}
				} else {
					OAD_State =  OADStop;

					show_notice_info(0);
				}
				break;

		}
	}


	/**
	 * Picks the IoT or ECU size command, puts oadBytes.length into bytes 4 to 7 of its payload and
	 * sends it; a command that is not set makes this a no-op.
	 */
	private void sendUpgradeFileSize(int type) {
		CMDBean cmdBean = null;
		if(type == 0)
			cmdBean = AppCMD.upgradeFileSizeCMDBean;
		else cmdBean= AppCMD.upgradeECUFileSizeCMDBean;
		if (cmdBean == null)
			return;
		byte []b = cmdBean.getCmd();
		// file size goes into bytes 4..7 of the command
		System.arraycopy(AESUtils.intToByte4( oadBytes.length),0,b,4,4);
		cmdBean.setCmd(b);
		// Sent as a separate command; the device's acceptance of it arrives later through
		// dataUnsolveProcess.
		IoTBluetooth.sendCMDToDevice(cmdBean);
	}



	/**
	 * Type 0 hands the image to the DFU service; any other type writes oadBytes over BLE and
	 * reports progress by packet.
	 */
	private void sendUpgradeFile(int type) {

		if (type == 0) {
			// The size acknowledgement and the delayed send after it both come here: DFU starts once.
			if (OAD_State == OADBatch)
				return;
			LogUtils.i("IOT OTA data :" + oadBytes.length + "bytes");


			onUploadClicked();
		}
		else
		{
			// Set before the write, so the timer switches to the 300-tick Batch timeout and stops
			// resending the upgrade command.
			OAD_State = OADBatch;
			LogUtils.i("ECU OTA data :" + oadBytes.length + "bytes");

			// The BLE library splits the array into packets and calls onWriteSuccess once per
			// packet with its index and the total.
			BleManager.getInstance()
					.write(DevicePanelNewActivity.currentBleDevice,
							DevicePanelNewActivity.uuidService,
							DevicePanelNewActivity.uuidCharacteristicWrite, oadBytes,
							new BleWriteCallback() {

								@Override
								public void onWriteSuccess(int current, int total, byte[] justWrite) {


									// The last packet marks success, and the next timer tick shows
									// the success dialog.
									if (current == total) {
										OAD_State = OADSuccess;
										LogUtils.i("OTA SUCCESS data:%d", total);
									}

									// For example, packet 50 of 200 gives 50 * 100 / 200 = 25
									// percent.
									device_update_progress.updateBattery (current * 100 / total);
									LogUtils.i("OTA S data:%d/%d", current, total);

								}

								// A failed packet is only logged; the Batch timeout later stops
								// the update if no further progress arrives.
								@Override
								public void onWriteFailure(final BleException exception) {
									LogUtils.i("OTA data send fail");
								}
							});

		}

	}
	/**
	 * showid 0 shows the reject message and any other value the update-error message; the dialog
	 * closes itself after two seconds.
	 */
	void show_notice_info(int showid)
	{
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
		normalDialog.setTitle(getResources().getString(R.string.Notice));
		if (showid == 0)
			normalDialog.setMessage(getResources().getString(R.string.oad_reject_content));
		else {
			normalDialog.setMessage(getResources().getString(R.string.Fireware_updateError));
		}
		normalDialog.setCancelable(true);
		AlertDialog dlg= normalDialog.create();
		dlg.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
			}
		}, 2000);

	}
	/**
	 * Moves to the Start state, which makes the timer resend through this method every 3 ticks;
	 * try_count is shown only in the debug text.
	 */
	void restartOAD(int try_count)
	{
		((TextView) findViewById(R.id.tv_debug)).setText("Download success ,Retry:" + try_count);
		OAD_State = OADStart;
		device_update_progress.updateBattery(5);
		// Any positive update_type sends the ECU upgrade command; 0 sends the Bluetooth-module
		// command.
		if(update_type > 0)
			IoTBluetooth.sendCMDToDevice(AppCMD.upgradeECUCMDBean);
		else
			IoTBluetooth.sendCMDToDevice(AppCMD.upgradeCMDBean);
	}

	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Compares the language code only, so every Chinese locale, whatever its region, returns
		// true and picks changelogCN.
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}
	/**
	 * Subscription success and failure are ignored; every notification goes to dataUnsolveProcess.
	 */
	public class MyBleNotifyCallback extends BleNotifyCallback{
		@Override
		public void onNotifySuccess() {

		}

		@Override
		public void onNotifyFailure(final BleException exception) {

		}

		@Override
		public void onCharacteristicChanged(byte[] originData) {
			dataUnsolveProcess(originData);
		}
	}

	/**
	 * Absolute path of the downloaded image, shared by the download thread, loadFile and the DFU
	 * zip setup.
	 */
	private String newFilename;
	/**
	 * Reads the file in one call into a buffer sized by available(); returns null if the file
	 * cannot be opened, and a read error is only printed.
	 */
	public static byte[] loadFile(String absolutePath) {
		byte[] buffer = null;
		File file = new File(absolutePath);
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
	
	//use http json to get the version data info
	public void sendRequestWithOkHttp(){

		// Both URLs are built from the product id and the matching hardware version, so each
		// module gets its own version file.
		final String ecu_info_url = "http://firmware.example:8800/updates/firmware/"+App.product_id+"/"+App.ecu_hardversion+"/ecu_info.json";
		final String iot_info_url = "http://firmware.example:8800/updates/firmware/"+App.product_id+"/"+App.iot_hardversion+"/info.json";
		// Five-second connect, write and read timeouts with no automatic retry; a failed check
		// just leaves that entry out of the list.
		OkHttpClient client = new OkHttpClient().newBuilder()
				.connectTimeout(5, TimeUnit.SECONDS)
				.writeTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.retryOnConnectionFailure(false)
				.build();

		Request.Builder request = new Request.Builder();
		request.url(iot_info_url);
		final Call call = client.newCall(request.build());
		// Both requests run asynchronously and in parallel, so the list order depends on which
		// reply comes first.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Timeout and connection errors are treated the same way; every failure is only
				// logged.
				if (e instanceof SocketTimeoutException) {

				}
				if(e instanceof ConnectException){

				}
				LogUtils.i(e);
			}

			protected void finalize() throws Throwable {
				LogUtils.i("http end");
				super.finalize();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A non-success status adds nothing and does not refresh the list.
				if(response.isSuccessful()) {
					String responseData = response.body().string();
					LogUtils.i("iot get json file", responseData);
					Gson gson = new Gson();
					UpdateInfo info = gson.fromJson(responseData, UpdateInfo.class);
					UpdateVersion updateVersion = new UpdateVersion();
					// Offered only when the server sets notify above 0 and its version is higher;
					// for example, firmware 5 with server version 7 adds "Bluetooth V<hard>.7".
					if(info.notify>0 && App.iot_firmwareversion < info.version) {
						if (isZh()) {
							updateVersion.desc = info.changelogCN;
						} else {
							updateVersion.desc = info.changelogEN;
						}
						// The package path ends with the new version number and the DFU zip name,
						// which the download stores under that file name.
						updateVersion.url = "http://firmware.example:8800/updates/firmware/" + App.product_id + "/" + App.iot_hardversion + "/" + info.version + "/app_dfu_package.zip";
						updateVersion.sversion = "Bluetooth V" + App.iot_hardversion + "." + info.version;
						updateVersion.type = 0;
						runOnUiThread(new Runnable() { // the list's adapter is only changed on the main thread
							@Override
							public void run() {
								versionList.add(updateVersion);
							}
						});
					}

					// Posted after the runOnUiThread add, so both go to the main queue in that
					// order and the refresh sees the new entry.
					handler.sendEmptyMessage(1);
				}
				else {

					LogUtils.i("iot no get json file");
				}
				// Closes the body so the connection is released after a success and also after a
				// failure.
				response.body().close();

			}

		});

		Request.Builder request1 = new Request.Builder();
		request1.url(ecu_info_url);
		final Call call1 = client.newCall(request1.build());
		call1.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Only timeout and connection errors are logged here; other IO errors are dropped
				// without a log.
				if(e instanceof SocketTimeoutException){
					LogUtils.i( e);
				}
				if(e instanceof  ConnectException){
					LogUtils.i( e);
				}
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseData;
				if(response.isSuccessful()) {
					responseData = response.body().string();
					LogUtils.i("ecu get json file", responseData);
					Gson gson = new Gson();
					UpdateInfo info = gson.fromJson(responseData, UpdateInfo.class);
					UpdateVersion updateVersion = new UpdateVersion();
					// Unlike the IoT check, the ECU entry ignores notify and depends only on the
					// version being higher.
					if(App.ecu_firmwareversion < info.version) {
						if (isZh()) {
							updateVersion.desc = info.changelogCN;
						} else {
							updateVersion.desc = info.changelogEN;
						}
						// The ECU image is a raw binary, downloaded and later written over BLE as
						// oadBytes.
						updateVersion.url = "http://firmware.example:8800/updates/firmware/" + App.product_id + "/" + App.ecu_hardversion + "/" + info.version + "/ecu.bin";
						updateVersion.sversion = "ECU  V" + App.ecu_hardversion + "." + info.version;
						updateVersion.type = 1;
						runOnUiThread(new Runnable() { // the list's adapter is only changed on the main thread
							@Override
							public void run() {
								versionList.add(updateVersion);
							}
						});
					}
				}
				else {
					LogUtils.i( "ecu no get json file");
				}
				// Here the list is refreshed after a failed status as well as a successful one.
				handler.sendEmptyMessage(1);
				response.body().close();
			}
		});

	}

	/**
	 * Counts resends of the upgrade command; passed to restartOAD for display and reset once the
	 * transfer starts or succeeds.
	 */
	int retry_times = 0;
	/**
	 * Ticks since the user confirmed the update; limits the Start state to 30 ticks and the whole
	 * update to 300.
	 */
	int ota_timeout_count = 0;
	private Date endDate;
	private Date startDate;
	/**
	 * Receives one message per timer second on the main thread, and every message goes through the
	 * same state check.
	 */
	Handler handlerstartTimer = new Handler() {
		public void handleMessage(Message msg) {   
			switch (msg.what) {   
				default:
					// Waiting for the device to accept: every 3rd tick resends the command, and
					// after more than 30 ticks the update stops with an error.
					if(OAD_State == OADStart)
					{
						// For example, with no reply the resends happen at ticks 3, 6, 9 and so
						// on, and tick 31 gives up.
						Trytimers++;
						ota_timeout_count++;
						if(Trytimers >= 3 )
						{
							retry_times ++;
							restartOAD(retry_times);
							Trytimers = 0;
						}

						/*no response: give up after 30 ticks */
						if(ota_timeout_count > 30 )
						{
							OAD_State = OADStop;
							show_notice_info(1);
						}

					}
					else if(OAD_State == OADBatch )
					{
						// In Batch the counter keeps rising from its Start value, so the transfer
						// has about 300 seconds minus the handshake time.
						retry_times = 0;
						Trytimers++;
						ota_timeout_count++;
						debug_message.setText("loading:" + ota_timeout_count);
						if(ota_timeout_count > 300) {
							OAD_State = OADStop ;
							show_notice_info(1);
						}

					}
					else if(OAD_State == OADSuccess )
					{

						// Set to Stop first, so later ticks do not open another success dialog.
						OAD_State = OADStop;
						retry_times = 0;
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
						normalDialog.setTitle(getResources().getString(R.string.Notice));
						normalDialog.setMessage(getResources().getString(R.string.device_oad_success));

						normalDialog.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming success shuts down this screen, the panel screen and
								// the process.
								FinishCurrentAndPanelActivity();
							}
						});
						normalDialog.show();


					}
					break;   
			}   
			super.handleMessage(msg);   
		}   
	};



	/**
	 * The back key goes through quit so an active update asks for confirmation first.
	 */
	public void onBackPressed() {
		quit();
	}

	private void check_new_firmware() {
		sendRequestWithOkHttp();

	}

	private int fileType;


	/**
	 * Every close returns RESULT_OK with flag 2 to the caller.
	 */
	@Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("flag", 2);
		setResult(RESULT_OK, it);
		super.finish();
	}

	void quit() {

		// Start and Batch ask for confirmation; Stop and Success close straight away.
		if(OAD_State != OADStop && OAD_State != OADSuccess) {
			AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
			normalDialog.setTitle(getResources().getString(R.string.Notice));
			normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
			normalDialog.setNegativeButton(getResources().getString(R.string.Forced_Quit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Setting Stop before onBackPressed makes the second pass through quit take
					// the closing branch.
					OAD_State = OADStop;
					onBackPressed();
				}
			});
			normalDialog.setPositiveButton(getResources().getString(R.string.Continue), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			normalDialog.show();
		}
		else
		{
			super.onBackPressed();
			finish();
		}
	}
	/**
	 * The first tick comes after one second and then one per second; TimerTask runs on a
	 * background thread, so it only posts to the main-thread handler.
	 */
	private void startTimer(){
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();

				handlerstartTimer.sendMessage(message);

			}
		}, 1000,  (1000));
	}


	void FinishCurrentAndPanelActivity()
	{


		// Opens the main screen before both update and panel screens close and the process ends
		// with System.exit(0).
		Intent intent =new Intent(this, MainActivity.class);

		startActivity(intent);

		(DevicePanelNewActivity.getDevicePanNewActivity()).SystemExit();
		finish();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancelling before starting keeps a single timer running, including the one onCreate
		// already started.
		if (timer != null)
			timer.cancel();
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Timing stops while the screen is hidden, so retries and timeouts are counted only while
		// it is visible.
		if (timer != null)
			timer.cancel();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
		timer.cancel();
		timer = null;

	}

	/**
	 * Shows DFU service events in the debug text and maps completion, abort and error onto
	 * OAD_State.
	 */
	private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_connecting);
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_starting);
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {

			debug_message.setText(R.string.dfu_status_switching_to_dfu);
		}


		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_validating);
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_disconnecting);
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_completed);
			// cancel the DFU notification after a short delay
			new Handler().postDelayed(() -> {

				onTransferCompleted();

				// Success is set 200 ms after completion, and the next timer tick shows the
				// success dialog.
				OAD_State = OADSuccess;

				final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(DfuService.NOTIFICATION_ID);
			}, 200);
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			debug_message.setText(R.string.dfu_status_aborted);
			// cancel the DFU notification after a short delay
			new Handler().postDelayed(() -> {

				onUploadCanceled();

				final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(DfuService.NOTIFICATION_ID);
			}, 200);
			dfuErr = "DFU abort";
			// Set at once, before the delayed toast, so the timer stops counting the Batch
			// timeout.
			OAD_State = OADStop;
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			// The percentage text is replaced straight away by the part or uploading text; only
			// the progress bar keeps the percentage.
			debug_message.setText(getString(R.string.dfu_uploading_percentage, percent));
			if (partsTotal > 1)
				debug_message.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
			else
				debug_message.setText(R.string.dfu_status_uploading);
			device_update_progress.updateBattery(percent);
			LogUtils.i("OTA S data:%d",percent);
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			showErrorMessage(message);
			// cancel the DFU notification after a short delay
			new Handler().postDelayed(() -> {
				final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(DfuService.NOTIFICATION_ID);
			}, 200);
			// Stores the DFU error text and stops the update so the screen can be closed without
			// confirmation.
			dfuErr = message;
			OAD_State = OADStop;
		}
	};



	/**
	 * Matches running services by DfuService class name to find a DFU transfer already in
	 * progress.
	 */
	private boolean isDfuServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (final ActivityManager.RunningServiceInfo service : services) {
			if (DfuService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void onTransferCompleted() {
		showToast(R.string.dfu_success);
	}

	public void onUploadCanceled() {
		showToast(R.string.dfu_aborted);
	}

	private void showErrorMessage(final String message) {
		showToast("Upload failed: " + message);
	}

	private void showToast(final int messageResId) {
		Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
	}

	private void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Set only for type-0 downloads and passed with newFilename to the DFU initiator.
	 */
	Uri fileStreamUri;
	/**
	 * Starts the Nordic DFU service on the downloaded zip: it drops the current BLE connection,
	 * finds the DFU-mode device and builds the initiator from stored settings. If DFU is already
	 * running it only sends a pause request and returns.
	 */
	public void onUploadClicked() {

		// Set at once so a second sendUpgradeFile call returns early and the timer applies the
		// Batch timeout.
		OAD_State = OADBatch;

			debug_message.setText("Runing dfu");
			// Disconnect from the device
			BleManager.getInstance().disconnect(DevicePanelNewActivity.currentBleDevice);


			// The DFU-mode address comes from the connected device's address through get_dfu_mac.
			String dfu_mac = get_dfu_mac(DevicePanelNewActivity.currentBleDevice.getMac());
			selectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfu_mac);
			// Check if DFU is in progress
			if (isDfuServiceRunning()) {
				showUploadCancelDialog();
				return;
			}


			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);
			final boolean forceDfu = preferences.getBoolean("settings_assume_dfu_mode", false);
			// Packet receipt notifications default to on only below Android M; stored settings
			// override this.
			final boolean enablePRNs = preferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
			// Default and fallback are 12 packets; a stored value that is not a number also gives
			// 12.
			String value = preferences.getString("settings_number_of_packets", String.valueOf(12));
			int numberOfPackets = 0;
			try {
				numberOfPackets = Integer.parseInt(value);
			} catch (final NumberFormatException e) {
				numberOfPackets = 12;
			}


		try {
			// Blocks the calling thread for two seconds so the disconnect above can finish before
			// the DFU service connects.
			Thread.sleep(2000);
		}catch (Exception e)
		{

		}
		final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
				.setDeviceName(selectedDevice.getName())
				.setKeepBond(keepBond)
				.setForceDfu(forceDfu)
				.setPacketsReceiptNotificationsEnabled(enablePRNs)
				.setPacketsReceiptNotificationsValue(numberOfPackets)
				.setPrepareDataObjectDelay(400)
				.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		starter.setZip(fileStreamUri,newFilename);
		starter.start(this, DfuService.class);
	}
	/**
	 * Sends a pause action to the running DFU service through a local broadcast; no dialog is
	 * shown.
	 */
	private void showUploadCancelDialog() {
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
		pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
		manager.sendBroadcast(pauseAction);

	}
	// the DFU-mode address is the device address with its last byte incremented by one
	private String get_dfu_mac(String mac)
	{

		// Works on the characters of the address text, so only its last two characters change and
		// every separator stays.
		byte data [] =  mac.getBytes();

		byte last_byte[] = new byte[2];
		last_byte[0] = data[data.length - 2];
		last_byte[1] = data[data.length - 1];

		String hex_str = new String(last_byte);
		// Turns the two hex characters into one byte, increments it and writes the hex text back
		// over the same two positions.
		byte hex_data [] = AESUtils.hexToByteArray(hex_str);
		hex_data[0] ++;
		byte hex_acii_data[] = AESUtils.bytesToHexString(hex_data, hex_data.length).getBytes();
		data[data.length - 2] = hex_acii_data[0];
		data[data.length - 1] = hex_acii_data[1];
		LogUtils.i(new String(data));
		return new String(data);
	}

}
