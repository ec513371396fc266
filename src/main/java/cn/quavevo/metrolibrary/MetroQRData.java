/*
 * Reassembles length-prefixed packets that arrive over Bluetooth in chunks, decodes each complete
 * packet by its first byte and answers the sender through a callback. Each chunk is fed in by
 * calling with().setListener(...).build(). That call overwrites the static callback, data and
 * context and then runs dataProcess. The reassembly state (m_nPackLen, m_RecvBuf, m_nRecUsed)
 * lives in static fields and survives between calls, so chunks must be fed in arrival order from
 * one thread. dataProcess reads the two-byte length header and onDataRecv buffers bytes until that
 * length is reached; transProcessing then parses the packet and sends replies, and dataProcessor
 * reports entry, exit or BOM results and saves them.
 */
package cn.quavevo.metrolibrary;

import android.content.Context;
import android.util.Log;

import cn.quavevo.metrolibrary.db.CurrentDBManger;
import cn.quavevo.metrolibrary.db.CurrentHelper;
import cn.quavevo.metrolibrary.utils.BleUtils;
import cn.quavevo.metrolibrary.utils.PreferenceUtil;

/**
 * { 通过蓝牙数据传输
 * <p/>
 * }
 *
 */

public class MetroQRData {
    private static final String TAG = MetroQRData.class.getName();
    /**
     * Callback, data, length and context of the chunk being handled; every new instance replaces
     * them for all code in the class.
     */
    private static MetroQRDataCallBack mCallBack;
    private static byte[] mData;
    private static int mLen;
    private static Context mContext;

    /**
     * Error codes passed to onFail: 20 for an unrecognised transaction type, 21 when a chunk is
     * too short or does not fit the receive buffer.
     */
    private static final int DATA_ERROR = 20;
    private static final int DATA_LEN_ERROR = 21;
    /**
     * Payload length announced by the current packet's header; 0 means the next chunk starts a new
     * packet and must begin with the two-byte length.
     */
    public static  int m_nPackLen = 0;
    /**
     * Holds the payload of one packet; 512 bytes is the largest packet accepted, and longer ones
     * are dropped by onDataRecv.
     */
    private static byte []m_RecvBuf = new byte[512];
    /**
     * Number of payload bytes stored in m_RecvBuf so far for the current packet.
     */
    private static int m_nRecUsed = 0;
    /**
     * Transaction type byte (byte 1) of the last 0x31 packet parsed.
     */
    public static byte m_nTransType = 0;

    /**
     * Only copies its arguments into the static fields; nothing is processed until Builder.build
     * calls dataProcess.
     */
    public MetroQRData(MetroQRDataCallBack listener, byte []data, int len, Context context) {
        mCallBack = listener;
        mData = data;
        mLen = len;
        mContext = context;
    }

    /**
     * Receives the results of one chunk: onSend carries the single replies (0x32 transaction ACK,
     * 0x34 handshake), onSendMulti the 0x36 frame built for 0x35, and onFail the codes 20, 21 or
     * 1000.
     */
    public interface MetroQRDataCallBack{

        void onFail(int errorCode, String error);

        void onSend(byte[] send);

        void onSendMulti(byte[] send);

        void onEnter(TransMsg transMsg);

        void onExit(TransMsg transMsg);

        void onBom(TransMsg transMsg);

    }

    public static class Builder{

        private MetroQRDataCallBack callBack;

        private MetroQRData metroQRData;
        private byte[] data;
        private int len;
        private Context context;

        /**
         * len is the number of valid bytes in data and must not exceed data.length, otherwise the
         * chunk is dropped and the partial packet discarded.
         */
        public Builder setListener(MetroQRDataCallBack callBack, byte[] data, int len, Context context){
            this.callBack = callBack;
            this.data = data;
            this.len = len;
            this.context = context;

            return this;
        }

        /**
         * Constructing the instance is what publishes the chunk to the static fields, so it must
         * happen before dataProcess runs.
         */
        public void build(){
            metroQRData = new MetroQRData(callBack, data, len, context);
            MetroQRData.dataProcess();
        }
    }

