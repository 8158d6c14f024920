package com.raltanex.util;

/**
 * Conversions between numbers, hex text and bytes. Hex is written in upper case, since frames are
 * matched and escaped in upper case.
 */
public class DigitalTrans {

    /**
     * Hex digits of the value, padded to an even count (at least two): 10 gives "0A". Negative
     * values give their eight two's-complement digits.
     */
    public static String algorismToHEXString(int algorism) {
        String result = Integer.toHexString(algorism).toUpperCase();
        if (result.length() % 2 == 1)
            result = "0" + result;
        return result;
    }

    /**
     * Unsigned value of hex text: "FF4C" gives 65356. Callers cast to short for signed values.
     */
    public static int hexStringToAlgorism(String hex) {
        hex = hex.toUpperCase();
        int result = 0;
        for (int i = 0; i < hex.length(); i++) {
            result = result * 16 + Character.digit(hex.charAt(i), 16);
        }
        return result;
    }

    /**
     * The value as exactly the given number of hex digits, two's complement when negative:
     * -180 with 4 digits gives "FF4C", 26 gives "001A".
     */
    public static String Integer2Hex(int value, int digits) {
        String hex = Integer.toHexString(value).toUpperCase();
        if (hex.length() > digits)
            return hex.substring(hex.length() - digits);
        while (hex.length() < digits)
            hex = "0" + hex;
        return hex;
    }

    /** Eight hex digits, two's complement when negative. */
    public static String numToHex32(int value) {
        return Integer2Hex(value, 8);
    }

    /** "0AFF" gives {0x0A, 0xFF}. */
    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hex2byte(String hex) {
        return hexString2Bytes(hex);
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The text's bytes as hex: "A1" gives "4131". */
    public static String string2HexString(String text) {
        return bytes2HexString(text.getBytes());
    }
}
