/*
 * Sends watch upgrade files to the watch over Wi-Fi, one file at a time, from a JSON list passed
 * in the intent. For each file, a Bluetooth OpenWifiPacket asks the watch to open a hotspot. A
 * type 17 reply carries its SSID and the phone joins it. The Wi-Fi listener then starts a local
 * HTTP server, and a CreateHttpSuccessPacket tells the watch the file URL. The watch downloads the
 * file while fileChooseCallback reports progress, and a type 17/19 packet flow ends with type 19
 * carrying the result. One handler message (what 1000) is the timeout, rearmed by stepScheduler at
 * each step, and restore tears down the handler, Wi-Fi listener and HTTP server on error,
 * completion or destroy.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.bt.packet.wifi.CreateHttpSuccessPacket;
import com.garvefen.hp.bt.packet.wifi.OpenWifiPacket;
import com.garvefen.hp.bt.packet.wifi.WatchDownloadStatePacket;
import com.garvefen.hp.bt.packet.wifi.WatchOpenWifiSuccess;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.entity.SendFileResult;
import com.garvefen.hp.entity.WifiUpdateEntity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.wifi.WifiManager;
import com.garvefen.hp.utils.wifi.iinterface.ConWifiStateListener;
import com.garvefen.hp.wifiupdate.ConnectWifiManager;
import com.garvefen.hp.wifiupdate.HttpServiceManager;
import com.garvefen.hp.wifiupdate.server.callback.FileChooseCallback;
import com.garvefen.hp.wifiupdate.server.entity.ServiceRunStateEntity;
import com.garvefen.hp.wifiupdate.server.http.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 手表软件开始升级时通过wifi传输文件到手表过程显示的界面
 */

public class WifiUpdateWtahcSoftActivity extends BaseActivity {

    /**
     * Pending files in send order; index 0 is the file being transferred, and it is removed only
     * after the watch reports a successful download.
     */
    private List<WifiUpdateEntity> updateEntityList;
    /**
     * Current file, set to the list head by start and by the type 19 success path; getPath and
     * sendNext read its path, URL path, type and checksum from here.
     */
    WifiUpdateEntity wifiUpdateEntity;
    private WatchOpenWifiSuccess wifiSuccess;
    private WifiManager wifiManager;
    /** 各步骤的超时时间（毫秒） */
    private static final Map<Integer, Integer> SOCKET_TIMES_OUT = new HashMap<>();
    static {
        // Keys are the mod values passed to stepScheduler: step 1 waits 10 s for the hotspot
        // reply, the others 30 s. A mod with no entry makes get return null, and unboxing it
        // throws NullPointerException, so only 1 to 5 may be passed.
        SOCKET_TIMES_OUT.put(1, 10000);
        SOCKET_TIMES_OUT.put(2, 30000);
        SOCKET_TIMES_OUT.put(3, 30000);
        SOCKET_TIMES_OUT.put(4, 30000);
        SOCKET_TIMES_OUT.put(5, 30000);
    }

    private TextView tvProgress;
    private LinearLayout llStepViewsBox;
    private TextView tvTotalProgress;
    private ImageView ivStep1;
    private ImageView ivStep2;
    private ImageView ivStep3;
    private ImageView ivStep4;
    private ImageView ivStep5;
    /**
     * Filled in step order by initView, so index i matches the STEP constant of value i and child
     * i of llStepViewsBox.
     */
    private List<ImageView> stepsIvs = new ArrayList<>();
    private ProgressBar pbStep1;
    private ProgressBar pbStep2;
    private ProgressBar pbStep3;
    private ProgressBar pbStep4;
    private ProgressBar pbStep5;
    private List<ProgressBar> stepsPbs = new ArrayList<>();
    private LinearLayout llProgressBox;
    private TextView tvRestart;
    private TextView tvCancel;
    private TextView tvDone;
    private LinearLayout llErrorBox;
    private TextView tvError;
    /**
     * Main-looper handler; message 1000 is the step timeout, and the delayed runnables from
     * state() also queue here, so restore can drop them all at once.
     */
    private Handler handler = null;
    ProgressBar progressBar;
    TextView tvHint;

