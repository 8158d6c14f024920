/*
 * Drives the device's colour lighting from two controls, and each one sends a packet as soon as it
 * changes. A number picker chooses one of ten lighting modes and sends the chosen index in a mode
 * command. A colour wheel sends the dragged colour as a 16-bit RGB565 value. Both controls wrap a
 * spaced hex string with BluetoothDataPacket.Pack and write it through
 * DevicePanelActivity.getDevicePanelActivity(), and tv_rgb shows the command text.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvivo.view.ColorPickerView;
import com.pelvivo.view.MyNumPicker;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.LogToFile;
import com.greendrivenew.R;

public class DeviceColorActivity extends Activity {
	private static final String TAG = "RaltaNex";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_color);
		LogToFile.init(this);// log日志初始化
		// 返回
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// 数字选择器设置
		String[] lamp_list = { getResources().getString(R.string.Turn_Off_Color_Light),
				getResources().getString(R.string.Single_Color_Gradient),
				getResources().getString(R.string.All_Color_Gradient),
				getResources().getString(R.string.All_Color_Light_Water),
				getResources().getString(R.string.Single_Color_Light_Water),
				getResources().getString(R.string.All_Color_Component),
				getResources().getString(R.string.All_Color_Flashing),
				getResources().getString(R.string.Single_Color_Flashing),
				getResources().getString(R.string.Warning_Light_One),
				getResources().getString(R.string.Warning_Light_Two)};
		number_pick = ((MyNumPicker) findViewById(R.id.number_pick));
		// Indices run from 0 to 9, one per label above, so the index sent for a mode is that
		// label's position in lamp_list.
		number_pick.setMaxValue(lamp_list.length - 1);
		number_pick.setMinValue(0);
		number_pick.setDisplayedValues(lamp_list);
		number_pick.setFocusable(true);
		number_pick.setClickable(false);
		number_pick.setFocusableInTouchMode(true);
		// The picker starts on index 6, the All_Color_Flashing label. Setting the value in code
		// does not call the change listener, so no packet is sent for this starting choice.
		number_pick.setValue(6);
		number_pick.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可编辑

		number_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal,int newVal) {
						// The picker index is the only variable part of the mode command and goes
						// just before the trailing 00.
						String ActionString = "02  0A  02  "
								+ DigitalTrans.algorismToHEXString(newVal)
								+ " 00";
						tv_rgb.setText(ActionString );
						LogToFile.w(TAG, ActionString);
						Log.d(TAG, oldVal + "<>" + newVal);
						DevicePanelActivity.getDevicePanelActivity()
								.ExternalWriteHex(
										BluetoothDataPacket.Pack(ActionString));
					}
				});
		tv_rgb = (TextView) findViewById(R.id.tv_rgb);// 显示选择的颜色
		
		// 三原色选择
		ColorPickerView cpv = (ColorPickerView) findViewById(R.id.cpv);
		cpv.setOnColorChangedListenner(new ColorPickerView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int r, int g, int b) {
				if (0 == r && 0 == g && 0 == b)// 数值全为0时不作处理
					return;
			}

			@Override
			public void onMoveColor(int r, int g, int b) {
				if (0 == r && 0 == g && 0 == b)// 数值全为0时不作处理
					return;
				// The three converted values are joined after "#" so that Color.parseColor can
				// read them as #RRGGBB. This only works when each channel converts to exactly two
				// hex digits.
				String RGB_Hex = DigitalTrans.algorismToHEXString(r)
						+ DigitalTrans.algorismToHEXString(g)
						+ DigitalTrans.algorismToHEXString(b);
				// 标题颜色随着选择的颜色变化
				((TextView) findViewById(R.id.deviceinfos_title))
						.setTextColor(Color.parseColor("#" + RGB_Hex));
				int color = RGB_16(r, g, b);
				// The RGB565 value is converted to hex and its order is reversed by
				// reverseHexString before it is packed.
				String ActionString = "02  09  02 "
						+ BluetoothDataPacket.reverseHexString(DigitalTrans
								.Integer2Hex(color, 4));
				DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(
						BluetoothDataPacket.Pack(ActionString));
				tv_rgb.setText("RGB:" + r + "," + g + "," + b+ " BT: " + ActionString );
			}
		});
	}

	// RGB888TORGB565 蓝牙发送 高低位需要反转
	private int RGB_16(int r, int g, int b) {
		// Keeps the top 5 bits of blue, the top 6 of green and the top 5 of red, laid out as
		// RRRRRGGGGGGBBBBB. For example, r=255, g=128, b=0 gives 0xF800 | 0x400 | 0 = 0xFC00.
		b = (b & 0xf8) >> 3;// 放入 右低位 处理蓝色
		g = (g & 0xfc) << 3;// 左移3位 放中间位 处理绿色
		r = (r & 0xf8) << 8;// 左移8位 放左高位 处理红色
		return (b | g | r);
	}

	private MyNumPicker number_pick; // 数字选择器
	TextView tv_rgb; // 当前选择颜色显示

}
