/*
 * Screen that starts binding a JKWEAR or JKCARE watch by scanning its QR code. Tapping the scan
 * button may first ask whether to replace an already bound device. doScan then checks the network,
 * turns Bluetooth on if needed and polls on a worker thread until it is enabled; only then does it
 * request the camera permission and open WatchQRScannerActivity. mIsRunning, guarded by
 * mRunningLock, is shared by that thread, overlapping scans and onDestroy, so overlapping scans
 * open the scanner once and none opens it after onDestroy clears the flag. A RESULT_OK from the
 * scanner, or a QuitBindEvent, closes this screen with RESULT_OK.
 */
package com.garvefen.hp.app.watch;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.Config;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.WatchQRScannerActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.InputWatchNumErrorEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.HelpConnectWatchDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定
 */

public class ConnectWatchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the QR scanner; onActivityResult does not check it and reacts to any
     * RESULT_OK.
     */
    private static final int SCAN_QRCODE_REQUESTCODE = 1;
    /**
     * Intent extra holding the device type; initData falls back to 1 when it is absent.
     */
    public static final String EXT_DEVICE_TYPE = "ext_device_type";
    private static String mConnType;
    private BluetoothDevice mDevice;
    private String mDeviceMac;
    private BTDiscover mBtDiscover;

    private TimeOutHandler mTimeOutHandler;
    private static final long TIME_OUT_SYNC = 3 * 1000;
    private static final int TIME_OUT_INPUT = 15 * 1000;
    private static final int MSG_TIME_OUT = 1;
    private static final int MSG_INPUT_TIME_OUT = 2;

    private static final int RETRY_MAX = 3;//重试次数

    private int mRetrySum = 0;//已经重试的次数

    private ImageView mIvIcon;
    private AtomicInteger mConnectCount = new AtomicInteger(0);
    private boolean mIsShowErrorToast = true;
    private AddWatchDialog mDialog;
    private String mDeviceName;

    /**
     * Cleared under mRunningLock by the polling thread after launching the scanner and by
     * onDestroy, so a pending scan can tell whether it should still open the scanner.
     */
    private Boolean mIsRunning = false;
    private final Object mRunningLock = new Object();
    private int mDeviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_watch);

        title().setTitle(R.string.title_connect_watch);
        mIvIcon = (ImageView) findViewById(R.id.iv_icon);

        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.tv_help).setOnClickListener(this);

        HtmlUtils.setHtmlSourceToTextView(getString(R.string.watch_have_not_show_qr_code_how_to_do), (TextView) findViewById(R.id.tv_help));

        initData();
    }

    private void initData() {
        // Only the two known device types change the icon; any other value keeps the layout's
        // default image.
        mDeviceType = getIntent().getIntExtra(EXT_DEVICE_TYPE, 1);
        if (mDeviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
            mIvIcon.setImageResource(R.drawable.binding_jkwear_bg);
        } else if (mDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            mIvIcon.setImageResource(R.drawable.binding_jkcare_bg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_help:
                new HelpConnectWatchDialog(this,mDeviceType).show();
                break;
            case R.id.btn_scan:
                // A confirmation is needed only when LocalModel reports at least one bound device;
                // otherwise scanning starts at once.
                if (null != LocalModel.getAllBoundDevices() && LocalModel.getAllBoundDevices().size() > 0) {
                    showNoticeDialog();
                } else {
                    doScan();
                }
                break;
            default:
                break;
        }
    }

    private void showNoticeDialog() {
        // 重新扫码连接是否需要解绑(只有生产模式有此开关)
        final boolean isNeedUnbindDevice = SharedUtils.getBoolean("switch_phone_unbind_old_device",true);
        CustomDialog dialog = new CustomDialog(this);
        dialog.setContent(getString(R.string.bind_new_device_will_unbind_old_device_is_continue))
                .setFirstButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining closes this screen entirely instead of returning to the scan
                        // button.
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .setSecondButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Unbinding happens only in manufacturer builds or production mode, only
                        // when the current device is a JKWEAR or JKCARE watch, and only when the
                        // switch allows it. In every other case, Yes goes straight to scanning.
                        if (Config.isManufacturer() || DebugController.beProducMode) {
                            WatchInfoPacket watchInfo = XJKDeviceManager.getManager().getCurrentDevice();
                            int connType = XJKDeviceManager.getManager().getCurrentDeviceType();
                            boolean isBound = watchInfo != null && (connType == XJKDevice.XJK_DEVICE_JKWEAR || connType == XJKDevice.XJK_DEVICE_JKCARE);//是否已绑定设备
                            if (isBound) {
                                if (isNeedUnbindDevice) {//生产需求，是否需要解绑
                                    XJKLog.i(TAG, "根据生产需求解绑当前连接的设备：" + watchInfo.name);
                                    BTController.getInstance().unBind(watchInfo.name,0);
                                }
                                XJKLog.i(TAG, "生产需求：" + watchInfo.name + " 是否需要解绑：" + isNeedUnbindDevice);
                            }
                        }
                        doScan();
                    }
                });
        // Under the same conditions as the Yes branch, the stronger warning text replaces the
        // default one before the dialog is shown.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            if (isNeedUnbindDevice) {//生产需求，是否需要解绑
                dialog.setContent(getString(R.string.manufacturer_bind_new_device_will_unbind_old_device_is_continue));
            }
        }
        dialog.show();
    }

    private void doScan() {
        // Scanning stops here when checkNetWork(true) fails, whatever the build type.
        if (Config.isBetaExternal() || Config.isRelease() || Config.isManufacturer()) {
            if (!checkNetWork(true)) return;
        } else {
            if (!checkNetWork(true)) return;
        }
        //判断蓝牙是否打开
        boolean isOpen = BluetoothAdapter.getDefaultAdapter().isEnabled();
        boolean isSuccessful = true;
        if (!isOpen) {
            // enable only starts turning the adapter on and returns before it is ready, which is
            // why the worker thread below polls isEnabled. A false return means the request was
            // refused, and the dialog at the end is shown instead.
            isSuccessful = BluetoothAdapter.getDefaultAdapter().enable();
        }

        if (isSuccessful) {
            // Captured by the worker thread to measure the 30-second limit.
            Long startTime = System.currentTimeMillis();
            mIsRunning = true;
            mCheckThread = ThreadPoolUtils.getThread(new Runnable() {
                @Override
                public void run() {
                    Boolean isOK = false;
                    // Checks every 500 ms and ends in one of three ways: more than 30000 ms have
                    // passed (isOK false), mIsRunning was cleared by onDestroy or by another scan
                    // thread (isOK false), or the adapter is enabled (isOK true). If Bluetooth was
                    // already on, the first pass exits with isOK true.
                    while (true) {
                        Long nowTime = System.currentTimeMillis();

                        if (nowTime - startTime > 30000) {
                            isOK = false;//超过三十秒，超时
                            break;
                        }

                        synchronized (mRunningLock){
                            if (!mIsRunning){
                                break;
                            }
                        }

                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            isOK = true;//正常打开蓝牙
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A timeout or a cleared flag ends the thread silently, with no message to the
                    // user.
                    if (isOK) {
                        //防止多次进入防止进入扫码界面

                        synchronized (mRunningLock){
                            if (mIsRunning){
                                // Camera is a runtime permission from Android M on. On every level
                                // this activity stays open and finishes through onActivityResult.
                                // The request and its dialogs go to the main thread, as they may
                                // not run on this polling thread.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // On grant, the scanner starts with the device type extra. On
                                    // refusal, a dialog appears whose only button opens the system
                                    // permission settings.
                                    runOnUiThread(() -> PermissionUtil.requestPermission(ConnectWatchActivity.this, Manifest.permission.CAMERA, new PermissionUtil.CallBack() {
                                        @Override
                                        public void granted() {
                                            Intent intent = new Intent(ConnectWatchActivity.this, WatchQRScannerActivity.class);
                                            intent.putExtra("deviceType", mDeviceType);
                                            startActivityForResult(intent, SCAN_QRCODE_REQUESTCODE);

                                        }

                                        @Override
                                        public void refuse(int code) {
                                            new CustomDialog(ConnectWatchActivity.this).
                                                    setContent(getString(R.string.permission_notice_camera)).
                                                    setFirstButton(getString(R.string.go_set),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    PermissionUtil.showSysPermissionSetting(getBaseContext());
                                                                    dialogInterface.dismiss();
                                                                }
                                                            })
                                                    .show();
                                        }
                                    }));
                                } else {
                                    // Starts the scanner straight from this worker thread, with
                                    // the same extra and request code as the granted path.
                                    Intent intent = new Intent(ConnectWatchActivity.this, WatchQRScannerActivity.class);
                                    intent.putExtra("deviceType", mDeviceType);
                                    startActivityForResult(intent, SCAN_QRCODE_REQUESTCODE);
                                }
                            }
                            // Reset after the launch, so another pending scan thread that reaches
                            // this block later finds the flag false and does not open a second
                            // scanner.
                            mIsRunning = false;
                        }
                    }
                }
            });
            mCheckThread.start();
        } else {
            new CustomDialog(this).setContent(getString(R.string.this_func_need_bt_please_open))
                    .setFirstButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
    }



    /**
     * Holds the latest polling thread; each successful doScan replaces it.
     */
    Thread mCheckThread;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed up to the caller before closing; a cancelled scan leaves this
        // screen open with the scan button available.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag under the lock stops a running poll at its next check and keeps a
        // finished poll from opening the scanner for a destroyed screen.
        synchronized (mRunningLock){
            mIsRunning = false;
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread; it closes this screen with RESULT_OK, just as a successful
     * scan does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Static and holding only a weak reference, so messages waiting in the queue do not keep a
     * finished activity in memory.
     */
    private static class TimeOutHandler extends Handler {
        private WeakReference<ConnectWatchActivity> mReference;

        TimeOutHandler(ConnectWatchActivity activity) {
            mReference = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            ConnectWatchActivity activity = mReference.get();
            // If the activity has been collected, the message is dropped without posting any
            // event.
            if (activity == null)
                return;

            // MSG_TIME_OUT always posts a BTStateEvent, while MSG_INPUT_TIME_OUT posts
            // InputWatchNumErrorEvent only under the connection-type and state condition below.
            if (msg.what == MSG_TIME_OUT) {
                EventBus.getDefault().post(new BTStateEvent(-6, 1));
            } else if (msg.what == MSG_INPUT_TIME_OUT) {
                if ("4".equals(mConnType) && BTController.getInstance().getBtState() < 205) {//连接设备状态返回小于此状态就是没连接上
                    EventBus.getDefault().post(new InputWatchNumErrorEvent());
                }
            }
        }
    }
}
