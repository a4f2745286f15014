/*
 * Two-button prompt built on the dialog_custom layout, with values stored by chained setters and
 * applied once in onCreate. After filling the views, onCreate hides the message text, so only the
 * title and the buttons are visible. Button taps reach the supplied listeners without dismissing
 * the dialog. A back press cancels the dialog and then calls the optional back listener.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;

/**
 * @Description: 通用弹出提示框
 */

public class CustomDialogNoTitle extends AlertDialog implements View.OnClickListener {

    private String mTitle;
    private String mContent;
    private String mFirstButton;
    private DialogInterface.OnClickListener mFirstListener;
    private String mSecondButton;
    private DialogInterface.OnClickListener mSecondListener;
    private boolean isOutCanceled = true;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Unlike CustomDialog, this constructor leaves isOutCanceled at true, so touching outside
     * closes the dialog unless the two-argument form passes false.
     */
    public CustomDialogNoTitle(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    public CustomDialogNoTitle setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public CustomDialogNoTitle setContent(String content) {
        this.mContent = content;
        return this;
    }

    public CustomDialogNoTitle setFirstButton(String button, DialogInterface.OnClickListener listener) {
        this.mFirstButton = button;
        this.mFirstListener = listener;
        return this;
    }

    public CustomDialogNoTitle setSecondButton(String button, DialogInterface.OnClickListener listener) {
        this.mSecondListener = listener;
        this.mSecondButton = button;
        return this;
    }

    public CustomDialogNoTitle setDismissCallback(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // The listener is both stored in the field and registered with the dialog.
        setOnDismissListener(listener);
        return this;
    }

    /**
     * Runs the one-argument constructor first and then overrides the outside-touch flag.
     */
    public CustomDialogNoTitle(@NonNull Context context, boolean isOutCanceled) {
        this(context);
        this.isOutCanceled = isOutCanceled;
    }

    public CustomDialogNoTitle setCanceledOnTouchOut(boolean isOutCanceled) {
        this.isOutCanceled = isOutCanceled;
        // Takes effect immediately, and onCreate applies the stored value again.
        setCanceledOnTouchOutside(isOutCanceled);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        View lineView = findViewById(R.id.btn_line);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tvOk = (TextView) findViewById(R.id.tv_ok);

        setCanceledOnTouchOutside(isOutCanceled);

        // A null title leaves the layout's default title text.
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }

        tvContent.setText(mContent);

        // Hiding either button also hides the divider between them, so the divider appears only
        // when both exist.
        if (mFirstButton != null) {
            tvCancel.setText(mFirstButton);
            tvCancel.setOnClickListener(this);
        } else {
            tvCancel.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        if (mSecondButton != null) {
            tvOk.setText(mSecondButton);
            tvOk.setOnClickListener(this);
        } else {
            tvOk.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        // The message is filled in above and then hidden, so setContent has no visible effect in
        // this dialog.
        tvContent.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Reports which = 0 for the first button and 1 for the second; the listeners must
                // dismiss the dialog themselves.
                mFirstListener.onClick(this, 0);
                break;
            case R.id.tv_ok:
                mSecondListener.onClick(this, 1);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The base call cancels the dialog when it is cancelable, before the back listener runs.
        super.onBackPressed();
        if (mOnBackListener != null) {
            mOnBackListener.handleBackPress();
        }
    }


    public void setBackListener(WaittingDialog.OnBackListener mOnBackListener) {
        this.mOnBackListener = mOnBackListener;
    }

    private WaittingDialog.OnBackListener mOnBackListener;

    public interface OnBackListener {
        void handleBackPress();
    }
}
