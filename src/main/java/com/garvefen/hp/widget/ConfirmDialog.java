/*
 * Shows a centred, 360dp-wide message dialog with up to two buttons, whose labels default to the
 * app's cancel and sure strings. The setters return the dialog for chaining and only store values;
 * initView applies them in onStart, so changes made before each show take effect. Pressing a
 * button calls OnConfirmListener with false for the first button and true for the second, and
 * leaves dismissing to the listener. show catches and logs any exception thrown by the base show.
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

public class ConfirmDialog extends AlertDialog {

    private String mTxt;
    private String mBtnFirst = XJKApplication.getInstance().getString(R.string.cancel);
    private String mBtnSecond = XJKApplication.getInstance().getString(R.string.sure);
    private ConfirmDialog.OnConfirmListener mOnConfirmListener;
    private boolean canceledOnTouchOutside = true;
    /**
     * Simple class name of the context that created the dialog, used as the log tag when show
     * fails.
     */
    private final String from;

    public ConfirmDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        this.from = context.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) DensityUtils.dp2px(getContext(), 360);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_confirm);
        // Reapplies the stored outside-touch flag, which may have been set before the dialog was
        // created.
        setMmCanceledOnTouchOutside(canceledOnTouchOutside);

    }

    @Override
    protected void onStart() {
        // The views are filled on every start, before the base onStart runs, so each time the
        // dialog opens it shows the latest setter values.
        initView();
        super.onStart();
    }


    public ConfirmDialog setTxt(String txt) {
        this.mTxt = txt;
        return this;
    }

    public ConfirmDialog setBtnFirst(String btnFirst) {
        this.mBtnFirst = btnFirst;
        return this;
    }

    public ConfirmDialog setBtnSecond(String btnSecond) {
        this.mBtnSecond = btnSecond;
        return this;
    }

    public ConfirmDialog setOnConfirmListener(ConfirmDialog.OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
        return this;
    }

    public ConfirmDialog setMmCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        // The flag is applied to the window immediately as well as stored.
        getWindow().setCloseOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    public ConfirmDialog setCancel(boolean flag) {
        setCancelable(flag);
        return this;
    }

    public ConfirmDialog setMyOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        super.setOnDismissListener(dismissListener);
        return this;
    }

    private void initView() {
        final TextView mTvTxt = (TextView) findViewById(R.id.tv_txt);

        final TextView mTvCancel = (TextView) findViewById(R.id.tv_cancel);

        final TextView mTvOk = (TextView) findViewById(R.id.tv_ok);

        final View mBtnLine = findViewById(R.id.btn_line);

        //内容
        mTvTxt.setText(mTxt);

        //按钮内容和事件
        mBtnLine.setVisibility(View.VISIBLE);
        // An empty or null label hides that button and the divider between the buttons. Because
        // each start first makes the divider visible again, it stays visible only while both
        // labels are set.
        if (!TextUtils.isEmpty(mBtnFirst)) {
            mTvCancel.setText(mBtnFirst);
            mTvCancel.setVisibility(View.VISIBLE);
            mTvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mOnConfirmListener must be set whenever this button is shown. The dialog
                    // does not dismiss itself here; the listener receives it so it can do so.
                    mOnConfirmListener.confirm(ConfirmDialog.this, false);
                }
            });
        } else {
            mTvCancel.setVisibility(View.GONE);
            mBtnLine.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mBtnSecond)) {
            mTvOk.setText(mBtnSecond);
            mTvOk.setVisibility(View.VISIBLE);
            mTvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnConfirmListener.confirm(ConfirmDialog.this, true);
                }
            });
        } else {
            mTvOk.setVisibility(View.GONE);
            mBtnLine.setVisibility(View.GONE);
        }


    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.e(from, "显示ConfirmDialog发生异常：", e);
        }
    }

    public interface OnConfirmListener {
        void confirm(ConfirmDialog mConfirmDialog, boolean isOk);
    }
}
