/*
 * Runs the screen that sends one or more upgrade files to the watch over Bluetooth and shows which
 * stage has been reached. The files arrive in the intent, either as a JSON list of path and type
 * entries or as a single path and type. Sending starts at once if the Bluetooth state is already
 * at or above 301; otherwise it starts when a BTStateEvent reports that state. FileController does
 * the transfer and answers with BTUpdateStateEntity events: state 3 carries progress, state 4 ends
 * a file so the next list entry is sent, and state -1 triggers a retry. The outcome goes out as a
 * SendFileResult event when the "ota" extra is set, or through WatchUpgradeManager otherwise, and
 * the activity then finishes.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.FileController;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.BTUpdateStateEntity;
import com.garvefen.hp.entity.SendFileResult;
import com.garvefen.hp.entity.SendOTAEnd;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.logger.XJKLog;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BTUpdateActivity extends BaseActivity {

    ImageView imgBtLink;
    ImageView imgBtnoti;
    ImageView imgBtagree;
    ImageView imgFilestart;
    ProgressBar progBtlink;
    ProgressBar progBtnoti;
    ProgressBar progBtagree;
    ProgressBar progFilestart;
    ProgressBar progress;
    TextView tvProgress;
    TextView tvTotalProgress;
    TextView tvDone;
    /**
     * Stage shown on screen, from 0 to 3. It indexes both arrays below, and each handler redraws
     * with init() only when the stage changes.
     */
    private int curStatu;
    /**
     * Key i holds the check mark of stage i. init() shows marks 0 to statu-1 and the progress bar
     * at key statu, so both arrays need the same four keys in the same order.
     */
    private final SparseArray<ImageView> rightImageArray = new SparseArray<>();
    private final SparseArray<ProgressBar> progressArray = new SparseArray<>();
    /**
     * Used only in single-file mode, when the intent carries no file list.
     */
    private int mType;
    private String mFilePath;
    /**
     * Queue of files still to send. The head entry is the one in flight and is removed once state
     * 4 confirms it. A null queue means single-file mode.
     */
    private ArrayList<BTUpdateEntity> updateEntityList;
    /**
     * Size of the list when it was read. It is kept so the counter can show sent/total while the
     * queue shrinks.
     */
    private int mTotalNum = 0;
    /**
     * Chooses how the result is reported: a SendFileResult event when true, WatchUpgradeManager
     * otherwise.
     */
    private boolean isOta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.activity_btupdate);
        // Registered before initData, because initData may already start a transfer whose reply
        // events this activity handles. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        title().setTitle(R.string.transmission_upgrade_file);

        initView();
        initData();
    }

    private void initView() {
        imgBtLink = (ImageView) findViewById(R.id.img_btlink);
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


        rightImageArray.put(0, imgBtLink);
        rightImageArray.put(1, imgBtnoti);
        rightImageArray.put(2, imgBtagree);
        rightImageArray.put(3, imgFilestart);


        progressArray.put(0, progBtlink);
        progressArray.put(1, progBtnoti);
        progressArray.put(2, progBtagree);
        progressArray.put(3, progFilestart);
    }

    private void initData() {
        Intent intent = getIntent();
        isOta = intent.getBooleanExtra("ota", false);
        String jString = intent.getStringExtra("fileList");
        Gson gson = new Gson();
        // Gson returns null for a missing "fileList" extra, and a null list selects single-file
        // mode below.
        updateEntityList = gson.fromJson(jString, new TypeToken<ArrayList<BTUpdateEntity>>() {
        }.getType());

        if (updateEntityList != null) {
            // A state of 301 or above is treated as ready: stage 1 is shown and the first file is
            // sent at once. Below that, stage 0 is shown and receivedBtStateChange starts sending
            // later.
            if (BTController.getInstance().getBtState() >= 301) {
                curStatu = 1;
                init(rightImageArray, progressArray, 1);
                retryCount = 0;
                sendOneFile(updateEntityList.get(0).filePath, updateEntityList.get(0).type);
            } else {
                curStatu = 0;
                init(rightImageArray, progressArray, 0);
            }
            // The counter starts at zero; for example, three entries show (0/3).
            mTotalNum = updateEntityList.size();
            tvTotalProgress.setText("(" + 0 + "/" + mTotalNum + ")");
        } else {
            mType = intent.getIntExtra("type", 0);
            mFilePath = intent.getStringExtra("file");

            if (BTController.getInstance().getBtState() >= 301) {
                curStatu = 1;
                init(rightImageArray, progressArray, 1);


                // File.length() is 0 for a path that does not exist. The checks below therefore
                // report failure and close the screen for a missing file as well as an empty one.
                File tempFile = null;
                try {
                    tempFile = new File(mFilePath);
                } catch (Exception e) {
                }
                if (tempFile == null) {
                    if (isOta) {
                        EventBus.getDefault().post(new SendFileResult(1, false));
                        finish();
                    } else {
                        WatchUpgradeManager.getInstance().onWatchUpgradeFail(1);
                        finish();
                    }
                    return;
                }
                if (tempFile.length() == 0) {
                    if (isOta) {
                        EventBus.getDefault().post(new SendFileResult(1, false));
                        finish();
                    } else {
                        WatchUpgradeManager.getInstance().onWatchUpgradeFail(1);
                        finish();
                    }
                    return;
                }

                int totalCount = (updateEntityList != null ? updateEntityList.size() - 1 : 0);
                FileController.getInstance().sendFile2Watch(tempFile, mType, totalCount);
            } else {
                curStatu = 0;
                init(rightImageArray, progressArray, 0);
            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        // Only the first ready state seen while waiting at stage 0 starts sending. Later ready
        // events are ignored because curStatu has already moved past 0.
        if (event.state >= 301 && curStatu == 0) {
            curStatu = 1;
            init(rightImageArray, progressArray, 1);

            if (updateEntityList != null) {
                // in list mode no single file path was given, so start with the first list entry
                if (updateEntityList.size() > 0) {
                    retryCount = 0;
                    sendOneFile(updateEntityList.get(0).filePath, updateEntityList.get(0).type);
                }
            } else {
                // Single-file mode goes through sendOneFile, which repeats the file checks done in
                // initData.
                sendOneFile(mFilePath, mType);
            }

        } else if (event.state == -2) {
            // State -2 drops whatever FileController still holds in its buffer. It reports failure
            // unless the queue is already empty, which happens once every listed file has been
            // sent.
            FileController.getInstance().clearBuffer();
            if (updateEntityList == null || updateEntityList.size() > 0) {
                toast(R.string.bt_link_break_upgrade_filed);

                if (isOta) {
                    EventBus.getDefault().post(new SendFileResult(1, false));
                    finish();
                } else {
                    WatchUpgradeManager.getInstance().onWatchUpgradeFail(1);
                    finish();
                }
            }
        }
    }

    /**
     * Number of resends of the current file so far. It is reset whenever a new file starts, so
     * each file gets its own retries.
     */
    int retryCount = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void btstateEntity(BTUpdateStateEntity entity) {
        Log.d(TAG, "BTUpdateStateEntity:" + entity);
        switch (entity.state) {
            case 1:
                break;
            case 2:
                break;
            case 3://更新进度
                // The first progress event moves the screen to stage 3; later ones only update the
                // bar and the percent text.
                if (curStatu != 3) {
                    curStatu = 3;
                    init(rightImageArray, progressArray, 3);

                }
                progress.setProgress(entity.percent);
                tvProgress.setText(entity.percent + "%");
                break;
            case 4:
                // The confirmed file is removed from the head of the queue. If more files remain,
                // the next one is sent with a fresh retry count; otherwise onAllFilesSent runs. A
                // list that is non-null but empty does nothing here.
                if (updateEntityList != null && updateEntityList.size() > 0) {
                    BTUpdateEntity removePosition = updateEntityList.get(0);
                    XJKLog.i(TAG, "发送文件完成 " + removePosition.filePath);


                    if (updateEntityList.size() > 1) {//多文件同时升级
                        updateEntityList.remove(removePosition);
                        BTUpdateEntity nextEntity = updateEntityList.get(0);


                        retryCount = 0;
                        sendOneFile(nextEntity.filePath, nextEntity.type);
                    } else {
                        updateEntityList.remove(removePosition);//发送完移除并完成
                        onAllFilesSent();
                    }

                    progress.setProgress(100);

                    // Example: with mTotalNum at 3, two files remain after the first one, so
                    // curIndex is 1 and the text reads (1/3). After the last file it reads (3/3).
                    int curIndex = mTotalNum - updateEntityList.size();
                    tvTotalProgress.setText("(" + curIndex + "/" + mTotalNum + ")");
                } else if (updateEntityList == null) {
                    progress.setProgress(100);
                    onAllFilesSent();
                }

                break;
            case -1://升级过程中出现问题
                // Retries happen only in list mode. The head file is resent while retryCount is 0,
                // 1 or 2, so the fourth failure in a row gives up. Single-file mode fails on the
                // first -1.
                if (retryCount < 3 && updateEntityList != null && updateEntityList.size() > 0) {
                    BTUpdateEntity firstEntity = updateEntityList.get(0);
                    sendOneFile(firstEntity.filePath, firstEntity.type);
                    retryCount++;
                } else {
                    toast(R.string.upgrade_failed);

                    if (isOta) {
                        EventBus.getDefault().post(new SendFileResult(1, false));
                    } else {
                        WatchUpgradeManager.getInstance().onWatchUpgradeFail(1);
                    }
                    finish();
                    retryCount = 0;
                }
                break;


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Redraws the stage indicators: it hides everything, shows the check marks of the stages
     * before statu, and shows the progress bar of stage statu. statu must be 0 to 3, because
     * get(statu) has to find a bar. For example, statu 3 shows marks 0, 1 and 2 and bar 3.
     */
    public void init(SparseArray<ImageView> sparseImgs, SparseArray<ProgressBar> sparseProgress, int statu) {
        for (int i = 0; i < sparseImgs.size(); i++) {
            ImageView imageView = sparseImgs.get(i);
            imageView.setVisibility(View.GONE);
        }

        for (int i = 0; i < statu; i++) {
            ImageView imageView = sparseImgs.get(i);
            imageView.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < sparseProgress.size(); i++) {
            ProgressBar pbProgressBar = sparseProgress.get(i);
            pbProgressBar.setVisibility(View.GONE);
        }

        ProgressBar pbProgressBar = sparseProgress.get(statu);
        pbProgressBar.setVisibility(View.VISIBLE);
    }


    private void sendOneFile(String filePath, int type) {
        File tempFile = null;
        try {
            tempFile = new File(filePath);
        } catch (Exception e) {
            XJKLog.e(TAG, "file not find:" + filePath);
        }

        // File.length() returns 0 for a path that does not exist, so this one test covers missing
        // and empty files alike.
        if (tempFile == null || tempFile.length() == 0) {
            if (isOta) {
                EventBus.getDefault().post(new SendFileResult(1, false));
                finish();
            } else {
                WatchUpgradeManager.getInstance().onWatchUpgradeFail(1);
                finish();
            }
            return;
        }


        // Tells FileController how many files follow this one. With three files queued it passes
        // 2, on the last file it passes 0, and single-file mode passes 0.
        int totalCount = (updateEntityList != null ? updateEntityList.size() - 1 : 0);
        FileController.getInstance().sendFile2Watch(tempFile, type, totalCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendOtaPacket(SendOTAPacket packet) {
        // Mode 1 closes the screen without reporting any result.
        if (packet.mode == 1) {
            finish();
        }
    }

    /** Every file is on the watch: the upgrade is marked done and the success page opens. */
    private void onAllFilesSent() {
        // The two stored flags mark the watch as updated and clear the new-version flag. Both are
        // written whichever reporting path is taken.
        tvDone.setVisibility(View.VISIBLE);
        SharedUtils.putBoolean("key_watch_updated", true);

        if (isOta) {
            EventBus.getDefault().post(new SendFileResult(1, true));
        } else {
            WatchUpgradeManager.getInstance().onWatchUpdateSuccess();
        }
        XJKLog.d(TAG, "修改手表升级状态为false");
        SharedUtils.putBoolean("watch_has_new_version", false);
        // SendOTAEnd is posted after the result in both modes, and then the success screen
        // replaces this one.
        EventBus.getDefault().post(new SendOTAEnd());
        startActivity(new Intent(this,BTUpdateSucActivity.class));
        finish();
    }
}
