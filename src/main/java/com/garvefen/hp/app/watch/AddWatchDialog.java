/*
 * Shows a fixed-size, centred dialog with a notice text and four indicator views that light up one
 * at a time, in a loop, while the dialog is visible. show starts an RxJava interval that advances
 * the enabled indicator every 500 ms on the main thread. dismiss disposes that subscription before
 * closing.
 */
package com.garvefen.hp.app.watch;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class AddWatchDialog extends AlertDialog {
    /**
     * Must match the number of indicator views looked up in onCreate, because the rotation uses it
     * as the modulus.
     */
    private static final int INDICATOR_SIZE = 4;
    private static final long ANIMATION_SPEED = 500;
    private TextView mTvNotice;
    private Disposable mDisposable;
    private View[] mIvIndicators;

    /**
     * Only valid after onCreate has run, because mTvNotice is assigned there.
     */
    void setNotice(String notice) {
        mTvNotice.setText(notice);
    }

    AddWatchDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
        // Width and height are given in dp and converted to pixels for this screen's density.
        lp1.width = (int) DensityUtils.dp2px(getContext(), 327);
        lp1.height = (int) DensityUtils.dp2px(getContext(), 267);
        lp1.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp1);

        setContentView(R.layout.dialog_add_watch);
        mTvNotice = (TextView) findViewById(R.id.tv_notice);

        mIvIndicators = new View[INDICATOR_SIZE];
        mIvIndicators[0] = findViewById(R.id.iv_indicator_0);
        mIvIndicators[1] = findViewById(R.id.iv_indicator_1);
        mIvIndicators[2] = findViewById(R.id.iv_indicator_2);
        mIvIndicators[3] = findViewById(R.id.iv_indicator_3);

        for (int i = 1; i < INDICATOR_SIZE; i++) {
            mIvIndicators[i].setEnabled(false);
        }
    }

    private void startIndicators() {
        for (int i = 0; i < INDICATOR_SIZE; i++) {
            mIvIndicators[i].setEnabled(i == 0);
        }
        // The first tick fires at 0 ms, so indicator 1 lights at once, then 2 at 500 ms, 3 at 1000
        // ms and 0 at 1500 ms: a full cycle every 2 seconds.
        mDisposable = Observable.interval(0, ANIMATION_SPEED, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    int index = 0;

                    @Override
                    public void accept(Long aLong) throws Exception {
                        mIvIndicators[index].setEnabled(false);
                        // Wraps the index: from 3, (3 + 1) % 4 gives 0.
                        index = (++index) % INDICATOR_SIZE;
                        mIvIndicators[index].setEnabled(true);
                    }
                });
    }


    @Override
    public void dismiss() {
        // If the interval were not disposed here, it would keep ticking and touching the indicator
        // views after the dialog closes.
        if (!mDisposable.isDisposed())
            mDisposable.dispose();

        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        startIndicators();
    }
}
