/*
 * Keeps one Bluetooth LE link to a wearable and sits between the shared BLE manager, the scanner
 * and the rest of the app. A connection can start from a BluetoothDevice, from a MAC address
 * resolved in the background, or from a scan that matches a device id. When the link comes up,
 * onBleConnected picks a protocol handler from the device name, and that handler both decodes
 * incoming bytes and sends commands. Incoming bytes are handled on a dedicated looper thread,
 * commands go through a single-thread pool, and decoded results reach the app through per-kind
 * listener lists. Each connect first waits up to 1.5 s on mSignal, which the disconnect callback
 * wakes. unbindBle removes the binding on the server and updates the stored preferences.
 */
package com.garvefen.hp.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mivatec.lororutil.asynctask.AsyncUtil;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.ECGBean;
import com.garvefen.hp.ble.entity.EventDirBean;
import com.garvefen.hp.ble.entity.MrecordBean;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BLEHasData;
import com.garvefen.hp.event.SetConnectingEvent;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj.ble.TxjData;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.txj3.ble.Txj3Data;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;

import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * One shared instance, reached through getController, whose constructor registers a data listener
 * and a connection listener on BLEConnector's manager.
 */
public class BLEController {
    final String TAG = BLEController.class.getSimpleName();

    /**
     * Values for connectSpec, passed in as the connection argument of connect; the only one tested
     * here is TXJ_CONNECT_QUERY_BIND, which stops the device name from being saved as
     * last_bind_device.
     */
    public static int TXJ_CONNECT_AUTO = 1;
    public static int TXJ_CONNECT_BIND = 2;
    public static int TXJ_CONNECT_QUERY_BIND = 3;

    /**
     * Name of the device a connect route is targeting, set once that route reaches
     * connectBleDevice; onBleConnected reads it to build the WatchInfoPacket and choose the
     * protocol handler.
     */
    public String mConnectDevice = "";
    /**
     * Stops a second server unbind while one is in flight; reset on a non-success code, on error,
     * and at the end of the success path.
     */
    private boolean isUnBounding = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One worker thread, so commands queued through ordered and sendCommandOrdered run one at a
     * time in submission order; the constructor sets its delay to 200.
     */
    private final ThreadPool commandThreadPool = new ThreadPool(1);

    /**
     * Main-thread handler on which sendCommandOrdered delivers send results.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor shared by the three connect overloads and onBleDisconnected: a connect waits on it
     * for at most 1500 ms, and a disconnect callback calls notifyAll so the wait can end early.
     */
    private final Object mSignal = new Object();
    /**
     * Static flag read and written only through setEcg and getEcg.
     */
    static boolean mIsEcg;

    /**
     * True while received bytes should go to the DataChangeLisener list rather than to the
     * protocol handler.
     */
    public boolean isUpdateState() {
        return mIsUpdateState;
    }

    public void setUpdateState(boolean mIsUpdateState) {
        this.mIsUpdateState = mIsUpdateState;
    }

    /**
     * Written by setUpdateState and read on the decoder thread for every received packet.
     */
    private boolean mIsUpdateState = false;
    public Boolean allowSetUserInfo = false;

    /**
     * Locks on the controller. User info is pushed to the handler only when enabling with a
     * non-null info and a handler already chosen. onBleDisconnected calls this with false and
     * null, so each new link starts disallowed.
     */
    public void setAllowSetUserInfo(Boolean allowSetUserInfo, DeviceInfo info) {
        synchronized (this) {
            this.allowSetUserInfo = allowSetUserInfo;
            if (allowSetUserInfo && info != null && bleControllerData != null) {
                bleControllerData.setUserInfo(info);
            }
        }
    }

    /**
     * Reads the name onBleConnected stored; returns null after a disconnect with state 0 has
     * cleared the packet.
     */
    public String getCurrentDeviceName() {
        if (mBleDevice.watchInfoPacket != null) {
            return mBleDevice.watchInfoPacket.name;
        } else {
            return null;
        }
    }

    /**
     * Same packet as getCurrentDeviceName, or null when mBleDevice is null or no device is
     * connected.
     */
    public WatchInfoPacket getCurrentDevice() {
        if (mBleDevice != null) {
            return mBleDevice.watchInfoPacket;
        }
        return null;
    }

