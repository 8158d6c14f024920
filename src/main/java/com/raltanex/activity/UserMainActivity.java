/*
 * Shows the activity_user_main layout without a title bar; its two rows open UserMainSetting and
 * UserMainAppShareActivity on top of this screen.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.greendrivenew.R;

public class UserMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main);

		findViewById(R.id.LinearLayout_Setting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This screen is not finished, so Back from the opened screen comes back to it.
				Intent intent = new Intent(UserMainActivity.this, UserMainSetting.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.LinearLayout_Share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this, UserMainAppShareActivity.class);
				startActivity(intent);
			}
		});
	}
}
