/*
 * Keeps one scooter's settings as fields and converts them to and from a settings byte block.
 * update_para decodes bits of bytes 0, 3, 4 and 5 of a received block into the fields.
 * UpdateRidemodeBean writes the fields back into the long-lived ridecmdbyte buffer, so fields are
 * changed first and UpdateRidemodeBean is called before ridecmdbyte is read.
 */
package com.raltanex.services;

//车辆参数
public class ScooterParas {

    public  int ride_mode;

    public  boolean noskate_start_enable;
    public  boolean three_gear_enable;
    public  boolean cruise_enable;
    public  int speedlimit;
    public  boolean standstick_alarm_enable;
    public  boolean always_power_on_eanble;
    public  boolean rearlight_alwayon_enable;
    public  boolean audio_auto_play_enable;
    public  boolean auto_lamp_enable;
    public  int nfc_enable;
    public  boolean miles_enable;

    public ScooterParas(){
        ride_mode = 0;
        noskate_start_enable = false;
        three_gear_enable = false;
        cruise_enable = false;
        speedlimit = 20;
        standstick_alarm_enable = false;
        always_power_on_eanble = false;
        rearlight_alwayon_enable = false;
        audio_auto_play_enable = false;
        auto_lamp_enable = false;
        nfc_enable = 0;
        miles_enable = false;
    }

    /**
     * cmd needs at least six bytes; bytes 1 and 2 are not read.
     */
    public void update_para(byte[] cmd)
    {

        if((cmd[0] & 0x01) > 0) noskate_start_enable  = true;
        else 					noskate_start_enable  = false;

        if((cmd[0] & 0x02) > 0) cruise_enable         = true;
        else   					cruise_enable         = false;

        if((cmd[0] & 0x04) > 0) three_gear_enable     = true;
        else   					three_gear_enable     = false;

        // Bits 4–5 give a mode from 0 to 3. For example, 0x20 masks to 0x20 and divides to 2.
        ride_mode = (cmd[0] & 0x30)/0x10;

        if((cmd[0] & 0x40) > 0) rearlight_alwayon_enable = true;
        else						rearlight_alwayon_enable = false;

        // Read as a signed byte: 0x14 gives 20, while any byte above 0x7F gives a negative value.
        speedlimit = cmd[3];

        if((cmd[4] & 0x01) > 0)  standstick_alarm_enable = true;
        else						standstick_alarm_enable = false;

        if((cmd[4] & 0x08) > 0) always_power_on_eanble = true;
        else					always_power_on_eanble = false;

        if((cmd[4] & 0x10) > 0) audio_auto_play_enable = true;
        else					audio_auto_play_enable = false;

        if((cmd[4] & 0x20) > 0) auto_lamp_enable = true;
        else					auto_lamp_enable = false;

        // Bits 6–7 are read as a two-bit value: 10 gives 2, 01 gives 1, and 00 or 11 give 0.
        if((cmd[4] & 0xC0) == 0x80) nfc_enable = 2;
        else if((cmd[4] & 0xC0) == 0x40) nfc_enable = 1;
        else                                nfc_enable = 0;

        if((cmd[5] & 0x01) > 0) miles_enable = true;
        else					 miles_enable = false;

    }


    public  byte[] ridecmdbyte = new byte[]{0,0,0,0,0,0,0,0};

    public  void 			UpdateRidemodeBean()
    {
        // Masking with 0x4F clears mode bits 4–5 and bit 7 but keeps bits 0–3 and 6, so the
        // addition stays within bits 4–5 while ride_mode is 0 to 3. Mode 2 adds 0x20.
        ridecmdbyte[0] &= 0x4F;
        ridecmdbyte[0] += ride_mode *0x10;

        if (noskate_start_enable) ridecmdbyte[0] |= 0x01;
        else                      ridecmdbyte[0] &= 0xFE;

        if (cruise_enable) ridecmdbyte[0] |= 0x02;
        else                     ridecmdbyte[0] &= 0xFD;

        if (three_gear_enable) ridecmdbyte[0] |= 0x04;
        else             		   ridecmdbyte[0] &= 0xFB;


        if (rearlight_alwayon_enable) ridecmdbyte[0] |= 0x40;
        else  ridecmdbyte[0] &= 0xBF;

        // Bit 7 of byte 0 is set on every encode, and update_para never reads it.
        ridecmdbyte[0] |= 0x80;
        ridecmdbyte[3] = (byte) speedlimit;

        if (standstick_alarm_enable) ridecmdbyte[4] |= 0x01;
        else  ridecmdbyte[4] &= 0xFE;

        if (always_power_on_eanble) 			      ridecmdbyte[4] |= 0x08;
        else						                  ridecmdbyte[4] &= 0xF7;

        if (audio_auto_play_enable) ridecmdbyte[4] |= 0x10;
        else	                                        ridecmdbyte[4] &= 0xEF;

        if (auto_lamp_enable) ridecmdbyte[4] |= 0x20;
        else						               ridecmdbyte[4] &= 0xDF;

        // Both NFC bits are cleared first so an old value cannot linger. An nfc_enable other than
        // 1 or 2 leaves them clear.
        ridecmdbyte[4] &= 0x3F;

        if(nfc_enable == 2)
        { 															ridecmdbyte[4] |= 0x80; }
        else if(nfc_enable == 1)
        { 															ridecmdbyte[4] |= 0x40; }

        if (miles_enable) {	ridecmdbyte[5] |= 0x01; }
        else			{	ridecmdbyte[5] &= 0xFE; }
    }

}
