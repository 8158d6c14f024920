package com.raltanex.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.raltanex.util.UpdateManager;
import com.greendrivenew.R;

public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener,View.OnTouchListener {
	private TabHost tabHost;

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_tab);

		setLocale();

		tabHost = getTabHost();

		Intent localIntent3 = new Intent().setClass(this,	DeviceMainActivity.class);

		tabHost.addTab(tabHost.newTabSpec("tab_Mall")
				.setIndicator("tab_Mall").setContent(localIntent3));

		Intent localIntent4 = new Intent().setClass(this, UserMainActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab_UserCenter")
				.setIndicator("tab_UserCenter").setContent(localIntent4));

		
		
		RadioGroup localRadioGroup = (RadioGroup) findViewById(R.id.main_tab_group);
		localRadioGroup.setOnCheckedChangeListener(this);

		tabHost.setCurrentTab(0);
		
		UpdateManager mUpdateManager = new UpdateManager(this);
		mUpdateManager.checkUpdateInfo("0");

	}

	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		switch (arg1) {
		case R.id.RadioButton_Mall:
			tabHost.setCurrentTabByTag("tab_Mall");
			break;
		case R.id.RadioButton_UserCenter:
			tabHost.setCurrentTabByTag("tab_UserCenter");
			break;

		default:
			break;
		}

	}
	private void setLocale() {

	}

}
