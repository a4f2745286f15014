/*
 * Shows the detail of one transaction record and its consult order. The record arrives as Gson
 * JSON under KEY_TRANSACTION_RECORD_DETAIL, and its order id is used to ask
 * TransactionConsultDetailPresenter for the consult order. When the order arrives it is kept in
 * mConsultOrderInfo and written into the views. The doctor and chat buttons do nothing until that
 * happens. The error button submits feedback for the record's cash-flow id.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.medical.DoctorInfoActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ConsultOrderInfo;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.garvefen.hp.logger.XJKLog;

public class TransactionConsultdetailActivity extends BaseActivity implements TransactionConsultDetailView {

    /**
     * TransactionRecordActivity puts a TransactionRecordInfo serialized by Gson under this key.
     */
    public static final String KEY_TRANSACTION_RECORD_DETAIL = "key_transaction_record_detail";
    private TextView mTvOrderId;
    private TextView mTvPatientName;
    private TextView mTvConsultDate;
    private TextView mTvConsultStatus;
    private TextView mTvConsultAmount;
    private TransactionConsultDetailPresenter mPresenter;
    private TransactionRecordInfo mTransactionInfo;

    private ConsultOrderInfo mConsultOrderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_consult_detail);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(getString(R.string.transaction_record));
        mTvConsultAmount = (TextView) findViewById(R.id.tv_consult_amount);
        mTvConsultDate = (TextView) findViewById(R.id.tv_consult_date);
        mTvConsultStatus = (TextView) findViewById(R.id.tv_consult_status);
        mTvOrderId = (TextView) findViewById(R.id.tv_order_id);
        mTvPatientName = (TextView) findViewById(R.id.tv_patient_name);
        findViewById(R.id.tv_patient_detail).setOnClickListener(this);
        findViewById(R.id.tv_consult_detail).setOnClickListener(this);
        findViewById(R.id.bt_order_error).setOnClickListener(this);
    }

    /**
     * The presenter is created before validation, but the query is sent only after
     * mTransactionInfo is known to be non-null. A missing extra, an empty extra, or JSON that
     * decodes to null all show the same toast and close the screen.
     */
    protected void initData() {
        mPresenter = new TransactionConsultDetailPresenter(this);
        String jsonObj = getIntent().getStringExtra(KEY_TRANSACTION_RECORD_DETAIL);
        if (!TextUtils.isEmpty(jsonObj)) {
            mTransactionInfo = new Gson().fromJson(jsonObj, TransactionRecordInfo.class);
            if (mTransactionInfo == null) {
                toast(getString(R.string.transaction_record_info_error_please_retry));
                finish();
                return;
            }
        } else {
            toast(getString(R.string.transaction_record_info_error_please_retry));
            finish();
            return;
        }
        // The result comes back through onQueryOrderInfoSuccess or onqueryOrderInfoFailed.
        mPresenter.queryConsultOrderInfo(mTransactionInfo.getOrderId());
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_patient_detail:
                // The null check keeps a tap from doing anything before the order query has
                // succeeded.
                if (mConsultOrderInfo != null) {
                    Intent intent = new Intent(this, DoctorInfoActivity.class);
                    intent.putExtra("ext_doctor_id", mConsultOrderInfo.getDoctorId());
                    intent.putExtra("ext_doctor_phone", mConsultOrderInfo.getDoctorPhone());
                    startActivity(intent);
                }
                break;
            case R.id.tv_consult_detail:
                if (mConsultOrderInfo != null) {
                    Intent intent = new Intent(this, ConsultChatActivity.class);
                    intent.putExtra("key_consult_id", mConsultOrderInfo.getCounselId());
                    // The chat screen gets EXT_CLOSE_IN as true only when the order status is 0.
                    intent.putExtra(ConsultChatActivity.EXT_CLOSE_IN, mConsultOrderInfo.getStatus() == 0);
                    intent.putExtra("key_patient_id", mConsultOrderInfo.getUserId());
                    startActivity(intent);
                }
                break;
            case R.id.bt_order_error:
                // Feedback is keyed by the stored user id and the record's cash-flow id, not the
                // order id. mTransactionInfo is always set here, because initData finishes the
                // activity otherwise.
                mPresenter.orderFeedBack(SharedUtils.getString("key_user_id"), mTransactionInfo.getCashFlowId());
                break;
            default:
                break;
        }
    }


    private void initViewByData(ConsultOrderInfo consultOrderInfo) {
        // The order id comes from the passed record, and the other fields come from the fetched
        // consult order.
        mTvOrderId.setText(mTransactionInfo.getOrderId());
        // Only the first ten characters of the consult date-time are shown; an empty value or one
        // shorter than ten characters leaves the date view as it was.
        if (!TextUtils.isEmpty(consultOrderInfo.getCounselDateTime()) && consultOrderInfo
                .getCounselDateTime().length() >= 10) {
            mTvConsultDate.setText(consultOrderInfo.getCounselDateTime().substring(0, 10));
        }
        mTvPatientName.setText(consultOrderInfo.getDoctorName());
        // The fee is shown with "元" appended.
        mTvConsultAmount.setText(consultOrderInfo.getCounselFee() + "元");
        mTvConsultStatus.setText(consultOrderInfo.getStatusDes());
    }

    @Override
    public void onQueryOrderInfoSuccess(ConsultOrderInfo response) {
        // A null order is ignored, so the views stay as laid out and the doctor and chat buttons
        // stay inert.
        if (response != null) {
            mConsultOrderInfo = response;
            initViewByData(response);
        }
    }

    @Override
    public void onqueryOrderInfoFailed(String reason) {
        toast(getString(R.string.data_load_failed_please_retry));
        // The user sees a generic load-failure toast, while the server's reason goes only to the
        // debug log.
        XJKLog.d(TAG, reason);
    }

    @Override
    public void onFeedBackSuccess(String result) {
        toast(getString(R.string.submit_feedback_success));
    }

    @Override
    public void onFeedBackFailed(String reason) {
        // The failure reason is passed as the format argument of the failure message.
        toast(getString(R.string.submit_feedback_failed_content, reason));
    }
}
