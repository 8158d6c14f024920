/*
 * Adjusts scooter settings over BLE: NFC, speed limit and the km/miles unit. It subscribes to
 * notifications on the read characteristic of the device stored in DevicePanelNewActivity. Each
 * notification is decrypted, and when byte 2 is 0x35 the eight bytes from index 4 go to the shared
 * scooterPara. Each control changes a field on scooterPara, rebuilds the ride-mode command, writes
 * 8 into byte 3, copies ridecmdbyte into bytes 4 to 11 and sends it. A one-second timer rechecks
 * the unit and sends the ride-mode command with byte 3 set to 0 while no drag is in progress.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.raltanex.app.AppCMD;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingNewActivity extends Activity{


	private static final String TAG = "RaltaNex";
	private SeekBar seekBar_speed_limit;
	private Timer timer;
	/**
	 * Reassigned in onCreate; check_unit builds its own local instance.
	 */
	private SharedPreferencesClass sp=new SharedPreferencesClass(this);
	private CheckBox checkBox_nfc;
	/**
	 * Shared with the Timer thread; "Stop" pauses polling while the speed bar is dragged.
	 */
	String TimerState="Run";
	/**
	 * Only onCharacteristicChanged does any work: it forwards the raw notification bytes to
	 * dataUnsolveProcess.
	 */
	public class MyBleNotifyCallback extends BleNotifyCallback {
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
	 * An empty input or a failed decryption returns with no effect. A decrypted frame must hold at
	 * least 12 bytes when byte 2 is 0x35: a 16-byte frame copies indices 4 to 11 into update_para.
	 */
	public void dataUnsolveProcess(byte[] originData){
		 if (originData == null || originData.length == 0) {
	            return;
	        }
		byte[] decryBuf = null;
		try {
			decryBuf = AesEntryDetry.decrypt(originData);  //解密后的数据包
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.i("onCharacteristicChanged decrypt failure");
		}

		if (decryBuf == null || decryBuf.length < 3) {
			return;
		}
		if (decryBuf[2] == 0x35 && decryBuf.length >= 4 + 8) {
			byte[] temp = new byte[8];
			System.arraycopy(decryBuf, 4, temp, 0, 8);
			DevicePanelNewActivity.iotProtocol.scooterPara.update_para(temp);
            
		}
	}
	/**
	 * Compares the stored "SpeedUnit" with "Meiles", ignoring case; any other value means km. A
	 * command is sent only when miles_enable differs from the preference, so repeated timer calls
	 * send nothing once the two agree.
	 */
	void check_unit()
	{
		SharedPreferencesClass sp = new SharedPreferencesClass(this);
		String stringtmp_UnitKM_Miles =sp.read_data("SpeedUnit");
		if (stringtmp_UnitKM_Miles.equalsIgnoreCase("Meiles")){
			if (DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable == false) {

				DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable = true;
				DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
				byte []bytes = AppCMD.rideModeCMDBean.getCmd();
				// The same layout is used at every send site: byte 3 is 8, and the 8 bytes of
				// ridecmdbyte start at index 4.
				bytes[3] = 8;
				System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, bytes, 4, 8);
				IoTBluetooth.sendCMDToDevice(bytes,"");
			}
		}else{
			if (DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable == true) {

				DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable = false;
				DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
				byte []bytes = AppCMD.rideModeCMDBean.getCmd();
				bytes[3] = 8;
				System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, bytes, 4, 8);
				IoTBluetooth.sendCMDToDevice(bytes,"");
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_setting_new);//加载布局

		sp = new SharedPreferencesClass(this);


		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				finish();
			}
		});

		// Uses the device and UUIDs held statically by DevicePanelNewActivity, so that screen must
		// have set them before this one opens.
		BleManager.getInstance().notify(
				DevicePanelNewActivity.currentBleDevice,
				DevicePanelNewActivity.uuidService,
				DevicePanelNewActivity.uuidCharacteristicRead,
				new MyBleNotifyCallback());

		// An nfc_enable of 0 hides the NFC row; any other value shows it.
		if (DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable == 0) {
			findViewById(R.id.relative_nfc).setVisibility(View.GONE);
		} else {
			findViewById(R.id.relative_nfc).setVisibility(View.VISIBLE);
		}

		// Run once before the timer starts, so a unit mismatch is sent at once rather than after
		// the first tick.
		check_unit();
		findViewById(R.id.view_unit).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				// A unit chosen on that screen is applied by check_unit on the next timer tick
				// after this activity resumes.
				Intent intent = new Intent(DeviceSettingNewActivity.this, UserMainSettingKm.class);
				startActivity(intent);
			}
		});
		
		startTimer();

		checkBox_nfc = (CheckBox)findViewById(R.id.checkBox_NFC);
		// The box is set before its listener is attached, so the initial state sends no command. A
		// value of 2 means checked, and any other value means unchecked.
		if (DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable == 2) {
			checkBox_nfc.setChecked(true);
		} else {
			checkBox_nfc.setChecked(false);
		}
		checkBox_nfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Checked writes 2 and unchecked writes 1, matching the test used to set the
					// box on open.
					DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable = 2;
				}
				else{
					DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable = 1;
				}
				DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
				byte []bytes = AppCMD.rideModeCMDBean.getCmd();
				bytes[3] = 8;
				System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, bytes, 4, 8);
				IoTBluetooth.sendCMDToDevice(bytes,"");
			}
		});

		seekBar_speed_limit = (SeekBar)findViewById(R.id.seekbar_speed_limit);
		// The max is 50, and the initial progress is set before the listener, so opening the
		// screen sends nothing.
		seekBar_speed_limit.setMax(50);
		seekBar_speed_limit.setProgress(DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit);
		TextView tv_speed_limit =(TextView) findViewById(R.id.tv_speed_limit);//更新文本
		tv_speed_limit.setText(DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit+"km/h");
		seekBar_speed_limit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			private int Last_Progress;

			// Resumes polling, stores the clamped value in scooterPara and sends the rebuilt
			// command.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				TimerState="Run";
				DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit=Last_Progress;
				DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
				byte []bytes = AppCMD.rideModeCMDBean.getCmd();
				bytes[3] = 8;
				System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, bytes, 4, 8);
				IoTBluetooth.sendCMDToDevice(bytes,"");
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				TimerState="Stop";
			}
			public void onProgressChanged( SeekBar seekBar,  int progress,  boolean fromUser) 
			{
				Last_Progress=progress;
				// Clamped to 10 to 50: progress 6 shows and sends 10 km/h.
				if (progress>50)
				{
					Last_Progress=50;
				}else if(progress<10)
				{
					Last_Progress=10;
				}
				TextView tv_speed_limit =(TextView) findViewById(R.id.tv_speed_limit);//更新文本
				tv_speed_limit.setText(Last_Progress+"km/h");
			}
		});
		

	}
	/**
	 * 定时发送查询数据包
	 */
	private void startTimer() {

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// check_unit may send its own command first; then the query goes out with byte 3
				// cleared to 0.
				if (TimerState == "Run") {
					check_unit();
			    	AppCMD.rideModeCMDBean.getCmd()[3] = 0;
					IoTBluetooth.sendCMDToDevice(AppCMD.rideModeCMDBean);
				}

			}
		}, 300, 1000);//Millisecond 多少时间执行1次代码


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels any earlier timer so that only one polling task runs; onPause cancels it again.
		if (timer != null) {
			timer.cancel();
		}
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Every exit through finish, the back button included, returns RESULT_OK with flag 1 to the
	 * caller.
	 */
	@Override
	public void finish() {

		Intent in = new Intent();
		in.putExtra("flag", 1);
		this.setResult(RESULT_OK, in);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because onPause may already have cancelled it, and a second cancel has no
		// effect.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}


}
