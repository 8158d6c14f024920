/*
 * Builds and undoes the framing of hex-string commands. Pack turns space-separated hex bytes into
 * AA, a length byte, the payload with reserved bytes escaped, a checksum, and AC. Pack_F0 puts a
 * 01 f0 header and the body's byte count before the body, then calls Pack. unPack restores escaped
 * bytes in a frame, and reverseHexString flips byte order.
 */
package com.raltanex.util;

import android.util.Log;

public class BluetoothDataPacket {

    private final static String TAG = "RaltaNex";

    static public String Pack(String stringInput)
    {

        String stringInput_new = stringInput.replaceAll(" ","");
        String stringNew = null;

        // The length counts bytes, not characters: "01 02 03" becomes 010203, which is 3 bytes,
        // written as 03.
        String stringLength = Integer.toHexString(stringInput_new.length()/2).toUpperCase();
        if (stringLength.length() == 1)
            stringLength = "0" + stringLength;

        char[] stringArray = stringInput_new.toCharArray();
        int CK = 0;
        for (int i = 0; i < stringArray.length/2; i++) {
            String substr = String.valueOf(stringArray[i*2]) + String.valueOf(stringArray[i*2+1]);
            CK += Integer.valueOf(substr,16);
        }

        // The checksum is 0xFF minus the low byte of the sum of the unescaped payload bytes. For
        // 01 02 03 the sum is 6, giving F9.
        String strHexCK = Integer.toHexString(CK);
        if (strHexCK.length() >2){
            strHexCK = strHexCK.substring(strHexCK.length()-2,strHexCK.length());
        }
        String stringCK = Integer.toHexString(0xff - Integer.parseInt(strHexCK,16));
        if (stringCK.length() == 1)
            stringCK = "0" + stringCK;

        stringArray = stringInput_new.toCharArray();

        for (int i = 0; i < stringArray.length/2; i++) {
            String substr = String.valueOf(stringArray[i*2]) + String.valueOf(stringArray[i*2+1]);
            // Each byte is escaped on its own, so an inserted AB never forms a new match. Only
            // upper-case AA, AB and AC match, since upper-casing comes later.
            substr = substr.replaceAll("AB","ABA2").replaceAll("AA","ABA1").replaceAll("AC","ABA3");
            if (stringNew == null)
                stringNew = substr;
            else
                stringNew += substr;
        }

        // Only the payload is escaped; the length and checksum go in as they are.
        String return_str = "AA"+stringLength+stringNew+stringCK+"AC";
        return_str = return_str.toUpperCase();
        Log.d(TAG,"指令打包："  + return_str);
        return return_str;
    }

    static public String Pack_F0(String stringInput)
    {
        String stringInput_new = stringInput.replaceAll(" ","");
        String stringLength = DigitalTrans.algorismToHEXString(stringInput_new.length()/2);

        String stringInput_new2 = "01 f0 " + stringLength + stringInput_new;

        return Pack(stringInput_new2);
    }

    /**
     * Undoes the escaping between the outer markers. An escape counts only where it starts on a
     * byte boundary: \G((?:..)*?) steps over whole two-digit bytes from the last match, so
     * 1A BA 12 holds none. The two-character placeholders keep that boundary, and going through
     * them means a restored AB is never read as the start of another escape.
     */
    static public String unPack(String stringInput)
    {
        String stringNew = stringInput;
        stringNew = stringNew.replaceAll("^(AA)","");
        stringNew = stringNew.replaceAll("(AC)$","");
        stringNew = stringNew.replaceAll("\\G((?:..)*?)ABA1","$1<1").replaceAll("\\G((?:..)*?)ABA2","$1<2").replaceAll("\\G((?:..)*?)ABA3","$1<3");
        stringNew = stringNew.replaceAll("<1","AA").replaceAll("<2","AB").replaceAll("<3","AC");
        stringNew = "AA" + stringNew + "AC";

        return stringNew;
    }


    static public String reverseHexString(String stringInput)
    {
        String stringNew = "";
        char[] stringArray = stringInput.toCharArray();
        // Prepending each two-character byte reverses the order, so 0A0B0C becomes 0C0B0A. An odd
        // last character is dropped.
        for (int i = 0; i < stringArray.length/2; i++) {
            String substr = String.valueOf(stringArray[i*2]) + String.valueOf(stringArray[i*2+1]);
            if (stringNew == "")
                stringNew = substr;
            else
                stringNew = substr + stringNew;
        }
        return stringNew;
    }
}
