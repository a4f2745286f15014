/*
 * Shows an app-update dialog built from a SyncDataInfo and runs the APK download that its first
 * button starts. showUpdate replaces any earlier dialog and records forceUpdate. The button click
 * switches the dialog to its progress view and calls downloadApk. downloadApk either installs a
 * cached file whose MD5 matches info.md5, or downloads through LoadModel and forwards
 * begin/progress events to the dialog while mIsShowProgress is true. The isDownloading and
 * mIsShowProgress flags are shared between downloadApk and its observer callbacks. reStoreApp acts
 * on the dialog according to the recorded forceUpdate value.
 */
package com.garvefen.hp.utils;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.widget.APPUpdateDialog;

import io.reactivex.disposables.Disposable;

import java.io.File;

public class UpdateManager {

    static final String TAG = "UpdateManager";

    /**
     * Host activity, used to build the dialog, tie the download to its destroy event, install the
     * APK and show toasts and progress.
     */
    BaseActivity context;
    /**
     * Guards downloadApk against a second concurrent download; cleared only by the observer's
     * onNext and onError.
     */
    boolean isDownloading = false;
    /**
     * While true, download events update the dialog; set at the start of each downloadApk call and
     * cleared when the observer finishes or fails.
     */
    boolean mIsShowProgress = false;

    /**
     * Copy of info.forceUpdate from the last showUpdate call; reStoreApp treats 1 as a forced
     * update.
     */
    private int mAppForceUpdate = 0;

    public UpdateManager(BaseActivity context) {
        this.context = context;
    }

    public boolean isShowProgress() {
        return mIsShowProgress;
    }

    /**
     * Does nothing unless the dialog is showing. For a forced update the dialog stays up, and all
     * activities are cleared through ActivityController only once isProcessMax reports a full bar.
     * For any other forceUpdate value the dialog is simply dismissed.
     */
    public void reStoreApp() {
        if (mustUpdateDialog != null && mustUpdateDialog.isShowing()) {
            if (mAppForceUpdate == 1) {
                if (mustUpdateDialog.isProcessMax())
                    ActivityController.getInstance().clearAll();
            } else {
                mustUpdateDialog.dismiss();
            }
        }
    }


    /**
     * Dialog from the most recent showUpdate, replaced on each call and read by reStoreApp and the
     * download callbacks.
     */
    APPUpdateDialog mustUpdateDialog = null;
    private boolean inMustUpdateState = false;

    public void showUpdate(final SyncDataInfo info) {

        // Dismiss the previous dialog first, so only the newest one stays on screen and receives
        // progress.
        if (mustUpdateDialog != null) {
            mustUpdateDialog.dismiss();
        }

        mAppForceUpdate = info.forceUpdate;
        mustUpdateDialog = new APPUpdateDialog(context, info.version, info.info, info.forceUpdate);

        //直接下载升级
        mustUpdateDialog.setFirstButton("马上升级", (dialog, which) -> {
            // Switch to the progress view before downloading, so begin and progress events have a
            // bar to update.
            mustUpdateDialog.showProgressView(true);
            downloadApk(info);
        });

        // show may throw; the exception is logged here instead of reaching the caller, and the
        // dialog reference is still kept.
        try {
            mustUpdateDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "显示dialog发生异常：" + e.getLocalizedMessage());
        }

    }

    /**
     * 下载apk
     *
     * @param info
     */
    public synchronized void downloadApk(final SyncDataInfo info) {
        // Together with synchronized, this flag makes a call during a running download return at
        // once.
        if (isDownloading) return;

        mIsShowProgress = true;
        // The cache path is the download directory plus <version>.apk, e.g. version 2.1.0 gives
        // .../2.1.0.apk, so a later call for the same version finds the same file.
        final String path = FileUtils.getDownloadPath() + File.separator + info.version + ".apk";
        File file = new File(path);
        // An existing file is reused only when its MD5 equals info.md5; a partial or mismatching
        // file goes through downloadWithBreadPoint instead.
        if (file.exists() && info.md5.equals(SecurityUtils.md5(file))) {
            XJKLog.i(TAG, path + " 已存在");
            // Show a full bar, 100 of 100, before handing the cached file to the installer.
            mustUpdateDialog.setMaxProgress(100);
            mustUpdateDialog.setProgress(100);
            AppUtils.installApp(context, path);
        } else {
            LoadModel.downloadWithBreadPoint(info, path, event -> {
                // Events that arrive after the flag was cleared by onNext or onError are dropped.
                if (!isShowProgress()) {
                    return;
                }
                switch (event.tag) {
                    case "begin":
                        if (mustUpdateDialog != null) {
                            // begin carries the total size, which becomes the bar maximum after a
                            // cast from long to int.
                            mustUpdateDialog.setMaxProgress((int) event.total);
                        }
                        break;
                    case "progress":
                        if (mustUpdateDialog != null) {
                            // progress is the amount received so far, on the same scale as the
                            // total given at begin.
                            mustUpdateDialog.setProgress((int) event.progress);
                        }
                        break;
                    default:
                }
            }).compose(context.applyDestroyEvent())
                    .subscribe(new SampleObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            super.onSubscribe(d);
                        }

                        @Override
                        public void onNext(String p) {
                            // p is the path emitted by the download; it is installed and both
                            // flags are reset so another download can start.
                            XJKLog.i(TAG, p + " 已下载");
                            //安装
                            mIsShowProgress = false;
                            AppUtils.installApp(context, p);
                            context.dismissProgress();
                            isDownloading = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            isDownloading = false;
                            // On the MD5-mismatch message the file at path is deleted, so the next
                            // attempt does not find the same bad file.
                            if (e.getMessage() != null && e.getMessage().contains(context.getString(R.string.download_file_md5_is_error))) {
                                FileUtils.deleteSingleFile(new File(path));
                            }
                            super.onError(e);
                            mIsShowProgress = false;
                            // Once the user confirms the toast dialog, a forced update
                            // (forceUpdate == 1) ends the process with System.exit; otherwise the
                            // bar is reset to 0 and the update dialog is closed.
                            context.showToastDialog(context.getString(R.string.down_load_apk_error_please_check_net), (dialog, which) -> {
                                if (info.forceUpdate == 1) {
                                    System.exit(0);
                                } else {
                                    if (mustUpdateDialog != null) {
                                        mustUpdateDialog.setProgress(0);
                                        mustUpdateDialog.dismiss();
                                    }
                                }
                            });
                            context.dismissProgress();
                        }
                    });
            // Set after subscribing; later calls return early until onNext or onError clears it.
            isDownloading = true;
        }
    }
}
