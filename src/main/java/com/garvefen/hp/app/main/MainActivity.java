/*
 * Keeps the home screen's device header in step with three sources: DeviceConnector callbacks, BLE
 * info from the ECG recorders, and EventBus events for the watch. Nearly every path ends in
 * checkHasBoundDevice, which redraws the icon, state text, heart animation and measure entry from
 * the bound record and the current device, so callers change state first and redraw last.
 * needCheckUpdate goes from 0 to 1 on a BLE connect. A system info that starts an upgrade check
 * sets it to 2, the finished check sets 3, and a disconnect sets 0. Only at 3 does a system info
 * open real-time ECG or fetch history.
 */
package com.garvefen.hp.app.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.BTUpdateActivity;
import com.garvefen.hp.app.activity.DeviceFindActivity;
import com.garvefen.hp.app.activity.LinkTXJActivity;
import com.garvefen.hp.app.activity.LinkWatchActivity;
import com.garvefen.hp.app.activity.MainPageQRScannerActivity;
import com.garvefen.hp.app.activity.TXJUpdateActivity;
import com.garvefen.hp.app.activity.WifiUpdateWtahcSoftActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetect;
import com.garvefen.hp.app.ecg.TXJ3RealECGActivity;
import com.garvefen.hp.app.ecg.TXJRealECGActivity;
import com.garvefen.hp.app.main.data.DeviceConnector;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.app.user.TxjUserGuideActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.PedometerPacket;
import com.garvefen.hp.bt.packet.PhoneFindPacket;
import com.garvefen.hp.bt.packet.WatchAFPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.DeviceNotCompatible;
import com.garvefen.hp.entity.RefreshTXJPower;
import com.garvefen.hp.entity.WifiUpdateEntity;
import com.garvefen.hp.event.BLEHasData;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ConsultNewMessageEvent;
import com.garvefen.hp.event.DownloadBoundDataEvent;
import com.garvefen.hp.event.NoDataDisconnectBTEvent;
import com.garvefen.hp.event.RefreshStep;
import com.garvefen.hp.event.SyncDeviceInfoSuccess;
import com.garvefen.hp.event.TXJGetSysInfo;
import com.garvefen.hp.event.UnBoundWatchStatusEvent;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.MessageModel;
import com.garvefen.hp.model.UploadModel;
import com.garvefen.hp.sensor.DeviceFileUploadManager;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.txj3.mark.BluetoothMarkController;
import com.garvefen.hp.txj3.mark.MarkController;
import com.garvefen.hp.txj3.mark.WebSocketMarkController;
import com.garvefen.hp.utils.ActivityLifecycleCallbacksAdapter;
import com.garvefen.hp.utils.AppUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.UpdateManager;
import com.garvefen.hp.websocket.WebSocketController;
import com.garvefen.hp.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页。承载本包的首页视图（BasePage：简单模式 SamplePage、普通模式 NormalPage，由 LanuchModule 的模式决定），
 * 顶部是当前设备：图标、连接状态（连接动画 BTConnectIndicatorExecutor，连上后心跳图标 HeartIconExecutor）、步数、
 * 心电记录仪的实时测量入口。设备的自动连接交给 DeviceConnector，APP 与心电记录仪的升级检查交给 UpgradePresenter，
 * 三导记录仪的数据注记（MarkController）在这里开始。
 */
public class MainActivity extends BaseActivity implements UpgradeView, DeviceConnector.OnConnectStateChangeListener {

    /**
     * 当前的首页，销毁时清空。手表开始实时心电时 DeviceFileUploadManager 借它打开测量页。
     */
    public static MainActivity mMainActivity;

    /**
     * 首页建好并显示后为 true，销毁后为 false。为 false 时首页菜单的点击不响应（见 BasePage）。
     */
    public static boolean mIsGuide = false;

    /**
     * 手表认证被拒（已被解绑）时的提示框，每次都重新创建。
     */
    static CustomDialog mDeviceUnbindAlready;

    /**
     * 判断“当前是否已有设备”并显示解绑提示时持有的锁。
     */
    final Object mMainObjLock = new Object();

    /**
     * Main-thread handler that TXJEventManager and DiseaseDetect receive for their timed work; it
     * also carries the delayed reconnect. onDestroy clears all of its callbacks at once.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 手动连接的次数。0 表示自动连接（已配对且有 MAC 时直接连接）；点击设备图标重连时加一，连上后归零。
     * DeviceConnector 读取它决定走快速连接还是搜索连接。
     */
    public int manual = 0;

    /**
     * 生产模式下连上心电记录仪时的灯光确认框，建一次后复用。
     */
    CustomDialog txjManufactureDialog;

    /**
     * Runs the connect flow with this activity as its listener. Its callbacks may arrive off the
     * main thread, so every one below moves to the UI thread first.
     */
    public DeviceConnector deviceConnector;

    /**
     * Reports both app and recorder upgrade results through the UpgradeView methods at the end of
     * the class.
     */
    UpgradePresenter mUpgradePresenter;

    /**
     * 三导记录仪的数据注记，每次开始测量时新建，开始后交给 TXJ3RealECGActivity。
     */
    MarkController markController;

    /**
     * 心电记录仪升级检查的进度：0 未连接，1 连接后待检查，2 检查中，3 检查完毕。
     * 检查完毕后到达的系统信息才会打开实时心电或下载历史记录。
     */
    int needCheckUpdate = 0;

    /**
     * 用户点了实时测量。检查完毕后的下一条系统信息据此打开实时心电（导联脱落时打开佩戴指引）。
     */
    boolean mIsRealTime = false;

    /**
     * Device icon; checkHasBoundDevice and each recorder system info both set its image.
     */
    ImageView mIvDevice;
    private TextView mTvDeviceState;
    private TextView mTvSteps;
    private View mTvMeasure;

