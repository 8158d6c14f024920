/*
 * Menu screen whose rows open the language and unit screens, and whose back button closes it.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.greendrivenew.R;

public class UserMainSetting extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView( R.layout.activity_user_main_setting);
		

		findViewById(R.id.LinearLayout_Language).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				Intent intent = new Intent(UserMainSetting.this, UserMainSettingLanguage.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.LinearLayout_km).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				// The unit screen saves the "SpeedUnit" preference that DeviceSettingNewActivity
				// reads.
				Intent intent = new Intent(UserMainSetting.this, UserMainSettingKm.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.deviceinfos_back).setOnClickListener(new 	View.OnClickListener() 
		{
			public void onClick(View v) {
				finish();
			}
		});

	}
}
