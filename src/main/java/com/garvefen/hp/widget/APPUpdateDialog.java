/*
 * Shows an app-update dialog with a version name, release notes, up to two caller-defined buttons
 * and a download progress area. Callers configure buttons, listeners and flags through chained
 * setters before showing it, because onCreate reads those fields once. When forceUpdate is 1 the
 * dialog cannot be cancelled, and Back sends the user to the home screen instead. The progress
 * methods act only after onCreate has found the progress views; before that only total is stored.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.ThreadPoolUtils;

public class APPUpdateDialog extends AlertDialog implements View.OnClickListener {
    private DialogInterface.OnClickListener mFirstListener, mSecondListener;
    private DialogInterface.OnDismissListener dismissListener;
    private BaseActivity mContext;
    private String mFirstButton, mSecondButton, mTitle, info;
    private int mDontShowVisible;
    private boolean isOutCanceled;
    /**
     * 1 marks a mandatory update; any other value leaves the dialog cancellable.
     */
    private int forceUpdate;

    private TextView tvProgress, tvVersion;
    private ProgressBar progressbar;
    private LinearLayout llProgress, llBtn;
    private long total;
    private String version;

    /**
     * Leaves version and mContext null and forceUpdate at 0, so initVersion shows no version and
     * Back behaves normally.
     */
    public APPUpdateDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        isOutCanceled = true;
        mDontShowVisible = -1;
        mDontShowEnabled = true;
    }

    public APPUpdateDialog(BaseActivity mContext, String version, String info, int isUpdate) {
        super(mContext, R.style.AppDialog);
        isOutCanceled = true;
        mDontShowVisible = -1;
        mDontShowEnabled = true;
        this.version = version;
        this.mContext = mContext;
        forceUpdate = isUpdate;
        this.info = info;
    }

    public APPUpdateDialog setFirstButton(String title, DialogInterface.OnClickListener listener) {
        mFirstButton = title;
        mFirstListener = listener;
        return this;
    }

    public APPUpdateDialog setDismissCallback(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        this.setOnDismissListener(listener);
        return this;
    }


    public APPUpdateDialog setSecondButton(String title, DialogInterface.OnClickListener listener) {
        mSecondListener = listener;
        mSecondButton = title;
        return this;
    }


    public APPUpdateDialog setDontShowVisible(int state) {
        mDontShowVisible = state;
        return this;
    }

    public APPUpdateDialog(@NonNull Context context, boolean canelTouchOut) {
        this(context);
        isOutCanceled = canelTouchOut;
    }


    public APPUpdateDialog setCanceledOnTouchOut(boolean canelTouchOut) {
        isOutCanceled = canelTouchOut;
        setCanceledOnTouchOutside(canelTouchOut);
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView context = findViewById(R.id.tv_content);
        TextView first = findViewById(R.id.tv_first);
        TextView second = findViewById(R.id.tv_second);
        LinearLayout llDontShow = findViewById(R.id.ll_dont_show);

        ImageView cancel = findViewById(R.id.cancle);


        tvVersion = findViewById(R.id.tv_version);


        context.setText(this.info);

        // Each button is shown and wired to onClick only if its title was set; otherwise it is
        // removed from the layout.
        if (mFirstButton != null) {
            first.setText(mFirstButton);
            first.setOnClickListener(this);
        } else {
            first.setVisibility(View.GONE);
        }

        if (mSecondButton != null) {
            second.setText(mSecondButton);
            second.setOnClickListener(this);
        } else {
            second.setVisibility(View.GONE);
        }

        // 0 and 4 match View.VISIBLE and View.INVISIBLE; any other value, including the default
        // -1, removes the row.
        if (mDontShowVisible == 0) llDontShow.setVisibility(View.VISIBLE);
        else if (mDontShowVisible == 4) llDontShow.setVisibility(View.INVISIBLE);
        else llDontShow.setVisibility(View.GONE);

        // The second button is disabled and greyed when setSecondButtonEnable(false) was called
        // before showing.
        second.setEnabled(mDontShowEnabled);
        if (!mDontShowEnabled) second.setTextColor(0xFFCCCCCC);

        // Mandatory update: no close icon, and neither outside taps nor cancel requests dismiss
        // the dialog.
        if (forceUpdate == 1) {
            cancel.setVisibility(View.GONE);
            setCanceledOnTouchOut(false);
            setCancelable(false);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //progress
        llProgress = findViewById(R.id.ll_progress);
        tvProgress = findViewById(R.id.tv_progress);
        progressbar = findViewById(R.id.progressbar);
        llBtn = findViewById(R.id.ll_btn);
        // Starts with the buttons showing and the progress area hidden until
        // showProgressView(true).
        showProgressView(false);

        initVersion();

    }

    @Override
    public void onClick(View v) {
        // Passes which as 0 for the first button and 1 for the second.
        switch (v.getId()) {
            case R.id.tv_first:
                mFirstListener.onClick(this, 0);
                break;

            case R.id.tv_second:
                mSecondListener.onClick(this, 1);
                break;

        }
    }

    private boolean mDontShowEnabled;

    public void setSecondButtonEnable(boolean enable) {
        mDontShowEnabled = enable;
    }

    /**
     * The bar's maximum is the raw total cast to int; the bar is null before onCreate, so then
     * only total is kept.
     */
    public void setMaxProgress(long total) {
        this.total = total;
        if (progressbar != null) {
            progressbar.setMax((int) total);
        }
    }

    public void setProgress(long progress) {
        if (progressbar != null && total != 0) {
            // Percentage for the label only: progress 512 of total 2048 gives 25. The bar gets the
            // raw progress. A zero total skips the update, avoiding division by zero.
            long currentProgress = progress * 100 / total;
            // Zero or less shows the initial text instead of a percentage.
            if (currentProgress <= 0) {
                tvProgress.setText(getContext().getString(R.string.update_progress_text_init));
            } else {
                tvProgress.setText(getContext().getString(R.string.update_progress_text, String.valueOf(currentProgress)));
            }
            progressbar.setProgress((int) progress);
        }
    }

    /**
     * False before onCreate; true once the bar's progress equals its maximum.
     */
    public boolean isProcessMax() {
        if (progressbar != null) {
            return progressbar.getProgress() == progressbar.getMax();
        } else {
            return false;
        }
    }

    public void showProgressView(boolean isShow) {
        if (isShow) {
            if (llBtn != null) {
                llBtn.setVisibility(View.GONE);
            }
            if (llProgress != null) {
                llProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (llBtn != null) {
                llBtn.setVisibility(View.VISIBLE);
            }
            if (llProgress != null) {
                llProgress.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onBackPressed() {
        // mContext is non-null here because only the constructor that sets mContext also sets
        // forceUpdate. Back shows a notice and launches the home screen in a new task, leaving the
        // dialog open.
        if (forceUpdate == 1) {
            mContext.toast(R.string.big_version_update_notice);
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            getContext().startActivity(home);
        } else {
            super.onBackPressed();
        }

    }


    private void initVersion() {
        ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(version)) {
                    String versionTemp = version;
                    int index = 0;
                    while (versionTemp.contains(".")) {
                        versionTemp = versionTemp.substring(versionTemp.indexOf(".") + 1);
                        index++;
                    }

                    if (index >= 4) {
                        version = version.substring(0, version.lastIndexOf("."));
                    }

                    // The version is computed off the UI thread, so the TextView update is sent
                    // back through the activity.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvVersion.setText(getContext().getString(R.string.update_version_name, String.valueOf(version)));
                        }
                    });
                }
            }
        }).start();
    }
}
