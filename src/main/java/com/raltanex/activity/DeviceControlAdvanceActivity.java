/*
 * Shows and edits a device's advanced settings over a Bluetooth link held by DevicePanelActivity:
 * three direction flags, an angle picked from a fixed list, and five groups of three 32-bit
 * values. On creation it asks for all nine settings through load(). The broadcast receiver joins
 * incoming text chunks until an AA...AC frame appears, and RXD parses that frame into the widgets.
 * Each checkbox, the spinner and each send button write their own setting back at once through
 * ExternalWriteHex, while the save button sends a separate command. The receiver is registered
 * only between onResume and onPause, and onPause also sends a command each time the screen leaves
 * the front.
 */
package com.raltanex.activity;

import static com.raltanex.util.BluetoothDataPacket.reverseHexString;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every write here goes through the instance DevicePanelActivity.getDevicePanelActivity() returns,
 * so this screen depends on it for its link.
 */
public class DeviceControlAdvanceActivity extends Activity {
    private final static String TAG = "RaltaNex";

	private Handler mHandler;
	/**
	 * Checked means the device reported any byte but FF; toggling sends 01 or FF.
	 */
	private CheckBox checkBox_Riding_direction;
	private CheckBox checkBox_Balance_direction;
	private CheckBox checkBox_Speed_limit_direction;
	private EditText EditText_4F_P;
	private EditText EditText_4F_I;
	private EditText EditText_4F_D;
	private EditText EditText_50_P;
	private EditText EditText_50_I;
	private EditText EditText_50_D;
	private EditText EditText_4D_P;
	private EditText EditText_4D_I;
	private EditText EditText_4D_D;
	private EditText EditText_4E_P;
	private EditText EditText_4E_I;
	private EditText EditText_4E_D;
	private EditText EditText_49_P;
	private EditText EditText_49_I;
	private EditText EditText_49_D;
	/**
	 * Holds the angle sent with code 43; only its listed items can show a reported angle.
	 */
	private Spinner spinner_Holzer_Angle;

		
	  /**
	   * Collects text chunks from ACTION_DATA_AVAILABLE broadcasts into one buffer until a whole
	   * AA...AC frame is there, then hands that frame to RXD.
	   */
	  private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
			// Starts null and is reset to an empty string only after a frame is found, so a chunk
			// that holds no frame stays here and is joined to the next chunk.
			private String stringReceiveBuffer;

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction(); 
	            
	            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

		        	String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");	     
	    			Log.d(TAG, data+"发现一个数据包：");
	    			
	    			if (stringReceiveBuffer!=""&&stringReceiveBuffer!=null) {
	    				stringReceiveBuffer += data;
	    			} else {
	    				stringReceiveBuffer = data;
					}
	    			
	    	    	// The leading reluctant .*? makes group 1 start at the first "AA", so an "AA"
	    	    	// inside the payload does not cut the frame. The inner .* then stretches the
	    	    	// group to the last "AC", so "xxAA01ACyy" gives "AA01AC". Matching ignores case
	    	    	// and fails if the buffer holds a newline.
	    	    	Pattern pattern = Pattern.compile(".*?(AA.*AC).*",Pattern.CASE_INSENSITIVE);
	    	    	Matcher Pattern_details= pattern.matcher(stringReceiveBuffer);

