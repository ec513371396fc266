package cn.quavevo.faceRe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

/** Robolectric does not shadow notifications: this records what the app notifies, and the last server opened. */
@Implements(BluetoothGattServer.class)
public class RecordingGattServer extends ShadowBluetoothGattServer {
    static RecordingGattServer last;
    final List<byte[]> notified = new ArrayList<>();
    BluetoothGattService service;

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        last = this;
        this.service = service;
        return super.addService(service);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm) {
        notified.add(characteristic.getValue().clone());
        return true;
    }
}
