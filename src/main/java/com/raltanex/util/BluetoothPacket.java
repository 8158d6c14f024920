/*
 * Frames a command as 6162, the command, 0 plus the data's byte count, the data zero-padded to 16
 * hex characters, and the trailer. Odd-length data or data over 16 characters returns an error
 * string instead.
 */
package com.raltanex.util;

public class BluetoothPacket {

    private final static String TAG = "RaltaNex";

    public  BluetoothPacket(){
    }

    public static String Pack(String cmd, String data, String AC){
        int len= data.length();
        String return_string = null;
        if(len%2 == 0 && len <= 16){
            if(len == 16){
                return_string = "6162" + cmd + "0" + len/2 + data + AC;
            }
            else{
                return_string = "6162" + cmd + "0" + len/2 + data + String.format("%0"+(16-len)+"d",0) + AC;
            }
            return return_string;
        }
        else{
            return "data error: length" + len;
        }
    }
}
