/*
 * Lets the user activate a VIP card for a bound watch by scanning the device's code. The launching
 * intent supplies the watch info as JSON, plus optional ECG and order ids. If the watch info
 * cannot be parsed, the screen toasts and finishes. Tapping the activate button opens a scanner,
 * and the scanned result must match the bound watch's number before a confirmation dialog lets the
 * presenter send the activation. On success, dismissing the success dialog updates the ECG record
 * when both ids exist, marks the watch activated, saves it locally and returns it as JSON to the
 * caller.
 */
package com.garvefen.hp.app.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VipSuccessDialog;

public class ActivationCardActivity extends BaseActivity implements ActivationCardView {

    public static final String EXT_IS_VIP_SCAN = "ext_is_vip_scan";
    private ActivationCardPresenter mPresenter;
    /**
     * Optional ids taken from the launching intent; the ECG update after activation runs only when
     * both are non-empty.
     */
    private String mOrderId, mEcgId;
    /**
     * Bound watch parsed from the ext_watch_info extra; initData finishes the activity when it
     * stays null, and the scan check and success handler read it directly.
     */
    private BTInfo mWatchInfo;
    private String mWatchInfoStr;
    /**
     * Request code for the scan; onActivityResult ignores results with any other code.
     */
    public static final int RQ_SCAN_DEVICE = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_card);
        findViewById(R.id.tv_activation_now).setOnClickListener(this);
        title().setTitle(getString(R.string.activate_vip_card));
        initData();
    }

    private void initData() {
        mPresenter = new ActivationCardPresenter(this);
        mEcgId = getIntent().getStringExtra("ext_ecg_id");
        mOrderId = getIntent().getStringExtra("ext_order_id");
        mWatchInfoStr = getIntent().getStringExtra("ext_watch_info");
        // A missing or empty extra skips parsing, leaving mWatchInfo null, so the check below
        // toasts and closes the screen.
        if (!TextUtils.isEmpty(mWatchInfoStr)){
            Gson gson = new Gson();
            mWatchInfo = gson.fromJson(mWatchInfoStr, BTInfo.class);
        }
        if (mWatchInfo == null){
            toast(getString(R.string.query_watchInfo_abnormal));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_activation_now){//立即激活
            Utils.goScannerDeviceForVip(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are dropped without any feedback to the user.
        if (requestCode == RQ_SCAN_DEVICE && resultCode == RESULT_OK){
            String incomingData = data.getStringExtra("ext_watch_info");
            if (!TextUtils.isEmpty(incomingData)){
                // QRCode.parse is tried first. A null result falls back to reading the text as
                // QRCode JSON, and any exception there is printed and treated the same as no code.
                QRCode qr = QRCode.parse(incomingData);
                if(qr == null){
                    try{
                        qr = JsonUtils.fromJson(incomingData, QRCode.class);
                    }catch (Exception e){
                        qr = null;
                        e.printStackTrace();
                    }
                }
                // Only a code whose data equals the bound watch's number goes on to the
                // confirmation. For example, bound number A1 with scanned data A1 opens the
                // dialog, while any other value, or an unparseable code, shows the mismatch toast.
                if (qr != null && mWatchInfo.number.equals(qr.data)){
                    //弹框
                    showNoticeDialog(qr.data, mWatchInfo.type);
                }else{
                    toast(getString(R.string.you_scan_device_is_not_currentbind_device_cannot_activation));
                }
            }
        }
    }

    @Override
    public void onActivationSuccess() {
        VipSuccessDialog vipSuccessDialog = new VipSuccessDialog(this);
        vipSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty(mOrderId)){
                    mPresenter.updateEcgForUpgradevip(mEcgId, mOrderId);
                }
                // The activated flag is set before saving and before serialising, so the local
                // copy and the returned extra both carry status 1.
                mWatchInfo.activateVipStatus = 1;
                //保存已激活的数据
                LocalModel.putDeviceInfo(mWatchInfo);
                Gson gson = new Gson();
                Intent intent = new Intent();
                // The caller gets the updated watch back as JSON under the same ext_watch_info key
                // it passed in.
                intent.putExtra("ext_watch_info", gson.toJson(mWatchInfo));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        vipSuccessDialog.show();
    }

    /** 通知用户扫码激活卡的对话框*/
    private void showNoticeDialog(final String deviceId, final int deviceType) {
        final NoticeDialog noticeDialog = new NoticeDialog(ActivationCardActivity.this);
        noticeDialog.setContent(getString(R.string.this_card_only_activation_once_sure_activation));
        noticeDialog.setCancelStr(getString(R.string.cancel));
        noticeDialog.setConfirmStr(getString(R.string.ok));
        noticeDialog.setTitle(getString(R.string.activation_confirm));
        noticeDialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
            @Override
            public void confirm(NoticeDialog dialog, boolean confirmed) {
                if (confirmed) {
                    // Confirming sends the user id read from shared storage, plus the scanned
                    // device id and type, with status fixed at 1 and source at 12; cancelling only
                    // closes the dialog.
                    mPresenter.activationVipCard(SharedUtils.getString("key_user_id"), deviceId, 1, deviceType, 12);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        noticeDialog.show();
    }
}
