/*
 * Shows an update prompt with a hint text, up to two buttons and a progress bar, and reports
 * button taps to an OnConfirmListener. The constructors only store the formatted hint strings, the
 * button labels and the forceUpdate flag. onCreate sizes the window and inflates the layout, then
 * initView binds the buttons before initData sets the first hint. The progress and button-state
 * methods use views created in onCreate. When forceUpdate or cClose is set, the back key sends the
 * user to the home screen instead of closing the dialog.
 */
package com.garvefen.hp.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.utils.DensityUtils;

public class MustUpdateDialog extends Dialog {
    private OnConfirmListener mOnConfirmListener;
    private ProgressBar mProgressBar = null;
    /**
     * Default labels; both constructors run through the five-argument one, which replaces them
     * with the values passed in.
     */
    private String mBtnFirst = XJKApplication.getInstance().getString(R.string.close);
    private String mBtnSecond = XJKApplication.getInstance().getString(R.string.update_now);

    private String hintTxt;
    private String hintTxtOnConfirm;

    private boolean forceUpdate = false;

    /**
     * When true, the back key acts as it does for a forced update; changed through setcClose.
     */
    private boolean cClose = false;

    private TextView tvHint;
    private TextView tvOk;


    public MustUpdateDialog(@NonNull Context context, String version, boolean forceUpdate, String mBtnFirst, String mBtnSecond) {
        super(context, R.style.AppDialog);
        this.forceUpdate=forceUpdate;
        // A null or empty version is replaced by an empty string before formatting, so the
        // placeholder never receives null.
        this.hintTxt = context.getString(R.string.newest_version_publish_is_upgrade_now_content, TextUtils.isEmpty(version) ? "" : version);
        // Shown in place of hintTxt once the update button is tapped.
        this.hintTxtOnConfirm = context.getString(R.string.newest_version_publish_downloading_content, TextUtils.isEmpty(version) ? "" : version);
        this.mBtnFirst = mBtnFirst;
        this.mBtnSecond = mBtnSecond;

    }


    /**
     * mProgressBar is assigned only in initView, so this and the other progress and button methods
     * need onCreate to have run first.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    /**
     * Enabled state, clickability and focus change together, and the text colour switches between
     * two colour resources so the disabled state is visible.
     */
    public void setUpdateBtnState(boolean state) {
        tvOk.setEnabled(state);
        tvOk.setClickable(state);
        tvOk.setFocusable(state);
        if (state) {
            tvOk.setTextColor(ContextCompat.getColor(getContext(), R.color.cf39800));
        } else {
            tvOk.setTextColor(ContextCompat.getColor(getContext(), R.color.cd4d4d4));
        }
    }

    public void progressShow() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void progressDis() {
        mProgressBar.setVisibility(View.GONE);
    }

    public MustUpdateDialog setOnConfirmListener(OnConfirmListener onConfirmListener) {
        mOnConfirmListener = onConfirmListener;
        return this;
    }

    public MustUpdateDialog setCancel(boolean cancel) {
        setCancelable(cancel);
        return this;
    }


    /**
     * Labels come from the close and update_now strings, so both buttons get their standard text.
     */
    public MustUpdateDialog(@NonNull Context context, String version, boolean forceUpdate) {
        this(context, version, forceUpdate, context.getString(R.string.close), context.getString(R.string.update_now));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window width is DensityUtils.dp2px of 360, centred on screen.
        params.width = (int) DensityUtils.dp2px(getContext(), 360);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_must_update);
        // Outside taps are ignored, which leaves closing to the back key and the listener.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    private void initData() {
        if (hintTxt != null) {
            tvHint.setText(hintTxt);
        }
    }


    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvHint= (TextView) findViewById(R.id.tv_hint);
        tvOk = (TextView) findViewById(R.id.tv_ok);
        View btnLine = findViewById(R.id.btn_line);

        // An empty label hides the button and the divider between the buttons. A tap reports
        // confirmed=false and does not dismiss the dialog.
        if (!TextUtils.isEmpty(mBtnFirst)) {
            tvCancel.setText(mBtnFirst);
            tvCancel.setOnClickListener(v -> {
                if (mOnConfirmListener != null) {
                    mOnConfirmListener.confirm(this, false);
                }
            });
        } else {
            tvCancel.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBtnSecond)) {
            tvOk.setText(mBtnSecond);
            // The hint switches to the downloading text before the listener gets confirmed=true.
            // The dialog itself stays open.
            tvOk.setOnClickListener(v -> {
                if (tvHint != null) {
                    tvHint.setText(hintTxtOnConfirm);
                }
                if (mOnConfirmListener != null) {
                    mOnConfirmListener.confirm(this, true);
                }
            });
        } else {
            tvOk.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
//        点击返回键，强制更新时回到桌面
        if (forceUpdate||cClose) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            getContext().startActivity(intent);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * confirmed is true for the update button and false for the close button.
     */
    public interface OnConfirmListener {
        void confirm(MustUpdateDialog dialog, boolean confirmed);
    }

    public boolean iscClose() {
        return cClose;
    }

    public void setcClose(boolean cClose) {
        this.cClose = cClose;
    }
}
