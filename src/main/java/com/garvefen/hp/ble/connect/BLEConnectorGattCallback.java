/*
 * Receives the GATT events for BLEConnector's connection and turns each into the next step. A
 * link-level connect leads to an MTU request or straight to service discovery, discovery leads to
 * enableTxNotification and the connected state, and failure statuses lead to a delayed
 * reconnectBle, reconnect or release. It reads and writes the connector's package-visible fields
 * directly, so it shares all connection state with that one connector. Values from reads and
 * notifications go unchanged to the connector's data listener. The PHY, write, descriptor,
 * reliable-write and RSSI callbacks only log.
 */
package com.garvefen.hp.ble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.mivatec.lororutil.flyweight.ObjectPool;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ArrayUtils;

class BLEConnectorGattCallback extends BluetoothGattCallback {
    private static final String TAG = "BLEConnector";

    final BLEConnector connector;

    BLEConnectorGattCallback(BLEConnector connector) {
        this.connector = connector;
    }

    /**
     * Status values checked in onConnectionStateChange besides the success path.
     */
    public static final int GATT_INSUF_AUTHORIZATION = 0x0008;
    public static final int GATT_ERROR = 133;//重连 出现在 onConnectionStateChange

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        if (XJKApplication.debug)
            XJKLog.i(TAG, "onPhyUpdate,txPhy:" + txPhy + " rxPhy:" + rxPhy + " status:" + status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        if (XJKApplication.debug)
            XJKLog.i(TAG, "onPhyRead,txPhy:" + txPhy + " rxPhy:" + rxPhy + " status:" + status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        XJKLog.i(TAG, "onConnectionStateChange,status:0x" + Integer.toHexString(status) + " newState:"
                + newState);
        // With status 8 or GATT_FAILURE, a non-connected state schedules reconnectBle one second
        // later on the ObjectPool handler, which restarts the retry count at 0. A connected state
        // with these statuses is ignored, and neither case reaches the state handling below.
        if (status == GATT_INSUF_AUTHORIZATION || status == BluetoothGatt.GATT_FAILURE) {
            if (newState != BluetoothGatt.STATE_CONNECTED) {
                ObjectPool.getInstance().getHandler().postDelayed(() -> {
                    Log.e(TAG, "status == " + status + " && newState == " + newState + " 尝试重连");
                    connector.reconnectBle();
                }, 1000);
            }
            return;
        } else if (status == GATT_ERROR) {
            // Listeners hear on133 first. A connected report with 133 only releases; any other
            // state retries through reconnect, which uses up one of its attempts.
            connector.mOnBleConnecteListenner.on133();
            Log.e(TAG, "status == " + GATT_ERROR + " && newState == " + newState + " 尝试重连");
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                connector.release();
                return;
            }
            connector.reconnect();
            return;
        }
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            XJKLog.i(TAG, "BLE蓝牙连接成功，开始发现服务");
            // mGatt is null once release has run, so a late connect event for a closed GATT does
            // nothing.
            if (connector.mGatt != null) {
                int type = XJKDevice.getDeviceTypeById(gatt.getDevice().getName());
                // For TXJ3_RXD, discovery waits for onMtuChanged when the MTU request is queued,
                // and starts here only if the request was refused. Other types call onMtuChanged
                // directly with 20 and success, which starts discovery without any MTU exchange.
                if (type == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    if (!connector.setMtu()) {
                        XJKLog.i(TAG, "discoverResult:" + connector.mGatt.discoverServices());
                    }
                } else {
                    onMtuChanged(connector.mGatt, 20, BluetoothGatt.GATT_SUCCESS);
                }
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            XJKLog.i(TAG, "BLE蓝牙断开");
            // The refresh must run before release, which nulls mGatt and would turn
            // refreshBleCache into a no-op returning false.
            connector.refreshBleCache();
            connector.release();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        XJKLog.i(TAG, "onServicesDiscovered,status:" + status);
        // Set for every discovery result, successful or not.
        connector.isDiscovered = true;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            XJKLog.i(TAG, "onServicesDiscovered GATT_SUCCESS");
            if (connector.mOnBleConnecteListenner != null) {
                connector.mOnBleConnecteListenner.onServicesDiscovered();
            }
            int type = XJKDevice.getDeviceTypeById(gatt.getDevice().getName());
            // On failure, enableTxNotification has already released, and reconnect then opens a
            // new GATT if attempts remain.
            if (connector.enableTxNotification(type)) {
                XJKDeviceManager.getManager().setCurrentDevice(type);
                XJKLog.i(TAG, "Notification ok");
                // The only place STATE_CONNECTED is set.
                connector.mBleState = BLEConnector.STATE_CONNECTED;
                if (connector.mOnBleConnecteListenner != null) {
                    connector.mOnBleConnecteListenner.onBleConnected();
                }
            } else {
                XJKLog.i(TAG, "Notification fail");
                connector.reconnect();
            }
        } else {
            XJKLog.i(TAG, "onServicesDiscovered fail");
            connector.reconnect();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (XJKApplication.debug)
            XJKLog.i(TAG, "onCharacteristicRead,status:" + status + " characteristic:" + characteristic.getUuid());
        // Forwards the value whatever the read status is; readData has already returned by the
        // time this arrives.
        if (connector.mBleDataReceiveListener != null) {
            connector.mBleDataReceiveListener.onBleDataReceive(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (XJKApplication.debug)
            XJKLog.i(TAG, "onCharacteristicWrite,status:" + status + " characteristic:" +
                    characteristic.getUuid());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        boolean bb = XJKApplication.debug;
        // Notifications from every characteristic set up in enableTxNotification arrive here and
        // go to the same data listener as reads.
        if (connector.mBleDataReceiveListener != null) {
            connector.mBleDataReceiveListener.onBleDataReceive(characteristic.getValue());
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        super.onDescriptorRead(gatt, descriptor, status);
        XJKLog.i(TAG, "onDescriptorRead,status:" + status + " descriptor:" + descriptor.getUuid() +
                ",data:" + ArrayUtils.toHexString(descriptor.getValue()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        XJKLog.i(TAG, "onDescriptorWrite,status:" + status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        XJKLog.i(TAG, "onReliableWriteCompleted,status:" + status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        XJKLog.i(TAG, "onReadRemoteRssi,status:" + status + " rssi:" + rssi);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        XJKLog.i(TAG, "onMtuChanged,status:" + status + " mtu:" + mtu);
        // On failure discovery still starts, using the default MTU.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            XJKLog.i(TAG, "discoverResult:" + connector.mGatt.discoverServices());
        } else {
            XJKLog.i(TAG, "MTU change failed, discoverResult:" + connector.mGatt.discoverServices());
        }
    }
}
