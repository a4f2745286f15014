/*
 * Shows a non-cancelable dialog with a message that is either in progress (spinning arc view,
 * confirm disabled) or finished (success icon, red enabled confirm). setContent records the
 * message and state in fields, which onCreate applies on first show, and it also updates the views
 * directly once they exist, so it works before or after show. Cancel and confirm are forwarded to
 * a ButtonClickListener, and back presses to an optional WaittingDialog.OnBackListener.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.ArcCircleProgressView;

public class EcgDealDialog extends AlertDialog implements View.OnClickListener{

    private TextView mTvContent;
    private ArcCircleProgressView mProgressView;
    private TextView mTvCancel;
    private TextView mTvConfirm;
    private ImageView mIvSuccess;
    private String mContent;
    private ButtonClickListener mButtonClickListener;
    /**
     * Finished state as last given to setContent; onCreate reads it to choose which views start
     * out visible.
     */
    private boolean isFinished;
    WaittingDialog.OnBackListener mBackListensr;

    public EcgDealDialog(Context context) {
        super(context, R.style.AppDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ecg_deal);
        // With cancelable off, neither back nor an outside touch closes the dialog, so it only
        // closes through the button handlers in onClick.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initView();
        if (isFinished) {
            mTvConfirm.setEnabled(true);
            mTvConfirm.setTextColor(Color.RED);
            mIvSuccess.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        } else {
            mTvConfirm.setEnabled(false);
            mIvSuccess.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        }


        mTvContent.setText(mContent);
    }

    private void initView() {
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mProgressView = (ArcCircleProgressView) findViewById(R.id.acp_view);
        mTvCancel = (TextView) findViewById(R.id.tv_cancel);
        mTvConfirm = (TextView) findViewById(R.id.tv_confirm);
        mIvSuccess = (ImageView) findViewById(R.id.iv_success);
        // Starts the arc animation unconditionally; in the finished case the view is hidden right
        // after, in onCreate.
        mProgressView.reStart();
        mTvConfirm.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    public EcgDealDialog setContent(String content, boolean isFinished){
        mContent = content;
        this.isFinished = isFinished;
        // The view fields are only assigned in initView, so before the first show only the fields
        // are stored and onCreate applies them later; afterwards the views are switched here as
        // well.
        if (mTvContent != null) {
            if (isFinished) {
                mTvConfirm.setEnabled(true);
                mTvConfirm.setTextColor(Color.RED);
                mIvSuccess.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                // The animation is paused as well as hidden in the finished case, and restarted in
                // the unfinished case.
                mProgressView.pause();
                XJKLog.d("DEALecgDialog = ", "文件上传完成动画结束，显示完成");
            } else {
                mTvConfirm.setEnabled(false);
                mIvSuccess.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mProgressView.reStart();
            }
            mTvContent.setText(mContent);
        }

        return this;
    }

    public void setData(ECGInfo ecg, SensorFileInfo sensorFileInfo){

    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Dismissal sits inside the listener check, so with no ButtonClickListener set a
                // tap leaves the dialog open.
                if (mButtonClickListener!=null) {
                    mButtonClickListener.onCancelClickListen();
                    dismiss();
                }
                break;

            case R.id.tv_confirm:
                if (mButtonClickListener!=null) {
                    mButtonClickListener.onConfirmClickListen();
                    dismiss();
                }
                break;
        }
    }

    public void setBackListener(WaittingDialog.OnBackListener mBackListensr) {
        this.mBackListensr = mBackListensr;
    }

    /**
     * The dialog is not cancelable, so the base call does not close it; the back listener is then
     * told about the press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (mBackListensr != null) {
            mBackListensr.handleBackPress();
        }
    }

    public interface ButtonClickListener {
        /**
         * on confirm
         */
        void onConfirmClickListen();

        /**
         * on cancel
         */
        void onCancelClickListen();
    }

    public void setOnButtonClickListen(ButtonClickListener clickListen){
        mButtonClickListener = clickListen;
    }

    /**
     * Pauses the arc animation; mProgressView is only assigned in initView, so this needs the
     * dialog to have been shown first.
     */
    public void stopProgressBar() {
        mProgressView.pause();
    }


}
