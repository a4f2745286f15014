/*
 * A full-screen dialog for a watch update: progress bar, percentage text, step indicators, and OK
 * and cancel buttons whose taps go to the OnBtnClickListener. Views are looked up only in
 * onCreate, so okEnable, setRightText, setProgress, started, stoped and inStep can run only after
 * the dialog has been created. inStep keeps two parallel lists (step icons and step spinners) in
 * the same index order. Every key press is swallowed, so the dialog can be left only through its
 * buttons or code.
 */
package com.garvefen.hp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;

import java.util.ArrayList;
import java.util.List;

public class WatchUpdateDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView tvCancel;
    TextView tvOk;
    private LinearLayout llProgressBox;

    private LinearLayout llStepShowBox;
    private ImageView ivStep1;
    private ImageView ivStep2;
    private ImageView ivStep3;
    /**
     * Index i in this list matches index i in stepsPbs; inStep relies on the two lists having
     * equal length.
     */
    private List<ImageView> stepsIvs = new ArrayList<>();
    private ProgressBar pbStep1;
    private ProgressBar pbStep2;
    private ProgressBar pbStep3;
    private List<ProgressBar> stepsPbs = new ArrayList<>();
    private TextView tvHint;

    private TextView tvProgress;
    private OnBtnClickListener listener;

    public WatchUpdateDialog(Context context, OnBtnClickListener listener) {
        super(context, android.R.style.Theme_Light_NoTitleBar);
        this.listener = listener;
        // The cast needs an Activity context; any other Context throws ClassCastException here.
        this.setOwnerActivity((Activity) context);
    }

    public void okEnable(boolean enable) {
        tvOk.setFocusable(enable);
        tvOk.setEnabled(enable);
        tvOk.setClickable(enable);
        // Enabled text uses a fixed blue; disabled uses the grey colour resource.
        int okColor = enable ? 0xff_36_8c_e1 : ContextCompat.getColor(getContext(), R.color.cbcbcbc);
        tvOk.setTextColor(okColor);
    }

    public void cancelEnable(boolean enable) {
        tvCancel.setFocusable(enable);
        tvCancel.setEnabled(enable);
        tvCancel.setClickable(enable);
    }

    public WatchUpdateDialog setRightText(String rightText) {
        tvOk.setText(rightText);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //添加这行代码，点击pop外部不会消失。
        this.setCanceledOnTouchOutside(false);
        //设置宽度为全屏
        DisplayMetrics dm = new DisplayMetrics();
        // The window is sized to the full screen and anchored to the bottom, and the decor padding
        // is removed so the layout reaches the edges.
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        p.width = dm.widthPixels;
        p.height = dm.heightPixels;
        p.gravity = Gravity.BOTTOM;
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().setAttributes(p);

        setContentView(R.layout.dialog_watch_upload_layout);

        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvCancel = findViewById(R.id.tv_cancel);
        tvOk = findViewById(R.id.tv_update);
        llProgressBox = findViewById(R.id.ll_progress_box);

        // After a tap, OK is made unclickable for 1000 ms, so a second tap within that time does
        // not call ok() again.
        tvOk.setOnClickListener(v -> {
            listener.ok();
            //防止1秒内连续点击2次
            tvOk.setClickable(false);
            tvOk.postDelayed(() -> tvOk.setClickable(true), 1000);
        });
        // Cancel has no such delay and calls cancel() on every tap.
        tvCancel.setOnClickListener(v -> listener.cancel());

        initView();
    }

    private void initView() {
        llStepShowBox = findViewById(R.id.ll_steps_show);
        ivStep1 = findViewById(R.id.iv_step1);
        ivStep2 = findViewById(R.id.iv_step2);
        ivStep3 = findViewById(R.id.iv_step3);
        // The order step1, step2, step3 is what inStep's step numbers refer to.
        stepsIvs.add(ivStep1);
        stepsIvs.add(ivStep2);
        stepsIvs.add(ivStep3);
        pbStep1 = findViewById(R.id.pb_step1);
        pbStep2 = findViewById(R.id.pb_step2);
        pbStep3 = findViewById(R.id.pb_step3);
        stepsPbs.add(pbStep1);
        stepsPbs.add(pbStep2);
        stepsPbs.add(pbStep3);
        tvHint = findViewById(R.id.tv_hint);
    }

    public void setProgress(long total, long progress) {
        progressBar.setMax((int) total);
        progressBar.setProgress((int) progress);
        // Percent is progress/total in double, times 100 and cut to int: total 200, progress 50
        // gives 25%, and progress 199 gives 99%.
        tvProgress.setText((int) (((double) progress / (double) total) * 100) + "%");
    }

    public void started() {
        llProgressBox.setVisibility(View.VISIBLE);
    }

    public void stoped() {
        llProgressBox.setVisibility(View.INVISIBLE);
    }

    public void postCancel() {
        if (listener != null) {
            listener.cancel();
        }
    }

    public void postOk() {
        if (listener != null) {
            listener.ok();
        }
    }

    /**
     * Step -1 hides every icon and spinner. Otherwise steps before the given one show their icon,
     * the given step shows its spinner, and later ones show nothing. For example, step 1 shows
     * icon 0, spinner 1 and nothing for step 2. Step 3 or more shows all three icons.
     */
    public void inStep(int step) {
        if (step == -1) {
            XJKLog.i("wifi\u00a0info", "恢复step显示:" + stepsIvs.size());
            for (int i = 0; i < stepsIvs.size(); i++) {
                ImageView iv = stepsIvs.get(i);
                ProgressBar pb = stepsPbs.get(i);
                iv.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < stepsIvs.size(); i++) {
                ImageView iv = stepsIvs.get(i);
                ProgressBar pb = stepsPbs.get(i);
                if (i < step) {
                    iv.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                } else if (i == step) {
                    iv.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                    pb.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returning true consumes every key, including back, so the dialog cannot be dismissed from
     * the keyboard.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return true;
    }

    public interface OnBtnClickListener {
        void cancel();

        void ok();
    }
}
