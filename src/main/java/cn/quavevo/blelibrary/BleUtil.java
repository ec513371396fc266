/*
 * Starts a BLE peripheral on Android: the Builder stores a callback, context and payload string in
 * static fields and then runs a chain of checks (adapter present, Bluetooth on, status report, LE
 * advertiser available). When all pass, a GATT server is opened through BleMockServerCallBack, and
 * only once that reports success does connectable advertising begin with the payload as
 * manufacturer data. Connection, write and MTU events from the server are passed on to the
 * caller's BleCallBack, and a connection also records the remote device so sendData2Ble can later
 * push bytes to it as a notification. All state is static, so one setup is shared by the whole
 * process, and stopAdvertis tears down the server and advertiser.
 */
package cn.quavevo.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

import cn.quavevo.blelibrary.utils.DataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BleUtil {
    /**
     * Receives every result and event; it is used on the failure paths of initBle, so it must be
     * set before build runs.
     */
    private static BleCallBack mCallBack;
    /**
     * Set on each connection as a local time stamp in which the milliseconds follow a colon rather
     * than a dot; read directly by outside code.
     */
    public  static  String ConnectTime;
    private final static String TAG = "BleStatus.class";
    private static BluetoothAdapter mAdapter;
    private static BluetoothManager mBleManager;
    private static BluetoothGattServer mBleGattServer;
    private static BleMockServerCallBack mMockServerCallBack;
    private static BluetoothGattCharacteristic mBleGattChar;
    /**
     * Set in onConnected and cleared only by stopAdvertis; onDisConnected leaves it as it is.
     */
    private static BluetoothDevice mBleDevice;
    private static BluetoothLeAdvertiser mBleAdvertiser;
    private static Context mContext;
    private static String mBleData;
    private static TimerTask mTask;
    private static Timer mTimer;


    /**
     * Codes 1 to 3 go to onFail and match the codes listed in BleCallBack; codes 4 to 6 go to
     * connectStatus instead.
     */
    private static final int NO_BLE = 1;
    private static final int NO_SUPPORT_BLE = 2;
    private static final int BLE_DISENABLED = 3;
    private static final int BLE_CONNECT = 4;
    private static final int BLE_DISCONNECT = 5;
    private static final int BLE_CONNECTOTHER = 6;


    public BleUtil(){}




    /**
     * Writes only static fields, so each new instance replaces the callback, context and payload
     * for all users of the class.
     */
    public BleUtil(final BleCallBack callBack, Context context,String bleData) {
        BleUtil.mCallBack = callBack;
        BleUtil.mContext = context;
        BleUtil.mBleData = bleData;
    }


    /**
     * Also caches the adapter in mAdapter, which isOpen and the later checks read, so this must
     * run first.
     */
    private static BluetoothAdapter getBleAdapter() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return mAdapter;
    }


    private static void initBle() {
        if (getBleAdapter() == null) {
            Log.e(TAG, "noBle");
            mCallBack.onFail(NO_BLE, "noBle");
        } else {
            isOpen();
        }
    }




    //判断手机是否开启蓝牙
    private static void isOpen() {
        // If Bluetooth is off, the chain stops after reporting code 3.
        if (!mAdapter.isEnabled()) {
            mCallBack.onFail(BLE_DISENABLED, "ble isEnabled");
            Log.e(TAG, "ble isEnabled");
        } else {
            // Status reports come before the LE check, so the callback always gets three
            // connectStatus calls, even when code 2 follows.
            bleConnectStatus();
            isSupportBle();
        }

    }

    private static void bleConnectStatus() {
        // Whether 4 or 5 is reported depends only on whether the adapter is currently discovering
        // devices.
        if (mAdapter.isDiscovering()) {
            Log.e(TAG, "蓝牙处于连接状态或未开启状态");
            mCallBack.connectStatus(BLE_CONNECT, "蓝牙处于连接状态或未开启状态");
        } else {
            Log.e(TAG, "蓝牙处于未连接状态");
            mCallBack.connectStatus(BLE_DISCONNECT, "蓝牙处于未连接状态");
        }
        if (mAdapter.isOffloadedFilteringSupported()) {
            mCallBack.connectStatus(BLE_CONNECTOTHER, "isOffloadedFilteringSupported=true");
            Log.e(TAG, "isOffloadedFilteringSupported=true");
        } else {
            mCallBack.connectStatus(BLE_CONNECTOTHER, "isOffloadedFilteringSupported=false");
            Log.e(TAG, "isOffloadedFilteringSupported=false");
        }
        if (mAdapter.isOffloadedScanBatchingSupported()) {
            mCallBack.connectStatus(BLE_CONNECTOTHER, "isOffloadedScanBatchingSupported=true");
            Log.e(TAG, "isOffloadedScanBatchingSupported=true");
        } else {
            mCallBack.connectStatus(BLE_CONNECTOTHER, "isOffloadedScanBatchingSupported=false");
            Log.e(TAG, "isOffloadedScanBatchingSupported=false");
        }
    }


    //判断是否支持蓝牙
    private static void isSupportBle() {
        // A null advertiser means this device cannot do LE advertising, reported as code 2.
        if (mAdapter.getBluetoothLeAdvertiser() == null) {
            Log.e(TAG, "noSupportBle");
            mCallBack.onFail(NO_SUPPORT_BLE, "noSupportBle");
        } else {
            sendBleAbv();
        }
    }

    private static void sendBleAbv(){
        mBleAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        mBleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Bridges server events to the caller; onSuccess starts advertising, so advertising begins
        // only after the server's services are added.
        mMockServerCallBack= new BleMockServerCallBack(new BleMockServerCallBack.BleMockServerInterface() {
            @Override
            public void onSuccess() {
                Log.e(TAG,"GattServer add success");
                startAdvertis();
            }

            @Override
            public void onFail(int error, String msg) {
                Log.e(TAG,error+msg);
                mCallBack.onFail(error,msg);
            }

            @Override
            public void onConnected(String deviceMac) {
                Log.e(TAG,deviceMac);
                // Rebuilds a BluetoothDevice from the MAC because notifyCharacteristicChanged in
                // sendData2Ble needs the device object.
                mBleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceMac);
                mCallBack.onConnected(deviceMac);
                long now = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                ConnectTime = sdf.format(new Date(now));
            }

            @Override
            public void onDisConnected() {
                Log.e(TAG,"断开连接");
                mCallBack.onDisConnected();
            }

            @Override
            public void onWrite(byte[] bytes, int length) {
                Log.e(TAG,"主控设备写入数据："+bytes+"\n"+length);
                mCallBack.onWrite(bytes,length);
            }

            @Override
            public void onMTU(int mtu) {
                mCallBack.onMtu(mtu);
            }
        });
        try {
            // Closing any earlier server before assigning a new one keeps a repeated build from
            // leaving the old server open and unreachable.
            if (mBleGattServer != null) {
                mBleGattServer.close();
            }
            // setUpServers needs the opened server; its completion comes back through onSuccess or
            // onFail above.
            mBleGattServer =mBleManager.openGattServer(mContext,mMockServerCallBack);
            mMockServerCallBack.setUpServers(mBleGattServer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }



    private static void startAdvertis() {
        Log.e("bleadvtest", "startAdvertising");
        // Android rejects a start with a callback that is already advertising, so advertising
        // under the same callback is stopped first.
        if (mBleAdvertiser != null){
            mBleAdvertiser.stopAdvertising(advertiseCallback);
        }else {
            sendBleAbv();
        }

        // The payload string is turned into the bytes carried as manufacturer-specific data.
        byte[] advData = DataUtil.GetAdvData(mBleData);

        //Define adv. settings
        AdvertiseSettings sets = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        //Adv. data
        AdvertiseData dat = new AdvertiseData.Builder()
                .addManufacturerData(59,advData)
                .setIncludeDeviceName(false).build();

        // Starts advertising
        try {
            Log.i("TAG", "startAdvertising---------------------");
            // An exception here is only printed; the normal result arrives asynchronously through
            // advertiseCallback.
            mBleAdvertiser.startAdvertising(sets, dat, advertiseCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * 广播回调 （开启广播）
     */
    private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        // This single instance is passed to every start and stop call, because the advertiser
        // identifies an advertising set by its callback object.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            mCallBack.onSuccess();
        }

        // The Android error code is passed on unchanged, so its values share numbers with the
        // library's own codes and the message text tells them apart.
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e(TAG, "广播发送失败:+错误码：" + errorCode);
            mCallBack.onFail(errorCode,"蓝牙广播开启失败");
        }
    };


    /**
     * Entry point: chain the setters, then call build, which starts the whole setup.
     */
    public static Builder with() {
        return new Builder();
    }


    public static class Builder {
        private BleCallBack bleCallBack;
        private Context context;

        private String bleData;

        private BleUtil bleUtil;

        public Builder() {
        }

        public Builder setListener(BleCallBack callBack) {
            this.bleCallBack = callBack;
            return this;
        }
        /**
         * Must be called after setListener, setContent and setBleData; the instance it creates is
         * kept, but all work uses the static fields.
         */
        public void build() {
            bleUtil = new BleUtil(bleCallBack,context,bleData);
            BleUtil.initBle();

        }

        public Builder setContent(Context context) {
            this.context = context;
            return this;
        }

        public Builder setBleData(String bleData) {
            this.bleData = bleData;
            return this;
        }
    }

    /**
     * The caller implements this; each method is invoked from the server bridge, the advertise
     * callback, the check chain or stopAdvertis.
     */
    public interface BleCallBack {
        /**
         * 10 传递广播数据失败等故障
         */
        void onFail(int errorCode, String errorMessage);
        //故障代码：  1 未找到本地蓝牙设备
        //故障代码：  2 此设备不支持Ble广播功能,可能是本地蓝牙版本过低
        //故障代码：  3 未打开手机蓝牙
        //故障代码：  15 未输入连接设备
        //故障代码：  16 发送数据为空

        /**
         * 11 本地蓝牙连接状态
         */
        void connectStatus(int status,String description);

        /**
         * 12 广播发送成功
         */
        void onSuccess();

        /**
         * 13 连接
         * @param deviceMac 连接设备的Mac
         */
        void onConnected(String deviceMac);

        /**
         * 14 断开连接
         */
        void onDisConnected();

        /**
         * 写入
         * @param bytes
         * @param length
         */
        void onWrite(byte[] bytes, int length);

        /**
         * 设定MTU
         * @param mtu
         */
        void onMtu(int mtu);

        /**
         * 清除广播
         */
        void stopAdvertis();

    }

    /**
     * The server is closed first. If it is already null, the method returns without touching the
     * advertiser, and stopAdvertis() on the callback fires only when both existed. Nulling the
     * fields makes a repeated call return early. The device is forgotten with the server, so a
     * later sendData2Ble reports code 15.
     */
    public static void stopAdvertis() {
        try {
            if (mBleGattServer == null){
                Log.e(TAG, "广播已关闭1");
                return;
            }else {
                // Removes the services that setUpServers registered before the server itself is
                // closed.
                mBleGattServer.clearServices();
                mBleGattServer.close();
                mBleGattServer = null;
                mBleDevice = null;
            }
            if (mBleAdvertiser == null){
                Log.e(TAG, "广播已关闭2");
                return;
            }else {
                mBleAdvertiser.stopAdvertising(advertiseCallback);
                mBleAdvertiser = null;
            }

            mCallBack.stopAdvertis();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pushes bytes to the connected central as a notification on the characteristic returned by
     * getReadAlc. The device check comes first, so null data with no device reports 15, not 16.
     */
    public static void sendData2Ble(byte[] data){
        Log.e("sendData2Ble", DataUtil.bytes2HexString(data));
        if (mBleDevice == null){
            mCallBack.onFail(15,"不能得到连接设备");
        }
        else if (data == null) {
            mCallBack.onFail(16,"发送数据为空");
        }else {
            mBleGattChar = mMockServerCallBack.getReadAlc();
            mBleGattChar.setValue(data);
            // false sends a notification rather than an indication; the outcome is only logged and
            // never reaches the callback.
            if(mBleGattServer.notifyCharacteristicChanged(mBleDevice, mBleGattChar, false)){
                Log.e("sendData2Ble", "success");
            }
            else{
                Log.e("sendData2Ble", "fail");
            }
        }
    }

}
