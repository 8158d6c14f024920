/*
 * Shows a live dashboard for one Bluetooth LE vehicle controller and lets the user toggle its
 * features. The activity binds BluetoothLeService, and a 600 ms timer drives reconnect attempts
 * through the main-thread handler until the service broadcasts a connection. Data broadcasts
 * collect in stringReceiveBuffer until an AA...AC frame appears. RXD unpacks that frame and
 * matches it against fixed-length patterns: an identity frame stores HardwareVersion and SN and
 * builds the button grid, a status frame fills the speed, mileage, battery and temperature gauges,
 * and short reply frames set toggle buttons. LoadButtonList picks the grid by HardwareVersion
 * prefix, and its click handlers write packets through the same service. Receiver registration and
 * the timer follow onResume and onPause, while the service binding lasts from onCreate to
 * onDestroy.
 */
package com.raltanex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.view.BatteryView;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.HttpIo;
import com.raltanex.util.PhoneCallBack;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevicePanelActivity extends Activity {
	private final static String TAG = "RaltaNex";
	/**
	 * Set in onCreate to the most recently created instance, so other classes can reach it, for
	 * example to call ExternalWriteHex.
	 */
	private static DevicePanelActivity mDevicePanelActivity;

	public static DevicePanelActivity getDevicePanelActivity() {
		return mDevicePanelActivity;
	}

	/**
	 * Bar gauges fed by status frames in RXD: speed as a percentage of 30, temperature in whole
	 * degrees and battery as the decoded value.
	 */
	private BatteryView progress_speedView;
	private BatteryView progress_temperature;
	private BatteryView progress_battery;
	/**
	 * Speed dial needle. RXD rotates it, and four quick taps on it open the hidden control screen.
	 */
	private ImageView imageView;
	private ImageView imageViewBack;
	private Timer timer;
	/**
	 * Unit preference, read once in onCreate. The value "Meiles" switches every displayed distance
	 * and speed to miles; any other value keeps kilometres.
	 */
	private String SpeedUnit;
	private BluetoothLeService mBluetoothLeService; // 操作蓝牙的主要实现类
	/**
	 * Number of named buttons from the last LoadButtonList. It stays 0 until the first identity
	 * frame, so showAllButton hides every slot before then.
	 */
	private int ButtonListSize;
	/**
	 * Counts status frames. Error codes are acted on only from the fifth one, and the count is
	 * capped at 99999.
	 */
	private int PanelRunTimes = 0;
	/**
	 * Sixteen grid slots in four rows of four. LoadButtonList fills them in order and rejects any
	 * list longer than this array.
	 */
	Integer ary_radiobutton_id[] = { R.id.radiobutton1, R.id.radiobutton2,
			R.id.radiobutton3, R.id.radiobutton4, // 1st Row
			R.id.radiobutton5, R.id.radiobutton6, R.id.radiobutton7,
			R.id.radiobutton8, // 2nd Row,
			R.id.radiobutton9, R.id.radiobutton10, R.id.radiobutton11,
			R.id.radiobutton12, // 3rd Row,
			R.id.radiobutton13, R.id.radiobutton14, R.id.radiobutton15,
			R.id.radiobutton16, // 4rd Row,
	};

	protected String mDeviceName, mDeviceAddress;
	/**
	 * Filled from device frames: HardwareVersion and SN from the identity frame, SoftwareVersion
	 * from each status frame. They stay null until then, and Check_Firmware_Update waits until
	 * both versions are set.
	 */
	protected String HardwareVersion = null;
	protected String SoftwareVersion = null;
	protected String SN = null;
	/**
	 * Last speed shown, used as the start angle of the next needle animation.
	 */
	private double beforeSpeed = 0;
	/**
	 * Reconnect ticks since the last ACTION_GATT_CONNECTED broadcast. At 30 the timeout dialog is
	 * shown.
	 */
	private int ConnectedTimes = 0;
	private int ConnectedTimesHW = 0;

	/** 连接状态 */
	public boolean btConnected = false;
	/**
	 * Set once displayGattServices receives a service list and cleared on disconnect. While it is
	 * false, the title keeps showing the connecting text. Its upper-case form goes to the detail
	 * screen as TRUE or FALSE.
	 */
	private boolean connectCanSend = false;

	/**
	 * Holds notification text that has not yet formed a complete AA...AC frame. It is emptied each
	 * time a frame is extracted.
	 */
	protected String stringReceiveBuffer = "";

	/**
	 * Maps button names from LoadButtonList to their RadioButton, using the slot index as text for
	 * unused slots, so that RXD can set checked states from device replies.
	 */
	Map<String, RadioButton> buttonMap = new HashMap<String, RadioButton>();
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's local binder type, so this works only when the
			// service runs in the same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// 自动连接到设备
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Raw speed-level and mode bytes from the latest status frame (groups 8 and 9). The speed and
	 * mode dialogs preselect the first option only while the byte is "00".
	 */
	private String HexString_Select_05Speed = "00";
	private String HexString_Select_08Mode = "00";
	/**
	 * Latch that lets Check_Firmware_Update query the server at most once per activity instance.
	 */
	private boolean Is_check_update = false;

	/**
	 * Created on the main thread together with the activity, so messages posted from the timer
	 * thread are handled where views may be touched. Each message with what equal to 1 is one
	 * reconnect tick.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {// 运行在UI线程中的，可以用来更新控件数据
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				/** 执行蓝牙断开与连接判断工作 */
				if (mBluetoothLeService != null) {
					// While disconnected, every tick hides the buttons, shows the attempt count
					// and asks for a new connection.
					if (btConnected != true) {
						Log.d(TAG, "定时器查询到   ：btConnected==" + String.valueOf(btConnected));
						showAllButton(false);
						// ConnectedTimes is read before it is incremented, so the label shows 0,
						// 1, 2 and so on. On the tick that shows 29 the counter reaches 30, which
						// at 600 ms per tick is about 18 seconds after the first tick.
						updateConnectionState(getResources().getString(R.string.Connecting) + " bt "
								+ Integer.toString(ConnectedTimes++));
						boolean result = mBluetoothLeService.connect(mDeviceAddress);
						Log.d(TAG, "Connect " + mDeviceAddress + " request result=" + result);
						if (ConnectedTimes >= 30) {// 重连次数过多，提示连接超时
							// show_bluetooth_error_tips calls onDestroy, which cancels the timer
							// and clears mBluetoothLeService. Any tick still queued then takes the
							// null branch below.
							show_bluetooth_error_tips();
						}
					} else if (btConnected == true) {
						Log.d(TAG, "定时器查询到：btConnected==" + String.valueOf(btConnected));
						// Connected, but services have not been handled yet, so the title stays in
						// the connecting state.
						if (connectCanSend == false) {
							updateConnectionState(getResources().getString(R.string.Connecting) + " bt 00");
						}
					}
				} else {
					Log.d(TAG, "Error: Handler mBluetoothLeService is null");
				}
			}
			super.handleMessage(msg);
		}
	};

	// 该接收器接收各种BluetoothLeService发送的通知 Receiver of various notices from BluetoothLeService
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered in onResume and runs on the main thread, so it can update
			// views directly.
			final String action = intent.getAction();
			System.out.println("action = " + action);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				btConnected = true;
				// Resetting the attempt counter here restarts the 30-tick timeout after every
				// successful connection.
				ConnectedTimes = 0;

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				// A disconnect clears both flags, so the timer resumes its reconnect ticks. A
				// reconnect is also requested right away below.
				btConnected = false;
				connectCanSend = false;
				updateConnectionState(getResources().getString(R.string.Disconnected));

				// 重新连接
				boolean result = mBluetoothLeService.connect(mDeviceAddress);
				Log.d(TAG, "Connect " + mDeviceAddress + " request result=" + result);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // 发现GATT服务器
				try {
					// The service list is read 500 ms later on the main thread. The try guards
					// only the scheduling; displayGattServices itself runs afterwards, outside it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 显示GATT服务设备上等所支持的服务和特征 (Show all the supported services and
							// characteristics on the user interface.)
							displayGattServices(mBluetoothLeService.getSupportedGattServices());
						}
					}, 500);
				} catch (Exception e) {
					Util.showTips(DevicePanelActivity.this, "Exception = " + e.getMessage());
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {// 有效数据
				// Each notification may carry only part of a frame, so chunks are appended until a
				// full frame can be found.
				final String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, data + "发现一个数据包：");
				Util.showTips(DevicePanelActivity.this, "发现一个数据包：" + " = " + data);
				if (stringReceiveBuffer != "" && stringReceiveBuffer != null) {
					stringReceiveBuffer += data;
				} else {
					stringReceiveBuffer = data;
				}
				// The greedy inner .* makes group 1 span from the first AA to the last AC in the
				// buffer. Example: the buffer 11AA01AC22AC33 gives AA01AC22AC, and the text before
				// AA and after the last AC is dropped when the buffer is cleared. With no match,
				// the buffer keeps growing with the next chunk.
				Pattern framePattern = Pattern.compile(".*?(AA.*AC).*", Pattern.CASE_INSENSITIVE);
				Matcher frameMatcher = framePattern.matcher(stringReceiveBuffer);
				if (frameMatcher.matches()) {
					String stringReceiveOK = null;
					stringReceiveBuffer = "";
					stringReceiveOK = frameMatcher.group(1);
					Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");
					// RXD runs on the main thread, so it can show dialogs and start activities,
					// and it blocks the UI briefly inside LoadButtonList.
					RXD(stringReceiveOK);
				} else {
					Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
				}
			} else {
				updateConnectionState(action);
			}
		}
	};

	/**
	 * Entry point for other classes, reached through getDevicePanelActivity. A connect request
	 * comes before every write, and mBluetoothLeService must already be bound.
	 */
	public void ExternalWriteHex(String hex) {
		Log.d("ExternalWriteHex", "外部函数调用：" + hex);
		boolean result = mBluetoothLeService.connect(mDeviceAddress);
		Log.d("ExternalWriteHex", "Connect " + mDeviceAddress + " request result=" + result);
		mBluetoothLeService.writeHex(hex);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_panel);
		mDevicePanelActivity = this;
		SpeedUnit = (new SharedPreferencesClass(this)).read_data("SpeedUnit");
		if (SpeedUnit.equalsIgnoreCase("Meiles")) {// 英里
			((TextView) findViewById(R.id.tv_UnitSpeed)).setText("(MPH)");
			((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Meiles)");
			((TextView) findViewById(R.id.tv_UnitNowways)).setText("(Meiles)");
		} else {
			((TextView) findViewById(R.id.tv_UnitSpeed)).setText("(Km/h)");
			((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Km)");
			((TextView) findViewById(R.id.tv_UnitNowways)).setText("(Km)");
		}

		/** 防止页面“暗去” */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra("DEVICE_NAME");
		mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
		// Binding is asynchronous. mBluetoothLeService stays null until onServiceConnected, which
		// then starts the first connection.
		Intent gattServiceIntent = new Intent(DevicePanelActivity.this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		updateConnectionState(getResources().getString(R.string.Connecting));

		// ButtonListSize is still 0 here, so every slot is hidden and labelled Undef until the
		// identity frame arrives.
		showAllButton(false);

		progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
		progress_temperature = (BatteryView) findViewById(R.id.progress_temperature);
		progress_battery = (BatteryView) findViewById(R.id.progress_battery);
		imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
		imageViewBack = (ImageView) findViewById(R.id.deviceinfos_back);
		View devicecInfos = findViewById(R.id.deviceinfos_set);
		devicecInfos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DevicePanelActivity.this, DeviceDetailActivity.class);
				intent.putExtra("DEVICE_NAME", mDeviceName);
				intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
				// Passes connectCanSend as the text TRUE or FALSE.
				intent.putExtra("Connect_Status", String.valueOf(connectCanSend).toUpperCase());
				intent.putExtra("SoftwareVersion", SoftwareVersion);
				intent.putExtra("HardwareVersion", HardwareVersion);
				intent.putExtra("SN", SN);
				startActivity(intent);
			}
		});

		/** 速度盘,隐藏按钮：1秒内连续点击4次进入 */
		imageView.setOnClickListener(new OnClickListener() {
			// Times of the last four taps, oldest first.
			long[] mHints = new long[4];

			@Override
			public void onClick(View v) {
				// Shifts the times left and appends the newest. Taps at 0, 300, 600 and 900 ms
				// give 900 - 0 = 900, which is within 1000 ms, so the screen opens. Until four
				// taps exist, the oldest slot is 0, so the difference equals the whole uptime.
				System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
				mHints[mHints.length - 1] = SystemClock.uptimeMillis();
				if (SystemClock.uptimeMillis() - mHints[0] <= 1000) {
					final Intent intent = new Intent(DevicePanelActivity.this, DeviceControlActivity.class);
					intent.putExtra("DEVICE_NAME", mDeviceName);
					intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
					intent.putExtra("HardwareVersion", HardwareVersion);
					intent.putExtra("SoftwareVersion", SoftwareVersion);
					intent.putExtra("SN", SN);
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.deviceinfos_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back icon opens MainActivity and then ends the whole process, the same way
				// the back key does in onKeyDown.
				Intent intent = new Intent(DevicePanelActivity.this, MainActivity.class);
				startActivity(intent);
				SystemExit();
			}

		});

		// Reconnect ticks start 1 s after creation. onResume cancels this timer and starts a fresh
		// one.
		startTimer();

	}

	/**
	 * Ends the activity and then the process. If the bound service runs in this process, it ends
	 * with it.
	 */
	public void SystemExit() {
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 检测固件更新 */
	private void Check_Firmware_Update() {
		// Runs at most once, and only after both versions are known. It is called for every status
		// frame, so the first status frame after the identity frame triggers it. The latch is set
		// before the network check, so with no network the tip appears once and no retry follows.
		if (HardwareVersion != null && SoftwareVersion != null && !Is_check_update) {
			Is_check_update = true;
			String url = "http://updates.example:8800/firmware/index.php?get_firmware_lastversion=1";
			// The query sends only the hardware version. The reply is compared with
			// SoftwareVersion below.
			url += "&HardwareVersion=" + HardwareVersion;

			if (Util.isNetworkConnected(this)) {
				PhoneCallBack rc = new PhoneCallBack(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							if (Util.xh_pDialog != null) {
								Util.xh_pDialog.dismiss();
							}
							// Removes whitespace from the reply body. A result of one character or
							// less is treated as no version.
							String sversion = msg.obj.toString().replaceAll("\\s*|\t|\r|\n", "");
							if (sversion.length() > 1) {
								// Any difference, ignoring case, counts as an update. No ordering
								// of version numbers is checked.
								if (!sversion.equalsIgnoreCase(SoftwareVersion)) {
									// 提示更新信息
									AlertDialog.Builder builder = new Builder(DevicePanelActivity.this);
									// The dialog title ends with the length of the reply string.
									builder.setTitle(getResources().getString(R.string.Firmware_Update) + sversion.length());
									builder.setMessage(getResources().getString(R.string.Fireware_update_now_tips) + "\r\n"
											+ SoftwareVersion + "-->" + sversion);
									builder.setPositiveButton(getResources().getString(R.string.Update_Now), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(DevicePanelActivity.this, DeviceFirmwareUpdateActivity.class);
											intent.putExtra("HardwareVersion", HardwareVersion);
											intent.putExtra("SoftwareVersion", SoftwareVersion);
											intent.putExtra("SN", SN);
											intent.putExtra("Activity", "DevicePanelActivity");
											startActivity(intent);
										}
									});
									builder.setNegativeButton(getResources().getString(R.string.Talk_later), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									Dialog noticeDialog = builder.create();
									noticeDialog.show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Util.showTips(DevicePanelActivity.this, e.getMessage());
						}
					}
				});
				// HttpIo performs the request, and the response reaches the handler above through
				// PhoneCallBack.
				new HttpIo(this, url, rc);
			} else {
				Util.showTips(this, getResources().getString(R.string.Network_connection_failed));
			}
		}
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it only posts message 1 to handler, and the
	 * handler does the work on the main thread. The first tick comes after 1000 ms, then one every
	 * 600 ms.
	 */
	private void startTimer() {
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 1000, 600);
	}

	public void show_bluetooth_error_tips() {
		// Cancels the timer and unbinds the service before the dialog appears, so no further
		// reconnect attempts are made while it is shown.
		onDestroy();
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(DevicePanelActivity.this);
		normalDialog.setTitle(getResources().getString(R.string.Notice));
		normalDialog.setMessage(getResources().getString(R.string.bluetooth_connect_timeout_tips));
		normalDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 回到扫描界面
				Intent intent = new Intent(DevicePanelActivity.this, DeviceScanActivity.class);
				startActivity(intent);
				// Confirming opens the scan screen and ends the process.
				SystemExit();
			}
		});
		normalDialog.show();// 这里是上述所有都设置ok，最后一步开始，显示结果
	}

	/**
	 * Blocks the calling thread. LoadButtonList calls it on the main thread, which holds the UI
	 * for each 100 ms pause.
	 */
	public void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the title change to the UI thread, so callers on the timer thread or in service
	 * callbacks can use it.
	 */
	private void updateConnectionState(final String string) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.deviceinfos_title)).setText(string);
			}
		});
	}

	/**
	 * @param DeviceType
	 *            参数：要展现的图片
	 */
	void update_device_main_ativity(String DeviceType) {
		// Keeps three image slots in preferences and moves the given device type into the middle
		// slot (1). A type in slot 0 swaps with slot 1, a type in slot 2 swaps with slot 1, a type
		// already in slot 1 stays, and an unknown type overwrites slot 1. Example: slots eva, hub,
		// sbv with type sbv become eva, sbv, hub; with type ies they become eva, ies, sbv.
		SharedPreferencesClass sp = new SharedPreferencesClass(this);
		String DeviceType0 = sp.read_data("DeviceMainActivityImageView0");
		String DeviceType1 = sp.read_data("DeviceMainActivityImageView1");
		String DeviceType2 = sp.read_data("DeviceMainActivityImageView2");

		if (DeviceType0.equalsIgnoreCase(DeviceType) || DeviceType1.equalsIgnoreCase(DeviceType)
				|| DeviceType2.equalsIgnoreCase(DeviceType)) {
			if (DeviceType0.equalsIgnoreCase(DeviceType)) {
				sp.wirte_data("DeviceMainActivityImageView0", DeviceType1);
				sp.wirte_data("DeviceMainActivityImageView1", DeviceType0);
			} else if (DeviceType2.equalsIgnoreCase(DeviceType)) {
				sp.wirte_data("DeviceMainActivityImageView1", DeviceType2);
				sp.wirte_data("DeviceMainActivityImageView2", DeviceType1);
			}

		} else {
			sp.wirte_data("DeviceMainActivityImageView1", DeviceType);
		}
	}

	void RXD(String packet) {
		Matcher HardwareVersion_SN;
		Matcher Speed;
		Matcher human_push;
		Matcher cruising;
		Matcher lock;
		Matcher pro_player;
		Matcher light;
		String UnPacket = null;
		String Hex_TotalMileage = null;
		String Hex_Speed = null;
		String Hex_SurplusMileage = null;
		String Hex_Quantity = null;
		String Hex_Temperature = null;

		// A null result skips all parsing and only logs. The unpacked text is also shown as a
		// toast for every frame.
		UnPacket = BluetoothDataPacket.unPack(packet);
		Toast.makeText(this, UnPacket, Toast.LENGTH_LONG).show();
		// 解析数据包
		if (UnPacket != null) {
			Log.d(TAG, "解析前数据" + UnPacket);

			// 固件状态、SN 和硬件版本号
			HardwareVersion_SN = Pattern.compile("^AA\\w{4}F0\\w{4}(\\w{2})\\w{4}(\\w{24})\\w{4}(\\w{12})\\w{2}AC$",
					Pattern.CASE_INSENSITIVE).matcher(UnPacket);
			// 错误代码、总里程、速度、本次里程、电量、温度、软件版本号、速度档位和模式
			Speed = Pattern.compile("^AA\\w{4}F0\\w{4}(\\w{2})\\w{2}(\\w{8})\\w{2}(\\w{4})\\w{6}\\w{2}(\\w{8})\\w{2}"
					+ "(\\w{2})\\w{2}" + "(\\w{4})\\w{4}(\\w{12})01(\\w{2})01(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE)
					.matcher(UnPacket);
			// The short reply patterns are 18 hex characters long, the identity frame 62 and the
			// status frame 84. All are anchored, so at most one branch below can match a packet.
			// Group 1 of each short reply is the state byte, and 00 means off.
			human_push = Pattern.compile("^AA05010E0101(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(UnPacket); // 助力 0E
			cruising = Pattern.compile("^AA0501180101(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(UnPacket); // 巡航 18
			lock = Pattern.compile("^AA05010F0101(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(UnPacket); // 锁车 0F
			pro_player = Pattern.compile("^AA0501440101(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(UnPacket); // 三挡模式 44
			light = Pattern.compile("^AA05010D0101(\\w{2})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(UnPacket); // 灯光 0D

			// Checks the button stored under the matching name unless the state byte is 00. If
			// this hardware's grid has no such button, nothing changes.
			if (light.matches()) {
				Log.d(TAG, "开灯：" + light.group(1));
				for (Map.Entry<String, RadioButton> entry : buttonMap.entrySet()) {
					if (entry.getKey() == "light") {
						RadioButton buttonChecked = entry.getValue();
						buttonChecked.setChecked(!light.group(1).equalsIgnoreCase("00"));
					}
				}
			} else if (pro_player.matches()) {
				Log.d(TAG, "三挡模式：" + pro_player.group(1));
				for (Map.Entry<String, RadioButton> entry : buttonMap.entrySet()) {
					if (entry.getKey() == "professional_player") {
						RadioButton buttonChecked = entry.getValue();
						buttonChecked.setChecked(!pro_player.group(1).equalsIgnoreCase("00"));
					}
				}
			} else if (lock.matches()) {
				Log.d(TAG, "锁车：" + lock.group(1));
				for (Map.Entry<String, RadioButton> entry : buttonMap.entrySet()) {
					if (entry.getKey() == "lock") {
						RadioButton buttonChecked = entry.getValue();
						buttonChecked.setChecked(!lock.group(1).equalsIgnoreCase("00"));
					}
				}
			} else if (cruising.matches()) {
				Log.d(TAG, "定速巡航：" + cruising.group(1));
				for (Map.Entry<String, RadioButton> entry : buttonMap.entrySet()) {
					if (entry.getKey() == "cruising") {
						RadioButton buttonChecked = entry.getValue();
						buttonChecked.setChecked(!cruising.group(1).equalsIgnoreCase("00"));
					}
				}
			} else if (human_push.matches()) {
				Log.d(TAG, "助力：" + human_push.group(1));
				for (Map.Entry<String, RadioButton> entry : buttonMap.entrySet()) {
					if (entry.getKey() == "human_push") {
						RadioButton buttonChecked = entry.getValue();
						buttonChecked.setChecked(!human_push.group(1).equalsIgnoreCase("00"));
					}
				}
			} else if (HardwareVersion_SN.matches()) {
				Log.d(TAG, "groupCount0:" + HardwareVersion_SN.group(0));
				HardwareVersion = mBluetoothLeService.Hex2String(HardwareVersion_SN.group(3));
				SN = mBluetoothLeService.Hex2String(HardwareVersion_SN.group(2));

				// Only the state byte A1 counts as normal firmware. Any other value stops the
				// reconnect timer and offers the firmware update screen; closing the dialog
				// restarts the timer.
				if (HardwareVersion_SN.group(1).equals("A1")) {
					Log.d(TAG, "OK 没有发现固件更新");
				} else {
					if (timer != null) {
						timer.cancel();
					}

					AlertDialog.Builder normalDialog = new AlertDialog.Builder(DevicePanelActivity.this);
					normalDialog.setTitle(getResources().getString(R.string.Notice));
					normalDialog.setMessage(getResources().getString(R.string.oad_update_fail_caution));
					normalDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(DevicePanelActivity.this, DeviceFirmwareUpdateActivity.class);
							intent.putExtra("HardwareVersion", HardwareVersion);
							intent.putExtra("SN", SN);
							intent.putExtra("Activity", "DevicePanelActivity");
							startActivity(intent);
						}
					});
					normalDialog.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startTimer();
						}
					});
					// 显示
					normalDialog.show();
				}
				// The grid is rebuilt on every identity frame. This has to happen after
				// HardwareVersion is set, because LoadButtonList matches on it. ButtonListSize
				// must be set before showAllButton(true) so that unused slots stay hidden.
				LoadButtonList();
				showAllButton(true);
				updateConnectionState(getResources().getString(R.string.My_Device));
			} else if (Speed.matches()) {
				Log.d(TAG, "groupCount0:" + Speed.group(0));
				PanelRunTimes++;
				if (PanelRunTimes >= 99999) {// 防止计数溢出
					PanelRunTimes = 99999;
				}
				// From the fifth status frame on, a non-zero error code replaces this screen with
				// DeviceErrorActivity and ends the process. Earlier frames skip the check.
				if (PanelRunTimes >= 5) {// 防止致命错误来回跳
					Log.d(TAG, "错误代码:" + Speed.group(1));
					String StringErrorCode = Speed.group(1);
					if (!StringErrorCode.equalsIgnoreCase("00")) {
						Intent intent = new Intent(this, DeviceErrorActivity.class); // 错误界面
						intent.putExtra("ErrorCode", Speed.group(1));
						startActivity(intent);
						this.finish();
						System.exit(0);
					}
				}
				// 总里程跑动计算
				Hex_TotalMileage = (Speed.group(2));
				Log.d(TAG, "总里程:" + String.valueOf(DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_TotalMileage))));
				// Each numeric field goes through reverseHexString before conversion. The total is
				// then divided by 1000, so a decoded 12345 shows as 12.3 km, or goes through
				// Unit.km2miles when miles are selected.
				double TotalMileage = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_TotalMileage));

				double Allways = TotalMileage * 1.0 / 1000;
				if (SpeedUnit.equalsIgnoreCase("Meiles")) {
					Allways = Unit.km2miles(Allways); // 转化为英里
				}
				String AllwaysDouble = String.format("%.1f", Allways);
				((TextView) findViewById(R.id.tv_allways)).setText(AllwaysDouble);
				// 速度（默认是Km/h）
				Hex_Speed = Speed.group(3);
				Log.d(TAG, "速度:" + String.valueOf(DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Speed))));
				// The (short) cast applies before the division, so decoded values above 32767 turn
				// negative: 65535 becomes -1 and gives -0.0036. A decoded 5000 gives 5000 / 1000 *
				// 3.6 = 18.0 km/h.
				double SpeedDouble = (short) DigitalTrans
						.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Speed)) / 1000.0 * 3.6;
				if (SpeedUnit.equalsIgnoreCase("Meiles")) {
					SpeedDouble = Unit.Kmh2Mph(SpeedDouble); // 转化为mph
				}
				// Only the text uses the absolute value. The needle and the speed bar below take
				// SpeedDouble with its sign.
				AllwaysDouble = String.format("%.1f", Math.abs(SpeedDouble));

				((TextView) findViewById(R.id.tv_speed)).setText(AllwaysDouble);
				// 本次里程 //本次里程默认单位KM
				Hex_SurplusMileage = Speed.group(4);
				Log.d(TAG, "本次里程:"
						+ String.valueOf(DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_SurplusMileage))));
				double SurplusDouble = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_SurplusMileage));

				// Trip distance uses the same divide-by-1000 scale as the total, so a decoded 2500
				// shows as 2.5.
				SurplusDouble = SurplusDouble * 1.0 / 1000;
				if (SpeedUnit.equalsIgnoreCase("Meiles")) {
					SurplusDouble = Unit.km2miles(SurplusDouble); // 转化为英里
				}
				AllwaysDouble = String.format("%.1f", SurplusDouble);
				((TextView) findViewById(R.id.tv_nowways)).setText(AllwaysDouble);
				// 电量
				Hex_Quantity = Speed.group(5);
				Log.d(TAG, "电量:" + String.valueOf(DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Quantity))));
				// The battery value is shown and drawn as decoded, with no scaling; a decoded 80
				// shows as 80%.
				int QuantityDouble = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Quantity));
				String Quantity = String.valueOf(QuantityDouble);
				((TextView) findViewById(R.id.tv_battery)).setText(Quantity + "%");// 实际值

				// 温度
				Hex_Temperature = Speed.group(6);
				Log.d(TAG, "温度:" + String.valueOf(DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Temperature))));
				// 除以10才是实际值
				double Temperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Hex_Temperature));
				// Tenths of a degree: a decoded 253 shows as 25.3°C, and the temperature bar
				// receives 25.
				Temperature = Temperature * 1.0 / 10;
				String TemperatureStr = String.valueOf(Temperature);
				TemperatureStr += "°C";
				((TextView) findViewById(R.id.tv_temperature)).setText(TemperatureStr);
				Log.d(TAG, "软件版本号:" + mBluetoothLeService.Hex2String(Speed.group(7)));
				SoftwareVersion = mBluetoothLeService.Hex2String(Speed.group(7));
				Check_Firmware_Update();

				HexString_Select_05Speed = Speed.group(8);
				HexString_Select_08Mode = Speed.group(9);
				// Full scale for both the needle and the speed bar, in the displayed unit.
				int speed_max = 30;

				// /////////////////////画速度表///////////////////////
				imageView.clearAnimation();
				// One full turn equals speed_max. Going from 7.5 to 15 rotates from 90 to 180
				// degrees, and both angles are truncated to whole degrees.
				final float fromDegrees = (float) (beforeSpeed * 360 / speed_max);
				final float toDegrees = (float) (360 * SpeedDouble / speed_max);
				android.view.animation.RotateAnimation arrowAnimation = new RotateAnimation((int) (fromDegrees),
						(int) (toDegrees), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				arrowAnimation.setDuration(500);
				arrowAnimation.setInterpolator(new LinearInterpolator());
				// setFillAfter keeps the needle at the end angle after the 500 ms animation
				// finishes.
				arrowAnimation.setFillAfter(true);

				imageView.startAnimation(arrowAnimation);
				// 更新曾经的速度
				beforeSpeed = SpeedDouble;

				// Percent of full scale: a speed of 15 gives 50, and speeds above 30 give more
				// than 100.
				int SpeedInt = (int) (100 * SpeedDouble / speed_max);
				progress_speedView.updateBattery(SpeedInt);

				// /////////////////////画温度表///////////////////////
				progress_temperature.updateBattery((int) (Temperature));

				// /////////////////////画电池表/////////////////////////
				progress_battery.updateBattery(QuantityDouble);
			}
			Log.d(TAG, "正确,是由数字组成的");
		} else {
			Log.d(TAG, "AA AC匹配失败");
		}
	}

	// 当连接后发现服务，运行到这里
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list leaves connectCanSend false, so the timer keeps the title in the connecting
		// state.
		if (gattServices == null) {
			Log.d(TAG, "displayGattServices is null");
			return;
		} else {
			Log.d(TAG, "displayGattServices is OK!");
			// Any non-null list, even an empty one, enables sending.
			connectCanSend = true;
		}

		if (gattServices.size() > 0) {
			// Notifications are turned on only when get_connected_status reports at least 4 and
			// btConnected is still true.
			if (mBluetoothLeService.get_connected_status(gattServices) >= 4) {
				if (btConnected == true) {
					mBluetoothLeService.enable_noty();// 开启订阅
					Log.d(TAG, "mBluetoothLeService.enable_JDY_ble(true)");
				} else {
					Toast.makeText(this, "设备没有连接！", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void LoadButtonList() {
		// Default list of 14 buttons. It is kept when HardwareVersion matches none of the prefixes
		// below, and in that case the preference slots are not updated.
		List<String> ButtonList = Arrays.asList("light", "throttle_brake_alignment", "mode", "speed", "color",
				"cruising", "horizontal_alignment", "human_push", "lock", "professional_player", "remote_control",
				"setting", "buzzer", "firmware_update");// 要使用Arrays.asList()进行转换
		// HardwareVersion must be set before this call. Prefixes are checked case-insensitively in
		// the order EVA or SBU, HUB, SBV, IES, and the first match selects the list and the device
		// image.
		Matcher r = Pattern.compile("^(EVA|SBU).*", Pattern.CASE_INSENSITIVE).matcher(HardwareVersion);
		if (r.matches()) {
			ButtonList = Arrays.asList("light", "horizontal_alignment", "lock", "buzzer", "firmware_update");// 要使用Arrays.asList()进行转换
			update_device_main_ativity("eva");
		} else {
			r = Pattern.compile("^HUB.*", Pattern.CASE_INSENSITIVE).matcher(HardwareVersion);
			if (r.matches()) {
				ButtonList = Arrays.asList( "speed", "remote_control", "setting", "firmware_update");// 要使用Arrays.asList()进行转换
				update_device_main_ativity("hub");
			} else {
				r = Pattern.compile("^SBV.*", Pattern.CASE_INSENSITIVE).matcher(HardwareVersion);
				if (r.matches()) {
					ButtonList = Arrays.asList("mode", "speed", "color", "lock", "buzzer", "remote_control",
							"setting", "firmware_update");// 要使用Arrays.asList()进行转换
					update_device_main_ativity("sbv");
				} else {
					r = Pattern.compile("^IES.*", Pattern.CASE_INSENSITIVE).matcher(HardwareVersion);
					if (r.matches()) {
						ButtonList = Arrays.asList("cruising", "speed", "throttle_brake_alignment", "human_push",
								"lock", "professional_player", "color", "firmware_update");
						update_device_main_ativity("ies");
					}
				}

			}
		}

		// Slots after the list get their index as name. For example, with the 5 EVA buttons, slots
		// 5 to 15 are named "5" to "15" and fall into the final else branch.
		ButtonListSize = ButtonList.size(); // 最多只有16个格子，否则超过部分不显示，请自行调整Grid
		if (ButtonListSize > ary_radiobutton_id.length) {
			Util.showTips(DevicePanelActivity.this, "程序逻辑错误：定义的按钮位置 不够放,请在仪表盘重新定义");
		} else {
			// setOnClickListener replaces each slot's previous listener, so rebuilding the grid on
			// a later identity frame does not stack click handlers.
			for (int i = 0; i < ary_radiobutton_id.length; i++) {
				final RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
				String buttonName;
				if (i < ButtonListSize) {
					buttonName = ButtonList.get(i);
				} else {
					buttonName = String.valueOf(i);
				}
				buttonMap.put(buttonName, radioButton);
				// 每个按钮单独的事件响应
				if (buttonName == "light") {
					// Toggle buttons share one scheme. A 01-prefixed status query is sent while
					// the grid is built, and a click sends the matching 02-prefixed set packet.
					// 400 ms later the query is sent again, so RXD sets the checked state from the
					// device reply.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_light);
					radioButton.setText(getResources().getString(R.string.PanelLight));
					// 查询状态
					mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0D  01  00"));
					delay(100);// 防止太快，导致都没有查询就出现，修改状态;
					radioButton.setOnClickListener(new OnClickListener() {
						// is_on starts false for each new listener and changes only on clicks.
						// Checked states that RXD sets from replies do not update it.
						private boolean is_on = false;

						@Override
						public void onClick(View v) {
							// 开灯:02  0D  01  64 ; 关灯:02  0D  01  00
							if (is_on) {
								is_on = false;
								radioButton.setChecked(false);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0D  01  00"));
							} else {
								is_on = true;
								radioButton.setChecked(true);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0D  01  64"));
							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0D  01  00"));
								}
							}, 400);// 防止太快，导致都没有查询就出现，修改状态;
						}
					});
				} else if (buttonName == "color") {
					// Navigation buttons wait 100 ms, then start their screen and clear their
					// checked state, so the RadioButton does not stay selected.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_color);
					radioButton.setText(getResources().getString(R.string.PanelColor));
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(DevicePanelActivity.this, DeviceColorActivity.class);
										startActivity(intent);
										radioButton.setChecked(false);
									}
								}, 100);
							} catch (Exception e) {
								Util.showTips(DevicePanelActivity.this, "Exception = " + e.getMessage());
							}
						}
					});
				} else if (buttonName == "cruising") {
					// Cruising follows the light button's toggle scheme with its own command byte.
					// Its on value is 01 instead of 64.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_cruising);
					radioButton.setText(getResources().getString(R.string.PanelCruising));
					mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  18  01  00"));
					delay(100);// 防止太快，导致都没有查询就出现，修改状态;
					radioButton.setOnClickListener(new OnClickListener() {
						private boolean push_on = false;

						@Override
						public void onClick(View v) {
							if (push_on) {
								push_on = false;
								radioButton.setChecked(false);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  18  01  00"));
							} else {
								push_on = true;
								radioButton.setChecked(true);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  18  01  01"));
							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  18  01  00"));
								}
							}, 400);// 防止太快，导致都没有查询就出现，修改状态;
						}
					});
				} else if (buttonName == "mode") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_mode);
					radioButton.setText(getResources().getString(R.string.PanelMode));
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 单选对话框
							new Handler().postDelayed(new Runnable() {
								// A new Runnable is built for each click, so select_index starts
								// at 0 and becomes 1 when the last mode byte is anything other
								// than 00. Before the first status frame, the default "00"
								// preselects the first option.
								private int select_index = 0;

								@Override
								public void run() {
									if (!HexString_Select_08Mode.equals("00")) {
										select_index = 1;
									}
									radioButton.setChecked(false);
									AlertDialog.Builder builder = new Builder(DevicePanelActivity.this);
									builder.setTitle(HexString_Select_08Mode + " "
											+ getResources().getString(R.string.Please_select));
									String[] modes = { getResources().getString(R.string.comfortable),
											getResources().getString(R.string.sports) };
									// Picking an item only records the index; nothing is sent
									// until OK is pressed.
									builder.setSingleChoiceItems(modes, select_index,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													select_index = which;
												}
											});
									builder.setPositiveButton(getResources().getString(R.string.OK),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(android.content.DialogInterface 
														dialog,
														 int which) {
													dialog.dismiss();
													// Index 0 sends value 00 and index 1 sends value 01
													// in the same set packet.
													if (select_index == 0) {
														mBluetoothLeService
																.writeHex(BluetoothDataPacket.Pack("02  08  01  00"));
													} else {
														mBluetoothLeService
																.writeHex(BluetoothDataPacket.Pack("02  08  01  01"));
													}
												}
											});
									builder.setNegativeButton(getResources().getString(R.string.Cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									builder.show();
								}
							}, 100);
						}
					});
				} else if (buttonName == "speed") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_speed);
					radioButton.setText(getResources().getString(R.string.PanelSpeed));
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 单选对话框
							new Handler().postDelayed(new Runnable() {
								// Same dialog scheme as mode, driven by the speed-level byte from
								// group 8 of the status frame.
								private int select_index = 0;

								@Override
								public void run() {
									if (!HexString_Select_05Speed.equals("00")) {
										select_index = 1;
									}
									radioButton.setChecked(false);
									AlertDialog.Builder builder = new Builder(DevicePanelActivity.this);
									builder.setTitle(HexString_Select_05Speed + " "
											+ getResources().getString(R.string.Please_select));
									String[] speedLevels = { getResources().getString(R.string.children),
											getResources().getString(R.string.adults) };
									builder.setSingleChoiceItems(speedLevels, select_index,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													select_index = which;
												}
											});
									builder.setPositiveButton(getResources().getString(R.string.OK),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(android.content.DialogInterface 
														dialog,
														 int which) {
													dialog.dismiss();
													if (select_index == 0) {
														mBluetoothLeService
																.writeHex(BluetoothDataPacket.Pack("02  05  01  00"));
													} else {
														mBluetoothLeService
																.writeHex(BluetoothDataPacket.Pack("02  05  01  01"));
													}
												}
											});
									builder.setNegativeButton(getResources().getString(R.string.Cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									builder.show();
								}
							}, 100);
						}
					});
				} else if (buttonName == "gps") {
					// None of the lists in LoadButtonList includes gps. If it is added, a click
					// only clears the checked state.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_gps);
					radioButton.setText("GPS");
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "horizontal_alignment") {
					// Reuses the throttle/brake icon, but with its own label and screen.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
					radioButton.setText(getResources().getString(R.string.PanelHorizontal));

					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(DevicePanelActivity.this,
											DeviceHorizontalActivity.class);
									startActivity(intent);
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "throttle_brake_alignment") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
					radioButton.setText(getResources().getString(R.string.PanelThrottleBrakeAlignment));

					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(DevicePanelActivity.this,
											DeviceThrottleBrakeActivity.class);
									startActivity(intent);
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "human_push") {
					// Push assist follows the same query, set and re-query scheme, with on sent as
					// 01.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_human_push);
					radioButton.setText(getResources().getString(R.string.PanelPush));
					mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0E  01  00"));
					delay(100);// 防止太快，导致都没有查询就出现，修改状态;
					radioButton.setOnClickListener(new OnClickListener() {
						private boolean is_on = false;

						@Override
						public void onClick(View v) {
							if (is_on) {
								is_on = false;
								radioButton.setChecked(false);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0E  01  00"));
							} else {
								is_on = true;
								radioButton.setChecked(true);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0E  01  01"));

							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0E  01  00"));
								}
							}, 400);// 防止太快，导致都没有查询就出现，修改状态;
						}
					});
				} else if (buttonName == "lock") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_lock);
					radioButton.setText(getResources().getString(R.string.PanelLock));
					// 查询状态
					mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0F  01  00"));
					delay(100);// 防止太快，导致都没有查询就出现，修改状态;
					radioButton.setOnClickListener(new OnClickListener() {
						private boolean is_on = false;

						@Override
						public void onClick(View v) {
							if (is_on) {
								is_on = false;
								radioButton.setChecked(false);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0F  01  00"));
							} else {
								is_on = true;
								radioButton.setChecked(true);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  0F  01  01"));
							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  0F  01  00"));
								}
							}, 400);// 防止太快，导致都没有查询就出现，修改状态;

						}
					});
				} else if (buttonName == "professional_player") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_professional_player);
					radioButton.setText(getResources().getString(R.string.PanelProPlayer));
					// 查询状态
					mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  44  01  00"));
					delay(100);// 防止太快，导致都没有查询就出现，修改状态;
					radioButton.setOnClickListener(new OnClickListener() {
						private boolean is_on = false;

						@Override
						public void onClick(View v) {
							if (is_on) {
								is_on = false;
								radioButton.setChecked(false);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  44  01  00"));
							} else {
								is_on = true;
								radioButton.setChecked(true);
								mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("02  44  01  01"));
							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01  44  01  00"));
								}
							}, 400);// 防止太快，导致都没有查询就出现，修改状态;

						}
					});
				} else if (buttonName == "remote_control") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_remote_control);
					radioButton.setText(getResources().getString(R.string.PanelRemote));

					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(DevicePanelActivity.this, DeviceRemoteActivity.class);
									startActivity(intent);
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "setting") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_setting);
					radioButton.setText(getResources().getString(R.string.PanelSetting));
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// HardwareVersion is matched at click time. A HUB prefix opens
									// the hub settings screen, and any other value opens the
									// general one.
									Matcher r = Pattern.compile("^HUB.*", Pattern.CASE_INSENSITIVE).matcher(HardwareVersion);
									if (r.matches() ) {//轮毂版专门的设置界面
										Intent intent = new Intent(DevicePanelActivity.this, DeviceSettingHubActivity.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(DevicePanelActivity.this, DeviceSettingActivity.class);
										startActivity(intent);
									}
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "firmware_update") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_firmware_update);
					radioButton.setText(getResources().getString(R.string.PanelFirmware));

					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(DevicePanelActivity.this,
											DeviceFirmwareUpdateActivity.class);
									// SoftwareVersion is still null if no status frame has arrived
									// yet.
									intent.putExtra("HardwareVersion", HardwareVersion);
									intent.putExtra("SoftwareVersion", SoftwareVersion);
									intent.putExtra("SN", SN);
									intent.putExtra("Activity", "DevicePanelActivity");
									startActivity(intent);
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else if (buttonName == "buzzer") {
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_buzzer);
					radioButton.setText(getResources().getString(R.string.PanelFind));
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sent directly on click, with no follow-up query. The button unchecks
							// itself after 100 ms.
							mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("03 16"));
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									radioButton.setChecked(false);
								}
							}, 100);
						}
					});
				} else {
					// Unused slots get the placeholder icon and their index as label.
					// showAllButton hides them and relabels them Undef.
					SetRadioDraw(radioButton, R.drawable.selector_radiobtn_undefined);
					radioButton.setText(buttonName);
					radioButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									radioButton.setChecked(false);
								}
							}, 100);
							// Sends the same packet as the human_push status query.
							mBluetoothLeService.writeHex(BluetoothDataPacket.Pack("01 0E 01 00"));
						}
					});
				}
			}
		}
	}

	/**
	 * Shows or hides the whole grid and the settings icon. Slots at or beyond ButtonListSize are
	 * hidden whatever the value of visible.
	 */
	void showAllButton(boolean visible) {
		int i;
		for (i = 0; i < ary_radiobutton_id.length; i++) {
			RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
			if (visible) {
				radioButton.setVisibility(View.VISIBLE);
				findViewById(R.id.deviceinfos_set).setVisibility(View.VISIBLE);
			} else {
				radioButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.deviceinfos_set).setVisibility(View.INVISIBLE);
			}
			if (i >= ButtonListSize) {// 大于按钮 总和的才隐藏
				radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
				radioButton.setVisibility(View.INVISIBLE);
				radioButton.setText("Undef");
			}
		}
	}

	private void SetRadioDraw(RadioButton radioButton, int R_source) {
		Drawable drawableAdd = getResources().getDrawable(R_source);
		// Scales the icon to 3/5 of its minimum size using integer arithmetic, so 100 by 80
		// becomes 60 by 48, and places it above the text.
		drawableAdd.setBounds(0, 0, ((drawableAdd.getMinimumWidth()) * 3 / 5), ((drawableAdd.getMinimumHeight()) * 3 / 5));
		radioButton.setCompoundDrawables(null, drawableAdd, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the timer stopped in onPause; without it, no reconnect ticks would run after
		// returning to this screen.
		if (timer != null) {
			timer.cancel();
		}
		startTimer();
		// From Android 13 on, a runtime receiver is registered with an export flag.
		// RECEIVER_NOT_EXPORTED restricts it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
		// On the first resume the service is not bound yet, because onServiceConnected arrives
		// later on the main thread. This branch therefore reconnects only on later resumes.
		if (mBluetoothLeService != null) {
			boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect " + mDeviceAddress + " request result=" + result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. While paused, broadcasts are not received, so
		// data sent in that time never reaches stringReceiveBuffer.
		unregisterReceiver(mGattUpdateReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// show_bluetooth_error_tips may have run this already.
		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
		}
		// With the reference cleared, a tick still queued in handler logs instead of trying to
		// connect.
		mBluetoothLeService = null;
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	/** 取消配对 移除已绑定的蓝牙 */
	public void removePairDevice() {
		// Removes the bond of every paired device, not only the current one, by calling the
		// removeBond method found through reflection. A failure is logged for that device and the
		// loop continues.
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (null != mBluetoothAdapter) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				try {
					Method m = device.getClass().getMethod("removeBond", (Class[]) null);
					m.invoke(device, (Object[]) null);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Lists the four actions handled in onReceive. A new action has to be added both here and
	 * there to reach the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// 注册Service发送的广播
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	// 返回键：回到主界面并退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key opens MainActivity and ends the process instead of returning to the
		// previous screen. Other keys keep their default handling.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(DevicePanelActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
