/*
 * Hosts two tabs, the device screen and the user center, in a TabHost and switches between them
 * from a radio group. It also starts an update check when it is created.
 */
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

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_tab);

		setLocale();

		tabHost = getTabHost();

		Intent deviceTabIntent = new Intent().setClass(this,	DeviceMainActivity.class);

		// These tag strings must match the ones in onCheckedChanged, or the radio buttons will not
		// switch tabs.
		tabHost.addTab(tabHost.newTabSpec("tab_Mall")
				.setIndicator("tab_Mall").setContent(deviceTabIntent));

		Intent userTabIntent = new Intent().setClass(this, UserMainActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab_UserCenter")
				.setIndicator("tab_UserCenter").setContent(userTabIntent));

		
		
		RadioGroup tabGroup = (RadioGroup) findViewById(R.id.main_tab_group);
		tabGroup.setOnCheckedChangeListener(this);

		// The device tab, added first, is shown at start.
		tabHost.setCurrentTab(0);
		
		UpdateManager mUpdateManager = new UpdateManager(this);
		mUpdateManager.checkUpdateInfo("0");

	}

	/**
	 * Returns false, so the touch event goes on to any other handler.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Maps each radio button to a tab tag; any other id is ignored.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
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
