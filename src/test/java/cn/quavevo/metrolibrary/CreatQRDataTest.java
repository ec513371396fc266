package cn.quavevo.metrolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.quavevo.metrolibrary.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CreatQRDataTest {
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    private final Context context = RuntimeEnvironment.getApplication();
    private byte[] qr;
    private Integer failCode;

    private void build(String account) {
        qr = null;
        failCode = null;
        CreatQRData.with().setListener(new CreatQRData.DataCreatCallBack() {
            @Override
            public void onSuccess(String qrContent, byte[] qrData) {
                assertEquals(84, qrContent.length());
                qr = qrData.clone();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                failCode = errCode;
            }
        }, context, account).build();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** PBOC 3DES MAC worked out with JCE's DES-CBC and DESede. */
    static byte[] pbocMac(byte[] data, byte[] key) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] chain = new byte[8];
        if (padded.length > 8) {
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            byte[] out = cbc.doFinal(padded, 0, padded.length - 8);
            chain = Arrays.copyOfRange(out, out.length - 8, out.length);
        }
        for (int i = 0; i < 8; i++) {
            chain[i] ^= padded[padded.length - 8 + i];
        }
        byte[] k3 = new byte[24];
        System.arraycopy(key, 0, k3, 0, 16);
        System.arraycopy(key, 0, k3, 16, 8);
        Cipher ede = Cipher.getInstance("DESede/ECB/NoPadding");
        ede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
        return ede.doFinal(chain);
    }

    @Test
    public void buildsTheLayoutFromStoredKeysWithItsAppMac() throws Exception {
        PreferenceUtil.getPreferences(context);
        PreferenceUtil.put("metroConProKey", KEY);
        PreferenceUtil.put("metroToken", "11223344556677889900");
        PreferenceUtil.put("metroUserAuth", "A1A2A3A4");
        PreferenceUtil.put("metroBankMac", "B1B2B3B4");
        // issued at 0x00001000 s, valid 10 minutes: a small expiry 0x1258
        PreferenceUtil.put("metroFactor", "00001000ABCDE00A");
        PreferenceUtil.put("userId", "000000000001");

        build("000000000001");

        assertEquals(84, qr.length);
        assertEquals(0, qr[0]);
        assertArrayEquals(hex("000000000001"), Arrays.copyOfRange(qr, 1, 7));
        assertArrayEquals(hex("11223344556677889900"), Arrays.copyOfRange(qr, 7, 17));
        assertArrayEquals(hex("A1A2A3A4B1B2B3B4FFFFD281"), Arrays.copyOfRange(qr, 17, 29));
        assertArrayEquals(hex("0001"), Arrays.copyOfRange(qr, 57, 59));
        assertEquals(1, PreferenceUtil.getInt("metroCardCnt", 0));
        assertArrayEquals(hex("00001258"), Arrays.copyOfRange(qr, 68, 72));
        assertArrayEquals(hex("00001000ABCDE00A"), Arrays.copyOfRange(qr, 72, 80));
        byte[] mac = pbocMac(Arrays.copyOfRange(qr, 0, 80), hex(KEY));
        assertArrayEquals(Arrays.copyOf(mac, 4), Arrays.copyOfRange(qr, 80, 84));

        build("000000000001");
        assertArrayEquals(hex("0002"), Arrays.copyOfRange(qr, 57, 59));
    }

    @Test
    public void failsBeforeCountingWith17WithoutAKeyAnd18WithoutAFactor() {
        PreferenceUtil.getPreferences(context);
        PreferenceUtil.reset(context);
        build("000000000001");
        assertNull(qr);
        assertEquals(Integer.valueOf(17), failCode);
        PreferenceUtil.put("metroConProKey", KEY);
        build("000000000001");
        assertNull(qr);
        assertEquals(Integer.valueOf(18), failCode);
        assertEquals(0, PreferenceUtil.getInt("metroCardCnt", 0));
    }
}
