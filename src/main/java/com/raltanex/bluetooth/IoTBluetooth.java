/*
 * Talks to an IoT device over Bluetooth by decrypting its replies and sending it encrypted
 * commands. dataUnsolveProcess dispatches on the command byte at index 2. Payload starts at index
 * 4, and index 3 gives the chunk length in the variable-length groups. Results land in static
 * telemetry fields, instance reply buffers, App fields or scooterPara. Outgoing commands pass
 * through sendCMDToDevice(CMDBean), then the byte[] overload, which stamps the session token,
 * encrypts the first 16 bytes and hands the packet to DevicePanelNewActivity.iot_send_data. The
 * auth reply supplies that token and starts a timed chain of follow-up requests, so the token must
 * arrive before other commands carry it.
 */
package com.raltanex.bluetooth;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.services.ScooterParas;
import com.raltanex.util.AESUtils;
import com.raltanex.util.AesEntryDetry;
import com.greendrivenew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class IoTBluetooth {

    /**
     * Static telemetry shared by every instance, filled by replies 38 and 39.
     */
    public static int vehicle_status =0;
    public static int trip_time =0;
    public static  int trip_distance =0;
    public static  int speed =0;
    public static  int ecu_temp =0;
    public static  int motor_temp=0;
    public static  int ecu_status =0;
    public static  int ecu_flag =0;
    public static  int total_trip_time =0;
    public static  int total_trip_distance=0;
    public static  int iot_soc =0;
    public static int bms_soc=0;
    public static String sn_number = null;

    /**
     * Copied from the auth reply (command 1). It is static so that the static send methods can
     * stamp it into bytes 12-15 of every outgoing command.
     */
    private final static byte[] TOKEN = new byte[4];
    public static boolean get_token_success = false;

    byte[] repeat_byte;
    String repeat_name;

    private final int BUFFER_SIZE = 2048;
    /**
     * Reply buffers are assembled from several replies. The fixed-size groups below write 8 bytes
     * each at (command minus the group's first command) times 8.
     */
    private byte[] replyNameByte = new byte[4 * 8];
    private byte[] replyIpByte = new byte[4 * 8];
    private byte[] replyPortByte = new byte[4 * 8];
    private byte[] replyAPNByte = new byte[4 * 8];
    private byte[] replyUserByte = new byte[4 * 8];
    private byte[] replyPawdByte = new byte[4 * 8];
    private byte[] replyIMEIByte = new byte[15];
    private byte[] replyNetUserByte = new byte[2 * 8];
    private byte[] replyNetPassByte = new byte[2 * 8];
    private byte[] replyUniqueTopicByte = new byte[6 * 8];
    private byte[] replyCommonTopicByte = new byte[6 * 8];
    private byte[] replyPublishTopicByte = new byte[6 * 8];
    private byte[] replySNByte = new byte[4 * 8];
    private byte[] replyIccidByte = new byte[4 * 8];
    private byte[] replyBleKey = new byte[2 * 8];

    private boolean isIOTLog = false;
    private boolean isIOTUpgrade = true;
    private boolean alreadyDownIOT;
    private boolean alreadyDownECU;
    private byte[] iotFileBuffer;
    private int upgradeVersion;
    private AlertDialog alertDialog;

    private String iotHardVersion, iotFirVersion, ecuHardVersion, ecuFirVersion;
    private boolean isNewVersion = false;
    private boolean needCheckoutVersion = false;
    private boolean needCheckoutEcuVersion = false;
    private Handler handler = new Handler();
    private boolean scrollLog = true;
    private boolean repeat = false;
    private int offset = 0;
    private Queue<byte []> cmdQueue = new LinkedList<>();
    public  ScooterParas scooterPara = new ScooterParas();
    
    private String log="";
    
    
    boolean newversion_check_enable = false;      //set true once the version request has been sent after getting the token
    /**
     * When true, reply 34 still updates the App version fields but leaves the four version display
     * strings unchanged.
     */
    boolean check_version_peroid = false;
    
    // write offset for replies that arrive in variable-length chunks
    byte destOffset = 0;
    
    
    private Handler mHandler = new Handler();
    
    int check_version_times = 0;
    boolean setTestInfoFlag = false;
    
    
    /**
     * Writes into the array testCMDBean holds, because getCmd returns it, so the state and time
     * stay in that bean after sending. The test time is narrowed to int before it is converted to
     * 4 bytes at offset 5.
     */
    private void sendTestInfo(){
    	CMDBean cmdBean = AppCMD.testCMDBean;
		byte[] cmd = cmdBean.getCmd();
		byte[] time = AESUtils.longToByte4((int)App.iotTestTime);
		
		cmd[3] = 8;
		cmd[4] = (byte)App.iotTestState;
		System.arraycopy(time,0,cmd,5, 4);
		setTestInfoFlag = true;
        cmdBean.setCmd(cmd);
		sendCMDToDevice(cmdBean);
    }

    /**
     * True only when len bytes copied from srcPos to destPos stay inside both arrays and no index
     * is negative. For a 16-byte source at srcPos 4, len 12 fits and len 13 does not. A negative
     * length read from a signed byte is also rejected.
     */
    private static boolean fits(byte[] src, int srcPos, byte[] dest, int destPos, int len) {
        return len >= 0 && srcPos >= 0 && destPos >= 0
                && srcPos + len <= src.length && destPos + len <= dest.length;
    }
    
    
    
    /**
     * Decrypts a reply from the device and stores or reacts to its content.
     * @param value encrypted reply
     */
    
    boolean RepeatLast = false;
    public void dataUnsolveProcess(byte[] value){
    	if(value == null || value.length == 0)
    		return;
        byte[] replyBuffer = null;
        // On a decryption failure replyBuffer stays null, so the check below makes the method
        // return after logging.
        try {
            replyBuffer = AesEntryDetry.decrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("onCharacteristicChanged decrypt failure");
        }
        // At least 4 bytes are needed because byte 2 is the command and byte 3 the chunk length.
        // Many cases below read further without checking the length, and arraycopy throws on a
        // short reply.
        if (replyBuffer == null || replyBuffer.length < 4){
        	return;
        }
        // The byte is signed, so command values of 0x80 and above arrive as negative numbers,
        // which is why cases such as -82 appear.
        int replyCmd = replyBuffer[2];
        Log.d("iot","HEX："+AESUtils.BytetohexString(replyBuffer).toLowerCase());
        	switch (replyBuffer[2]){
	        	case 1:      //auth_res
	                // The token is bytes 4-7 of the auth reply. A read_ver request follows at
	                // once.
	                System.arraycopy(replyBuffer, 4, TOKEN, 0, 4);
	                get_token_success = true;
	                
	                
	                Log.d("iot","Token："+AESUtils.BytetohexString(TOKEN).toLowerCase());

                    CMDBean cmdBean = AppCMD.getCMDBean("read_ver");
		        	if (cmdBean != null ) {
		                 sendCMDToDevice(cmdBean);
                         newversion_check_enable = true;
		        	}                 
                    // Each link fires 50 ms after the previous one: ride mode, then SN part 1,
                    // then SN part 2. A null bean stops the rest of the chain, so a missing
                    // ride-mode bean also skips both SN requests.
                    handler.postDelayed(new Runnable() {
		          		@Override
		         			public void run() {
                             if( AppCMD.rideModeCMDBean != null){
                                 sendCMDToDevice(AppCMD.rideModeCMDBean);
                                    handler.postDelayed(new Runnable(){
                                        public void run(){
                                            if( AppCMD.snCMDBean != null){
                                                sendCMDToDevice(AppCMD.snCMDBean);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if( AppCMD.sn2CMDBean != null){
                                                            sendCMDToDevice(AppCMD.sn2CMDBean);
                                                        }
                                                    }
                                                }, 50);
                                            }
                                        }
                                    }, 50);

                             }
                         }
                    }, 50);
                                     
	                
	                break;
	            case -82:
	            	// first chunk restarts at offset 0
	            	destOffset = 0;
	            case -81:
	            case -80:
	            case -79:
	            	// Each chunk appends replyBuffer[3] bytes at destOffset. For example, a first
	            	// chunk of length 12 fills name bytes 0-11 and the next starts at 12. A chunk
	            	// that would overrun is dropped, and the offset stays unchanged.
	            	if (fits(replyBuffer, 4, replyNameByte, destOffset, replyBuffer[3])) {
	            		System.arraycopy(replyBuffer, 4, replyNameByte, destOffset, replyBuffer[3]);
	            		destOffset += replyBuffer[3];
	            	}
	            	
	                break;
	            // Same reset-then-append scheme as the name group, here into the 48-byte
	            // unique-topic buffer, and repeated for the common and publish topics. destOffset
	            // is one field shared by all four groups, so each group's chunks must arrive in
	            // order with no other group's chunks in between.
	            case -78:
	            	destOffset = 0;
	            case -77:
	            case -76:
	            case -75:
		            	if (fits(replyBuffer, 4, replyUniqueTopicByte, destOffset, replyBuffer[3])) {
		            		System.arraycopy(replyBuffer, 4, replyUniqueTopicByte, destOffset, replyBuffer[3]);
		            		destOffset += replyBuffer[3];
		            	}
	            	
	            	break;
	            case -74:
	            	destOffset = 0;
	            case -73:
	            case -72:
	            case -71:
		            	if (fits(replyBuffer, 4, replyCommonTopicByte, destOffset, replyBuffer[3])) {
		            		System.arraycopy(replyBuffer, 4, replyCommonTopicByte, destOffset, replyBuffer[3]);
		            		destOffset += replyBuffer[3];
		            	}
	            	
	            	break;
	            case -70:
	            	destOffset = 0;
	            case -69:
	            case -68:
	            case -67:
		            	if (fits(replyBuffer, 4, replyPublishTopicByte, destOffset, replyBuffer[3])) {
		            		System.arraycopy(replyBuffer, 4, replyPublishTopicByte, destOffset, replyBuffer[3]);
		            		destOffset += replyBuffer[3];
		            	}
	            	
	            	break;
	            case 16:
	            case 17:
	            case 18:
	            	// Fixed 8-byte chunks. Command 17 fills IP bytes 8-15, and commands 16-18
	            	// together fill 24 of the 32 bytes.
	            	System.arraycopy(replyBuffer, 4, replyIpByte,(replyCmd - 16) * 8, 8);
	            	
	                break;
	            case 19:
	            	// Only command 19 maps here, so the port is always written to bytes 0-7.
	            	System.arraycopy(replyBuffer, 4, replyPortByte, (replyCmd - 19) * 8, 8);
	            	
	                break;
	            case 20:
	            case 21:
	            case 22:
	            	System.arraycopy(replyBuffer, 4, replyAPNByte, (replyCmd - 20) * 8, 8);
	            	
	                break;
	            case 8:
	            case 9:
	            case 10:
	            case 11:
	            	// Commands 8-11 map to offsets 0, 8, 16 and 24, which fills all 32 user bytes.
	            	// Commands 12-15 do the same for the password below.
	            	System.arraycopy(replyBuffer, 4, replyUserByte, (replyCmd - 8) * 8, 8);
	            	
	                break;
	            case 12:
	            case 13:
	            case 14:
	            case 15:
	            	System.arraycopy(replyBuffer, 4, replyPawdByte, (replyCmd - 12) * 8, 8);
	            	
	                break;
	            case 24:
	            case 25:
	            	System.arraycopy(replyBuffer, 4, replyNetUserByte, (replyCmd - 24) * 8, 8);
	            	
	                break;
	            case 26:
	            case 27:
	            	System.arraycopy(replyBuffer, 4, replyNetPassByte, (replyCmd - 26) * 8, 8);
	            	
	                break;
	            case -63:
	            case -62:
	            	// SN arrives in two 8-byte chunks; the second one completes it
	            	System.arraycopy(replyBuffer, 4, replySNByte, (replyCmd + 63) * 8, 8);
	            	if(replyBuffer[2]==-62){

	            			// All 32 bytes are decoded with the platform default charset, so the
	            			// 16 bytes no chunk writes are part of the string too.
	            			sn_number = new String(replySNByte);	

	            	}
	            	
	                break;
	            case -85:
	            case -84:
	            	// Command -85 writes key bytes 0-7 and -84 writes bytes 8-15.
	            	System.arraycopy(replyBuffer, 4, replyBleKey, (replyCmd + 85) * 8, 8);
	            	
	                break;
	            case 32:
	            	// The request for the second ICCID part goes out before this chunk is stored,
	            	// because case 32 falls through into case 33.
	            	sendCMDToDevice(AppCMD.ICCID2CMDBean);
	            case 33:
	            
	            	// ICCID chunks are 10 bytes: command 32 fills bytes 0-9 and command 33 fills
	            	// bytes 10-19.
	            	System.arraycopy(replyBuffer, 4, replyIccidByte, (replyCmd - 32) * 10, 10);
	            	
	            	break;
	                
	            case 34:
	            	// Five values are read with bytes2int at offsets 12, 4, 6, 8 and 10. The App
	            	// fields are updated on every reply, whatever check_version_peroid holds.
	            	App.product_id = AESUtils.bytes2int(replyBuffer, 12);
	            	App.iot_hardversion = AESUtils.bytes2int(replyBuffer, 4);
	            	App.iot_firmwareversion = AESUtils.bytes2int(replyBuffer, 6);
	            	App.ecu_hardversion = AESUtils.bytes2int(replyBuffer, 8);
	            	App.ecu_firmwareversion = AESUtils.bytes2int(replyBuffer, 10);
	            	if(!check_version_peroid) {
	            	iotHardVersion = " IOT hardware version:"+App.iot_hardversion;
	            	iotFirVersion = " IOT firmware version:"+AESUtils.bytes2int(replyBuffer, 6);
	                ecuHardVersion = " ECU hardware version:"+AESUtils.bytes2int(replyBuffer, 8);
	                ecuFirVersion = " ECU firmware version:"+AESUtils.bytes2int(replyBuffer, 10);

	            	}
	            	
	                break;

	            case 35: {
	            	App.satelite_num = replyBuffer[4];
	            	App.gps_valid = replyBuffer[5];
	            	byte[] lat = new byte[10];
	            	// Latitude is 10 ASCII characters from byte 6. If parsing fails, the previous
	            	// App.latitude is kept, and GPS part 2 is still requested.
	            	System.arraycopy(replyBuffer, 6, lat, 0, lat.length);
	            	try {
	            		App.latitude = Double.valueOf(new String(lat));
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	sendCMDToDevice(AppCMD.GPS2CMDBean);
	            	break;
	            }

	            case 36: {
	            	byte[] lon = new byte[10];
	            	// Longitude is 10 ASCII characters from byte 4, and a parse failure keeps the
	            	// previous value.
	            	System.arraycopy(replyBuffer, 4, lon, 0, lon.length);
	            	try {
	            		App.lontitude = Double.valueOf(new String(lon));
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	break;
	            }

	            case 37: {
	            	App.roaming = replyBuffer[4];
	            	App.rssi = replyBuffer[5];
	            	byte[] mncBytes = new byte[3];
	            	// MNC is parsed from bytes 6-8 and MCC from bytes 9-10, each in its own try. A
	            	// bad value in one does not stop the other or the state codes at bytes 12-14.
	            	System.arraycopy(replyBuffer, 6, mncBytes, 0, mncBytes.length);
	            	try {
	            		App.mnc = Integer.valueOf(new String(mncBytes));
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	byte[] mccBytes = new byte[2];
	            	System.arraycopy(replyBuffer, 9, mccBytes, 0, mccBytes.length);
	            	try {
	            		App.mcc = Integer.valueOf(new String(mccBytes));
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	App.iotStateCode = replyBuffer[12];
	            	App.ecuStateCode = replyBuffer[13];
	            	App.batStateCode = replyBuffer[14];
	            	break;
	            }

	            case 53: {
	            	byte[] temp = new byte[8];
	            	// The 8 payload bytes (4-11) go to scooterPara.update_para as a copy.
	            	System.arraycopy(replyBuffer, 4, temp, 0, 8);
	            	scooterPara.update_para(temp);
	            	LogUtils.i("ride mode:"+AESUtils.BytetohexString(replyBuffer).toLowerCase());
	            	break;
	            }

                case 38:

                    // The &0xff makes the byte unsigned, so a byte holding -56 becomes 200. The
                    // temperatures and status below are read the same way.
                    vehicle_status = replyBuffer[4]&0xff;

                    // bytesToLong's result is truncated to int.
                    trip_time = (int)AESUtils.bytesToLong(replyBuffer,5);

                    trip_distance = AESUtils.bytes2int(replyBuffer,9);
                    speed = AESUtils.bytes2int(replyBuffer,11);

                    ecu_temp = replyBuffer[13]&0xff;
                    motor_temp = replyBuffer[14]&0xff;
                    ecu_status = replyBuffer[15]&0xff;

                    // Vehicle info part 2 is requested 20 ms after part 1 has been stored.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppCMD.vehicleInfo2CMDBean != null ) {
                                sendCMDToDevice(AppCMD.vehicleInfo2CMDBean);
                            }
                        }
                    }, 20);
                    break;

                case 39:
                    ecu_flag = replyBuffer[4]&0xff;
                    // Unlike reply 38, total time is read at offset 9 and total distance at offset
                    // 5.
                    total_trip_time = (int)(AESUtils.bytesToLong(replyBuffer,9));
                    total_trip_distance = (int)AESUtils.bytesToLong(replyBuffer,5);

                    // Both SOC bytes are read signed, without &0xff.
                    iot_soc = replyBuffer[13];
                    bms_soc = replyBuffer[14];
                    break;

	            default:
	                break;
		}
    }

    
    /**
     * Sends a command unless it needs user input first.
     * @param cmd command to send
     */
    public static void sendCMDToDevice(CMDBean cmd) {
        if (cmd == null){
            System.out.println("cmdBean 为空");
            return;
        }
        // The bean's own array is sent, so the token stamping in the byte[] overload changes the
        // array stored in the bean.
        byte[] send = cmd.getCmd();

        if (cmd.isNeedInput()) {
            // commands that need user input are not sent from here
            if (cmd.getId().equals("light_on")) {
            } else if (cmd.getId().equals("alarm_on")) {
            } else if (cmd.getId().equals("Set_ride_mode")) {
            }

        } else {	           	
        	sendCMDToDevice(send,cmd.getName());
        }
    }

    public static void sendCMDToDevice(byte[] cmds, String name) {
        // cmds must hold at least 16 bytes, or this copy and the next one throw. The token is
        // written into the caller's array itself.
        System.arraycopy(TOKEN,0,cmds,12, 4);
        byte[] data = new byte[16];
        byte[] packet = new byte[cmds.length];
        System.arraycopy(cmds,0,data,0, 16);
        byte[] encrypted = null;
        Log.d("app send","HEX："+AESUtils.BytetohexString(cmds).toLowerCase());
        try {
            encrypted = AesEntryDetry.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encrypted == null){
            LogUtils.i("data ("+name+")encrypt failure");
            return;
        }

        // Only the first 16 bytes are encrypted. A 20-byte command goes out as 16 encrypted bytes
        // followed by its plain bytes 16-19, while an exactly 16-byte command is sent as its
        // encrypted block.
        if (cmds.length>16) {
            System.arraycopy(encrypted, 0, packet, 0, 16);
            System.arraycopy(cmds,16,packet,16, cmds.length-16);
            DevicePanelNewActivity.iot_send_data(packet);
        } else if (encrypted != null) {
            packet = encrypted;
            DevicePanelNewActivity.iot_send_data(packet);
        }
    }




    /**
     * Versions 1 and 2 select app1.bin and app2.bin and version 3 selects ecu.bin. Any other
     * version, or a missing file, shows a toast and leaves iotFileBuffer unchanged.
     */
    private void loadUpgradeFile(int version){
        File file = null;
        if (version == 1){
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "app1.bin");
        }else if (version == 2){
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "app2.bin");
        }else if (version == 3){
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "ecu.bin");
        }

        if (file == null || !file.exists()){
            ToastUtils.showShort(R.string.file_not_exist);
            return;
        }
        try (FileInputStream fin = new FileInputStream(file)) {
            try {
                // The buffer is sized from available() and filled with one read call.
                int len = fin.available();
                iotFileBuffer = new byte[len];
                fin.read(iotFileBuffer);
                
                byte[] sign = new byte[16];
                System.arraycopy(iotFileBuffer, 0, sign, 0, 16);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs loadUpgradeFile to have filled iotFileBuffer first. Versions 1 and 2 use the IoT size
     * bean, and every other value uses the ECU one.
     */
    private void sendUpgradeFileSize(int version){
        CMDBean cmdBean;
        if (version == 1 || version == 2){
        	cmdBean = AppCMD.upgradeFileSizeCMDBean;
        }else{
        	cmdBean = AppCMD.upgradeECUFileSizeCMDBean;
        }
        if (cmdBean == null)return;
        byte[] cmd = cmdBean.getCmd();
        byte[] dataLength = AESUtils.intToByte4(iotFileBuffer.length);
        // The file length goes into bytes 4-7 of the bean's own array, so the bean keeps this size
        // afterwards.
        System.arraycopy(dataLength,0,cmd,4,4);
        cmdBean.setCmd(cmd);
        sendCMDToDevice(cmdBean);
    }
    
}
