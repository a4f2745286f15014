/*
 * Shows a non-cancelable "report submitted" dialog that closes by itself. onStart posts a delayed
 * message to a handler, and when it arrives the handler calls dismiss(). dismiss() removes any
 * pending timeout message, notifies the listener and then closes the window, so an early dismiss
 * and the timeout both pass through the same callback.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.garvefen.hp.R;

/**
 * 报告提交成功后弹出的提示框，超时后自动关闭
 */

public class ReportSubmitSuccessDialog extends AlertDialog {

    private static final int MSG_SHOW_TIME_OUT = 102;
    /**
     * Delay in milliseconds, so the dialog stays about four seconds after each onStart.
     */
    private static final int SHOW_DIALOG_TIME_OUT = 4000;
    private OnDialogDismiss mDialogDismissListener;

    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * dialog.
     */
    private Handler mHandle = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SHOW_TIME_OUT) {
                dismiss();
            }
        }
    };

    public ReportSubmitSuccessDialog(Context context, OnDialogDismiss listener) {
        super(context, R.style.AppDialog);
        mDialogDismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_submit_success);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandle.sendEmptyMessageDelayed(MSG_SHOW_TIME_OUT, SHOW_DIALOG_TIME_OUT);
    }

    @Override
    public void dismiss() {
        // Removing the pending message keeps a later timeout from firing a second dismiss after an
        // early close.
        mHandle.removeMessages(MSG_SHOW_TIME_OUT);
        if (mDialogDismissListener != null) {
            mDialogDismissListener.onSuccessDialogDismiss();
        }
        super.dismiss();
    }

    public interface OnDialogDismiss {

        /**
         * dialog dismiss 回调
         */
        void onSuccessDialogDismiss();
    }
}
