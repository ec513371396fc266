/*
 * Runs a one-service GATT server and passes its events to a listener. setUpServers must run first:
 * it stores the server, builds a primary service with a writable characteristic and a readable,
 * notifying characteristic that carries a config descriptor, and registers the service. The
 * platform then reports the outcome through onServiceAdded. Connection changes, MTU changes and
 * characteristic writes go to the BleMockServerInterface given at construction. Write requests
 * that ask for a response are answered through the stored server, so that field must be set before
 * any client writes.
 */
package cn.quavevo.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * GATT 服务端：一个服务，hub 写入的特征和通知 hub 的特征；连接、MTU、写入事件交给 BleMockServerInterface。
 */
public class BleMockServerCallBack extends BluetoothGattServerCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor UUID; a client writes this
     * descriptor to turn notifications on for the notify characteristic.
     */
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleMockServerInterface mListener;
    /**
     * Null until setUpServers runs; both write-request handlers send their responses through it.
     */
    private BluetoothGattServer mGattServer;
    /**
     * The same object that is added to the service, so callers of getReadAlc can set its value and
     * notify through the server.
     */
    private BluetoothGattCharacteristic mReadChar;

    public BleMockServerCallBack(BleMockServerInterface listener) {
        mListener = listener;
    }

    public void setUpServers(BluetoothGattServer gattServer) throws InterruptedException {
        mGattServer = gattServer;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Accepts writes both with and without response; the handler below answers only when the
        // client asked for a response.
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mReadChar = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mReadChar.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(mReadChar);
        // addService completes asynchronously: success or failure arrives later in onServiceAdded,
        // not here.
        gattServer.addService(service);
    }

    /**
     * 通知 hub 用的特征
     */
    public BluetoothGattCharacteristic getReadAlc() {
        return mReadChar;
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // Any status other than GATT_SUCCESS is passed to onFail as the raw code, together with a
        // fixed message.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mListener.onSuccess();
        } else {
            mListener.onFail(status, "添加服务失败");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Only connected and disconnected are forwarded, so intermediate states such as connecting
        // are dropped; onDisConnected gets no address.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onConnected(device.getAddress());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mListener.onDisConnected();
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        mListener.onMTU(mtu);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        if (responseNeeded) {
            // Echoes the received bytes and offset back as the response payload, with success
            // status.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        // Every write is forwarded whichever characteristic it targets and whether or not it is a
        // prepared write; the length passed is the whole array length.
        mListener.onWrite(value, value.length);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Descriptor writes are acknowledged, but the value is neither kept nor forwarded, so the
        // listener hears nothing about notification settings.
        if (responseNeeded) {
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    /**
     * Receives all server events: onSuccess or onFail once per addService result, then connection,
     * MTU and write events as clients act.
     */
    public interface BleMockServerInterface {
        void onSuccess();

        void onFail(int error, String msg);

        void onConnected(String deviceMac);

        void onDisConnected();

        void onWrite(byte[] bytes, int length);

        void onMTU(int mtu);
    }
}
