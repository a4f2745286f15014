/*
 * Consent-style dialog with a text and two buttons, labelled by default from the not_aggree and
 * aggree strings. onCreate sets the window size and inflates the layout. onStart rebinds the text
 * and buttons every time the dialog starts, so setter changes made between shows appear on the
 * next show. show wraps the platform call so that exceptions are logged under the creating
 * context's class name instead of thrown.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DensityUtils;

public class PermissionDialog extends AlertDialog {
    private String mFirstButton = XJKApplication.getInstance().getString(R.string.not_aggree);
    private DialogInterface.OnClickListener mFirstListener;
    private String mSecondButton = XJKApplication.getInstance().getString(R.string.aggree);
    private DialogInterface.OnClickListener mSecondListener;
    private String mTxt;
    /**
     * Simple class name of the constructing context, used as the log tag in show.
     */
    private final String from;


    public PermissionDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        from= context.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is DensityUtils.dp2px of 360, centred, and is set before the layout is inflated.
        params.width = (int) DensityUtils.dp2px(getContext(), 360);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_permission);
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart so the views hold the current values when the dialog becomes
        // visible. Unlike onCreate, onStart runs on every show.
        initView();
        super.onStart();
    }

    public PermissionDialog setTxt(String txt) {
        mTxt = txt;
        return this;
    }

    public PermissionDialog setFirstButton(String first, DialogInterface.OnClickListener listener) {
        mFirstButton = first;
        mFirstListener = listener;
        return this;
    }

    public PermissionDialog setSecondButton(String second, DialogInterface.OnClickListener listener) {
        mSecondListener = listener;
        mSecondButton = second;
        return this;
    }

    public PermissionDialog setCancel(boolean cancel) {
        setCancelable(cancel);
        return this;
    }

    /**
     * Registers the listener directly on the dialog and returns this for chaining.
     */
    public PermissionDialog setMyOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    private void initView() {
        TextView tvTxt = (TextView) findViewById(R.id.tv_txt);
        tvTxt.setText(mTxt);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tvOk = (TextView) findViewById(R.id.tv_ok);
        // An empty label hides the button. A non-empty one is made visible and reports which=0 to
        // mFirstListener, which is expected to have come from setFirstButton.
        if (!TextUtils.isEmpty(mFirstButton)) {
            tvCancel.setText(mFirstButton);
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFirstListener.onClick(PermissionDialog.this, 0);
                }
            });
        } else {
            tvCancel.setVisibility(View.GONE);
        }

        // The second button follows the same rule and reports which=1 to mSecondListener.
        if (!TextUtils.isEmpty(mSecondButton)) {
            tvOk.setText(mSecondButton);
            tvOk.setVisibility(View.VISIBLE);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSecondListener.onClick(PermissionDialog.this, 1);
                }
            });
        } else {
            tvOk.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // Any exception from the platform show is printed and logged rather than passed to the
        // caller.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.e(from,"显示ConfirmDialog发生异常：",e);
        }
    }
}
