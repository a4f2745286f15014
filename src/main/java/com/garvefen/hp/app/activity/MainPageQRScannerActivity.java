/*
 * Handles each decoded QR code on the main-page scanner: doctor codes go first to
 * DoctorInfoPresenter, then device codes are read in one of three forms, a bare device ID, a
 * "prefix?json" payload of type 1 or 5, or bare JSON whose accepted types depend on the "link"
 * extra. An accepted device code is handed back to the caller for a VIP scan, put behind an
 * unbind-old-device dialog when opened from main with devices already bound, or sent through
 * router to the matching link screen. The isScanSuccess flag is shared by handleDecode, the
 * presenter callbacks and onActivityResult, and stops a second decode from being handled while one
 * is in progress. rePeat resumes scanning whenever nothing was accepted. Bluetooth is requested
 * when it is off, with a receiver that removes itself once the adapter reports STATE_ON.
 */
package com.garvefen.hp.app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.medical.DoctorInfoActivity;
import com.garvefen.hp.app.medical.DoctorInfoPresenter;
import com.garvefen.hp.app.medical.DoctorInfoView;
import com.garvefen.hp.app.watch.DevicePresenter;
import com.garvefen.hp.app.watch.DeviceView;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.InputWatchNumEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageQRScannerActivity extends QRScannerBaseActivity implements DoctorInfoView,SurfaceHolder.Callback, DeviceView {
    /**
     * Created in initView. checkPairUsing queries through it, and the DeviceView callbacks near
     * the end of the class carry the flow on.
     */
    private DevicePresenter mDevicePresenter;
    /**
     * Created lazily and reused, so the same instance is registered again on each call to
     * registerBtStateReceiver.
     */
    private BTStateReceiver mBtStateReceiver;
    /**
     * Used for AddDeviceActivity and for every link screen that router opens. onActivityResult
     * treats only request code 1000 specially.
     */
    private final int LINK_DEVICE_REQUESTCODE = 1;
    /**
     * Non-empty when the caller passes a "link" extra. Bare JSON must then be type "2", and the
     * "?" form is always rejected.
     */
    private String link = null;
    /**
     * Full QR text saved by onGetIdSuccess before the pair check, and later passed by
     * onWatchTxjPair to gotoConnect.
     */
    private String mResultString;
    private DoctorInfoPresenter mPresenter;
    /**
     * When true, an accepted ID is returned to the caller under "ext_watch_info" and no link
     * screen is opened.
     */
    private boolean isScanForVip;
    /**
     * When true, the manual-search button is hidden and the confirm dialog appears if any device
     * is already bound.
     */
    private boolean isFromMain;
    /**
     * Set once a code is accepted, so later decodes return early. It is cleared by onFail, by a
     * non-OK result in onActivityResult, and by the unbindTxj or needBindTxj alerts.
     */
    boolean isScanSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initView() {
        super.initView();
        // Unregistered in onDestroy. The three @Subscribe handlers below only receive events while
        // registered.
        EventBus.getDefault().register(this);
        link = getIntent().getStringExtra("link");
        isScanForVip = getIntent().getBooleanExtra("ext_is_vip_scan", false);
        isFromMain = getIntent().getBooleanExtra("ext_is_from_main", false);
        mDevicePresenter = applyPresenter(new DevicePresenter(this));
        // With Bluetooth off, the receiver is registered before the enable request. A cancelled
        // result under request code 1000 is answered in onActivityResult with a dialog that closes
        // this screen.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            registerBtStateReceiver();
            Utils.enableBluetooth(MainPageQRScannerActivity.this);
        }
        TextView teView = (TextView) findViewById(R.id.manufacture_search_txj);
        teView.setOnClickListener(this);
        // Opened from main, the manual AddDeviceActivity entry is not offered.
        if (isFromMain) {
            teView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_mainpage_qr_scan;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.manufacture_search_txj) {
            // If the add screen returns RESULT_OK, onActivityResult also closes this scanner with
            // RESULT_OK.
            startActivityForResult(new Intent(this, AddDeviceActivity.class),LINK_DEVICE_REQUESTCODE);
        }

    }

    /**
     * Called from initView and again from handleDecode whenever Bluetooth is still off.
     */
    private void registerBtStateReceiver() {
        if (mBtStateReceiver == null) {
            mBtStateReceiver = new BTStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateReceiver, intentFilter);
    }

    /**
     * Only logs state changes and unregisters itself at STATE_ON. The try/catch in onDestroy
     * covers that case.
     */
    class BTStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is missing. That value is not STATE_ON, so the receiver
            // then stays registered.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            XJKLog.i(TAG, "BT status change:" + state);
            if (state == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(this);
            }

        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mBtStateReceiver != null) {
            try {
                unregisterReceiver(mBtStateReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered after Bluetooth reported STATE_ON.
            }
        }
        super.onDestroy();
    }

    /**
     * The checks run in a fixed order: doctor codes, then Bluetooth, then user type, then the
     * isScanSuccess guard, then parsing. For example, "x?{"type":"1","data":"A"}" splits into two
     * parts, the second part parses with type "1", and onGetIdSuccess receives the whole text.
     */
    @Override
    public synchronized void handleDecode(Result rawResult) {
        XJKLog.i(TAG,"---------------- result = " + rawResult);
        // Doctor codes are checked before Bluetooth, so they work even with the adapter off.
        if(handleDecodeDoctor(rawResult)){
            isScanSuccess = true;
            return;
        }
        // Stays true unless a device branch hands off, and then the scan restarts at the end.
        // Branches that return skip that restart.
        boolean needPeat = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            registerBtStateReceiver();
            Utils.enableBluetooth(MainPageQRScannerActivity.this);
            rePeat();
            return;
        }
        // Login user type 1 may not bind devices. The default of -1 lets the scan continue.
        int loginUserType = SharedUtils.getInt("key_login_user_type", -1);
        if (loginUserType == 1) {
            showAlert(getString(R.string.qr_code_error_need_owner), null);
            rePeat();
            return;
        }
        // Sits after the Bluetooth and user checks, so a repeat decode still triggers those
        // alerts. A repeat returns here without rePeat.
        if (isScanSuccess) {
            return;
        }
        String result = rawResult.getText();
        // A raw TXJ_RXD ID needs no JSON and goes straight to onGetTxjIdSuccess.
        int deviceType = XJKDevice.getDeviceTypeById(result);
        if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            isScanSuccess = true;
            onGetTxjIdSuccess(result, true, deviceType);
            needPeat = false;
        } else {
            // Exactly two parts means a prefix plus a JSON payload. "a?b?c" gives three parts and
            // falls into the bare-JSON parse, which fails and shows the format alert.
            String[] results = result.split("\\?");
            if (results.length != 2) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String type = obj.getString("type");
                    // Without a link, bare JSON of type "1" is returned raw to the caller under
                    // key_data, and type "4" with non-empty data opens DoctorInfoActivity.
                    if (StringUtils.isEmpty(link)) {
                        if (StringUtils.equals("1", type)) {
                            Intent intent = new Intent();
                            intent.putExtra("key_data", result);
                            setResult(RESULT_OK, intent);
                            isScanSuccess = true;
                            finish();
                        } else if (StringUtils.equals("4", type)) {
                            String qrCode3 = obj.getString("data");
                            if (!TextUtils.isEmpty(qrCode3)) {
                                playBeepSoundAndVibrate();
                                Intent intent = new Intent(this, DoctorInfoActivity.class);
                                intent.putExtra("addDoctor", qrCode3);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        } else {
                            showAlert(getString(R.string.qr_code_incorrect_format), null);
                        }
                    } else {
                        // With a link, only type "2" is accepted and returned to the caller under
                        // key_data.
                        if (StringUtils.equals("2", type)) {
                            Intent intent = new Intent();
                            intent.putExtra("key_data", result);
                            setResult(RESULT_OK, intent);
                            isScanSuccess = true;
                            finish();
                        } else {
                            showAlert(getString(R.string.qr_code_incorrect_format), null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert(getString(R.string.qr_code_incorrect_format), null);
                }
            } else {
                // The JSON payload after the "?".
                String qrCode = results[1];
                try {
                    JSONObject obj = new JSONObject(qrCode);
                    String type = obj.getString("type");
                    // The "?" form is only accepted when no link was supplied.
                    if (!StringUtils.isEmpty(link)) {
                        showAlert(getString(R.string.qr_code_incorrect_format), null);
                    } else {
                        if (StringUtils.equals("1", type)) {
                            if (SharedUtils.getInt("key_login_user_type", -1) == 1) {
                                showAlert(getString(R.string.qr_code_error_no_permission), null);
                            } else {
                                isScanSuccess = true;
                                // The whole scanned text, prefix included, is passed on;
                                // onGetIdSuccess parses it again with QRCode.parse.
                                onGetIdSuccess(result, true);
                                needPeat = false;
                            }
                        } else if (StringUtils.equals("5", type)) {
                            if (SharedUtils.getInt("key_login_user_type", -1) == 1) {
                                showAlert(getString(R.string.qr_code_error_no_permission), null);
                            } else {
                                // Set only when the device-type check passes, so the alert below
                                // leaves it clear.
                                String txjId = obj.getString("data");
                                // The "data" of a type "5" code must itself be a TXJ3_RXD device
                                // ID.
                                int vipDeviceType = XJKDevice.getDeviceTypeById(txjId);
                                if (vipDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                                    isScanSuccess = true;
                                    onGetTxjIdSuccess(txjId, true, vipDeviceType);
                                    needPeat = false;
                                } else {
                                    showAlert(getString(R.string.qr_code_incorrect_format), null);
                                }
                            }
                        } else {
                            showAlert(getString(R.string.qr_code_incorrect_format), null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (needPeat) {
            XJKLog.i(TAG,"---------------- needRepeat = " + needPeat);
            rePeat();
        }
    }

    /**
     * Returns true once a doctor lookup has been sent, and handleDecode then stops. The presenter
     * is created on first use. Any JSON failure, including a missing "data" or "type", returns
     * false so device parsing continues.
     */
    public boolean handleDecodeDoctor(Result rawResult){
        String result = rawResult.getText();
        System.out.println("---------------- result = " + rawResult);
        if (result != null) {
            try {
                if (mPresenter == null) {
                    mPresenter = applyPresenter(new DoctorInfoPresenter(this));
                }
                // A WeChat QR URL is sent whole as the second lookup argument, with an empty first
                // argument.
                if (result.startsWith("http://weixin.qq.com/q/")) {
                    playBeepSoundAndVibrate();
                    mPresenter.getDoctorByQrCode("", result);
                    return true;
                }

                JSONObject obj = new JSONObject(result);
                String data = obj.getString("data");
                // getInt also converts numeric strings, so "4" and 4 both match. The data value is
                // sent as the first argument.
                int type = obj.getInt("type");
                if (type == 4 && !TextUtils.isEmpty(data)) {
                    playBeepSoundAndVibrate();
                    mPresenter.getDoctorByQrCode(data, "");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                XJKLog.i(TAG, "解析二维码，不识别的二维码：" + e.getLocalizedMessage());
            }
        }
        return false;
    }
    @Override
    public void onGetDocInfoByQrCode(QRCodeDocInfo qrCodeDocInfo) {
        Intent intent = new Intent(MainPageQRScannerActivity.this, DoctorInfoActivity.class);
        intent.putExtra("addDoctorFromMain", JsonUtils.toJson(qrCodeDocInfo));
        startActivity(intent);
        finish();
    }

    @Override
    public void onFail(String failMsg) {
        showAlert(failMsg, null);
        isScanSuccess = false;
        rePeat();
    }

    /**
     * Handles raw TXJ and TXJ3 IDs. On main with a non-empty bound list, the dialog decides;
     * otherwise router opens the link screen at once.
     */
    private void onGetTxjIdSuccess(String id, boolean isPlayBeep, int deviceType) {
        if (isPlayBeep) {
            playBeepSoundAndVibrate();
        }
        if (isScanForVip) {
            Intent intent = new Intent();
            intent.putExtra("ext_watch_info", id);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (isFromMain && LocalModel.getAllBoundDevices() != null &&
                    LocalModel.getAllBoundDevices().size() > 0) {
                showNoticeDialog(id, deviceType, null);
            } else {
                router(deviceType, id);
            }
        }
    }

    /**
     * Used in manufacturer or production mode, where id is the full QR text and qrCode is its
     * "data" field.
     */
    private void gotoManufacturerConnect(String id, String qrCode) {
        if (isFromMain && LocalModel.getAllBoundDevices() != null &&
                LocalModel.getAllBoundDevices().size() > 0) {
            // Runs from the dialog's confirm button before router. For example, with a JKWEAR of
            // ID A current and JKWEAR B scanned, and the switch on, it calls unBind(A, 0) and then
            // waits.
            Runnable onConfirmGoToConRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean isNeedUnbind = SharedUtils.getBoolean("switch_phone_unbind_old_device", true);
                    int newDT = XJKDevice.getDeviceTypeById(qrCode);
                    WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager()
                            .getCurrentDevice();
                    int currDeviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
                    if (watchInfoPacket != null && !StringUtils.equals(qrCode, watchInfoPacket.id)) {
                        // only a device of the same type 1 or 2 is unbound here
                        boolean isNeedDestory = currDeviceType == newDT && (newDT == XJKDevice.XJK_DEVICE_JKWEAR || newDT == XJKDevice.XJK_DEVICE_JKCARE);
                        if (isNeedDestory) {
                            if (isNeedUnbind) {
                                XJKLog.i(TAG, "根据生产需求解绑当前连接的设备：" + watchInfoPacket.id);
                                BTController.getInstance().unBind(watchInfoPacket.id, 0);
                                try {
                                    // Adds one second between the unBind call and router opening
                                    // the link screen.
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            XJKLog.i(TAG, "生产需求：" + watchInfoPacket.name + " 是否需要解绑：" + isNeedUnbind);
                        }
                    }
                }
            };
            // Device type 1000 is passed both to the dialog and to router.
            showNoticeDialog(id, 1000, onConfirmGoToConRunnable);
        } else {
            router(1000, id);
        }
    }
    /**
     * Same decision as gotoManufacturerConnect, but with no unbind step before routing.
     */
    private void gotoConnect(String id) {
        if (isFromMain && LocalModel.getAllBoundDevices() != null &&
                LocalModel.getAllBoundDevices().size() > 0) {
            showNoticeDialog(id, 1000, null);
        } else {
            router(1000, id);
        }
    }
    /**
     * Entered from handleDecode with the full QR text and from receiveWatchNumEvent with a typed
     * number, without the beep. Only parsed type "1" or "4" continues.
     */
    private void onGetIdSuccess(String qrCodeJson, boolean isPlayBeep) {
        if (isPlayBeep) {
            playBeepSoundAndVibrate();
        }
        if (isScanForVip) {
            Intent intent = new Intent();
            intent.putExtra("ext_watch_info", qrCodeJson);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Uses QRCode.parse first and falls back to JsonUtils. If both fail, bean stays null.
            QRCode bean = QRCode.parse(qrCodeJson);
            if (bean == null) {
                try {
                    bean = JsonUtils.fromJson(qrCodeJson, QRCode.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    bean = null;
                }
            }
            // True means reject. It stays true when nothing parsed, which shows the "please scan
            // watch QR code" alert.
            boolean qrInfo = true;
            if (bean != null) {
                if ("1".equals(bean.type) || "4".equals(bean.type)) {
                    qrInfo = false;
                } else {
                    qrInfo = true;
                }
            }
            if (qrInfo) {
                showAlert(getString(R.string.please_scan_watch_qr_code), null);
            } else {
                this.mResultString = qrCodeJson;
                // Manufacturer or production mode skips the pair check. Otherwise the check's
                // callbacks decide whether to connect.
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    gotoManufacturerConnect(qrCodeJson,bean.data);
                    return;
                }
                checkPairUsing(bean.data);
            }
        }
    }

    /**
     * The deviceType extra is added only for the two TXJ types. key_data carries the raw ID or QR
     * text, and the result comes back under LINK_DEVICE_REQUESTCODE.
     */
    private void router(int xjkDevice, String data) {
        Intent intent;
        if (xjkDevice == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            intent = new Intent(this, LinkTXJActivity.class);
            intent.putExtra("deviceType", xjkDevice);
        } else if (xjkDevice == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            intent = new Intent(this, LinkTXJ3Activity.class);
            intent.putExtra("deviceType", xjkDevice);
        } else {
            intent = new Intent(this, LinkWatchActivity.class);
        }
        intent.putExtra("key_data", data);
        startActivityForResult(intent, LINK_DEVICE_REQUESTCODE);
    }

    /**
     * "No" closes the scanner. "Yes" runs the optional runnable and then routes. The dialog cannot
     * be cancelled, so one of the two must be chosen.
     */
    private void showNoticeDialog(String id, int xjkDeviceType, Runnable onConfirmGoToConRunnable) {
        // Read when the dialog is built and used only to pick its message. The runnable reads the
        // setting again when it runs.
        final boolean isNeedUnbind = SharedUtils.getBoolean("switch_phone_unbind_old_device", true);
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setContent(getString(R.string.bind_new_device_will_unbind_old_device_is_continue))
                .setFirstButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    MainPageQRScannerActivity.this.finish();
                }).setSecondButton(getString(R.string.yes), (dialog, which) -> {
                    dialog.dismiss();
                    if (onConfirmGoToConRunnable != null) {
                        onConfirmGoToConRunnable.run();
                    }
                    router(xjkDeviceType, id);
                });
        if ((Config.isManufacturer() || DebugController.beProducMode) && isNeedUnbind) {
            customDialog.setContent(getString(R.string.manufacturer_bind_new_device_will_unbind_old_device_is_continue));
        }
        customDialog.setCancelable(false);
        customDialog.setCanceledOnTouchOut(false);
        customDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveWatchNumEvent(InputWatchNumEvent inputWatchNumEvent) {
        String watchNum = inputWatchNumEvent.watchId;
        if (!TextUtils.isEmpty(watchNum)) {
            onGetIdSuccess(watchNum, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent event) {
        // A finished bind anywhere closes this scanner with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XJKLog.i(TAG,"requestCode = " + requestCode + " resultCode = " + resultCode);
        // Request 1000 is answered only when cancelled, with a Bluetooth-required dialog that
        // closes the screen. Other codes close on RESULT_OK or clear isScanSuccess so the next
        // decode is handled.
        if (requestCode == 1000) {
            if (resultCode == RESULT_CANCELED) {
                new CustomDialog(MainPageQRScannerActivity.this)
                        .setContent(getString(R.string.this_func_need_open_bt_please_agree))
                        .setFirstButton(getString(R.string.i_know), (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();
            }
        } else if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            isScanSuccess = false;
        }

    }

    //QR扫描到到设备，ID唯一用处，判断是否被别人占用
    private void checkPairUsing(String id) {
        // The DeviceView callbacks below carry the flow on. onWatchTxjPair continues to connect,
        // while unbindTxj and needBindTxj show a message and close.
        mDevicePresenter.queryWatchTXJPairUsing(id);
    }

    /**
     * The DoctorInfoView callbacks up to onQueryDocinfoFail are empty; only onGetDocInfoByQrCode
     * and onFail act.
     */
    @Override
    public void onAddDocSuccess() {

    }

    @Override
    public void onDeleted() {

    }

    @Override
    public void onQueryDocinfoSuccess(DocInfo doctor) {

    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> items) {

    }

    @Override
    public void onQueryReportListFailed(String msg) {

    }

    @Override
    public void onQueryDocinfoFail(String msg) {

    }

    @Override
    public void onWatchTxjPair() {
        // Passes the full QR text saved in onGetIdSuccess, not the bare ID.
        gotoConnect(mResultString);
    }

    @Override
    public void unbindTxj(String msg) {
        // After the alert, the flag is cleared and scanning resumed, then QuitBindEvent is posted
        // so its subscribers close too, and this screen finishes with RESULT_OK.
        showAlert(msg, new Runnable() {
            @Override
            public void run() {
                isScanSuccess = false;
                rePeat();
                EventBus.getDefault().post(new QuitBindEvent());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void needBindTxj(String msg) {
        // Same closing sequence as unbindTxj: reset, resume, post QuitBindEvent, then finish with
        // RESULT_OK.
        showAlert(msg, new Runnable() {
            @Override
            public void run() {
                isScanSuccess = false;
                rePeat();
                EventBus.getDefault().post(new QuitBindEvent());
                setResult(RESULT_OK);
                finish();
            }
        });
    }


}