    /**
     * Denominator of the (done/total) counter; viewRetry resets it to the number of files still
     * pending.
     */
    private int mTotalNum = 0;
    /**
     * When true, results go out as SendFileResult events on EventBus instead of to
     * WatchUpgradeManager.
     */
    private boolean isOta;
    /**
     * Set by viewRetry; once true, every following file reopens the watch hotspot instead of
     * reusing the current link.
     */
    private boolean forceResetWifi = false; //强制重置wifi
    /**
     * Index of the step last shown by inStep, -1 after a reset; showErrorView and setErrorStep use
     * it to pick the message and the row that gets the fail icon.
     */
    private int nowStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.activity_wifi_update_wtahc_soft);
        // Registered before start sends the first packet, so the watch's type 17 reply reaches
        // auth; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any expiry shows the error for nowStep, whatever step mod is in arg1.
                if(msg.what == 1000) {
                    /** 超时了，显示错误 */
                    showErrorView();
                }
            }
        };
        title().setTitle(R.string.transmission_upgrade_file);
        // initData runs first because initView writes mTotalNum into the counter; start runs last
        // because it drives the step views.
        initData();
        initView();
        start();
    }

    private void start() {
        ConnectWifiManager.getInstance().getResConInfo();
        // With an empty or unparsed list no packet is sent, but the 10 s timeout below is still
        // armed, so the error view appears after it.
        if(updateEntityList != null && updateEntityList.size() > 0) {
            wifiUpdateEntity = updateEntityList.get(0);
            // Asks the watch over Bluetooth to open its hotspot for this file; the reply arrives
            // in auth as type 17.
            BTController.getInstance().send(new OpenWifiPacket(wifiUpdateEntity.fileMd5, (byte)wifiUpdateEntity.type, wifiUpdateEntity.code));
        }
        stepScheduler(1);
        // Clears any previous error rows and icons before marking step 1 as running.
        setShowStep(STEP_ZERO);
        setShowStep(STEP_1);
    }


    private void initData() {
        Intent intent = getIntent();
        isOta = intent.getBooleanExtra("ota", false);
        String s = intent.getStringExtra("fileList");
        // Gson returns null for a null or empty extra, which leaves mTotalNum at 0.
        updateEntityList = new Gson().fromJson(s, new TypeToken<ArrayList<WifiUpdateEntity>>() {}.getType());

        if (updateEntityList != null) {
            mTotalNum = updateEntityList.size();
        }
    }

    private void initView()
    {
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        llStepViewsBox = findViewById(R.id.ll_steps_show);
        tvTotalProgress = findViewById(R.id.tv_total_progress);
        tvTotalProgress.setText("(0/"+mTotalNum+")");

        ivStep1 = findViewById(R.id.iv_step1);
        ivStep2 = findViewById(R.id.iv_step2);
        ivStep3 = findViewById(R.id.iv_step3);
        ivStep4 = findViewById(R.id.iv_step4);
        ivStep5 = findViewById(R.id.iv_step5);

        stepsIvs.add(ivStep1);
        stepsIvs.add(ivStep2);
        stepsIvs.add(ivStep3);
        stepsIvs.add(ivStep4);
        stepsIvs.add(ivStep5);

        pbStep1 = findViewById(R.id.pb_step1);
        pbStep2 = findViewById(R.id.pb_step2);
        pbStep3 = findViewById(R.id.pb_step3);
        pbStep4 = findViewById(R.id.pb_step4);
        pbStep5 = findViewById(R.id.pb_step5);

        stepsPbs.add(pbStep1);
        stepsPbs.add(pbStep2);
        stepsPbs.add(pbStep3);
        stepsPbs.add(pbStep4);
        stepsPbs.add(pbStep5);

        llProgressBox = findViewById(R.id.ll_progress_box);
        tvRestart = findViewById(R.id.tv_restart);
        tvCancel = findViewById(R.id.tv_cancel);
        tvHint = findViewById(R.id.tv_hint);
        tvError = findViewById(R.id.tv_error);
        llErrorBox = findViewById(R.id.ll_error_box);
        llErrorBox.setVisibility(View.GONE);
        tvDone = findViewById(R.id.tv_done);
        tvRestart.setOnClickListener(v -> {
            // Resets the UI and counter, then restarts from the current list head, so files
            // already confirmed are not sent again.
            viewRetry();
            start();
        });
        tvCancel.setOnClickListener(v -> finish());
    }

    /**
     * Sizes the bar to the total bytes and shows a whole percentage, e.g. 512 of 2048 gives 0.25 *
     * 100 = "25%"; both values are cast to int for the ProgressBar.
     */
    public void setProgress(long total, long progress) {
        if (tvProgress.getVisibility() != View.VISIBLE) {
            tvProgress.setVisibility(View.VISIBLE);
            tvTotalProgress.setVisibility(View.VISIBLE);
        }
        progressBar.setMax((int) total);
        progressBar.setProgress((int) progress);
        tvProgress.setText((int) ((double) progress / total * 100) + "%");
    }

    /**
     * Hides every row after nowStep and puts the fail icon on nowStep; earlier rows keep their
     * done icons. Relies on child i of llStepViewsBox being the row of step i, so with nowStep -1
     * every row is hidden.
     */
    private void setErrorStep() {
        for(int i=0;i<stepsIvs.size();i++) {
            if(i > nowStep) {
                llStepViewsBox.getChildAt(i).setVisibility(View.GONE);
            } else if(i == nowStep) {
                stepsPbs.get(i).setVisibility(View.GONE);
                stepsIvs.get(i).setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.consult_fail);
                stepsIvs.get(i).setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Step values are zero-based indices into stepsIvs, stepsPbs and the rows of llStepViewsBox;
     * STEP_ZERO asks inStep for a full reset.
     */
    private static final int STEP_ZERO = -1;
    private static final int STEP_1 = 0;
    private static final int STEP_2 = 1;
    private static final int STEP_3 = 2;
    private static final int STEP_4 = 3;
    private static final int STEP_5 = 4;
    /**
     * Shows steps before the given one as done icons, the given one as a spinner and later ones as
     * nothing; STEP_ZERO instead makes every row visible again and hides all icons and spinners.
     * Called through setShowStep so it runs on the main thread.
     */
    public void inStep(int step) {
        this.nowStep = step;
        /** 首先重置UI */
        if(step == STEP_ZERO) {
            XJKLog.i("wifi\u00a0info", "恢复step显示:" + stepsIvs.size());
            for(int i = 0; i< stepsIvs.size(); i++) {
                // Undoes setErrorStep, which hides rows and sets the fail drawable, so a retry
                // starts from a clean display.
                llStepViewsBox.getChildAt(i).setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.connectingok_ico);
                stepsIvs.get(i).setImageBitmap(bitmap);
                stepsIvs.get(i).setVisibility(View.GONE);
                stepsPbs.get(i).setVisibility(View.GONE);
            }
            return;
        }

        for (int i=0; i<stepsIvs.size(); i++) {
            ImageView imageView = stepsIvs.get(i);
            ProgressBar progressBar = stepsPbs.get(i);
            if(i < step) {
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (i == step) {
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the main thread for Bluetooth packets: type 17 carries the watch hotspot SSID, type
     * 19 the result of the watch's download of the current file; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void auth(BasePacket packet) {
        if(packet.getType() == 17) {
            /** 注册http请求监听回调，用来在http收到手表请求的时候返回升级的文件 */
            HttpServiceManager.getInstance().registerListener(fileChooseCallback);
            wifiSuccess = (WatchOpenWifiSuccess) packet;
            XJKLog.i("wifi info", "收到热点名：" + wifiSuccess.ssid);
            // 收到热点信息
            stepScheduler(2);
            // Created once and reused for later files and retries.
            if (wifiManager == null) {
                wifiManager = WifiManager.getWifiManager(this);
            }
            /** 先注册监听器，再去连接手表热点 */
            WifiManager.setOnConWifiStateListener(conWifiStateListener);
            // The join result comes back through conWifiStateListener, registered just before this
            // call, so no state change is missed.
            wifiManager.outConnectTo(wifiSuccess.ssid);
            setShowStep(STEP_2);
        } else if(packet.getType() == 19) {
            WatchDownloadStatePacket downloadStatePacket = (WatchDownloadStatePacket) packet;
            if(downloadStatePacket.isSuccess) {
                /** 下载成功，删除本地文件 */
                File oldFile = updateEntityList.get(0).file;
                // Only the list head is deleted and removed, because it is the file the HTTP
                // callback has just served.
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                updateEntityList.remove(0);
                // For example, with 3 files and 2 left this shows (1/3).
                int downNum = mTotalNum - updateEntityList.size();
                tvTotalProgress.setText("(" + downNum + "/" + mTotalNum + ")");

                if (updateEntityList != null && updateEntityList.size() > 0) {
                    wifiUpdateEntity = updateEntityList.get(0);
                    // Reopening sends a new OpenWifiPacket and repeats the type 17 path; otherwise
                    // the existing hotspot link and HTTP server are reused and only the next URL
                    // is sent.
                    if(forceResetWifi || !WatchUpgradeManager.getInstance().keepWifiOnFileEnd()) {
                        // 重新开启wifi
                        resetWifi();
                    } else {
                        XJKLog.i("wifi_info", "发送下一个文件");
                        sendNext();
                    }
                } else {
                    toast(R.string.watch_download_finish);
                    XJKLog.i("wifi_info", "手表下载成功");
                    SharedUtils.putBoolean("key_watch_updated",true);
                    tvDone.setVisibility(View.VISIBLE);
                    // Tears down the server and restores Wi-Fi before reporting success; finish
                    // later triggers onDestroy, which runs the same teardown again.
                    finishAndRestore();
                    XJKLog.d(TAG, "修改手表升级状态为false");
                    SharedUtils.putBoolean("watch_has_new_version",false);
                    if (isOta) {
                        EventBus.getDefault().post(new SendFileResult(2, true));
                        finish();
                    } else {
                        WatchUpgradeManager.getInstance().onWatchUpdateSuccess();
                        finish();
                    }
                }
            } else {
                // Reports failure with code 2 and shows the error box; the list head stays, so a
                // retry resends the same file.
                toast(R.string.watch_download_failed);
                XJKLog.i("wifi_info", "手表下载失败");
                if (isOta) {
                    EventBus.getDefault().post(new SendFileResult(2, false));
                } else {
                    WatchUpgradeManager.getInstance().onWatchUpgradeFail(2);
                }
                showErrorView();
            }
        }
    }

    /**
     * Sends the same request as start for the new head, so the hotspot join, HTTP service start
     * and URL send all run again.
     */
    private void resetWifi() {
        BTController.getInstance().send(new OpenWifiPacket(wifiUpdateEntity.fileMd5, (byte)wifiUpdateEntity.type, wifiUpdateEntity.code));
    }

    /**
     * Builds the file URL from the phone's local IP, HttpServer.PORT and the entry's webPath; with
     * webPath "fw.bin" it ends in "/fw.bin". fileCount includes the file being announced. Neither
     * this method nor resetWifi rearms the timeout, so the last deadline set keeps running.
     */
    private void sendNext() {
        String url = String.format("http://%s:%d/%s", HttpServiceManager.getLocalIpStr(this),
                Integer.valueOf(HttpServer.PORT), wifiUpdateEntity.webPath);
        XJKLog.i("wifi_info", url);
        int fileCount = updateEntityList.size();
        CreateHttpSuccessPacket packet = new CreateHttpSuccessPacket(url, wifiUpdateEntity.type, fileCount, wifiUpdateEntity.fileMd5);
        XJKLog.i("wifi_info", "发送文件信息" + packet.toString());
        BTController.getInstance().send(packet);
    }

    /**
     * Registered on each type 17 packet; getPath returns the current file for every watch request,
     * whatever the uri and params.
     */
    private final FileChooseCallback fileChooseCallback = new FileChooseCallback() {
        @Override
        public String getPath(String uri, Map<String, String> params) {

            XJKLog.i("wifi_info", "返回手表请求接口的文件路径："+wifiUpdateEntity.file.getPath());
            setShowStep(STEP_5);
            return wifiUpdateEntity.file.getPath();
        }

        @Override
        public void progress(long totalLength, long curLength) {
            // May be called off the main thread, so UI work is posted to it.
            runOnUiThread(() -> {
                // The hint appears on the first update, while the bar is still at 0.
                if (progressBar.getProgress() == 0) {
                    tvHint.setVisibility(View.VISIBLE);
                }
                setProgress(totalLength, curLength);
                // Rearms the 30 s timeout on every chunk, so a transfer fails only after 30 s with
                // no progress.
                stepScheduler(5);
            });
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void state(ServiceRunStateEntity entity) {
        int state = entity.state;
        if(state == 2) {
            /** 等待3秒后检查http服务是否已启动 */
            handler.postDelayed(() -> {
                // Runs 3 s after the start event; as a handler callback it is dropped by
                // removeCallbacksAndMessages in restore.
                if(HttpServiceManager.getInstance().wasStarted()) {
                    // If the local address does not yet contain 192.168.43, the code waits a
                    // further 3 s and then goes on without checking again.
                    if(!HttpServiceManager.getLocalIpStr(this).contains("192.168.43")) {
                        XJKLog.i("wifi_info", "http服务还未得到正确的IP地址，在等待3s");
                        handler.postDelayed(() -> {
                            XJKLog.i("wifi_info", "http服务开启完成");
                            setShowStep(STEP_4);
                            sendNext();
                            XJKLog.i("wifi_info", "发送服务开启成功消息");
                        }, 3000);
                    } else {
                        XJKLog.i("wifi_info", "http服务开启完成");
                        setShowStep(STEP_4);
                        // Tells the watch the file URL; the step 4 timeout is still running until
                        // the first progress callback rearms it.
                        sendNext();
                        XJKLog.i("wifi_info", "发送服务开启成功消息");
                    }
                } else {
                    XJKLog.i("wifi_info", "http服务建立失败");
                    // Tears down before reporting failure with code 2 and showing the error box.
                    finishAndRestore();
                    if (isOta) {
                        EventBus.getDefault().post(new SendFileResult(2, false));
                    } else {
                        WatchUpgradeManager.getInstance().onWatchUpgradeFail(2);
                    }
                    showErrorView();
                }
            }, 3000);
        }
    }
    private final ConWifiStateListener conWifiStateListener = new ConWifiStateListener() {
        @Override
        public void onState(int state) {
            // Codes from the Wi-Fi helper: 12 connected, negative values failures, 10 WLAN
            // switched on.
            switch (state) {
                case 12:
                    XJKLog.i("wifi_info", "连接wifi成功，打开服务");
                    setShowStep(STEP_3);
                    // Starting the service leads to a ServiceRunStateEntity event that state()
                    // handles.
                    HttpServiceManager.getInstance().start();
                    // Allows 30 s for the server to start, the URL to be sent and the first
                    // download progress.
                    stepScheduler(4);
                    break;
                case -1:
                    XJKLog.i("wifi_info", "打开wlan失败");
                    showErrorView();
                    finishAndRestore();
                    break;
                case -2:
                    XJKLog.i("wifi_info", "wifi连接失败");
                    showErrorView();
                    finishAndRestore();
                    break;
                case -4:
                case -3:
                    XJKLog.i("wifi_info", "wlan被关闭或者wifi被切换");
                    showErrorView();
                    finishAndRestore();
                    break;
                case -5:
                    // Only a toast; the running timeout later shows the error view.
                    toast(R.string.please_open_wlan_or_give_permission);
                    break;
                case 10:
                    XJKLog.i("wifi_info", "wlan打开成功");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancels the pending timeout first, so it cannot show the error again, then updates the views
     * on the main thread with a message chosen by nowStep.
     */
    private void showErrorView() {
        handler.removeMessages(1000);
        handler.removeMessages(999);
        runOnUiThread(() -> {
            /** 根据当前状态来 */
            tvError.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.GONE);
            // Steps 1 and 3 share the Bluetooth message, and steps 4 and 5 share the Wi-Fi
            // message.
            switch (nowStep) {
                case STEP_1:
                    tvError.setText(R.string.please_check_bt_open_and_link_watch);
                    break;
                case STEP_2:
                    tvError.setText(R.string.please_keep_phone_close_watch_or_open_wlan);
                    break;
                case STEP_3:
                    tvError.setText(R.string.please_check_bt_open_and_link_watch);
                    break;
                case STEP_4:
                    tvError.setText(R.string.please_keep_phone_close_watch_and_noclose_wlan);
                    break;
                case STEP_5:
                    tvError.setText(R.string.please_keep_phone_close_watch_and_noclose_wlan);
                    break;
                default:
                    break;
            }
            // Clears the bar so a retry starts at 0%.
            tvProgress.setText("0%");
            progressBar.setProgress(0);
            llErrorBox.setVisibility(View.VISIBLE);
            llProgressBox.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
            tvTotalProgress.setVisibility(View.GONE);
            tvDone.setVisibility(View.GONE);
            setErrorStep();
        });
    }

    /**
     * Restores the progress layout hidden by showErrorView, and runs before start so the counter
     * is rebuilt before the new run.
     */
    private void viewRetry() {
        runOnUiThread(() -> {
            tvError.setVisibility(View.GONE);
            tvHint.setVisibility(View.GONE);
            llErrorBox.setVisibility(View.GONE);
            llProgressBox.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            tvTotalProgress.setVisibility(View.VISIBLE);
            tvDone.setVisibility(View.GONE);
            if(updateEntityList != null) {
                // The counter restarts over the files still pending, e.g. 3 files with 1 done
                // gives (0/2).
                mTotalNum = updateEntityList.size();
                tvTotalProgress.setText("(0/"+mTotalNum+")");
                forceResetWifi = true;
            }
        });
    }

    /**
     * Keeps at most one timeout pending: removing the old message first lets, for example,
     * stepScheduler(2) replace the 10 s deadline from step 1 with a fresh 30 s one.
     */
    final void stepScheduler(int mod) {
        handler.removeMessages(1000);
        Message message = handler.obtainMessage(1000);
        message.arg1 = mod;
        handler.sendMessageDelayed(message, SOCKET_TIMES_OUT.get(mod));
    }

    @Override
    protected void onDestroy() {
        // Runs even if teardown already happened on success or error, so restore and wifiRestore
        // run again.
        finishAndRestore();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Lets the step display be changed from any thread; nowStep changes only when the posted
     * inStep runs.
     */
    final void setShowStep(int mod) {
        runOnUiThread(() -> {
            inStep(mod);
        });
    }

    private void finishAndNotRestore() {
        restore();
        ConnectWifiManager.getInstance().wifiNotRestore();
    }

    private void finishAndRestore() {
        XJKLog.i(TAG,"finishAndRestore调用栈：");
        // Logs the caller's stack before tearing down, to show which path ended the transfer.
        new Throwable().printStackTrace();
        restore();
        ConnectWifiManager.getInstance().wifiRestore();
    }

    /**
     * Stops all timers, listeners and the HTTP server that the flow started.
     */
    private void restore() {
        XJKLog.i("wifi_info", "结束服务，恢复wifi");
        handler.removeMessages(1000);
        handler.removeMessages(999);
        // Also drops the delayed runnables posted by state(), so no URL is sent after teardown.
        handler.removeCallbacksAndMessages(null);
        // 置空监听
        WifiManager.setOnConWifiStateListener(null);
        // 清除wifi
        if (wifiManager != null) {
            wifiManager.stop();
        }
        // 注销文件请求回调
        HttpServiceManager.getInstance().registerListener(null);
        // 关闭HTTP服务
        HttpServiceManager.getInstance().stop();
    }

    /**
     * 收到mode为1的OTA包时关闭界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendOtaPacket(SendOTAPacket packet) {
        // Closing leads to onDestroy, which does the teardown and unregisters from EventBus.
        if (packet.mode == 1) {
            finish();
        }
    }
}
