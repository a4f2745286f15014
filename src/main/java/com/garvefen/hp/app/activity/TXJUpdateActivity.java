/*
 * Sends a watch upgrade file to the connected device and shows four transfer steps plus a percent
 * bar while it runs. initData reads a JSON list of update entries from the launching intent and,
 * when a current device exists, hands the first entry's file to the shared UpgradeTxjHelper. The
 * helper's listener callbacks are wrapped in runOnUiThread, so view updates always run on the main
 * thread. Stage callbacks move the step marker, progress callbacks update the bar, and the finish
 * callback clears the new-version flag and opens the success screen.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.txj.UpgradeTxjHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class TXJUpdateActivity extends BaseActivity {

    /**
     * Icons mark finished steps and spinners mark the step in progress; each pair is registered
     * under the same key 0–3 in the two SparseArrays below.
     */
    private ImageView imgBtlink;
    private ImageView imgBtnoti;
    private ImageView imgBtagree;
    private ImageView imgFilestart;

    private ProgressBar progBtlink;
    private ProgressBar progBtnoti;
    private ProgressBar progBtagree;
    private ProgressBar progFilestart;

    private ProgressBar progress;
    private TextView tvProgress;
    private TextView tvTotalProgress;
    private TextView tvDone;

    /**
     * Set to the step index the screen starts at: 1 when a current device was found, 0 otherwise.
     */
    private int curStatu;
    private String mFilePath;
    private int mType;

    /**
     * Parsed from the "fileList" extra; only the first entry is sent by the shown code.
     */
    private ArrayList<BTUpdateEntity> updateEntityList;
    /**
     * Raw SparseArrays keyed 0–3, read by init as typed arrays, so keys must match between icons
     * and spinners.
     */
    private SparseArray imageViewArray = new SparseArray();
    private SparseArray progressBarArray = new SparseArray();
    private int mTotalNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_txj_update);
        title().setTitle("传输升级文件");
        // initView must run first, because initData calls init, which reads the arrays that
        // initView fills.
        initView();
        initData();
    }

    private void initView() {
        imgBtlink = (ImageView) findViewById(R.id.img_btlink);
        imgBtnoti = (ImageView) findViewById(R.id.img_btnoti);
        imgBtagree = (ImageView) findViewById(R.id.img_btagree);
        imgFilestart = (ImageView) findViewById(R.id.img_filestart);
        progBtlink = (ProgressBar) findViewById(R.id.prog_btlink);
        progBtnoti = (ProgressBar) findViewById(R.id.prog_btnoti);
        progBtagree = (ProgressBar) findViewById(R.id.prog_btagree);
        progFilestart = (ProgressBar) findViewById(R.id.prog_filestart);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        tvTotalProgress = (TextView) findViewById(R.id.tv_total_progress);
        tvDone = (TextView) findViewById(R.id.tv_done);

        imageViewArray.put(0, imgBtlink);
        imageViewArray.put(1, imgBtnoti);
        imageViewArray.put(2, imgBtagree);
        imageViewArray.put(3, imgFilestart);

        progressBarArray.put(0, progBtlink);
        progressBarArray.put(1, progBtnoti);
        progressBarArray.put(2, progBtagree);
        progressBarArray.put(3, progFilestart);

    }

    private void initData() {
        String fileList = getIntent().getStringExtra("fileList");
        // The TypeToken keeps the generic list type for Gson; a missing extra gives a null string,
        // Gson returns null, and the else branch puts the spinner on step 0.
        updateEntityList = new Gson().fromJson(fileList, new TypeToken<ArrayList<BTUpdateEntity>>() {
        }.getType());
        if (updateEntityList != null) {
            if (XJKDeviceManager.getManager().getCurrentDevice() != null) {
                this.curStatu = 1;
                // Step 0 counts as done, so its icon shows and the spinner moves to step 1 before
                // sending starts.
                init(this.imageViewArray, this.progressBarArray, 1);
                this.retryCount = 0;
                // Assumes the list holds at least one entry, since index 0 is read directly.
                sendOneFile(updateEntityList.get(0).filePath, updateEntityList.get(0).type);
            } else {
                this.curStatu = 0;
                init(this.imageViewArray, this.progressBarArray, 0);
            }
            mTotalNum = updateEntityList.size();
            // The total is shown as a counter, e.g. three entries give "(0/3)".
            tvTotalProgress.setText("(0/" + mTotalNum + ")");
        } else {
            this.curStatu = 0;
            init(this.imageViewArray, this.progressBarArray, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides every icon, re-shows icons 0 to progIndex-1 as finished, then hides every spinner and
     * shows only the one at progIndex. Example: progIndex 2 shows icons 0 and 1 and spinner 2.
     * progIndex must lie in 0–3.
     */
    public void init(SparseArray<ImageView> imageViewArray, SparseArray<ProgressBar> progressBarArray, int progIndex) {
        int i;
        for (i = 0; i < imageViewArray.size(); i++) {
            imageViewArray.get(i).setVisibility(View.GONE);
        }
        for (i = 0; i < progIndex; i++) {
            imageViewArray.get(i).setVisibility(View.VISIBLE);
        }
        for (i = 0; i < progressBarArray.size(); i++) {
            progressBarArray.get(i).setVisibility(View.GONE);
        }
        progressBarArray.get(progIndex).setVisibility(View.VISIBLE);
    }

    private void sendOneFile(String fileName, int fileType) {
        File file = null;
        try {
            file = new File(fileName);
        } catch (Exception e) {

        }
        // File.length() returns 0 both for a missing file and an empty one, so either case toasts
        // and returns without starting an upgrade.
        if (file == null || file.length() == 0) {
            toast("升级文件不存在");
            return;
        } else {
            try {
                UpgradeTxjHelper upgradeTxjHelper = UpgradeTxjHelper.getUpgradeTxjHelper();
                // The Handler is created here on the main thread, so it is bound to the main
                // Looper.
                upgradeTxjHelper.setUpdate(fileName, getApplicationContext(), new Handler());
                upgradeTxjHelper.setUpgradeListener(new UpgradeTxjHelper.UpgradeListener() {
                    @Override
                    public void onUpgradeProgress(final long all, final long upgraded) {
                        TXJUpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The multiply is done in long before the cast so large byte
                                // counts stay exact, e.g. 512 of 2048 gives 25. A result of 0 is
                                // raised to 1 so the bar moves as soon as data flows.
                                int rst = (int) (upgraded * 100L / all);
                                if (rst == 0) {
                                    rst = 1;
                                }
                                progress.setProgress(rst);
                                tvProgress.setText(rst + "%");
                            }
                        });
                    }

                    @Override
                    public void onFinishUpgrade() {
                        TXJUpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the stored flag and posts WatchNewVersion(false) so
                                // subscribers can update, then opens the success screen and
                                // finishes so Back does not return here.
                                SharedUtils.putBoolean("txj_has_new_version",false);
                                EventBus.getDefault().post(new WatchNewVersion(false));
                                startActivity(new Intent(TXJUpdateActivity.this,TXJUpdateSucActivity.class));
                                TXJUpdateActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void currentStage(final int stage) {
                        TXJUpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stage 1 moves the marker to step 2 and stage 3 to step 3; any
                                // other stage value leaves the display unchanged.
                                if (stage == 1) {
                                    init(imageViewArray, progressBarArray, 2);
                                } else if (stage == 3) {
                                    init(imageViewArray, progressBarArray, 3);
                                }
                            }
                        });
                    }
                });
                upgradeTxjHelper.startUpgrad();
            } catch (IOException e) {
                e.printStackTrace();
                toast("升级文件传输失败");
            }
        }

    }

    int retryCount = 0;

}
