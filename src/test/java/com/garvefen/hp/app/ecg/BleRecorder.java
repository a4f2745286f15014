package com.garvefen.hp.app.ecg;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.ble.BLEController;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE recorder's end of the link, over Robolectric's Bluetooth shadows (the recorder is a device and is not rebuilt):
 * its service offers the RX characteristic the app writes its commands to, kept in order, and the TX characteristic
 * whose notifications carry the recorder's data to the app.
 */
final class BleRecorder {

    /** The commands the app writes, in order. */
    final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final BluetoothDevice device;
    private final UUID serviceId;
    private final UUID txId;
    private BluetoothGatt gatt;

    BleRecorder(BluetoothDevice device, String name, UUID serviceId, UUID rxId, UUID txId) {
        this.device = device;
        this.serviceId = serviceId;
        this.txId = txId;
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(rxId, BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value.clone());
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(txId,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(service));
    }

    /**
     * The stack reports the link the app opened last as up; as on a phone, a later disconnect()/close() reports
     * nothing back synchronously.
     */
    void linkUp() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        assertTrue(AccountSession.idleUntil(BLEController::isConnected));
    }

    /** A notification of the TX characteristic. */
    void notify(byte[] value) {
        BluetoothGattCharacteristic tx = gatt.getService(serviceId).getCharacteristic(txId);
        tx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }
}