    private HeartIconExecutor mHeartIconExecutor;
    private BTConnectIndicatorExecutor mBTConnectIndicatorExecutor;
    private BasePage.PageSwitcher mPageSwitcher;
    /**
     * 当前显示的首页（BasePage.PageSwitcher 的下标），-1 表示还没显示。
     */
    private int mCurrentPage = -1;
    private UpdateManager mUpdateManager;
    /**
     * 心电记录仪升级检查得到的升级包信息，下载完成后用来提示版本。
     */
    private SyncDataInfo mTxjSyncDataInfo;
    private CustomDialog mBindTxjDialog;
    private CustomDialog mTxjUpdateDialog;
    /**
     * 手表连接失败后的重试次数，最多 DeviceConnector.MAX_RETRY_TIMES 次，连上或手动连接时归零。
     */
    private int mConnectRetryTimes = 0;

    /**
     * On BLE connect, sends light control 1 and shows a confirmation dialog; its button sends 0.
     * 只在生产模式下注册。
     */
    private final OnBleConnectListenner mManufactureBleConnectListener = new OnBleConnectListenner() {
        // Outer instance captured once for every callback and lambda below.
        final MainActivity mainActivity = MainActivity.this;

        @Override
        public void onBleConnected() {
            // The connection is rechecked before sending; if it is down, only a log is written.
            if (!BLEController.isConnected()) {
                XJKLog.i(mainActivity.TAG, "BLE not connected when commandLightControll");
                return;
            }
            BLEController.getController()
                    .sendCommandOrdered(TxjSendCommand.commandLightControll(1), (ok) -> {
                        // A failed send only logs; no dialog is shown.
                        if (!ok) {
                            XJKLog.i(mainActivity.TAG, "BLE commandLightControll 1 fail");
                        } else {
                            XJKLog.i(mainActivity.TAG, "BLE commandLightControll 1 ok");

                            // Wrapped in a Runnable so the same code can run now or on the next
                            // resume.
                            Runnable runnable = () -> {
                                // A finishing or destroyed activity gets no dialog.
                                if (!(mainActivity.isFinishing() || mainActivity.isDestroyed())) {
                                    // The dialog is created once and reused, so later connects show
                                    // the same instance.
                                    if (mainActivity.txjManufactureDialog == null) {
                                        mainActivity.txjManufactureDialog = new CustomDialog(mainActivity);
                                        mainActivity.txjManufactureDialog.setContent("已连接设备，在您确认之前，设备将保持绿灯、黄灯常亮");
                                        mainActivity.txjManufactureDialog.setFirstButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Sends light control 0 after dismissing; "ok" is also logged when BLE is not connected,
                                                // because no command is sent then.
                                                dialog.dismiss();
                                                if (BLEController.isConnected()
                                                        && !BLEController.getController().sendCommand(TxjSendCommand.commandLightControll(0))) {
                                                    XJKLog.i(mainActivity.TAG, "BLE commandLightControll 0 fail");
                                                } else {
                                                    XJKLog.i(mainActivity.TAG, "BLE commandLightControll 0 ok");
                                                }
                                            }
                                        });
                                    } else {
                                        XJKLog.i(mainActivity.TAG, "BLE controll newInstance = false");
                                    }
                                    mainActivity.txjManufactureDialog.show();
                                }
                            };
                            // If MainActivity is not the current activity, showing waits until it next
                            // resumes.
                            if (ActivityController.getInstance().currentActivity() == mainActivity) {
                                runnable.run();
                            } else {
                                // One-shot callback: it unregisters itself after running the
                                // dialog on this activity's next resume, or without running it
                                // when this activity is destroyed. Events from other activities
                                // are ignored.
                                XJKApplication.getInstance().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                                    @Override
                                    public void onActivityDestroyed(Activity activity) {
                                        if (activity == mainActivity) {
                                            XJKApplication.getInstance()
                                                    .unregisterActivityLifecycleCallbacks(this);
                                        }
                                    }

                                    @Override
                                    public void onActivityResumed(Activity activity) {
                                        if (activity == mainActivity) {
                                            runnable.run();
                                            XJKApplication.getInstance()
                                                    .unregisterActivityLifecycleCallbacks(this);
                                        }
                                    }
                                });
                            }
                        }
                    });

        }

        /**
         * Disconnect and connect failure need no handling here.
         */
        @Override
        public void onBleDisconnected(int type, String connectMac) {

        }

        @Override
        public void onConnectFail(int retryTimeMax) {

        }
    };

    /**
     * Reacts to device info arriving over BLE; both info callbacks move to the UI thread before
     * touching views or the current device.
     */
    private final OnBleInfoListener mOnBleInfoListener = new OnBleInfoListener() {
        // Outer instance used by both info callbacks and their UI lambdas.
        final MainActivity mainActivity = MainActivity.this;

        @Override
        public void onSystemInfoBean(SystemInfoBean systemInfo) {
            // Loading is dismissed on the calling thread, before the UI work runs.
            mainActivity.dismissLoading();
            mainActivity.runOnUiThread(() -> {
                WatchInfoPacket deviceInfo = XJKDeviceManager.getManager().getCurrentDevice();
                if (deviceInfo != null) {
                    // Power is posted as the raw text, then stored on the device as a number.
                    EventBus.getDefault().post(new RefreshTXJPower(systemInfo.getMv()));
                    // getMv() must be a decimal integer string, otherwise parseInt throws inside the
                    // UI runnable; the power event has already been posted by then.
                    deviceInfo.power = Integer.parseInt(systemInfo.getMv());
                    // Lead status and firmware version are kept on the shared device packet, where
                    // checkHasBoundDevice and the upgrade check read them.
                    deviceInfo.txjLeadStatus = systemInfo.statuKey;
                    deviceInfo.txjVersion = systemInfo.getXjkVersion();
                    // statuKey 0 shows the normal icon; any other value shows the falloff icon.
                    if (systemInfo.statuKey == 0) {
                        mainActivity.mIvDevice.setImageResource(R.drawable.icon_txj);
                    } else {
                        mainActivity.mIvDevice.setImageResource(R.drawable.txj_binding_falloff);
                    }

                    // Only the first record whose number matches the device name is updated, saved
                    // locally and uploaded.
                    List<DeviceInfo> deviceInfos = DataBaseHelper.getInstance().query(new QueryBuilder<DeviceInfo>(DeviceInfo.class).whereEquals("number", deviceInfo.name));
                    if (deviceInfos != null && deviceInfos.size() > 0) {
                        DeviceInfo info = deviceInfos.get(0);
                        info.version = deviceInfo.txjVersion;
                        LocalModel.putDeviceInfo(info);
                        // The upload is tied to this activity's lifetime through
                        // applyDestroyEvent.
                        UploadModel.updateWatchVersion(info.id, info.version)
                                .compose(mainActivity.applyDestroyEvent())
                                .subscribe(new ObserverHandler<Result<String>>(mainActivity) {

                                    /**
                                     * The version upload result needs no handling on success.
                                     */
                                    @Override
                                    public void success(Result<String> result) {
                                    }
                                }.withLoading(false));
                    }
                }
                // This part runs even with no current device; deviceInfo is null-checked wherever it
                // is used below.
                if (systemInfo.getBySoftMode() == 0x32) {
                    // Nested decision on the UI thread: with user info, the path depends on
                    // needCheckUpdate; without it, the path depends on the last bound device.
                    if (systemInfo.getHasUserInfo() == 1) {
                        // needCheckUpdate 3 opens real-time or history views; 1 starts an upgrade
                        // check and moves to 2 first, so the next info does not check again.
                        if (mainActivity.needCheckUpdate == 3) {
                            if (mainActivity.mIsRealTime) {

                                // statuKey 0 opens the ECG screen and clears mIsRealTime; otherwise the guide opens only
                                // while MainActivity is in the foreground, and only then is
                                // mIsRealTime cleared.
                                if (systemInfo.statuKey == 0) {
                                    TXJEventManager.getInstance().cancelHistoryMenu();
                                    Intent intent = new Intent(mainActivity,
                                            TXJRealECGActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mainActivity.startActivity(intent);
                                    mainActivity.mIsRealTime = false;
                                } else {
                                    if (AppUtils.isForeground(mainActivity, MainActivity.class.getName())) {
                                        Intent intent = new Intent(mainActivity, TxjUserGuideActivity.class);
                                        intent.putExtra("ext_videos_type", 6);
                                        mainActivity.startActivity(intent);
                                        mainActivity.toast(mainActivity.getString(R.string.main_lead_fall_tips));
                                        mainActivity.mIsRealTime = false;
                                    }
                                }

                            } else {
                                // With no pending real-time request, each system info at state 3
                                // asks for the history records again.
                                mainActivity.getHistoryMenu();
                            }

                        } else if (mainActivity.needCheckUpdate == 1) {

                            if (deviceInfo != null) {
                                // No upgrade check while the connect spec is query-bind.
                                if (BLEController.connectSpec != BLEController.TXJ_CONNECT_QUERY_BIND) {
                                    mainActivity.needCheckUpdate = 2;
                                    mainActivity.mUpgradePresenter.checkTxj(deviceInfo);
                                }

                            }
                        }

                    } else {//当前无用户信息
                        // Without user info, a bind prompt appears only for a last device of type 3
                        // under auto connect.
                        DeviceInfo d = null;
                        //是否有上次连接的设备 有的话提示用户连接设备
                        if ((d = XJKDeviceManager.getLastDeviceInfo()) != null && 3 == XJKDevice.getDeviceTypeById(d.name)
                        ) {
                            String deviceName = d.name;
                            if (BLEController.connectSpec == BLEController.TXJ_CONNECT_AUTO) {
                                mainActivity.notifyBindTxj(deviceName, true);
                            }
                        }
                    }

                } else {
                    XJKLog.i(mainActivity.TAG, "系统未在APP状态运行");
                    // Other modes go straight to the upgrade check, with the same query-bind
                    // exclusion.
                    if (deviceInfo != null && BLEController.connectSpec != BLEController.TXJ_CONNECT_QUERY_BIND) {
                        mainActivity.needCheckUpdate = 2;
                        mainActivity.mUpgradePresenter.checkTxj(deviceInfo);
                    }
                }
                // Runs after every system info, whichever branch was taken.
                mainActivity.checkHasBoundDevice();
            });

        }

        @Override
        public void onTxj3InfoBean(Txj3InfoBean txj3InfoBean) {
            mainActivity.runOnUiThread(() -> {
                // Type 14 refreshes power, checks binding, then sends the startup command off the UI
                // thread.
                if (txj3InfoBean.getType() == 14) {
                    mainActivity.dismissLoading();
                    WatchInfoPacket deviceInfo = XJKDeviceManager.getManager().getCurrentDevice();
                    if (deviceInfo != null) {
                        // A type 14 info always dismisses loading and redraws the header; power is
                        // only updated when a device is current.
                        EventBus.getDefault().post(new RefreshTXJPower(String.valueOf(txj3InfoBean.getPower())));
                        deviceInfo.power = txj3InfoBean.getPower();
                    }
                    mainActivity.checkHasBoundDevice();
                    // 开机配置
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!BLEController.getController().sendCommand(Txj3SendCommand.commandStartup())) {
                                XJKLog.i(mainActivity.TAG, "开机配置发送失败");
                            }
                        }
                    }).start();
                } else if (txj3InfoBean.getType() == -106) {

                    mainActivity.dismissLoading();

                    // Data packs two digits: the units digit picks the category, the tens digit the
                    // reason. For example, 32 gives category 2, reason 3, and a web server failure
                    // toast.
                    int num = txj3InfoBean.getData() % 10;
                    switch (num) {
                        case 1:
                            // Category 1 shows nothing and keeps the websocket running.
                            break;
                        case 2:
                        {
                            num = txj3InfoBean.getData() / 10;
                            switch (num) {
                                case 2:
                                    mainActivity.toast("设备网络连接失败，请检查网络");
                                    break;
                                case 3:
                                    mainActivity.toast("连接web服务器失败");
                                    break;
                                case 4:
                                    mainActivity.toast("设备模组启动失败");
                                    break;
                                case 5:
                                    mainActivity.toast("设备网络连接不稳定");
                                    break;
                                default:
                                    break;
                            }
                            WebSocketController.getInstance().stop();
                            break;
                        }
                        // Tens digit 1 to 3 picks a text, for example 21 gives the second one; 0 or
                        // above 3 gives the unknown-reason text. This case and case 2 both stop the
                        // websocket.
                        default: {
                            num = txj3InfoBean.getData() / 10;
                            String[] txtList = new String[]{
                                    "未配置wifi",
                                    "连接wifi失败",
                                    "连接web服务器失败"
                            };
                            // Example for this branch: data 13 has units digit 3 and tens digit 1,
                            // so the first text is shown; data 3 has tens digit 0 and shows the
                            // unknown-reason text.
                            mainActivity.toast((num <= 0 || num > txtList.length) ? "mark准备失败，未知原因" : txtList[num - 1]);
                            WebSocketController.getInstance().stop();
                            break;
                        }
                    }

                } else if (txj3InfoBean.getType() == -104) {
                    // The MAC is applied only to a Bluetooth mark controller, and the object is cast
                    // to String.
                    if (mainActivity.markController instanceof BluetoothMarkController) {
                        String mac = txj3InfoBean.getObj();
                        ((BluetoothMarkController) mainActivity.markController).setDeviceMac(mac);
                    }
                }
            });

        }

        @Override
        public void onTimeOut(int type, String message) {
            // Any command timeout dismisses loading, asks the user to retry and releases the BLE
            // manager.
            mainActivity.dismissLoading();
            mainActivity.toast(R.string.txj_no_response_please_retry);
            BLEConnector.getBleManager().release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views exist before anything can call checkHasBoundDevice, and the
        // presenter and DeviceConnector exist before the BLE listener and the connect, whose
        // callbacks use them. mIsGuide is set last.
        super.onCreate(savedInstanceState);
        // 强制升级时首页保持打开
        isMain = true;
        mMainActivity = this;
        setContentView(R.layout.activity_main);
        initView();

        mUpdateManager = new UpdateManager(this);
        mUpgradePresenter = applyPresenter(new UpgradePresenter(this));
        deviceConnector = new DeviceConnector(this, this);
        // 心电记录仪历史记录的定时请求挂在首页的 handler 上
        TXJEventManager.getInstance().init(mMainHandler);
        // Registered before startConnectDevice, so the first system info after a connect has a
        // listener.
        BLEController.getController().addOnBleInfoListener(mOnBleInfoListener);
        if (Config.isManufacturer()) {
            BLEConnector.getBleManager().addOnBleConnectListenner(mManufactureBleConnectListener);
        }
        EventBus.getDefault().register(this);
        // 建立手表文件接收（实时心电、历史文件的接收与上传）
        DeviceFileUploadManager.getInstance();

        initIm();
        mUpgradePresenter.checkAppVersion();
        queryAds();
        // Called with null, since it only reads the stored steps.
        refreshSteps(null);
        checkHasBoundDevice();
        // 房颤确认结果发给手表后的超时挂在首页的 handler 上
        DiseaseDetect.getInstance().init(mMainHandler);
        // Connecting starts only after every listener, handler and view above is ready.
        deviceConnector.startConnectDevice();
        mIsGuide = true;
    }

    private void initView() {
        mIvDevice = (ImageView) findViewById(R.id.iv_device);
        mTvDeviceState = (TextView) findViewById(R.id.tv_device_state);
        mTvSteps = (TextView) findViewById(R.id.tv_steps);
        mTvMeasure = findViewById(R.id.tv_measure);
        mHeartIconExecutor = new HeartIconExecutor(findViewById(R.id.iv_heart));
        mBTConnectIndicatorExecutor = new BTConnectIndicatorExecutor(findViewById(R.id.v_bt_point1),
                findViewById(R.id.v_bt_point2), findViewById(R.id.v_bt_point3));
        bindClick(R.id.iv_device, R.id.tv_measure);

        mPageSwitcher = new BasePage.PageSwitcher(this, (ViewGroup) findViewById(R.id.fl_page_container));
        mPageSwitcher.create();
        switchPage();
    }

    /**
     * 按当前模式显示简单模式或普通模式的首页。模式在“我的”里切换，所以回到首页时再判断一次；
     * 模式没变时不换页（页面不能重复加入容器），宫格都按保存的模块重建。
     */
    private void switchPage() {
        int page = LanuchModule.getMode() == LanuchModule.LAUNCH_MODE_SIMPLE
                ? BasePage.PageSwitcher.PAGE_SAMPLE : BasePage.PageSwitcher.PAGE_NORMAL;
        if (page != mCurrentPage) {
            mPageSwitcher.switchPage(page);
            mCurrentPage = page;
        }
        mPageSwitcher.change(BasePage::reloadMenu);
    }

    /**
     * 用户 id 和 pwd256 都已保存时登录融云（与应用启动时的条件相同）。
     */
    private void initIm() {
        String userId = SharedUtils.getString("key_user_id");
        String pwd = SharedUtils.getString("pwd256");
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(pwd)) {
            return;
        }
        // Only a successful token fetch is logged here.
        RYIMManager.getManager().init(userId, pwd).subscribe(new SampleObserver<String>() {
            final MainActivity mainActivity = MainActivity.this;

            @Override
            public void onNext(String orgCash) {
                XJKLog.i(mainActivity.TAG, "主页获取token完成");
            }
        });
    }

    /**
     * 首页广告（顶部、中部 banner，滚动消息，健康资讯），各页面自己按位置挑选。
     */
    private void queryAds() {
        HttpEngine.api().queryAdList()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<AdInfo>>>(this) {
                    @Override
                    public void success(Result<List<AdInfo>> result) {
                        mPageSwitcher.change(page -> page.updateAds(result.result));
                    }
                }.withLoading(false));
    }

    /**
     * 未读消息数显示在首页菜单上。
     */
    private void queryUnreadMessageCount() {
        String userId = SharedUtils.getString("key_user_id");
        // Skipped when no user id is stored. It runs on every resume, so the badge follows
        // messages read on other screens.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        MessageModel.getUnreadMsgCountInfo(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UnreadMsgCountInfo>>(this) {
                    @Override
                    public void success(Result<UnreadMsgCountInfo> result) {
                        if (result.result != null) {
                            // A null result leaves the menu badges as they are.
                            mPageSwitcher.change(page -> page.menuUpdateNewMessages(result.result));
                        }
                    }
                }.withLoading(false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mode and header are evaluated again on every resume, because both can change on other
        // screens.
        switchPage();
        // 强制升级的下载框在回到应用时的处理
        mUpdateManager.reStoreApp();
        // 回到前台，不再需要“后台无数据断开蓝牙”的定时器
        AlarmBroadCastReceiver.cancelDisconnect(this);
        checkHasBoundDevice();
        queryUnreadMessageCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 切到后台：两分钟内没有蓝牙数据就断开（每收到数据重新计时，见 onBleHasData）
        if (isRunBackGround) {
            // Armed only when the background flag is set; onResume cancels it again.
            AlarmBroadCastReceiver.resetDisconnectTime(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so menu taps stop responding during teardown.
        mIsGuide = false;
        // Guarded so that a newer instance which already took the static reference keeps it.
        if (mMainActivity == this) {
            mMainActivity = null;
        }
        EventBus.getDefault().unregister(this);
        BLEController.getController().removeOnBleInfoListener(mOnBleInfoListener);
        BLEController.getController().removeOnBleConnectListenner(mManufactureBleConnectListener);
        TXJEventManager.getInstance().cancelHistoryMenu();
        AlarmBroadCastReceiver.cancelTxjSysInfoTimer(this);
        // Stops the connect timeout and both animations, so none of them fire after the views are
        // gone.
        deviceConnector.cancelTimeOut();
        mBTConnectIndicatorExecutor.stop();
        mHeartIconExecutor.stop();
        // Drops every pending message on the shared handler, including a pending reconnect and the
        // timed work of TXJEventManager and DiseaseDetect.
        mMainHandler.removeCallbacksAndMessages(null);
        mPageSwitcher.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 自动连接时请求打开的蓝牙已打开，继续连接
        if (requestCode == Utils.REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            // Only the Bluetooth-enable request is handled; if it is declined, connecting stays
            // stopped.
            deviceConnector.startConnectDevice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device:
                onDeviceClick();
                break;
            case R.id.tv_measure:
                startMeasure();
                break;
        }
    }

    /**
     * 没有绑定设备时去扫码绑定；已绑定但未连接时手动重连。
     */
    private void onDeviceClick() {
        if (XJKDeviceManager.getLastDeviceInfo() == null) {
            if (checkNetWork(false)) {
                Intent openQr = new Intent(this, MainPageQRScannerActivity.class);
                openQr.putExtra("ext_is_from_main", true);
                startActivity(openQr);
            }
            return;
        }
        // A connected device makes the tap do nothing.
        if (XJKDeviceManager.getManager().getCurrentDevice() != null) {
            return;
        }
        // 家人账号不连接设备（DeviceConnector 也会拒绝）
        if (SharedUtils.getInt("key_login_user_type", -1) == 1) {
            toast(R.string.family_connection_device_notice);
            return;
        }
        manual++;
        // The retry budget is reset as well, so a manual attempt gets the full MAX_RETRY_TIMES
        // retries.
        mConnectRetryTimes = 0;
        deviceConnector.startConnectDevice();
    }

    /**
     * 实时测量：心电记录仪先取一次系统信息（导联正常才打开实时心电），三导记录仪开始数据注记。
     */
    private void startMeasure() {
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        if (device == null) {
            toast(R.string.tips_bt_is_disconnected);
            return;
        }
        // The type comes from the current device's id, while checkHasBoundDevice uses the bound
        // record's number.
        int type = XJKDevice.getDeviceTypeById(device.id);
        if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            // mIsRealTime is set before the command so that the reply, handled in
            // mOnBleInfoListener, opens the ECG screen; a failed send undoes it at once.
            mIsRealTime = true;
            showLoading(false);
            if (!BLEController.getController().sendCommand(TxjSendCommand.commandGetInformation())) {
                dismissLoading();
                mIsRealTime = false;
                toast(R.string.real_ecg_bt_not_good);
            }
        } else if (type == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            // Other device types do nothing here; the measure entry is only shown for the two
            // recorder types.
            startMark();
        }
    }

    /**
     * 按设置的通道（key_mark_chanel：0 网络 WebSocket，1 经典蓝牙）新建数据注记并开始，打开后进入三导实时心电页。
     */
    private void startMark() {
        // A new controller every time: 0 or a missing setting gives WebSocket, and any other value
        // gives Bluetooth.
        markController = SharedUtils.getInt("key_mark_chanel", 0) == 0
                ? new WebSocketMarkController() : new BluetoothMarkController();
        showLoading(false);
        markController.startMark(new MarkController.OnMarkStateChangeListener() {
            final MainActivity mainActivity = MainActivity.this;

            @Override
            public void onOpen(byte[] data) {
                mainActivity.dismissLoading();
                // The controller is handed over through a static field set before the start; only the raw
                // data travels in the extra.
                TXJ3RealECGActivity.markController = mainActivity.markController;
                mainActivity.startActivity(new Intent(mainActivity, TXJ3RealECGActivity.class)
                        .putExtra("data", data));
            }

            @Override
            public void onError(String message) {
                mainActivity.dismissLoading();
                mainActivity.toast(message);
            }
        });
    }

    /**
     * 下载心电记录仪里的历史记录（只对心电记录仪生效，TXJEventManager 会去重）。
     */
    void getHistoryMenu() {
        TXJEventManager.getInstance().getHistoryMenu();
    }

    /**
     * 连上的心电记录仪里没有用户信息（例如被复位过），提示重新绑定，确认后进入绑定页。
     * releaseConnect 为 true 时先释放当前的（自动）连接，绑定页会以绑定方式重新连接。
     */
    void notifyBindTxj(String deviceName, boolean releaseConnect) {
        // At most one bind prompt at a time: while one is showing, repeat calls return, since
        // system info can arrive again and again.
        if (mBindTxjDialog != null && mBindTxjDialog.isShowing()) {
            return;
        }
        mBindTxjDialog = new CustomDialog(this)
                .setContent(getString(R.string.txj_no_user_info_need_bind))
                .setFirstButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .setSecondButton(getString(R.string.bind_device), (dialog, which) -> {
                    dialog.dismiss();
                    if (releaseConnect) {
                        BLEController.getController().releaseBeforeConnect();
                    }
                    startActivity(new Intent(MainActivity.this, LinkTXJActivity.class)
                            .putExtra("key_data", deviceName));
                });
        mBindTxjDialog.show();
    }

    /**
     * 刷新顶部的设备区：图标、连接状态、心跳图标和实时测量入口。没有绑定设备时显示“设备未绑定”。
     */
    void checkHasBoundDevice() {
        DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        if (deviceInfo == null) {
            // No bound device: default image, not-bound text, hidden measure entry and stopped
            // heart. The connect animation is not touched.
            mIvDevice.setImageResource(R.drawable.watch_img);
            mTvDeviceState.setText(R.string.device_not_bind);
            mTvMeasure.setVisibility(View.GONE);
            mHeartIconExecutor.stop();
            return;
        }
        int type = XJKDevice.getDeviceTypeById(deviceInfo.number);
        WatchInfoPacket devicePacket = XJKDeviceManager.getManager().getCurrentDevice();
        // Example: a watch with a matching id counts as connected at BT state 301 or above. A
        // matching id also counts when the connecting type is either recorder, whatever the BT
        // state.
        int connectingType = XJKDeviceManager.getManager().getConnectingType();
        // 与“我的”页相同：当前设备就是绑定设备，且经典蓝牙已认证（301 以上）或是 BLE 设备
        boolean isConnected = devicePacket != null && StringUtils.equals(devicePacket.id, deviceInfo.number)
                && (BTController.getInstance().getBtState() >= 301 || connectingType == XJKDevice.XJK_DEVICE_TXJ_RXD || connectingType == XJKDevice.XJK_DEVICE_TXJ3_RXD);
        // The lead status is only read when isConnected is true, which guarantees devicePacket is
        // non-null.
        if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            // 导联脱落时显示脱落图标
            mIvDevice.setImageResource(isConnected && devicePacket.txjLeadStatus != 0
                    ? R.drawable.txj_binding_falloff : R.drawable.icon_txj);
        } else if (type == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            mIvDevice.setImageResource(R.drawable.icon_txj3);
        } else if (type == XJKDevice.XJK_DEVICE_JKCARE) {
            mIvDevice.setImageResource(R.drawable.binding_jkcare_bg);
        } else {
            mIvDevice.setImageResource(R.drawable.watch_img);
        }
        if (isConnected) {
            mBTConnectIndicatorExecutor.stop();
            mHeartIconExecutor.start();
            mTvDeviceState.setText(R.string.bt_connectioned);
        } else {
            mHeartIconExecutor.stop();
            // While the connect animation runs, the linking text from setConnecting stays.
            if (!mBTConnectIndicatorExecutor.isRun()) {
                mTvDeviceState.setText(R.string.bt_unlink);
            }
        }
        // 实时测量入口只给连上的心电记录仪和三导记录仪，手表在表上开始测量
        mTvMeasure.setVisibility(isConnected && (type == XJKDevice.XJK_DEVICE_TXJ_RXD || type == XJKDevice.XJK_DEVICE_TXJ3_RXD) ? View.VISIBLE : View.GONE);
    }

    /**
     * 开始连接设备：显示“正在连接”并播放连接动画。DeviceConnector 可能在非主线程调用。
     */
    public void setConnecting(String number) {
        runOnUiThread(() -> {
            XJKLog.i(TAG, "正在连接设备:" + number);
            mBTConnectIndicatorExecutor.start();
            mTvDeviceState.setText(R.string.device_linking);
        });
    }

    /**
     * 定位权限申请通过后继续连接设备。
     */
    public void onLocationGranted() {
        deviceConnector.onRequestLocationResult(true);
    }

    /**
     * 定位权限被拒绝，无法连接设备。
     */
    public void onLocationRefuse() {
        deviceConnector.onRequestLocationResult(false);
        toast(R.string.permission_notice_location);
    }

    //------------------------------- 设备连接状态（DeviceConnector） ---------------------------------

    @Override
    public void onConnecting(String number) {
        // DeviceConnector's connecting callback shares the same UI path as direct callers of
        // setConnecting.
        setConnecting(number);
    }

    @Override
    public void onConnected(int type) {
        runOnUiThread(() -> {
            // A successful connect clears both the manual count and the retry count.
            manual = 0;
            mConnectRetryTimes = 0;
            mBTConnectIndicatorExecutor.stop();
            // Only BLE connects arm the upgrade check; the watch reaches this method with TYPE_BT
            // from receivedBTStateChange.
            if (type == TYPE_BLE) {
                // 连上后第一条系统信息触发升级检查
                needCheckUpdate = 1;
                // 心电记录仪定时取系统信息（见 onTxjGetSysInfo）
                if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                    AlarmBroadCastReceiver.setTxjSysInfoTimer(this);
                }
            }
            checkHasBoundDevice();
        });
    }

    @Override
    public void onDisConnected(int type) {
        runOnUiThread(() -> {
            // A disconnect resets the check and drops a pending real-time request, so the next BLE
            // connect starts again from 1.
            needCheckUpdate = 0;
            mIsRealTime = false;
            AlarmBroadCastReceiver.cancelTxjSysInfoTimer(this);
            checkHasBoundDevice();
        });
    }

    @Override
    public void onConnectTimeOut() {
        runOnUiThread(() -> {
            // A timeout stops the animation before redrawing, so the header falls back to the
            // unlinked or connected text.
            mBTConnectIndicatorExecutor.stop();
            toast(R.string.connect_device_failed);
            checkHasBoundDevice();
        });
    }

    @Override
    public void onCheckConnecting() {
        // 10 秒还没连上，继续等待
        runOnUiThread(() -> mTvDeviceState.setText(R.string.connectioning));
    }

    @Override
    public void onCancelConnect() {
        runOnUiThread(() -> {
            mBTConnectIndicatorExecutor.stop();
            checkHasBoundDevice();
        });
    }

    @Override
    public void onFinishScan(boolean dicover) {
        // 搜索结束且没找到设备
        if (!dicover) {
            runOnUiThread(() -> {
                // Only a scan that found nothing is handled; a scan that found the device leaves
                // the UI to the connect callbacks.
                mBTConnectIndicatorExecutor.stop();
                toast(R.string.device_not_found_notice);
                checkHasBoundDevice();
            });
        }
    }

    //------------------------------- 事件 ---------------------------------

    /**
     * 经典蓝牙（手表）状态。认证完成（301 及以上）即已连接；连接失败（除正常断开 -2 外的负值）时
     * 按绑定信息决定解绑还是重试，重试最多 DeviceConnector.MAX_RETRY_TIMES 次。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBTStateChange(final BTStateEvent event) {
        if (event.state >= 301) {
            // 刷新房颤配置、补发未同步的确认结果，重报未上报的告警
            DiseaseDetect.getInstance().handleOnBtConnected();
            DiseaseDetect.reportCached();
            // Goes through the same path as BLE but with TYPE_BT, which also resets the retry
            // count.
            onConnected(TYPE_BT);
            return;
        }
        // The short-circuit means non-negative states and -2 never touch the counter. The
        // post-increment means failures at counts 0 through MAX_RETRY_TIMES minus 1 are handled,
        // and later failures only redraw.
        if (event.state < 0 && event.state != -2 && mConnectRetryTimes++ < DeviceConnector.MAX_RETRY_TIMES) {
            /*
             * Handles the BT info fetched after a Bluetooth state change; the event captured at construction
             * decides between unbinding and reconnecting.
             */
            LocalModel.getBtInfo(SharedUtils.getString("last_bind_device"))
                    .compose(applyDestroyEvent())
                    .subscribe(new SampleObserver<BTInfo>() {
                        final MainActivity mainActivity = MainActivity.this;

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(@NonNull BTInfo btInfo) {
                            // Null info or an invalid id ends handling here, with neither an unbind nor a retry.
                            if (btInfo == null) {
                                return;
                            }
                            if (DeviceInfo.isValueInvalid(btInfo.id)) {
                                return;
                            }
                            // State -4 unbinds the last bound device, resets the upgrade state and clears the stored
                            // steps before the dialog is prepared.
                            if (event.state == -4) {
                                // The connect timeout is cancelled first, so it cannot fire in the
                                // middle of the unbind.
                                mainActivity.deviceConnector.cancelTimeOut();
                                String last_bind_device = SharedUtils.getString("last_bind_device");
                                BTController.getInstance().unBind(last_bind_device, 0);
                                WatchUpgradeManager.getInstance().forceResetUpdate();
                                XJKLog.w(mainActivity.TAG, "解绑原因：认证拒绝");
                                SharedUtils.putString("key_pedometer", "");//清空步数
                                mainActivity.refreshSteps(null);

                                mainActivity.deviceConnector.cancelConnect();

                                // The dialog is built and stored in the static field every time this runs, but shown
                                // only if there is still no current device, checked under the main lock.
                                ActivityController.getInstance().currentUseFulActivity(LinkWatchActivity.class, activity -> {
                                    MainActivity.mDeviceUnbindAlready = new CustomDialog(mainActivity)
                                            .setContent(mainActivity.getString(R.string.watch_unbind_need_connect_will_use))
                                            .setFirstButton(mainActivity.getString(R.string.i_know), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    synchronized (mainActivity.mMainObjLock) {
                                        if (null == XJKDeviceManager.getManager().getCurrentDevice()) {
                                            // Shown only if no device became current in the
                                            // meantime; the check and the show happen under the
                                            // same lock.
                                            MainActivity.mDeviceUnbindAlready.show();
                                        }
                                    }
                                });
                            } else {
                                // 连接失败重连设备
                                Log.d(mainActivity.TAG, "==========receivedBTStateChange:蓝牙连接失败：" + event.state + "," + event.type);

                                // Any other state retries the connection after 100 ms on the main handler.
                                mainActivity.mMainHandler.postDelayed(() -> {
                                    Log.d(mainActivity.TAG, "重试连接蓝牙：");
                                    mainActivity.deviceConnector.startConnectDevice();
                                }, 100);
                            }
                        }
                    });
        }
        // Redrawn for every state that gets this far; the authenticated path returns early and
        // redraws through onConnected.
        checkHasBoundDevice();
    }

    /**
     * 显示步数（key_pedometer，空时显示默认值）。解绑、退出时步数被清空后也调用它（参数为 null）。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshSteps(RefreshStep event) {
        String steps = SharedUtils.getString("key_pedometer");
        mTvSteps.setText(TextUtils.isEmpty(steps) ? getString(R.string.main_heart_rate_speed_default) : steps);
    }

    /**
     * 手表发来的计步数据，保存后显示。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedPedometer(PedometerPacket packet) {
        // Steps are stored as text under the same key that refreshSteps reads and that unbinding
        // clears.
        SharedUtils.putString("key_pedometer", String.valueOf(packet.steps));
        refreshSteps(null);
    }

    /**
     * 手表的房颤告警或对确认结果的回包，交给 DiseaseDetect。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedWatchAf(WatchAFPacket packet) {
        DiseaseDetect.handleWatchAfReport(packet);
    }

    /**
     * 手表找手机（state 0、mode 0）：没有打开找设备页时打开响铃页，手表的停止由该页处理。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedPhoneFind(PhoneFindPacket packet) {
        // Needs state 0, mode 0, and no find screen already on top, so repeated packets do not
        // stack screens.
        if (packet.state == 0 && packet.mode == 0 && !ActivityController.getInstance().currentActivityIs(DeviceFindActivity.class)) {
            startActivity(new Intent(this, DeviceFindActivity.class).putExtra("find_which", 1).putExtra("mode", packet.mode));
        }
    }

    /**
     * 手表软件与 APP 不配套：提示升级手表软件。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedNotCompatible(DeviceNotCompatible event) {
        new CustomDialog(this).setContent(getString(R.string.watch_not_compatible_need_upgrade))
                .setFirstButton(getString(R.string.i_know), (dialog, which) -> dialog.dismiss()).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadBoundData(DownloadBoundDataEvent event) {
        // Only the OVER state redraws the header.
        if (event.state == DownloadBoundDataEvent.OVER) {
            checkHasBoundDevice();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncDeviceInfoSuccess(SyncDeviceInfoSuccess event) {
        checkHasBoundDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchUnbound(UnBoundWatchStatusEvent event) {
        checkHasBoundDevice();
    }

    /**
     * 设备有新版本时首页菜单显示提示。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchNewVersion(WatchNewVersion event) {
        // hasNew is passed through as is, so the badge can be hidden as well as shown.
        mPageSwitcher.change(page -> page.menuUpdateNewVersion(event.hasNew));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsultNewMessage(ConsultNewMessageEvent event) {
        mPageSwitcher.change(page -> page.menuUpdate(event));
    }

    /**
     * 后台运行时每收到 BLE 数据就重新开始两分钟的断开计时。
     */
    @Subscribe
    public void onBleHasData(BLEHasData event) {
        // With no thread mode, this runs on the posting thread; it only resets a timer.
        if (XJKApplication.getInstance().isRunBackGround) {
            AlarmBroadCastReceiver.resetDisconnectTime(this);
        }
    }

    /**
     * 后台两分钟没有数据：断开蓝牙。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoDataDisconnect(NoDataDisconnectBTEvent event) {
        deviceConnector.disconnect();
    }

    /**
     * 定时取心电记录仪的系统信息（结果见 mOnBleInfoListener），并安排下一次。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTxjGetSysInfo(TXJGetSysInfo event) {
        // The timer is re-armed only inside this check, so polling stops once the current device
        // is no longer this recorder.
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            BLEController.getController().sendCommand(TxjSendCommand.commandGetInformation());
            AlarmBroadCastReceiver.setTxjSysInfoTimer(this);
        }
    }

    //------------------------------- 升级（UpgradePresenter） ---------------------------------

    /**
     * APP 版本检查和心电记录仪升级检查都回调这里。心电记录仪检查中（needCheckUpdate 2）时保存升级包信息；
     * 否则是 APP 的版本信息，比当前版本（106）新时弹出升级框。
     */
    @Override
    public void onCheckApp(SyncDataInfo systemCheckInfo) {
        // State 2 sends the result to mTxjSyncDataInfo and skips the app prompt.
        if (needCheckUpdate == 2) {
            mTxjSyncDataInfo = systemCheckInfo;
            return;
        }
        // Example: code 107 shows the dialog and 106 does not; a null result does nothing.
        if (systemCheckInfo != null && systemCheckInfo.code > 106) {
            // 记录提示时间，当天不再重复提示
            SharedUtils.putString("today_dot_hint_up", System.currentTimeMillis() + "");
            mUpdateManager.showUpdate(systemCheckInfo);
        }
    }

    /**
     * 强制升级：其他页面已经关闭，弹出不可跳过的升级框。
     */
    @Override
    public void mandatoryUpdate(SyncDataInfo systemCheckInfo) {
        mUpdateManager.showUpdate(systemCheckInfo);
    }

    @Override
    public void showTopHint() {
        // Saves the new-version flag, then shows the badge on the pages.
        SharedUtils.putBoolean("app_has_new_version", true);
        mPageSwitcher.change(page -> page.menuUpdateNewVersion(true));
    }

    /**
     * 心电记录仪升级包已下载（content 为文件路径）：电量足够时询问是否升级，否则提示充电。
     */
    @Override
    public void onDownload(String content) {
        WatchInfoPacket packet = XJKDeviceManager.getManager().getCurrentDevice();
        // Needs both a current device and the package info that onCheckApp stored during the
        // check.
        if (packet == null || mTxjSyncDataInfo == null) {
            return;
        }
        // Any earlier prompt is dismissed, so only one upgrade dialog is shown.
        if (mTxjUpdateDialog != null) {
            mTxjUpdateDialog.dismiss();
        }
        // 与设备设置页相同：电量 798 及以上才允许升级
        if (packet.power >= 798) {
            // Example: power 800 gets the upgrade question, 797 gets the charge notice.
            mTxjUpdateDialog = new CustomDialog(this)
                    .setContent(getString(R.string.txj_newest_version_update_notice_content, mTxjSyncDataInfo.info))
                    .setFirstButton(getString(R.string.talk_later), (dialog, which) -> dialog.dismiss())
                    .setSecondButton(getString(R.string.upgrade), (dialog, which) -> {
                        dialog.dismiss();
                        List<BTUpdateEntity> fileList = new ArrayList<>();
                        // The downloaded file is sent as a one-element JSON list under fileList.
                        fileList.add(new BTUpdateEntity(content, 100));
                        Intent intent = new Intent(MainActivity.this, TXJUpdateActivity.class);
                        intent.putExtra("fileList", new Gson().toJson(fileList));
                        startActivity(intent);
                    });
        } else {
            mTxjUpdateDialog = new CustomDialog(this)
                    .setContent(getString(R.string.txj_newest_version_power_low_please_charge))
                    .setFirstButton(getString(R.string.i_know), (dialog, which) -> dialog.dismiss());
        }
        mTxjUpdateDialog.show();
    }

    @Override
    public void onStartCheck() {
        XJKLog.i(TAG, "开始升级检查");
    }

    /**
     * 心电记录仪的升级检查结束（有无新版本、成功失败都会到这里）。
     */
    @Override
    public void onFinishCheck() {
        // Only a running recorder check moves on; a finish that arrives at state 0 or 1 leaves the
        // state alone.
        if (needCheckUpdate == 2) {
            needCheckUpdate = 3;
        }
    }

    @Override
    public void onError(String code) {
        toast(code);
    }

    /**
     * 手表固件升级的结果由 WatchUpgradeManager 处理，首页只记录日志。
     */
    @Override
    public void onDeviceSystemUpdateError() {
        XJKLog.i(TAG, "设备固件升级出错");
    }

    @Override
    public void onDeviceSystemNoUpdate() {
        XJKLog.i(TAG, "设备固件不需要升级");
    }

    @Override
    public void onDeviceSystemNeedUpdate(DeviceSystemUpdateInfo systemUpdateInfo) {
        XJKLog.i(TAG, "设备固件需要升级");
    }

    /**
     * 手表模块升级包已下载到手机（WatchUpgradeManager）：打开蓝牙传输页发给手表。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchUpdateFiles(BTUpdateEntity.BTUpdateEntityList event) {
        // The watch upgrade list also goes as JSON under fileList, the same key as the recorder
        // upgrade.
        startActivity(new Intent(this, BTUpdateActivity.class).putExtra("fileList", new Gson().toJson(event.list)));
    }

    /**
     * 蓝牙发送失败后改走手表热点：打开 WIFI 传输页发给手表。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchWifiUpdateFiles(WifiUpdateEntity.WifiUpdateEntityList event) {
        startActivity(new Intent(this, WifiUpdateWtahcSoftActivity.class).putExtra("fileList", new Gson().toJson(event.list)));
    }
}
