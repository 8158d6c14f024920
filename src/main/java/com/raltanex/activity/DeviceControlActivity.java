/*
 * Debug console for the Bluetooth link: the user types a hex command into tx_txd and sends it
 * AES-encrypted, wrapped by Pack or Pack_F0, or as a reset packet built from the stored Token.
 * Every outgoing and incoming string is appended to tx_rxd through showRXDwidget, and all writes
 * go through DevicePanelActivity.getDevicePanelActivity(). A receiver, registered only between
 * onResume and onPause, decrypts replies and pulls the Token out of a matching one. The reset
 * button therefore depends on such a reply having arrived first.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltanex.util.AESUtils;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.BluetoothPacket;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Debug screen for sending raw, packed or AES-encrypted packets to the device
 * and showing the decrypted replies.
 */
public class DeviceControlActivity extends Activity {
	private final static String TAG = "RaltaNex";

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Stays null until the receiver parses a matching reply, and is read by the reset button.
	 */
	private String Token;
	private String HardwareVersion;
	private String SoftwareVersion;
	private String SN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gatt_services_characteristics);

		Intent intent = getIntent();
		// Copied from the launching intent. HardwareVersion must be non-null and at least three
		// characters long for the firmware button to work.
		HardwareVersion = intent.getStringExtra("HardwareVersion");
		SoftwareVersion = intent.getStringExtra("SoftwareVersion");
		SN = intent.getStringExtra("SN");
		// 返回
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_lenght = (TextView) findViewById(R.id.tv_lenght);
		tx_rxd = (EditText) findViewById(R.id.tx_rxd);
		tx_txd = (EditText) findViewById(R.id.tx_txd);

		// 输入文字计数
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Spaces are ignored, so each pair of hex digits is one byte. An odd count or more
				// than 40 digits (20 bytes) is flagged NG. For example, "16 5A 01" counts 6 and
				// shows OK, while "165A0" counts 5 and shows NG.
				int l = s.toString().replaceAll(" ", "").length();
				if (l % 2 == 1 || l > 40)
					((TextView) findViewById(R.id.tv_tx_length))
							.setText("length=" + String.valueOf(l) + "/NG");
				else
					((TextView) findViewById(R.id.tv_tx_length))
							.setText("length=" + String.valueOf(l) + "/OK");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		tx_txd.addTextChangedListener(textWatcher);

		tx_rxd.setText("");
		// Set after the watcher is attached so that the length label is filled in for the default
		// command.
		tx_txd.setText("165A0100000000000000000000000000");
		tv_lenght.setText("NA");

		Button send_button = (Button) findViewById(R.id.tx_button);
		send_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tx_string = tx_txd.getText().toString();
				try {
					// The typed text is encrypted as it is, without Pack. If encryption fails, the
					// stack trace is printed and nothing is sent.
					String Encrypt_tx_string = AESUtils.encrypt(tx_string);
					showRXDwidget("TXD:"+tx_string+"加密后发送："+Encrypt_tx_string);
					DevicePanelActivity.getDevicePanelActivity()
							.ExternalWriteHex(Encrypt_tx_string);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button button_reset = (Button) findViewById(R.id.tx_button_reset);
		button_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a packet from the fixed values 31 and 01 and the last parsed Token, puts
				// it in the input box, and then sends it encrypted in the same way as the send
				// button.
				String tx_string = BluetoothPacket.Pack("31", "01", Token);
				tx_txd.setText(tx_string);
				
				try {
					String Encrypt_tx_string = AESUtils.encrypt(tx_string);
					showRXDwidget("TXD:"+tx_string+"加密后发送："+Encrypt_tx_string);
					DevicePanelActivity.getDevicePanelActivity()
							.ExternalWriteHex(Encrypt_tx_string);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 升级
		Button button_firmware = (Button) findViewById(R.id.tx_button_firmware);
		button_firmware.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceControlActivity.this,
						DeviceFirmwareUpdateActivity.class);
				// Only the first three characters of the hardware version are passed on, and the
				// Activity extra carries this screen's name.
				intent.putExtra("HardwareVersion", HardwareVersion.substring(0, 3));
				intent.putExtra("SoftwareVersion", SoftwareVersion);
				intent.putExtra("SN", SN);
				intent.putExtra("Activity", "DeviceControlActivity");
				startActivity(intent);
			}
		});

		Button button_pack = (Button) findViewById(R.id.tx_button_pack);
		button_pack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tx_string = tx_txd.getText().toString();
				try {
					showRXDwidget("TXD原值:" + tx_string);
					// Unlike the send button, this path sends the packed text without encryption,
					// and errors are shown to the user as a tip.
					tx_string = BluetoothDataPacket.Pack(tx_string);
					showRXDwidget("TXD打包:" + tx_string);
					DevicePanelActivity.getDevicePanelActivity()
							.ExternalWriteHex(tx_string);
				} catch (Exception ex) {
					Util.showTips(
							DeviceControlActivity.this,
							"Exception = " + ex.getMessage());
				}
			}
		});

		Button button_pack_f0 = (Button) findViewById(R.id.tx_button_pack_f0);
		button_pack_f0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tx_string = tx_txd.getText().toString();
				try {
					showRXDwidget("TXD原值:" + tx_string);
					// Same as the pack button, but it frames the text with Pack_F0.
					tx_string = BluetoothDataPacket.Pack_F0(tx_string);
					showRXDwidget("TXD打包:" + tx_string);
					DevicePanelActivity.getDevicePanelActivity()
							.ExternalWriteHex(tx_string);
				} catch (Exception ex) {
					Util.showTips(DeviceControlActivity.this,
							"Exception = " + ex);
				}
			}
		});

		Button clear_button = (Button) findViewById(R.id.clear_button);
		clear_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tx_rxd.setText("");
				tv_lenght.setText("NA");
			}
		});
		// 进入设置
		Button button_advance = (Button) findViewById(R.id.button_advance);
		button_advance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceControlActivity.this,
						DeviceControlAdvanceActivity.class);
				startActivity(intent);
			}
		});
	}

	protected EditText tx_rxd;
	protected EditText tx_txd;

	// 栏目显示
	void showRXDwidget(String Original_Data) {
		// Only minutes and seconds are stamped, so entries exactly an hour apart get the same
		// label.
		String date = new SimpleDateFormat("mm:ss").format(new Date());
		String Scroll_String=date + ":\n" + Original_Data + "\n";
		tx_rxd.append(Scroll_String);
		// Shows half the character count of the whole string passed in, prefix included. For
		// example, a 20-character string shows 10.
		tv_lenght.setText(""+Original_Data.length()/2);
	}

	protected TextView tv_lenght;

	@Override
	protected void onResume() {
		super.onResume();
		// From API 33, a receiver registered at runtime must say whether it is exported.
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so replies that arrive while this screen is
		// paused are not shown.
		unregisterReceiver(mGattUpdateReceiver);
	}

	/*************************************************************************
	 * **********************************广播接收 解密回调信息******************* *
	 *************************************************************************/
	final private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only data broadcasts are handled. The connection and discovery actions in the filter
			// reach onReceive but are ignored.
			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String displayData = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				try {
					// Both the received text and its decryption are shown. If decrypt throws, the
					// stack trace is printed and nothing is shown or parsed.
					String Decrypt_displayData=AESUtils.decrypt(displayData);
					displayData="org:"+displayData+"Decrypt:"+Decrypt_displayData;
					showRXDwidget("RXD:" + displayData);
					// 从解密数据中解析Token
					String regex="^165A0104(\\w{8}).*";
					Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					String input = Decrypt_displayData;
					Matcher matcher_regex = pattern.matcher(input);
					boolean has = matcher_regex.matches();
					if (has == true) {
						// Replaces any earlier Token, so the reset button uses the latest matching
						// reply.
						Token = matcher_regex.group(1);
						showRXDwidget("解析Token" + ":" + Token);
					} else {
						showRXDwidget("解析Token失败:" + input);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
}
