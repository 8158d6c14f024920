/*
 * Builds and holds the command catalogue for the Bluetooth IoT link. init fills the named CMDBean
 * fields and an ordered list of selectable commands, with labels taken from string resources, and
 * loads an optional AES key from preferences. Lookups by id or by display name search that list.
 * Separate builders write the 16-byte frames for the firmware upgrade check and for the send-data
 * headers into static arrays that callers read afterwards. All state is static, and init uses
 * Utils.getApp(), so it belongs after the Utils.init call in App.onCreate and before any lookup.
 */
package com.raltanex.app;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.util.AesEntryDetry;
import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

public final class AppCMD {
    public static String SP_BASE_URL = "BASE_URL";
    public static String SP_SCAN_CONFIG = "SCAN_CONFIG";
    /**
     * Null until init runs, so before that getList returns null and the lookups throw. Each init
     * call replaces it with a new list.
     */
    private static List<CMDBean> list;
    public static CMDBean tokenCMDBean;
    public static CMDBean upgradeCMDBean;
    public static CMDBean upgradeECUCMDBean;
    public static CMDBean upgradeFileSizeCMDBean;
    public static CMDBean upgradeECUFileSizeCMDBean;
    public static CMDBean vehicleInfo1CMDBean;
    public static CMDBean vehicleInfo2CMDBean;
    public static CMDBean batInfo2CMDBean;
    public static CMDBean rideModeCMDBean;
    public static CMDBean ICCIDCMDBean;
    public static CMDBean GPS1CMDBean;
    public static CMDBean GPS2CMDBean;
    public static CMDBean ICCID2CMDBean;
    public static CMDBean imei1CMDBean;
    public static CMDBean imei2CMDBean;
    public static CMDBean rssiCMDBean;
    public static CMDBean testCMDBean;
    public static CMDBean snCMDBean;
    public static CMDBean sn2CMDBean;
    public static final String IOT_BASE_URL = "http://firmware.example:8800/firmware/";
    public static String IOT_DOWN_PATH;
    public static final String IOT_ECU = "";
    public static final String IOT_APP1 = "/app1.bin";
    public static final String IOT_APP2 = "/app2.bin";
    public static byte[] upgradeCheckCDM;
    public static byte[] upgradeCheckEcuCDM;
    public static byte[] upgradeSendDataCDM;
    public static byte[] upgradeSendDataEcuCDM;

    public static List<CMDBean> getList() {
        return list;
    }

    /**
     * Returns the first entry in list order whose id matches ignoring case, or null. Only entries
     * added to list are searched, so beans held only in the static fields, such as tokenCMDBean or
     * imei1CMDBean, are never returned.
     */
    public static CMDBean getCMDBean(String id) {
        for (CMDBean cmdBean : list) {
            if (cmdBean.getId().equalsIgnoreCase(id)) {
                return cmdBean;
            }
        }
        return null;
    }

    /**
     * Same search as getCMDBean but on the display name. Names come from the string resources read
     * when init ran, so a name from another language does not match.
     */
    public static CMDBean getCMDBeanByName(String name) {
        for (CMDBean cmdBean : list) {
            if (cmdBean.getName().equalsIgnoreCase(name)) {
                return cmdBean;
            }
        }
        return null;
    }

