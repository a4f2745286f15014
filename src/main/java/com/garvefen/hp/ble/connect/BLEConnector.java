/*
 * Manages one BLE link to a device. It connects by BluetoothDevice or address, tracks a coarse
 * connection state, passes connection events on to registered listeners, and writes commands to or
 * reads from characteristics chosen after service discovery. The single instance comes from
 * getBleManager and owns the current BluetoothGatt, whose events arrive in
 * BLEConnectorGattCallback. That callback drives the MTU request, service discovery,
 * enableTxNotification and retries through reconnect, and writes straight into mGatt, mBleState
 * and isDiscovered. A connect call only moves the state to STATE_CONNECTING; STATE_CONNECTED is
 * set by the callback once notifications are set up, and writeCommand needs the rxChar chosen in
 * that step.
 */
package com.garvefen.hp.ble.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectDetailListenner;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ReflectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLEConnector {

    /**
     * Values held in mBleState; no method here ever sets STATE_DISCONNECTING.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    private static final String TAG = "BLEConnector";
    /**
     * Requested by setMtu only for the device type that takes the MTU path in the GATT callback;
     * other types skip the request, and the callback reports an MTU of 20 to itself.
     */
    private static final int MTU = 68;

    /**
     * RX_SERVICE_UUID and RX3_SERVICE_UUID hold the same value, as do RX_CHAR_UUID and
     * RX3_CHAR_UUID, so choosing between them by device type reaches the same service.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID RX3_SERVICE_UUID = UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID RX_CHAR_UUID = UUID.fromString("69400002-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID RX3_CHAR_UUID = UUID.fromString("69400002-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID TX_CHAR_UUID = UUID.fromString("69400003-b5a3-f393-e0a9-e50e24dcca99");
    public static final UUID TX3_CHAR_UUID = UUID.fromString("69400004-b5a3-f393-e0a9-e50e24dcca99");

    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private String mDeviceMac;
    protected int mBleState = STATE_DISCONNECTED;
    /**
     * Current GATT handle, null when no connection is open; createGatt sets it, release clears it,
     * and the callback reads it directly.
     */
    BluetoothGatt mGatt;
    /**
     * Set true by the callback on every onServicesDiscovered, whatever the status; nothing here
     * clears it.
     */
    boolean isDiscovered;
    BLEController.BLEDataReceiveListener mBleDataReceiveListener;
    /**
     * Built with this during field initialisation, so the callback holds the connector before the
     * constructor body runs; it only uses it once connectGatt starts delivering events.
     */
    private final BluetoothGattCallback mGattCallback = new BLEConnectorGattCallback(this);
    /**
     * Chosen by enableTxNotification: rxChar is the last writable characteristic of the service
     * and carries writeCommand, txChar the last readable one and feeds readData; release does not
     * clear either.
     */
    private BluetoothGattCharacteristic rxChar;
    private BluetoothGattCharacteristic txChar;
    /**
     * Attempts made in the current retry sequence; reconnect stops once it is above 3.
     */
    private int reconnectTimes = 0;

    /**
     * Receives the connector's own events and forwards each one to the entries of
     * mOnBleConnectListennerList, which is declared below but only touched when a method runs,
     * after construction.
     */
    protected OnBleConnectDetailListenner mOnBleConnecteListenner = new OnBleConnectDetailListenner() {
        @Override
        public void onBleConnected() {
            // Copies the list under the lock and calls the listeners outside it, so a listener may
            // add or remove listeners during the call without changing the list being walked.
            List<OnBleConnectListenner> listenners;
            synchronized (mOnBleConnectListennerList) {
                listenners = new ArrayList<>(mOnBleConnectListennerList);
            }
            for (OnBleConnectListenner listenner : listenners) {
                listenner.onBleConnected();
            }
        }

        @Override
        public void onBleDisconnected(int event, String msg) {
            // Same copy-then-call pattern as onBleConnected.
            List<OnBleConnectListenner> listenners;
            synchronized (mOnBleConnectListennerList) {
                listenners = new ArrayList<>(mOnBleConnectListennerList);
            }
            for (OnBleConnectListenner listenner : listenners) {
                listenner.onBleDisconnected(event, msg);
            }
        }

        @Override
        public void onConnectFail(int errorType) {
            // Unlike the two methods above, this calls every listener while still holding the list
            // lock.
            synchronized (mOnBleConnectListennerList) {
                int size = mOnBleConnectListennerList.size();
                for (int i = 0; i < size; i++) {
                    mOnBleConnectListennerList.get(i).onConnectFail(errorType);
                }
            }
        }

        @Override
        public void onConnecting() {
            // Only listeners that also implement OnBleConnectDetailListenner receive onConnecting;
            // plain listeners are skipped. The same filter applies to onConnected, on133 and
            // onServicesDiscovered below.
            OnBleConnectListenner listenner;
            synchronized (mOnBleConnectListennerList) {
                int size = mOnBleConnectListennerList.size();
                for (int i = 0; i < size; i++) {
                    listenner = mOnBleConnectListennerList.get(i);
                    if (listenner instanceof OnBleConnectDetailListenner)
                        ((OnBleConnectDetailListenner) listenner).onConnecting();
                }
            }
        }

        @Override
        public void onConnected() {
            OnBleConnectListenner listenner;
            synchronized (mOnBleConnectListennerList) {
                int size = mOnBleConnectListennerList.size();
                for (int i = 0; i < size; i++) {
                    listenner = mOnBleConnectListennerList.get(i);
                    if (listenner instanceof OnBleConnectDetailListenner)
                        ((OnBleConnectDetailListenner) listenner).onConnected();
                }
            }
        }

        @Override
        public void on133() {
            OnBleConnectListenner listenner;
            synchronized (mOnBleConnectListennerList) {
                int size = mOnBleConnectListennerList.size();
                for (int i = 0; i < size; i++) {
                    listenner = mOnBleConnectListennerList.get(i);
                    if (listenner instanceof OnBleConnectDetailListenner)
                        ((OnBleConnectDetailListenner) listenner).on133();
                }
            }
        }

        @Override
        public void onServicesDiscovered() {
            OnBleConnectListenner listenner;
            synchronized (mOnBleConnectListennerList) {
                int size = mOnBleConnectListennerList.size();
                for (int i = 0; i < size; i++) {
                    listenner = mOnBleConnectListennerList.get(i);
                    if (listenner instanceof OnBleConnectDetailListenner)
                        ((OnBleConnectDetailListenner) listenner).onServicesDiscovered();
                }
            }
        }
    };
    /**
     * Guarded by its own monitor in every add, remove and dispatch.
     */
    private final List<OnBleConnectListenner> mOnBleConnectListennerList = new ArrayList<>();
    /**
     * Looked up once when the singleton is built; null when the platform has no Bluetooth, which
     * isBtEnabled treats as disabled.
     */
    private BluetoothAdapter mBlueToothAdapter = ((BluetoothManager)
            XJKApplication.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    /**
     * Reached only through the Create holder.
     */
    private BLEConnector() {
    }

    /**
     * autoConnect is false, so the platform makes one direct attempt rather than waiting for the
     * device to appear. On API 23 and up, TRANSPORT_LE forces a LE link. connectGatt may return
     * null, which both callers check.
     */
    private void createGatt(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(XJKApplication.getInstance().getContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(XJKApplication.getInstance().getContext(), false, mGattCallback);
        }
    }

    /**
     * Starts a fresh retry sequence with the counter at 0. reconnect and the failure paths that
     * call it again make attempts at counts 1 to 4, and the fifth call reports onConnectFail(7).
     */
    public void reconnectBle() {
        reconnectTimes = 0;
        this.reconnect();
    }

    void reconnect() {
        // Release comes before the limit check, so even when retries are used up the old GATT is
        // closed and listeners get onBleDisconnected before onConnectFail(7).
        release();
        XJKLog.i(TAG, "重试:连接了BLE设备，先断开");
        if (this.reconnectTimes > 3) {
            XJKLog.i(TAG, "重试连接次数用完");
            if (this.mOnBleConnecteListenner != null) {
                this.mOnBleConnecteListenner.onConnectFail(7);
            }
            return;
        }
        reconnectTimes++;
        // Uses the address saved by the last connect; if none was saved, doConnectWithMac ends in
        // onConnectFail(8).
        doConnectWithMac(this.mDeviceMac);
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to drop the device's cached
     * services. Returns false when there is no GATT, or when the reflective call or the Boolean
     * cast throws.
     */
    public boolean refreshBleCache() {
        if (this.mGatt != null) {
            try {
                Object e = ReflectUtils.invokeMethod(this.mGatt, "refresh");
                return ((Boolean) e).booleanValue();
            } catch (Exception ex) {
                XJKLog.i(TAG, "refreshBLECache:" + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Only queues the request: true means the platform accepted it, and the granted size arrives
     * later in onMtuChanged. Expects mGatt to be non-null, which the callback checks before
     * calling.
     */
    boolean setMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean result = mGatt.requestMtu(MTU);
            XJKLog.i(TAG, "修改mtu:" + result);
            return result;
        } else {
            XJKLog.i(TAG, "修改mtu:版本过低->" + Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * Returns true only when a writable characteristic is known. The results of the notification
     * and descriptor writes are logged but do not decide the return value. Every false return also
     * releases the connection.
     */
    boolean enableTxNotification(int type) {
        XJKLog.i(TAG, "设备类型：" + type);
        if (mGatt == null) {
            XJKLog.i(TAG, "Notification: mGatt == null");
            release();
            return false;
        }
        boolean result = false;
        UUID serviceUuid = type == 3 ? RX_SERVICE_UUID : RX3_SERVICE_UUID;
        // Needs service discovery to have finished; before that, getService returns null and this
        // method releases.
        BluetoothGattService RxService = mGatt.getService(serviceUuid);
        if (RxService == null) {
            XJKLog.i(TAG, "Notification: RxService == null");
            release();
            return false;
        }
        List<BluetoothGattCharacteristic> characteristics = RxService.getCharacteristics();
        // A characteristic can pass several of the tests below. When several match, the last
        // readable and the last writable in list order win.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            Log.e(TAG, "BluetoothGattCharacteristic:" + characteristic.getUuid() +
                    ",properties:0x" + Integer.toHexString(characteristic.getProperties()) + ",permission:0x" + Integer.toHexString(characteristic.getPermissions()));
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                txChar = characteristic;
            }
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                rxChar = characteristic;
            }
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                result = mGatt.setCharacteristicNotification(characteristic, true);
                XJKLog.i(TAG, "Notification : setCharacteristicNotification result:" + result + " for:" +
                        characteristic.getUuid() + " descriptor:"
                        + characteristic.getDescriptors().size());
                // Only type 3 also writes ENABLE_NOTIFICATION_VALUE into every descriptor of a
                // notifying characteristic. Other types rely on setCharacteristicNotification
                // alone, which only enables delivery on this side.
                if (type == 3) {
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        result = mGatt.writeDescriptor(descriptor);
                        XJKLog.i(TAG, "Notification : writeDescriptor result:" + result + " for:" +
                                descriptor.getUuid());
                    }
                }
            }
        }
        if (rxChar == null) {
            XJKLog.i(TAG, "Notification: RxChar == null");
            release();
            return false;
        }
        return true;
    }

    /**
     * readCharacteristic only queues a read. The bytes returned here are whatever the
     * characteristic held already, and the fresh value reaches the data listener later through
     * onCharacteristicRead. Returns null without a GATT or txChar.
     */
    public byte[] readData() {
        if (txChar == null || mGatt == null) {
            Log.e(TAG, "TxChar or mGatt is null");
            return null;
        }
        Log.e(TAG, "readData:" + txChar.getUuid() + ",properties:0x" + Integer.toHexString(txChar.getProperties()));
        mGatt.readCharacteristic(txChar);
        byte[] data = txChar.getValue();
        Log.i(TAG, "value:" + Arrays.toString(data));
        return data;
    }

    /**
     * 连接BLE设备
     */
    public void connectBleDevice(BluetoothDevice device) {
        // The counter is reset here and set to 1 at the end. A failing link from this entry
        // therefore gets three retries through reconnect, one fewer than the address overload,
        // which does not count its first attempt.
        this.reconnectTimes = 0;
        // Failure codes used in this class: 6 for a null device, 2 for Bluetooth off, 7 for no
        // GATT or retries used up, and 8 for an empty address.
        if (device == null) {
            XJKLog.i(TAG, "连接BLE设备 device == null");
            mBleState = STATE_DISCONNECTED;
            if (this.mOnBleConnecteListenner != null) {
                this.mOnBleConnecteListenner.onConnectFail(6);
            }
            return;
        }
        XJKLog.i(TAG, "连接BLE设备" + device);
        if (!isBtEnabled()) {
            XJKLog.i(TAG, "蓝牙未打开" + device);
            mBleState = STATE_DISCONNECTED;
            if (this.mOnBleConnecteListenner != null) {
                this.mOnBleConnecteListenner.onConnectFail(2);
            }
            return;
        }
        XJKLog.i(TAG, "连接BLE设备 11111");
        // Releasing fires onBleDisconnected for the old link before the new attempt starts.
        if (mGatt != null) {
            release();
            XJKLog.i(TAG, "当前连接了BLE设备，先断开");
        }
        mDeviceMac = device.getAddress();
        // Fetches the device again from this adapter by address; the connection is made on that
        // object rather than on the one passed in.
        device = mBlueToothAdapter.getRemoteDevice(device.getAddress());
        XJKLog.i(TAG, "连接BLE设备 22222:" + (Looper.myLooper() == Looper.getMainLooper()));
        createGatt(device);
        if (mGatt == null) {
            XJKLog.i(TAG, "连接BLE设备失败" + device);
            mBleState = STATE_DISCONNECTED;
            if (mOnBleConnecteListenner != null) {
                mOnBleConnecteListenner.onConnectFail(7);
            }
            return;
        }
        XJKLog.i(TAG, "连接BLE设备 33333");
        if (mOnBleConnecteListenner != null) {
            mOnBleConnecteListenner.onConnecting();
        }
        // Only the request is made here; the link comes up later in onConnectionStateChange.
        mBleState = STATE_CONNECTING;
        reconnectTimes++;
    }

    /**
     * @param type {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED}
     *             {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH}
     *             {@link BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setGatt(int type) {
        // Does nothing without a GATT; whether the platform accepted the priority is only logged.
        if (mGatt != null)
            XJKLog.d(TAG, "mGatt.requestConnectionPriority(" + type + ") is " + mGatt.requestConnectionPriority(type));
    }

    /**
     * 连接BLE设备
     */
    public void connectBleDevice(String macAddress) {
        this.reconnectTimes = 0;
        doConnectWithMac(macAddress);
    }

    /**
     * Shared by the address overload and reconnect. Unlike connectBleDevice(BluetoothDevice), it
     * neither resets nor increments reconnectTimes, leaving the counting to reconnect.
     */
    private void doConnectWithMac(String macAdd) {
        if (TextUtils.isEmpty(macAdd)) {
            XJKLog.i(TAG, "连接BLE设备 address isEmpty");
            mBleState = STATE_DISCONNECTED;
            if (mOnBleConnecteListenner != null) {
                mOnBleConnecteListenner.onConnectFail(8);
            }
            return;
        }
        XJKLog.i(TAG, "连接BLE设备:" + macAdd + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        if (!isBtEnabled()) {
            XJKLog.i(TAG, "蓝牙未打开:" + macAdd);
            mBleState = STATE_DISCONNECTED;
            if (mOnBleConnecteListenner != null) {
                mOnBleConnecteListenner.onConnectFail(2);
            }
            return;
        }
        if (mGatt != null) {
            release();
            XJKLog.i(TAG, "当前连接了BLE设备，先断开");
        }
        mDeviceMac = macAdd;
        BluetoothDevice device = mBlueToothAdapter.getRemoteDevice(macAdd);
        createGatt(device);
        if (mGatt == null) {
            XJKLog.i(TAG, "连接BLE设备失败:" + macAdd);
            mBleState = STATE_DISCONNECTED;
            if (mOnBleConnecteListenner != null) {
                mOnBleConnecteListenner.onConnectFail(7);
            }
            return;
        }
        XJKLog.i(TAG, "connectGatt 连接BLE设备:" + macAdd);
        if (mOnBleConnecteListenner != null) {
            this.mOnBleConnecteListenner.onConnecting();
        }
        mBleState = STATE_CONNECTING;
    }

    /**
     * 释放连接BLE设备的服务
     */
    public void release() {
        XJKLog.i(TAG, "释放BLE连接服务");
        if (mGatt != null) {
            XJKLog.i(TAG, "释放BLE连接服务 11111111");
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mBleState = STATE_DISCONNECTED;
        if (mOnBleConnecteListenner != null) {
            mOnBleConnecteListenner.onBleDisconnected(1, "设备已断开");
        }
    }

    private boolean isBtEnabled() {
        return mBlueToothAdapter != null && mBlueToothAdapter.isEnabled();
    }


    /**
     * Returns false without writing when there is no GATT or rxChar, releasing in that case. It
     * also returns false when the platform reports an operation already in flight.
     */
    public boolean writeCommand(byte[] data) {
        if (mGatt == null) {
            XJKLog.i(TAG, "mBluetoothGatt is null !");
            release();
            return false;
        }
        if (rxChar == null) {
            XJKLog.i(TAG, "RxChar is null !");
            release();
            return false;
        }
        boolean status = rxChar.setValue(data);
        // Only the TXJ3_RXD device type switches to writes without response; other types keep the
        // characteristic's current write type.
        if (XJKDevice.getDeviceTypeById(mGatt.getDevice().getName()) == XJKDevice.XJK_DEVICE_TXJ3_RXD)
            rxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        XJKLog.i(TAG, "setValue status=" + status);
        try {
            // Reads BluetoothGatt's private mDeviceBusy flag by reflection. When it is set, this
            // returns false, and the caller must try again. If the field cannot be read, the write
            // is attempted anyway.
            boolean b = (boolean) ReflectUtils.getField(mGatt, "mDeviceBusy");
            Log.i(TAG, "BluetoothGattServiceBusy=" + b);
            if (b) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            status = mGatt.writeCharacteristic(rxChar);
            XJKLog.i(TAG, "write status=" + status);
        } catch (Exception e) {
            e.printStackTrace();
            // A write that throws drops the connection.
            release();
        }

        return status;
    }

    public void setBleDataReceiveListener(BLEController.BLEDataReceiveListener bleDataReceiveListener) {
        this.mBleDataReceiveListener = bleDataReceiveListener;
    }

    /**
     * Holder-class singleton: Create is loaded, and the connector built, on the first call, and
     * JVM class initialisation makes that happen once.
     */
    public static BLEConnector getBleManager() {
        return Create.mBleManager;
    }

    private static class Create {
        private static BLEConnector mBleManager = new BLEConnector();
    }

    /**
     * True only after the callback has found the service and enabled notifications, not as soon as
     * the link is up.
     */
    public boolean isConnected() {
        return getBleState() == STATE_CONNECTED;
    }

    public int getBleState() {
        return mBleState;
    }

    public void removeOnBleConnectListenner(OnBleConnectListenner mOnBleConnectListenner) {
        synchronized (this.mOnBleConnectListennerList) {
            this.mOnBleConnectListennerList.remove(mOnBleConnectListenner);
        }
    }

    /**
     * Ignores null and listeners already registered; returns this so calls can be chained.
     */
    public BLEConnector addOnBleConnectListenner(OnBleConnectListenner mOnBleConnectListenner) {
        synchronized (this.mOnBleConnectListennerList) {
            if (mOnBleConnectListenner != null && !this.mOnBleConnectListennerList.contains(mOnBleConnectListenner)) {
                this.mOnBleConnectListennerList.add(mOnBleConnectListenner);
            }
        }
        return this;
    }
}
