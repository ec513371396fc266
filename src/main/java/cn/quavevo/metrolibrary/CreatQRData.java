/*
 * Builds the fixed 84-byte payload of a transit QR code from stored preferences and the last
 * transaction record, then hands it to a caller's callback. A caller goes through with(),
 * Builder.setListener and Builder.build, which stores the callback, context and BLE MAC in static
 * fields, loads the preferences and the last transaction, and runs initBleContent. That method
 * writes each field into the shared static buffer mQr through one setter per field, at offsets
 * worked out by the eQR enum. Last, it computes a 4-byte AppMac over the first 80 bytes with the
 * stored key. Because mQr persists across builds, a setter that skips its input leaves that
 * field's bytes from the earlier build in place.
 */
package cn.quavevo.metrolibrary;

import android.content.Context;
import android.util.Log;

import cn.quavevo.metrolibrary.db.CurrentDBManger;
import cn.quavevo.metrolibrary.utils.BleUtils;
import cn.quavevo.metrolibrary.utils.DESMacUtils;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

public class CreatQRData {
    private final static String TAG = "CreatQRData.class";
    private static DataCreatCallBack mCallBack;
    private static Context mContext;
    /**
     * Shared payload buffer of eQR.eALL's 84 bytes; every build writes into this same array and
     * onSuccess receives it directly, so a later build overwrites what an earlier callback was
     * given.
     */
    private static byte[] mQr = new byte[eQR.eALL.getLen()];
    private static String mBleMac;
    /**
     * Two lowercase hex digits of the transaction-flag byte at offset 28, set after a successful
     * build; a negative byte prints as its unsigned value, so 0x81 gives "81".
     */
    public static String StrTransFlag;

    /**
     * Preference store assigned in Builder.build; initBleContent reads every input from it and
     * writes the incremented counter back.
     */
    private static PreferenceUtil mSP;

    /**
     * Only sets the static fields, so each new instance replaces the callback, context and MAC for
     * the whole class; Builder.build relies on this running before it reads mContext.
     */
    private CreatQRData(DataCreatCallBack callBack, Context context, String bleMac) {
        mCallBack = callBack;
        mContext = context;
        mBleMac = bleMac;
    }

