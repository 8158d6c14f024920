/*
 * Shows one signed device setting on a seek bar and label, and keeps it in step with the device
 * over broadcasts. A timer sends a query packet through DevicePanelActivity every second while
 * TimerState is "Run". mGattUpdateReceiver joins incoming hex text into a buffer until it holds a
 * span from AA to AC, then passes that frame to RXD, which updates the label and the bar. Dragging
 * the bar sets TimerState to "Stop", and releasing it sends the new value and sets it back to
 * "Run". onResume registers the receiver and restarts the timer, and onPause undoes both.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSettingHubActivity  extends Activity {
	private static final String TAG="RaltaNex";
	/**
	 * Progress is the shown value plus 50: RXD adds 50 and onProgressChanged subtracts it, so a
	 * value of -5 sits at progress 45.
	 */
	private SeekBar seekBar_Balance_point;
	/**
	 * Replaced on each startTimer call and cancelled in onPause and onDestroy.
	 */
	private Timer timer ;
	
	 private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
	        // Holds hex text across broadcasts so that a frame split over several notifications
	        // can be joined; it is null until the first data arrives.
	        private String stringReceiveBuffer;

			@Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
	            {
	            	//返回的数据在extra里，这些是我们收蓝牙所有的数据
	            	String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
	            	Log.d(TAG,data+"发现一个数据包：");	
	            	// The first fragment starts the buffer, and later ones are appended to it.
	            	if (stringReceiveBuffer==""||stringReceiveBuffer==null){
	            		stringReceiveBuffer=data;
	            	}
	            	else
	            	{
	            		stringReceiveBuffer+=data;
	            	}
	            	//正则表达保留有效的数据包
	            	Matcher m = 
	        	    Pattern.compile(".*?(AA.*AC).*",Pattern.CASE_INSENSITIVE)
	            	.matcher(stringReceiveBuffer);
	            	// The lazy prefix skips leading bytes, then the group runs from the first AA
	            	// to the last AC, with no regard to case: "00AA0501AC11" gives "AA0501AC".
	            	if(m.matches())//如果有完整的数据开头AA结尾AC
	        		{
	            		// Cleared before parsing, so any bytes after the last AC are dropped along
	            		// with the frame.
	            		stringReceiveBuffer="";
	            		String stringReceiveOK=m.group(1);//提取中间的内容
	            		Log.d(TAG,stringReceiveOK+"发现一个有效数据包：");	
	            		RXD(stringReceiveOK);
	        		}
	            	else
	            	{
	    	         // The buffer is not cleared here, so the next fragment is appended to it and
	    	         // may complete a frame.
	    	         Log.d(TAG,stringReceiveBuffer+"发现无效数据包，抛弃！");
	            	}
	            	
	            	
	            }
	            
	            
	        }
	    };
	    /**
	     * Written on the UI thread by the seek bar listener and read on the Timer thread; "Stop"
	     * pauses polling while the user drags.
	     */
	    String TimerState="Run";
	/**
	 * Accepts only a frame shaped AA0501F00101, two hex digits, two more, then AC, and takes the
	 * first pair. The result is a signed Java byte, so a pair that decodes to 0xFB shows -5 and
	 * sets progress 45.
	 */
	void RXD(String data ){
		 Matcher Pattern_details = Pattern
		    .compile("^AA0501F00101(\\w{2})\\w{2}AC$",Pattern.CASE_INSENSITIVE)
		    .matcher(data);
		 if(Pattern_details.matches())
		 {
				byte []byte_Balance_point = DigitalTrans.hexString2Bytes(Pattern_details.group(1));
				 TextView tv_Balance_point=(TextView)findViewById(R.id.tv_Balance_point);
			
				tv_Balance_point.setText(Integer.toString(byte_Balance_point[0]));
				 seekBar_Balance_point.setProgress(byte_Balance_point[0]+50);
		 }      	 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_setting_hub);//加载布局
		
		findViewById(R.id.deviceinfos_back).setOnClickListener(new 	View.OnClickListener() 
		{
			public void onClick(View v) {
				finish();
			}
		});
		
		// onResume runs right after onCreate, cancels this timer and starts a new one, so only one
		// polling task stays active.
		startTimer();
       
		seekBar_Balance_point = (SeekBar)findViewById(R.id.seekbar_Balance_point);

		seekBar_Balance_point.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			private int Last_Progress;

			// Resumes polling and sends the last shown value; &0xff turns a negative value into
			// its unsigned byte, so -5 is passed as 251.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				TimerState="Run";
				String action_string= "02 17 01  "+DigitalTrans.algorismToHEXString(Last_Progress&0xff);
				DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(action_string));
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				TimerState="Stop";
			}
			public void onProgressChanged( SeekBar seekBar,  int progress,  boolean fromUser) 
			{
				// Example: progress 30 gives -20 in the label and in the value sent on release.
				Last_Progress=progress-50;//偏移0-50到负50-50
				TextView tv_Balance_point =(TextView) findViewById(R.id.tv_Balance_point);//更新文本
				tv_Balance_point.setText(Integer.toString(Last_Progress));
			}
		});
		

	}
	/**
	 * 定时发送查询数据包
	 */
	private void startTimer()
	 {
		
		            timer = new Timer();
		            // The first run comes 300 ms after scheduling and then every 1000 ms, on the
		            // Timer's own thread, not the UI thread.
		            timer.schedule(new TimerTask() {
		                @Override
		                public void run() 
		                {
		                	if(TimerState=="Run")
		                		DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("01 f0 01 17"));
		                }
		            }, 300, 1000);//Millisecond 多少时间执行1次代码
		
		
	 }
	 
	@Override
	protected void onResume() {
		super.onResume();//蓝牙
		// The receiver is registered only while the activity is resumed, paired with the
		// unregister in onPause.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		// Cancels the timer started in onCreate or by an earlier resume before starting a fresh
		// one.
		if (timer != null) {
			timer.cancel();
        }
        startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
		
		if (timer != null) {
			timer.cancel();
        }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No null check is needed here, because onCreate always starts a timer.
		timer.cancel();
		timer = null;
		
	}
	/**
	 * onReceive acts only on the data-available action; the other three actions reach it and are
	 * ignored.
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
