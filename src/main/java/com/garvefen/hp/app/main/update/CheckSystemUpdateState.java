/*
 * Runs the first step of a watch system update: it asks the server whether a newer system build
 * exists for the connected watch and, if so, asks the user whether to install it. start() uses the
 * packet given to setWatch, so setWatch must be called first. The server reply is reduced to its
 * first entry and saved as the "watch_has_new_version" flag. From there the task either ends
 * through stop() or moves on to showOtaUpdate. The user's last answer for each version is kept in
 * the "watch_ota_user_choose" preference, and it decides whether the prompt is shown, shown as a
 * retry, skipped, or bypassed straight into the manager's second step.
 */
package com.garvefen.hp.app.main.update;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.entity.UpgradeProgressEntity;
import com.garvefen.hp.event.WatchCheckComplect;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.OTAUpdateDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 1. 检测系统是否更新
 */
public class CheckSystemUpdateState extends DeviceSystemUpdateState {

    private final String TAG = "手表升级.CheckSystemUpdateState";
    /**
     * These codes are stored as the third field of the "watch_ota_user_choose" value; UNSELECT is
     * only the in-memory default when no matching record exists.
     */
    private final int UPDATE = 0; //升级
    private final int CANCEL = 1; //取消本次升级
    private final int UPDATE_THEN_CANCEL = 2; //升级一次然后取消升级
    private final int UNSELECT = -1; //未选择
    /**
     * Set by setWatch before start(); start passes it to checkWatchSystem without a null check.
     */
    WatchInfoPacket watch;
    /**
     * Kept as a field so the button listeners can dismiss the dialog they belong to; it is
     * replaced each time the prompt is built.
     */
    OTAUpdateDialog otaDialog;

