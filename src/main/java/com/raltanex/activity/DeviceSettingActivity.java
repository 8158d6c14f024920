/*
 * Shows and edits the settings of a connected Bluetooth device. Each checkbox or seek bar packs a
 * command with BluetoothDataPacket and sends it through the DevicePanelActivity instance; some
 * also save the choice in preferences. A timer sends a read request every second. The broadcast
 * receiver joins the incoming text into one AA…AC packet and hands it to RXD, which refreshes the
 * controls. While a seek bar is dragged, TimerState pauses polling so a reply cannot move the
 * thumb under the finger; the receiver and the timer are active only between onResume and onPause.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSettingActivity extends Activity
{
	private static final String TAG = "RaltaNex";
	private CheckBox CheckBox_Auto_Steering;
	private CheckBox CheckBox_Auto_Pedal;
	private CheckBox CheckBox_Automatic_shutdown;
	private CheckBox checkBox_Back_overspeed_alarm;
	private CheckBox checkBox_Lock_Buzzer;
	private CheckBox checkBox_Turn_off_brake_light;
	private SeekBar seekBar_speed_limit;
	private SeekBar seekBar_steering_value;
	private SeekBar seekBar_Pedal_value;
	private SeekBar seekBar_Balance_point;
	/**
	 * Shared by the listeners and RXD so that steering, pedal and battery choices persist between
	 * visits; onCreate assigns a new instance before any of them run.
	 */
	private SharedPreferencesClass sp = new SharedPreferencesClass(this);
	private Timer timer;
	private String HardwareVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_setting);
		sp = new SharedPreferencesClass(this);
		// A stored "5.8" (case ignored) selects the second entry; anything else, including an
		// empty value, selects 4.4AH.
		Spinner spinner_batteryCapacity = (Spinner) findViewById(R.id.spinner_batteryCapacity);
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[]
				{ "4.4AH", "5.8AH" });
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		// 将adapter 添加到spinner中
		spinner_batteryCapacity.setAdapter(adapter);
		// 第一个子选项默认设置电池电量
		if (sp.read_data("batteryCapacity").equalsIgnoreCase("5.8"))
			spinner_batteryCapacity.setSelection(1);
		else
			spinner_batteryCapacity.setSelection(0);
		// 添加事件Spinner事件监听
		spinner_batteryCapacity
				.setOnItemSelectedListener(new OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id)
					{
						// Stores the bare number without "AH", the same form the check above
						// compares against.
						if (position == 0)
							sp.wirte_data("batteryCapacity", "4.4");
						else
							sp.wirte_data("batteryCapacity", "5.8");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
		// 设置返回按钮
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
					}
				});
		// 设置横向界面的跳转
		findViewById(R.id.buttonHorizontal).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(DeviceSettingActivity.this,
								DeviceHorizontalActivity.class);
						startActivity(intent);
					}
				});
		// 设置颜色界面的跳转
		findViewById(R.id.buttonColor).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DeviceSettingActivity.this,
						DeviceColorActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.buttonUnit).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DeviceSettingActivity.this,
						UserMainSettingKm.class);
				startActivity(intent);
			}
		});
		// Call startTimer
		startTimer();

		// Sends "02 14 01" with a last byte of 01 when checked and 00 when unchecked. It also
		// saves "1" or "0", because RXD sets this box from the preference, not from the reply, and
		// shows or hides the steering value row accordingly.
		CheckBox_Auto_Steering = (CheckBox) findViewById(R.id.checkBox_Auto_Steering);
		CheckBox_Auto_Steering
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// RXD's setChecked also lands here when it changes the state, so a refresh
						// writes that same state back to the device and the preference.
						if (isChecked)
						{
							String temp = "02  14  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
							sp.wirte_data(
									"DeviceSettingActivity_Auto_Steering",
									"1");
						} else
						{
							String temp = "02  14  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
							sp.wirte_data(
									"DeviceSettingActivity_Auto_Steering",
									"0");
						}
					}
				});
		// Same scheme as auto steering, with code 0B and the DeviceSettingActivity_Auto_Pedal
		// preference, which RXD uses for the pedal value row.
		CheckBox_Auto_Pedal = (CheckBox) findViewById(R.id.checkBox_Auto_Pedal);
		CheckBox_Auto_Pedal
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							String temp = "02  0B  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
							sp.wirte_data(
									"DeviceSettingActivity_Auto_Pedal",
									"1");
						} else
						{
							String temp = "02  0B  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
							sp.wirte_data(
									"DeviceSettingActivity_Auto_Pedal",
									"0");
						}
					}
				});
		// Not saved locally; RXD sets this box from reply value 7, which answers code 38.
		CheckBox_Automatic_shutdown = (CheckBox) findViewById(R.id.checkBox_Automatic_shutdown);
		CheckBox_Automatic_shutdown
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							String temp = "02  38  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						} else
						{
							String temp = "02  38  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						}
					}
				});
		// Code 39; RXD sets this box from reply value 8.
		checkBox_Lock_Buzzer = (CheckBox) findViewById(R.id.checkBox_Lock_Buzzer);
		checkBox_Lock_Buzzer
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							String temp = "02  39  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						} else
						{
							String temp = "02  39  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						}
					}
				});
		// Code 3A; RXD sets this box from reply value 9.
		checkBox_Back_overspeed_alarm = (CheckBox) findViewById(R.id.checkBox_Back_overspeed_alarm);
		checkBox_Back_overspeed_alarm
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							String temp = "02  3A  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						} else
						{
							String temp = "02  3A  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						}
					}
				});
		// Inverted compared with the others: checked sends 00 and unchecked sends 01. RXD matches
		// this by checking the box when reply value 10 is 0.
		checkBox_Turn_off_brake_light = (CheckBox) findViewById(R.id.checkBox_Turn_off_brake_light);
		checkBox_Turn_off_brake_light
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							String temp = "02  3B  01  00";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						} else
						{
							String temp = "02  3B  01  01";
							String action_byte = BluetoothDataPacket.Pack(temp);
							DevicePanelActivity.getDevicePanelActivity()
									.ExternalWriteHex(action_byte);
						}
					}
				});
		// 设置最大速度seekBar
		seekBar_speed_limit = (SeekBar) findViewById(R.id.seekbar_speed_limit);
		// The label follows the thumb while it moves, but the device receives only the final value
		// on release. That value is the progress turned into the value byte by
		// DigitalTrans.algorismToHEXString; RXD later resets the bar from reply value 1.
		seekBar_speed_limit
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Each listener keeps its own latest progress, so onStopTrackingTouch sends
					// where the thumb came to rest.
					private int Last_Progress;

					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Polling resumes only after the new value is committed. A reply can no
						// longer reset the bar mid-drag.
						TimerState = "Run";
						String temp = "02  37  01  "
								+ DigitalTrans
										.algorismToHEXString(Last_Progress);
						String action_byte = BluetoothDataPacket.Pack(temp);
						DevicePanelActivity.getDevicePanelActivity()
								.ExternalWriteHex(action_byte);
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Stops the timer's read requests; otherwise RXD's setProgress could move
						// the thumb away from the finger.
						TimerState = "Stop";
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						TextView tv_speed_limit = (TextView) findViewById(R.id.tv_speed_limit);
						tv_speed_limit.setText(Integer.toString(progress));
						Last_Progress = progress;
					}
				});
		// 设置阻转 seekBar
		seekBar_steering_value = (SeekBar) findViewById(R.id.seekbar_steering_value);
		// Saved to preferences before sending, because RXD restores this bar from
		// DeviceSettingActivity_Steering_Value (default 50), not from the reply.
		seekBar_steering_value
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					private int Last_Progress;

					public void onStopTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Run";
						sp.wirte_data(
								"DeviceSettingActivity_Steering_Value",
								String.valueOf(Last_Progress));
						String temp = "02  15  01  "
								+ DigitalTrans
										.algorismToHEXString(Last_Progress);
						String action_byte = BluetoothDataPacket.Pack(temp);
						DevicePanelActivity.getDevicePanelActivity()
								.ExternalWriteHex(action_byte);
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Stop";
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						TextView tv_steering_value = (TextView) findViewById(R.id.tv_steering_value);
						tv_steering_value.setText(Integer.toString(progress));
						Last_Progress = progress;
					}
				});
		// 设置踏板值 seekBar
		seekBar_Pedal_value = (SeekBar) findViewById(R.id.seekbar_Pedal_value);
		// Same as the steering bar, with code 0C and the DeviceSettingActivity_Pedal_value
		// preference that RXD restores.
		seekBar_Pedal_value
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					private int Last_Progress;

					public void onStopTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Run";
						sp.wirte_data(
								"DeviceSettingActivity_Pedal_value",
								String.valueOf(Last_Progress));
						String temp = "02 0C  01  "
								+ DigitalTrans
										.algorismToHEXString(Last_Progress);
						String action_byte = BluetoothDataPacket.Pack(temp);
						DevicePanelActivity.getDevicePanelActivity()
								.ExternalWriteHex(action_byte);
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Stop";
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						TextView tv_Pedal_value = (TextView) findViewById(R.id.tv_Pedal_value);
						tv_Pedal_value.setText(Integer.toString(progress));
						Last_Progress = progress;
					}
				});
		seekBar_Balance_point = (SeekBar) findViewById(R.id.seekbar_Balance_point);
		seekBar_Balance_point
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					private int Last_Progress;

					public void onStopTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Run";
						// Masking turns the signed offset into one byte in two's complement: -5 &
						// 0xFF = 251, while 20 stays 20.
						String action_string = "02 17 01  "
								+ DigitalTrans
										.algorismToHEXString(Last_Progress & 0xFF);
						String action_byte = BluetoothDataPacket
								.Pack(action_string);
						DevicePanelActivity.getDevicePanelActivity()
								.ExternalWriteHex(action_byte);
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
						TimerState = "Stop";
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						// 进度 0..100 对应平衡点 -50..50
						Last_Progress = progress - 50;
						TextView tv_Balance_point = (TextView) findViewById(R.id.tv_Balance_point);
						tv_Balance_point
								.setText(Integer.toString(Last_Progress));
					}
				});
	}

	// Timer的定时读取
	String TimerState = "Run";

	/**
	 * A cancelled Timer cannot be scheduled again, so each call builds a new one. The first
	 * request goes out after 300 ms and then one every 1000 ms, from the timer's own thread. The
	 * request lists codes 37, 14, 15, 0B, 0C, 17, 38, 39, 3A, 3B, which are the codes the write
	 * commands use, and RXD reads the reply's ten values in that order.
	 */
	private void startTimer()
	{
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Skips the request while a seek bar is being dragged.
				if (TimerState == "Run")
				{
					String action_byte = BluetoothDataPacket
							.Pack("01 f0 0A 37 14 15 0B 0C 17 38 39 3A 3B");

					DevicePanelActivity.getDevicePanelActivity()
							.ExternalWriteHex(action_byte);
				}
			}
		}, 300, 1000);
	}

	// Collects data received from the device and passes complete packets to RXD.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
		// Holds text across broadcasts until an AA…AC span has arrived; it starts as null.
		private String stringReceiverBuffer;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The other actions in the filter (connected, disconnected, services discovered) are
			// received but ignored here.
			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
			{
				String stringReceived = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, stringReceived + "发现一个数据包：");
				// Appends the new chunk to text still waiting, or starts over from this chunk.
				if (stringReceiverBuffer != "" && stringReceiverBuffer != null)
					stringReceiverBuffer += stringReceived;
				else
					stringReceiverBuffer = stringReceived;
				// 将所有的同频内容进行正则检测，保留正确的同频内容
				String stringReceivePattern = ".*?(AA.*AC).*";
				// The lazy prefix and greedy middle make the group run from the first AA to the
				// last AC. For example, "00AA…ACFF" yields "AA…AC", and the leading "00" and
				// trailing "FF" are dropped.
				Pattern pattern;
				pattern = Pattern.compile(stringReceivePattern,
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(stringReceiverBuffer);
				if (matcher.matches())
				{
					// Cleared before parsing, so anything after the last AC is discarded and the
					// next packet starts from empty.
					stringReceiverBuffer = "";
					String stringReceiveOK = matcher.group(1);
					Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");
					RXD(stringReceiveOK);
				} else
				{
					// The buffer is kept on a failed match, so the next chunk is appended to it
					// and may complete the packet.
					Log.d(TAG, stringReceiverBuffer + "发现无效数据包，抛弃！");
				}
			}
		}
	};

	// 处理数据包的方法
	void RXD(String packge)
	{
		// The whole packet must match: header AA1701F00101, ten two-character values each preceded
		// by 01, two more characters, and AC. On any mismatch no control changes. Group n is the
		// nth value, in the order of the codes in the timer's request.
		Matcher Pattern_details = Pattern
				.compile(
						"^AA1701F00101(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})\\w{2}AC$",
						Pattern.CASE_INSENSITIVE)
				.matcher(packge);
		if (Pattern_details.matches())
		{
			// 对最大速度返回数据做解析，并更新seekBar_speed_limit
			int speed_limit = DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(Pattern_details.group(1)));
			TextView tv_speed_limit = (TextView) findViewById(R.id.tv_speed_limit);
			tv_speed_limit.setText(Integer.toString(speed_limit));
			seekBar_speed_limit.setProgress(speed_limit);
			// Auto steering comes from preferences, not from the packet. An empty value counts as
			// 1, so the box is checked and the steering value row hidden; 0 unchecks it and shows
			// the row. Only "0" or "1" is ever stored, so Integer.valueOf gets a number.
			String String_Auto_Steering = sp.read_data(
					"DeviceSettingActivity_Auto_Steering");
			int Int_Auto_Steering;
			if (String_Auto_Steering.equalsIgnoreCase(""))
				Int_Auto_Steering = 1;
			else
				Int_Auto_Steering = Integer.valueOf(String_Auto_Steering);
			if (Int_Auto_Steering == 0)
			{
				CheckBox_Auto_Steering.setChecked(false);
				findViewById(R.id.LinearLayout_SteeringValue).setVisibility(
						View.VISIBLE);
			} else
			{
				CheckBox_Auto_Steering.setChecked(true);
				findViewById(R.id.LinearLayout_SteeringValue).setVisibility(
						View.GONE);
			}
			// An unset steering value shows as 50.
			String String_Steering_Value = sp.read_data(
					"DeviceSettingActivity_Steering_Value");
			int int_Steering_Value;
			if (String_Steering_Value.equalsIgnoreCase(""))
				int_Steering_Value = 50;
			else
				int_Steering_Value = Integer.valueOf(String_Steering_Value);
			TextView tv_steering_value = (TextView) findViewById(R.id.tv_steering_value);
			tv_steering_value.setText(Integer.toString(int_Steering_Value));
			seekBar_steering_value.setProgress(int_Steering_Value);

			String String_Auto_Pedal = sp.read_data(
					"DeviceSettingActivity_Auto_Pedal");
			int Int_Auto_Pedal;
			if (String_Auto_Pedal.equalsIgnoreCase(""))
				Int_Auto_Pedal = 1;
			else
				Int_Auto_Pedal = Integer.valueOf(String_Auto_Pedal);
			if (Int_Auto_Pedal == 0)
			{
				CheckBox_Auto_Pedal.setChecked(false);
				findViewById(R.id.LinearLayout_Pedal_valuey).setVisibility(
						View.VISIBLE);
			} else
			{
				CheckBox_Auto_Pedal.setChecked(true);
				findViewById(R.id.LinearLayout_Pedal_valuey).setVisibility(
						View.GONE);
			}
			// An unset pedal value shows as 50, as with steering.
			String String_Pedal_value = sp.read_data(
					"DeviceSettingActivity_Pedal_value");
			int int_Pedal_value;
			if (String_Pedal_value.equalsIgnoreCase(""))
				int_Pedal_value = 50;
			else
				int_Pedal_value = Integer.valueOf(String_Pedal_value);
			TextView tv_Pedal_value = (TextView) findViewById(R.id.tv_Pedal_value);
			tv_Pedal_value.setText(Integer.toString(int_Pedal_value));
			seekBar_Pedal_value.setProgress(int_Pedal_value);
			// Values 7 to 10 answer codes 38, 39, 3A and 3B. Any nonzero value checks the box,
			// except for the brake light box, which is inverted.
			int Int_Automatic_shutdown = DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(Pattern_details.group(7)));
			CheckBox_Automatic_shutdown.setChecked(Int_Automatic_shutdown == 0 ? false : true);
			int Int_Lock_Buzzer = DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(Pattern_details.group(8)));
			checkBox_Lock_Buzzer.setChecked(Int_Lock_Buzzer == 0 ? false : true);
			int Int_Back_overspeed_alarm = DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(Pattern_details.group(9)));
			checkBox_Back_overspeed_alarm.setChecked(Int_Back_overspeed_alarm == 0 ? false
					: true);
			int Int_Turn_off_brake_light = DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(Pattern_details.group(10)));
			checkBox_Turn_off_brake_light.setChecked(Int_Turn_off_brake_light == 0 ? true
					: false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registration here pairs with unregistering in onPause. The timer started by onCreate is
		// cancelled and replaced, so only one timer polls at a time.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (timer != null)
		{
			timer.cancel();
		}
		startTimer();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops the reply handling and the polling while the screen is not in the foreground.
		unregisterReceiver(mGattUpdateReceiver);
		if (timer != null)
		{
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// onPause has already cancelled this timer. Timer.cancel has no effect when called again.
		timer.cancel();
		timer = null;
	}

	/**
	 * Of the four actions listed, the receiver acts only on ACTION_DATA_AVAILABLE.
	 */
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
