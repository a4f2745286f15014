/*
 * Two-button notice dialog. Setters store its title, content, button labels and listener, and
 * onCreate applies them when it builds the view. initView runs only from onCreate, so values set
 * after the dialog is first created do not reach the screen. Confirm reports true and cancel
 * reports false to the listener, which decides whether to dismiss.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;

public class NoticeDialog extends AlertDialog {
    private String mTitle;
    private String mContent;
    private String mConfirmStr;
    private String mCancelStr;

    private OnConfirmListener mConfirmClickListener;

    public NoticeDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        // Null or empty values leave the text from the layout in place.
        if (!TextUtils.isEmpty(mTitle))
            tvTitle.setText(mTitle);
        if (!TextUtils.isEmpty(mContent))
            tvContent.setText(mContent);
        if (!TextUtils.isEmpty(mCancelStr))
            tvCancel.setText(mCancelStr);
        if (!TextUtils.isEmpty(mConfirmStr))
            tvConfirm.setText(mConfirmStr);
        // Both buttons are wired only if a listener was set before onCreate; otherwise tapping
        // them runs no handler from this class.
        if (mConfirmClickListener != null) {
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmClickListener.confirm(NoticeDialog.this, true);
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmClickListener.confirm(NoticeDialog.this, false);
                }
            });
        }
    }

    /**
     * This overload takes a String and does not override setTitle(CharSequence), so a String
     * argument resolves here and only stores mTitle for the tv_title view.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setConfirmStr(String confirmStr) {
        mConfirmStr = confirmStr;
    }

    public void setCancelStr(String cancelStr) {
        mCancelStr = cancelStr;
    }

    /**
     * Has effect only if called before onCreate, where the buttons are wired.
     */
    public void setOnConfirmClickListen(OnConfirmListener onConfirmClickListener) {
        mConfirmClickListener = onConfirmClickListener;
    }


    public interface OnConfirmListener {
        void confirm(NoticeDialog dialog, boolean result);
    }
}