    /**
     * if m_nPackLen的长度是0，则getDataLen = buf[0]*256+buf[1]，设置size = 2，
     * if m_nPackLen的长度不是0，则 size = 0，接收剩下的包；
     * 从buf的第size个字节开始，往m_RecvBuf的第m_nRecUsed个元素添加数据，
     * m_nRecUsed 达到（或超过）m_nPackLen 时为一个完整的包，m_nPackLen 置 0。
     */
    private static void dataProcess() {
        int size = 0;
        Log.e(TAG, mLen + "data：" + BleUtils.bytes2HexString(mData));
        if (m_nPackLen == 0) {
            // Uses the array length, not mLen, to make sure the two header bytes exist.
            if (mData.length < 2) {
                mCallBack.onFail(DATA_LEN_ERROR, "数据长度有误！-丢包");
                return;
            }
            // Big-endian 16-bit length; masking with 0xff stops sign extension, e.g. header bytes
            // 0x01 0x2C give 1*256+44 = 300.
            m_nPackLen = ((mData[0] & 0xff) * 256 + (mData[1] & 0xff));
            // Header bytes are skipped when copying, so m_nPackLen counts payload only.
            size = 2;
            Log.e(TAG, m_nPackLen + "");
        } else {
            Log.e(TAG, "收剩下包长度");
        }

        TransMsg msg = onDataRecv(mData, mLen, size);

        // Null means the chunk overflowed the buffer and the partial packet was discarded; an
        // incomplete packet returns an empty TransMsg instead, which is still passed on.
        if (msg == null) {
            Log.e(TAG, "msg == null");
            mCallBack.onFail(DATA_LEN_ERROR, "数据长度有误！-丢包");
        } else {
            dataProcessor(msg);
            Log.e(TAG, "msg ！= null");
        }


    }

    private static void dataProcessor(TransMsg transMsg) {

        // A decoded 0x31 transaction is reported by its type string and saved, while 0x33 and 0x35
        // only log because their replies were already sent during parsing.
        switch (transMsg.getIntFlag()) {
            case 0x31:
                Log.e("dataProcessor", "getStrTransType =" + transMsg.getIntFlag());
                if (transMsg.getStrTransType().equals("01")) {
                    // transProcessing sets the repeat flag to 1 for every 0x31 packet it parses,
                    // so for those packets the onFail(1000) branch is not taken.
                    if (transMsg.getRepeatFlag() == 1) {
                        mCallBack.onEnter(transMsg);
                        Log.e("TransInfo:", " " + transMsg.toString());
                        // The last transaction is saved under the userId read from preferences, or
                        // an empty id if none was stored.
                        new CurrentDBManger(mContext).saveLastTrans(PreferenceUtil.getString("userId", ""), transMsg);

                    } else
                        mCallBack.onFail(1000, "");
                } else if (transMsg.getStrTransType().equals("02")) { //出站交易
                    if (transMsg.getRepeatFlag() == 1) {
                        mCallBack.onExit(transMsg);
                        new CurrentDBManger(mContext).saveLastTrans(PreferenceUtil.getString("userId", ""), transMsg);

                    } else
                        mCallBack.onFail(1000, "");
                } else if (transMsg.getStrTransType().equals("03")) {
                    mCallBack.onBom(transMsg);
                    new CurrentDBManger(mContext).saveLastTrans(PreferenceUtil.getString("userId", ""), transMsg);
                } else {
                    // Any type other than "01", "02" or "03" is reported as code 20 and is not
                    // saved.
                    mCallBack.onFail(DATA_ERROR, "蓝牙接受数据有误");
                }
                break;
            case 0x33:
                Log.e("DoubleMockData", "");
                break;
            case 0x35:
                Log.e("getQrInfo：", "");
                break;
            default:
                break;
        }
    }

    private static TransMsg onDataRecv(byte[] pSrc, int nLen, int size) {

        Log.e("onDataRecv", "begin");
        // size 2 means a header was just read, so the buffer is cleared and filling restarts at
        // index 0; bytes the packet never supplies therefore read as zero later.
        if (size == 2) {
            for (int i = 0; i < 512; i++)
                m_RecvBuf[i] = 0;
            m_nRecUsed = 0;
        }
        // Drops the packet and resets state if len exceeds the array, the announced length exceeds
        // 512, or this chunk's payload does not fit the space left; e.g. with 500 bytes stored, a
        // 20-byte continuation chunk needs 20 but only 12 remain.
        if (nLen > pSrc.length || m_nPackLen > m_RecvBuf.length
                || nLen - size > m_RecvBuf.length - m_nRecUsed) {
            m_nPackLen = 0;
            m_nRecUsed = 0;
            return null;
        }
        for (int k = size; k < nLen; k++) {
            m_RecvBuf[m_nRecUsed] = pSrc[k];
            m_nRecUsed++;
        }
        Log.e("onDataRecv", "");
        // Extra bytes in the final chunk are kept and counted. Example: header 0x00 0x3A announces
        // 58, and three 20-byte chunks add 18, 20 and 20 bytes, reaching 58 on the third.
        if (m_nRecUsed >= m_nPackLen) {
            Log.e("", "m_nRecUsed== m_nPackLen =" + m_nRecUsed + "m_nPackLen=" + m_nPackLen);
            // m_nRecUsed is left as it is; it is reset when the next header chunk arrives.
            m_nPackLen = 0;
            return handleDataGram(m_RecvBuf, m_nRecUsed);
        } else {
            String msg = "m_nRecUsed<>m_nPackLen  " + "m_nRecUsed=" + m_nRecUsed + "m_nPackLen=" + m_nPackLen;
            Log.e("", msg);
            // An empty message signals that more chunks are expected.
            return new TransMsg();
        }
    }

