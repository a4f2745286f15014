/*
 * Drives the binding of a TXJ3 device over Bluetooth LE, showing progress through six stages and a
 * linking, success or failure panel. After location permissions are granted, initData checks the
 * scanned device number from the intent and startBind arms a 90-second timeout. discoverDevice
 * then scans for the matching device, and connectTxj3 opens the BLE link. onBleConnected unbinds
 * an older device of the same type and registers the device with the server through bind, which
 * sends the user id to the device. The device answers through onTxj3InfoBean, and a type-50 reply
 * with data 0 completes the binding. Failures call connectFailed to release BLE and undo the new
 * binding, and onDestroy stores and uploads the link log collected in deviceInfoEntity.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.baseutils.androidtools.uother.PhoneInfo;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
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
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.DeviceUtils;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.utils.JsonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkTXJ3Activity extends BaseActivity implements OnBleInfoListener, OnBleConnectListenner {

    /**
     * The delay is in milliseconds, so 90000 is 90 seconds; resetTimeOut uses it to schedule
     * mLinkTimeoutRunnable.
     */
    private final int LINK_TXJ_TIMEOUT_TIME = 90000;
    /**
     * setPermissions registers these in onCreate before initData is handed to runWithPermissions.
     */
    private final String[] NEED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @Find View linkLink;
    @Find View linkSuccess;
    @Find View linkFail;
    @Find TextView linkErrorInfo;
    @Find View step2;
    @Find View step2Line;
    @Find View step3;
    @Find ProgressBar progress;

    /**
     * Keys 0 to 5 stand for the stages in layout order: link, confirm, data agree, server data,
     * watch data, success. changeStateDisplay walks them by position, so the keys must stay
     * contiguous from 0.
     */
    SparseArray<ImageView> rightImageArray = new SparseArray<>();
    SparseArray<ProgressBar> progressArray = new SparseArray<>();
    /**
     * Posts both the bind timeout and the delayed switch to the success panel, so cancelTimeOut
     * can remove the timeout by reference.
     */
    private final Handler mHandler = new Handler();
    /**
     * Read in onCreate before any binding work starts; bindFailedSet writes it back if the stored
     * id no longer has local device info.
     */
    private String mLastBindDeviceId;
    private BTDiscover mBtDiscover;
    //重连次数
    private int mRetrySum = 0;
    private String mDeviceName;
    private String mAddress;
    /**
     * Stays empty until startBind sets it; connectFailed passes it to unbindBle to undo the new
     * binding.
     */
    private String mBindDeviceNumber = "";

    /**
     * Holds the parsed bind response and may be null when the response text does not parse.
     */
    BTInfo mTxjInfo;

    /**
     * Stays -1 until connectTxj3 sets it to TXJ_CONNECT_BIND; the bind callback and onTxj3InfoBean
     * only act when it holds that value.
     */
    int currentConnectSpec = -1;

    /**
     * The locally stored device of the same type found in startBind, or null when there is none.
     * connectFailed and checkAndRemoveSameDevice use it to decide which number to unbind.
     */
    private DeviceInfo mLatestSameBindDeviceInfo;

    private final int bindType = XJKDevice.XJK_DEVICE_TXJ3_RXD;
    /**
     * Created in connectTxj3 and set to null by saveLinkInfo, so each connection attempt writes
     * its link log at most once.
     */
    private DeviceInfoEntity deviceInfoEntity;

    /**
     * BLE 连接超时
     */
    private final Runnable mLinkTimeoutRunnable = () -> {
        // Scene 2 is only written to the log by connectFailed; the runnable then releases BLE,
        // undoes the binding and closes the screen.
        toast(getString(R.string.txj3_bind_timeout));
        connectFailed(2);
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onStop rather than onDestroy, so the flag drops as soon as the screen is no
        // longer visible.
        XJKDeviceManager.getManager().mIsBinding = true;
        keepScreenOn();
        setContentView(R.layout.activity_link_txj3);
        EventBus.getDefault().register(this);
        title().setTitle(R.string.link_txj3);
        mBtDiscover = BTDiscover.getBtDiscover();
        // Stops any scan that is already running, so discoverDevice starts from an idle
        // discoverer.
        mBtDiscover.cancelDiscoverAll();
        mLastBindDeviceId = SharedUtils.getString("last_bind_device");
        initView();
        setPermissions(NEED_PERMISSIONS, getString(R.string.permission_notice_location));
        runWithPermissions(this::initData);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XJKDeviceManager.getManager().mIsBinding = false;
    }

    private void initView() {
        // Must run before anything touches the @Find fields, because nothing else in this class
        // assigns them.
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
        // Starts on the linking panel with stage 0 before any data is loaded.
        changeStep(0);
        bindClick(new int[]{R.id.link_ok, R.id.link_cancel, R.id.link_retry});
    }

    private void initData() {
        // Listeners are registered here rather than in onCreate, so they only take effect once
        // permissions are granted.
        BLEController.getController().addOnBleInfoListener(this);
        BLEController.getController().addOnErrorListener(mOnErrorListener);
        String data = getIntent().getStringExtra("key_data");
        XJKLog.i(TAG, "scan result " + data);
        if (!TextUtils.isEmpty(data)) {
            // Only a number whose type is TXJ3 goes on to binding; an empty number or any other
            // type shows a dialog that closes the screen.
            if (XJKDevice.getDeviceTypeById(data) == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                startBind(data);
            } else {
                showToastDialog(getString(R.string.bind_not_txj3), (di, i) -> finish());
            }
        } else {
            showToastDialog(getString(R.string.device_no_cannot_be_null), (di, i) -> finish());
        }
    }


    /**
     * Restricts changeStep to 0 for linking, 1 for success and 2 for failure.
     */
    @Target(ElementType.PARAMETER)
    @IntRange(from = 0, to = 2)
    public @interface Step {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_ok:
            case R.id.link_cancel:
                finish();
                break;
            // mCurrentStatus is reset to 0 before changeStateDisplay(0), because
            // changeStateDisplay ignores backward moves while the status is non-zero.
            case R.id.link_retry:
                changeStep(0);
                mCurrentStatus = 0;
                changeStateDisplay(0);
                runWithPermissions(this::initData);
                break;
        }
    }

    private void resetTimeOut() {
        // Removing the callback before posting ensures that at most one timeout is pending and
        // that the 90 seconds restart from now.
        mHandler.removeCallbacks(mLinkTimeoutRunnable);
        mHandler.postDelayed(mLinkTimeoutRunnable, LINK_TXJ_TIMEOUT_TIME);
    }

    private void cancelTimeOut() {
        mHandler.removeCallbacks(mLinkTimeoutRunnable);
    }

    /**
     * The scene value is only logged. With no earlier device of the same type, the new number is
     * unbound with an empty second argument. Otherwise the new number is unbound only if it is
     * valid and differs from the old one, and the old number is passed along with it. For example,
     * if old and new are both the same number, nothing is unbound.
     */
    final void connectFailed(int scene) {
        XJKLog.i(TAG, "连接失败，取消连接：" + scene);
        //释放ble资源
        BLEConnector.getBleManager().release();
        //解绑新增设备
        if (mLatestSameBindDeviceInfo == null) {
            BLEController.getController().unbindBle(mBindDeviceNumber, "");
        } else if (!(DeviceInfo.isValueInvalid(mBindDeviceNumber) || mLatestSameBindDeviceInfo.number.equals(mBindDeviceNumber))) {
            BLEController.getController().unbindBle(mBindDeviceNumber, mLatestSameBindDeviceInfo.number);
        }
    }

    @Override
    protected void onDestroy() {
        BLEController.getController().removeOnBleConnectListenner(this);
        BLEController.getController().removeOnBleInfoListener(this);
        BLEController.getController().removeOnErrorListener(mOnErrorListener);
        // saveLinkInfo runs before the timeout is cancelled and listeners are torn down, so a link
        // log started in connectTxj3 is stored even when binding did not finish.
        XJKLog.i(TAG, null == deviceInfoEntity ? "deviceInfoEntity = null" : deviceInfoEntity.toString());
        if (null != deviceInfoEntity) {
            saveLinkInfo();
        }
        cancelTimeOut();
        mBtDiscover.removeDiscoverListener();
        EventBus.getDefault().unregister(this);
        // Runs on every destroy; it only changes the stored id when that id has no local device
        // info.
        bindFailedSet();
        super.onDestroy();
    }

    /**
     * 保存linklog信息
     */
    public void saveLinkInfo() {
        if (null != deviceInfoEntity) {
            // The brand, model and OS version are joined with "|" into one field.
            deviceInfoEntity.phoneBrand = PhoneInfo.getDeviceBrand() + "|" + PhoneInfo.getSystemModel()
                    + "|" + PhoneInfo.getSystemVersion();
            // totalTime is stamped at save time, so it marks the end of the attempt that began at
            // startTime1.
            deviceInfoEntity.totalTime = System.currentTimeMillis();
            DataBaseHelper.getInstance().insert(deviceInfoEntity);

            //上传信息
            Map<String, String> map = new HashMap<>(16);
            try {
                // Each top-level JSON key becomes a string entry in the upload map. A
                // JSONException stops the copy partway, but the upload still goes ahead with
                // whatever entries were already copied.
                JSONObject object = new JSONObject(JsonUtils.toJson(deviceInfoEntity));
                Iterator<String> it = object.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, object.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request runs on the io scheduler and the result is delivered on the main thread;
            // the outcome is only logged and never changes the screen.
            HttpEngine.api().btLinkStatusGather(map)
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
            // Setting the field to null turns later calls, including the one in onDestroy, into
            // no-ops.
            deviceInfoEntity = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedWatchInfo(WatchInfoPacket packet) {
        XJKLog.i(TAG, "收到手表信息" + JsonUtils.toJson(packet));
        // Jumps straight to the success stage; the packet contents are only logged.
        changeStateDisplay(5);


    }

    /**
     * The highest stage shown so far; 0 lets any stage through.
     */
    private int mCurrentStatus;

    public void changeStateDisplay(int state) {
        // Backward moves are ignored once a stage above 0 is shown. For example, at stage 4 a call
        // with 3 does nothing, while at stage 0 any value is accepted.
        if (mCurrentStatus != 0 && mCurrentStatus > state) {
            return;
        }
        mCurrentStatus = state;
        // Each stage is worth 20 percent, so stage 3 gives 60 and stage 5 gives 100.
        progress.setProgress(state * 20);
        for (int i = 0; i < rightImageArray.size(); i++) {
            // Stages below the current one get a check image. At state 3, the images at 0, 1 and 2
            // are visible and the rest are gone.
            if (i < state) {
                rightImageArray.get(i).setVisibility(View.VISIBLE);
            } else {
                rightImageArray.get(i).setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < progressArray.size(); i++) {
            progressArray.get(i).setVisibility(View.GONE);
        }
        // Only the current stage shows its spinner, so state must be between 0 and 5 for
        // get(state) to find a view.
        progressArray.get(state).setVisibility(View.VISIBLE);

    }

    /**
     * 切换连接中、成功、失败界面
     *
     * @param step
     */
    public void changeStep(@Step int step) {
        // Position i in the array matches the step value, so exactly one of the three panels stays
        // visible.
        for (int i = 0, siz = new View[]{linkLink, linkSuccess, linkFail}.length; i < siz; i++) {
            new View[]{linkLink, linkSuccess, linkFail}[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        // The linking step shows step2 and hides step2Line and step3, and the success and failure
        // steps do the reverse.
        if (step == 0) {
            step2.setVisibility(View.VISIBLE);
            step2Line.setVisibility(View.INVISIBLE);
            step3.setVisibility(View.INVISIBLE);
        } else {
            step2.setVisibility(View.GONE);
            step2Line.setVisibility(View.VISIBLE);
            step3.setVisibility(View.VISIBLE);
        }
    }

    private void bindFailedSet() {
        String lastId = SharedUtils.getString("last_bind_device");
        // An empty stored id is left alone; an id without local device info is replaced by the
        // value saved in onCreate.
        if (!TextUtils.isEmpty(lastId)) {
            DeviceInfo info = LocalModel.getDeviceInfo(lastId);
            if (null == info) {
                SharedUtils.putString("last_bind_device", mLastBindDeviceId);
            }
        }
    }

    public void startBind(String bindDevice) {
        this.mBindDeviceNumber = bindDevice;
        // The same-type lookup runs before the current device is released, so the earlier device
        // is still recorded for connectFailed and checkAndRemoveSameDevice.
        mLatestSameBindDeviceInfo = LocalModel.checkExistSameTypeDevice(mBindDeviceNumber);
        if (XJKDeviceManager.getManager().getCurrentDevice() != null) {
            XJKDeviceManager.getManager().releaseCurrentDevice();
        }
        // A zero retry count makes the last argument of discover true on this first search.
        mRetrySum = 0;
        runWithPermissions(() -> findAndBindTxj3(bindDevice));
        // The timeout is armed as binding starts, so both the search and the connection fall
        // within the 90 seconds.
        resetTimeOut();
    }

    private void findAndBindTxj3(String bindDevice) {
        discoverDevice(bindDevice, () -> {
            // A matching device moves the display to stage 3 before the BLE connection opens.
            changeStateDisplay(3);
            connectTxj3();
        });
    }

    private void discoverDevice(String deviceStr, final Runnable finishRunnable) {
        // With Bluetooth off, binding is undone and a dialog closes the screen before any scan
        // starts.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            XJKLog.i(TAG, "蓝牙未打开");
            connectFailed(2);
            showToastDialog(getString(R.string.bt_close), (dialog, which) -> finish());
            return;
        }
        XJKDeviceManager.getManager().setConnecting(bindType);
        mBtDiscover.discover(1, new BTDiscover.Listener() {

            @Override
            public boolean onDiscover(BluetoothDevice device, short rssi, double v) {
                Log.i(TAG, "发现设备:" + device.getName() + " " + device.getAddress());
                // On a match the listener is removed and all discovery is cancelled before the
                // rest of the flow runs. The MAC is stored under the scanned number, and returning
                // true reports the match to the discoverer.
                if (Utils.checkTxjDevice(deviceStr, device)) {
                    mBtDiscover.removeDiscoverListener(this);
                    mBtDiscover.cancelDiscoverAll();
                    mDeviceName = device.getName();
                    mAddress = device.getAddress();
                    SharedUtils.putString(deviceStr, mAddress);
                    if (finishRunnable != null) {
                        finishRunnable.run();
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
                // Nothing is shown once the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    // mAddress is only set on a match, so an empty value after the BLE search
                    // means no device matched; the timeout is cancelled and the failure panel
                    // shown.
                    if (TextUtils.isEmpty(mAddress)) {
                        XJKLog.i(TAG, "未搜索到设备 LinkTXJActivity onFinishedBLE");
                        cancelTimeOut();
                        linkErrorInfo.setText(R.string.device_not_found_notice);
                        changeStep(2);
                    }
                }
            }
        }, 3, mRetrySum == 0);
    }

    private void connectTxj3() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            XJKLog.i(TAG, "蓝牙未打开");
            connectFailed(2);
            showToastDialog(getString(R.string.bt_close), (dialog, which) -> finish());
            return;
        }
        // Setting the bind spec here is what lets the later bind callback and onTxj3InfoBean act
        // on replies.
        currentConnectSpec = BLEController.TXJ_CONNECT_BIND;

        // A fresh link log is started for each connection, with startTime1 taken just before
        // connect is called.
        deviceInfoEntity = new DeviceInfoEntity();
        deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
        deviceInfoEntity.deviceName = mDeviceName;
        deviceInfoEntity.startTime1 = System.currentTimeMillis();

        // This activity is passed as the connect listener and receives onBleConnected,
        // onConnectFail and onTimeOut.
        BLEController.getController().connect(mAddress, this, currentConnectSpec);
    }

    /**
     * Binding is first tried with force set to false; force set to true is only reached from the
     * confirmation dialog for code 20206.
     */
    final void bind(String number, boolean force) {
        XJKLog.i(TAG, "bind:" + number + ",type:" + bindType);
        DeviceUtils.bind(number, force, this, applyDestroyEvent(),
                new DeviceUtils.OnResult() {
                    @Override
                    public void onSuccess(BindWatchBean request, Result<String> response) {
                        XJKLog.i(TAG, "获取绑定信息成功:" + response.result);
                        BTInfo deviceInfo = JsonUtils.fromJson(response.result, BTInfo.class);
                        // When the response does not parse, nothing is saved locally, but the
                        // bound watches are still synced and success is still reported.
                        if (null != deviceInfo) {
                            deviceInfo.userId = SharedUtils.getString("key_user_id");
                            LocalModel.putDeviceInfo(deviceInfo);
                            XJKLog.i(TAG, "保存蓝牙信息成功");
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                        }
                        LocalModel.syncAllBoundWatches();
                        mTxjInfo = deviceInfo;
                        changeStateDisplay(4);
                        // The user id is only sent during a bind connection; a failed send is
                        // logged and does not stop the flow.
                        if (currentConnectSpec == BLEController.TXJ_CONNECT_BIND) {
                            //发userId
                            if (!BLEController.getController().sendCommand(
                                    Txj3SendCommand.commandUserId(SharedUtils.getString("key_user_id"), 0))) {
                                XJKLog.i(TAG, "UserId 发送失败");
                            } else {
                                XJKLog.i(TAG, "UserId 发送成功");
                            }
                        }
                        //绑定成功，发送通知
                        EventBus.getDefault().post(new BindSuccessEvent());

                    }

                    @Override
                    public void onFail(BindWatchBean request, Result<String> response) {
                        if (null != response) {
                            XJKLog.i(TAG, "绑定3失败:" + response.code + "," + response.reason);
                        }
                        // Code 20206 returns early without notifying the device or undoing the
                        // binding. External beta builds offer a forced bind, and other builds
                        // release BLE and close the screen.
                        if (null != response && response.code == 20206) {
                            if (Config.isBetaExternal()) {
                                showToastDialog(response.reason + "，是否强制绑定该设备？",
                                        (dialog, which) -> bind(number, true));
                            } else {
                                showToastDialog(response.reason,
                                        (dialog, which) -> {
                                            //释放ble资源
                                            BLEConnector.getBleManager().release();
                                            finish();
                                        });
                            }
                            return;
                        }
                        // For any other failure, the device is told the bind failed before
                        // connectFailed undoes the new binding.
                        if (BLEController.getController().sendCommand(Txj3SendCommand.commandBindFail())) {
                            XJKLog.i(TAG, "绑定失败信息发送成功");
                        } else {
                            XJKLog.i(TAG, "绑定失败信息发送失败");
                        }
                        connectFailed(3);
                        showToastDialog(null != response ? response.reason : getString(R.string.sync_data_failed),
                                (dialog, which) -> {
                                    finish();
                                });
                    }

                    @Override
                    public void onError(BindWatchBean request, Throwable t) {
                        XJKLog.i(TAG, "绑定贴心集3异常:" + t.getLocalizedMessage());
                        // Skips the UI updates once the activity is finishing or destroyed.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // An IOException is shown as a network error and logged as scene 4; any
                        // other error is shown as a sync failure and logged as scene 3.
                        if (t instanceof IOException) {
                            linkErrorInfo.setText(R.string.wlan_error);
                            changeStep(2);
                            connectFailed(4);
                        } else {
                            linkErrorInfo.setText(R.string.sync_data_failed);
                            changeStep(2);
                            connectFailed(3);
                        }
                    }
                });
    }

    private void checkAndRemoveSameDevice() {
        // Uses the same condition as the second branch of connectFailed: the old device is removed
        // only if it exists, the new number is valid and the two numbers differ.
        boolean needRemoveSame = mLatestSameBindDeviceInfo != null && !(DeviceInfo.isValueInvalid(mBindDeviceNumber) || mLatestSameBindDeviceInfo.number.equals(mBindDeviceNumber));
        if (needRemoveSame) {
            int oldType = XJKDevice.getDeviceTypeById(mLatestSameBindDeviceInfo.number);
            // Older TXJ and TXJ3 devices are unbound over BLE. Any other type is unbound through
            // BTController, and its pending watch upgrade is reset.
            if (oldType == XJKDevice.XJK_DEVICE_TXJ_RXD || oldType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                BLEController.getController().unbindBle(mLatestSameBindDeviceInfo.number, mBindDeviceNumber);
            } else {
                BTController.getInstance().unForceBind(mLatestSameBindDeviceInfo.number, 0, mBindDeviceNumber);
                WatchUpgradeManager.getInstance().forceResetUpdate();
            }
        }
    }

    @Override
    public void onBleConnected() {
        XJKLog.i(TAG, "BLE 连接成功: mBindDeviceNumber:" + mBindDeviceNumber + " mDeviceName:" + mDeviceName
                + " mLastBindDeviceId:" + mLastBindDeviceId + " mLatestSameBindDeviceInfo:" + (mLatestSameBindDeviceInfo == null ? "null" : mLatestSameBindDeviceInfo.number));
        // The old device is removed before the server bind, and the bind uses the advertised
        // device name rather than the scanned number.
        checkAndRemoveSameDevice();
        bind(mDeviceName, false);
    }

    @Override
    public void onBleDisconnected(int number, String mac) {

    }

    @Override
    public void onConnectFail(int number) {
        connectFailed(1);
        // The dialog goes through runOnUiThread because this callback is not guaranteed to arrive
        // on the UI thread.
        runOnUiThread(() -> showToastDialog(getString(R.string.connect_device_failed), (dialog, which) -> finish()));
    }

    @Override
    public void onTimeOut(int type, String mac) {
        // A timeout only releases BLE; it neither undoes the binding nor closes the screen.
        dismissLoading();
        toast(R.string.txj_no_response_please_retry);
        BLEConnector.getBleManager().release();

    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean infoBean) {
        XJKLog.i(TAG, "bean:" + infoBean);
        runOnUiThread(() -> {
            // Only type-50 replies during a bind connection are handled; all others are just
            // logged.
            if (currentConnectSpec == BLEController.TXJ_CONNECT_BIND && (infoBean.getType() == 50)) {
                // Data 0 means success: the MAC is saved under the device name, the timeout is
                // cancelled, and after 2 seconds RESULT_OK is set and the success panel is shown.
                if (infoBean.getData() == 0) {
                    //本地保存绑定设备地址
                    SharedUtils.putString(mDeviceName, mAddress);
                    //绑定成功
                    changeStateDisplay(5);
                    cancelTimeOut();
                    mHandler.postDelayed(() -> {
                        setResult(RESULT_OK);
                        changeStep(1);
                    }, 2000);
                } else {
                    if (infoBean.getData() == 1) {
                        XJKLog.i(TAG, "贴心集3已经被绑定  bean:" + infoBean);
                    } else if (infoBean.getData() == 2) {
                        XJKLog.i(TAG, "贴心集3已经被我绑定bean:" + infoBean);
                    } else if (infoBean.getData() == 3) {
                        XJKLog.i(TAG, "贴心集3绑定响应bean:" + infoBean);
                    }
                    // Data values other than 0, including 1, 2 and 3, restart the 90-second timer
                    // to wait for a further reply.
                    resetTimeOut();
                }
                // Every value except 1 confirms the bind to the device, and the network info is
                // only sent after that confirmation succeeds.
                if (infoBean.getData() != 1) {
                    //发送绑定成功
                    if (!BLEController.getController().sendCommand(Txj3SendCommand.commandBindSuccess())) {
                        XJKLog.i(TAG, "绑定成功信息发送失败");
                    } else {
                        //绑定成功后
                        //发网络信息
                        if (!BLEController.getController().sendCommand(Txj3SendCommand.commandNetInfo())) {
                            XJKLog.i(TAG, "IP信息发送失败");
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onSystemInfoBean(SystemInfoBean systemInfoBean) {

    }

    private final OnErrorListener mOnErrorListener = new OnErrorListener() {
        @Override
        public void onError(int code, String msg) {
            // Only error code 11 shows a toast; all other codes are ignored.
            if (code == 11) {
                toast("code:" + code);
            }
        }
    };
}
