/*
 * Computes an 8-byte MAC from hex inputs. The data and key are decoded to bytes, the data is
 * padded and chained through single-DES rounds, the chain is finished with a triple-DES step, and
 * the result comes back as hex. des performs one raw block operation per call, and hex2Bytes
 * decodes through BleUtils.
 */
package cn.quavevo.metrolibrary.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESMacUtils {

    /**
     * PBOC 3DES MAC：16 字节密钥，初始向量全 0；数据后补 0x80 再补 0x00 到 8 字节的倍数；
     * 前面各块用左半密钥单 DES 做 CBC，最后一块用 3DES（左加密、右解密、左加密）。
     *
     * @return 8 字节 MAC 的十六进制字符串
     */
    public static String calculatePBOC3DesMAC(String hexData, String hexKey) throws Exception {
        // The key must decode to at least 16 bytes (32 hex chars), or the copies below throw; only
        // the first 16 bytes are used.
        byte[] key = hex2Bytes(hexKey);
        byte[] data = hex2Bytes(hexData);
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        System.arraycopy(key, 8, right, 0, 8);

        // Always adds at least one byte: 5 data bytes become 8, with 0x80 at index 5; 8 bytes
        // become 16, with 0x80 at index 8 and the rest zero.
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;

        // Starts as all zeros, which serves as the zero initial vector; each round XORs the next 8
        // bytes into the previous cipher output.
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            block = des(Cipher.ENCRYPT_MODE, left, block);
            // Only the final block gets the extra decrypt with the right half and re-encrypt with
            // the left.
            if (i + 8 == padded.length) {
                block = des(Cipher.DECRYPT_MODE, right, block);
                block = des(Cipher.ENCRYPT_MODE, left, block);
            }
        }
        return BleUtils.bytes2HexString(block);
    }

    private static byte[] des(int mode, byte[] key, byte[] block) throws Exception {
        // ECB with NoPadding on exactly 8 bytes makes each call a single raw DES block operation;
        // a new Cipher is created for every block.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(block);
    }

    private static byte[] hex2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = BleUtils.strHex2Byte(hex.substring(i * 2, i * 2 + 2));
        }
        return bytes;
    }
}
