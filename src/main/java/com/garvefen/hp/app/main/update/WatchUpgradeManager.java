/*
 * Coordinates upgrades of a connected watch's modules. Each module is tracked in the shared
 * MODULE_LIST with a numeric phase that only moves forward, and each phase change decides the next
 * step. Once every module is checked, selectUpdatePath either posts a notice to the watch settings
 * screen, sends a notify packet to a watch with Wi-Fi configured, or switches to phone mode. In
 * phone mode dealUpgradeFromPhone downloads each package, reusing MD5-matching files. When all
 * packages are on the phone they go to the watch over Bluetooth, with the Wi-Fi hotspot as
 * fallback. Results travel as EventBus events, the list is stored as JSON so downloads can resume,
 * and a timestamp limits watch notifications to one per ten-minute window.
 */
package com.garvefen.hp.app.main.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.AlarmBroadCastReceiver;
import com.garvefen.hp.app.main.UpgradePresenter;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.UpdateFinishPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchUpgradeSuccess;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.CheckWatchUpgrade;
import com.garvefen.hp.entity.UpgradeProgressEntity;
import com.garvefen.hp.entity.WifiUpdateEntity;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.IsWaitWifiEvent;
import com.garvefen.hp.event.WatchCheckComplect;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.AlarmManagerCompact;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 升级管理类
 */

public class WatchUpgradeManager {
    /**
     * Transport codes for startUpgradeWatch and onWatchUpgradeFail; any value other than
     * UPGRADE_BY_BLUE_TOOTH is handled as the hotspot path.
     */
    public static final int UPGRADE_NONE = -1;
    public static final int UPGRADE_BY_BLUE_TOOTH = 1;
    public static final int UPGRADE_BY_WIFI_HOTSPOT = 2;

    public static final String TAG = "手表升级";
    /**
     * Milliseconds the watch has to answer a NotifyWatchUpgradePacket before mHandler handles the
     * timeout.
     */
    private static final int TIME_OUT = 30000;
    /**
     * Message.what of that timeout; receiveNotifyWatchResponse removes messages with this code
     * when the watch answers.
     */
    private static final int CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT = 0;
    /**
     * Watch version thresholds compared with heartRateApkVersion: 42 allows the hotspot path, 47
     * allows keeping Wi-Fi until all files are sent and timeout resends, 69 allows the newer
     * strategy.
     */
    public static final int WATCH_SURPPORT_WIFI_HOTSPOT_CODE = 42;
    public static final int WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL = 47;
    public static final int WATCH_SURPPORT_UPDATE_RESPONSE = 69;
    /**
     * While either flag is true, SystemUpdateTaskManager.start declines to begin; a watch result
     * of 2 in receivedUpdate clears both.
     */
    public static boolean updatingOTA = false;
    public static boolean updatingSensor = false;

    /**
     * True only with the global switch on, a connected device and a device version of at least 69;
     * it reads the live device, not the cached heartRateApkVersion field.
     */
    public static boolean newUpdateStrategy() {
        WatchInfoPacket device = BTController.getInstance().getCurrentDevice();
        return useNewUpdateStrategy && device != null && device.heartRateApkVersion >= WATCH_SURPPORT_UPDATE_RESPONSE;
    }

    /**
     * Cached version for the hotspot checks; it stays 0 until setHeartRateApkVersion runs, so
     * those checks return false until then.
     */
    private int heartRateApkVersion;
    public static boolean clickUpdateByPhone = false;//当前是否正在点击进行通过手机升级

    /**
     * SharedUtils key for the JSON of MODULE_LIST; an empty string is written to mean no pending
     * download.
     */
    public static final String LOAD_UPGRADE_MODULE_LIST = "load_upgrade_module_list";

    /**
     * Never assigned, so it is 0 and differs from TASK_DOING; resetUpdate, clear and
     * forceResetUpdate put mAPPTaskStatus back to it.
     */
    public static int TASK_STATUS_NONE;//任务不存在
    public static int TASK_DOING = 1;//任务进行中

    public static boolean useNewUpdateStrategy = true;//是否使用新的升级策略
    public static int mAPPTaskStatus = TASK_STATUS_NONE;

    private WatchUpgradeManager() {

    }

    /**
     * Called at app start. The stored window start is reloaded, and if the Bluetooth state is at
     * least 301 and the window has run out, the phone takes over. Example: stored 1 000 000, now 1
     * 700 000, gap 700 000 ≥ 600 000, so setUpgradeViaPhoneAndStart runs with useLast true. It
     * returns true whenever this branch runs, even if phone mode was already on.
     */
    public boolean checkOnStart() {
        mNotifyWatchUpgradeTimeStamp = SharedUtils.getLong("notifywatchupgrade_time", 0L);
        long now = System.currentTimeMillis();
        Log.i(TAG, "now:" + now + " last:" + mNotifyWatchUpgradeTimeStamp);
        if (BTController.getInstance().getBtState() >= 301 && mNotifyWatchUpgradeTimeStamp != 0 && (now - mNotifyWatchUpgradeTimeStamp) >= timeWindow) {
            XJKLog.i(TAG, "通知手表升级后，超过时间窗口");
            setUpgradeViaPhoneAndStart(true, true, null);
            return true;
        }
        return false;
    }

    /**
     * EventBus throws when a subscriber registers twice, so the check lets init be called more
     * than once.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Expected module count from setCheckCount; resetUpdate clears the notify window only when
     * MODULE_LIST still holds this many modules.
     */
    int mCheckCount = 0;

    //所有需要检测的项目
    final static List<UpdateModule> MODULE_LIST = new ArrayList<>();
    /**
     * Module descriptions act as keys: all lookups match on desc, and the transfer methods map
     * these four values to package types.
     */
    public final static String MODULE_MEASURE_HEARTRATE = "手表测量APP";
    public final static String MODULE_LAUNCHER = "手表桌面APP";
    public final static String MODULE_SENSOR = "手表Sensor Hub";
    public final static String MODULE_COM_SENSOR = "手表Sensor Hub4.0";


    //下载任务的状态
    public static int MOUDLE_INIT = 0;//刚初始化，未检测有没有更新
    /**
     * Phases are compared as numbers, so their order matters. updatePhase only raises a phase,
     * isCheckedAllUpgrade needs at least 1, and isAllDownloadToPhone needs at least 3, which 4 and
     * 5 also meet; MOUDLE_FAIL is below all of them.
     */
    public static int MOUDLE_PHASE_MOBILE_CHECK_UPGRADE = 1;//手机检测完有无更新
    public static int MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD = 2;//手机有更新或者上次升级过程中断，等待下载升级文件到手机
    public static int MOUDLE_PHASE_MOBILE_DOWNLOADED = 3;//手机下载完升级文件
    public static int MOUDLE_PHASE_NEED_NOT_UPDATE = 4;//不需要更新
    public static int MOUDLE_PHASE_SYNDATA_FAILED = 5;//检测失败
    public static int MOUDLE_FAIL = -1;//升级失败

