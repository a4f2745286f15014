/*
 * Shows a centered waiting dialog with a hint and a spinning image. show() posts message 0 to a
 * main-looper handler. The handler fills in the hint, falling back to the please_wait string, and
 * starts the rotation animation. Outside touches never cancel it. A back press cancels it and then
 * calls an optional listener.
 */
package com.garvefen.hp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

public class WaittingDialog extends Dialog {

    private String hint = "";
    public static final String TAG = WaittingDialog.class.getSimpleName();

    /**
     * Handles message 0 after show() returns, by which point onCreate has bound tvHint and loding.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                XJKLog.d(TAG, "tvHint show ThreadId = " + Thread.currentThread().getId());
                // TextUtils.isEmpty treats both null and an empty hint as missing, so either shows
                // the default string.
                tvHint.setText(TextUtils.isEmpty(hint) ? XJKApplication.getInstance().getString(R.string.please_wait) : hint);
                rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wait_dialog_admin);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                loding.setAnimation(rotateAnimation);
                rotateAnimation.start();
            }
        }
    };


    /**
     * Reloaded and restarted on each show, so repeated shows do not reuse a finished animation.
     */
    Animation rotateAnimation = null;

    public WaittingDialog(@NonNull Context context, String hint) {

        super(context, R.style.waitDialog);
        this.hint = hint;
        setCanceledOnTouchOutside(false);
    }

    /**
     * Takes effect only at the next show(), because the text is applied in the handler, not here.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    private ImageView loding;
    private TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wait);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        XJKLog.d(TAG, "tvHint create ThreadId = " + Thread.currentThread().getId());
        loding = (ImageView) findViewById(R.id.iv_loading);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void show() {
        super.show();
        // Posted after super.show(), which runs onCreate on the first show, so the views exist
        // when the message is handled.
        handler.sendEmptyMessage(0);
    }

    private int dp2px(int dp) {

        // Converts dp to pixels with the display density and truncates; for example, 10dp at
        // density 1.5 gives 15px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog first, then the listener runs.
        super.onBackPressed();
        if (mOnBackListener != null) {
            mOnBackListener.handleBackPress();
        }
    }

    private OnBackListener mOnBackListener;

    public void setBackListener(OnBackListener onBackListener) {
        this.mOnBackListener = onBackListener;
    }

    public interface OnBackListener {
        void handleBackPress();
    }


    public interface OnResponseListenner{
        void response(boolean success, String errorMsg);
    }
}
