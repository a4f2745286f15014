/*
 * Delivers the downloaded upgrade package to the watch once two conditions meet: the download step
 * has supplied the file path, and the watch has sent a SendOTAPacket with mode 0. Whichever
 * arrives second launches BTUpdateActivity with the file, and SendOTAEnd clears both flags.
 * SendFileResult clears the upload markers in SharedUtils, then either deletes the file and clears
 * the new-version flag or suggests Wi-Fi setup. start() also warns when the download time saved
 * under the path key is 48 hours or more old.
 */
package com.garvefen.hp.app.main.update;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.BTUpdateActivity;
import com.garvefen.hp.app.set.watchset.WifiConnectionActivity;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.SendFileResult;
import com.garvefen.hp.entity.SendOTAEnd;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.widget.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SendFile2DeviceState extends DeviceSystemUpdateState {

    /**
     * Set by setSystemFilePath; start(), beginTransmitFile and sendFileResult all read it, and the
     * download time is saved in SharedUtils under this same string.
     */
    String path;
    private final String TAG = "手表升级.SendFile2DeviceState";

    /**
     * The two flags form a handshake: each event sets its own flag and starts the transfer only if
     * the other is already set, so arrival order does not matter.
     */
    boolean watchReadyReceive = false;
    boolean fileDownload = false;

    public SendFile2DeviceState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        super(manager);
        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setSystemFilePath(String path) {
        this.path = path;
        // Set even before the file is checked; beginTransmitFile verifies that it exists.
        fileDownload = true;
        if (watchReadyReceive) {
            beginTransmitFile();
        }
    }

    @Override
    protected void start() {
        super.start();
        XJKLog.i(TAG, "等待手表发送接收文件消息");
        // A missing timestamp becomes 0, so elapsed time equals the current epoch milliseconds and
        // the warning shows; the limit is 1000*60*60*48 = 172,800,000 ms, so a download saved 49
        // hours ago (176,400,000 ms) triggers it.
        String time = SharedUtils.getString(path);

        if (TextUtils.isEmpty(time)) {
            time = "0";
        }
        if (System.currentTimeMillis() - Long.parseLong(time) >= 1000 * 60 * 60 * 48) {
            showLongTimeNotTransmitOta();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendFileResult(SendFileResult sendFileResult) {
        // Upload markers are cleared on both success and failure.
        SharedUtils.putBoolean("ota_uploading", false);
        SharedUtils.putString("ota_uploading_device", "");
        if (sendFileResult.success) {
            if (WatchUpgradeManager.newUpdateStrategy()) {
                WatchUpgradeManager.updatingOTA = true;
            }
            XJKLog.i(TAG, "完成发送文件到手表1");
            // The package is deleted only after a successful transfer, so after a failure it stays
            // for the download step's MD5 reuse check.
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            XJKLog.d(TAG, "修改手表升级状态为false");
            SharedUtils.putBoolean("watch_has_new_version", false);
            EventBus.getDefault().post(new WatchNewVersion(false));
        } else {
            XJKLog.i(TAG, "发送文件到手表失败");
            showUpdateFail();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendOtaPacket(SendOTAPacket packet) {
        XJKLog.i(TAG, "准备发送文件到手表" + packet.toString());
        // Any mode other than 0 withdraws readiness, so a later setSystemFilePath will not start a
        // transfer until mode 0 arrives again.
        if (packet.mode == 0) {
            // 手表准备接收升级包
            watchReadyReceive = true;
            if (fileDownload) {
                beginTransmitFile();
            }
        } else {
            watchReadyReceive = false;
        }
    }

    private void showUpdateFail() {
        // Shown after a 3000 ms delay; its only button opens WifiConnectionActivity.
        mHandler.postDelayed(() -> {
            try {
                ActivityController.getInstance().currentUseFulActivity((activity) -> {
                    XJKLog.i(TAG,"提示传输安装包当前窗口：" + activity.getClass().getSimpleName());
                    CustomDialog dialog = new CustomDialog(activity);
                    dialog.setFirstButton("去设置", (dialog1, which) -> {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, WifiConnectionActivity.class));
                    });
                    dialog.setContent("通过手机传输安装包失败，建议您为心电手表设置能正常使用的WIFI进行升级。");
                    dialog.show();
                });
            } catch (Exception e) {
                XJKLog.i(TAG,"提示传输安装包失败：" + e.getLocalizedMessage());
            }
        }, 3000);

    }

    private void showLongTimeNotTransmitOta() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityController.getInstance().currentUseFulActivity((activity) -> {
                        CustomDialog dialog = new CustomDialog(activity);
                        dialog.setFirstButton("去设置", (dialog1, which) -> {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, WifiConnectionActivity.class));
                        });
                        dialog.setContent("系统升级包未在过去的48小时内传输到手表，建议您为心电手表设置能正常使用的WIFI进行升级。");
                        dialog.show();
                    });
                } catch (Exception e) {
                    XJKLog.i(TAG,"提示手表设置能正常使用的WIFI" + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Returns without effect if the file is gone or no current activity exists; both flags stay
     * set, so the next path or ready packet retries.
     */
    private void beginTransmitFile() {
        File file = new File(path);
        if (!file.exists()) {
            XJKLog.i(TAG, "文件不存在");
            return;
        }
        Activity curActivity = ActivityController.getInstance().currentActivity();
        if (null != curActivity) {
            Intent intent = new Intent(curActivity, BTUpdateActivity.class);
            BTUpdateEntity entity = new BTUpdateEntity(path, 3);
            List<BTUpdateEntity> infos = new ArrayList<>();
            infos.add(entity);

            // The activity receives a JSON list holding one entity for this path, plus the type
            // and ota extras.
            intent.putExtra("fileList", new Gson().toJson(infos));
            intent.putExtra("type", 3);
            intent.putExtra("ota", true);
            curActivity.startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendOtaEnd(SendOTAEnd end) {
        XJKLog.i(TAG, "完成发送文件到手表");

        // Resetting both flags means another transfer needs a fresh path and a fresh ready packet.
        watchReadyReceive = false;
        fileDownload = false;
    }

    @Override
    protected void stop() {
        super.stop();
    }
}