    public static boolean isConnected() {
        return BLEConnector.getBleManager().isConnected();
    }

    /**
     * Starts the decoder thread before registering listeners, so the data listener can post to
     * mDecorderHandler as soon as bytes arrive.
     */
    public BLEController() {
        commandThreadPool.setDelay(200);
        // received data is decoded on a dedicated background thread
        HandlerThread thread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which waits for a started HandlerThread to
        // create its looper.
        thread.start();
        mDecorderHandler = new Handler(thread.getLooper());
        // Called by the BLE manager for each received chunk; the work is moved off the callback
        // thread.
        BLEConnector.getBleManager().setBleDataReceiveListener(new BLEDataReceiveListener() {
            @Override
            public void onBleDataReceive(byte[] bs) {
                // A single looper thread handles chunks one by one in arrival order.
                mDecorderHandler.post(() -> {
                    // Every chunk announces BLEHasData before any parsing, whatever mode is
                    // active.
                    EventBus.getDefault().post(new BLEHasData());
                    // Update mode takes priority; otherwise bytes are dropped until a protocol
                    // handler exists.
                    if (mIsUpdateState) {
                        BLEController.this.onUpdateDataChange(bs);
                    } else if (bleControllerData != null) {
                        bleControllerData.parseResult(bs);
                    }
                });
            }
        });
        BLEConnector.getBleManager().addOnBleConnectListenner(new OnBleConnectDetailListenner() {
            @Override
            public void onConnecting() {
                // Lets the UI show a connecting state as soon as the manager starts an attempt.
                EventBus.getDefault().post(new SetConnectingEvent());
            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onConnectFail(int i) {

            }

            @Override
            public void onServicesDiscovered() {

            }

            // Accepts the link only when the manager's connecting type is one of the two TXJ
            // types; any other type makes the controller release the connection.
            @Override
            public void onBleConnected() {
                if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD
                        || XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    // The device type comes from the name saved in mConnectDevice, which also
                    // serves as both name and id of the packet.
                    int deviceType = XJKDevice.getDeviceTypeById(mConnectDevice);
                    WatchInfoPacket watchInfoPacket = new WatchInfoPacket();
                    watchInfoPacket.name = mConnectDevice;
                    watchInfoPacket.id = mConnectDevice;
                    mBleDevice.deviceType = deviceType;
                    mBleDevice.watchInfoPacket = watchInfoPacket;
                    Log.e(TAG, "onBleConnected：" + mConnectDevice + ",type:" + deviceType);
                    // A new handler is created on each connect; if the name maps to neither type,
                    // bleControllerData keeps whatever it held before.
                    if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                        bleControllerData = new TxjData(BLEController.this);
                    } else if (deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                        bleControllerData = new Txj3Data(BLEController.this);
                    }
                } else {
                    BLEConnector.getBleManager().release();
                    XJKLog.i("多设备连接切换", "最后连接的设备不是贴心集，释放连接");
                }
            }

            // Each disconnect resets allowSetUserInfo. Only bleState 0 clears the device packet
            // and publishes BLEState(1). Waiters on mSignal are then woken whatever the state.
            @Override
            public void onBleDisconnected(int status, String address) {
                setAllowSetUserInfo(false, null);
                int state = BLEConnector.getBleManager().getBleState();
                if (state == 0) {
                    //断开连接,清除数据
                    mBleDevice.watchInfoPacket = null;
                    BLEObserverCenter.publishBleStateChange(new BLEState(1));
                }
                // Wakes a connect call blocked in mSignal.wait(1500) so it can go on with the new
                // connection.
                synchronized (mSignal) {
                    mSignal.notifyAll();
                }
            }

            @Override
            public void on133() {

            }
        });
    }

    /**
     * The instance is built when Create is first initialised, that is, on the first call here.
     */
    public static BLEController getController() {
        return Create.CONTROLLER;
    }

    /**
     * Releases the current device, then blocks the caller for up to 1500 ms or until a disconnect
     * notifies mSignal, still holding the monitor afterwards while it records the request and
     * connects. An interrupt is only printed, and the connect goes ahead.
     */
    public void connect(BluetoothDevice device, OnBleConnectListenner listenner, int connection) {
        XJKDeviceManager.getManager().releaseCurrentDevice();
        synchronized (mSignal) {
            try {
                mSignal.wait(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Must be set before connectType1, which reads connectSpec to decide whether to save
            // last_bind_device.
            connectSpec = connection;
            mConnectParam = new ConnectParam();
            mConnectParam.device = device;
            mConnectParam.listenner = listenner;
            // Type numbers match the route comments on the ConnectParam fields: 1 device, 2
            // address, 3 scan by id.
            mConnectParam.connectType = 1;
            connectType1(device, listenner);
        }
    }

    /**
     * A device with an empty name is skipped with only a log line, and the listener is neither
     * registered nor called back. Otherwise the connecting type is set from the name before
     * connecting, because onBleConnected compares against it. With connection TXJ_CONNECT_AUTO the
     * name is saved as last_bind_device; with TXJ_CONNECT_QUERY_BIND it is not.
     */
    private void connectType1(BluetoothDevice device, OnBleConnectListenner listenner) {
        if (TextUtils.isEmpty(device.getName())) {
            XJKLog.i(TAG, "准备连接设备1,无法连接:设备名为空");
            return;
        }
        XJKDeviceManager.getManager().setConnecting(XJKDevice.getDeviceTypeById(device.getName()));
        XJKLog.i(TAG, "准备连接设备1：" + device.getName());
        // The caller's listener is added before connectBleDevice so it receives this attempt's
        // callbacks.
        BLEConnector.getBleManager().addOnBleConnectListenner(listenner).connectBleDevice(device);
        mConnectDevice = device.getName();
        if (connectSpec != TXJ_CONNECT_QUERY_BIND) { //非连接查询
            SharedUtils.putString("last_bind_device", device.getName());
        }
    }

    /**
     * Static, so it holds the connection argument of the latest connect on any instance; route 2
     * reads it later, in its async result.
     */
    public static int connectSpec = -1;

    /**
     * Same waiting and release as the device overload. connectSpec is set before connectType2
     * because the async result tests it.
     */
    public void connect(String deviceAddress, OnBleConnectListenner listenner, int connection) {
        XJKDeviceManager.getManager().releaseCurrentDevice();
        synchronized (mSignal) {
            try {
                mSignal.wait(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mConnectParam = new ConnectParam();
            mConnectParam.address = deviceAddress;
            mConnectParam.listenner = listenner;
            mConnectParam.connectType = 2;
            connectSpec = connection;
            connectType2(deviceAddress, listenner);
        }
    }

    /**
     * Turns the MAC into a BluetoothDevice in the background, then connects in result. A name that
     * is empty on the resolved device aborts the attempt with a log line only. Also used as the
     * fallback of route 3 when the debug flag is set and the scan found nothing.
     */
    final void connectType2(String deviceAddress, OnBleConnectListenner listenner) {
        XJKLog.i(TAG, "准备连接设备2：" + deviceAddress);
        Context context = XJKApplication.getInstance().getContext();
        AsyncUtil.excute(new AsyncUtil.Excute<BluetoothDevice>() {

            @Override
            public BluetoothDevice doBack() {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                return bluetoothManager.getAdapter().getRemoteDevice(deviceAddress);
            }

            @Override
            public void result(BluetoothDevice info) {
                if (TextUtils.isEmpty(info.getName())) {
                    XJKLog.i(TAG, "准备连接设备2,无法连接:设备名为空");
                    return;
                }
                XJKDeviceManager.getManager().setConnecting(XJKDevice.getDeviceTypeById(info.getName()));
                BLEConnector.getBleManager().addOnBleConnectListenner(listenner).connectBleDevice(info);
                mConnectDevice = info.getName();
                if (connectSpec != TXJ_CONNECT_QUERY_BIND) { //非连接查询
                    SharedUtils.putString("last_bind_device", mConnectDevice);
                }
            }
        });
    }

    /**
     * Scan route: the id is matched against scan results instead of naming a known device. Same
     * release, wait and connectSpec ordering as the other overloads.
     */
    public void connect(Activity activity, String deviceId, OnBleConnectListenner listenner, int connection) {
        XJKDeviceManager.getManager().releaseCurrentDevice();
        synchronized (mSignal) {
            try {
                mSignal.wait(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectSpec = connection;
            mConnectParam = new ConnectParam();
            mConnectParam.activity = activity;
            mConnectParam.code = deviceId;
            mConnectParam.listenner = listenner;
            mConnectParam.connectType = 3;
            connectType3(activity, deviceId, listenner);

        }
    }

    /**
     * Sets the connecting type from the id up front, because onBleConnected and the not-found
     * check both read it. dicover is reset here so onFinishedBle can tell whether this scan
     * matched.
     */
    private void connectType3(Activity activity, String deviceId, OnBleConnectListenner listenner) {
        XJKLog.i(TAG, "准备连接设备3：" + deviceId);
        XJKDeviceManager.getManager().setConnecting(XJKDevice.getDeviceTypeById(deviceId));
        dicover = false;
        mBTDiscover.discover(1, new BTDiscover.Listener() {

            @Override
            public boolean onDiscover(BluetoothDevice device, short rssi, double distance) {
                // The first result that Utils.checkTxjDevice accepts stops the scan and is
                // connected; returning true reports the match to BTDiscover.
                if (Utils.checkTxjDevice(deviceId, device)) {
                    XJKLog.i(TAG, "发现设备:" + device.getName() + " " + device.getAddress());
                    dicover = true;
                    mConnectDevice = device.getName();
                    // Removing the listener and cancelling all discovery before connecting keeps
                    // later results from starting a second connection.
                    mBTDiscover.removeDiscoverListener(this);
                    mBTDiscover.cancelDiscoverAll();
                    BLEConnector.getBleManager().addOnBleConnectListenner(listenner).connectBleDevice(device);
                    if (connectSpec != TXJ_CONNECT_QUERY_BIND) { //非连接查询
                        SharedUtils.putString("last_bind_device", mConnectDevice);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onFinishedBt() {

            }

            // Called when the BLE scan ends, found or not. With the debug flag set, a miss falls
            // back to the MAC stored under the device id key and shows that address in a dialog.
            // Without it, a miss marks the device unlinked, clears mConnectParam and may show the
            // not-found dialog.
            @Override
            public void onFinishedBle() {
                XJKLog.i(TAG, "BLE连接3：发现设备结束");
                mBTDiscover.removeListenser(this);
                if (XJKApplication.debugTXJConnectWithoutDiscover) {
                    if (!dicover) {
                        String lastDeviceAddress = SharedUtils.getString(deviceId);
                        XJKLog.i(TAG, "蓝牙发现未发现贴心集，使用绑定时的mac连接");
                        ActivityController.getInstance().currentUseFulActivity((activity1) -> {
                            new CustomDialog(activity1)
                                    .setFirstButton(activity1.getString(R.string.i_know), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setContent("蓝牙发现未发现贴心集，使用绑定时的mac连接:" + lastDeviceAddress).show();

                        });
                        // An empty stored address stops the fallback after the dialog, and no
                        // connect is tried.
                        if (!TextUtils.isEmpty(lastDeviceAddress)) {
                            connectType2(lastDeviceAddress, listenner);
                        }
                    }
                } else {
                    if (!dicover) {
                        // Stores the unlinked status text and posts SetConnectingEvent so the UI
                        // leaves the connecting state.
                        SharedUtils.putString("device_connect_status", XJKApplication.getInstance().getBaseContext().getString(R.string.bt_unlink));
                        EventBus.getDefault().post(new SetConnectingEvent());
                    }
                    // mConnectParam is cleared and the dialog is considered only when this scan
                    // found no matching device.
                    if (!dicover) {
                        mConnectParam = null;
                    }
                    if (!dicover) {
                        ActivityController.getInstance().currentUseFulActivity((activity1) -> {
                            // The dialog appears only when no device is current, a TXJ type is
                            // still the connecting type, and the id differs from the device most
                            // recently unbound by unbindBle, so scanning for a device just unbound
                            // stays silent.
                            boolean showGuide = (XJKDeviceManager.getManager().getCurrentDevice() == null &&
                                    (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD
                                            || XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD))
                                    && !
                                    StringUtils.equals(deviceId, getController().unBindDevice);
                            if (showGuide) {
                                XJKLog.i("未搜索到设备", "BLEController onFinishedBT," + "topActivity:" + activity1 + " activity:" + activity);
                                // A finishing or destroyed activity gets no dialog.
                                if (activity1 != null && !activity1.isFinishing() && !activity1.isDestroyed()) {

                                    // An earlier not-found dialog is dismissed first so only one
                                    // is kept in mNotFindWatch; a dismiss failure is logged and
                                    // ignored.
                                    try {
                                        if (mNotFindWatch != null) {
                                            mNotFindWatch.dismiss();
                                            mNotFindWatch = null;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        XJKLog.i("未搜索到设备", "取消dialog发生异常:" + e.getLocalizedMessage());
                                    }


                                    // The check and the cast are both on the top activity. A
                                    // failed cast is only logged, and the dialog is still shown.
                                    if (activity1 instanceof MainActivity) {//主页面才会调用
                                        try {
                                            ((MainActivity) activity1).dismissLoading();
                                        } catch (ClassCastException e) {
                                            XJKLog.e(TAG, e.toString());
                                        }
                                    }

                                    // The dialog is attached to the current top activity, while
                                    // its text comes from the activity passed to connect.
                                    mNotFindWatch = new CustomDialog(activity1)
                                            .setContent(activity.getResources().getString(R.string.device_not_found_notice))
                                            .setFirstButton(activity.getString(R.string.i_know), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    mNotFindWatch.show();
                                }
                            }
                        });
                    }
                }
            }
        }, 3, true);
    }

    /**
     * Set false when each scan starts and true on a match; read by onFinishedBle.
     */
    boolean dicover = false;

    /**
     * With no id, the id saved after an earlier failed request is retried. The id is stored under
     * KEY_NET_UNBOUND_FAIL_SAVE_ID before the request, so a failure leaves it for that retry.
     * mConnectParam is cleared even when a request is already in flight and this call returns
     * early.
     */
    public void unbindBle(String deviceId, String newId) {
        mConnectParam = null;
        if (!TextUtils.isEmpty(deviceId)) {
            LocalModel.clearDeviceInfo(deviceId);
        } else {
            deviceId = SharedUtils.getString("KEY_NET_UNBOUND_FAIL_SAVE_ID");
        }

        if (!StringUtils.isEmpty(deviceId)) {
            if (isUnBounding) {
                return;
            }
            isUnBounding = true;
            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", deviceId);
            String finalDeviceId = deviceId;
            HttpEngine.api().deleteBoundWatch(deviceId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ResourceObserver<Result<String>>() {
                        @Override
                        public void onNext(Result<String> result) {
                            // Codes 10000, 10034 and 10035 all go on to the success steps below;
                            // every other code posts a failed UnBoundWatchStatusEvent and keeps
                            // the saved id.
                            switch (result.code) {
                                case 10000:
                                    XJKLog.i(TAG, "贴心集解绑成功");
                                    break;
                                case 10034:
                                case 10035:
                                    break;
                                default:
                                    EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                                    isUnBounding = false;
                                    return;
                            }
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);

                            LocalModel.clearDeviceInfo(finalDeviceId);
                            // newId becomes last_bind_device; when it is empty, the removed id is
                            // also kept as last_unbind_device.
                            SharedUtils.putString("last_bind_device", newId);
                            SharedUtils.putBoolean("txj_has_new_version", false);
                            if (TextUtils.isEmpty(newId)) {
                                SharedUtils.putString("last_unbind_device", finalDeviceId);
                            }
                            EventBus.getDefault().post(new UnBoundWatchStatusEvent(true));
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                            // connectType3 reads this to keep the not-found dialog away for the
                            // device just unbound.
                            unBindDevice = finalDeviceId;
                            isUnBounding = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            EventBus.getDefault().post(new UnBoundWatchStatusEvent(false));
                            isUnBounding = false;
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public String unBindDevice;

    /**
     * Drops the current link and the recorded request.
     */
    public void releaseBeforeConnect() {
        BLEConnector.getBleManager().release();
        mConnectParam = null;
    }

    //------------------------------- 事件回调 start ---------------------------------

    public void removeOnBleConnectListenner(OnBleConnectListenner l) {
        BLEConnector.getBleManager().removeOnBleConnectListenner(l);
    }

    public static void setEcg(boolean isEcg) {
        mIsEcg = isEcg;
    }

    public static boolean getEcg() {
        return mIsEcg;
    }

    /**
     * Runs the task on the single command thread after earlier queued work; null is ignored.
     */
    public void ordered(Runnable runnable) {
        if (runnable != null) {
            commandThreadPool.excute(runnable);
        }
    }

    /**
     * The send runs on the command thread, and the result is posted to the main thread only when a
     * listener was given.
     */
    public void sendCommandOrdered(byte[] bytes, final OnSendListener listener) {
        commandThreadPool.excute(() -> {
            boolean result = sendCommand(bytes);
            if (listener != null) {
                mHandler.post(() -> listener.onSendResult(result));
            }
        });
    }

    /**
     * Goes through the current protocol handler and returns false while none has been chosen; hex
     * logging only in debug builds.
     */
    public boolean sendCommand(byte[] value) {
        boolean result = false;
        if (XJKApplication.debug) {
            XJKLog.i(TAG, "sendCommand:" + ArrayUtils.toHexString(value));
        }
        if (bleControllerData != null) {
            result = bleControllerData.sendCommand(value);
        }
        return result;
    }

    /**
     * Writes raw bytes straight to the BLE manager, skipping the protocol handler and the command
     * queue.
     */
    public boolean sendCommandDirect(byte[] value) {
        return BLEConnector.getBleManager().writeCommand(value);
    }

    /**
     * Implemented by TxjData and Txj3Data. parseResult runs on the decoder thread; sendCommand
     * backs BLEController.sendCommand.
     */
    public interface BLEControllerData {

        void parseResult(byte[] value);

        boolean sendCommand(byte[] value);

        void setUserInfo(DeviceInfo info);
    }

    public void removeOnEcgListener(OnEcgListener l) {
        synchronized (mOnEcgListenerList) {
            mOnEcgListenerList.remove(l);
        }
    }

    /**
     * Each add method skips a listener already present, so a listener is called once per event.
     */
    public void addOnEcgListener(OnEcgListener l) {
        synchronized (mOnEcgListenerList) {
            if (!mOnEcgListenerList.contains(l)) {
                mOnEcgListenerList.add(l);
            }
        }
    }

    /**
     * Each dispatch loop holds this list's lock until every callback returns, so add and remove
     * from other threads wait that long.
     */
    private final List<OnEcgListener> mOnEcgListenerList = new ArrayList<OnEcgListener>();

    /**
     * Listener size is read once before the loop.
     */
    protected final void onEcgLost() {
        XJKLog.e(TAG, "onEcgLost()");
        synchronized (mOnEcgListenerList) {
            XJKLog.e(TAG, "onEcgLost() start");
            final int size = mOnEcgListenerList.size();
            XJKLog.e(TAG, "onEcgLost() start size " + size);
            for (int i = 0; i < size; i++) {
                XJKLog.e(TAG, "onEcgLost() start " + i);
                mOnEcgListenerList.get(i).onLost();
            }
        }
    }

    public final void onEcgData(final ECGBean ecg, boolean isConnectSuccessfully, boolean isOta) {
        synchronized (mOnEcgListenerList) {
            final int size = mOnEcgListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnEcgListenerList.get(i).onEcgData(ecg, isConnectSuccessfully, isOta);
            }
        }
    }

    public void removeOnErrorListener(OnErrorListener l) {
        synchronized (mOnErrorListenerList) {
            mOnErrorListenerList.remove(l);
        }
    }

    public void addOnErrorListener(OnErrorListener l) {
        synchronized (mOnErrorListenerList) {
            if (!mOnErrorListenerList.contains(l)) {
                mOnErrorListenerList.add(l);
            }
        }
    }

    private final List<OnErrorListener> mOnErrorListenerList = new ArrayList<OnErrorListener>();

    /**
     * Logs every error, then passes it to each error listener in registration order.
     */
    public final void onError(int code, String message) {
        XJKLog.e(TAG, "onError(int " + code + ", String " + message + ")");
        synchronized (mOnErrorListenerList) {
            final int size = mOnErrorListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnErrorListenerList.get(i).onError(code, message);
            }
        }
    }

    public void removeOnBleInfoListener(OnBleInfoListener l) {
        synchronized (mOnBleInfoListenerList) {
            mOnBleInfoListenerList.remove(l);
        }
    }

    public void addOnBleInfoListener(OnBleInfoListener l) {
        synchronized (mOnBleInfoListenerList) {
            if (!mOnBleInfoListenerList.contains(l)) {
                mOnBleInfoListenerList.add(l);
            }
        }
    }

    private final List<OnBleInfoListener> mOnBleInfoListenerList = new ArrayList<OnBleInfoListener>();

    public void removeOnEventDirListener(OnEventDirListener l) {
        synchronized (mOnEventDirListenerList) {
            mOnEventDirListenerList.remove(l);
        }
    }

    public void addOnEventDirListener(OnEventDirListener l) {
        synchronized (mOnEventDirListenerList) {
            if (!mOnEventDirListenerList.contains(l)) {
                mOnEventDirListenerList.add(l);
            }
        }
    }

    private final List<OnEventDirListener> mOnEventDirListenerList = new ArrayList<OnEventDirListener>();

    public final void onEventDir(EventDirBean eventDirBean) {
        XJKLog.e(TAG, "onEventDir(EventDirBean " + (eventDirBean != null ? eventDirBean.toString() : null) + ")");
        synchronized (mOnEventDirListenerList) {
            final int size = mOnEventDirListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnEventDirListenerList.get(i).onEventDir(eventDirBean);
            }
        }
    }

    /**
     * Picks the listener list by event code: WHATE_MENU goes to event-dir listeners,
     * WHATE_DOWNLOAD_ECG_DATA to mrecord listeners, and WHATE_REVERT to info listeners. For
     * example, event 100 calls onTimeOut(requestId, message) on each mrecord listener. Other codes
     * are only logged.
     */
    public final void onTimeOut(int event, int requestId, String message) {
        XJKLog.e(TAG, "onTimeOut(int " + event + ", int " + requestId + ", String " + message + ")");
        switch (event) {
            case WHATE_MENU:
            {
                synchronized (mOnEventDirListenerList) {
                    final int size = mOnEventDirListenerList.size();
                    for (int i = 0; i < size; i++) {
                        mOnEventDirListenerList.get(i).onTimeOut(requestId, message);
                    }
                }
            }
            break;
            case WHATE_DOWNLOAD_ECG_DATA:
            {
                synchronized (mOnMrecordListenerList) {
                    final int size = mOnMrecordListenerList.size();
                    for (int i = 0; i < size; i++) {
                        mOnMrecordListenerList.get(i).onTimeOut(requestId, message);
                    }
                }
            }
            break;

            case WHATE_REVERT:
            {
                synchronized (mOnBleInfoListenerList) {
                    final int size = mOnBleInfoListenerList.size();
                    for (int i = 0; i < size; i++) {
                        mOnBleInfoListenerList.get(i).onTimeOut(requestId, message);
                    }
                }
            }
            break;
        }
    }

    public static final int WHATE_DOWNLOAD_ECG_DATA = 100;
    public static final int WHATE_MENU = 101;
    public static final int WHATE_REVERT = 102;

    public void removeOnMrecordListener(OnMrecordListener l) {
        synchronized (mOnMrecordListenerList) {
            mOnMrecordListenerList.remove(l);
        }
    }

    public void addOnMrecordListener(OnMrecordListener l) {
        synchronized (mOnMrecordListenerList) {
            if (!mOnMrecordListenerList.contains(l)) {
                mOnMrecordListenerList.add(l);
            }
        }
    }

    private final List<OnMrecordListener> mOnMrecordListenerList = new ArrayList<OnMrecordListener>();

    /**
     * Passes download progress to every mrecord listener together with the request id it belongs
     * to.
     */
    public final void onMrecorProgress(int totalCount, int allTxjSize, int requestId) {
        synchronized (mOnMrecordListenerList) {
            final int size = mOnMrecordListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnMrecordListenerList.get(i).onProgress(totalCount, allTxjSize, requestId);
            }
        }
    }

    public final void onMrecor(MrecordBean mrecordBean) {
        synchronized (mOnMrecordListenerList) {
            final int size = mOnMrecordListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnMrecordListenerList.get(i).onMrecor(mrecordBean);
            }
        }
    }

    /**
     * The argument must be non-null, because toString is called for the log before dispatch; the
     * same holds for onTxj3InfoBean.
     */
    public final void onSystemInfoBean(SystemInfoBean systemInfoBean) {
        XJKLog.e(TAG, systemInfoBean.toString());
        synchronized (mOnBleInfoListenerList) {
            final int size = mOnBleInfoListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnBleInfoListenerList.get(i).onSystemInfoBean(systemInfoBean);
            }
        }
    }

    public final void onTxj3InfoBean(Txj3InfoBean txj3InfoBean) {
        XJKLog.e(TAG, txj3InfoBean.toString());
        synchronized (mOnBleInfoListenerList) {
            final int size = mOnBleInfoListenerList.size();
            for (int i = 0; i < size; i++) {
                mOnBleInfoListenerList.get(i).onTxj3InfoBean(txj3InfoBean);
            }
        }
    }

    /**
     * Name stored by setLastDevice, not the connected device's name.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    //多设备连接
    private BLEControllerData bleControllerData;
    final BTDiscover mBTDiscover = BTDiscover.getBtDiscover();
    /**
     * onBleConnected fills its deviceType and watchInfoPacket; a disconnect with state 0 clears
     * the packet.
     */
    public XJKDevice mBleDevice = new XJKDevice(3);
    /**
     * Looper of the HandlerThread created in the constructor; every received chunk is processed
     * here.
     */
    private final Handler mDecorderHandler;

    protected String mDeviceMac;
    protected String mDeviceName;
    protected String mDeviceKey;

    /**
     * Snapshot of the latest connect request, numbered as in connectType.
     */
    class ConnectParam {
        int connectType = -1;
        BluetoothDevice device;//1
        String address;//2
        Activity activity;//3
        String code;//3
        OnBleConnectListenner listenner;
    }

    /**
     * Cleared by releaseBeforeConnect, unbindBle and a scan that finds no match.
     */
    ConnectParam mConnectParam;

    /**
     * Releases only the BLE manager; the decoder thread, listeners and the instance stay.
     */
    public void destory() {
        BLEConnector.getBleManager().release();
    }

    /**
     * Static, so at most one not-found dialog is referenced across the app.
     */
    static CustomDialog mNotFindWatch;

    /**
     * Saves the last device in fields and preferences. A non-null key is also turned into bytes
     * with the platform default charset and set as TxjSendCommand.Key; a null key leaves that
     * value unchanged but is still stored.
     */
    public void setLastDevice(String address, String name, String key) {
        mDeviceMac = address;
        mDeviceName = name;
        mDeviceKey = key;
        if (mDeviceKey != null) {
            TxjSendCommand.Key = mDeviceKey.getBytes();
        }
        SharedUtils.putString("device_mac", address);
        SharedUtils.putString("device_name", name);
        SharedUtils.putString("device_key", key);
    }

    /**
     * Receives raw bytes in update mode in place of the protocol handler; duplicates are skipped
     * on add.
     */
    private final List<DataChangeLisener> dataChangeLiseners = new ArrayList<>();

    public void addDataChangeLisener(DataChangeLisener lisener) {
        synchronized (dataChangeLiseners) {
            if (!dataChangeLiseners.contains(lisener)) {
                dataChangeLiseners.add(lisener);
            }
        }
    }

    public void removeUpdateDataChangeLisener(DataChangeLisener lisener) {
        synchronized (dataChangeLiseners) {
            dataChangeLiseners.remove(lisener);
        }
    }


    /**
     * Runs on the decoder thread and holds the list lock while every listener handles the chunk.
     */
    private void onUpdateDataChange(byte[] value) {
        synchronized (dataChangeLiseners) {
            for (DataChangeLisener lisener : dataChangeLiseners) {
                lisener.onDataChange(value);
            }
        }
    }

    public interface BLEDataReceiveListener {
        void onBleDataReceive(byte[] bytes);
    }

    /**
     * Holder class for the lazily created single instance returned by getController.
     */
    private static class Create {
        private final static BLEController CONTROLLER = new BLEController();
    }
}