    /**
     * 以十六进制打印完整的数据报，再交给 transProcessing 按指令类型处理。
     */

    private static TransMsg handleDataGram(byte[] pDataGram, int nLen) {
        Log.e("handleDataGram", "begin");
        String s = "";
        int i;
        // Each byte becomes two lowercase hex digits, with a line break after every 20 bytes.
        for (i = 0; i < nLen; i++) {
            if (((i % 20) == 0) && (i != 0)) {
                s += "\n   ";
            }
            if ((pDataGram[i] & 0xff) < 16) {
                s += "0";
            }
            s += Integer.toHexString(pDataGram[i] & 0xff);
        }

        Log.e("", "pDataGram=" + s);

        // The whole 512-byte buffer is passed, not just nLen bytes; fields are read at fixed
        // offsets from index 0.
        return transProcessing(pDataGram);
    }

    /**
     * 按指令类型（pDataGram[0]）解析交易数据并回发 APP。
     * 0x33 处理完后继续执行 0x35 的处理。
     */
    private static TransMsg transProcessing(byte[] pDataGram) {
        Log.e("transProcessing", "begin");
        TransMsg pNTransMsg = new TransMsg();
        String strLog = "";
        String s1;
        byte[] dataTime = new byte[4];

        byte[] dataMoney = new byte[2];
        pNTransMsg.setIntFlag(pDataGram[0]);
        // Packet type is byte 0; an unlisted type returns a message with only that flag set.
        switch (pDataGram[0]) {
            case 0x31:

                Log.e(" CreatQRData.mQrType : ", CreatQRData.StrTransFlag + "--" + String.format("%02x", pDataGram[1]));
                Log.e("", "31");
                // The ACK with the current time from the database is sent before any field is
                // parsed, so the app receives it before onEnter, onExit or onBom.
                mCallBack.onSend(transAck(new CurrentHelper(mContext).getDBGmtNow()));   //回复APP

                pNTransMsg.setRepeatFlag(1);

                // A 0x31 packet spans 58 bytes: type, transaction type, then fixed-width fields
                // ending with AppMAC in bytes 54 to 57.
                m_nTransType = pDataGram[1];

                // %02x prints a byte as unsigned two-digit hex, so 0x01 becomes "01" and matches
                // the "01"/"02"/"03" checks in dataProcessor.
                s1 = String.format("%02x", m_nTransType);
                pNTransMsg.setStrTransType(s1);

                strLog = s1;

                // 2.2 当前设备编号
                s1 = String.format("%02x%02x%02x%02x", pDataGram[2], pDataGram[3], pDataGram[4], pDataGram[5]);
                // The device number is stored only in preferences under "curSite"; the message's
                // current site is the constant "FFFF".
                PreferenceUtil.put("curSite", s1.trim());
                strLog = strLog + "当前设备编号:" + s1;
                pNTransMsg.setStrCurSite("FFFF");
                // 2.3 令牌编号
                s1 = String.format("%02x%02x%02x%02x", pDataGram[6], pDataGram[7], pDataGram[8], pDataGram[9]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrAgmNum(s1);
                // 2.4 交易时间
                dataTime[0] = pDataGram[10];
                dataTime[1] = pDataGram[11];
                dataTime[2] = pDataGram[12];
                dataTime[3] = pDataGram[13];
                s1 = String.format("%02x%02x%02x%02x", dataTime[0], dataTime[1], dataTime[2], dataTime[3]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrTransTime(s1);
                // 2.5 精算方式
                int flag = pDataGram[14] & 0xff;
                s1 = String.format("%02x", flag);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrTransFlag(s1);
                // Stored so the 0x35 frame can include it; that code uses "00" if no 0x31 packet
                // has stored one.
                PreferenceUtil.put("transFlag", s1);
                Log.i("", "" + s1);
                // 2.6 入站编号
                s1 = String.format("%02x%02x%02x%02x", pDataGram[15], pDataGram[16], pDataGram[17], pDataGram[18]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrEntsite(s1);
                // 2.7 入站时间
                dataTime[0] = pDataGram[19];
                dataTime[1] = pDataGram[20];
                dataTime[2] = pDataGram[21];
                dataTime[3] = pDataGram[22];
                s1 = String.format("%02x%02x%02x%02x", dataTime[0], dataTime[1], dataTime[2], dataTime[3]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrEntTime(s1);
                // 2.8 出口编号
                s1 = String.format("%02x%02x%02x%02x", pDataGram[23], pDataGram[24], pDataGram[25], pDataGram[26]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrExtSite(s1);
                // 2.9 出站时间
                dataTime[0] = pDataGram[27];
                dataTime[1] = pDataGram[28];
                dataTime[2] = pDataGram[29];
                dataTime[3] = pDataGram[30];
                s1 = String.format("%02x%02x%02x%02x", dataTime[0], dataTime[1], dataTime[2], dataTime[3]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrExtTime(s1);
                // 2.10 交易金额
                dataMoney[0] = pDataGram[31];
                dataMoney[1] = pDataGram[32];
                s1 = String.format("%02x%02x", dataMoney[0], dataMoney[1]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrTransMoney(s1);
                // 2.11 当月累计金额
                dataTime[0] = pDataGram[33];
                dataTime[1] = pDataGram[34];
                dataTime[2] = pDataGram[35];
                dataTime[3] = pDataGram[36];
                s1 = String.format("%02x%02x%02x%02x", dataTime[0], dataTime[1], dataTime[2], dataTime[3]);
                strLog = strLog + "当月累计金额:" + s1;
                pNTransMsg.setStrThisSum(s1);
                // 2.12 当月累计次数
                dataMoney[0] = pDataGram[37];
                dataMoney[1] = pDataGram[38];
                s1 = String.format("%02x%02x", dataMoney[0], dataMoney[1]);
                strLog = strLog + "当月累计次数:" + s1;
                pNTransMsg.setStrThisCount(s1);
                // 2.13 MAC
                s1 = String.format("%02x%02x%02x%02x", pDataGram[39], pDataGram[40], pDataGram[41], pDataGram[42]);
                strLog = strLog + "MAC:" + s1;
                pNTransMsg.setStrMac(s1);

                PreferenceUtil.put("metroData_mac", s1);
                // 2.14 卡累计消费金额
                s1 = String.format("%02x%02x", pDataGram[43], pDataGram[44]);
                strLog = strLog + "" + s1;
                pNTransMsg.setStrCardCnt(s1);
                // 2.15 RFU
                s1 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x", pDataGram[45], pDataGram[46], pDataGram[47], pDataGram[48], pDataGram[49], pDataGram[50],
                        pDataGram[51], pDataGram[52], pDataGram[53]);

                PreferenceUtil.put("metroRfu", s1.trim());
                strLog = strLog + "" + s1;
                pNTransMsg.setStrRfu(s1);

                // 2.16 AppMAC
                s1 = String.format("%02x%02x%02x%02x", pDataGram[54], pDataGram[55], pDataGram[56], pDataGram[57]);
                strLog = strLog + "appmac:" + s1;
                pNTransMsg.setStrAppMAC(s1);
                Log.e("strLog2", strLog);


                break;

            case  0x33:

                Log.e("", "33");
                // Both preferences must hold at least eight hex characters; the first eight of
                // each become four bytes, and a shorter or missing value makes substring throw.
                String bankMac = PreferenceUtil.getString("metroBankMac", "");
                byte[] bankMacBytes = new byte[4];
                byte[] userAuthBytes = new byte[4];
                int jj;
                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = bankMac.substring(nn, nn + 2);
                    bankMacBytes[jj] = BleUtils.strHex2Byte(yy);

                }
                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = PreferenceUtil.getString("metroUserAuth", "");
                    yy = yy.substring(nn, nn + 2);
                    userAuthBytes[jj] = BleUtils.strHex2Byte(yy);
                }


                // The handshake reply is sent before the 0x35 handling runs, so the app gets it
                // ahead of the 0x36 frame.
                mCallBack.onSend(handAck(userAuthBytes, bankMacBytes));     //回发APP

            case 0x35:

                Log.e("", "" + String.format("%02x", pDataGram[0]));
                // 2.2 Mac返回
                byte[] DataM = new byte[58];
                byte ff = 0;
                DataM[ff] = 0;
                ff++;
                DataM[ff] = 56;
                ff++;
                DataM[ff] = 54;
                ff++;
                // "eAppMac" is read as a hex string and must hold at least 168 characters, because
                // the farthest pair read is characters 166 and 167; byte n of the stored data sits
                // at characters 2n and 2n+1.
                String qrData = PreferenceUtil.getString("eAppMac", "");

                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 34, nn + 36);
                    DataM[ff] = BleUtils.strHex2Byte(yy);
                    ff++;

                }
                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 42, nn + 44);
                    DataM[ff] = BleUtils.strHex2Byte(yy);
                    ff++;
                }

                // Falls back to "00" when no 0x31 packet stored a settlement flag.
                String transFlag = PreferenceUtil.getString("transFlag", "00");
                Log.e("getStrTransFlag:", transFlag + " qrData: " + qrData.substring(56, 58));
                DataM[ff] = BleUtils.strHex2Byte(transFlag);
                ff++;
                for (jj = 0; jj < 30; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 58, nn + 60);
                    DataM[ff] = BleUtils.strHex2Byte(yy);
                    ff++;
                }
                for (jj = 0; jj < 16; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 136, nn + 138);
                    DataM[ff] = BleUtils.strHex2Byte(yy);
                    ff++;
                }

