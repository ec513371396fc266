/*
 * Converts between byte arrays and uppercase hex text in both directions, two characters per byte.
 */
package cn.quavevo.blelibrary.utils;

public class DataUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串
     */
    public static String bytes2HexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift and mask drop the sign extension: 0xFE is -2, -2 >> 4 is -1, and masking
            // gives 15, 'F'; the low nibble 14 gives 'E'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 广播的厂商数据：账号的十六进制数字，两位一个字节
     */
    public static byte[] GetAdvData(String account) {
        // An odd-length string loses its last character, and non-hex digits throw
        // NumberFormatException; "FE" parses to 254 and the cast turns it into -2.
        byte[] data = new byte[account.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(account.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
