/*
 * Obtains the watch system upgrade package and hands its local path to the transfer step. start()
 * first reuses a file in the download directory whose MD5 matches the expected one. Otherwise it
 * downloads on RxJava io threads through LoadModel.downloadOta, and a second call returns early
 * while isDownloading is set. A non-empty result gives the path to the step from
 * mManager.getStep4(), records the current time under the path key in SharedUtils, shows a notice
 * and advances the manager. An empty result asks the user whether to continue on mobile data, and
 * the retry repeats the same hand-off.
 */
package com.garvefen.hp.app.main.update;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.entity.UpgradeProgressEntity;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.widget.CustomDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DownloadUpdateFileState extends DeviceSystemUpdateState {
    private final String TAG = "手表升级..DownloadUpdateFileState";
    /**
     * Set just before the download is subscribed and cleared when it finishes, fails or the user
     * declines, so overlapping start() calls return early instead of downloading again.
     */
    boolean isDownloading;
    /**
     * Must be set through setSystemDownloadInfo before start(), which reads its version, MD5 and
     * size directly.
     */
    DeviceSystemUpdateInfo info;

    public DownloadUpdateFileState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        super(manager);
        isDownloading = false;
    }

    public void setSystemDownloadInfo(DeviceSystemUpdateInfo info) {
        this.info = info;
    }

    @Override
    protected synchronized void start() {
        XJKLog.i(TAG, "下载系统升级包");
        // post downloading event
        EventBus.getDefault().post(new UpgradeProgressEntity(0, 1));
        // The version string is the file name, so each version maps to one file in the download
        // directory.
        String name = info.getVersion();
        String path = FileUtils.getDownloadPath() + File.separator + name;

        File f = new File(path);
        // A file is reused only when it exists and its MD5 equals the expected one; the download
        // time is not re-saved on this path, so SendFile2DeviceState still sees the time of the
        // original download.
        if (f.exists() && info.getMd5().equals(SecurityUtils.md5(f))) {
            XJKLog.i(TAG, "该文件已下载" + path);
            EventBus.getDefault().post(new UpgradeProgressEntity(2));
            SendFile2DeviceState step4 = mManager.getStep4();
            step4.setSystemFilePath(path);
            showUpdateNotice();
            mManager.doNextStep(step4);
            return;
        } else {
            // A leftover file whose length equals the expected size but failed the MD5 check is
            // deleted before downloading again; a file of any other length is left in place.
            if (f.length() == info.getSize()) {

                f.delete();
            }
        }

        // Checked after the cache test, so a complete cached file is handed on even while a
        // download is running.
        if (isDownloading) {
            return;
        }
        isDownloading = true;

        // Subscription and observation both use the io scheduler, so onNext and onError run off
        // the caller's thread and all dialog work in them goes through mHandler.
        Observable.just(info)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<DeviceSystemUpdateInfo, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(DeviceSystemUpdateInfo info) throws Exception {
                        return LoadModel.downloadOta(DownloadUpdateFileState.this.info, path, false);
                    }
                })
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        XJKLog.i(TAG, "文件下载完毕：" + s);
                        // A non-empty string counts as a finished download; an empty one leads to
                        // the dialog asking whether to continue on mobile data, with the flag
                        // cleared first.
                        if (!TextUtils.isEmpty(s)) {
                            EventBus.getDefault().post(new UpgradeProgressEntity(2));
                            SendFile2DeviceState step4 = mManager.getStep4();
                            step4.setSystemFilePath(path);
                            showUpdateNotice();
                            // Saves the completion time keyed by the file path;
                            // SendFile2DeviceState.start() reads this key to decide whether 48
                            // hours have passed without a transfer.
                            SharedUtils.putString(path, String.valueOf(System.currentTimeMillis()));
                            mManager.doNextStep(step4);
                            isDownloading = false;
                        } else {
                            isDownloading = false;
                            showDownloadNotWifi(path);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only logs and clears the flag; the manager is not advanced, so a later
                        // start() can try again.
                        super.onError(e);
                        XJKLog.i(TAG,"下载升级包：" + e.getLocalizedMessage());
                        isDownloading = false;
                    }
                });
    }

    /**
     * Offers two buttons: continue, which repeats the download passing true where start() passed
     * false and then follows the same hand-off, or wait for Wi-Fi, which reports an error and
     * stops this step.
     */
    private void showDownloadNotWifi(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityController.getInstance().currentUseFulActivity(activity -> {
                        CustomDialog dialog = new CustomDialog(activity);
                        dialog.setFirstButton("继续下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog.dismiss();
                                LoadModel.downloadOta(info, path, true)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new SampleObserver<String>() {
                                            @Override
                                            public void onNext(String s) {
                                                if (!TextUtils.isEmpty(s)) {
                                                    SendFile2DeviceState step4 = mManager.getStep4();
                                                    step4.setSystemFilePath(path);
                                                    SharedUtils.putString(path, String.valueOf(System.currentTimeMillis()));
                                                    showUpdateNotice();
                                                    mManager.doNextStep(step4);
                                                } else {
                                                    // Unlike the first attempt, an empty result here is
                                                    // reported as a failure and stops the step instead
                                                    // of prompting again.
                                                    error("下载失败");
                                                    stop();
                                                }
                                                isDownloading = false;
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                XJKLog.i(TAG,"下载升级包2：" + e.getLocalizedMessage());
                                                isDownloading = false;
                                            }
                                        });
                            }
                        });
                        dialog.setSecondButton("等待Wifi下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog.dismiss();
                                error("取消下载");
                                stop();
                                isDownloading = false;
                            }
                        });
                        dialog.setContent("您当前处于数据网络，是否继续下载？");
                        dialog.setCanceledOnTouchOut(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    });
                } catch (Exception e) {
                    XJKLog.i(TAG,"提示数据网络下载" + e.getLocalizedMessage());
                    isDownloading = false;
                }
            }
        });
    }

    /**
     * Posts a one-button informational dialog built from a string resource; any exception while
     * showing it is only logged.
     */
    final void showUpdateNotice() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityController.getInstance().currentUseFulActivity(activity -> {
                        CustomDialog dialog = new CustomDialog(activity);
                        dialog.setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), (dialog1, which) -> {
                            dialog.dismiss();
                        });
                        dialog.setContent(XJKApplication
                                .getInstance().getString(R.string.upgrade_packet_have_download_please_charge_and_keep_app));
                        dialog.show();
                    });
                } catch (Exception e) {
                    XJKLog.i(TAG,"提示手表下载安装：" + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Only logs after the base stop(); isDownloading is not reset here.
     */
    @Override
    protected void stop() {
        super.stop();
        XJKLog.i(TAG, "完成系统升级包下载");
    }
}