    public static boolean containCMDBean(String name) {
        // A null or empty name gets false before the list is read.
        if (StringUtils.isEmpty(name)) return false;
        for (CMDBean cmdBean : list) {
            if (cmdBean.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed 16-byte frame sent as the token request. Only its first three bytes are non-zero.
     */
    public static final byte[] GET_TOKEN_BUF = new byte[]{0x16, 0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static void init() {
        // A stored key replaces the AesEntryDetry key for the rest of the process, turned into
        // bytes with the platform default charset. With no stored key the current one stays.
        String aesKey = SPUtils.getInstance().getString("AES_KEY", "");
        if (!StringUtils.isEmpty(aesKey)) AesEntryDetry.AES_KEY = aesKey.getBytes();

        // Labels are read once here, so they stay in the language that was active when init ran.
        tokenCMDBean = new CMDBean(getString(R.string.Get_token), "get_token", GET_TOKEN_BUF);
        upgradeCMDBean = new CMDBean(getString(R.string.Upgrade), "upgrade", new byte[]{});
        upgradeECUCMDBean = new CMDBean(getString(R.string.UpgradeECU), "upgradeecu", new byte[]{});
        upgradeFileSizeCMDBean = new CMDBean(getString(R.string.UpgradeSendFileSize), "upgrade", new byte[]{});
        upgradeECUFileSizeCMDBean = new CMDBean(getString(R.string.UpgradeECUSendFileSize), "upgradeecu", new byte[]{});
        vehicleInfo1CMDBean = new CMDBean(getString(R.string.Read_Scooter_Info), "vehicleInfo2", new byte[]{});
        vehicleInfo2CMDBean = new CMDBean(getString(R.string.Read_Scooter_Info), "vehicleInfo2", new byte[]{});
        batInfo2CMDBean = new CMDBean(getString(R.string.Read_battery_info), "", new byte[]{});
        rideModeCMDBean = new CMDBean(getString(R.string.Read_ride_mode), "ReadRideMode", new byte[]{});
        ICCIDCMDBean = new CMDBean("ICCID", "iccid1", new byte[]{});
        ICCID2CMDBean = new CMDBean("ICCID2", "iccid2", new byte[]{});
        // Root of the app-specific external files directory, found once per init. It needs no
        // storage permission.
        IOT_DOWN_PATH = Utils.getApp().getExternalFilesDir("").getAbsolutePath();
        GPS1CMDBean = new CMDBean(getString(R.string.Read_GPS), "read_gps1", new byte[]{});
        GPS2CMDBean = new CMDBean(getString(R.string.Read_GPS), "read_gps2", new byte[]{});
        rssiCMDBean = new CMDBean(getString(R.string.device_rssi), "read_rssi", new byte[]{});
        testCMDBean = new CMDBean(getString(R.string.test_mode), "test", new byte[]{});
        snCMDBean = new CMDBean(getString(R.string.test_mode), "test", new byte[]{});
        sn2CMDBean = new CMDBean(getString(R.string.test_mode), "test", new byte[]{});

        // The order of these calls is the order getList returns and the order the lookups search.
        list = new ArrayList<>();
        list.add(new CMDBean(getString(R.string.Power_ON), "power_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Power_OFF), "power_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Light_ON), "light_on", new byte[]{}, true));  //头灯开关
        list.add(new CMDBean(getString(R.string.Light_OFF), "light_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Alarm_on), "alarm_on", new byte[]{}, true));
        list.add(new CMDBean(getString(R.string.Alarm_off), "alarm_off", new byte[]{}));

        list.add(new CMDBean(getString(R.string.Lock_on), "lock_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Lock_off), "lock_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Set_ride_mode), "Set_ride_mode", new byte[]{}, true));//骑行模式
        list.add(new CMDBean(getString(R.string.Read_battery_info), "read_battery_info", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Read_Scooter_Info), "read_ECU_info", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Read_ver), "", new byte[]{}));


        list.add(new CMDBean(getString(R.string.LogOn), "log_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.LogOff), "log_off", new byte[]{}));

        list.add(new CMDBean(getString(R.string.enable_GSM), "enable_gsm", new byte[]{}));  //打开GSM
        list.add(new CMDBean(getString(R.string.disable_GSM), "disable_gsm", new byte[]{}));

        // These two beans are built here but not added to list, so only their fields reach them.
        imei1CMDBean = new CMDBean(getString(R.string.IMEI2), "imei", new byte[]{});
        imei2CMDBean = new CMDBean(getString(R.string.IMEI2), "imei2", new byte[]{});

        list.add(new CMDBean(getString(R.string.Enter_sleep_mode), "enter_sleep_mode", new byte[]{}));  //进入休眠模式
        list.add(new CMDBean(getString(R.string.Exit_sleep_mode), "exit_sleep_mode", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Reboot_the_device), "reboot_the_device", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Restore_factory_settings), "restore_factory_settings", new byte[]{}));
    }

    public IoTBluetooth iotProtocol = new IoTBluetooth();

    public static void initUpgradeCheckCDM(byte[] fileSize, byte hardwareVersion, byte upgradeAsk, byte[] upgradeFirmware) {
        // Starts from a 16-byte template with the header in bytes 0 to 3. Bytes 4 to 7 take the
        // four fileSize bytes in the order given, byte 8 takes hardwareVersion, byte 9 upgradeAsk,
        // bytes 10 and 11 the first two upgradeFirmware bytes, and bytes 12 to 15 stay zero.
        // fileSize needs at least four bytes and upgradeFirmware at least two, or an
        // ArrayIndexOutOfBoundsException is thrown. Each call makes a new array, so references
        // taken earlier keep the old frame.
        upgradeCheckCDM = new byte[]{0x61, 0x62, (byte) 0x80, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        upgradeCheckCDM[4] = fileSize[0];
        upgradeCheckCDM[5] = fileSize[1];
        upgradeCheckCDM[6] = fileSize[2];
        upgradeCheckCDM[7] = fileSize[3];
        upgradeCheckCDM[8] = hardwareVersion;
        upgradeCheckCDM[9] = upgradeAsk;
        upgradeCheckCDM[10] = upgradeFirmware[0];
        upgradeCheckCDM[11] = upgradeFirmware[1];
    }

    public static void initUpgradeCheckEcuCDM(byte[] fileSize, byte hardwareVersion, byte upgradeAsk, byte[] upgradeFirmware) {
        // Same layout and preconditions as initUpgradeCheckCDM, writing into upgradeCheckEcuCDM.
        // The two templates differ only in their third header byte.
        upgradeCheckEcuCDM = new byte[]{0x61, 0x62, (byte) 0x83, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        upgradeCheckEcuCDM[4] = fileSize[0];
        upgradeCheckEcuCDM[5] = fileSize[1];
        upgradeCheckEcuCDM[6] = fileSize[2];
        upgradeCheckEcuCDM[7] = fileSize[3];
        upgradeCheckEcuCDM[8] = hardwareVersion;
        upgradeCheckEcuCDM[9] = upgradeAsk;
        upgradeCheckEcuCDM[10] = upgradeFirmware[0];
        upgradeCheckEcuCDM[11] = upgradeFirmware[1];
    }

    public static void initUpgradeSendDataCDM(byte[] packets, byte[] currentPacket, byte[] currentLength) {
        // Bytes 4 and 5 take packets, 6 and 7 currentPacket, and 8 and 9 currentLength, each two
        // bytes in the order given, and bytes 10 to 15 stay zero. Each argument needs at least two
        // bytes. For example, packets {0x00, 0x0A}, currentPacket {0x00, 0x01} and currentLength
        // {0x00, 0x80} fill bytes 4 to 9 with 00 0A 00 01 00 80.
        upgradeSendDataCDM = new byte[]{0x61, 0x62, (byte) 0x81, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        upgradeSendDataCDM[4] = packets[0];
        upgradeSendDataCDM[5] = packets[1];
        upgradeSendDataCDM[6] = currentPacket[0];
        upgradeSendDataCDM[7] = currentPacket[1];
        upgradeSendDataCDM[8] = currentLength[0];
        upgradeSendDataCDM[9] = currentLength[1];
    }

    public static void initUpgradeSendEcuDataCDM(byte[] packets, byte[] currentPacket, byte[] currentLength) {
        // Same layout as initUpgradeSendDataCDM, writing into upgradeSendDataEcuCDM, with a
        // different third header byte.
        upgradeSendDataEcuCDM = new byte[]{0x61, 0x62, (byte) 0x84, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        upgradeSendDataEcuCDM[4] = packets[0];
        upgradeSendDataEcuCDM[5] = packets[1];
        upgradeSendDataEcuCDM[6] = currentPacket[0];
        upgradeSendDataEcuCDM[7] = currentPacket[1];
        upgradeSendDataEcuCDM[8] = currentLength[0];
        upgradeSendDataEcuCDM[9] = currentLength[1];
    }

    private static String getString(int res) {
        // Reads through the application registered by Utils.init and returns the text for the
        // configuration current at the time of the call.
        return Utils.getApp().getResources().getString(res);
    }
}
