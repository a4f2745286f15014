/*
 * Message-notification settings screen that shows six checkboxes and keeps them in sync with a
 * status string holding one '0' or '1' character per box, in the order of mCbList. On create it
 * paints the last cached string, then asks MessageSettingPresenter for the server copy. Results
 * arrive through the MessageSettingView callbacks, which repaint, cache and keep the string as the
 * baseline in mSetStatus. Box 0 is a master switch: while it is checked, the other five boxes are
 * disabled, their labels dimmed and their icons swapped to the disabled set. Leaving the screen
 * compares the checked boxes with the baseline and uploads only when they differ, finishing after
 * the upload reports back.
 */
package com.garvefen.hp.app.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;

import java.util.ArrayList;

public class MessageSettingActivity extends BaseActivity implements MessageSettingView {

    private CheckBox mCbAllMessage;
    private CheckBox mCbConsultReply;
    private CheckBox mCbEcgAnalysis;
    private CheckBox mCbPaySuccess;
    private CheckBox mCbDocRemindUpload;
    private CheckBox mCbDocRemind;

    /**
     * Parallel lists: index i of mCbList and mTvList belong to the same row and to character i of
     * the status string, with index 0 the master box.
     */
    private ArrayList<CheckBox> mCbList;
    private ArrayList<TextView> mTvList;