    public CheckSystemUpdateState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        XJKLog.i(TAG, "检测系统升级");
        // A retry count of 5 allows up to six requests: the first call plus one more for each
        // failure until retryTimes reaches 0.
        checkWatchSystem(watch, 5);
    }

    @Override
    protected void stop() {
        super.stop();
        XJKLog.i(TAG, "停止检测系统升级");
    }

    public void setWatch(WatchInfoPacket watch) {
        this.watch = watch;
    }

    /**
     * Gate checks run before any request. Watches whose heartRateApkVersion is below 54 just stop
     * the task. Manufacturer, production-mode and register builds clear the new-version flag,
     * report the latest version and post WatchCheckComplect without contacting the server.
     */
    public void checkWatchSystem(WatchInfoPacket watchInfoPacket, int retryTimes) {
        if (watchInfoPacket.heartRateApkVersion < 54) {
            XJKLog.i(TAG, "手表测量版本不支持OTA升级，不检测OTA升级:" + watchInfoPacket.heartRateApkVersion);
            stop();
            return;
        }
        if (Config.isManufacturer() || DebugController.beProducMode) {
            XJKLog.i(TAG, "checkWatchSystem:生产版本不需要这个功能");
            SharedUtils.putBoolean("watch_has_new_version", false);
            stop();
            ActivityController.getInstance().currentUseFulActivity(WatchSetActivity.class, WatchSetActivity -> {
                WatchSetActivity.toast("当前已经是最新版本");
            });
            EventBus.getDefault().post(new WatchCheckComplect());
            return;
        }
        if (Config.isRegister()) {
            XJKLog.i(TAG, "checkWatchSystem:送检版本不需要这个功能");
            SharedUtils.putBoolean("watch_has_new_version", false);
            stop();
            ActivityController.getInstance().currentUseFulActivity(
                    WatchSetActivity.class, WatchSetActivity -> {
                        WatchSetActivity.toast("当前已经是最新版本");
                    });
            EventBus.getDefault().post(new WatchCheckComplect());
            return;
        }
        XJKLog.i(TAG, "检测系统升级,retryTimes:" + retryTimes + " " + watchInfoPacket.toString());
        String version = watchInfoPacket.systemVersion;
        // Records which watch the check belongs to before the request is sent.
        SharedUtils.putString("ota_uploading_device", watchInfoPacket.id);
        if (XJKApplication.debugUpgrade) {
            version = "v0.0.0.32";
        }
        // Normalises a "v." prefix, so "v.1.2.3" becomes "v1.2.3"; a version without that pattern
        // passes through unchanged.
        version = version.replace("v.", "v");
        // Only the first entry of the result list is used. A null or empty list becomes a fresh
        // DeviceSystemUpdateInfo, so onNext still runs and takes the no-update branch when its url
        // is empty.
        HttpEngine.api().checkWatchSystemUpdate(version).flatMap(new Function<Result<List<DeviceSystemUpdateInfo>>, ObservableSource<DeviceSystemUpdateInfo>>() {
            @Override
            public ObservableSource<DeviceSystemUpdateInfo> apply(Result<List<DeviceSystemUpdateInfo>> listResult) throws Exception {
                if (listResult.result != null && listResult.result.size() > 0) {
                    return Observable.just(listResult.result.get(0));
                }
                return Observable.just(new DeviceSystemUpdateInfo());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new SampleObserver<DeviceSystemUpdateInfo>() {

                    @Override
                    public void onNext(final DeviceSystemUpdateInfo deviceSystemUpdateInfo) {
                        // Posted before the url is inspected, so listeners learn the check
                        // finished whether or not an update exists.
                        EventBus.getDefault().post(new WatchCheckComplect());
                        String url = deviceSystemUpdateInfo.url;
                        // An empty url is the only no-update signal. The flag is cleared, the task
                        // stops, and the settings screen, if it is current, is told the watch is
                        // up to date.
                        if (TextUtils.isEmpty(url)) {
                            XJKLog.i(TAG, "没有要升级的系统版本");
                            XJKLog.d(TAG, "修改手表升级状态为false");
                            SharedUtils.putBoolean("watch_has_new_version", false);
                            CheckSystemUpdateState.this.stop();
                            ActivityController.getInstance().currentUseFulActivity(WatchSetActivity.class, activity -> {
                                activity.toast("当前已经是最新版本");
                            });
                            return;
                        }
                        XJKLog.i(TAG, "检测到系统软件需要升级： " + deviceSystemUpdateInfo.toString());
                        XJKLog.d(TAG, "修改手表升级状态为true");
                        // The stored flag and the WatchNewVersion event let other screens reflect
                        // the new version even when the prompt below is suppressed.
                        SharedUtils.putBoolean("watch_has_new_version", true);
                        EventBus.getDefault().post(new WatchNewVersion(true));
                        showOtaUpdate(deviceSystemUpdateInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        XJKLog.i(TAG, "系统升级包出错：" + e.getMessage());
                        String errMsg = e.getLocalizedMessage();
                        if ("timeout".equals(errMsg)) {

                        } else if ("-2".equals(errMsg)) {

                        }
                        // Retries at once with the same packet and one fewer attempt. For example,
                        // starting at 5, the sixth failure arrives with retryTimes 0, which stops
                        // the task and posts the completion event.
                        if (retryTimes > 0) {
                            checkWatchSystem(watchInfoPacket, retryTimes - 1);
                        } else {
                            CheckSystemUpdateState.this.stop();
                            EventBus.getDefault().post(new WatchCheckComplect());
                        }
                    }
                });
    }

    /**
     * Builds and shows the update prompt on the handler's thread. It returns early while the
     * manager reports a prompt already showing, so repeated checks cannot stack dialogs. The flag
     * is set after show() and cleared in the dismiss listener.
     */
    private void showOtaUpdate(DeviceSystemUpdateInfo deviceSystemUpdateInfo) {
        if (mManager.isOtaDialogShowing) {
            XJKLog.d(TAG, "OTADialog is showing");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityController.getInstance().currentUseFulActivity(activity -> {
                        if (activity == null) {
                            return;
                        }
                        otaDialog = new OTAUpdateDialog(activity);
                        String msg = "检测到手表系统升级包：\n" + deviceSystemUpdateInfo.getRemark() + "，是否升级？";
                        String buttonLabel = "升级";
                        String title = "温馨提示";
                        int userChoose = UNSELECT;
                        long selectTime = 0;
                        // Stored as "version,millis,choice". A record counts only when it has
                        // exactly three fields and its version equals the offered one, so a record
                        // from an older build leaves userChoose at UNSELECT.
                        String userString = SharedUtils.getString("watch_ota_user_choose");
                        if (!TextUtils.isEmpty(userString)) {
                            String[] s = userString.split(",");
                            if (s.length == 3) {
                                String version = s[0];
                                String time = s[1];
                                if (!TextUtils.isEmpty(version) && StringUtils.equals(version, deviceSystemUpdateInfo.getVersion())) { //同一个版本才有判断
                                    selectTime = Long.parseLong(time);
                                    userChoose = Integer.parseInt(s[2]);
                                }
                            }
                        }

                        // After choosing to update, a day or more later the prompt becomes a
                        // retry. Within a day, the settings screen still shows the normal prompt,
                        // while any other screen skips the dialog and goes straight to step 2.
                        // Example: chosen 2 hours ago on another screen leads to step 2 with no
                        // dialog; chosen 25 hours ago shows the retry prompt.
                        if (userChoose == UPDATE) { //选择过升级
                            if (System.currentTimeMillis() - selectTime >= DateUtils.DAY_IN_MILLIS) {//失败重试
                                msg = "上次升级失败，是否重试？";
                                title = "升级失败";
                                buttonLabel = "重试";
                            } else if (activity instanceof WatchSetActivity) { //从设置里进入
                            } else { //不是从设置里进入，1天内直接进入下一步
                                XJKLog.i(TAG, "选择升级，1日内不提示");
                                CheckDeviceUpdateState nextstep;
                                nextstep = mManager.getStep2();
                                nextstep.setSystemUpdateInfo(deviceSystemUpdateInfo);
                                mManager.doNextStep(nextstep);
                                return;
                            }
                        } else if (userChoose == CANCEL) { //选择过取消升级
                            if (System.currentTimeMillis() - selectTime >= DateUtils.WEEK_IN_MILLIS //选择后过了7日
                                    || (activity instanceof WatchSetActivity) //从设置里进入
                                    ) {
                            } else {
                                XJKLog.i(TAG, "选择取消升级，7日内不提示");
                                return;
                            }
                        } else if (userChoose == UPDATE_THEN_CANCEL) {
                            if (System.currentTimeMillis() - selectTime < DateUtils.WEEK_IN_MILLIS) { //7日内
                                if (!(activity instanceof WatchSetActivity)) {//不从设置入口进来
                                    XJKLog.i(TAG, "选择升级然后取消升级，7日内不提示");
                                    return;
                                }
                            } else { //超过7日
                                msg = "上次升级失败，是否重试？";
                                buttonLabel = "重试";
                            }
                        }
                        // A copy the cancel listener can capture; it decides which choice code is
                        // written when the user cancels.
                        final int finalUserChoose = userChoose;
                        otaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mManager.isOtaDialogShowing = false;
                            }
                        });
                        otaDialog.setTitle(title);
                        otaDialog.setFirstButton(buttonLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                otaDialog.dismiss();

                                XJKLog.i(TAG, "选择了升级");
                                showUpdateInBackground(deviceSystemUpdateInfo);
                                CheckDeviceUpdateState nextstep;
                                nextstep = mManager.getStep2();
                                nextstep.setSystemUpdateInfo(deviceSystemUpdateInfo);
                                mManager.doNextStep(nextstep);
                                // Saved with the click time after step 2 starts, so the one-day
                                // rule above measures from this click.
                                SharedUtils.putString("watch_ota_user_choose", deviceSystemUpdateInfo.getVersion() + "," + String.valueOf(System.currentTimeMillis()) + "," + UPDATE);
                            }
                        });
                        otaDialog.setSecondButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                otaDialog.dismiss();
                                error("取消升级");
                                stop();
                                XJKLog.i(TAG, "选择了取消升级");

                                // Cancelling when the record for this version held UPDATE stores
                                // UPDATE_THEN_CANCEL (2). Any other earlier state, including
                                // UPDATE_THEN_CANCEL itself, stores CANCEL (1). So two cancels in
                                // a row end in the plain seven-day silence.
                                SharedUtils.putString("watch_ota_user_choose", deviceSystemUpdateInfo.getVersion() + "," + String.valueOf(System.currentTimeMillis()) + "," + (finalUserChoose == UPDATE ? UPDATE_THEN_CANCEL : CANCEL));
                                EventBus.getDefault().post(new UpgradeProgressEntity(2));
                            }
                        });
                        // The "don't show" control is hidden on the settings screen, where the
                        // stored choice never suppresses the prompt.
                        if (activity instanceof WatchSetActivity) {
                            otaDialog.setDontShowVisible(View.INVISIBLE);
                        } else {
                            otaDialog.setDontShowVisible(View.VISIBLE);
                        }
                        // Outside touches and back presses do not close the prompt.
                        otaDialog.setCanceledOnTouchOut(false);
                        otaDialog.setCancelable(false);
                        // A forceUpdate value of 1 disables the cancel button, leaving the update
                        // button as the only choice.
                        if (deviceSystemUpdateInfo.getForceUpdate() == 1) { //强制升级时第2个按钮不可用
                            otaDialog.setSecondButtonEnable(false);
                        }
                        otaDialog.setContent(msg);
                        otaDialog.show();
                        mManager.isOtaDialogShowing = true;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "OTAdialog:" + e.getLocalizedMessage());
                }
            }
        });
    }

    final void showUpdateInBackground(DeviceSystemUpdateInfo deviceSystemUpdateInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityController.getInstance().currentUseFulActivity(activity -> {
                        CustomDialog dialog = new CustomDialog(activity);
                        dialog.setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContent("升级流程已经启动，升级文件准备好后，将在手表充电时启动安装。");
                        dialog.show();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "noticeUpdateBg:" + e.getLocalizedMessage());
                }
            }
        });

    }

}
