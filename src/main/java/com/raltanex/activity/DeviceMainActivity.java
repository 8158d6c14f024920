/*
 * Home screen with three device panels that each open DeviceScanActivity when tapped. onResume
 * refreshes every panel from stored preferences, so a choice made on the scan screen shows up on
 * return.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvivo.view.MyImageView;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

public class DeviceMainActivity extends Activity {
	/**
	 * imageIds and textIds are parallel: index i of both belongs to one panel, and i is also the
	 * suffix of its preference key.
	 */
	private final int[] imageIds = { R.id.DeviceMainActivityImageView0, R.id.DeviceMainActivityImageView1,
			R.id.DeviceMainActivityImageView2 };
	private final int[] textIds = { R.id.DeviceMainActivityTextView0, R.id.DeviceMainActivityTextView1,
			R.id.DeviceMainActivityTextView2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_main);

		View.OnClickListener toScan = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
				startActivity(intent);
			}
		};
		for (int id : imageIds) {
			findViewById(id).setOnClickListener(toScan);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the panels keep the recent device types, the current one under index 1
		SharedPreferencesClass sp = new SharedPreferencesClass(this);
		for (int i = 0; i < imageIds.length; i++) {
			String deviceType = sp.read_data("DeviceMainActivityImageView" + i);
			int image = getDeviceImage(deviceType);
			MyImageView imageView = (MyImageView) findViewById(imageIds[i]);
			imageView.setImage(BitmapFactory.decodeResource(getResources(), image));
			TextView textView = (TextView) findViewById(textIds[i]);
			// getDeviceImage falls back to device_unset for any other text, so an unknown type
			// shows the DeviceMainUnset string instead of its own name.
			if (image == R.drawable.device_unset) {
				textView.setText(R.string.DeviceMainUnset);
			} else {
				textView.setText(deviceType.toUpperCase());
			}
		}
	}

	/**
	 * Matches case-insensitively, so "HUB" and "hub" both give device_hub; anything other than the
	 * four listed names gives device_unset.
	 */
	private int getDeviceImage(String deviceType) {
		if (deviceType.equalsIgnoreCase("eva")) {
			return R.drawable.device_eva;
		} else if (deviceType.equalsIgnoreCase("hub")) {
			return R.drawable.device_hub;
		} else if (deviceType.equalsIgnoreCase("sbv")) {
			return R.drawable.device_sbv;
		} else if (deviceType.equalsIgnoreCase("ies")) {
			return R.drawable.device_ies;
		}
		return R.drawable.device_unset;
	}
}
