/*
 * Renders text as a black-and-white QR code bitmap: ZXing encodes the text into a bit matrix at
 * the requested size, and each cell is copied into an ARGB pixel array.
 */
package cn.quavevo.faceRe;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class EncodingUtils {

    /**
     * 生成二维码图片。内容是二维码数据的 ISO-8859-1 文本，每个字符对应一个字节。
     * 调用处都不加 logo，logo 参数不使用。出错时返回 null。
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // ISO-8859-1 maps each char 0 to 255 to one byte, so binary data carried as such text
            // reaches the code unchanged; chars above 255 can't be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            // A quiet border of 1 module, instead of ZXing's default of 4.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // Row-major layout: pixel (x, y) sits at y * width + x, so a 200 by 200 code needs
            // 40000 entries.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