    private TextView mTvAllMessage;
    private TextView mTvConsultReply;
    private TextView mTvEcgAnalysis;
    private TextView mTvPaySuccess;
    private TextView mTvDocRemindUpload;
    private TextView mTvDocRemind;
    private ImageView mIvConsultReply;
    private ImageView mIvAllMessage;
    private ImageView mIvEcgAnalysis;
    private ImageView mIvPaySuccess;
    private ImageView mIvDocRemindUpload;
    private ImageView mIvDocRemind;
    private MessageSettingPresenter mMessageSettingPresenter;
    /**
     * Last status string loaded from the server or cache; when it is empty or null nothing was
     * loaded, and back navigation then just finishes without uploading.
     */
    private String mSetStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_setting);

        initView();
        // Registered before any status is applied, so setChecked calls on box 0 in initViewByData
        // fire this listener whenever they change its state.
        mCbAllMessage.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts at 1 so the master box itself stays enabled; the other rows are disabled
                // and dimmed when it is checked and re-enabled otherwise, keeping their own
                // checked state.
                for (int i = 1; i < mCbList.size(); i++) {
                    if (isChecked) {
                        mCbList.get(i).setEnabled(false);
                        mTvList.get(i).setTextColor(0xFFBCBCBC);

                    } else {
                        mCbList.get(i).setEnabled(true);
                        mTvList.get(i).setTextColor(0xFF444444);
                    }
                }
                setImageByEnable(!isChecked);
            }
        });
        // The cached string gives an immediate view; the server reply later overwrites it through
        // onSuccess or, on failure, reapplies the cache.
        setDefaultByLastChange();
        mMessageSettingPresenter = applyPresenter(new MessageSettingPresenter(this));
        mMessageSettingPresenter.getMessageSetStatus(SharedUtils.getString("key_user_id"));
    }

    private void initView() {
        title().setTitle(R.string.message_center_setting);
        title().setLeftClick(mLeftRunnable);

        mTvAllMessage = (TextView) findViewById(R.id.tv_all_message);
        mTvConsultReply = (TextView) findViewById(R.id.tv_consult_reply);
        mTvEcgAnalysis = (TextView) findViewById(R.id.tv_ecg_analysis);
        mTvPaySuccess = (TextView) findViewById(R.id.tv_pay_success);
        mTvDocRemindUpload = (TextView) findViewById(R.id.tv_doc_add_message);
        mTvDocRemind = (TextView) findViewById(R.id.tv_preferential);

        mIvAllMessage = (ImageView) findViewById(R.id.iv_all_message);
        mIvConsultReply = (ImageView) findViewById(R.id.iv_consult_reply);
        mIvEcgAnalysis = (ImageView) findViewById(R.id.iv_ecg_analysis);
        mIvPaySuccess = (ImageView) findViewById(R.id.iv_pay_success);
        mIvDocRemindUpload = (ImageView) findViewById(R.id.iv_doc_add_message);
        mIvDocRemind = (ImageView) findViewById(R.id.iv_preferential);


        mCbAllMessage = (CheckBox) findViewById(R.id.cb_all_message);
        mCbConsultReply = (CheckBox) findViewById(R.id.cb_consult_reply);
        mCbEcgAnalysis = (CheckBox) findViewById(R.id.cb_ecg_analysis);
        mCbPaySuccess = (CheckBox) findViewById(R.id.cb_pay_success);
        mCbDocRemindUpload = (CheckBox) findViewById(R.id.cb_doc_add_message);
        mCbDocRemind = (CheckBox) findViewById(R.id.cb_preferential);

        mCbList = new ArrayList<>();
        mCbList.add(mCbAllMessage);
        mCbList.add(mCbConsultReply);
        mCbList.add(mCbEcgAnalysis);
        mCbList.add(mCbPaySuccess);
        mCbList.add(mCbDocRemindUpload);
        mCbList.add(mCbDocRemind);

        mTvList = new ArrayList<>();
        mTvList.add(mTvAllMessage);
        mTvList.add(mTvConsultReply);
        mTvList.add(mTvEcgAnalysis);
        mTvList.add(mTvPaySuccess);
        mTvList.add(mTvDocRemindUpload);
        mTvList.add(mTvDocRemind);


    }

    private Runnable mLeftRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPress();
        }
    };

    /**
     * Switches the five item icons between their enabled and disabled drawables; the master row's
     * icon is left unchanged.
     */
    private void setImageByEnable(boolean isEnable) {
        if (isEnable) {
            mIvConsultReply.setImageResource(R.drawable.messagesetup_reply_enable);
            mIvEcgAnalysis.setImageResource(R.drawable.messagesetup_ecg_enable);
            mIvPaySuccess.setImageResource(R.drawable.messagesetup_payment_enable);
            mIvDocRemindUpload.setImageResource(R.drawable.messagesetup_add_enable);
            mIvDocRemind.setImageResource(R.drawable.messagesetup_coupon_enable);
        } else {
            mIvConsultReply.setImageResource(R.drawable.messagesetup_reply_disable);
            mIvEcgAnalysis.setImageResource(R.drawable.messagesetup_ecg_disable);
            mIvPaySuccess.setImageResource(R.drawable.messagesetup_payment_disable);
            mIvDocRemindUpload.setImageResource(R.drawable.messagesetup_add_disable);
            mIvDocRemind.setImageResource(R.drawable.messagesetup_coupon_disable);

        }
    }

    /**
     * Requires a non-empty string, since charAt(0) is read unconditionally; both callers check
     * TextUtils.isEmpty first. Example: "101000" checks the master box, shows disabled icons,
     * disables and dims rows 1 to 5, and checks only row 2.
     */
    private void initViewByData(String setStatus) {
        boolean isHadNotEnable = "1".equals(String.valueOf(setStatus.charAt(0)));
        setImageByEnable(!isHadNotEnable);
        if (isHadNotEnable) {
            mCbList.get(0).setChecked(true);
        } else {
            mCbList.get(0).setChecked(false);
        }

        for (int i = 1; i < mCbList.size(); i++) {
            // Rows beyond the string's length keep whatever state they had, so a string shorter
            // than six characters updates only the leading rows.
            if (i < setStatus.length()) {
                // Rows are disabled here only for a '1' master; for '0', re-enabling rests on the
                // listener firing when box 0 goes from checked to unchecked.
                if (isHadNotEnable) {
                    mCbList.get(i).setEnabled(false);
                    mTvList.get(i).setTextColor(0xFFBCBCBC);
                }
                if ("1".equals(String.valueOf(setStatus.charAt(i)))) {
                    setItemEnable(i, true);
                } else {
                    setItemEnable(i, false);
                }
            }

        }
    }

    private void setItemEnable(int index, boolean isEnable) {
        if (isEnable) {
            mCbList.get(index).setChecked(true);
        } else {
            mCbList.get(index).setChecked(false);
        }
    }

    @Override
    public void onSuccess(String setStatus) {
        // A non-empty server string becomes the new baseline and is cached under
        // key_message_set_status; an empty one, which the presenter sends when the reply lacks a
        // payload, falls back to the cache.
        if (!TextUtils.isEmpty(setStatus)) {
            initViewByData(setStatus);
            mSetStatus = setStatus;
            SharedUtils.putString("key_message_set_status", setStatus);
        } else {
            setDefaultByLastChange();
        }
    }

    /**
     * Stores the cached value in mSetStatus even when it is empty, so with no cache the baseline
     * stays empty and leaving uploads nothing.
     */
    private void setDefaultByLastChange() {
        mSetStatus = SharedUtils.getString("key_message_set_status");
        if (!TextUtils.isEmpty(mSetStatus)) {
            initViewByData(mSetStatus);
        }
    }

    @Override
    public void onFailed() {
        setDefaultByLastChange();
    }

    @Override
    public void onUpdateStatusSuccess(String result) {
        // Only the exact string "true" counts as success; anything else, null included, shows the
        // failure toast, and the screen closes either way.
        if ("true".equals(result)) {
            toast(R.string.update_message_setting_success);
        } else {
            toast(R.string.update_message_setting_failed);
        }
        finish();
    }

    @Override
    public void onUpdateStatusFailed() {
        toast(R.string.update_message_setting_failed);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that leaving goes through the same compare-and-upload path
        // as the title's left button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPress();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void onBackPress() {
        // Example: with baseline "100000", unchecking the master box gives "000000", which
        // differs, so it is uploaded and the screen stays open until onUpdateStatusSuccess or
        // onUpdateStatusFailed finishes it.
        if (TextUtils.isEmpty(mSetStatus) || mSetStatus.equals(getSetSattus())) {
            finish();
        } else {
            mMessageSettingPresenter.updateMessageSetStatus(SharedUtils.getString("key_user_id"), getSetSattus());
        }
    }

    /**
     * Builds one character per box in mCbList order, '1' for checked, so the result has six
     * characters in the layout initViewByData reads.
     */
    private String getSetSattus() {
        StringBuilder setSattus = new StringBuilder();
        for (int i = 0; i < mCbList.size(); i++) {
            if (mCbList.get(i).isChecked()) {
                setSattus.append("1");
            } else {
                setSattus.append("0");
            }
        }

        return setSattus.toString();
    }
}
