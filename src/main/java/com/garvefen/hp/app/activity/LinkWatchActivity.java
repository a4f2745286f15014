/*
 * Pairs a scanned watch with the phone and the user's account, showing progress as a six-step
 * indicator. The scanned payload is parsed and checked, location permission is requested, and then
 * connect either dials the MAC from the code directly or runs a discovery that matches the device
 * name. Bluetooth progress arrives on the EventBus as BTStateEvent and AuthPacket; these handlers
 * move the indicator through init, record timings in deviceInfoEntity, and on failure either retry
 * through startConnect, bounded by mConnectCount, or show a dialog. After the watch authenticates,
 * sync binds the device on the server, stores the result and answers the watch. SYNC_SUCCESS then
 * finishes the screen, unbinds an older device of the same type and pushes reminders to the watch,
 * while saveLinkInfo stores and uploads each timing record once.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garvefen.baseutils.androidtools.uother.PhoneInfo;
import com.garvefen.hp.Config;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.app.todo.NetTimerEntity;
import com.garvefen.hp.app.todo.RemindMsgToWatch;
import com.garvefen.hp.app.todo.RemindPresenter;
import com.garvefen.hp.app.todo.RemindViewApi;
import com.garvefen.hp.app.todo.TimeEntity;
import com.garvefen.hp.app.todo.TimerClockInfo;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.BTDiscover.Listener;
import com.garvefen.hp.bt.BTStatus;
import com.garvefen.hp.bt.DeviceInfoEntity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.TodoRequestPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.DeviceUtils;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.ConfirmDialog.OnConfirmListener;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.wifiupdate.OptBluethoodConnectWifiManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkWatchActivity extends BaseActivity implements RemindViewApi {
    private static final int CODE_SCAN = 1;
    private ProgressBar progress;
    private static final int MSG_TIME_OUT = 1;
    private static final int RETRY_MAX = 3;
    private static final long TIME_OUT_SYNC = 3000;
    /**
     * Reset to 0 in beforStartConnect; connect passes mRetrySum == 0 as the last argument of
     * discover.
     */
    private int mRetrySum = 0;
    /**
     * Check mark views keyed by step number 0 to 5; init shows the marks for steps already passed.
     */
    SparseArray<ImageView> rightImageArray = new SparseArray<>();
    /**
     * Spinner views keyed by the same step numbers; init shows only the spinner of the current
     * step.
     */
    SparseArray<ProgressBar> progressArray = new SparseArray<>();
    private int stepIndex = 0;
    /**
     * True while a dialog is up whose buttons decide whether to finish; the default branch and
     * state 0 of receivedBtStateChange do not finish the screen on their own while it is set.
     */
    boolean dialogShowUnCouldFinish = false;
    private BluetoothDevice mDevice;
    private String mDeviceName;
    private String mDeviceVersion;
    private BTDiscover mBtDiscover;
    /**
     * 绑定设备号
     */
    private String mBindDeviceNumber = "";
    /**
     * Attempt counter: 0 on a fresh start and raised by one on each reconnect. connect uses the
     * direct MAC path only at 0, and the failure branches stop retrying once it reaches 2.
     */
    private AtomicInteger mConnectCount = new AtomicInteger(0);
    private boolean isShownCodeBtDiscover = false;
    private RemindPresenter mRemindPresenter;
    /**
     * Set true once BTController.connect has been called for this attempt; the end-of-discovery
     * callback uses it to decide whether to report that no device was found.
     */
    boolean connecting = false;
    /**
     * Timing record for the current attempt. It is null once saveLinkInfo has run or a search has
     * ended without a match, and the state handlers fill it in only while it is non-null.
     */
    private DeviceInfoEntity deviceInfoEntity;
    /**
     * Non-null only after a retry switched off a connected 2.4 GHz Wi-Fi; it is kept so Wi-Fi can
     * be switched back on at CONNECTED or SYNC_SUCCESS, and it also makes receivedAuthPacket check
     * the network before binding.
     */
    private OptBluethoodConnectWifiManager wifiManager;
    /**
     * Stays true until the server bind in sync succeeds; while true, receivedBtStateChange ignores
     * events of type 0.
     */
    boolean isBinding = true;
    private String mDeviceMac;
    /**
     * Device of the same type already stored locally at scan time; after a successful bind,
     * checkAndRemoveSameDevice unbinds it when its number differs from the new one.
     */
    private DeviceInfo mLatestSameBindDeviceInfo;

    private DeviceInfo mBindFailedRetryDeviceInfo;
    /**
     * Step currently shown by init; steps lower than this are ignored once it is above 0.
     */
    int mCurrentStatus = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.linkphone_ac_layout);

        title().setTitle(R.string.link_watch_host);

        // Sets the shared manager's binding flag before any discovery or connection is started.
        XJKDeviceManager.getManager().mIsBinding = true;

        mBtDiscover = BTDiscover.getBtDiscover();
        // Stops any discovery still running so that the search started by connect is the only one.
        mBtDiscover.cancelDiscoverAll();

        mRemindPresenter = applyPresenter(new RemindPresenter(this));
        // Read at start so bindFailedSet can put this value back in onDestroy if the binding left
        // no device behind.
        mLastBindDeviceId = SharedUtils.getString(LAST_BIND_DEVICE);
        // Registered before initData, because initData can start a connection whose state events
        // this screen must receive.
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        // The keys must run without gaps from 0 to 5, because init reads both arrays with get(i)
        // for i from 0 to size minus one.
        rightImageArray.put(0, (ImageView) findViewById(R.id.img_btlink));
        rightImageArray.put(1, (ImageView) findViewById(R.id.img_btsure));
        rightImageArray.put(2, (ImageView) findViewById(R.id.img_btdataagree));
        rightImageArray.put(3, (ImageView) findViewById(R.id.img_serverdata));
        rightImageArray.put(4, (ImageView) findViewById(R.id.img_watchdata));
        rightImageArray.put(5, (ImageView) findViewById(R.id.img_btsuccess));

        progressArray.put(0, (ProgressBar) findViewById(R.id.prog_btlink));
        progressArray.put(1, (ProgressBar) findViewById(R.id.prog_btsure));
        progressArray.put(2, (ProgressBar) findViewById(R.id.prog_btdataagree));
        progressArray.put(3, (ProgressBar) findViewById(R.id.prog_serverdata));
        progressArray.put(4, (ProgressBar) findViewById(R.id.pro_watchdata));
        progressArray.put(5, (ProgressBar) findViewById(R.id.prog_btsuccess));
    }


    /**
     * 扫码完成
     */
    private void initData() {
        // The payload is first tried with QRCode.parse and, only if that yields null, read as
        // JSON; a JSON failure is logged and leaves qrCode null.
        String data = getIntent().getStringExtra("key_data");
        XJKLog.i(TAG, "scan result " + data);
        QRCode qrCode = QRCode.parse(data);
        if (qrCode == null) {
            try {
                qrCode = JsonUtils.fromJson(data, QRCode.class);
            } catch (Exception e) {
                qrCode = null;
                e.printStackTrace();
            }
        }

        // v is true when nothing could be parsed or the type is neither "1" nor "4"; that case
        // only shows a toast and the screen stays open.
        boolean v = qrCode == null || !("1".equals(qrCode.type) ||
                "4".equals(qrCode.type));

        if (v) {
            toast(R.string.please_scan_watch_qr_code);
        } else {
            // With Bluetooth off the method only logs and returns, so no permission request or
            // connection follows.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                XJKLog.i(TAG, "蓝牙未打开");
                return;
            }
            initPermissions(qrCode);
        }

    }

    private void initPermissions(QRCode qrCode) {
        // Both location permissions are requested; granted continues to beforStartConnect, while
        // refusal only offers the system settings and starts no connection.
        String[] permissString = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionUtil.requestPermission(LinkWatchActivity.this, permissString, new PermissionUtil.CallBack() {
            @Override
            public void granted() {
                long time = System.currentTimeMillis();
                XJKLog.d(TAG, DateUtils.getTimeString(time, 1));
                beforStartConnect(qrCode);
            }

            @Override
            public void refuse(int deniedLength) {
                new CustomDialog(LinkWatchActivity.this)
                        .setContent(getString(R.string.permission_notice_location))
                        .setFirstButton(getString(R.string.go_set), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionUtil.showSysPermissionSetting(getBaseContext());
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    private void beforStartConnect(QRCode qrCode) {
        // Only the four listed device types are accepted; any other number shows a toast and
        // closes the screen.
        int deviceTypeById = XJKDevice.getDeviceTypeById(qrCode.data);
        if (deviceTypeById == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceTypeById == XJKDevice.XJK_DEVICE_TXJ3_RXD || deviceTypeById == XJKDevice.XJK_DEVICE_JKCARE || deviceTypeById == XJKDevice.XJK_DEVICE_JKWEAR) {
            //can pass
        } else {
            toast(R.string.unsupport_number_notice);
            finish();
            return;
        }

        mBindDeviceNumber = qrCode.data;
        // Looked up before connecting, so the comparison uses the local device list as it was
        // before this bind.
        mLatestSameBindDeviceInfo = LocalModel.checkExistSameTypeDevice(qrCode.data);
        if (!StringUtils.isEmpty(qrCode.mac)) {
            // The MAC from the code is saved under the device number as its key, and only when the
            // code carries one.
            SharedUtils.putString(qrCode.data, qrCode.mac);
            XJKLog.d(TAG, "save device mac name = " + qrCode.data + " mac = " + qrCode.mac + "lines = 230");
        }

        mDeviceVersion = qrCode.version;
        mDeviceName = qrCode.data;
        mDeviceMac = qrCode.mac;

        // Resets the retry count so the first discovery is called with the first-attempt flag set
        // to true.
        mRetrySum = 0;
        startConnect(false);
    }

    private void startConnect(boolean isReconnect) {
        // Tears down any existing link according to the controller state: 105 or more releases the
        // device, 104 disconnects, 1 or -1 also releases, and any other value leaves it as is.
        int btState = BTController.getInstance().getBtState();
        XJKLog.d(TAG, "蓝牙状态：" + btState);
        BTDiscover.getBtDiscover().cancelDiscoverAll();
        if (btState >= 105) {
            BTController.getInstance().releaseCurrentDevice();
        } else if (btState >= 104) {
            BTController.getInstance().disconnect();
        }else if(btState==1||btState==-1){
            BTController.getInstance().releaseCurrentDevice();
        }
        // A reconnect raises the counter, so a first call gives 0 and takes the direct MAC path in
        // connect, while a reconnect gives 1 or more and uses discovery.
        if (isReconnect) {
            mConnectCount.addAndGet(1);
        } else {
            mConnectCount.set(0);
        }
        connect(mDeviceMac);

    }

    @Override
    public void queryTimerClockListSuccess(ArrayList<TimerClockInfo> list) {
        DateUtils dateUtils = new DateUtils();

        ArrayList<RemindMsgToWatch> arrayList = new ArrayList<>();

        for (TimerClockInfo timerClockInfo : list) {
            ArrayList<NetTimerEntity> timeEntitys = timerClockInfo.getTimeEntitys();
            // Reminders without any time entries are skipped before any conversion.
            if (timeEntitys.size() <= 0) continue;

            ArrayList<TimeEntity> arrayList1 = new ArrayList<>();

            for (NetTimerEntity timeEntity : timeEntitys) {
                // For type 0, the time loop stops at the first entry already in the past, which
                // drops that entry and every one after it. Example: times future, past, future
                // keep only the first.
                if (timerClockInfo.getType() == 0) {
                    long time = dateUtils.formatDate(timeEntity.time, 1).getTime();
                    if (time < System.currentTimeMillis()) {
                        break;
                    }
                }
                TimeEntity timeEntity1 = new TimeEntity(timeEntity.id, dateUtils.formatDate(timeEntity.time, 1).getTime(), timeEntity.content);

                arrayList1.add(timeEntity1);
            }

            RemindMsgToWatch remindMsgToWatch = new RemindMsgToWatch();

            remindMsgToWatch.timeEntity = arrayList1;
            remindMsgToWatch.title = timerClockInfo.getTitle();
            remindMsgToWatch.desc = timerClockInfo.getDesc();
            // The clock id is read with Integer.parseInt, so a non-numeric id throws
            // NumberFormatException out of this callback and nothing is sent.
            remindMsgToWatch.id = Integer.parseInt(timerClockInfo.getClockId());
            remindMsgToWatch.msgType = timerClockInfo.getMsgType();
            remindMsgToWatch.shake = timerClockInfo.getShake();
            remindMsgToWatch.type = timerClockInfo.getType();

            String endTime = timerClockInfo.getEndtime();
            TextUtils.isEmpty(endTime);

            if (remindMsgToWatch.timeEntity.size() > 0 && remindMsgToWatch.shake == 1)
                arrayList.add(remindMsgToWatch);
        }

        // Nothing is sent when no reminder qualifies.
        if (arrayList.size() > 0) {
            TodoRequestPacket todoRequestPacket = new TodoRequestPacket(arrayList);
            BTController.getInstance().send(todoRequestPacket);
        }
    }

    /**
     * The other RemindViewApi callbacks do nothing here; only the result of the reminder list
     * query is used.
     */
    @Override
    public void clearData() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onEmpty(boolean order) {

    }

    @Override
    public void onFinished(boolean order) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void setTimerClockFailed() {

    }

    @Override
    public void queryTimerClockListFailed() {

    }

    @Override
    public void createTimerClockSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> list) {

    }

    @Override
    public void updateTimerClockInfoFailed() {

    }

    @Override
    public void updateTimerClockInfoSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> list) {

    }

    @Override
    public void deleteTimerClockSuccess() {

    }

    @Override
    public void deleteTimerClockFailed() {

    }

    /**
     * Starts one connection attempt, either straight to a known MAC or through a discovery that
     * matches mDeviceName, and creates a new timing record for it.
     */
    private void connect(String mMac) {
        // Cleared first, so a discovery that ends before a match reports the device as not found.
        connecting = false;
        // The direct path applies only to the first attempt and only when the code gave a MAC that
        // is neither empty nor the invalid marker; every retry goes through discovery.
        if (mConnectCount.get() == 0 && !StringUtils.isEmpty(mMac) && !StringUtils.equals(mMac, DeviceInfo.STR_INVALID_VALUE)) {
            deviceInfoEntity = new DeviceInfoEntity();
            deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
            deviceInfoEntity.deviceName = mDeviceName;
            // No discovery runs on this path, so startTime1 and time1 are fixed at 1 and
            // startTime2 times the connection alone.
            deviceInfoEntity.startTime1 = 1;
            deviceInfoEntity.time1 = 1;

            deviceInfoEntity.startTime2 = System.currentTimeMillis();
            XJKLog.i(TAG, "使用本地mac地址直接连接手表：" + mMac);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac);

            XJKLog.d("BTController", "蓝牙连接linkActivity mac");
            BTController.getInstance().connect(mDevice, 1, mDeviceName);
            connecting = true;
            return;// 本地连接，不在搜索
        }

        // On a retry, if the batch flag is on and the phone is connected to a 2.4 GHz Wi-Fi, Wi-Fi
        // is switched off and the manager kept so it can be switched back on later; otherwise the
        // field is cleared.
        if (mConnectCount.get() >= 1 && deviceInfoEntity != null) {
            // 重新连接时，按需关闭已连接的2.4G wifi
            wifiManager = new OptBluethoodConnectWifiManager();
            if (SharedUtils.getBoolean("KEY_BT_LINK_BATCH") && wifiManager.wifiIsEnable() && wifiManager.wifiIsConnected() && wifiManager.is24G()) {
                wifiManager.closeWifi();
            } else {
                wifiManager = null;
            }

        }

        // Every discovery attempt starts a new record, so an earlier record that was never saved
        // is lost here.
        deviceInfoEntity = new DeviceInfoEntity();
        deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
        deviceInfoEntity.deviceName = mDeviceName;

        deviceInfoEntity.startTime1 = System.currentTimeMillis();


        int deviceTypeById = XJKDevice.getDeviceTypeById(mDeviceName);
        XJKDeviceManager.getManager().setConnecting(deviceTypeById);

        mBtDiscover.discover(0, new Listener() {
            @Override
            public void onFinishedBt() {
                XJKLog.i(TAG, "手表：发现设备结束");
                // A search that ends without a match drops the record unsaved; the not-found
                // dialog appears only if no connect call was started and the screen is not
                // closing.
                deviceInfoEntity = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !connecting) {
                            XJKLog.i("未搜索到设备", "LinkWatchActivity onFinishedBT");
                            new CustomDialog(LinkWatchActivity.this)
                                    .setContent(getString(R.string.device_not_found_notice))
                                    .setFirstButton(getString(R.string.i_know), new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                });
            }

            @Override
            public void onFinishedBle() {

            }

            @Override
            public boolean onDiscover(BluetoothDevice device, short rssi, double distance) {
                XJKLog.i(TAG, "发现设备");
                // The record being non-null also guards against matches that arrive after the
                // search has ended, because onFinishedBt clears it.
                if (Utils.checkDevice(mDeviceName, device) && deviceInfoEntity != null) {

                    // The listener is removed and discovery stopped before connecting, so a later
                    // match cannot start a second connection.
                    mBtDiscover.removeDiscoverListener(this);

                    mBtDiscover.cancelDiscoverAll();

                    XJKLog.d(TAG, "----------------------设备发现成功" + device.getName());

                    // time1 holds the search duration in milliseconds, from startTime1 to the
                    // match.
                    deviceInfoEntity.time1 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime1);
                    deviceInfoEntity.power = distance;

                    XJKLog.i(TAG, "替换设备");
                    // If the code carried a valid MAC that differs from the address just found,
                    // the device at the code's MAC is connected instead.
                    if (!StringUtils.isEmpty(mMac) && !device.getAddress().equals(mMac) && !StringUtils.equals(mMac, DeviceInfo.STR_INVALID_VALUE)) {
                        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac);
                    }
                    deviceInfoEntity.startTime2 = System.currentTimeMillis();
                    XJKLog.d("BTController", "蓝牙连接linkActivity 设备发现");
                    BTController.getInstance().connect(device, 1, mDeviceName);
                    mDevice = device;
                    connecting = true;
                    // Returning true reports to the discoverer that this device was taken;
                    // non-matching devices return false.
                    return true;
                } else {
                    XJKLog.i(TAG, "不是要连接的设备：" + device.getName() + "   " + device.getAddress());
                }
                return false;
            }
        }, 3, mRetrySum == 0);
    }

    /**
     * Reports a failed bind: it posts the given state as a type 1 event, which
     * receivedBtStateChange handles like any other failure. It then sends an AuthPacket with code
     * 3, drops the link and clears the locally stored device; sync calls it with -6, or with -102
     * for I/O errors.
     */
    final void connectFailed(int state) {
        XJKLog.i(TAG, "连接失败，取消连接");
        BTStateEvent bs = new BTStateEvent(state, 1);
        EventBus.getDefault().post(bs);
        String userId = SharedUtils.getString("key_user_id");
        AuthPacket authPacket = new AuthPacket(userId, 3, 1);
        BTController.getInstance().send(authPacket);
        BTController.getInstance().disconnect();
        LocalModel.clearDeviceInfo(mDeviceName);
        connecting = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Discovery is stopped whenever the screen is no longer visible.
        BTDiscover.getBtDiscover().cancelDiscoverAll();
    }

    @Override
    protected void onDestroy() {
        isBinding = true;
        mRemindPresenter.onDetach();
        mRemindPresenter.onDestroy();
        XJKLog.i(TAG, deviceInfoEntity == null ? "deviceInfoEntity = null" : deviceInfoEntity.toString());
        // A record not yet saved is stored and uploaded before the screen goes away.
        if (null != deviceInfoEntity) {
            saveLinkInfo();
        }
        mBtDiscover.removeDiscoverListener();
        EventBus.getDefault().unregister(this);

        // Runs after unregistering, so no further events can change the binding state during this
        // check.
        bindFailedSet();

        super.onDestroy();
        // Called after super.onDestroy so any connection still in progress is stopped as the
        // screen closes.
        BTController.getInstance().stopUnConpleteConnect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedAuthPacket(AuthPacket authPacket) {
        // Only msgType 1 with status 0 is acted on; every other auth packet is ignored.
        if (authPacket.msgType == 1 &&
                authPacket.msgStatus == 0) {// 蓝牙认证成功返回
            XJKLog.i(TAG, "收到蓝牙认证状态信息：" + authPacket.toString());
            init(rightImageArray, progressArray, 2);
            // A non-null wifiManager means Wi-Fi was switched off for this retry. If the phone has
            // no Wi-Fi, binding goes ahead when a mobile network works; otherwise a dialog waits,
            // and its continue button binds only if a network is back by then.
            if (wifiManager != null && !NetworkUtils.isWifi()) {
                if (NetworkUtils.isWork()) {
                    // The bind uses the packet's userId, or the connected device's name when that
                    // is empty.
                    sync(TextUtils.isEmpty(authPacket.userId) ? mDevice.getName() : authPacket.userId);
                } else {
                    new ConfirmDialog(this).setBtnFirst("").setBtnSecond(getString(R.string.link_go_on))
                            .setTxt(getString(R.string.link_no_network)).setMmCanceledOnTouchOutside(false)
                            .setOnConfirmListener(new OnConfirmListener() {
                                @Override
                                public void confirm(ConfirmDialog dialog, boolean ok) {
                                    if (ok) {
                                        if (NetworkUtils.isWork() || NetworkUtils.isWifi()) {
                                            sync(TextUtils.isEmpty(authPacket.userId) ? mDevice.getName() : authPacket.userId);
                                        }
                                    }
                                }
                            }).show();
                }
            } else {
                sync(TextUtils.isEmpty(authPacket.userId) ? mDevice.getName() : authPacket.userId);
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        XJKLog.i(TAG, event.toString() + "     " + BTStatus.getDesc(event.state));
        // The condition reduces to skipping events of type 0 while isBinding is true. Example:
        // type 1 events are always handled, and type 0 events are handled only after sync has set
        // isBinding to false.
        if (1 != event.type && (0 == event.type && isBinding)) {
            return;
        }
        switch (event.state) {
            case BTStatus.CONNECTING:
                XJKLog.i(TAG, "BTStatus.CONNECTING   deviceInfoEntity=" + deviceInfoEntity);
                XJKLog.d(TAG, "连接蓝牙开始时间：" + DateUtils.getTimeString(System.currentTimeMillis(), 1));
                init(rightImageArray, progressArray, 0);
                break;
            case BTStatus.CONNECTED:
                XJKLog.i(TAG, "BTStatus.CONNECTED   deviceInfoEntity=" + deviceInfoEntity);
                XJKLog.d(TAG, "连接蓝牙成功时间：" + DateUtils.getTimeString(System.currentTimeMillis(), 1));
                // Turns Wi-Fi back on at connection time when the phone has no network and Wi-Fi
                // was switched off for this retry.
                if (!NetworkUtils.isConnected() && wifiManager != null) {
                    wifiManager.openWifi();
                }
                break;
            case BTStatus.SOCKET_OPENED:
                XJKLog.i(TAG, "BTStatus.SOCKET_OPENED   deviceInfoEntity=" + deviceInfoEntity);
                if (null != deviceInfoEntity) {
                    // time2 is measured from the connect call, or from BONDED if pairing was
                    // needed, up to the socket opening; startTime3 then starts timing the auth
                    // step.
                    deviceInfoEntity.isSuccess = 1;
                    deviceInfoEntity.time2 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime2);
                    deviceInfoEntity.startTime3 = System.currentTimeMillis();
                }
                XJKLog.d(TAG, "SOCKET_OPENED开始时间：" + DateUtils.getTimeString(System.currentTimeMillis(), 1));
                init(rightImageArray, progressArray, 1);
                break;
            case BTStatus.AUTH_WAIT:
                XJKLog.i(TAG, "BTStatus.AUTH_WAIT   deviceInfoEntity=" + deviceInfoEntity);
                break;
            case BTStatus.AUTH_SUCCESS:
                XJKLog.i(TAG, "BTStatus.AUTH_SUCCESS   deviceInfoEntity=" + deviceInfoEntity);
                if (null != deviceInfoEntity) {
                    deviceInfoEntity.time3 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime3);
                }
                XJKLog.d(TAG, "蓝牙配对数据同步开始时间：：" + DateUtils.getTimeString(System.currentTimeMillis(), 1));
                init(rightImageArray, progressArray, 3);
                break;
            case BTStatus.SYNC_SUCCESS:// 同步数据成功了，绑定成功
                XJKLog.i(TAG, "BTStatus.SYNC_SUCCESS   deviceInfoEntity=" + deviceInfoEntity);
                // The Wi-Fi switched off for the retry is turned back on and the manager dropped,
                // so it is not reopened a second time.
                if (wifiManager != null) {
                    wifiManager.openWifi();
                    wifiManager = null;
                }

                String userId = SharedUtils.getString("key_user_id");
                // Fetches up to 200 reminders; the result comes back through
                // queryTimerClockListSuccess, which sends them to the watch.
                mRemindPresenter.queryTimerClockList(userId, 0, 200);

                startActivity(new Intent(LinkWatchActivity.this, BindSuccessActivity.class));
                EventBus.getDefault().post(new BindSuccessEvent());
                setResult(RESULT_OK);
                // finish only schedules the close, so the cleanup and the analysis flag below
                // still run in this call.
                finish();

                checkAndRemoveSameDevice();

                // 检查是否展示分析结果页面
                dealDeviceCheck();

                XJKLog.i(TAG, "setResult:RESULT_OK");
                break;
            case BTStatus.BONDING:
                XJKLog.i(TAG, "BTStatus.BONDING   deviceInfoEntity=" + deviceInfoEntity);
                // Marks that system pairing was needed, so BONDED restarts startTime2 and time2
                // leaves out the pairing time.
                if (null != deviceInfoEntity) {
                    deviceInfoEntity.isNeedBound = 1;
                }
                break;
            case BTStatus.BONDED:
                XJKLog.i(TAG, "BTStatus.BONDED   deviceInfoEntity=" + deviceInfoEntity);
                if (null != deviceInfoEntity && deviceInfoEntity.isNeedBound == 1) {
                    deviceInfoEntity.startTime2 = System.currentTimeMillis();
                }
                break;
            // sync posts -6 after a successful bind, and connectFailed posts it after a rejected
            // one; here it only saves the record.
            case -6:
                if (null != deviceInfoEntity) {
                    saveLinkInfo();
                }
                break;
            case -5:
            case -4:
                // Set before the dialog opens so a later unknown state cannot close the screen
                // behind it; Retry clears it and starts again with the counter at 0.
                dialogShowUnCouldFinish = true;
                if (null != deviceInfoEntity) {
                    saveLinkInfo();
                }
                LocalModel.clearDeviceInfo(mDeviceName);
                new CustomDialog(this).setContent(getString(R.string.link_refuse_by_watch_notice))
                        .setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setSecondButton(getString(R.string.retry), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowUnCouldFinish = false;
                                dialog.dismiss();
                                startConnect(false);
                            }
                        }).show();
                break;
            case 0:
                if (null != deviceInfoEntity) {
                    saveLinkInfo();
                }
                XJKLog.i(TAG, "未知情况");
                // Two reconnects are allowed: the counter goes 0 to 1 to 2 across two failures,
                // and the third failure gives up.
                if (mConnectCount.get() < 2) {
                    XJKLog.i(TAG, "--2重试连接：" + mConnectCount.get());
                    startConnect(true);

                } else {
                    XJKLog.i(TAG, "重试次数使用完--");
                    ToastUtils.show(this, getString(R.string.watch_link_failed_please_retry));
                    if (!dialogShowUnCouldFinish) {
                        finish();
                    }
                }
                break;
            // Same retry rule as state 0, but once retries are used up the screen closes even if a
            // dialog is showing.
            case -101:// 连接超时
                if (null != deviceInfoEntity) {
                    saveLinkInfo();
                }
                XJKLog.i(TAG, "手表回复消息超时");
                if (mConnectCount.get() < 2) {
                    XJKLog.i(TAG, "--1重试连接：" + mConnectCount.get());
                    startConnect(true);
                    break;
                }
                XJKLog.i(TAG, "重试次数使用完--");
                showToastDialog(getString(R.string.failed_to_communicate_with_watch_please_retry), null);
                finish();
                break;
            case BTStatus.CONNECT_FAILED:
                XJKLog.i(TAG, "BTStatus.CONNECT_FAILED");
                if (null != deviceInfoEntity) {
                    deviceInfoEntity.isSuccess = 0;
                    deviceInfoEntity.time2 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime2);
                    saveLinkInfo();
                }
                // startConnect(false) zeroes the counter, so the retry takes the direct-MAC path,
                // and the earlier count is raised by one only afterwards.
                if (mConnectCount.get() < 2) {
                    dialogShowUnCouldFinish = false;
                    int failedCount = mConnectCount.get();
                    startConnect(false);
                    mConnectCount.set(failedCount + 1);

                    break;

                } else {
                    // Retries are used up; the counter goes back to 0 so that the Retry button
                    // starts with the direct MAC path.
                    dialogShowUnCouldFinish = true;
                    mConnectCount.set(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new CustomDialog(LinkWatchActivity.this)
                                        .setContent(!BluetoothAdapter.getDefaultAdapter().isEnabled() ? getString(R.string.bt_close)
                                                : getString(R.string.failed_to_communicate_with_watch_please_retry))
                                        .setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }).setSecondButton(getString(R.string.retry), new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialogShowUnCouldFinish = false;
                                                dialog.dismiss();
                                                startConnect(false);
                                            }
                                        }).show();
                            }
                        }
                    });

                }
                break;
            case -1:// 绑定失败
                // The record is dropped without saving; once retries are used up the dialog offers
                // the system Bluetooth settings, and either button or dismissing it closes the
                // screen.
                deviceInfoEntity = null;
                if (mConnectCount.get() < 2) {
                    long time = System.currentTimeMillis();
                    XJKLog.d(TAG, "绑定失败，重新连接开始时间：" + DateUtils.getTimeString(time, 1));

                    dialogShowUnCouldFinish = false;
                    startConnect(true);
                } else {
                    dialogShowUnCouldFinish = true;
                    new CustomDialog(this, false)
                            .setContent(getString(R.string.bt_pair_failed_manually_notice, mDeviceName))
                            .setFirstButton(getString(R.string.i_know), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setSecondButton(getString(R.string.go_pair), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialogShowUnCouldFinish = false;
                                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                    finish();
                                }
                            })
                            .setDismissCallback(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .show();
                }
                break;
            case -102:// 网络异常
                if (null != deviceInfoEntity) {
                    saveLinkInfo();
                }
                // Network failures from the server bind, posted by connectFailed(-102), show a
                // dialog that closes the screen however it is dismissed.
                dialogShowUnCouldFinish = true;
                new CustomDialog(this)
                        .setContent(getString(R.string.network_anomally_check_network))
                        .setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setDismissCallback(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
                break;
            default:
                XJKLog.i(TAG, "================未知state:" + event.state + "    " + BTStatus.getDesc(event.state) + "   deviceInfoEntity=" + deviceInfoEntity);
                // While a dialog is deciding the outcome, unknown states are ignored entirely,
                // including saving the record.
                if (dialogShowUnCouldFinish) {
                    break;
                }
                if (null != deviceInfoEntity) {
                    deviceInfoEntity.isSuccess = 0;
                    saveLinkInfo();
                }
                // Unknown states of 0 or more only save the record; negative ones retry under the
                // same two-reconnect limit.
                if (event.state < 0) {
                    if (mConnectCount.get() < 2) {
                        XJKLog.i(TAG, "重试连接：" + mConnectCount.get());
                        startConnect(true);
                    } else {
                        XJKLog.i(TAG, "重试次数使用完");
                        if (!dialogShowUnCouldFinish) {
                            finish();
                        }
                    }
                }
                break;
        }
    }


    /**
     * Writes key_is_show_analysis_result as 1 when the bound number occurs in the stored control
     * string or when the first-connect flag is still 0, and as 0 otherwise. Example: control
     * "A1,B2" with number "B2" gives 1.
     */
    private void dealDeviceCheck() {
        String controlNumbers = SharedUtils.getString("key_device_check_control_number", "");
        int isFirstl1BtConnect = SharedUtils.getInt("key_l1_show_analysis_result_flag", 0);
        // The control list is matched with contains, so the number only has to occur somewhere in
        // the stored string.
        if ((!TextUtils.isEmpty(controlNumbers) && controlNumbers.contains(mBindDeviceNumber)) || isFirstl1BtConnect == 0) {
            SharedUtils.putInt("key_is_show_analysis_result", 1);
        } else {
            SharedUtils.putInt("key_is_show_analysis_result", 0);
        }
    }

    private void checkAndRemoveSameDevice() {
        // Acts only when an existing device of the same type was found at scan time and its number
        // differs from the valid number just bound.
        if (mLatestSameBindDeviceInfo != null && !DeviceInfo.isValueInvalid(mBindDeviceNumber) && !mLatestSameBindDeviceInfo.number.equals(mBindDeviceNumber)) {
            final int deviceType = XJKDevice.getDeviceTypeById(mLatestSameBindDeviceInfo.number);

            // The two TXJ types are unbound through the BLE controller; all others are unbound
            // through the Bluetooth controller, and the pending watch upgrade is reset.
            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD || deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                BLEController.getController().unbindBle(mLatestSameBindDeviceInfo.number, mBindDeviceNumber);
            } else {
                BTController.getInstance().unForceBind(mLatestSameBindDeviceInfo.number, 0, mBindDeviceNumber);
                WatchUpgradeManager.getInstance().forceResetUpdate();
            }
        }
        finish();
    }


    /**
     * Stores the timing record in the local database, uploads it as a flat string map and clears
     * it, so a record is sent only once even if several states or onDestroy call this.
     */
    public void saveLinkInfo() {
        if (deviceInfoEntity != null) {
            // The brand, model and system version are joined with "|" into one field.
            deviceInfoEntity.phoneBrand = PhoneInfo.getDeviceBrand() + "|" + PhoneInfo.getSystemModel() + "|" + PhoneInfo.getSystemVersion();
            // totalTime receives the current timestamp, not a duration.
            deviceInfoEntity.totalTime = System.currentTimeMillis();
            DataBaseHelper.getInstance().insert(deviceInfoEntity);
            Map<String, String> deviceInfoMap = new HashMap<>(16);
            try {
                JSONObject json = new JSONObject(JsonUtils.toJson(deviceInfoEntity));
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // JSONObject.getString turns numbers and other values into strings, so every
                    // field goes into the upload map as text.
                    deviceInfoMap.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The upload runs on the io scheduler; its result is only logged and nothing is
            // retried.
            HttpEngine.api().btLinkStatusGather(deviceInfoMap)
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
            // Cleared right after the upload is scheduled, without waiting for its result.
            deviceInfoEntity = null;
        }
    }

    /**
     * Binds the watch to the account on the server with the name, Bluetooth address and version
     * from the scan, then reports the outcome to the watch and moves the steps forward. The bind
     * is tied to applyDestroyEvent().
     */
    private void sync(String bleName) {
        XJKLog.i(TAG, "sync:" + bleName);
        DeviceUtils.bind(bleName, mDevice.getAddress(), mDeviceVersion,true,
                this, applyDestroyEvent(), new DeviceUtils.OnResult() {

                    @Override
                    public void onSuccess(BindWatchBean bean, Result<String> result) {
                        try {
                            // The server result is parsed as BTInfo and stored locally with the
                            // current user id; exceptions in this block are only logged and leave
                            // the steps unchanged.
                            BTInfo btInfo = JsonUtils.fromJson(result.result, BTInfo.class);
                            XJKLog.i(TAG, "保存蓝牙信息成功:" + btInfo);
                            if (btInfo != null) {
                                btInfo.userId = SharedUtils.getString("key_user_id");
                                LocalModel.putDeviceInfo(btInfo);
                                SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);
                            }

                            // The type 1 event with state -6 makes receivedBtStateChange save and
                            // upload the timing record.
                            BTStateEvent bs = new BTStateEvent(-6, 1);
                            EventBus.getDefault().post(bs);

                            String userId = SharedUtils.getString("key_user_id");
                            // An AuthPacket with code 0 tells the watch the bind succeeded;
                            // isBinding is cleared after it so type 0 events are handled from then
                            // on.
                            AuthPacket packet = new AuthPacket(userId, 0);

                            BTController.getInstance().send(packet);
                            isBinding = false;
                            init(rightImageArray, progressArray, 4);
                            LocalModel.syncAllBoundWatches();
                        } catch (Exception e) {
                            XJKLog.e(TAG, "绑定手表异常:" + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFail(BindWatchBean bean, Result<String> baseResult) {


                        // In manufacturer or production mode, the server's "device not found"
                        // reply is treated as success: BTInfo is built from the request bean and
                        // the same packet and event follow as in onSuccess.
                        if ((Config.isManufacturer() || DebugController.beProducMode)
                                && "不存在该设备".equals(baseResult.reason)) {
                            BTInfo btInfo = new BTInfo();
                            btInfo.address = bean.address;
                            btInfo.id = String.valueOf(0);
                            btInfo.model = bean.model;
                            btInfo.name = bean.name;
                            btInfo.number = bean.number;
                            btInfo.type = 0;
                            btInfo.version = bean.version;
                            btInfo.userId = SharedUtils.getString("key_user_id");
                            LocalModel.putDeviceInfo(btInfo);
                            SharedUtils.putString("KEY_NET_UNBOUND_FAIL_SAVE_ID", null);

                            BTStateEvent bs = new BTStateEvent(-6, 1);
                            EventBus.getDefault().post(bs);

                            String userId = SharedUtils.getString("key_user_id");
                            AuthPacket authPacket = new AuthPacket(userId, 0);
                            BTController.getInstance().send(authPacket);
                            init(rightImageArray, progressArray, 4);
                        } else {
                            // Any other failure marks the link as failed and shows the server's
                            // reason; closing that dialog finishes the screen.
                            connectFailed(-6);
                            dialogShowUnCouldFinish = true;
                            showToastDialog(baseResult.reason, (dialog, which) -> finish());
                        }
                        if (baseResult != null) {
                            XJKLog.i(TAG, "保存蓝牙信息失败:" + baseResult.reason);
                        }
                    }

                    @Override
                    public void onError(BindWatchBean bean, Throwable e) {
                        // I/O errors are reported as -102, which shows the network dialog; every
                        // other error is reported as -6.
                        if (e instanceof IOException) {
                            connectFailed(-102);
                        } else {
                            connectFailed(-6);
                        }
                        XJKLog.i(TAG, "保存蓝牙信息失败:" + e.getLocalizedMessage());
                    }
                });

        BindWatchBean bindWatchBean = new BindWatchBean();

        if (!TextUtils.isEmpty(bleName)) {
            if (bleName.contains("JKW") || bleName.contains("JK3")) {
                bindWatchBean.type = 0;
                bindWatchBean.model = "jkwear";
            } else if (bleName.contains("JKC")) {
                bindWatchBean.type = 1;
                bindWatchBean.model = "jkcare";
            } else {
                bindWatchBean.type = 2;
                bindWatchBean.model = "txj";
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedWatchInfo(WatchInfoPacket watchInfoPacket) {
        XJKLog.i(TAG, "收到手表信息" + JsonUtils.toJson(watchInfoPacket));

        // Watch info is the last event of the flow, so the indicator moves to the final step.
        init(rightImageArray, progressArray, 5);

    }

    /**
     * Moves the six-step indicator forward. Step 0 is set on CONNECTING, 1 on SOCKET_OPENED, 2 on
     * the auth packet, 3 on AUTH_SUCCESS, 4 after the server bind and 5 when watch info arrives.
     * Once past step 0 it never moves back, but repeating the current step is allowed.
     * setStatusPosition must be 0 to 5, because progressArray has no entry outside that range.
     */
    public void init(SparseArray<ImageView> rightImageArray, SparseArray<ProgressBar> progressArray, int setStatusPosition) {

        if (mCurrentStatus != 0) {
            if (mCurrentStatus > setStatusPosition) {
                return;
            }
        }

        mCurrentStatus = setStatusPosition;
        // Each step is worth 20 percent, so step 5 fills the bar. Example: step 3 sets 60, shows
        // check marks 0 to 2 and shows spinner 3.
        progress.setProgress(setStatusPosition * 20);
        for (int i = 0; i < rightImageArray.size(); i++) {
            rightImageArray.get(i).setVisibility(View.GONE);
        }

        for (int i = 0; i <= setStatusPosition - 1; i++) {
            rightImageArray.get(i).setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < progressArray.size(); i++) {
            progressArray.get(i).setVisibility(View.GONE);
        }
        progressArray.get(setStatusPosition).setVisibility(View.VISIBLE);
    }

    /**
     * Value of LAST_BIND_DEVICE read in onCreate, before this bind could change it.
     */
    private String mLastBindDeviceId;
    static final String LAST_BIND_DEVICE = "last_bind_device";

    /**
     * If the stored last-bind id names a device that has no local info, the value read at start is
     * written back. A value that is empty or that points to a stored device is left as it is.
     */
    private void bindFailedSet() {
        String lastBindDevice = SharedUtils.getString(LAST_BIND_DEVICE);
        if (!TextUtils.isEmpty(lastBindDevice) && LocalModel.getDeviceInfo(lastBindDevice) == null) {
            SharedUtils.putString(LAST_BIND_DEVICE, mLastBindDeviceId);
        }
    }
}
