/*
 * Hex helpers: bytes to uppercase hex text, and hex text to an int or a byte.
 */
package cn.quavevo.metrolibrary.utils;

public class BleUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串
     */
    public static String bytes2HexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift and mask keep one nibble even for negative bytes: 0x9A yields 9 and 10,
            // that is "9A".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串转整数
     */
    public static int strHex2Int(String hex) {
        // "FF" gives 255; text beyond int range, such as "FFFFFFFF", throws NumberFormatException,
        // while a leading minus sign is accepted.
        return Integer.parseInt(hex, 16);
    }

    /**
     * 两位十六进制字符串转一个字节
     */
    public static byte strHex2Byte(String hex) {
        // The cast keeps only the low 8 bits: "80" gives -128, and longer text such as "1FF" gives
        // -1 instead of failing.
        return (byte) Integer.parseInt(hex, 16);
    }
}