    /**
     * Zeroes the shared buffer over its full 84-byte length.
     */
    private void Init() {
        int ibufflen = eQR.eALL.getLen();
        for (int i = 0; i < ibufflen; i++) {
            mQr[i] = 0;
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char from 0 to 255, so the string has the same 84 length as
     * mQr and turns back into the same bytes; on an exception the empty string is returned.
     */
    public static String getQrConetent() {
        String strValue = "";
        try {
            strValue = new String(mQr, "ISO-8859-1");
            Log.e(TAG, "BleQr=======LAST RETRUN[" + mQr.length + "]==" + strValue.length());
            Log.e(TAG, "BleQr=======LAST RETRUN[" + Byte.toString(mQr[6]));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return strValue;
    }

    //获取用于计算appmac字符串
    // （OSType+bleMac+userID+userAuth+bankMac+curSite+cardType+transFlag
    // +entSite+entTime+extSite+extTime+transMoney+thisSum+thisCount+mac+cardCnt+rfu9+expire+factor）
    //字符串一共160个字节，对应制式80个字节
    private static String getAppMACContent() {
        // The length is eAppMac's offset 80 and reading starts at eOSType's offset 0, so the copy
        // covers every field before AppMac and is only meaningful once all of them are set.
        byte[] DesBuff = new byte[eQR.eAppMac.getIdx()];
        int writeIdx = 0;
        int readIdx = eQR.eOSType.getIdx();
        for (int i = 0; i < eQR.eAppMac.getIdx(); i++) {
            DesBuff[writeIdx++] = mQr[readIdx++];
        }
        return BleUtils.bytes2HexString(DesBuff);
    }

    //获取计算mac字符串
    // （cardType+transFlag+entSite+entTime+extSite+extTime+transMoney+thisSum+thisCount）
    private static String getMACContent() {
        // Covers offset 27 (CardType) up to 53 (Mac), 26 bytes, so the Mac field is not part of
        // its own input.
        byte[] DesBuff = new byte[eQR.eMac.getIdx() - eQR.eCardType.getIdx()];
        int writeIdx = 0;
        int readIdx = eQR.eCardType.getIdx();

        for (int i = 0; i < eQR.eMac.getIdx() - eQR.eCardType.getIdx(); i++) {
            DesBuff[writeIdx++] = mQr[readIdx++];
        }

        return BleUtils.bytes2HexString(DesBuff);
    }

    /**
     * 生成二维码内容
     *
     * @param transMsg
     */
    private static void initBleContent(TransMsg transMsg) {
        // Each input comes from preferences with a fixed default; the key's default "0" is the
        // value tested below, so a missing key fails with code 17 before any byte or the counter
        // changes.
        String strSecKey = mSP.getString("metroConProKey", "0");//消费秘钥
        String strData_mac = mSP.getString("metroData_mac", "00000000");//消费mac
        String strToken = mSP.getString("metroToken", "00000000000000000000");
        String strUserAuth = mSP.getString("metroUserAuth", "00000000");//乘车凭证
        String strBankMac = mSP.getString("metroBankMac", "00000000");
        int intCardType = BleUtils.strHex2Int(mSP.getString("metroCardType", "00"));//卡类型
        String strRfu9 = mSP.getString("metroRfu", "000000000000000000");
        String strFactor = mSP.getString("metroFactor", "0000");//安全因子
        int cardCnt = mSP.getInt("metroCardCnt", 0);//交易序列号

        if (strSecKey.equals("0")) {
            Log.e(TAG, "消费秘钥请求获取失败");
            mCallBack.onFail(17, "消费过程秘钥获取失败");
            return;
        }
        // The expiry is read from the factor, so a factor shorter than its 8-byte field (such as
        // the default "0000") fails the build with code 18, also before the counter moves.
        if (strFactor.length() < 2 * eQR.eFactor.getLen()) {
            mCallBack.onFail(18, "安全因子获取失败");
            return;
        }

        // The stored MAC is replaced only while it equals its default. getMACContent reads mQr
        // before any setter below runs, so its input is that range as the previous build left it,
        // or zeros on the first. If the MAC call throws, the default stays.
        if (strData_mac.equals("00000000")) {
            try {
                strData_mac = DESMacUtils.calculatePBOC3DesMAC(getMACContent(), strSecKey);
                strData_mac = strData_mac.substring(0, 8);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        TransMsg transMsgs;
        // With no stored transaction, a default record gets an all-F current site and zero sites,
        // times and amounts; only its flag depends on the stored card type, "00" for 0xD2 and "81"
        // otherwise. The MAC computed above is used only in this default record.
        if (transMsg == null) {
            Log.e(TAG, "transMsg is null");
            if (intCardType == 0xD2) {
                transMsgs = new TransMsg("FFFF", "00", "00000000", "00000000", "00000000", "00000000", "0000", "00000000", "0000",
                                         strData_mac, cardCnt + "");
            } else {
                transMsgs = new TransMsg("FFFF", "81", "00000000", "00000000", "00000000", "00000000", "0000", "00000000", "0000",
                                         strData_mac, cardCnt + "");
            }
        } else {
            transMsgs = transMsg;
        }

        // Setters run in layout order; the bytes they write are what getAppMACContent reads later,
        // so any new field must be set before that step.
        setOSType("00");
        setBleMac(mBleMac);
        setUserID(strToken);
        setUserAuth(strUserAuth);
        setBankMac(strBankMac);
        setCurSite(transMsgs.getStrCurSite());
        // The card-type byte is always 0xD2, whatever metroCardType holds; the stored type only
        // chooses the default flag above.
        setCardType(BleUtils.strHex2Int("D2"));

        // The flag string is read as hex, so "81" stores byte 0x81.
        setTransFlag(Integer.parseInt(transMsgs.getStrTransFlag(), 16));
        setEntSite(transMsgs.getStrEntsite());
        setEntTime(transMsgs.getStrEntTime());
        setExtSite(transMsgs.getStrExtSite());
        setExtTime(transMsgs.getStrExtTime());
        setTransMoney(transMsgs.getStrTransMoney());
        setThisSum(transMsgs.getStrThisSum());
        setThisCount(transMsgs.getStrThisCount());
        // The Mac field is always written as four zero bytes in the payload.
        setMac("00000000");
        Log.e(TAG, "cardCnt1:" + mSP.getInt("metroCardCnt", 0));
        // The counter is stored plus one before the AppMac step, so a build that later fails still
        // uses up a number. It is padded to the 4 hex chars of the two CardCnt bytes.
        setCardCnt(String.format("%04x", cardCnt + 1));
        mSP.put("metroCardCnt", cardCnt + 1);
        setRfu(strRfu9);
        // Expire is the factor's first 8 hex chars taken as seconds, plus its chars from index 13
        // on taken as minutes. For example, factor "5F5E100000000000A" gives 0x5F5E1000 + 10*60 =
        // 0x5F5E1258. It is padded to the 8 hex chars of the four Expire bytes.
        long expireNum =
        Long.parseLong(strFactor.substring(0, 8), 16) + BleUtils.strHex2Int(strFactor.substring(13)) * 60;
        setExpire(String.format("%08x", expireNum));
        // Only the factor's first 16 hex chars are copied into the 8-byte field; any longer tail
        // is not stored.
        setFactor(strFactor);
        //根据所有字段生成二维码内容的加密字符串
        try {
            // The MAC over bytes 0 to 79 is cut to its first 8 hex chars, the 4 bytes of AppMac,
            // which is why this runs after every other setter.
            String appMac = DESMacUtils.calculatePBOC3DesMAC(getAppMACContent(), strSecKey);//strAppMac
            setAppMac(appMac.substring(0, 8));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("des", "appmac des加密异常：" + e.getMessage().toString());
            mCallBack.onFail(19, "appmac des加密异常");
            return;
        }
        // onSuccess gets the string form and the buffer itself; StrTransFlag is assigned only
        // after it returns, so code inside the callback still sees the value from before this
        // build.
        mCallBack.onSuccess(getQrConetent(), mQr);
        StrTransFlag = String.format("%02x", mQr[28]);

    }

    /**
     * Input longer than two chars zeroes the byte instead; anything shorter goes to strHex2Byte as
     * is.
     */
    private static void setOSType(String strValue) {
        int nIndex = eQR.eOSType.getIdx();
        if (strValue.length() > 2) {
            mQr[nIndex] = 0;
            Log.e(TAG, "BleQr======not equal error[eOSType]======[" + strValue + "]" + strValue.length());
            return;
        }
        Log.e(TAG, "BleQr=========[eOSType]===[" + strValue + "]" + strValue.length());

        mQr[nIndex] = BleUtils.strHex2Byte(strValue);
    }


    /**
     * 手机mac
     *
     * @param strValue
     */
    private static void setBleMac(String strValue) {
        // Needs exactly 12 hex chars; any other length zeroes all six bytes, so no bytes from a
        // previous build survive. Each pair becomes one byte, so "A1B2C3D4E5F6" gives A1 B2 C3 D4
        // E5 F6.
        int nIndex = eQR.eBleMac.getIdx();
        if (strValue.length() != 2 * eQR.eBleMac.getLen()) {
            for (int i = 0; i < eQR.eBleMac.getLen(); i++) {
                mQr[nIndex++] = 0;
            }
            Log.e(TAG, "BleQr======not equal error[eBleMac]======[" + strValue + "]" + strValue.length());
            return;
        }
        Log.e(TAG, "BleQr=========[eBleMac]===[" + strValue + "]" + strValue.length());

        int nDesIdx = 0;
        for (int i = 0; i < eQR.eBleMac.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }


    /**
     * userid
     *
     * @param strValue
     */
    private static void setUserID(String strValue) {
        // Pre-fills the 10 bytes with FF, then copies whole char pairs; 20 or more chars keep only
        // the first 20, and an odd count stores the last digit with an F low nibble. For example
        // "12345" gives 12 34 5F then seven FF bytes, and an empty string leaves all FF.
        int nIndex = 0;

        //首先全部填充为ff
        nIndex = eQR.eUserID.getIdx();
        for (int i = 0; i < eQR.eUserID.getLen(); i++) {
            mQr[nIndex++] = BleUtils.strHex2Byte("FF");
        }

        //正式填充
        int nStrLength = 0;
        nIndex = eQR.eUserID.getIdx();
        if (strValue.length() >= 2 * eQR.eUserID.getLen()) {
            //过长直接取定制位数
            nStrLength = eQR.eUserID.getLen();
        } else if (strValue.length() > 0) {
            //获取字符串长度的2分之1
            nStrLength = strValue.length() / 2;
        } else {
            //长度不对，保持填充的ff
            Log.e(TAG, "BleQr======strUserID length wrong======[" + strValue + "]" + strValue.length());
            return;
        }
        if (nStrLength > 0) {
            Log.e(TAG, "BleQr======strUserID length=[" + nStrLength + "]======[" + strValue + "]len[" +
                       strValue.length() + "]");
            int nDesIdx = 0;
            for (int i = 0; i < nStrLength; i++) {
                nDesIdx = i * 2;
                String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
                mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
            }

            if (nStrLength * 2 < strValue.length()) {
                String getMac = strValue.substring(strValue.length() - 1, strValue.length()) + "F";
                mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
                Log.e(TAG, "BleQr not all" + strValue.substring(strValue.length() - 1, strValue.length()));
            }

        }
    }


    /**
     * 用户凭证
     *
     * @param strValue
     */
    private static void setUserAuth(String strValue) {
        // Needs at least 8 hex chars and copies only the first 8; shorter input returns without
        // writing, so the previous build's four bytes remain.
        Log.e(TAG, "BleQr=========[eUserAuth]===[" + strValue + "]");

        int nIndex = eQR.eUserAuth.getIdx();
        if (strValue.length() < 2 * eQR.eUserAuth.getLen()) {
            return;
        }

        int nDesIdx = 0;
        for (int i = 0; i < eQR.eUserAuth.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 银行卡mac
     *
     * @param strValue
     */
    private static void setBankMac(String strValue) {
        // Only exactly 8 hex chars are written; any other length, shorter or longer, returns and
        // leaves the previous bytes, the first check being covered by the second.
        Log.e(TAG, "BleQr=========[eBankMac]===[" + strValue + "]");

        int nIndex = eQR.eBankMac.getIdx();
        if (strValue.length() < 2 * eQR.eBankMac.getLen()) {
            return;
        }
        if (strValue.length() != 2 * eQR.eBankMac.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eBankMac.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 获取当前设备CurSite
     *
     * @param strValue
     */
    private static void setCurSite(String strValue) {
        // Needs exactly 4 hex chars, as in the default "FFFF"; any other length zeroes both bytes.
        Log.e(TAG, "BleQr=========[CurSite]===[" + strValue + "]");

        int nIndex = eQR.eCurSite.getIdx();
        if (strValue.length() != 2 * eQR.eCurSite.getLen()) {
            for (int i = 0; i < eQR.eCurSite.getLen(); i++) {
                mQr[nIndex++] = 0;
            }
            Log.e(TAG, "BleQr======not equal error[eCurSite]======[" + strValue + "]" + strValue.length());
            return;
        }
        Log.e(TAG, "BleQr=========[eCurSite]===[" + strValue + "]" + strValue.length());

        int nDesIdx = 0;
        for (int i = 0; i < eQR.eCurSite.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 获取交易的卡类型
     *
     * @param nValue
     */
    private static void setCardType(int nValue) {
        // Keeps only the low 8 bits of nValue, so 0xD2 stores byte D2.
        int nIndex = eQR.eCardType.getIdx();
        Log.e(TAG, "BleQr=========[eCardType]===[" + nValue + "]");

        mQr[nIndex++] = (byte) nValue;
    }

    /**
     * 交易标志
     *
     * @param nValue
     */
    private static void setTransFlag(int nValue) {
        int nIndex = eQR.eTransFlag.getIdx();
        Log.e(TAG, "BleQr=========[eTransFlag]===[" + nValue + "]");

        mQr[nIndex++] = (byte) nValue;
    }

    /**
     * 进站站点id
     *
     * @param strValue
     */
    private static void setEntSite(String strValue) {
        // Needs exactly 8 hex chars; any other length zeroes all four bytes at offset 29.
        int nIndex = eQR.eEntSite.getIdx();
        if (strValue.length() != 2 * eQR.eEntSite.getLen()) {
            for (int i = 0; i < eQR.eEntSite.getLen(); i++) {
                mQr[nIndex++] = 0;
            }
            Log.e(TAG, "BleQr======not equal error[eEntSite]======[" + strValue + "]" + strValue.length());
            return;
        }
        Log.e(TAG, "BleQr=========[eEntSite]===[" + strValue + "]" + strValue.length());

        int nDesIdx = 0;
        for (int i = 0; i < eQR.eEntSite.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 进站时间
     *
     * @param strValue
     */
    private static void setEntTime(String strValue) {
        // Needs at least 8 hex chars and copies the first 8 into the four bytes at offset 33;
        // shorter input leaves the old bytes, as in each minimum-length setter below.
        Log.e(TAG, "BleQr=========[eEntTime]===[" + strValue + "]");

        int nIndex = eQR.eEntTime.getIdx();
        if (strValue.length() < 2 * eQR.eEntTime.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eEntTime.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 出站站点id
     *
     * @param strValue
     */
    private static void setExtSite(String strValue) {
        // Same exact-length rule as setEntSite: 8 hex chars, or four zero bytes at offset 37.
        int nIndex = eQR.eExtSite.getIdx();
        if (strValue.length() != 2 * eQR.eExtSite.getLen()) {
            for (int i = 0; i < eQR.eExtSite.getLen(); i++) {
                mQr[nIndex++] = 0;
            }
            Log.e(TAG, "BleQr======not equal error[eExtSite]======[" + strValue + "]" + strValue.length());
            return;
        }
        Log.e(TAG, "BleQr=========[eExtSite]===[" + strValue + "]" + strValue.length());

        int nDesIdx = 0;
        for (int i = 0; i < eQR.eExtSite.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 出站时间
     *
     * @param strValue
     */
    private static void setExtTime(String strValue) {
        // Same minimum rule as setEntTime, over the four bytes at offset 41.
        Log.e(TAG, "BleQr=========[eExtTime]===[" + strValue + "]");

        int nIndex = eQR.eExtTime.getIdx();
        if (strValue.length() < 2 * eQR.eExtTime.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eExtTime.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 交易金额
     *
     * @param strValue
     */
    private static void setTransMoney(String strValue) {
        // Two bytes at offset 45 from the first 4 hex chars; shorter input writes nothing.
        Log.e(TAG, "BleQr=========[eTransMoney]===[" + strValue + "]");

        int nIndex = eQR.eTransMoney.getIdx();
        if (strValue.length() < 2 * eQR.eTransMoney.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eTransMoney.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 当前交易金额
     *
     * @param strValue
     */
    private static void setThisSum(String strValue) {
        // Four bytes at offset 47 from the first 8 hex chars; shorter input writes nothing.
        Log.e(TAG, "BleQr=========[eThisSum]===[" + strValue + "]");

        int nIndex = eQR.eThisSum.getIdx();
        if (strValue.length() < 2 * eQR.eThisSum.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eThisSum.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 当前次数
     *
     * @param strValue
     */
    private static void setThisCount(String strValue) {
        // Two bytes at offset 51 from the first 4 hex chars; shorter input writes nothing.
        Log.e(TAG, "BleQr=========[eThisCount]===[" + strValue + "]");

        int nIndex = eQR.eThisCount.getIdx();
        if (strValue.length() < 2 * eQR.eThisCount.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eThisCount.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }


    /**
     * 交易序列号
     *
     * @param strValue
     */
    private static void setCardCnt(String strValue) {
        // Two bytes at offset 57 from the first 4 hex chars. A counter above 0xFFFF formats to
        // five chars and only the leading four are kept, so 65536 as "10000" stores 10 00.
        Log.e(TAG, "BleQr=========[eCardCnt]===[" + strValue + "]");

        int nIndex = eQR.eCardCnt.getIdx();
        if (strValue.length() < 2 * eQR.eCardCnt.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eCardCnt.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 二维码过期时间
     *
     * @param strValue
     */
    private static void setExpire(String strValue) {
        // Four bytes at offset 68 from the first 8 hex chars; an expiry above 0xFFFFFFFF keeps
        // only its leading 8 chars.
        Log.e(TAG, "BleQr=========[eExpire]===[" + strValue + "]");

        int nIndex = eQR.eExpire.getIdx();
        if (strValue.length() < 2 * eQR.eExpire.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eExpire.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 安全因子
     *
     * @param strValue
     */
    private static void setFactor(String strValue) {
        // Eight bytes at offset 72 from the first 16 hex chars; initBleContent already rejects
        // shorter factors before calling this.
        Log.e(TAG, "BleQr=========[eFactor]===[" + strValue + "]");

        int nIndex = eQR.eFactor.getIdx();
        Log.e(TAG, "BleQr=========[eFactor len]===[" + eQR.eFactor.getLen() + "]");
        if (strValue.length() < 2 * eQR.eFactor.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eFactor.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 设置最终用于加密的AppMAC 到二维码内容中
     *
     * @param strValue
     */
    private static void setAppMac(String strValue) {
        // Four bytes at offset 80, the last field, from the first 8 hex chars.
        Log.e(TAG, "BleQr=========[eAppMac]===[" + strValue + "]");

        int nIndex = eQR.eAppMac.getIdx();
        if (strValue.length() < 2 * eQR.eAppMac.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eAppMac.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 设置MAC 到二维码内容中
     *
     * @param strValue
     */
    private static void setMac(String strValue) {
        // Four bytes at offset 53 from the first 8 hex chars.
        Log.e(TAG, "BleQr=========[eMac]===[" + strValue + "]");

        int nIndex = eQR.eMac.getIdx();
        if (strValue.length() < 2 * eQR.eMac.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eMac.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }

    /**
     * 备用字段
     *
     * @param strValue
     */
    private static void setRfu(String strValue) {
        // Nine bytes at offset 59 from the first 18 hex chars; the default of 18 zeros fills it
        // exactly.
        Log.e(TAG, "BleQr=========[eRfu]===[" + strValue + "]");

        int nIndex = eQR.eRfu.getIdx();
        if (strValue.length() < 2 * eQR.eRfu.getLen()) {
            return;
        }
        int nDesIdx = 0;
        for (int i = 0; i < eQR.eRfu.getLen(); i++) {
            nDesIdx = i * 2;
            String getMac = strValue.substring(nDesIdx, nDesIdx + 2);
            mQr[nIndex++] = BleUtils.strHex2Byte(getMac);
        }

    }


    /**
     * Current Unix time in seconds plus 10800, three hours, as unpadded lowercase hex; for
     * 1000000000 it returns "3b9af430".
     */
    private static String getQRExpire() {
        long lCurTime = System.currentTimeMillis() / 1000;
        long newSec = lCurTime + (60 * 60 * 3);

        return Long.toHexString(newSec);
    }

    /**
     * Payload layout: each constant's second argument is its byte length, and its offset is the
     * sum of the lengths declared before it, so eBleMac starts at 1, eCardType at 27, eTransFlag
     * at 28 and eAppMac at 80. eALL has no length of its own and its getLen gives the 84-byte
     * total. Inserting or resizing a constant shifts every later offset and both MAC ranges.
     */
    public enum eQR {
        /* 0 */
        eOSType(0, 1),
        /* 1 */
        eBleMac(1, 6),
        /* 2 */
        eUserID(2, 10),
        /* 3 */
        eUserAuth(3, 4),
        /* 4 */
        eBankMac(4, 4),
        /* 5 */
        eCurSite(5, 2),
        /* 6 */
        eCardType(6, 1),
        /* 7 */
        eTransFlag(7, 1),
        /* 8 */
        eEntSite(8, 4),
        /* 9 */
        eEntTime(9, 4),
        /* 10 */
        eExtSite(10, 4),
        /* 11 */
        eExtTime(11, 4),
        /* 12 */
        eTransMoney(12, 2),
        /* 13 */
        eThisSum(13, 4),
        /* 14 */
        eThisCount(14, 2),
        /* 15 */
        eMac(15, 4),
        /* 16 */
        eCardCnt(16, 2),
        /* 17 */
        eRfu(17, 9),
        /* 18 */
        eExpire(18, 4),
        /* 19 */
        eFactor(19, 8),
        /* 20 */
        eAppMac(20, 4),
        /* 21 */
        eALL(21, 0);

        /**
         * getIdx stops summing at the constant with this number, so it must match declaration
         * order.
         */
        private int nSeq;
        private int nLen;
        private int nIdx;

        private eQR(int nSeq, int nLen) {
            this.nSeq = nSeq;
            this.nLen = nLen;
            this.nIdx = 0;
        }

        private int getSeq() {
            return this.nSeq;
        }

        /**
         * For eALL, sums every constant except the last in values(), which must therefore be eALL
         * itself; others return their own length.
         */
        private int getLen() {
            if (this.nSeq == eALL.getSeq()) {
                int nLen2 = 0;
                eQR[] nEQ = eQR.values();
                for (int i = 0; i < nEQ.length - 1; i++) {
                    nLen2 += nEQ[i].getLen();
                }
                return nLen2;
            } else {
                return this.nLen;
            }
        }

        /**
         * Recomputes the offset on each call by adding the lengths of constants met before the one
         * with the same seq; for eCurSite that is 1 + 6 + 10 + 4 + 4 = 25.
         */
        private int getIdx() {
            if (this.nSeq == 0) {
                return 0;
            }

            int nIdx = 0;
            for (eQR eQR1 : eQR.values()) {
                if (eQR1.getSeq() == this.nSeq) {
                    break;
                }
                nIdx += eQR1.getLen();
            }
            return nIdx;
        }

        /**
         * One past the field's last byte, so eFactor gives 72 + 8 = 80, the start of eAppMac.
         */
        private int getEndPos() {
            return getIdx() + getLen();
        }
    }


    /**
     * Collects the callback, context and BLE MAC that build uses, so setListener must be called
     * first.
     */
    public static class Builder {
        private CreatQRData creatQRData;
        private DataCreatCallBack callBack;
        private Context context;
        private String bleMac;

        public Builder setListener(DataCreatCallBack callBack, Context context, String bleMac) {
            this.callBack = callBack;
            this.context = context;
            this.bleMac = bleMac;
            return this;
        }

        public void build() {
            Log.e("==========", bleMac);
            creatQRData = new CreatQRData(callBack, context, bleMac);
            // Reads the static mContext, which the constructor call above has just set; swapping
            // these two lines would load preferences with the previous build's context.
            mSP = PreferenceUtil.getPreferences(mContext);
            CurrentDBManger currentDBManger = new CurrentDBManger(context);
            String userId;
            // An empty userId is only logged; the lookup still runs with the empty string, and a
            // null result makes initBleContent use the default record.
            if (mSP.getString("userId", "").equals("")) {
                Log.e(TAG, "userId IS NULL");
            }
            userId = mSP.getString("userId", "");
            initBleContent(currentDBManger.getLastTrans(userId));
        }
    }

    /**
     * CallBack
     */
    public interface DataCreatCallBack {
        void onSuccess(String qrContent, byte[] qrData);

        void onFail(int errCode, String errMsg);
    }

    /**
     * 生成二维码Builder模式
     *
     * @return
     */
    public static Builder with() {
        // Usage is with().setListener(...).build(); the callback runs inside build rather than
        // later.
        return new Builder();
    }
}
