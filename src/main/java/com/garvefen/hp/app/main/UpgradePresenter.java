/*
 * Checks a server for newer versions of the phone app, of the device handled by checkTxj and of
 * each upgradable watch module, and reports the outcomes to an UpgradeView and the
 * WatchUpgradeManager singleton. The app check sets two static flags. A single background
 * RecheckVersionThread polls them and re-sends the request after a failure, up to ten times or
 * until a success is recorded. The watch check reads the stored info packet of the last bound
 * watch, registers the desktop, measurement and one of two sensor-hub modules with the manager,
 * and then starts one syncData request per registered module. Each module request records download
 * info and a local path, then either hands the module to phone-side handling by throwing an
 * IOException with a known message or emits a marker so the watch upgrades itself; the error
 * handler reads that message to decide whether the module stays registered. Manufacturer and
 * production-mode builds skip the app check and the watch-module checks.
 */
package com.garvefen.hp.app.main;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.event.MustUpdateFinishActivity;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 检查版本
 */

public class UpgradePresenter extends BasePresenter<UpgradeView> {

    /**
     * File-name prefixes for downloaded watch packages. Launcher and measure packages become
     * prefix plus server code plus ".apk" (code 37 gives watch_launch_37.apk), and sensor packages
     * add a hardware prefix and two version bytes. The COM sensor package always uses the single
     * fixed name SENSOR_COM_NAME, so a newer COM package gets the same path as an older one.
     */
    public static String LAUNCHER_NAME="watch_launch_";
    public static String MEASURE_NAME="watch_measure_";
    public static String SENSOR_NAME="watch_sensor_";
    public static String SENSOR_COM_NAME="watch_com_sensor.zbin";

    /**
     * Attaches the view that every view() call in the callbacks below reaches.
     */
    public UpgradePresenter(UpgradeView view){
        attach(view);
    }

    /**
     * Static, so it is shared by every presenter and the retry thread. It is set to true by the
     * first successful app-version response and nothing in this class sets it back to false, after
     * which any RecheckVersionThread loop ends at once.
     */
    private static boolean checkUpdateSuccess = false;

    /**
     * 如果校验没成功，启用这个线程
     */
    private static RecheckVersionThread recheckVersionThread = null;

