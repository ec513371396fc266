/*
 * Helpers for face images: they pick a base64 crop from the face result map, decode it and hand
 * the bytes to the blelibrary hex helpers. A packet-count helper is also included.
 */
package cn.quavevo.faceRe;

import android.util.Base64;

import java.util.Map;

public class DataUtil {

    /**
     * 十六进制字符串转字节数组，两个字符一个字节
     */
    public static byte[] hexToBytes(String hex) {
        // Delegates entirely, so odd lengths and invalid digits behave as they do in GetAdvData.
        return cn.quavevo.blelibrary.utils.DataUtil.GetAdvData(hex);
    }

    /**
     * 分包数：total 字节按每包 per 字节，向上取整
     */
    public static double getValue(int total, int per) {
        // Example: 250 bytes at 20 per packet gives 12.5, rounded up to 13.0; per of 0 gives
        // Infinity, or NaN when total is also 0, instead of throwing.
        return Math.ceil((double) total / per);
    }

    /**
     * 人脸裁剪图中的 base64 图片（第一张非空的）
     */
    public static String getBase64String(Map<String, String> base64ImageCropMap) {
        // Map iteration order decides which non-empty image wins, and for a HashMap that order is
        // not defined.
        for (String image : base64ImageCropMap.values()) {
            if (image != null && !image.isEmpty()) {
                return image;
            }
        }
        return "";
    }

    /**
     * 人脸数据：裁剪图的字节转成十六进制文本
     */
    public static String saveImage(Map<String, String> base64ImageCropMap) {
        // Crop bytes 01 02 FE give "0102FE"; with no usable image, the empty text decodes to an
        // empty array and an empty string comes back.
        byte[] image = Base64.decode(getBase64String(base64ImageCropMap), Base64.DEFAULT);
        return cn.quavevo.blelibrary.utils.DataUtil.bytes2HexString(image);
    }
}
