/*
 * Scans a watch QR code through the camera base class, checks that the decoded text names a device
 * of the requested bind type, and passes the id to a link screen chosen by that type. The bind
 * type comes from the "deviceType" extra (default 3). It decides both how the text is parsed and
 * which link activity starts. Typing the watch number and the Bluetooth search list are two other
 * ways into the same link flow. The activity finishes with RESULT_OK when a child screen returns
 * OK, or when a bind-success or quit-bind event arrives on the event bus.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TXJ ---- 手表二维码
 */
public class TXJQRScannerActivity extends QRScannerBaseActivity implements SurfaceHolder.Callback {
    /**
     * Request code for the link screen; onActivityResult does not look at request codes, so this
     * only tags the call.
     */
    @Deprecated
    private int linkWatchRequestCode = 1;
    private int searchTxjRequestCode = 2;
    private TextView tvInputWatchNum, tvSearchTxj;
    private int bindType;
    private String link = null;

    /**
     * Blocks further decodes once a plain TXJ id has been accepted; only the non-TXJ3 branch sets
     * it, and a child returning without RESULT_OK clears it.
     */
    boolean isScanSuccess = false;
    /**
     * From the "ext_is_vip_scan" extra; when true the decoded id is handed back to the caller
     * instead of starting the link flow.
     */
    private boolean isScanForVip;
    /**
     * Together with a non-empty bound-device list, this makes a confirmation dialog appear before
     * linking.
     */
    private boolean isFromMain;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The search button's listener reads bindType only when clicked, so it sees the value set
        // here.
        bindType = getIntent().getIntExtra("deviceType", 3);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_qr_scan_txj;
    }


    @Override
    protected void initView() {
        super.initView();
        // Registered here and unregistered in onDestroy, so the two @Subscribe handlers can close
        // this screen.
        EventBus.getDefault().register(this);
        link = getIntent().getStringExtra("link");
        isScanForVip = getIntent().getBooleanExtra("ext_is_vip_scan", false);
        isFromMain = getIntent().getBooleanExtra("ext_is_from_main", false);

        tvInputWatchNum = (TextView) findViewById(R.id.tv_input_watch_num);
        // When a link is supplied, manual watch-number entry is hidden; the search entry stays
        // visible.
        if (!StringUtils.isEmpty(link)) {
            tvInputWatchNum.setVisibility(View.GONE);
        }
        tvInputWatchNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TXJQRScannerActivity.this, InputWatchNumActivity.class));
            }
        });
        tvSearchTxj = findViewById(R.id.tv_search_txj);
        tvSearchTxj.setOnClickListener(v -> {
            Intent intent = new Intent(TXJQRScannerActivity.this, TXJSearchListActivity.class);
            intent.putExtra("deviceType",bindType);
            // Started for result so that an OK from the search list also finishes this activity
            // through onActivityResult.
            startActivityForResult(intent, searchTxjRequestCode);
        });
    }

    @Override
    protected void onDestroy(){
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public synchronized void handleDecode(Result result){
        XJKLog.i(TAG, "---------------- result = " + result);
        // A stored login user type of 1 is refused before any parsing: the alert is shown and the
        // camera is re-armed.
        int userType = SharedUtils.getInt("key_login_user_type", -1);
        if (userType == 1) {
            showAlert(getString(R.string.bind_txj_only_self), null);
            rePeat();
            return;
        }

        if (isScanSuccess) {
            return;
        }

        // Stays true on every rejection path, including a malformed TXJ3 payload, so the scanner
        // is restarted at the end.
        boolean needRepeat = true;
        String text = result.getText();

        // TXJ3 codes are expected as "prefix?{json}". For example, "abc?{"type":"5","data":"ID"}"
        // splits into two parts, and it passes only if type is "5" and data maps to the TXJ3 type.
        // Text with no "?" or with more than one gives a length other than 2 and falls through to
        // a silent rescan.
        if (bindType == XJKDevice.XJK_DEVICE_TXJ3_RXD) { // TXJ3
            String[] data = text.split("\\?");
            if (data.length == 2) { // 以？分割出两个字段，第二段为JSON
                String requestSomePart = data[1];
                try {
                    JSONObject jsonObj = new JSONObject(requestSomePart);
                    String type = jsonObj.getString("type"); // 根据type=5确定是手表二维码
                    if (StringUtils.equals("5", type)) {
                        String id = jsonObj.getString("data"); // 获取data的内容
                        if (XJKDevice.getDeviceTypeById(id) != XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                            showAlert(getString(R.string.please_scan_txj_qr_code), null);
                        } else {
                            onGetIdSuccess(id, true);
                            needRepeat = false;
                        }
                    } else {
                        showAlert(getString(R.string.qr_code_incorrect_format), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Other bind types use the whole decoded text as the id and accept it only if it maps
            // to the plain TXJ type.
            if (XJKDevice.getDeviceTypeById(text) != XJKDevice.XJK_DEVICE_TXJ_RXD) {
                showAlert(getString(R.string.please_scan_txj_qr_code), null);
            } else{
                isScanSuccess = true;
                onGetIdSuccess(text, true);
                needRepeat = false;
            }
        }

        if(needRepeat) {
            XJKLog.i(TAG, "---------------- needRepeat = " + needRepeat);
            rePeat();
        }
    }

    private void onGetIdSuccess(String id, boolean beep){
        if(beep){
            playBeepSoundAndVibrate();
        }

        if(isScanForVip){
            Intent intent = new Intent();
            intent.putExtra("ext_watch_info", id);
            setResult(RESULT_OK, intent);
            finish();
        }else if(isFromMain && LocalModel.getAllBoundDevices() != null && LocalModel.getAllBoundDevices().size() > 0){
            showNoticeDialog(id);
        }else{
            router(id);
        }
    }

    /**
     * 跳转
     * @param data 二维码数据
     */
    private void router(String data){
        // Only the plain TXJ type opens LinkTXJActivity; every other bind type, TXJ3 included,
        // opens LinkTXJ3Activity.
        Intent intent = new Intent(this,  bindType == XJKDevice.XJK_DEVICE_TXJ_RXD ? LinkTXJActivity.class : LinkTXJ3Activity.class);
        intent.putExtra("deviceType", bindType);
        intent.putExtra("key_data", data);
        startActivityForResult(intent, linkWatchRequestCode);
    }

    /**
     * 绑定提示
     * @param data 二维码数据
     */
    private void showNoticeDialog(String data){
        CustomDialog dialog = new CustomDialog(this);
        // Answering no closes this scanner rather than returning to scanning; yes continues to
        // router.
        dialog.setContent(getString(R.string.bind_same_device_unbind_notice))
                .setFirstButton(getString(R.string.no), (dialog1, which) -> {
                    dialog1.dismiss();
                    finish();
                })
                .setSecondButton(getString(R.string.yes), (dialog12, which) -> {
                    dialog12.dismiss();
                    router(data);
                });
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 退出绑定
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XJKLog.i(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);
        // Any OK from a child finishes with OK whatever the request code; any other result
        // re-enables decoding.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            isScanSuccess = false;
        }
    }
}