    /**
     * Most upgrade state lives in static fields, so it is shared whichever instance is used.
     */
    static WatchUpgradeManager mWatchUpgradeManager;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static WatchUpgradeManager getInstance() {
        if (mWatchUpgradeManager == null) {
            mWatchUpgradeManager = new WatchUpgradeManager();
        }
        return mWatchUpgradeManager;
    }

    /**
     * Raises one module's phase, then decides the next step. A lower or equal phase is ignored: a
     * module at 3 stays at 3 after updatePhase(desc, 2), but the checks below still run. In phone
     * mode each raise stores the list so a restart can resume. Exceptions are logged and not
     * rethrown.
     */
    public synchronized void updatePhase(String desc, int phase) {
        try {
            XJKLog.d(TAG, "updatePhase taskDesc = " + desc + " phase = " + phase + " mUpgradeViaPhone=" + mUpgradeViaPhone);
            for (UpdateModule updateModule : MODULE_LIST) {
                if (updateModule.desc.equals(desc) && updateModule.phase < phase) {
                    updateModule.phase = phase;
                    if (mUpgradeViaPhone) {
                        XJKLog.i("进度问题", "保存升级的任务");
                        SharedUtils.putString(LOAD_UPGRADE_MODULE_LIST, new Gson().toJson(MODULE_LIST));
                    }
                    break;
                }
            }
            // Outside phone mode the next step waits only for every module to be checked; an empty
            // list also counts as checked.
            if (!mUpgradeViaPhone) {
                if (isCheckedAllUpgrade()) {//向手表发升级命令
                    selectUpdatePath();
                }
            } else {

                // A raise above stores a non-empty list in phone mode, so this reaches
                // selectUpdatePath only when nothing was raised and no list is stored.
                if (!checkHaveLastDownLoadData() && isCheckedAllUpgrade()) {//向手表发升级命令
                    selectUpdatePath();
                }

                if (isCheckedAllUpgrade()) {//升级状态检测完成后，都是手机升级---去显示进度条
                    XJKLog.d(TAG, "全部检查完毕");
                    showProgress();
                }
                //全部下载到手机后发送文件到手表
                if (phase >= MOUDLE_PHASE_MOBILE_DOWNLOADED) {
                    if (isAllDownloadToPhone()) {
                        sendFile2Watch();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.d(TAG, "升级发生错误:" + e.toString() + "------" + MODULE_LIST);
        } finally {
            XJKLog.d(TAG, "修改状态执行完毕，释放锁");
        }
    }

    /**
     * Removes the first module with this desc; breaking right after the removal stops the for-each
     * loop before its iterator can throw ConcurrentModificationException.
     */
    public synchronized void remove(String desc) {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.desc.equals(desc)) {
                MODULE_LIST.remove(updateModule);
                break;
            }
        }
    }

    public void setCheckCount(int count) {
        mCheckCount = count;
    }

    /**
     * Records a module's check result. The phase is set to 1 even if it was higher, and
     * forceUpgrade is stored. Outside phone mode the last module to report triggers
     * selectUpdatePath; in phone mode nothing more happens.
     */
    public void setModuleForceUpdateOrNot(String desc, int forceUpdate) {
        XJKLog.i(TAG, "sensor 升级测试--- setModuleForceUpdateOrNot");
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.desc.equals(desc)) {
                updateModule.phase = MOUDLE_PHASE_MOBILE_CHECK_UPGRADE;
                updateModule.forceUpgrade = forceUpdate;
                break;
            }
        }
        if (!mUpgradeViaPhone) {
            if (isCheckedAllUpgrade()) {//向手表发升级命令
                XJKLog.i(TAG, "未设置手机/手表升级状态时第一次检测");
                selectUpdatePath();
            } else {
                XJKLog.i(TAG, "设备升级状态还未检测完毕");
            }
        } else {
            XJKLog.i(TAG, "通过手机升级");
        }
    }

    /**
     * With something to upgrade, it stores the new-version flag and picks a route for devices
     * whose id contains JKW or JK3. On the watch settings screen a notice is posted. A watch whose
     * hasConfigWifi is "1" is told to upgrade. Any other watch gets its files through the phone. A
     * missing or different device just drops the list. With nothing to upgrade, the flag is stored
     * as false and the run ends through onWatchUpdateSuccess(true).
     */
    private void selectUpdatePath() {
        XJKLog.i(TAG, "sensor 升级测试---所有模块升级检测完成");
        if (needUpdate()) {
            ///////////////如果需要升级就设置状态为需要升级
            XJKLog.d(TAG, "sensor 升级测试--- 修改手表升级状态为true");
            SharedUtils.putBoolean("watch_has_new_version", true);
            EventBus.getDefault().post(new WatchNewVersion(true));
            XJKLog.i(TAG, "sensor 升级测试---有模块需要升级");
            for (UpdateModule updateModule1 : MODULE_LIST) {
                try {
                    XJKLog.i(TAG, updateModule1.desc + "，是否强制升级：" + updateModule1.forceUpgrade + ", 下载地址：" + updateModule1.info + ",升级状态：" + updateModule1.phase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The force flag comes only from the measure app module, and is 0 when that module is
            // absent.
            int forceUpgrade = getForceUpdate();

            WatchInfoPacket currentDevice = BTController.getInstance().getCurrentDevice();
            XJKLog.i(TAG, "sensor 升级测试---当前设备：" + currentDevice);
            boolean isM2 = currentDevice != null && (currentDevice.id.contains("JKW") || currentDevice.id.contains("JK3"));
            if (isM2) {
                Activity topActivity = ActivityController.getInstance().currentActivity();
                if (topActivity != null) {
                    if (topActivity instanceof WatchSetActivity) {//手动点击升级，弹提示框提示用户
                        XJKLog.i(TAG, "sensor 升级测试---手动点击，弹提示框提示用户");
                        // Posted sticky so a subscriber that registers later still gets it; the
                        // notice holds its own list, so the clear on the next line leaves it
                        // intact.
                        EventBus.getDefault().postSticky(new WatchNeedUpdateNotice(forceUpgrade, MODULE_LIST));
                        MODULE_LIST.clear();
                    } else if ("1".equals(currentDevice.hasConfigWifi)) {
                        //手表已经配置过WIFI-----通知手表升级
                        XJKLog.i(TAG, "sensor 升级测试---手表配置过WIFI，直接通知手表升级");
                        // setWindow true starts the ten-minute window and its alarm, after which
                        // checkOnStart lets the phone take over.
                        notifyWatchUpgrade(forceUpgrade, true);
                        MODULE_LIST.clear();
                    } else {
                        // MODULE_LIST is kept here because dealUpgradeFromPhone downloads from it,
                        // and later phase changes take the phone-mode branch of updatePhase.
                        XJKLog.i(TAG, "sensor 升级测试---手表未配置WIFI，手机辅助升级");
                        // 手表还没配置WIFI---手机辅助升级
                        mUpgradeViaPhone = true;
                        //通过手机下载升级文件
                        dealUpgradeFromPhone();
                    }
                } else {
                    // With no activity on top nothing happens, and MODULE_LIST keeps its checked
                    // modules.
                    XJKLog.i(TAG, "sensor 升级测试---topActivity != null");
                }
            } else {
                XJKLog.i(TAG, "sensor 升级测试---设备已断开");
                // 设备已断开
                MODULE_LIST.clear();
            }
        } else {
            XJKLog.i(TAG, "sensor 升级测试---模块无需升级");
            XJKLog.d(TAG, "sensor 升级测试---修改手表升级状态为false");
            SharedUtils.putBoolean("watch_has_new_version", false);
            // Resets the list and phone mode, then posts WatchUpgradeSuccess with no check
            // failure.
            onWatchUpdateSuccess(true);
        }
    }

    /**
     * Needs every module at phase 1 or more, so a module at MOUDLE_INIT or MOUDLE_FAIL returns
     * false; an empty list returns true.
     */
    private synchronized boolean isCheckedAllUpgrade() {
        for (UpdateModule updateModule : MODULE_LIST) {
            boolean checked = updateModule.phase >= MOUDLE_PHASE_MOBILE_CHECK_UPGRADE;
            if (!checked) {
                XJKLog.i(TAG, "检查未完成:" + updateModule.desc + " " + updateModule.phase);
                return false;
            }
        }
        return true;
    }

    /**
     * Any module not at 4 or 5 counts as needing an upgrade, even one still at 0. Example: phases
     * [4, 5, 1] give true; [4, 5] or an empty list give false.
     */
    private static boolean needUpdate() {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.phase != MOUDLE_PHASE_NEED_NOT_UPDATE && updateModule.phase != MOUDLE_PHASE_SYNDATA_FAILED) {
                XJKLog.d(TAG, "sensor 升级测试---need Upload item = " + updateModule.desc + " " + "是否需要升级 = " + updateModule.phase);
                return true;
            } else {
                XJKLog.d(TAG, "sensor 升级测试---no need Upload item = " + updateModule.desc + " " + "是否需要升级 = " + updateModule.phase);
            }
        }
        return false;
    }

    private static int getForceUpdate() {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (MODULE_MEASURE_HEARTRATE.equals(updateModule.desc)) {
                return updateModule.forceUpgrade;
            }
        }
        return 0;
    }

    public void setHeartRateApkVersion(int version) {
        this.heartRateApkVersion = version;
    }

    /**
     * Replaces the list wholesale and keeps the given order, without sorting.
     */
    public static void addModuleList(ArrayList<UpdateModule> data) {
        MODULE_LIST.clear();
        XJKLog.i(TAG, "module.clear 7 addModuleList:" + (data != null ? data.size() : 0));
        MODULE_LIST.addAll(data);
    }

    /**
     * Adds a module at phase 0 unless one with the same desc exists, in which case it returns
     * false. The list is then sorted by ascending priority, and because Collections.sort is
     * stable, equal priorities keep insertion order. Example: adding priority 2, then 1, gives [1,
     * 2].
     */
    public synchronized boolean addToManage(int priority, String taskDesc) {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (StringUtils.equals(updateModule.desc, taskDesc)) {
                return false;
            }
        }
        MODULE_LIST.add(new UpdateModule(priority, taskDesc));
        XJKLog.i(TAG, "module.add add desc:" + taskDesc);
        sort(MODULE_LIST);
        return true;
    }


    /**
     * 是否有下载任务数据
     * true 有
     * false 没有
     *
     * @return
     */
    private static boolean checkHaveLastDownLoadData() {
        // Only JSON that parses to a non-empty list counts, so "" and "[]" both return false.
        String moduleListJson = SharedUtils.getString(LOAD_UPGRADE_MODULE_LIST);
        if (!TextUtils.isEmpty(moduleListJson)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // UpdateModule objects rather than maps.
            Type type = new TypeToken<ArrayList<UpdateModule>>() {
            }.getType();
            ArrayList<UpdateModule> modules = new Gson().fromJson(moduleListJson, type);
            if (modules != null && modules.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the combined sensor package by exact name and launcher, measure and sensor packages
     * by name prefix; other files stay. Returns early when the download directory does not exist.
     */
    private void deleteUpdateFiles() {
        File updateFile = new File(FileUtils.getDownloadPath() + File.separator);
        if (!updateFile.exists()) {
            return;
        }
        File[] otaFiles = updateFile.listFiles();
        for (File file : otaFiles) {
            String name = file.getName();
            if (name.equals(UpgradePresenter.SENSOR_COM_NAME) || name.startsWith(UpgradePresenter.LAUNCHER_NAME) ||
                    name.startsWith(UpgradePresenter.MEASURE_NAME) || name.startsWith(UpgradePresenter.SENSOR_NAME)) {
                FileUtils.deleteSingleFile(file);
            }
        }
    }


    /**
     * Handles the watch's upgrade-finished report. The stored list is emptied for every result, so
     * checkHaveLastDownLoadData returns false until it is saved again. Result 1 deletes packages
     * on a worker thread. After 5 seconds on the main looper it clears updatingSensor and, under
     * the new strategy, posts WatchUpgradeSuccess. Result 2 clears both flags and the list and
     * reports no new version. Other values change nothing more.
     */
    @Subscribe
    public void receivedUpdate(UpdateFinishPacket t) {
        XJKLog.i(TAG, "收到升级完成：" + t.getData());

        SharedUtils.putString(WatchUpgradeManager.LOAD_UPGRADE_MODULE_LIST, "");

        switch (t.getData()) {
            case 1:
                ThreadPoolUtils.execute(()->{
                    WatchUpgradeManager.this.deleteUpdateFiles();
                });
                int delay = 5000;
                mHandler.postDelayed(() -> {
                    updatingSensor = false;
                    if (newUpdateStrategy()) {
                        EventBus.getDefault().post(new WatchUpgradeSuccess());
                    }
                }, delay);
                break;
            case 2:
                updatingSensor = false;
                updatingOTA = false;
                MODULE_LIST.clear();
                XJKLog.d(TAG, "修改手表升级状态为false");
                SharedUtils.putBoolean("watch_has_new_version", false);
                EventBus.getDefault().post(new WatchCheckComplect());
                EventBus.getDefault().post(new WatchNewVersion(false));
                break;
            default:
                break;
        }
    }

    /**
     * A negative state drops the whole list, so after a reconnect the checks start over instead of
     * resuming.
     */
    @Subscribe
    public void receivedBtState(BTStateEvent event) {
        if (event.state < 0) {//连接断开以后清除任务，重连后不再继续任务
            MODULE_LIST.clear();
            XJKLog.i(TAG, "module.clear 8 receivedBTState");
        }
    }

    /**
     * Runs on the main thread, the looper mHandler uses. Only an otaUpdate of 0 cancels the
     * timeout; any other value leaves it to fire.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveNotifyWatchResponse(NotifyWatchUpgradePacket t) {
        if (t.otaUpdate == 0) {
            XJKLog.i(TAG, "收到通知手表升级的响应消息");
            mHandler.removeMessages(CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT);
        }
    }

    /**
     * Reached from updatePhase once every module is on the phone. Under the new strategy, while
     * updatingSensor is set, no file is sent: the stored list is cleared and
     * UpgradeProgressEntity(2) is posted. Otherwise the same happens and the Bluetooth transfer
     * starts.
     */
    private void sendFile2Watch() {
        if (newUpdateStrategy()) {
            XJKLog.d(TAG, "使用新升级流程");
            if (updatingSensor) {
                XJKLog.d(TAG, "sensor正在升级，等待手表响应");
                SharedUtils.putString(WatchUpgradeManager.LOAD_UPGRADE_MODULE_LIST, "");
                //这里处理进度条显示
                EventBus.getDefault().post(new UpgradeProgressEntity(2));
                return;
            }
        }
        XJKLog.d(TAG, "开始发送文件到手表");
        //这里处理进度条显示
        SharedUtils.putString(WatchUpgradeManager.LOAD_UPGRADE_MODULE_LIST, "");
        startUpgradeWatch(UPGRADE_BY_BLUE_TOOTH);
        EventBus.getDefault().post(new UpgradeProgressEntity(2));
        for (UpdateModule updateModule1 : MODULE_LIST) {
            XJKLog.i(TAG, updateModule1.desc + "，是否强制升级：" + updateModule1.forceUpgrade + ", 本地文件：" + updateModule1.localPath + ",升级状态：" + updateModule1.phase);
        }
    }

    /**
     * This setter and the two below update the first module with a matching desc, and do nothing
     * when none matches.
     */
    public void updateLocalPath(String desc, String localPath) {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.desc.equals(desc)) {
                updateModule.localPath = localPath;
                break;
            }
        }
    }

    public void updateDownloadInfo(String desc, SyncDataInfo info) {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.desc.equals(desc)) {
                updateModule.info = info;
                break;
            }
        }
    }

    public void updateNewCode(String desc, int code) {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.desc.equals(desc)) {
                updateModule.code = code;
                break;
            }
        }
    }

    /**
     * Any method other than Bluetooth takes the hotspot path, and that path runs only when the
     * cached version is at least 42; otherwise nothing is sent and nothing is reported.
     */
    public void startUpgradeWatch(int method) {

        if (method == UPGRADE_BY_BLUE_TOOTH) {
            XJKLog.i(TAG, "选取蓝牙方式升级");
            startUpgradeWatchByBluetooth();
        } else {
            if (watchSurpportUpdateByWifiHotspot()) {
                XJKLog.i(TAG, "选取WIFI热点方式升级");
                startUpgradeWatchByWifiHotspot();
            } else {
                XJKLog.i(TAG, "手表不支持WIFI热点升级");
            }
        }
    }

    /**
     * Builds one BTUpdateEntity per module that still needs work and posts them as one list. At
     * version 66 or above, or with no device, the types are: measure 1, sensor 0, combined sensor
     * 4, anything else 2. Below 66: sensor keeps 1, combined sensor 4, anything else, measure
     * included, 2. With nothing to send, the run ends at once and is flagged as a check failure
     * when any module is at phase 5.
     */
    private void startUpgradeWatchByBluetooth() {
        List<BTUpdateEntity> btUpdateEntityList = new ArrayList<>();
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.phase == MOUDLE_PHASE_NEED_NOT_UPDATE || updateModule.phase == MOUDLE_PHASE_SYNDATA_FAILED) {
                continue;
            }
            int type = 1;
            WatchInfoPacket currentDevice = BTController.getInstance().getCurrentDevice();
            if (currentDevice == null || currentDevice.heartRateApkVersion >= 66) {
                // A String switch on null throws NullPointerException, so a null desc becomes "",
                // which falls to the default type 2.
                switch (updateModule.desc == null ? "" : updateModule.desc) {
                    case MODULE_MEASURE_HEARTRATE:
                        break;
                    case MODULE_SENSOR:
                        type = 0;
                        break;
                    case MODULE_COM_SENSOR:
                        type = 4;
                        break;
                    default:
                        type = 2;
                        break;
                }
            } else {
                if (!MODULE_SENSOR.equals(updateModule.desc)) {
                    if (MODULE_COM_SENSOR.equals(updateModule.desc)) {
                        type = 4;
                    } else {
                        type = 2;
                    }
                }
            }
            btUpdateEntityList.add(new BTUpdateEntity(updateModule.localPath
                    , type));
        }
        if (btUpdateEntityList.size() > 0) {
            BTUpdateEntity.BTUpdateEntityList entityList = new BTUpdateEntity.BTUpdateEntityList(btUpdateEntityList);
            EventBus.getDefault().post(entityList);
        } else {
            if (isCheckUpdateSuccess()) {
                onWatchUpdateSuccess(true, false);
            } else {
                onWatchUpdateSuccess(true, true);
            }
        }
    }

    /**
     * False only when some module's check failed (phase 5); an empty list returns true.
     */
    public boolean isCheckUpdateSuccess() {
        if (MODULE_LIST.size() > 0) {
            for (int i = 0; i < MODULE_LIST.size(); i++) {
                if (MODULE_LIST.get(i).phase == MOUDLE_PHASE_SYNDATA_FAILED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Each file gets a fixed name, type and MD5: launcher is launcher.apk type 2, measure is
     * measure.apk type 1, sensor is sensor.pck type 0, and combined sensor is sensor.pck type 4.
     * Both sensor kinds carry their version code. Modules with other descriptions are left out. An
     * empty MODULE_LIST does nothing, not even a success report.
     */
    private void startUpgradeWatchByWifiHotspot() {
        if (MODULE_LIST.size() > 0) {
            List<WifiUpdateEntity> btUpdateEntityList = new ArrayList<>();
            for (UpdateModule updateModule : MODULE_LIST) {
                if (updateModule.phase == MOUDLE_PHASE_NEED_NOT_UPDATE || updateModule.phase == MOUDLE_PHASE_SYNDATA_FAILED) {
                    continue;
                }

                WifiUpdateEntity wifiUpdateEntity = null;
                if (MODULE_LAUNCHER.equals(updateModule.desc)) {
                    wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath), "launcher.apk", 2, 0);
                    //apk
                } else if (MODULE_MEASURE_HEARTRATE.equals(updateModule.desc)) {
                    wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath), "measure.apk", 1, 0);
                    //apk
                } else if (MODULE_SENSOR.equals(updateModule.desc)) {
                    wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath), "sensor.pck", 0, updateModule.code);
                    //.pck
                } else if (MODULE_COM_SENSOR.equals(updateModule.desc)) {
                    wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath), "sensor.pck", 4, updateModule.code);
                }

                if (wifiUpdateEntity != null) {
                    btUpdateEntityList.add(wifiUpdateEntity);
                }
            }
            if (btUpdateEntityList.size() > 0) {
                WifiUpdateEntity.WifiUpdateEntityList entityList = new WifiUpdateEntity.WifiUpdateEntityList(btUpdateEntityList);
                EventBus.getDefault().post(entityList);
            } else {
                if (isCheckUpdateSuccess()) {
                    onWatchUpdateSuccess(true, false);
                } else {
                    onWatchUpdateSuccess(true, true);
                }
            }
        }
    }

    /**
     * The whole file is hashed on the calling thread before the entity is built.
     */
    private WifiUpdateEntity getWifiUpdateEntity(File packageFile, String fileName, int type, int verCode) {
        return new WifiUpdateEntity(packageFile, fileName, SecurityUtils.md5(packageFile), type, verCode);
    }

    /**
     * Posts a single Wi-Fi entity rather than a list.
     */
    private void wifiUpdate(File packageFile, String fileName, int type, int verCode) {
        EventBus.getDefault().post(new WifiUpdateEntity(packageFile, fileName, SecurityUtils.md5(packageFile), type, verCode));
    }

    /**
     * Posts a single Bluetooth entity rather than a list.
     */
    private void btUpdate(String fileName, int type) {

        EventBus.getDefault().post(new BTUpdateEntity(fileName, type));
    }

    /**
     * Every module must be at phase 3 or higher; modules at 4 or 5 pass too, so they never hold up
     * the transfer, and an empty list returns true.
     */
    private boolean isAllDownloadToPhone() {
        for (UpdateModule updateModule : MODULE_LIST) {
            if (updateModule.phase < MOUDLE_PHASE_MOBILE_DOWNLOADED) {
                XJKLog.i(TAG, "isAllDownloadToPhone 下载未完成:" + updateModule.desc + " " + updateModule.phase);
                return false;
            }
        }
        return true;
    }

    /**
     * Ascending priority, which sets the order of the transfer lists built from MODULE_LIST.
     */
    private void sort(List<UpdateModule> modules) {

        Collections.sort(modules, new Comparator<UpdateModule>() {


            @Override
            public int compare(UpdateModule lhs, UpdateModule rhs) {
                if (lhs.priority > rhs.priority) {
                    return 1;
                } else if (lhs.priority < rhs.priority) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Reads the cached field, so it depends on setHeartRateApkVersion having run.
     */
    boolean watchSurpportUpdateByWifiHotspot() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_HOTSPOT_CODE;
    }

    /**
     * Same test as keepWifiOnFileEnd, version 47 or later.
     */
    @Deprecated
    boolean surpportWifiPackage() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL;
    }

    public boolean keepWifiOnFileEnd() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL;
    }


    /**
     * Handles the notify timeout on the main looper. If the watch version is at least 47, the
     * timestamp goes to 0 and the packet is resent with the type from arg1, without a window. The
     * in-memory window start is lost, though its stored copy stays. Each resend queues another
     * timeout, so this repeats every 30 seconds until an otaUpdate of 0 arrives or the device is
     * gone or older.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper(), msg->{
        if(msg.what == CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT) {
            XJKLog.i(TAG, "超时未收到通知手表升级的响应消息");
            WatchInfoPacket device = BTController.getInstance().getCurrentDevice();
            if (device != null && device.heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL) {
                byte upgrade = (byte) msg.arg1;
                mNotifyWatchUpgradeTimeStamp = 0L;
                notifyWatchUpgrade(upgrade, false);
            }
        }
        return true;
    });

    //是否通过手机进行升级
    private static boolean mUpgradeViaPhone = false; // 手机升级还是手表升级

    //第一次通知手表升级的时间，用于保证一个升级窗口内只通知一次
    private static Long mNotifyWatchUpgradeTimeStamp = 0L; // 时间

    /**
     * Window length, 600 000 ms; checkOnStart compares elapsed time with it, and startCheckWindow
     * sets its alarm this far ahead.
     */
    private Long timeWindow = 10 * 60 * 1000L;


    /**
     * Sends only when the timestamp is 0, so later calls inside a window are dropped. After a send
     * it holds -1, or with setWindow the send time, which is also stored and gets an alarm. A
     * 30-second timeout carrying upgradeType is queued for each packet sent. The timestamp returns
     * to 0 through forceResetUpdate, a qualifying resetUpdate, the timeout resend, or checkOnStart
     * loading a stored 0. Being static synchronized, two callers cannot both see 0.
     */
    public static synchronized void notifyWatchUpgrade(int upgradeType, boolean setWindow) {
        Log.i(TAG, "notifyWatchUpgrade:" + upgradeType + " " + setWindow);
        if (mNotifyWatchUpgradeTimeStamp == 0L) {
            XJKLog.i(TAG, "发送手表升级消息");
            BTController.getInstance().send(new NotifyWatchUpgradePacket((byte)upgradeType));
            mNotifyWatchUpgradeTimeStamp = -1L;
            if(setWindow) {
                WatchUpgradeManager.getInstance().startCheckWindow();
            }
            Message message = Message.obtain();
            message.what = CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT;
            message.arg1 = upgradeType;
            mHandler.sendMessageDelayed(message , TIME_OUT);
        } else if(mNotifyWatchUpgradeTimeStamp == -1L){
            XJKLog.i(TAG, "升级发送过消息，本次不发送");
        } else {
            XJKLog.i(TAG, "窗口期内，本次不发送");
        }
    }

    /**
     * The start time goes to memory and to SharedUtils, so checkOnStart can compare against it
     * after a restart.
     */
    private void startCheckWindow() {
        mNotifyWatchUpgradeTimeStamp = System.currentTimeMillis();
        SharedUtils.putLong("notifywatchupgrade_time", mNotifyWatchUpgradeTimeStamp);

        setOnceAlarm(XJKApplication.getInstance().getApplicationContext(), mNotifyWatchUpgradeTimeStamp + timeWindow);
    }


    private static final String ACTION_ALARM_TIME = "upgrade_window";

    /**
     * Schedules a broadcast to AlarmBroadCastReceiver. Action, target and request code are fixed,
     * so every call gives the same PendingIntent identity, and FLAG_UPDATE_CURRENT refreshes its
     * extras instead of creating a second one.
     */
    public static void setOnceAlarm(Context context, long triggerTime) {
        XJKLog.i(TAG, "设置时间窗口闹钟：" + triggerTime);
        AlarmManagerCompact am = new AlarmManagerCompact(context);
        Intent i = new Intent(ACTION_ALARM_TIME);
        i.setClass(context, AlarmBroadCastReceiver.class);
        i.putExtra("id", -1);
        PendingIntent sender = PendingIntent.getBroadcast(context, -1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setWindow(0, triggerTime, 15L, sender);
    }

    public boolean upgradeViaPhone() {
        return mUpgradeViaPhone;
    }

    /**
     * Sets the flag only; unlike setUpgradeViaPhoneAndStart it starts nothing.
     */
    public void setUpgradeViaPhone(boolean upgradeViaPhone) {
        mUpgradeViaPhone = upgradeViaPhone;
    }

    /**
     * Turning phone mode on while it is already on is ignored, and turning it off only clears the
     * flag. Turning it on with useLast false and a notice holding modules replaces MODULE_LIST
     * with them and starts downloads at once. Any other way of turning it on empties the list and
     * posts CheckWatchUpgrade. Both ways of turning it on mark the task as in progress.
     */
    public static void setUpgradeViaPhoneAndStart(boolean upgradeViaPhone, boolean useLast, WatchNeedUpdateNotice need) {

        if (mUpgradeViaPhone && upgradeViaPhone) {
            XJKLog.i(TAG, "设置通过手机升级，当前已经为通过手机升级");
            return;
        }
        mUpgradeViaPhone = upgradeViaPhone;
        if (mUpgradeViaPhone) {
            //告诉UI现在通过手机升级

            List<WatchUpgradeManager.UpdateModule> list = need == null ? null : need.uploadList;
            if (!useLast && need != null && list != null && list.size() != 0) {
                MODULE_LIST.clear();
                XJKLog.i(TAG, "module.clear 2,add:" + list.size());
                MODULE_LIST.addAll(list);
                //避免断点续传的任务显示状态与实际不一致的问题，直接开始下载任务
                //下载完之后会自动 获取最后的一个下载任务，自动开启，所以可以不管
                dealUpgradeFromPhone();
                WatchUpgradeManager.mAPPTaskStatus = TASK_DOING;
            } else {
                //可能是已经下载的任务，手里没有了
                MODULE_LIST.clear();
                XJKLog.i(TAG, "module.clear 1");
                //把任务列表设置回复
                EventBus.getDefault().post(new CheckWatchUpgrade());
                //提示已经在升级中
                WatchUpgradeManager.mAPPTaskStatus = TASK_DOING;
            }
        }
    }

    /**
     * A Bluetooth failure falls back to the hotspot path with the list as it is; a failure on any
     * other path resets all state. Example: Bluetooth fails, the hotspot starts; if that fails
     * too, a reset follows.
     */
    public void onWatchUpgradeFail(int upgradeType) {
        XJKLog.e(TAG, "通过手机升级失败，类型" + upgradeType);
        if (upgradeType == WatchUpgradeManager.UPGRADE_BY_BLUE_TOOTH) {
            startUpgradeWatch(WatchUpgradeManager.UPGRADE_BY_WIFI_HOTSPOT);
        } else {
            XJKLog.e(TAG, "手表升级失败");
            resetUpdate(false);
            EventBus.getDefault().post(new CheckWatchUpgrade());
        }
    }

    /**
     * Same as onWatchUpdateSuccess(false, false).
     */
    public void onWatchUpdateSuccess() {
        onWatchUpdateSuccess(false);
    }

    public void onWatchUpdateSuccess(boolean isMainThread) {
        onWatchUpdateSuccess(isMainThread, false);
    }

    /**
     * Module state is always reset. The success event is posted at once when isMainThread is true
     * or the old strategy applies. Otherwise updatingSensor is set, and receivedUpdate posts the
     * event 5 seconds after the watch reports result 1.
     */
    public void onWatchUpdateSuccess(boolean isMainThread, boolean sysUpdateCheckFailed) {
        XJKLog.e(TAG, "手表APP升级完成:" + isMainThread + " "+sysUpdateCheckFailed);
        resetUpdate(isMainThread);
        if (isMainThread || !newUpdateStrategy()) {
            EventBus.getDefault().post(new WatchUpgradeSuccess(isMainThread, sysUpdateCheckFailed));
        } else {
            updatingSensor = true;
        }
    }

    /**
     * The window is cleared only when isMainThread is true and MODULE_LIST still holds exactly
     * mCheckCount modules. Example: mCheckCount 3 with 3 modules clears it; with 2 it stays. The
     * check has to come before the clear below, which empties the list.
     */
    public void resetUpdate(boolean isMainThread) {
        if (isMainThread && MODULE_LIST.size() == getInstance().mCheckCount) {
            XJKLog.e(TAG, "需要升级的任务都完成");
            SharedUtils.putLong("notifywatchupgrade_time", 0L);
            mNotifyWatchUpgradeTimeStamp = 0L;
        }
        mUpgradeViaPhone = false;
        MODULE_LIST.clear();
        XJKLog.i(TAG, "module.clear 3 resetUpdate:" + isMainThread);
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    /**
     * Lighter than resetUpdate: phone mode and the notify window are left as they are.
     */
    public void clear() {
        MODULE_LIST.clear();
        XJKLog.i(TAG, "module.clear 4 clear");
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    /**
     * Clears everything resetUpdate can, and clears the window whatever the module count.
     */
    public void forceResetUpdate() {
        SharedUtils.putLong("notifywatchupgrade_time", 0L);
        mUpgradeViaPhone = false;
        mNotifyWatchUpgradeTimeStamp = 0L;
        MODULE_LIST.clear();
        XJKLog.i(TAG, "module.clear 5 resetUpdate");
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    public int getUpgradeViaPhoneStatus() {
        return mAPPTaskStatus;
    }

    public static void setUpgradeViaPhoneStatus(int status) {
        mAPPTaskStatus = status;
    }

    /**
     * 如果手机升级，强制显示进度条
     */
    public static void showProgress() {
        XJKLog.d(TAG, "mUpgradeViaPhone:" + mUpgradeViaPhone + " checkHaveLastDownLoadData()" + checkHaveLastDownLoadData() + " " + MODULE_LIST.size());
        // Modules already marked in M_DOWN_LOAD_FILES are not started again, so repeated calls do
        // not duplicate downloads.
        if ((mUpgradeViaPhone || checkHaveLastDownLoadData()) && MODULE_LIST.size() > 0) {
            dealUpgradeFromPhone();
        }
    }

    /**
     * 通过手机升级的时候，添加文件进度计算
     */
    public static synchronized void dealUpgradeFromPhone() {
        if (MODULE_LIST.size() == 0) {
            XJKLog.i(TAG, "mModuleList里没有数据");
            return;
        }

        // fileIndex[0] counts files to fetch and fileIndex[1] counts files started; an array lets
        // the inner classes change them, and it is passed to LoadModel.
        final int[] fileIndex = new int[2];
        for (UpdateModule updateModule : MODULE_LIST) {
            // Only phase 1 or 2 with a non-empty URL qualifies, and qualifying modules are set to
            // 2. Example: [1 with URL, 3, 1 without URL] gives fileIndex[0] = 1.
            boolean needDownload = (updateModule.phase == MOUDLE_PHASE_MOBILE_CHECK_UPGRADE || updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD) && !TextUtils.isEmpty(updateModule.info.url);
            if (needDownload) {//有更新，并且有下载地址，去下载
                fileIndex[0]++;
                updateModule.phase = MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD;
            }
        }
        // When nothing qualifies, nothing is posted or stored.
        if (fileIndex[0] > 0) {
            EventBus.getDefault().post(new UpgradeProgressEntity(0, fileIndex[0]));
            XJKLog.i("进度问题", "position4 " + fileIndex[0] + " " + fileIndex[1]);

            XJKLog.i("进度问题", "保存下载任务 mModuleList:" + MODULE_LIST.size());
            // Stored before the downloads start, so a restart finds the queued modules through
            // checkHaveLastDownLoadData.
            SharedUtils.putString(LOAD_UPGRADE_MODULE_LIST, new Gson().toJson(MODULE_LIST));
            final List<String> markedModules = new ArrayList<>();
            // The stream iterates a copy, so changes to MODULE_LIST during downloads do not upset
            // iteration. The filter then checks membership by identity, because UpdateModule does
            // not override equals.
            Observable.fromIterable(new ArrayList<>(MODULE_LIST))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .filter(new Predicate<UpdateModule>() {
                        @Override
                        public boolean test(UpdateModule updateModule) throws Exception {
                            XJKLog.i("进度问题", "test filter " + MODULE_LIST.size() + " updateModule:" + updateModule.desc + " " + updateModule.phase + " " + updateModule.localPath);
                            // M_DOWN_LOAD_FILES, keyed by module (LoadModel renames localPath), stops a
                            // second call from starting the same module while it is running. An entry
                            // is removed when its result arrives, and this stream's entries are
                            // dropped when it fails. A module dropped from MODULE_LIST is skipped.
                            synchronized (M_DOWN_LOAD_FILES) {
                                if (M_DOWN_LOAD_FILES.get(updateModule.desc) == null && updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD
                                        && MODULE_LIST.contains(updateModule)) {
                                    M_DOWN_LOAD_FILES.put(updateModule.desc, "loading");
                                    markedModules.add(updateModule.desc);
                                    XJKLog.i("进度问题", "updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD");
                                    return true;
                                }
                            }
                            XJKLog.i("进度问题", "test filter false  updateModule:" + updateModule.desc + " " + M_DOWN_LOAD_FILES.get(updateModule.desc));
                            return false;
                        }
                    })
                    .flatMap(new Function<UpdateModule, ObservableSource<DownloadResult>>() {
                        @Override
                        public ObservableSource<DownloadResult> apply(UpdateModule updateModule) throws Exception {
                            XJKLog.i(TAG, "准备下载:" + updateModule.desc);
                            // The module is already at 2, so nothing is raised, but the checks in
                            // updatePhase still run.
                            WatchUpgradeManager.getInstance().updatePhase(updateModule.desc, MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD);
                            String savefileName = updateModule.localPath;
                            File downloadFile = new File(savefileName);
                            // A "finish_" copy in the same folder also counts; for example,
                            // /dl/a.apk is checked along with /dl/finish_a.apk.
                            File finishedFile = new File(downloadFile.getParent() + File.separator + "finish_" + downloadFile.getName());
                            //通知进度条
                            fileIndex[1]++;
                            XJKLog.i(TAG, "下载前校验MD5，" + finishedFile.getPath() + " " + SecurityUtils.md5(finishedFile) + " " + finishedFile.getPath() + " " + SecurityUtils.md5(downloadFile));
                            boolean plainMatches = downloadFile.exists() && updateModule.info.md5.equals(SecurityUtils.md5(downloadFile));
                            // A file whose MD5 equals info.md5 is reused instead of downloaded,
                            // and the plain name wins when both match; localPath points at the
                            // match and 100 percent is reported.
                            if (plainMatches || (finishedFile.exists() && updateModule.info.md5.equals(SecurityUtils.md5(finishedFile)))) {
                                //2、再检查本地文件有的话不用下载
                                String realSaveFileName = plainMatches ? downloadFile.getPath() : finishedFile.getPath();
                                updateModule.localPath = realSaveFileName;
                                XJKLog.i(TAG, "该文件已下载" + realSaveFileName);
                                DownloadResult result = new DownloadResult(updateModule, realSaveFileName, savefileName);
                                EventBus.getDefault().post(new UpgradeProgressEntity(1, fileIndex[0], fileIndex[1], 100));
                                XJKLog.i("进度问题", "position2 " + fileIndex[0] + " " + fileIndex[1] + " " + 100);
                                return Observable.just(result);
                            }
                            //3、下载
                            return LoadModel.downloadUpgrade(updateModule, savefileName, true, fileIndex);
                        }
                    })
                    .subscribe(new SampleObserver<DownloadResult>() {
                        @Override
                        public void onNext(DownloadResult result) {
                            // Results are applied only while phone mode is on or a list is stored;
                            // otherwise they are ignored.
                            if (WatchUpgradeManager.getInstance().upgradeViaPhone() || checkHaveLastDownLoadData()) {
                                if (StringUtils.isEmpty(result.savePath)) {//下载文件失败
                                    // Releasing the marker lets a later call retry this module.
                                    synchronized (M_DOWN_LOAD_FILES) { M_DOWN_LOAD_FILES.remove(result.updateModule.desc); }
                                    EventBus.getDefault().postSticky(new IsWaitWifiEvent());
                                    EventBus.getDefault().post(new UpgradeProgressEntity(2));
                                    XJKLog.i("进度问题", "position3 ");
                                } else {
                                    // Raising to 3 can trigger sendFile2Watch inside updatePhase
                                    // once every module is on the phone.
                                    WatchUpgradeManager.getInstance().updatePhase(result.updateModule.desc, MOUDLE_PHASE_MOBILE_DOWNLOADED);
                                    //完成就可以不用管这个文件了
                                    synchronized (M_DOWN_LOAD_FILES) { M_DOWN_LOAD_FILES.remove(result.updateModule.desc); }
                                    XJKLog.i(TAG, "获取到taskDesc " + result.savePath);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            e.printStackTrace();
                            XJKLog.i(TAG, "获取安装包出错：" + e.getMessage());
                            synchronized (M_DOWN_LOAD_FILES) {
                                for (String desc : markedModules) {
                                    M_DOWN_LOAD_FILES.remove(desc);
                                }
                            }
                        }
                    });
        } else {
            XJKLog.i("进度问题", "无需下载");
        }
    }

    /**
     * Markers for downloads in flight, keyed by desc; every access locks the map itself.
     */
    private static final HashMap<String, String> M_DOWN_LOAD_FILES = new HashMap<>();

    /**
     * bfRename holds the requested localPath. savePath is the file actually produced.
     */
    public static class DownloadResult {
        UpdateModule updateModule;
        /**
         * An empty savePath means a failed download in onNext.
         */
        String savePath;
        String bfRename;

        public DownloadResult(UpdateModule updateModule, String savePath, String bfRename) {
            this.updateModule = updateModule;
            this.savePath = savePath;
            this.bfRename = bfRename;
        }
    }

    /**
     * Carries the force flag and the modules to upgrade; posted sticky when the watch settings
     * screen is on top.
     */
    public static class WatchNeedUpdateNotice {

        public int forceUpdate;

        public List<UpdateModule> uploadList;

        /**
         * A null list leaves uploadList null; the module objects are shared with MODULE_LIST, only
         * the list is new.
         */
        public WatchNeedUpdateNotice(int needUpdateModule,  List<UpdateModule> needUpdateFiles) {
            this.forceUpdate = needUpdateModule;
            if (needUpdateFiles != null) {
                uploadList = new ArrayList<>(needUpdateFiles);
            }
        }
    }

    /**
     * When the list is stored, Gson writes every non-transient field, package-private ones
     * included, so all of these come back after a restart.
     */
    public static class UpdateModule {
        public String desc;
        /**
         * Holds a MOUDLE_* value; updatePhase only raises it, while setModuleForceUpdateOrNot sets
         * 1 directly.
         */
        public int phase;
        /**
         * Target path of the package; after an MD5 match it may point at the finish_ copy.
         */
        public String localPath;
        int forceUpgrade = 0;
        int priority;
        /**
         * Supplies url and md5, which dealUpgradeFromPhone reads for every queued module.
         */
        public SyncDataInfo info;
        /**
         * Version code sent with sensor packages on the hotspot path.
         */
        int code;

        public UpdateModule(int priority, String desc) {
            this.priority = priority;
            this.desc = desc;
            this.phase = MOUDLE_INIT;
        }
    }

    /**
     * Shared by all instances and created lazily by getSystemUpdateTaskManager under the instance
     * lock.
     */
    protected static SystemUpdateTaskManager mSystemUpdateTask;

    public synchronized SystemUpdateTaskManager getSystemUpdateTaskManager() {
        if (mSystemUpdateTask == null) {
            mSystemUpdateTask = new SystemUpdateTaskManager();
        }
        return mSystemUpdateTask;
    }

    /**
     * Holds one object per step, each built with a reference back to this manager, and records the
     * running one in currentStep, where null means none runs. The constructor registers with
     * EventBus, so each new manager receives link events.
     */
    public static class SystemUpdateTaskManager {
        IdleState idle;
        CheckSystemUpdateState step1;
        CheckDeviceUpdateState step2;
        DownloadUpdateFileState step3;
        SendFile2DeviceState step4;

        public boolean isOtaDialogShowing = false;

        Context mContext;

        DeviceSystemUpdateState currentStep;

        public SystemUpdateTaskManager() {
            EventBus.getDefault().register(this);
            idle = new IdleState(this);
            step1 = new CheckSystemUpdateState(this);
            step2 = new CheckDeviceUpdateState(this);
            step3 = new DownloadUpdateFileState(this);
            step4 = new SendFile2DeviceState(this);
        }


        /**
         * Only a negative state stops the steps; 301 and other non-negative values leave them
         * running.
         */
        @Subscribe
        public void receivedBtState(BTStateEvent event) {
            if (event.state != 301) {
                if (event.state < 0) {//连接断开以后清除任务，重连后不再继续任务
                    stop();
                }
            }
        }

        /**
         * currentStep is set before start(), so the step and anything it calls see it as current.
         */
        public void doNextStep(DeviceSystemUpdateState state) {
            currentStep = state;
            state.start();
        }

        /**
         * Declines while a step is current or while an OTA or sensor upgrade waits for the watch;
         * otherwise it starts at the idle step with this watch. The context is stored even when
         * the start is declined.
         */
        public synchronized void start(WatchInfoPacket watch, Context context) {
            mContext = context;
            if (currentStep != null) {
                XJKLog.i(TAG, "设备系统升级进行中");
            } else if (updatingOTA || updatingSensor) {
                XJKLog.i(TAG, "设备系统升级等待响应");
            } else {
                XJKLog.i(TAG, "启动设备系统升级");
                idle.setWatch(watch);
                doNextStep(idle);
            }
        }

        /**
         * Only forgets the current step, so start can run again; the step objects are not touched.
         */
        public void stop() {
            currentStep = null;
            XJKLog.i(TAG, "停止设备系统升级");
        }

        public IdleState getIdle() {
            return idle;
        }

        public CheckSystemUpdateState getStep1() {
            return step1;
        }

        public CheckDeviceUpdateState getStep2() {
            return step2;
        }

        public DownloadUpdateFileState getStep3() {
            return step3;
        }

        public SendFile2DeviceState getStep4() {
            return step4;
        }

        public DeviceSystemUpdateState getCurrentStep() {
            return currentStep;
        }
    }
}