    /**
     * version check
     */
    public void checkAppVersion(){
        // Manufacturer and production-mode builds never query the app version, so checking stays
        // false and no retry thread is started from here.
        if (Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkAPPVersion:生产版本不需要这个功能");
            return;
        }
        // Set before the request so a running RecheckVersionThread sleeps instead of sending a
        // second request; every result path of the callback below clears it again.
        checking=true;
        // The reported app code is 106, or 104 when debugUpgrade is on so the server receives an
        // older code; the comparisons below still use the literal 106 either way.
        int versionCode=106;
        if (XJKApplication.debugUpgrade) {
            versionCode = 104;
        }
        // A non-success Result and a transport error both lead to the same retry path: checking is
        // cleared and, if no retry thread exists, one is created and started.
        HttpEngine.api()
                .syncData("android", "319cdaa667cc486a9c67b83b7b0b882d", "V2.1.0.0", versionCode)
                .compose(applyDestroyEvent())
                .subscribe(new ResourceObserver<Result<SyncDataInfo>>() {
                    @Override
                    public void onNext(Result<SyncDataInfo> result) {
                        // A success marks the app check done for good, even when the result body
                        // is null.
                        if (result.isSuccess()) {
                            checkUpdateSuccess = true;
                            checking = false;
                            if (result.result != null) {
                                // forceUpdate == 1 posts MustUpdateFinishActivity on the EventBus
                                // and shows the mandatory update, then returns before
                                // sync_net_time is written.
                                if (result.result.forceUpdate == 1) {
                                    // 强制更新，通知结束页面
                                    EventBus.getDefault().post(new MustUpdateFinishActivity());
                                    view().mandatoryUpdate(result.result);
                                    return;
                                }else {
                                    // Any server code above 106 shows the top hint, even when
                                    // checkCouldHint later stops onCheckApp for the same day.
                                    if (result.result.code > 106)
                                        view().showTopHint();
                                    // Example: a stored server_app_code of 107, a
                                    // today_dot_hint_up timestamp from today and a server code of
                                    // 107 make checkCouldHint false, so onCheckApp is skipped and
                                    // sync_net_time is not updated. A server code of 108 differs
                                    // from the stored one and passes; any code of 106 or less
                                    // always reaches onCheckApp.
                                    if (result.result.code > 106 && !checkCouldHint(result.result.code)) {
                                        return;
                                    }
                                    // Stored before onCheckApp so the next checkCouldHint compares
                                    // against this code.
                                    SharedUtils.putInt("server_app_code", result.result.code);
                                    view().onCheckApp(result.result);
                                }
                            }else{
                                // A null result body means no newer app: the stored flag is
                                // cleared and WatchNewVersion(false) is posted, and sync_net_time
                                // is still written below.
                                SharedUtils.putBoolean("app_has_new_version",false);
                                EventBus.getDefault().post(new WatchNewVersion(false));
                            }
                            // Reached only on success without a forced update and without the
                            // early return from the hint check.
                            SharedUtils.putLong("sync_net_time",System.currentTimeMillis());
                        }else{
                            checking = false;
                            // Only one retry thread exists at a time; while one is running,
                            // further failures rely on its loop instead of starting another.
                            if(recheckVersionThread == null){
                                XJKLog.d(tag,"************************* 请求失败，重试线程为空，new 线程并启动 ");
                                recheckVersionThread = new RecheckVersionThread();
                                recheckVersionThread.start();
                            }
                        }
                    }

                    // Transport errors take the same retry path as a non-success Result.
                    @Override
                    public void onError(Throwable t) {
                        checking = false;
                        if(recheckVersionThread == null){
                            XJKLog.d(tag,"************************* 请求错误，重试线程为空，new 线程并启动 ");
                            recheckVersionThread = new RecheckVersionThread();
                            recheckVersionThread.start();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Static flag that is true while an app-version request is in flight; RecheckVersionThread
     * polls it every 3 s and sends a new request only once it is false.
     */
    private static boolean checking=false;

    /**
     * Last server app code saved by checkAppVersion, or 0 if none has been saved.
     */
    private int getLocalAppCode(){
        return SharedUtils.getInt("server_app_code",0);
    }

    /**
     * 重试版本检查的线程。 在检查版本失败的场景下使用。
     */
    public class RecheckVersionThread extends Thread {

        /**
         * Counts requests this thread has sent, not loop passes. Sleeps while a request is pending
         * or the network is down are not counted, so while offline the thread keeps sleeping in 3
         * s steps for as long as no success is recorded.
         */
        private int chackAppVersionRetryTime = 0;

        public RecheckVersionThread() {
            setName("RecheckVersionThread");
        }

        /**
         * Runs job and, whatever happens, clears the static recheckVersionThread in finally so the
         * next failed check can start a fresh thread; exceptions, including an interrupt during
         * sleep, are only printed.
         */
        @Override
        public void run() {
            try {
                XJKLog.d(tag,"************************* 开始重试线程 ");

                job();
                XJKLog.d(tag, "************************* 线程退出");

            }catch (Exception e){
                e.printStackTrace();
            } finally {
                XJKLog.d(tag, "************************* 重试线程结束， 线程置为空 null ");
                recheckVersionThread = null;
            }

        }


        private void job() throws Exception {

            // Ends after a success is recorded or after ten requests. Example: if every request
            // fails, each request is followed by 3 s sleeps until its callback clears checking,
            // and the loop exits as soon as the tenth request is sent and counted.
            while (!checkUpdateSuccess && chackAppVersionRetryTime < 10) {
                XJKLog.i(tag, "正在跑....检查 chackAppVersionRetryTime = " + chackAppVersionRetryTime);

                if (checking) {
                    sleep(3000);
                }else{
                    if (NetworkUtils.isWork()) {
                        // Outside manufacturer and production mode, checkAppVersion sets checking
                        // to true before returning, so the next pass sleeps until its callback
                        // clears the flag.
                        checkAppVersion();
                        chackAppVersionRetryTime++;
                    } else {
                        sleep(3000);
                    }
                }
            }
            XJKLog.i(tag, "检查完成...");

        }
    }

    /**
     * Decides whether a newer app code should reach onCheckApp. It returns true when no hint date
     * is stored, when the code differs from the last saved server code, or when the stored
     * millisecond timestamp falls on a different yyyyMMdd day than now. It returns false only for
     * the same code on the same day.
     */
    private boolean checkCouldHint(int sign){
        String date=SharedUtils.getString("today_dot_hint_up");
        if(date==null || (getLocalAppCode()!=sign)){
            return true;
        }
        if(!DateUtils.format_yyyyMMdd(Long.parseLong(date)).equals(DateUtils.format_yyyyMMdd(System.currentTimeMillis()))){
            return true;
        }
        return false;
    }

    /**
     * 检查手表的版本
     */
    public void checkWatch(){
        checkWatch(false,null);
    }

    /**
     * 检查手表
     */
    public void checkWatch(CheckTask task) {
        checkWatch(false,task);
    }

    /**
     * Reports a watch-upgrade failure reason to the server on the io scheduler. The response is
     * only logged, and this call is not composed with applyDestroyEvent, unlike the checks.
     */
    public void watchUpdateFail(String reason){
        HttpEngine.api().watchUpdateFail(reason).subscribeOn(Schedulers.io())
        .subscribe(new SampleObserver<Result<String>>() {
            @Override
            public void onNext(Result<String> result) {
                XJKLog.i(tag, "上报手表升级失败告警" + result.result);
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                XJKLog.i(tag, "上报手表升级失败告警:" + t.getLocalizedMessage());
            }
        })
        ;
    }

    /**
     * 检查手表各模块是否需要升级
     */
    public void checkWatch(boolean forceUpdated,CheckTask task){
        // Only JKWEAR watches have modules to check; every other device type ends the task with
        // false.
        if (BTController.getInstance().getCurrentDeviceType() != XJKDevice.XJK_DEVICE_JKWEAR) {
            if (task != null)
                task.onCheckEnd(false);
            return;
        }

        if(Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkWatch:生产版本不需要这个功能");
            if (task != null)
                task.onCheckEnd(false);
            return;
        }
        // The last bound device id selects which stored WatchInfoPacket drives the module checks.
        String deviceId=SharedUtils.getString("last_bind_device");
        // When no watch info is stored for the bound device, nothing is checked and the task is
        // called back with false.
        WatchInfoPacket pocket= LocalModel.getWatchInfo(deviceId);
        if(pocket!=null) {
            boolean addOk1 = false;
            boolean addOk2 = false;
            boolean addOk3 = false;
            boolean addOk4 = false;

            XJKLog.i(tag, "升级手表信息，DeviceId " + deviceId + " " + JsonUtils.toJson(pocket));

            WatchUpgradeManager.getInstance().setHeartRateApkVersion(pocket.heartRateApkVersion);

            // At most one sensor-hub module is registered: id 1 for COMSensor 0 and id 4 for
            // COMSensor 1. Any other COMSensor value registers neither, and only the desktop and
            // measurement modules are checked.
            if(pocket.COMSensor==0){
                String taskDesc = XJKApplication.getInstance().getString(R.string.watch_sensor_hub);
                addOk1=WatchUpgradeManager.getInstance().addToManage(1,taskDesc);
            }else if (pocket.COMSensor==1){
                String taskDesc = XJKApplication.getInstance().getString(R.string.watch_sensor_hub_COM);
                addOk4=WatchUpgradeManager.getInstance().addToManage(4,taskDesc);
            }

            // Desktop (id 2) and measurement (id 3) modules are registered for every JKWEAR watch
            // with a stored packet; the boolean from addToManage decides whether each check below
            // runs.
            String taskDesc = XJKApplication.getInstance().getString(R.string.watch_desktop_app);
            addOk2=WatchUpgradeManager.getInstance().addToManage(2,taskDesc);

            taskDesc = XJKApplication.getInstance().getString(R.string.watch_mesure_app);
            addOk3=WatchUpgradeManager.getInstance().addToManage(3,taskDesc);

            // Fixed at 3, which matches the modules registered when COMSensor is 0 or 1: one
            // sensor hub plus ids 2 and 3.
            int checkCount = 3;
            WatchUpgradeManager.getInstance().setCheckCount(checkCount);

            XJKLog.i(tag, "升级检测，addOk1： " + addOk1 + " addOk2:" + addOk2 + " addOk3： " + addOk3+" addOk4:" + addOk4 + " checkCount:"+ checkCount);

            // beHasNewVersion becomes true once any module check is started, not when a newer
            // version is found. The requests below are asynchronous, and task.onCheckEnd runs
            // right after they are sent, before any result arrives.
            boolean beHasNewVersion=false;
            // Each check starts its own request, so the order of these calls does not fix the
            // order in which their results update the manager.
            if (addOk1) {
                checkSensor(pocket, forceUpdated);
                beHasNewVersion = true;
            }
            if (addOk2) {
                checkLaunch(pocket, forceUpdated);
                beHasNewVersion = true;
            }

            if (addOk3) {
                checkMeasure(pocket, forceUpdated);
                beHasNewVersion = true;
            }

            if (addOk4) {
                checkComSensor(pocket, forceUpdated);
                beHasNewVersion = true;
            }

            if (task != null) {
                task.onCheckEnd(beHasNewVersion);
            }
        }else{
            XJKLog.e(tag, "packet is null");
            if (task != null) {
                task.onCheckEnd(false);
            }
        }
    }

    /**
     * 检查贴心集版本
     */
    public void checkTxj(WatchInfoPacket pocket){
        // A null packet is treated as a disconnected device and nothing is requested.
        if(pocket==null){
            XJKLog.i(tag,"贴心集已经断开连接");
            return;

        }
        XJKLog.i(tag, "开始检测 " + "手表测量APP");
        // 版本号形如 a.b.c.d，取 c * 256 + d 作为 version code
        int versionCode=0;
        try{
            String[] versionCodeArr= pocket.txjVersion.split("\\.");

            if(versionCodeArr!=null&&versionCodeArr.length==4) {
                versionCode = Integer.parseInt(versionCodeArr[2])*256+ Integer.parseInt(versionCodeArr[3]);
            }
        }catch (Exception e){
            XJKLog.i(tag, "计算贴心集version code异常" + e.getLocalizedMessage() + " " + pocket.toString());



        }
        // With debugUpgrade on, codes above 1 are lowered by 2 (517 becomes 515) before the
        // request; the watch-module checks apply the same adjustment.
        if(XJKApplication.debugUpgrade){ // 升级检测
            if(versionCode>1){
                versionCode-=2;
            }
        }
        if(XJKDevice.getDeviceTypeById(pocket.name) == XJKDevice.XJK_DEVICE_TXJ_RXD){
        }
        // Effectively final copy so the anonymous flatMap function can log the code.
        int finalVersionCode = versionCode;



        // Uses the txj2 platform and sends both the raw version string and the derived code. A
        // response without a body calls onCheckApp(null) and throws, so the chain goes to onError,
        // which finishes the check without an error message. Otherwise the package is downloaded
        // to txj_<code>.bin in the download directory.
        HttpEngine.api()
                .syncData("txj2", "fd5508366dfe4324958d877705fd8f5d", pocket.txjVersion, versionCode)
                .flatMap(new Function<Result<SyncDataInfo>, ObservableSource<String>>() {

                    @Override
                    public ObservableSource<String> apply(Result<SyncDataInfo> result) throws Exception {
                        if (result.result == null) {
                            XJKLog.i(tag,"贴心集检测升级结果：无升级包信息。当前code：" + finalVersionCode);
                            view().onCheckApp(null);
                            throw new IOException("无升级包");
                        }
                        final SyncDataInfo data = result.result;
                        view().onCheckApp(data);
                        String path=FileUtils.getDownloadPath()+ File.separator+"txj_"+data.code+".bin";
                        return LoadModel.download(data.url,path,true);
                    }
                })
                .compose(applyDestroyEvent())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<String>(){
                    @Override
                    public void onNext(String file) {
                        try {
                            // An empty path from the download ends the check without installing
                            // anything.
                            if(StringUtils.isEmpty(file)){
                                XJKLog.i(tag,"下载贴心集文件失败");
                                view().onFinishCheck();
                                return;
                            }
                            //否则下载版本完成，进入安装
                            view().onDownload(file);
                            view().onFinishCheck();
                            return;

                        }catch (Exception e){
                            e.printStackTrace();
                            XJKLog.i(tag,"贴心集升级检测出现异常");
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        try{
                            // onFinishCheck runs first on every failure, including the no-package
                            // IOException thrown in flatMap.
                            view().onFinishCheck();
                            XJKLog.i(tag, "获取贴心集文件，失败：" + t.getMessage());
                            String message = t.getLocalizedMessage();
                            if(!TextUtils.isEmpty(message)) {
                                // Only the messages timeout and -2 produce a user-visible error;
                                // any other failure just finishes the check.
                                if ("timeout".equals(message)) {
                                    view().onError("访问网络超时");
                                } else if ("-2".equals(message)) {
                                    view().onError("访问网络异常");
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            XJKLog.i(tag, "onError:" + e.getLocalizedMessage());
                        }

                    }
                });
    }

    private void checkLaunch(WatchInfoPacket pocket,boolean forceUpdateOrNot){
        final String taskDesc=XJKApplication.getInstance().getString(R.string.watch_desktop_app);
        // Manufacturer, production-mode and register builds settle the module at once by marking
        // it NEED_NOT_UPDATE and removing it, and no request is sent.
        if(Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkLaunch:生产版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }
        if(Config.isRegister()){
            XJKLog.i(tag, "checkLaunch:送检版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }

        XJKLog.i(tag, "开始检测 " + taskDesc);
        int launcherApkVersion = 0;
        launcherApkVersion = pocket.launcherApkVersion;

        if(XJKApplication.debugUpgrade) { // 升级检测
            if (launcherApkVersion > 1) {
                launcherApkVersion -= 2;
            }
        }

        int launcherCode = launcherApkVersion;
        UpgradePresenter presenter = this;
        // The flatMap ends every path that needs no watch-side action by throwing an IOException,
        // so onError receives both real network failures and these outcomes. A missing body marks
        // the module NEED_NOT_UPDATE and throws newest_version. Phone-side handling marks it
        // MOBILE_CHECK_UPGRADE and throws check_finish. Only the watch-self-upgrade path emits a
        // value.
        HttpEngine.api()
                .syncData("android", "bbc3bb5157ff43d7bef2dc76470449a9", null, launcherApkVersion)
                .flatMap(result -> {
                    if (result.result == null) {
                        XJKLog.i(tag,"检测升级结果：无升级包信息。当前code：" + launcherCode);
                        WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
                        XJKLog.d(tag,"launch 检查完成不需要升级");
                        throw new IOException(XJKApplication.getInstance().getString(R.string.newest_version));
                    }
                    SyncDataInfo upgradeInfo = result.result;
                    // 1. 更新下载信息
                    WatchUpgradeManager.getInstance().updateDownloadInfo(taskDesc,upgradeInfo);
                    // 3. 更新本地文件
                    String localPath = FileUtils.getDownloadPath()+File.separator+LAUNCHER_NAME+upgradeInfo.code+".apk";
                    WatchUpgradeManager.getInstance().updateLocalPath(taskDesc, localPath);
                    // 4. 通过手机升级或上次已下载过升级包时，交由手机端处理
                    if (WatchUpgradeManager.getInstance().upgradeViaPhone() || presenter.checkHaveLastDownLoadData()) {
                        // Phone-side handling is chosen when the manager reports an upgrade via
                        // phone or when any saved module list exists, whichever module that list
                        // belongs to.
                        WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_MOBILE_CHECK_UPGRADE);
                        XJKLog.d(tag,"launch 检查到需要升级");
                        XJKLog.i(tag, "检测完成:" + taskDesc);
                        throw new IOException(XJKApplication.getInstance().getString(R.string.check_finish));
                    }else{
                        // 5. 由手表自己升级
                        WatchUpgradeManager.getInstance().setModuleForceUpdateOrNot(taskDesc,upgradeInfo.forceUpdate);
                        XJKLog.d(tag, "手表自己升级3");
                        // The marker is the only value emitted and onNext ignores it, so the
                        // module stays registered with its download info, local path and force
                        // flag set.
                        return Observable.just("watch_upgrade_itself");
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<String>() {

                    @Override
                    public void onNext(String file) {
                    }

                    @Override
                    public void onError(Throwable t) {
                        try {
                            XJKLog.i(tag, "获取Launcher文件，失败：" + t.getMessage());
                            String message = t.getLocalizedMessage();
                            // timeout and -2 show a network error and mark the module
                            // SYNDATA_FAILED; the check below then removes it.
                            if (!TextUtils.isEmpty(message)) {
                                if ("timeout".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_time_out));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                } else if ("-2".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_abnormal));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                }
                            }
                            // 检测完成或已是最新版本时保留该模块
                            if (!"检测完成".equals(t.getLocalizedMessage()) && !"最新版本".equals(t.getLocalizedMessage())) {
                                // The module stays registered only when the message exactly equals
                                // one of those two literal texts, so this relies on
                                // R.string.check_finish and R.string.newest_version resolving to
                                // them. Any other message, including timeout and -2, removes it.
                                WatchUpgradeManager.getInstance().remove(taskDesc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            XJKLog.i(tag, "onError:" + e.getLocalizedMessage());
                        }

                    }
                });
        }

    private void checkMeasure(WatchInfoPacket packet,boolean forceUpdateOrNot){
        final String taskDesc=XJKApplication.getInstance().getString(R.string.watch_mesure_app);
        // Same early exit as checkLaunch for manufacturer, production-mode and register builds.
        if(Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkMeasure:生产版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }

        if(Config.isRegister()){
            XJKLog.i(tag, "checkMeasure:送检版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }
        XJKLog.i(tag, "开始检测 " + taskDesc);

        int softVersion = 0;
        softVersion = packet.softVersion;
        if(XJKApplication.debugUpgrade) {
            if(softVersion>1){
                softVersion-=2;
            }
        }
        int finalVersionCode = softVersion;
        // Same flow as checkLaunch, keyed by the measurement task id and packet.softVersion, with
        // the package path watch_measure_<code>.apk.
        HttpEngine.api().syncData("android", "fecd8d1ff1ab4dc7ab22029a4566bcbd", null, softVersion)
                .flatMap(new Function<Result<SyncDataInfo>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Result<SyncDataInfo> result) throws Exception {
                        if (result.result == null) {
                            XJKLog.i(tag,"检测升级结果：无升级包信息。当前code：" + finalVersionCode);
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
                            XJKLog.d(tag,"measure 检查完成不需要升级");
                            // This literal message is not one of the two texts kept in onError, so
                            // a measurement module with no available package is marked
                            // NEED_NOT_UPDATE and then removed.
                            throw new IOException("测量APP返回值为空");
                        }
                        final SyncDataInfo data1 = result.result;
                        // 1. 更新下载信息
                        WatchUpgradeManager.getInstance().updateDownloadInfo(taskDesc,data1);
                        // 3. 更新本地文件
                        String localPath = FileUtils.getDownloadPath()+File.separator+MEASURE_NAME+data1.code+".apk";
                        WatchUpgradeManager.getInstance().updateLocalPath(taskDesc, localPath);
                        // 4. 通过手机升级或上次已下载过升级包时，交由手机端处理
                        if (WatchUpgradeManager.getInstance().upgradeViaPhone() || checkHaveLastDownLoadData()) {
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_MOBILE_CHECK_UPGRADE);
                            XJKLog.d(tag, "measure 检测到需要升级");
                            XJKLog.i(tag, "检测完成:" + taskDesc);
                            throw new IOException(XJKApplication.getInstance().getString(R.string.check_finish));
                        }else{
                            // 5. 由手表自己升级
                            WatchUpgradeManager.getInstance().setModuleForceUpdateOrNot(taskDesc,data1.forceUpdate);
                            XJKLog.d(tag, "手表自己升级2");
                            return Observable.just("watch_upgrade_itself");
                        }
                    }
                }).compose(applyDestroyEvent()).subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {}

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        try{
                            XJKLog.i(tag, "获取Measure文件，失败：" + t.getMessage());
                            String message = t.getLocalizedMessage();
                            if(!TextUtils.isEmpty(message)) {
                                if ("timeout".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_time_out));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                } else if ("-2".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_abnormal));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                }
                            }
                            // 检测完成或已是最新版本时保留该模块
                            if ("检测完成".equals(t.getLocalizedMessage()) || "最新版本".equals(t.getLocalizedMessage())) {

                            } else {
                                // Same keep-or-remove rule as checkLaunch.
                                WatchUpgradeManager.getInstance().remove(taskDesc);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            XJKLog.i(tag, "onError:" + e.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * 检查手表传感器
     */
    private void checkSensor(WatchInfoPacket packet,boolean forceUpdateOrNot){
        final String taskDesc=XJKApplication.getInstance().getString(R.string.watch_sensor_hub);
        // Same early exit as checkLaunch.
        if(Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkSensor:生产版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }

        if(Config.isRegister()){
            XJKLog.i(tag, "checkSensor:送检版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }
        XJKLog.i(tag, "开始检测 " + taskDesc);
        XJKLog.i(tag, "sensor 升级测试--- " + taskDesc);
        int softVersion = 0;
        String taskId;
        String version=null;
        List<SyncDataInfo> infos=new ArrayList<>();
        // The sensor hardware version picks both the server task id and the file-name prefix; V3
        // and any unrecognised value share the V3 id and the v0.3. prefix.
        if(packet.sensorHardVersion==WatchInfoPacket.WATCH_V1){
            taskId="63da20fcdf5847cdb0b0632f5e895656";
            version = "v0.1.";
        }else if(packet.sensorHardVersion==WatchInfoPacket.WATCH_V2){
            taskId="dea5553f14f8485c8e20d3ac667d0bbb";
            version = "v0.2.";
        }
        else if(packet.sensorHardVersion==WatchInfoPacket.WATCH_V3){
            taskId="75396e25c2764c21918a843338d898db";
            version = "v0.3.";
        } else {
            taskId="75396e25c2764c21918a843338d898db";
            version = "v0.3.";
        }

        // A reported software version of 0 is rewritten to 1 in the packet itself, so later
        // readers of this packet see 1. The debug adjustment below leaves 1 unchanged because it
        // only lowers codes above 1.
        if(packet.sensorSoftVersion == 0) {
            packet.sensorSoftVersion = 1;
        }
        softVersion=packet.sensorSoftVersion;

        if(XJKApplication.debugUpgrade) {
            if(softVersion>1){
                softVersion-=2;
            }
        }
        int finalVersionCode = softVersion;
        // Effectively final copies so the anonymous flatMap function can use them.
        String finalVersion = version;
        String finalTaskId = taskId;
        HttpEngine.api().syncData("android", finalTaskId, null, softVersion).
                flatMap(new Function<Result<SyncDataInfo>, ObservableSource<String>>() {

                    @Override
                    public ObservableSource<String> apply(Result<SyncDataInfo> result) throws Exception {
                        XJKLog.d(tag, "sensor 升级测试--- 检查完成");
                        if (result.result == null) {
                            XJKLog.i(tag,"sensor 升级测试---检测升级结果sensor：无升级包信息。当前code：" + finalVersionCode);
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
                            XJKLog.d(tag,"sensor 升级测试---sensor 检查完成不需要升级");
                            // Thrown with the newest_version text so onError can keep the module,
                            // as in checkLaunch.
                            throw new IOException(XJKApplication.getInstance().getString(R.string.newest_version));
                        }
                        final SyncDataInfo data1 = result.result;
                        // 1. 更新下载信息
                        WatchUpgradeManager.getInstance().updateDownloadInfo(taskDesc,data1);
                        // 3. 更新本地文件
                        String localPath = FileUtils.getDownloadPath()+File.separator+SENSOR_NAME+ finalVersion+((data1.code>>8) & 0xFF)+ "."+(data1.code&0xFF)+".pck";
                        // The path splits the server code into its high and low bytes: code 515
                        // (0x0203) on a V2 sensor gives watch_sensor_v0.2.2.3.pck.
                        WatchUpgradeManager.getInstance().updateLocalPath(taskDesc, localPath);
                        // 4. 通过手机升级或上次已下载过升级包时，交由手机端处理
                        if (WatchUpgradeManager.getInstance().upgradeViaPhone() || checkHaveLastDownLoadData()) {
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_MOBILE_CHECK_UPGRADE);
                            XJKLog.d(tag,"sensor 升级测试---sensor 检查到需要升级");
                            XJKLog.i(tag, "sensor 升级测试---检测完成sensor:" + taskDesc);
                            throw new IOException(XJKApplication.getInstance().getString(R.string.check_finish));
                        }else {
                            // 5. 由手表自己升级
                            WatchUpgradeManager.getInstance().setModuleForceUpdateOrNot(taskDesc,data1.forceUpdate);
                            XJKLog.d(tag, "sensor 升级测试---手表自己升级 sensor");
                            return Observable.just("watch_upgrade_itself");
                        }
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String file) {
                        XJKLog.d(tag, "sensor 升级测试---onNext");

                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        try{
                            XJKLog.i(tag, "sensor 升级测试---获取SensorHub安装包出错：" + t.getMessage());
                            String message = t.getLocalizedMessage();
                            if(!TextUtils.isEmpty(message)) {
                                if ("timeout".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_time_out));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                } else if ("-2".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_abnormal));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                }
                            }
                            // 检测完成或已是最新版本时保留该模块
                            if ("检测完成".equals(t.getLocalizedMessage()) || "最新版本".equals(t.getLocalizedMessage())) {

                            } else {
                                // Same keep-or-remove rule as checkLaunch.
                                WatchUpgradeManager.getInstance().remove(taskDesc);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            XJKLog.i(tag, "sensor 升级测试---onError:" + e.getLocalizedMessage());
                        }
                    }
                });
    }


    /**
     * 检查COM手表传感器
     */
    private void checkComSensor(WatchInfoPacket packet,boolean forceUpdateOrNot){
        final String taskDesc=XJKApplication.getInstance().getString(R.string.watch_sensor_hub_COM);
        // Same early exit as the other module checks.
        if(Config.isManufacturer()||DebugController.beProducMode) {
            XJKLog.i(tag, "checkSensor:生产版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }

        if(Config.isRegister()){
            XJKLog.i(tag, "checkSensor:送检版本不需要这个功能");
            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
            WatchUpgradeManager.getInstance().remove(taskDesc);
            return;
        }
        XJKLog.i(tag, "开始检测 " + taskDesc);
        int softVersion = 0;
        // The COM sensor hub uses one task id whatever the hardware version, and applies the same
        // 0-to-1 rewrite of sensorSoftVersion as checkSensor.
        String taskId="7697106cf86e4d0b86f871e16e6b0e8e";
        if(packet.sensorSoftVersion == 0) {
            packet.sensorSoftVersion = 1;
        }
        softVersion=packet.sensorSoftVersion;
        if(XJKApplication.debugUpgrade) {
            if(softVersion>1){
                softVersion-=2;
            }
        }
        int finalVersionCode = softVersion;
        String finalTaskId = taskId;
        HttpEngine.api().syncData("android", finalTaskId, null, softVersion).
                flatMap(new Function<Result<SyncDataInfo>, ObservableSource<String>>() {

                    @Override
                    public ObservableSource<String> apply(Result<SyncDataInfo> result) throws Exception {
                        if (result.result == null) {
                            XJKLog.i(tag,"检测升级结果：无升级包信息。当前code：" + finalVersionCode);
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_NEED_NOT_UPDATE);
                            XJKLog.d(tag,"sensor 检查完成不需要升级");
                            throw new IOException(XJKApplication.getInstance().getString(R.string.newest_version));
                        }
                        final SyncDataInfo data1 = result.result;
                        // 1. 更新下载信息
                        WatchUpgradeManager.getInstance().updateDownloadInfo(taskDesc,data1);
                        // 3. 更新本地文件
                        String localPath = FileUtils.getDownloadPath()+File.separator+ SENSOR_COM_NAME;
                        // The path holds no version, so every package for this module maps to the
                        // same watch_com_sensor.zbin file.
                        WatchUpgradeManager.getInstance().updateLocalPath(taskDesc, localPath);
                        // 4. 通过手机升级或上次已下载过升级包时，交由手机端处理
                        if (WatchUpgradeManager.getInstance().upgradeViaPhone() || checkHaveLastDownLoadData()) {
                            WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_MOBILE_CHECK_UPGRADE);
                            XJKLog.d(tag,"sensor 检查到需要升级");
                            XJKLog.i(tag, "检测完成:" + taskDesc);
                            throw new IOException(XJKApplication.getInstance().getString(R.string.check_finish));
                        }else {
                            // 5. 由手表自己升级
                            WatchUpgradeManager.getInstance().setModuleForceUpdateOrNot(taskDesc,data1.forceUpdate);
                            XJKLog.d(tag, "手表自己升级 sensor");
                            return Observable.just("watch_upgrade_itself");
                        }
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String file) {}

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        try{
                            XJKLog.i(tag, "获取COM SensorHub安装包出错：" + t.getMessage());
                            String message = t.getLocalizedMessage();
                            if(!TextUtils.isEmpty(message)) {
                                if ("timeout".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_time_out));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                } else if ("-2".equals(message)) {
                                    view().onError(XJKApplication.getInstance().getString(R.string.access_network_abnormal));
                                    WatchUpgradeManager.getInstance().updatePhase(taskDesc, WatchUpgradeManager.MOUDLE_PHASE_SYNDATA_FAILED);
                                }
                            }
                            // 检测完成或已是最新版本时保留该模块
                            if ("检测完成".equals(t.getLocalizedMessage()) || "最新版本".equals(t.getLocalizedMessage())) {

                            } else {
                                // Same keep-or-remove rule as checkLaunch.
                                WatchUpgradeManager.getInstance().remove(taskDesc);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            XJKLog.i(tag, "COM sensor onError:" + e.getLocalizedMessage());
                        }

                    }
                });
    }


    /**
     * 检查上次是否已经下载了固件包
     */
    private boolean checkHaveLastDownLoadData() {
        // Returns true when the JSON stored under load_upgrade_module_list parses into a non-empty
        // UpdateModule list; a missing or empty string, a JSON null or an empty array give false.
        // Malformed JSON makes Gson throw, and inside a module check's flatMap that reaches
        // onError and removes the calling module.
        String savedDataString = SharedUtils.getString("load_upgrade_module_list");
        if (!TextUtils.isEmpty(savedDataString)) {
            Type listType = new TypeToken<ArrayList<WatchUpgradeManager.UpdateModule>>() {
            }.getType();
            Gson gson = new Gson();
            final ArrayList<WatchUpgradeManager.UpdateModule> localFiles = gson.fromJson(savedDataString, listType);
            if (localFiles != null && localFiles.size() > 0) {
                return true;
            }
        }
        return false;
    }


    public void checkBoundWatch() {
        String deviceId=SharedUtils.getString("last_bind_device");
        LocalModel.getBtInfo(deviceId);
    }

    /**
     * Callback for checkWatch: receives false on every early exit, and otherwise whether at least
     * one module check was started.
     */
    public interface CheckTask{
        void onCheckEnd(boolean beHasNewVersion);
    }


}
