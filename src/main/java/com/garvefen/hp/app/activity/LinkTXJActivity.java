/*
 * Binds a TXJ device taken from the launch intent in four stages: a Bluetooth scan for the
 * matching device, a server bind request, a BLE connection, and writing the user data onto the
 * device. startBind arms a 90 s timeout, and discoverDevice, bind and connect each hand off to the
 * next stage through callbacks. onBleConnected and onSystemInfoBean then branch on
 * currentConnectSpec. In query mode the device's state is checked before binding again with upload
 * set; in bind mode user info is written and the screen closes with RESULT_OK. Every failure path
 * goes through connectFailed to release BLE and undo the binding, and onDestroy uploads connection
 * stats and restores the last bound device id when needed.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.baseutils.androidtools.uother.PhoneInfo;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.app.user.TxjUserGuideActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.OnErrorListener;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.DeviceInfoEntity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.DeviceUtils;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BindAndSetSuccessEvent;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.TXJFileTransimit;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.CustomDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 链接TXJ
 */
public class LinkTXJActivity extends BaseActivity implements OnBleInfoListener, OnBleConnectListenner {

    /**
     * Timeout in milliseconds, so 90000 is 90 s. resetTimeOut arms it and cancelTimeOut disarms it
     * after a successful bind connection, after the not-found dialog is confirmed, and in
     * onDestroy.
     */
    private final int LINK_TXJ_TIMEOUT_TIME = 90000;
    /**
     * 需要权限
     */
    private final String[] NEED_PERMISSIONS =
            new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Both arrays are keyed 0 to 5 in initView, one key per bind step; changeStateDisplay indexes
     * them by state.
     */
    SparseArray<ImageView> rightImageArray = new SparseArray<>();
    SparseArray<ProgressBar> progressArray = new SparseArray<>();
    @Find
    ProgressBar progress;
    /**
     * Snapshot of "last_bind_device" taken in onCreate before binding, so bindFailedSet can write
     * it back.
     */
    private String mLastBindDeviceId;
    private final Handler mHandler = new Handler();
    /**
     * Reset to 0 in startBind; discoverDevice passes whether it equals zero as the last argument
     * of discover.
     */
    private int mRetrySum = 0;
    /*蓝牙设备名称*/
    String mDeviceName;
    /*设备地址*/
    String mAddress;
    /**
     * Local device of the same type found in startBind, or null; connectFailed and
     * checkAndRemoveSameDevice use it to decide which binding to undo.
     */
    private DeviceInfo mLatestSameBindDeviceInfo;
    /**
     * Device number from the intent, set in startBind; it stays empty until then.
     */
    private String mBindDeviceNumber = "";
    /**
     * Connection stats record created in each connect call and uploaded, then cleared, by
     * saveLinkInfo from onDestroy.
     */
    private DeviceInfoEntity deviceInfoEntity;
    /**
     * Mode of the last connect call, or -1 before any. The BLE callbacks branch on it, so connect
     * sets it before BLEController.connect starts.
     */
    private int currentConnectSpec = -1;
    /**
     * Server bind info; setTxjUserInfo reads phone, name and reset flag from it, and null means
     * defaults.
     */
    BTInfo mTxjInfo;
    /**
     * Logged by bind and passed to BTDiscover.discover.
     */
    private final int bindType = 3;
    BTDiscover mBtDiscover;
    /**
     * Runs only if not cancelled within LINK_TXJ_TIMEOUT_TIME: it undoes the partial binding with
     * reason 2 and closes the screen.
     */
    private final Runnable mLinkTimeoutRunnable = () -> {
        toast(getString(R.string.txj_bind_timeout));
        connectFailed(2);
        finish();
    };