	    	    	// On a match the whole buffer is cleared, so any text after the last AC goes
	    	    	// with it.
	    	    	if (Pattern_details.matches()) {				
	    	    		stringReceiveBuffer = "";
	    				String stringReceiveOK = Pattern_details.group(1);
	    				Log.d(TAG, stringReceiveOK+"发现一个有效数据包：");

	    				RXD(stringReceiveOK);
	    			}else {
	    				Log.d(TAG, stringReceiveBuffer+"发现无效数据包，抛弃！");
					}
				}
	    	}
	    };
		private Timer timer;
	    
		/**
		 * Sorts a frame into four cases: the exact frame AA03011A01E3AC, which is only logged; the
		 * settings reply, whose 19 groups fill the widgets; any other frame containing 011A, which
		 * opens a dialog that closes the screen; and anything else, which is shown raw in
		 * tv_debug. Every frame is logged at the end.
		 */
		void RXD(String data){

			Pattern pattern;
			Matcher Pattern_details;
			// Each field is a length code followed by its hex digits: 01 before two, 02 before
			// four, 04 before eight. The groups come in the order load() requests them: 4A, 4B, 4C
			// as groups 1-3, 43 as group 4, then three values each for 4F, 50, 4D, 4E and 49 as
			// groups 5-19.
			pattern = Pattern.compile("^AA\\w{4}"
					+ "F0\\w{2}01(\\w{2})01(\\w{2})01(\\w{2})02(\\w{4})"
					+ "04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})"
					+ "04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})04(\\w{8})\\w{2}AC$",
					Pattern.CASE_INSENSITIVE
					);
			
			// Compared as exact text, in upper case, with no case folding.
			Pattern error_message = Pattern.compile("^AA03011A01E3AC$");
			if (error_message .matcher(data).matches()){}else {

			Pattern_details= pattern.matcher(data);
			if (Pattern_details.matches()) {
				
		        // FF means unchecked and any other byte checked, the same pair the listeners send.
		        // setChecked runs a listener only when the state changes, and that listener writes
		        // the flag back to the device.
		        checkBox_Riding_direction.setChecked(!(Pattern_details.group(1).equalsIgnoreCase("FF")));
		        checkBox_Balance_direction.setChecked(!(Pattern_details.group(2).equalsIgnoreCase("FF")));
		        checkBox_Speed_limit_direction.setChecked(!(Pattern_details.group(3).equalsIgnoreCase("FF")) );
		        
		        // The (short) cast reads the 16-bit value as signed, so a parsed 0xFF4C (65356)
		        // becomes -180, while 0x001E stays 30.
		        int int_spinner_Holzer_Angle = (short) Integer.parseInt(reverseHexString(Pattern_details.group(4)), 16);
		        // An angle not in the spinner's list leaves the selection as it was.
		        setSpinnerItemSelectedByValue(spinner_Holzer_Angle,String.valueOf( int_spinner_Holzer_Angle ));
			
				
			
				
			// hexToDecimal turns each eight-digit field into a signed int, so FFFFFFF6 is shown as
			// -10.
			EditText_4F_P.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(5)) )));	
			EditText_4F_I.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(6)) )));	
			EditText_4F_D.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(7)) )));	
			EditText_50_P.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(8)) )));	
			EditText_50_I.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(9)) )));	
			EditText_50_D.setText( String.valueOf( hexToDecimal( reverseHexString(Pattern_details.group(10)) )));
			
			EditText_4D_P.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(11)) )));	
			EditText_4D_I.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(12)) )));	
			EditText_4D_D.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(13)) )));	
			EditText_4E_P.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(14)) )));	
			EditText_4E_I.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(15)) )));	
			EditText_4E_D.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(16)) )));

			EditText_49_P.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(17)) )));	
			EditText_49_I.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(18)) )));	
			EditText_49_D.setText( String.valueOf(hexToDecimal( reverseHexString(Pattern_details.group(19)) )));		
		} else {
			
			// Checked against the whole frame text, so 011A anywhere, in either case, counts.
			Pattern error_message_generic = Pattern.compile(".*011A.*",Pattern.CASE_INSENSITIVE);
			Matcher Pattern_details_generic= error_message_generic.matcher(data);
			if (Pattern_details_generic.matches()) {
				AlertDialog.Builder normalDialog =new AlertDialog.Builder(this);
				normalDialog.setTitle( getResources().getString( R.string.Notice ));
				normalDialog.setMessage( getResources().getString( R.string.The_device_cannot_execute_this_action ));
				normalDialog.setPositiveButton(getResources().getString( R.string.OK ),
				new DialogInterface.OnClickListener() {
					// Pressing OK closes this screen, not just the dialog.
					public void onClick(DialogInterface dialog, int which) {
						DeviceControlAdvanceActivity.this.finish();
					}
				});
				normalDialog.show();
			}else {//unKnown

			((TextView)findViewById(R.id.tv_debug)).setText(data);
		
			}
		}
		}
			
			Log.d(TAG, "RXD:"+data);

		}
	
		/**
		 * Wires each widget to its write command, then requests the current settings with load()
		 * and sends 03 1A after a delay. The spinner's selection is fixed before its listener is
		 * attached, and the text fields are looked up before the button listeners that read them.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_device_control_advance);
			
			findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	finish();
		        }
		    });
			checkBox_Riding_direction = (CheckBox) findViewById(R.id.checkBox_Riding_direction);
			checkBox_Riding_direction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		        	if (isChecked) {
		        		// 4A is the code whose value RXD reads back as group 1 into this same
		        		// checkbox.
		        		DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4a  01  01"));
					} else {
						DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4a  01  FF"));
					}
		        	
				}
			});
			
			
			checkBox_Balance_direction = (CheckBox) findViewById(R.id.checkBox_Balance_direction);
			checkBox_Balance_direction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		        	if (isChecked) {
		        		// 4B pairs with RXD group 2.
		        		DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4b  01  01"));
					} else {
						DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4b  01  FF"));
					}
		        	
				}
			});
			
			
			checkBox_Speed_limit_direction = (CheckBox) findViewById(R.id.checkBox_Speed_limit_direction);
			checkBox_Speed_limit_direction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		        	if (isChecked) {
		        		// 4C pairs with RXD group 3.
		        		DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4c  01  01"));
					} else {
						DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("02  4c  01  FF"));
					}
		        	
				}
			});
			
			spinner_Holzer_Angle = (Spinner) findViewById(R.id.spinner_Holzer_Angle);
			
			// setSpinnerItemSelectedByValue can show a reported angle only if its exact text, such
			// as "-90", is in this list.
			final ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,new String[]{"-180","-120","-90","-60","-30", "0","30","60","90","120","180"});
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

			//在Spinner中绑定数据
				spinner_Holzer_Angle.setAdapter(adapter);
				// Selecting the first entry now, before the listener is set, keeps the layout's
				// first selection from sending -180 before load() brings the real angle.
				spinner_Holzer_Angle.setSelection(0, false);
			//为Spinner绑定监听器
			spinner_Holzer_Angle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					
					  // Runs for user picks and also for changes made by RXD through
					  // setSpinnerItemSelectedByValue, so showing a reported angle sends it back
					  // to the device.
					  String spinnerValue = (String) adapter.getItem(position);

					  // Width 4 and the reversed order match the four-digit group 4 that RXD reads
					  // for code 43.
					  String hex = DigitalTrans.Integer2Hex(Integer.parseInt( spinnerValue ), 4);
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(
							  "02  43  02  "+reverseHexString(hex)));
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			
			// Looked up here, before onResume registers the receiver whose frames RXD writes into
			// these fields.
			EditText_4F_P = (EditText) findViewById(R.id.EditText_4F_P);
			EditText_4F_I = (EditText) findViewById(R.id.EditText_4F_I);
			EditText_4F_D = (EditText) findViewById(R.id.EditText_4F_D);
			EditText_50_P = (EditText) findViewById(R.id.EditText_50_P);
			EditText_50_I = (EditText) findViewById(R.id.EditText_50_I);
			EditText_50_D = (EditText) findViewById(R.id.EditText_50_D);
			EditText_4D_P = (EditText) findViewById(R.id.EditText_4D_P);
			EditText_4D_I = (EditText) findViewById(R.id.EditText_4D_I);
			EditText_4D_D = (EditText) findViewById(R.id.EditText_4D_D);
			EditText_4E_P = (EditText) findViewById(R.id.EditText_4E_P);
			EditText_4E_I = (EditText) findViewById(R.id.EditText_4E_I);
			EditText_4E_D = (EditText) findViewById(R.id.EditText_4E_D);
			EditText_49_P = (EditText) findViewById(R.id.EditText_49_P);
			EditText_49_I = (EditText) findViewById(R.id.EditText_49_I);
			EditText_49_D = (EditText) findViewById(R.id.EditText_49_D);
			
			
			findViewById(R.id.btn_4F).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String String_4F_P = EditText_4F_P.getText().toString();
					String String_4F_I = EditText_4F_I.getText().toString();
					String String_4F_D = EditText_4F_D.getText().toString();
		
					// Each value goes out as a 04-prefixed 32-bit field, the same layout RXD reads
					// back. On an empty or non-numeric field Integer.valueOf throws
					// NumberFormatException; its message is shown and nothing is sent.
					String Bluetooth_4F;
					try { Bluetooth_4F = "02  4F"
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4F_P )) )
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4F_I )) )
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4F_D )) );
					} catch (NumberFormatException e) {
						Util.showTips2(DeviceControlAdvanceActivity.this, e.getMessage());
						return;
					}
					
					  // Reached only after all three values parse; the tip then shows the unpacked
					  // command text, not the packed one.
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(Bluetooth_4F));
					  
					  Util.showTips2(DeviceControlAdvanceActivity.this, Bluetooth_4F);
				}
			});
			
			
			// Same steps as btn_4F, for code 50 and the fields RXD fills from groups 8-10.
			findViewById(R.id.btn_50).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String String_50_P = EditText_50_P.getText().toString();
					String String_50_I = EditText_50_I.getText().toString();
					String String_50_D = EditText_50_D.getText().toString();
				
					String Bluetooth_50;
					try { Bluetooth_50 = "02  50"
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_50_P )) )
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_50_I )) )
							+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_50_D )) );
					} catch (NumberFormatException e) {
						Util.showTips2(DeviceControlAdvanceActivity.this, e.getMessage());
						return;
					}
				
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(Bluetooth_50));
					  
					  Util.showTips2(DeviceControlAdvanceActivity.this, Bluetooth_50);
				}
			});
			
			
			// Same steps as btn_4F, for code 4D and groups 11-13.
			findViewById(R.id.btn_4D).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String String_4D_P = EditText_4D_P.getText().toString();
					String String_4D_I = EditText_4D_I.getText().toString();
					String String_4D_D = EditText_4D_D.getText().toString();
				
					String Bluetooth_4D;
					try { Bluetooth_4D = "02  4D"
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4D_P )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4D_I )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4D_D )) );
					} catch (NumberFormatException e) {
						Util.showTips2(DeviceControlAdvanceActivity.this, e.getMessage());
						return;
					}
						
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(Bluetooth_4D));

					  Util.showTips2(DeviceControlAdvanceActivity.this, Bluetooth_4D);
				}
			});
			
			// Same steps as btn_4F, for code 4E and groups 14-16.
			findViewById(R.id.btn_4E).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String String_4E_P = EditText_4E_P.getText().toString();
					String String_4E_I = EditText_4E_I.getText().toString();
					String String_4E_D = EditText_4E_D.getText().toString();
					
					String Bluetooth_4E;
					try { Bluetooth_4E = "02  4E"
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4E_P )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4E_I )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_4E_D )) );
					} catch (NumberFormatException e) {
						Util.showTips2(DeviceControlAdvanceActivity.this, e.getMessage());
						return;
					}
						
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(Bluetooth_4E));
					  
					  Util.showTips2(DeviceControlAdvanceActivity.this, Bluetooth_4E);
				}
			});
			
			
			// Same steps as btn_4F, for code 49 and groups 17-19.
			findViewById(R.id.btn_49).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String String_49_P = EditText_49_P.getText().toString();
					String String_49_I = EditText_49_I.getText().toString();
					String String_49_D = EditText_49_D.getText().toString();           
					
					String Bluetooth_49;
					try { Bluetooth_49 = "02  49"
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_49_P )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_49_I )) )
								+" 04 "+ reverseHexString( DigitalTrans.numToHex32( Integer.valueOf( String_49_D )) );
					} catch (NumberFormatException e) {
						Util.showTips2(DeviceControlAdvanceActivity.this, e.getMessage());
						return;
					}
				
					  DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack(Bluetooth_49));
					  
					  Util.showTips2(DeviceControlAdvanceActivity.this, Bluetooth_49);
				}
			});
			
			
			
			Button button_save = (Button) findViewById(R.id.button_save);
			button_save.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
				

					// Sends 03 1C alone; it carries none of the values on screen, each of which
					// was already sent by its own widget or button.
					DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("03  1C"));
					Util.showTips2(DeviceControlAdvanceActivity.this, "发送生效：" + BluetoothDataPacket.Pack("03  1C"));
				}
			});
	
			 Button button_load = (Button) findViewById(R.id.button_Load);
			 button_load.setOnClickListener(new android.view.View.OnClickListener() {
						  @Override
						  public void onClick(View v) {
							load();
						  }
					  });
			  // Asks for all nine settings as the screen opens; the reply is seen only if it
			  // arrives after onResume registers the receiver.
			  load();
			
			 Button button_test = (Button) findViewById(R.id.button_test);
			 button_test.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			 
			 
			
					// Sends 03 1A half a second after creation, after load() has sent its request.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("03  1A"));

						}
					}, 500);
			 
					mHandler = new Handler();
			        startTimer();
	}

		/**
		 * Requests the nine codes in the order RXD's pattern expects their fields, so changing
		 * either list means changing the other to match.
		 */
		void load()
		{
			DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack_F0("4A 4B 4C 43 4F 50 4D 4E 49"));
		}
		/**
		 * Selects the first item whose text equals value, which fires the item-selected listener
		 * when the position changes; if nothing matches, the selection stays. The comparison uses
		 * equals, so "30" matches but "030" does not.
		 */
		public static void setSpinnerItemSelectedByValue(Spinner spinner,String value){
	        SpinnerAdapter apsAdapter = spinner.getAdapter(); //得到SpinnerAdapter对象
	        int k = apsAdapter.getCount();
	        for(int i=0;i<k;i++){
	            if(value.equals(apsAdapter.getItem(i).toString())){
	                spinner.setSelection(i,true);// 默认选中项
	                break;
	            }
	        }
	    }
		
		
		/**
		 * BigInteger.intValue keeps only the low 32 bits, so an eight-digit input with its top bit
		 * set comes out negative: FFFFFFF6 gives -10 and 0000000A gives 10. The F test looks only
		 * at an upper-case first character, and an empty string makes subSequence throw.
		 */
		public static int hexToDecimal(String pm) {
			int data;
			if (pm.subSequence(0, 1).equals("F")) {
				data = new BigInteger("FF" + pm, 16).intValue();
				return data;
			} else {
				data = new BigInteger("00" + pm, 16).intValue();
			}
			return data;
		}
		
		
	    private void startTimer() {
	        timer = new Timer();
	        timer.schedule(new TimerTask() {
	            public void run() {
	            	return;
	            }
	        }, 1000, 600);
	    }

		/**
		 * Registering here means replies reach RXD only while the screen is in front.
		 */
		public void onResume() {
		   	 super.onResume();
		   	registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		   	if (timer!=null) {
					timer.cancel();
				}
				startTimer();
		   }
		@Override
		protected void onPause() {
			// 03 1B goes out each time the screen leaves the front, not only when it closes, and
			// before the receiver is removed.
			DevicePanelActivity.getDevicePanelActivity().ExternalWriteHex(BluetoothDataPacket.Pack("03  1B"));
			super.onPause();
			// Pairs with the registration in onResume; unregistering a receiver that was never
			// registered throws IllegalArgumentException.
			unregisterReceiver(mGattUpdateReceiver);
			if (timer!=null) {
				timer.cancel();
			}
		}
		
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // The timer may already be cancelled by onPause; further cancel calls have no effect.
	        timer.cancel();
	        timer=null;
	    }

	    /**
	     * Four actions are registered, but onReceive acts only on ACTION_DATA_AVAILABLE and
	     * ignores the other three.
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
