/*
 * Shows a device error code taken from the "ErrorCode" intent extra, followed by a description
 * looked up in string resources, and provides a back control that closes the screen.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.greendrivenew.R;

public class DeviceErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_error);
		
		Intent intent = getIntent();
		// The code arrives as text, not a number, and is matched as a string below.
		String  StringErrorCode = intent.getStringExtra("ErrorCode");
		// The codes "00" to "10" are compared as exact text, so "0A" to "0F" only match in upper
		// case. Each code's hexadecimal value selects the resource with the same decimal number:
		// "0C" gives error_12 and "10" gives error_16. Any other string, such as "0a" or "11", is
		// shown on its own without a description.
		if (StringErrorCode.contentEquals("00")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+ getResources().getString(R.string.error_0));
		}else if(StringErrorCode.contentEquals("01")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_1));
		}else if(StringErrorCode.contentEquals("02")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_2));
		}else if(StringErrorCode.contentEquals("03")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_3));
		}else if(StringErrorCode.contentEquals("04")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_4));
		}else if(StringErrorCode.contentEquals("05")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_5));
		}else if(StringErrorCode.contentEquals("06")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_6));
		}else if(StringErrorCode.contentEquals("07")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_7));
		}else if(StringErrorCode.contentEquals("08")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_8));
		}else if(StringErrorCode.contentEquals("09")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_9));
		}else if(StringErrorCode.contentEquals("0A")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_10));
		}else if(StringErrorCode.contentEquals("0B")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_11));
		}else if(StringErrorCode.contentEquals("0C")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_12));
		}else if(StringErrorCode.contentEquals("0D")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_13));
		}else if(StringErrorCode.contentEquals("0E")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_14));
		}else if(StringErrorCode.contentEquals("0F")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_15));
		}else if(StringErrorCode.contentEquals("10")){
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode +"/"+getResources().getString(R.string.error_16));
		}else{
			((TextView)this.findViewById(R.id.tv_errorCode)).setText(StringErrorCode);
		}
		
		// Pressing back simply closes this screen and returns to the one below it.
		this.findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