    /**
     * 当前绑定状态
     */
    private int mCurrentStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and cleared in onStop, not in onDestroy.
        XJKDeviceManager.getManager().mIsBinding = true;
        keepScreenOn();
        setContentView(R.layout.link_txj_layout);
        EventBus.getDefault().register(this);
        title().setTitle(R.string.link_txj);
        mBtDiscover = BTDiscover.getBtDiscover();
        // Stops any discovery already running before this screen starts its own scan.
        mBtDiscover.cancelDiscoverAll();
        // Read before any binding changes it, for bindFailedSet to restore.
        mLastBindDeviceId = SharedUtils.getString("last_bind_device");
        initView();
        setPermissions(NEED_PERMISSIONS, getString(R.string.permission_notice_location));
        // initData goes through runWithPermissions with the location permissions set on the line
        // above.
        runWithPermissions(this::initData);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XJKDeviceManager.getManager().mIsBinding = false;
    }

    private void initView() {
        ViewUtil.find(this);
        rightImageArray.put(0, findViewById(R.id.img_btlink));
        rightImageArray.put(1, findViewById(R.id.img_btsure));
        rightImageArray.put(2, findViewById(R.id.img_btdataagree));
        rightImageArray.put(3, findViewById(R.id.img_serverdata));
        rightImageArray.put(4, findViewById(R.id.img_watchdata));
        rightImageArray.put(5, findViewById(R.id.img_btsuccess));
        progressArray.put(0, findViewById(R.id.prog_btlink));
        progressArray.put(1, findViewById(R.id.prog_btsure));
        progressArray.put(2, findViewById(R.id.prog_btdataagree));
        progressArray.put(3, findViewById(R.id.prog_serverdata));
        progressArray.put(4, findViewById(R.id.pro_watchdata));
        progressArray.put(5, findViewById(R.id.prog_btsuccess));
    }

    private void initData() {
        // Both listeners are removed in onDestroy; the connect listener is passed per call in
        // connect.
        BLEController.getController().addOnBleInfoListener(LinkTXJActivity.this);
        BLEController.getController().addOnErrorListener(mOnErrorListener);
        // "key_data" carries the device number. Binding continues only for the TXJ_RXD type; an
        // empty value or another type shows a dialog that closes the screen.
        String intentDeviceName = getIntent().getStringExtra("key_data");
        XJKLog.i(TAG, "scan result " + intentDeviceName);
        if (!TextUtils.isEmpty(intentDeviceName)) {
            int deviceType = XJKDevice.getDeviceTypeById(intentDeviceName);
            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                // 准备蓝牙连接
                startBind(intentDeviceName);
            } else {
                showToastDialog(getString(R.string.bind_not_txj), (dialog, which) -> finish());
            }
        } else {
            showToastDialog(getString(R.string.device_no_cannot_be_null), (dialog, which) -> finish());
        }
    }

    private void resetTimeOut() {
        // Removing before posting keeps a single pending timeout, so a repeat call restarts the 90
        // s window rather than adding a second one.
        mHandler.removeCallbacks(mLinkTimeoutRunnable);
        mHandler.postDelayed(mLinkTimeoutRunnable, LINK_TXJ_TIMEOUT_TIME);
    }

    final void cancelTimeOut() {
        mHandler.removeCallbacks(mLinkTimeoutRunnable);
    }

    /**
     * Reason codes used by callers: 1 BLE connect failed, 2 Bluetooth off or timeout, 3 server
     * bind failed, 4 network IOException. BLE is released before any unbind.
     */
    final void connectFailed(int reason) {
        XJKLog.i(TAG, "连接失败，取消连接：" + reason);
        BLEConnector.getBleManager().release();
        // With no earlier same-type device the new number is unbound with an empty second
        // argument. Otherwise unbindBle gets the earlier number, and only when the new number is
        // valid and differs from it.
        if (mLatestSameBindDeviceInfo == null) {
            BLEController.getController().unbindBle(mBindDeviceNumber, "");
        } else {
            // 连接失败，需要重新绑定上一个设备
            if (!DeviceInfo.isValueInvalid(mBindDeviceNumber) && !mLatestSameBindDeviceInfo.number.equals(mBindDeviceNumber))
                BLEController.getController().unbindBle(mBindDeviceNumber, mLatestSameBindDeviceInfo.number);
        }
    }

    @Override
    protected void onDestroy() {
        BLEController.getController().removeOnBleConnectListenner(this);
        BLEController.getController().removeOnBleInfoListener(this);
        BLEController.getController().removeOnErrorListener(mOnErrorListener);
        XJKLog.i(TAG, deviceInfoEntity == null ? "deviceInfoEntity = null" : deviceInfoEntity.toString());
        // Stats exist only if connect ran at least once.
        if (deviceInfoEntity != null) {
            saveLinkInfo();
        }
        cancelTimeOut();
        mBtDiscover.removeDiscoverListener();
        EventBus.getDefault().unregister(this);
        // Runs on every exit, success or failure; it writes only when the stored id has no local
        // record.
        bindFailedSet();
        super.onDestroy();
    }

    private void checkAndRemoveSameDevice() {
        // True only when an earlier same-type device exists and its number differs from a valid
        // new number. The earlier device is then unbound in favour of the new one, and this runs
        // from onBleConnected in bind mode.
        boolean equalsDevice = mLatestSameBindDeviceInfo != null
                && !DeviceInfo.isValueInvalid(mBindDeviceNumber)
                && !mLatestSameBindDeviceInfo.number.equals(mBindDeviceNumber);
        if (equalsDevice) {// 如果之前有绑定过同一种设备
            int oldDeviceType = XJKDevice.getDeviceTypeById(mLatestSameBindDeviceInfo.number);
            // TXJ and TXJ3 types are unbound through BLEController. Any other type goes through
            // BTController.unForceBind, and its pending watch upgrade is reset.
            if (oldDeviceType != XJKDevice.XJK_DEVICE_TXJ_RXD && oldDeviceType != XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                BTController.getInstance().unForceBind(mLatestSameBindDeviceInfo.number, 0, mBindDeviceNumber);
                // 取消之前手表APK的升级
                WatchUpgradeManager.getInstance().forceResetUpdate();
            } else {
                BLEController.getController().unbindBle(mLatestSameBindDeviceInfo.number, mBindDeviceNumber);
            }
        }
    }

    public void saveLinkInfo() {
        if (deviceInfoEntity != null) {
            // phoneBrand is formatted as "brand|model|version". totalTime gets the current epoch
            // millis, while startTime1 was set in connect.
            deviceInfoEntity.phoneBrand = PhoneInfo.getDeviceBrand() + "|" + PhoneInfo.getSystemModel() + "|" + PhoneInfo.getSystemVersion();
            deviceInfoEntity.totalTime = System.currentTimeMillis();
            DataBaseHelper.getInstance().insert(deviceInfoEntity);
            // 后台统计
            Map<String, String> params = new HashMap<>(16);
            try {
                JSONObject param = new JSONObject(JsonUtils.toJson(deviceInfoEntity));
                Iterator<String> keysIterator = param.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    params.put(key, param.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the io scheduler and reports on the main thread; the result is only logged
            // and does not affect binding.
            HttpEngine.api().btLinkStatusGather(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResourceObserver<Result<String>>() {

                        @Override
                        public void onNext(Result<String> result) {
                            if (result.isSuccess()) {
                                XJKLog.i(TAG, "上传蓝牙连接信息成功");
                            } else {
                                XJKLog.i(TAG, "上传蓝牙连接信息失败");
                            }
                        }


                        @Override
                        public void onError(Throwable e) {
                            XJKLog.e(TAG, e.toString());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
            // Cleared so a later call on this public method does not insert or upload the same
            // record twice.
            deviceInfoEntity = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedWatchInfo(WatchInfoPacket event) {
        XJKLog.i(TAG, "收到手表信息" + JsonUtils.toJson(event));
        // A watch info packet moves the display to the last step, 5, which gives progress 100.
        changeStateDisplay(5);
    }

    public void changeStateDisplay(int state) {
        // The display never moves back. With mCurrentStatus 4, a call with 3 returns unchanged;
        // while it is 0, any state is accepted, and an equal state is applied again.
        if (mCurrentStatus != 0 && mCurrentStatus > state) {
            return;
        }
        mCurrentStatus = state;
        // Progress is state times 20, so state 3 gives 60.
        progress.setProgress(state * 20);
        for (int i = 0; i < rightImageArray.size(); i++) {
            // For state 3, check images 0 to 2 are shown and 3 to 5 are hidden.
            if (i < state) {
                rightImageArray.get(i).setVisibility(View.VISIBLE);
            } else {
                rightImageArray.get(i).setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < progressArray.size(); i++) {
            progressArray.get(i).setVisibility(View.GONE);
        }
        // After all spinners are hidden, only the one at the current state is shown.
        progressArray.get(state).setVisibility(View.VISIBLE);
    }

    private void bindFailedSet() {
        String lastDeviceId = SharedUtils.getString("last_bind_device");
        // Restores the pre-bind id only when a non-empty stored id names a device that LocalModel
        // has no record of.
        if (!TextUtils.isEmpty(lastDeviceId) && LocalModel.getDeviceInfo(lastDeviceId) == null) {
            SharedUtils.putString("last_bind_device", mLastBindDeviceId);
        }
    }

    public void startBind(String deviceName) {
        mBindDeviceNumber = deviceName;
        // Kept for connectFailed and checkAndRemoveSameDevice.
        mLatestSameBindDeviceInfo = LocalModel.checkExistSameTypeDevice(deviceName); // 查找本地是否有同类型的设备
        // Releases any current device before connecting to the new one.
        if (XJKDeviceManager.getManager().getCurrentDevice() != null) {
            XJKDeviceManager.getManager().releaseCurrentDevice();
        }

        mRetrySum = 0;
        runWithPermissions(() -> findAndBindTxj(deviceName));
        // One timeout covers scan, server bind and BLE connect together.
        resetTimeOut();
    }

    private void findAndBindTxj(String deviceName) {
        // A found device moves the display to step 3 and starts the server bind with upload false;
        // upload true is used only after the query path.
        discoverDevice(deviceName, () -> {
            changeStateDisplay(3);
            bind(deviceName, false);
        });
    }

    private void discoverDevice(String deviceName, Runnable afterConnect) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the bind is undone with reason 2 and a dialog closes the screen.
        if (!bluetoothAdapter.isEnabled()) {// 如果蓝牙没有打开
            XJKLog.i(TAG, "蓝牙未打开");
            connectFailed(2);
            showToastDialog(getString(R.string.bt_close), (dialog, which) -> finish());
            return;
        }
        XJKDeviceManager.getManager().setConnecting(XJKDevice.XJK_DEVICE_TXJ_RXD);
        mBtDiscover.discover(1, new BTDiscover.Listener() {
            @Override
            public boolean onDiscover(BluetoothDevice device, final short rssi, double alt) {
                Log.i(TAG, "发现设备:" + device.getName() + " " + device.getAddress());
                // The first device that passes checkTxjDevice ends the scan. Removing the listener
                // before cancelling keeps later results from being handled, and returning true
                // reports the match to BTDiscover.
                if (Utils.checkTxjDevice(deviceName, device)) {
                    mBtDiscover.removeDiscoverListener(this);
                    mBtDiscover.cancelDiscoverAll();
                    mDeviceName = device.getName();
                    mAddress = device.getAddress();
                    // The scanned address is stored under the device number as the key.
                    SharedUtils.putString(deviceName, mAddress);
                    if (afterConnect != null) {
                        afterConnect.run();
                    }
                    return true;
                }
                Log.i(TAG, "不是要连接的设备：" + device.getName() + "   " + device.getAddress());
                return false;
            }

            @Override
            public void onFinishedBt() {
                XJKLog.i("未搜索到设备", "LinkTXJActivity onFinishedBT");
            }

            @Override
            public void onFinishedBle() {
                XJKLog.i(TAG, "贴心集：发现设备结束");
                // Avoids showing a dialog on a screen that is closing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // An empty mAddress means no match during the scan. Confirming the dialog stops
                // the timeout, opens the user guide with video type 7, and closes this screen.
                if (TextUtils.isEmpty(mAddress)) {
                    XJKLog.i("未搜索到设备", "LinkTXJActivity onFinishedBLE");
                    new CustomDialog(LinkTXJActivity.this).setContent(getResources().getString(R.string.device_not_found_notice))
                            .setFirstButton(getResources().getString(R.string.i_know), (dialog, i) -> {
                                cancelTimeOut();
                                dialog.dismiss();
                                Intent intent = new Intent(LinkTXJActivity.this, TxjUserGuideActivity.class);
                                intent.putExtra("ext_videos_type", 7);
                                startActivity(intent);
                                finish();
                            }).show();
                }
            }
        }, bindType, mRetrySum == 0);
    }

    private void bind(String deviceName, boolean upload) {
        XJKLog.i(TAG, "bind:" + deviceName + ",type:" + bindType);
        DeviceUtils.bind(deviceName, upload, this, applyDestroyEvent(), new DeviceUtils.OnResult() {
            @Override
            public void onSuccess(BindWatchBean requestBean, Result<String> result) {
                XJKLog.i(TAG, "获取绑定信息成功:" + result.result);
                // If parsing yields null, nothing is saved locally; the flow still connects, and
                // mTxjInfo becomes null, so setTxjUserInfo uses its defaults.
                BTInfo device = JsonUtils.fromJson(result.result, BTInfo.class);
                if (device != null) {
                    device.userId = SharedUtils.getString("key_user_id");
                    LocalModel.putDeviceInfo(device);
                    XJKLog.i(TAG, "保存蓝牙信息成功");
                    SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                }
                // 进行绑定动作
                changeStateDisplay(4);
                LocalModel.syncAllBoundWatches();
                connect(BLEController.TXJ_CONNECT_BIND);
                // setTxjUserInfo reads this once onBleConnected reports a bind-mode connection.
                mTxjInfo = device;
            }

            @Override
            public void onFail(BindWatchBean requestBean, Result<String> result) {
                if (result != null) {
                    XJKLog.i(TAG, "绑定失败:" + result.code + "," + result.reason);
                }
                // Code 20216 switches to query mode: it connects first and asks the device for its
                // state, and onSystemInfoBean then calls bind again with upload true.
                if (result.code == 20216) {
                    connect(BLEController.TXJ_CONNECT_QUERY_BIND);
                    return;
                }
                // Outside manufacturer and production mode, any other failure is final with reason
                // 3. In those modes, a reason equal to the fixed text below builds a local BTInfo
                // from the request with id "0" and type 0, then continues to the BLE bind.
                if (!Config.isManufacturer() && !DebugController.beProducMode) {
                    connectFailed(3);
                    showToastDialog(result.reason, (dialog, which) -> finish());
                } else {
                    if ("不存在该设备".equals(result.reason)) {
                        BTInfo device = new BTInfo();
                        device.id = String.valueOf(0);
                        device.model = requestBean.model;
                        device.name = requestBean.name;
                        device.number = requestBean.number;
                        device.type = 0;
                        device.version = requestBean.version;
                        device.userId = SharedUtils.getString("key_user_id");
                        LocalModel.putDeviceInfo(device);
                        SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                        changeStateDisplay(4);
                        connect(BLEController.TXJ_CONNECT_BIND);
                        mTxjInfo = device;
                    } else {
                        connectFailed(3);
                        showToastDialog(result.reason, (dialog, which) -> finish());
                    }
                }
                if (result != null) {
                    XJKLog.i(TAG, "绑定失败:" + result.reason);
                }
            }

            @Override
            public void onError(BindWatchBean requestBean, Throwable e) {
                // An IOException gives reason 4 with the network message; anything else gives
                // reason 3.
                if (e instanceof IOException) {
                    connectFailed(4);
                    showToastDialog(getString(R.string.wlan_error), (dialog, which) -> finish());
                } else {
                    connectFailed(3);
                    showToastDialog(getString(R.string.sync_data_failed), (dialog, which) -> finish());
                }
                XJKLog.i(TAG, "绑定贴心集异常:" + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Each call creates a new stats record and replaces the previous one.
     */
    final void connect(int connectSpec) {
        // Set before the Bluetooth check so the callbacks can tell query mode from bind mode.
        currentConnectSpec = connectSpec;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {// 如果蓝牙没有打开
            XJKLog.i(TAG, "蓝牙未打开");
            connectFailed(2);
            showToastDialog(getString(R.string.bt_close), (dialog, which) -> finish());
            return;
        }
        deviceInfoEntity = new DeviceInfoEntity();
        deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
        deviceInfoEntity.deviceName = mDeviceName;
        deviceInfoEntity.startTime1 = System.currentTimeMillis();
        // The result comes back through onBleConnected, onConnectFail or onSystemInfoBean, since
        // this activity is the listener.
        BLEController.getController().connect(mAddress, this, connectSpec);
    }

    private void setTxjUserInfo() {
        // Without server info, the defaults are reset flag 1, initType 0, and no phone or name;
        // with mTxjInfo, the values come from it and initType becomes 1.
        String number = null;
        String name = null;
        int reset = 1;
        int initType = 0;
        if (mTxjInfo != null) {
            number = mTxjInfo.getUsePhone();
            name = mTxjInfo.getUseName();
            reset = mTxjInfo.getResetFlag();
            initType = 1;
        }
        // Connection is checked before the reset flag and again before user info; either failure
        // toasts, hides loading and stops.
        if (!BLEController.isConnected()) {
            toast("设备未连接，无法复位");
            dismissLoading();
            return;
        }
        final int resetFlag = reset;
        // Commands are queued in order: reset flag, phone, name. Phone and name are skipped when
        // DeviceInfo.isValueInvalid rejects them, and a failed command only toasts without
        // stopping the bind flow.
        BLEController.getController().sendCommandOrdered(TxjSendCommand.commandResetFlag(resetFlag), isSuccess -> {
            if (!isSuccess) {
                toast("设置复位标记失败");
                dismissLoading();
            } else {
                XJKLog.i(TAG, "BLE 设置复位标记 ok,resetFlag:" + resetFlag);
            }
        });
        if (!BLEController.isConnected()) {
            toast("设备未连接，无法设置用户信息");
            dismissLoading();
            return;
        }
        if (!DeviceInfo.isValueInvalid(number)) {
            BLEController.getController().sendCommandOrdered(TxjSendCommand.commandPhone(number, initType), isSuccess -> {
                if (!isSuccess) {
                    toast("设置手机号失败");
                    dismissLoading();
                } else {
                    XJKLog.i(TAG, "BLE 设置手机号 ok");
                }
            });
        } else {
            XJKLog.i(TAG, "贴心集电话号码为空，不进行设置:" + mBindDeviceNumber);
        }
        if (!DeviceInfo.isValueInvalid(name)) {
            BLEController.getController().sendCommandOrdered(TxjSendCommand.commandName(name, initType), isSuccess -> {
                if (!isSuccess) {
                    toast("设置姓名失败");
                    dismissLoading();
                } else {
                    XJKLog.i(TAG, "BLE 设置姓名 ok");
                }
            });
        } else {
            XJKLog.i(TAG, "贴心集姓名为空，不进行设置:" + mBindDeviceNumber);
        }
    }

    @Override
    public void onBleConnected() {
        XJKLog.i(TAG, "BLE 连接成功: mBindDeviceNumber:" + mBindDeviceNumber + " mDeviceName:" + mDeviceName + " mLastBindDeviceId:" + mLastBindDeviceId
                + " mLatestSameBindDeviceInfo:" + (mLatestSameBindDeviceInfo == null ? "null" : mLatestSameBindDeviceInfo.number));
        // Both branches touch views, dialogs or the handler, so they are posted to the UI thread.
        runOnUiThread(() -> {
            // Query mode only asks for device info; the reply is handled in onSystemInfoBean.
            if (currentConnectSpec == BLEController.TXJ_CONNECT_QUERY_BIND) {
                // 绑定前获取贴心集状态，防止重复绑定
                BLEController.getController().sendCommandOrdered(TxjSendCommand.commandGetInformation(),
                        isSuccess -> {
                            if (!isSuccess) {
                                XJKLog.i(TAG, "获取贴心集状态失败");
                            }
                        });

            } else {
                // Bind mode writes user data, posts the success events and stops the timeout.
                // checkAndRemoveSameDevice runs at once, while RESULT_OK and finish follow after
                // 2000 ms.
                changeStateDisplay(3);
                setTxjUserInfo();
                EventBus.getDefault().post(new TXJFileTransimit(true));
                EventBus.getDefault().post(new BindSuccessEvent());
                cancelTimeOut();
                mHandler.postDelayed(() -> {
                    EventBus.getDefault().post(new BindAndSetSuccessEvent(2));
                    setResult(RESULT_OK);
                    finish();
                }, 2000);
                checkAndRemoveSameDevice();
            }
        });
    }

    @Override
    public void onConnectFail(int errorCode) {
        // Reason 1; the dialog is posted to the UI thread because this callback touches views.
        connectFailed(1);
        runOnUiThread(() -> showToastDialog(getString(R.string.connect_device_failed), (dialog, which) -> finish()));
    }

    @Override
    public void onSystemInfoBean(SystemInfoBean systemInfoBean) {
        runOnUiThread(() -> {
            // Handled only in query mode. bySoftMode 50 with hasUserInfo other than 1 binds again;
            // hasUserInfo 1 refuses. Any other mode releases BLE and refuses, and neither refusal
            // calls connectFailed.
            if (currentConnectSpec == BLEController.TXJ_CONNECT_QUERY_BIND) {
                int bySoftMode = systemInfoBean.getBySoftMode();
                if (bySoftMode == 50) {//app在运行状态
                    if (systemInfoBean.getHasUserInfo() == 1) {//已存在用户
                        XJKLog.i(TAG, "贴心集有用户信息，绑定失败");
                        bindFailedSet();
                        showToastDialog(getString(R.string.txj_bind_fail_not_format), (dialog, which) -> finish());
                    } else {
                        SharedUtils.putString(mDeviceName, mAddress);
                        // Binds with the scanned name, mDeviceName, and upload true.
                        bind(mDeviceName, true);//状态正常，开始绑定
                    }
                } else {
                    XJKLog.i(TAG, "系统未在APP状态运行");
                    bindFailedSet();
                    BLEConnector.getBleManager().release();
                    showToastDialog(getString(R.string.txj_run_exception), (dialog, which) -> finish());
                }
            }
        });
    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean txj3InfoBean) {

    }

    @Override
    public void onTimeOut(int command, String operat) {
        // A no-response releases BLE but undoes no binding and leaves the screen open.
        dismissLoading();
        toast(R.string.txj_no_response_please_retry);
        BLEConnector.getBleManager().release();
    }

    @Override
    public void onBleDisconnected(int command, String operat) {

    }

    private final OnErrorListener mOnErrorListener = new OnErrorListener() {
        @Override
        public void onError(int command, String message) {
            // Only command 11 shows a toast; other errors are ignored here.
            if (command == 11) {
                toast("code:" + command);
            }
        }
    };
}
