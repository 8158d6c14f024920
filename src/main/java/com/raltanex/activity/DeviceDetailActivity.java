/*
 * Shows live readings from a connected device. A timer repeatedly sends a query packet through
 * DevicePanelActivity, and replies arrive as broadcast strings. The receiver joins those strings
 * until it finds text bounded by AA and AC, and RXD then decodes the fixed fields of that frame
 * into views, making each row visible as it is filled. The receiver and the timer are tied to
 * onResume and onPause, so polling and parsing run only while this screen is in the foreground.
 * SpeedUnit and sp are set in onCreate, which runs before onResume registers the receiver that
 * leads to RXD using them.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.raltanex.app.App;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDetailActivity extends Activity {
	public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private static final String TAG = "RaltaNex";
	
	protected EditText tx_txd;
	protected EditText tx_rxd;
	protected TextView tv_lenght;
	private Timer timer;
	/**
	 * Unit preference read once in onCreate; the exact value "Meiles" (any case) switches
	 * distances and speeds to miles, anything else keeps kilometres.
	 */
	private String SpeedUnit;
	private SharedPreferencesClass sp;
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Holds text from earlier broadcasts that has not yet formed a full frame; it lives as
		// long as this receiver instance.
		private String stringReceiveBuffer;
	
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){
						String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");	
						Log.d(TAG,  data + "发现一个数据包：");	
						// Only OLD_DEVICE data is assembled and parsed here; broadcasts arriving
						// while the device type is IOT_DEVICE are logged and otherwise ignored.
						if (App.device_type == App.OLD_DEVICE){
							// 传统数据包处理方法
							if(stringReceiveBuffer !="" && stringReceiveBuffer !=null){
								// Appending lets a frame split across several broadcasts be
								// rebuilt before matching.
								stringReceiveBuffer +=data;
							}else{
								stringReceiveBuffer = data;
							}
							// The lazy prefix skips leading noise, and the greedy inner .* makes
							// the group run from the first AA to the last AC; for example
							// "00AA12AC34AC" yields "AA12AC34AC". Matching ignores case.
							Pattern p = Pattern.compile(".*?(AA.*AC).*",Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(stringReceiveBuffer);
							if(m.matches()) {
								// Cleared after a match so the next frame starts fresh; any text
								// after the last AC is dropped with it.
								stringReceiveBuffer = "";
								String stringReceiveOK = m.group(1);
								Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");
								RXD(stringReceiveOK);
							} else {
								// On no match the buffer is kept, so the next broadcast is
								// appended to it and matching is tried again.
								Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
							}
						}else if (App.device_type == App.IOT_DEVICE){
						}
			}
		 }
	};
	
	/**
	 * Decodes one frame only when it fits the anchored layout exactly: AA, two characters, the
	 * fixed text 01F00104, then thirteen fields of 8, 4, 8, 8, 4, 2, 4, 2, 4, 4, 4, 4 and 2
	 * characters, each after its own length byte, then two characters and AC. If the frame does
	 * not fit, no view changes. Numeric fields go through reverseHexString and then
	 * hexStringToAlgorism before scaling.
	 */
	void RXD(String data){
		//解析返回的数据包
		String re1 = "^AA\\w{2}01F00104(\\w{8})02(\\w{4})04(\\w{8})04(\\w{8})02(\\w{4})01(\\w{2})02(\\w{4})01(\\w{2})02(\\w{4})02(\\w{4})02(\\w{4})02(\\w{4})01(\\w{2})\\w{2}AC$";
		Pattern p = Pattern.compile(re1,Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(data);
		
		if (m.matches()) {
			TextView tv;
				double nowways = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(1)));
				// Raw value divided by 1000; for example 12345 becomes 12.345 and is shown as
				// "12.3Km", or converted with km2miles first.
				double nowways_double = nowways*1.0/1000;
				if (SpeedUnit.equalsIgnoreCase("Meiles")){
					tv = (TextView)findViewById(R.id.tv_nowways);
					tv.setText(String.format("%.1f", Unit.km2miles(nowways_double))+"Miles");
					findViewById(R.id.RelativeLayout_nowways).setVisibility(View.VISIBLE);
				}else{
					tv = (TextView)findViewById(R.id.tv_nowways);
					tv.setText(String.format("%.1f", nowways_double)+"Km");
					findViewById(R.id.RelativeLayout_nowways).setVisibility(View.VISIBLE);
				}
				
				//温度
				double temperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(2)));
				// Divided by 10, so 253 shows "25.3°C"; String.valueOf prints the full double
				// rather than a fixed number of decimals.
				double temperature_double = temperature*1.0/10;
				String s_temperature = String.valueOf(temperature_double)+"°C";

				tv = (TextView)findViewById(R.id.tv_temperature);
				tv.setText(s_temperature);
				findViewById(R.id.RelativeLayout_temperature).setVisibility(View.VISIBLE);
				
				//累总运行时间
				int i_TotalRunTime = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(3)));
				// Both run times are raw second counts formatted by second_formart.
				String String_i_TotalRunTime = second_formart(i_TotalRunTime);

				tv = (TextView)findViewById(R.id.tv_runtime);
				tv.setText(String_i_TotalRunTime);
				findViewById(R.id.RelativeLayout_runtime).setVisibility(View.VISIBLE);
				
				//续航时间
				int i_CurrentRunTime = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(4)));
				String String_CurrentRunTime=  second_formart(i_CurrentRunTime);

				tv = (TextView)findViewById(R.id.tv_CurrentRuntime);
				tv.setText(String_CurrentRunTime);
				findViewById(R.id.RelativeLayout_CurrentRuntime).setVisibility(View.VISIBLE);
				
				//最高速度
				double MaxSpeed = (short)DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(5)));
				double MaxSpeed_Double = MaxSpeed*1.0/1000*3.6;
				if (SpeedUnit.equalsIgnoreCase("Meiles")){
					tv = (TextView)findViewById(R.id.tv_MaxSpeed);
					tv.setText(String.format("%.1f", Unit.Kmh2Mph(MaxSpeed_Double))+"MPH");
					findViewById(R.id.RelativeLayout_MaxSpeed).setVisibility(View.VISIBLE);
				}else{
					tv = (TextView)findViewById(R.id.tv_MaxSpeed);
					tv.setText(String.format("%.1f", MaxSpeed_Double)+"Km/h");
					findViewById(R.id.RelativeLayout_MaxSpeed).setVisibility(View.VISIBLE);
				}
				
				//电池状态
				String String_battery_state = BluetoothDataPacket.reverseHexString(m.group(6));
				
				tv = (TextView)findViewById(R.id.tv_battery_state);
				tv.setText(String_battery_state);
				findViewById(R.id.RelativeLayout_battery_state).setVisibility(View.VISIBLE);
				
				//电池温度
				double Battery_Temperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(7)));
				double Battery_Temperature_double = Battery_Temperature*1.0/10;
				String String_Battery_Temperature = String.valueOf(Battery_Temperature_double) + "°C";
				
				tv = (TextView)findViewById(R.id.tv_battery_temperature);
				tv.setText(String_Battery_Temperature);
				findViewById(R.id.RelativeLayout_battery_temperature).setVisibility(View.VISIBLE);
				
				//错误码
				int ErrorCode = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(8)));
				String String_ErrorCode = String.valueOf(ErrorCode);
				tv = (TextView)findViewById(R.id.tv_ErrorCode);
				tv.setText(String_ErrorCode);
				findViewById(R.id.RelativeLayout_ErrorCode).setVisibility(View.VISIBLE);
				
				//当前速度
				double CurrentSpeed = (short)DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(9)));
				double CurrentSpeed_Double = CurrentSpeed*1.0/1000*3.6;
				if (SpeedUnit.equalsIgnoreCase("Meiles")){
					tv = (TextView)findViewById(R.id.tv_speed);
					tv.setText(String.format("%.1f", Unit.Kmh2Mph(CurrentSpeed_Double))+"MPH");
					findViewById(R.id.RelativeLayout_speed).setVisibility(View.VISIBLE);
				}else{
					tv = (TextView)findViewById(R.id.tv_speed);
					tv.setText(String.format("%.1f", CurrentSpeed_Double)+"Km/h");
					findViewById(R.id.RelativeLayout_speed).setVisibility(View.VISIBLE);
				}
				
				//电压
				double Voltage = (short)DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(11)));
				double Voltage_Double = Voltage*1.0/10;
				String String_Voltage = String.format("%.1f", Voltage_Double)+"V";
				tv = (TextView)findViewById(R.id.tv_Voltage);
				tv.setText(String_Voltage);
				findViewById(R.id.RelativeLayout_Voltage).setVisibility(View.VISIBLE);
				
				//电流
				double Electric_current = (short)DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(12)));
				double Electric_current_Double = Electric_current*1.0/10;
				String String_Electric_current = String.format("%.1f", Electric_current_Double)+"A";
				tv = (TextView)findViewById(R.id.tv_Electric_current);
				tv.setText(String_Electric_current);
				findViewById(R.id.RelativeLayout_Electric_current).setVisibility(View.VISIBLE);
				
				//电量
				int Battery = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(m.group(13)));
				String String_Battery = String.valueOf(Battery)+"%";
				tv = (TextView)findViewById(R.id.tv_battery);
				tv.setText(String_Battery);
				findViewById(R.id.RelativeLayout_battery).setVisibility(View.VISIBLE);
				
				//当前功率
				Double Current_Power = Voltage_Double * Electric_current_Double;
				String String_Current_Power = String.format("%.1f", Current_Power)+"W";
				tv = (TextView)findViewById(R.id.tv_Current_Power);
				tv.setText(String_Current_Power);
				findViewById(R.id.RelativeLayout_Current_Power).setVisibility(View.VISIBLE);
				
				//电池容量可选
				String batteryCapacity = sp.read_data("batteryCapacity");
				// An empty stored capacity falls back to 4.4, which then also selects the 20 km
				// branch below.
				if (batteryCapacity.length() == 0){
					batteryCapacity = "4.4";
				}
				tv = (TextView)findViewById(R.id.tv_Battery_Capacity);
				tv.setText(batteryCapacity+"AH");
				findViewById(R.id.RelativeLayout_Battery_Capacity).setVisibility(View.VISIBLE);
				
				//剩余里程
				double Residual_mileage;
				// Estimate scales the battery percentage to 30 km for capacity "5.8" and to 20 km
				// otherwise; at 80 percent that gives 24.0 or 16.0 km.
				if (batteryCapacity.equalsIgnoreCase("5.8")){
					Residual_mileage = Battery*30.0/100;	
				}else{
					Residual_mileage = Battery*20.0/100;
				}
				
				if (SpeedUnit.equalsIgnoreCase("Meiles")){
					tv = (TextView)findViewById(R.id.tv_Residual_mileage);
					tv.setText(String.format("%.1f", Unit.km2miles(Residual_mileage))+"Meiles");
					findViewById(R.id.RelativeLayout_Residual_mileage).setVisibility(View.VISIBLE);
				}else{
					tv = (TextView)findViewById(R.id.tv_Residual_mileage);
					tv.setText(String.format("%.1f", Residual_mileage)+"Km");
					findViewById(R.id.RelativeLayout_Residual_mileage).setVisibility(View.VISIBLE);
				}
		}
	}

	/**
	 * Splits a second count with integer division; 3725 gives "1 h 2 m 5 s". Hours are not capped,
	 * and negative input yields negative parts.
	 */
	String second_formart(int input_second){
		int hour = input_second/60/60 ; 
		int minute =  input_second/60 % 60;
		int second = input_second % 60;
		return (hour + " h " + minute + " m " + second+" s");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// IOT_DEVICE gets its own layout; every other type uses the layout whose views RXD fills.
		if (App.device_type == App.IOT_DEVICE){
			setContentView(R.layout.activity_device_detail_new);
		}else{
			setContentView(R.layout.activity_device_detail);
		}
		
		final Intent intent = getIntent();
		sp  = new SharedPreferencesClass(this);
		// Read before the receiver is registered in onResume, because RXD calls equalsIgnoreCase
		// on this value for each frame.
		SpeedUnit = sp.read_data("SpeedUnit");
		
		((TextView) this.findViewById(R.id.device_name)).setText(intent.getStringExtra(EXTRAS_DEVICE_NAME));
		((TextView) this.findViewById(R.id.device_address)).setText(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
		((TextView) this.findViewById(R.id.connection_state)).setText(intent.getStringExtra("Connect_Status"));
		((TextView) this.findViewById(R.id.software_version)).setText(intent.getStringExtra("SoftwareVersion"));
		((TextView) this.findViewById(R.id.hardware_version)).setText(intent.getStringExtra("HardwareVersion"));
		((TextView) this.findViewById(R.id.sn)).setText(intent.getStringExtra("SN"));
		
		this.findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 定时发送命令查询参数
		startTimer();
	}
	
	
	/**
	 * Each call creates a new Timer without cancelling the previous one, so callers must cancel
	 * first. The task first runs after 600 ms and then every 500 ms on the timer's own thread, and
	 * it sends a query only when the device type is OLD_DEVICE.
	 */
	private void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (App.device_type == App.IOT_DEVICE){
				}else{
					if (App.device_type == App.OLD_DEVICE){
						// The fixed command text is packed by BluetoothDataPacket and written
						// through the panel activity's shared instance.
						String s = BluetoothDataPacket.Pack("01 f0 0D 30 25 27 28 29 2b 2a 00 32 20 21 19 26");
						DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(s);
					}
				}
			}			
		}, 600, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Cancelling first leaves only one polling timer running, including the one already
		// started in onCreate.
		if (timer != null){
			timer.cancel();
		}			
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume, so no frames are parsed while the screen is
		// paused.
		unregisterReceiver(mGattUpdateReceiver);
		if (timer != null){
			timer.cancel();
		}		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the task and drops the reference once the activity ends.
		timer.cancel();
		timer = null;
	}

	/**
	 * Registers four actions, but the receiver acts only on ACTION_DATA_AVAILABLE.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