                // termbuf is filled exactly: 0x36, four bytes from hex offset 34, four from 42,
                // the settlement flag, four from 58, two from 66, two 0x0f bytes, two from 70, 22
                // from 74, 14 from 136 and two from 164, totalling 58.
                byte[] termbuf = new byte[58];
                byte jjj = 0;
                termbuf[jjj] = 0x36;
                jjj++;
                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 34, nn + 36);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;

                }
                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 42, nn + 44);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }
                termbuf[jjj] = BleUtils.strHex2Byte(transFlag);
                jjj++;

                for (jj = 0; jj < 4; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 58, nn + 60);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }

                for (jj = 0; jj < 2; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 66, nn + 68);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }
                termbuf[jjj] = 0x0f;
                jjj++;
                termbuf[jjj] = 0x0f;
                jjj++;
                for (jj = 0; jj < 2; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 70, nn + 72);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }
                for (jj = 0; jj < 22; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 74, nn + 76);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }
                for (jj = 0; jj < 14; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 136, nn + 138);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }
                for (jj = 0; jj < 2; jj++) {
                    int nn = jj * 2;
                    String yy = qrData.substring(nn + 164, nn + 166);
                    termbuf[jjj] = BleUtils.strHex2Byte(yy);
                    jjj++;
                }


                // Sent length-prefixed as 00 3A followed by the 58 bytes.
                mCallBack.onSendMulti(sendBytes(termbuf));

                Log.e("BleDatasend:", "qrData:" + qrData);

                break;

            default:

                break;

        }
        return pNTransMsg;
    }

    /**
     * 在数据前加上两字节长度
     * @param pData
     * @return
     */
    private static byte[] sendBytes(byte[] pData) {
        // Only the low byte of the length is written and the high byte is always 0, so payloads
        // must be shorter than 256 bytes; a 300-byte payload would be labelled 44.
        int wLen = pData.length;

        byte[] sendbytes = new byte[wLen + 2];
        int j, k;
        sendbytes[0] = (byte) '\0';
        sendbytes[1] = (byte) wLen;
        for (j = 0; j < wLen; j++) {
            k = j + 2;
            sendbytes[k] = pData[j];
        }

        return sendbytes;
    }


    /**
     * 0x34 握手应答，后接 userAuth 和 bankMac 各 4 字节
     * @param userAuth
     * @return byte[]
     */
    private static byte[] handAck(byte[] userAuth, byte[] bankMac) {
        // After sendBytes the reply is 11 bytes, 00 09 34 followed by the eight data bytes; both
        // arrays need at least four elements.
        byte[] buf = new byte[9];
        buf[0] = 0x34;
        buf[1] = userAuth[0];
        buf[2] = userAuth[1];
        buf[3] = userAuth[2];
        buf[4] = userAuth[3];
        buf[5] = bankMac[0];
        buf[6] = bankMac[1];
        buf[7] = bankMac[2];
        buf[8] = bankMac[3];

        return sendBytes(buf);

    }

    /**
     * {回发 ACK } 0x32 后接 time 的 4 字节（高位在前）
     */
    private static byte[] transAck(int time) {
        // Shifting and casting keep one byte each, most significant first; time 0x5F3E1234 gives
        // 32 5F 3E 12 34, sent as 00 05 32 5F 3E 12 34.
        byte[] buf = new byte[]{0x32, (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time};
        return sendBytes(buf);
    }

    private static byte[] transNak(int time) {
        byte[] buf = new byte[]{};
        return sendBytes(buf);
    }


    /**
     * Entry point for feeding a chunk; each call returns a fresh Builder, while the reassembly
     * state stays shared in the static fields.
     */
    public static Builder with() {
        return new Builder();
    }

}
