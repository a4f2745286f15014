/*
 * Screen that builds an expert ECG-reading order for one ECG record received as JSON under
 * "key_data". On creation it starts a fee query through ECGReadPresenter, then fills in time,
 * duration, ownership, source device and remark tags. The tag row opens ModifyRemarkActivity, and
 * its result rebuilds the tags. The confirm button creates an order only once a fee has arrived;
 * order success opens ConfirmPayActivity, and a successful payment finishes this screen with
 * RESULT_OK.
 */
package com.garvefen.hp.app.expertread;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.ecg.ModifyRemarkActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.ExpertReadFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.TimeUtils;
import com.garvefen.hp.view.TagView;

import java.util.ArrayList;

/**
 * Describe: 生成专家读图订单
 */
public class ECGReadActivity extends BaseActivity implements ECGReadView {
    /**
     * Extra key under which the remark screen returns the edited remark string.
     */
    public static final String EXT_ECG_REMAKE = "ext_ecg_remake";
    public static final String EXT_ORDER_ID = "ext_order_id";
    /**
     * The two request codes let onActivityResult tell a remark edit apart from a payment result.
     */
    private static final int RQ_MODIFY_REMAKE = 1624;
    private static final int RQ_PAY = 1625;
    private ImageView mIvEcg;
    private TextView mTvTime;
    private TextView mTvDuration;
    private TextView mTvWhosData;
    private TextView mTvFromDevice;
    private TextView mTvConfirm;
    private TextView mTvTagHint;
    private TagView mEcgTag;
    private LinearLayout mLlEcgTag;
    private ECGInfo mEcgInfo;
    /**
     * Read from shared preferences; a non-empty value blocks tag editing in onClick.
     */
    private String mCheckUserId;
    private ECGReadPresenter mPresenter;
    /**
     * Stays null until the fee query returns a non-empty list; confirm depends on it.
     */
    private ExpertReadFeeInfo mFeeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_read);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(getString(R.string.ecg_read));
        mIvEcg = findViewById(R.id.img_ecg);
        mTvTime = findViewById(R.id.tv_time);
        mTvDuration = findViewById(R.id.tv_duration);
        mTvWhosData = findViewById(R.id.tv_whos_data);
        mTvFromDevice = findViewById(R.id.tv_from_device);
        mTvConfirm = findViewById(R.id.tv_confirm);
        mTvTagHint = findViewById(R.id.tv_hint);
        mEcgTag = findViewById(R.id.tag_view);
        mLlEcgTag = findViewById(R.id.ll_ecg_tag);
        mTvConfirm.setOnClickListener(this);
        mLlEcgTag.setOnClickListener(this);
    }

    private void initData() {
        String ecgDataStr = getIntent().getStringExtra("key_data");
        // Without ECG data the screen closes before the presenter exists, so no fee request is
        // made.
        if (TextUtils.isEmpty(ecgDataStr)) {
            finish();
            return;
        }
        mPresenter = new ECGReadPresenter(this);
        mPresenter.queryExpertReadFee();
        mCheckUserId = SharedUtils.getString("related_user");
        mEcgInfo = new Gson().fromJson(ecgDataStr, ECGInfo.class);
        BitmapUtils.loadXjkPic(mEcgInfo.imgUrl, this, mIvEcg,
                R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
        if (!StringUtils.isEmpty(mEcgInfo.startTime)) {
            String time = mEcgInfo.startTime;
            // Cuts the seconds off the displayed start time, e.g. "10:30:15" becomes "10:30".
            mTvTime.setText(time.substring(0, time.lastIndexOf(":")));
            String duration = TimeUtils.getFitTimeSpan(mEcgInfo.endTime, mEcgInfo
                    .startTime, 5);
            mTvDuration.setText(duration);
        }
        // An isOwn value of 0 means the user's own data; any other value shows the "other" label.
        if (mEcgInfo.isOwn == 0) {
            mTvWhosData.setText(getString(R.string.self_data));
        } else {
            mTvWhosData.setText(getString(R.string.other_data));
        }
        String deviceTypeVer = mEcgInfo.deviceTypeVer;
        // Older records may lack deviceTypeVer. It is then derived from the device number found in
        // the file at path, mapped to a device type and then to a type/version string.
        if (TextUtils.isEmpty(deviceTypeVer)) {
            String deviceNum = FileInfo.getDeviceNumberFromFile(mEcgInfo.path);
            int deviceType = XJKDevice.getDeviceTypeById(deviceNum);
            deviceTypeVer = XJKDevice.getTypeVerByDeviceType(deviceType);
            mEcgInfo.deviceTypeVer = deviceTypeVer;
            //保存起来
            DataBaseHelper.getInstance().insert(mEcgInfo);
        }

        if (!TextUtils.isEmpty(deviceTypeVer)) {
            String deviceName = XJKDevice.getNameByDeviceTypeName(deviceTypeVer, "");
            mTvFromDevice.setText(deviceName);
        }
        initTagView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ll_ecg_tag:
                // Any non-empty related user means the current account may not edit this data, so
                // the remark screen is not opened.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent intent = new Intent(this, ModifyRemarkActivity.class);
                intent.putExtra("remark", mEcgInfo.dataRemark);
                intent.putExtra("fileId", mEcgInfo.id);
                intent.putExtra("userId", mEcgInfo.userId);
                intent.putExtra("isCollect", mEcgInfo.isCollect);
                intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                // Sends the remark, id, userId, isCollect and the full record JSON; only result
                // code 1002 is handled on return.
                startActivityForResult(intent, RQ_MODIFY_REMAKE);
                break;
            case R.id.tv_confirm:
                if (mFeeInfo != null) {
                    String user = SharedUtils.getString("KEY_USER_NAME");
                    // The same fee is passed as both fee and amount, with an empty remark, payType
                    // 3 and the record id as the last argument.
                    mPresenter.generatorExpertReadOrder(user, "", mFeeInfo.getPayCost(), mFeeInfo.getPayCost(), 3,mEcgInfo.id);
                } else {
                    // The fee query failed or returned an empty list, so there is no price to
                    // charge yet.
                    toast(getString(R.string.get_pay_info_failed_please_retry));
                }
                break;
        }
    }

    @Override
    public void onGeneratorOrderSuccess(GeneratorOrderInfo orderInfo) {
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(orderInfo));
        // The order from the presenter is passed on as JSON; the result comes back under RQ_PAY.
        intent.putExtra("ext_pay_for_type", 2);
        startActivityForResult(intent, RQ_PAY);
    }

    @Override
    public void onQueryExpertReadFeeSuccess(ArrayList<ExpertReadFeeInfo> feeList) {
        if (feeList != null && feeList.size() > 0) {
            // Only the first fee entry is used; it also labels the confirm button with its cost.
            mFeeInfo = feeList.get(0);
            mTvConfirm.setText(getString(R.string.confirm_pay_content, mFeeInfo.getPayCost()));
        }
    }

    @Override
    public void onQueryExpertReadFeeFailed(String reason) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updates the in-memory record only; initTagView then rebuilds the tags, or shows the hint
        // again if the remark came back empty.
        if (requestCode == RQ_MODIFY_REMAKE && resultCode == 1002) {
            String remake = data.getStringExtra(EXT_ECG_REMAKE);
            mEcgInfo.dataRemark = remake;
            if (!TextUtils.isEmpty(remake)) {
                mTvTagHint.setVisibility(View.GONE);
                mEcgTag.setVisibility(View.VISIBLE);
            }
            initTagView();
        } else if (requestCode == RQ_PAY && resultCode == RESULT_OK) {
            //支付成功
            setResult(RESULT_OK);
            finish();
        }
    }

    private void initTagView() {
        // The remark is a comma-separated tag list, e.g. "tagA,tagB" gives two tag views;
        // String.split drops trailing empty parts, so "tagA," gives one.
        if (!TextUtils.isEmpty(mEcgInfo.dataRemark)) {
            mTvTagHint.setVisibility(View.GONE);
            mEcgTag.setVisibility(View.VISIBLE);
            // Clears earlier tags so repeated calls after each edit do not add duplicates.
            mEcgTag.removeAllViews();
            String[] tags = mEcgInfo.dataRemark.split(",");
            for (int i = 0; i < tags.length; i++) {
                View view = View.inflate(this, R.layout.list_item_tag, null);
                TextView tvTag = view.findViewById(R.id.tv_tag);
                tvTag.setText(tags[i]);
                tvTag.setBackgroundResource(R.drawable.bg_read_ecg_tag_stroke);
                tvTag.setTextColor(0xFFC72C2C);
                mEcgTag.addView(view);
            }
        } else {
            mTvTagHint.setVisibility(View.VISIBLE);
            mEcgTag.setVisibility(View.GONE);
        }
    }

}
