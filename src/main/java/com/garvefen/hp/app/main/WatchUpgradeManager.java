/*
 * Coordinates upgrades of a connected watch in two separate flows. In the app-module flow, the
 * static module list is filled by addToManage or addModuleList. Its modules move through phases
 * via updatePhase and setModuleForceUpdateOrNot, and once all are checked, SelectUpdatePath shows
 * a notice, sends the watch a notify packet, or downloads the files to the phone and pushes them
 * over Bluetooth or a WiFi hotspot. A notify timestamp, held in memory and in SharedUtils, limits
 * how often the watch is notified and arms an alarm at the end of a 24-hour window.
 * SystemUpdateTaskManager is a separate state machine that checks the server for a system package,
 * asks the user, downloads the package and hands it to BTUpdateActivity. Most hand-offs between
 * these parts are EventBus posts and subscriptions.
 */
package com.garvefen.hp.app.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.BTUpdateActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.app.set.watchset.WifiConnectionActivity;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.bt.packet.WatchAskPhoneUpgradePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchUpgradeSuccess;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.entity.BTUpdateEntity;
import com.garvefen.hp.entity.CheckWatchUpgrade;
import com.garvefen.hp.entity.SendFileResult;
import com.garvefen.hp.entity.SendOTAEnd;
import com.garvefen.hp.entity.UpgradeProgressEntity;
import com.garvefen.hp.entity.WifiUpdateEntity;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.IsWaitWifiEvent;
import com.garvefen.hp.event.WatchCheckComplect;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.OTAUpdateDialog;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchUpgradeManager {
    /**
     * Values of mAPPTaskStatus: TASK_DOING is set when setUpgradeViaPhoneAndStart begins a
     * phone-assisted upgrade, and resetUpdate, clear and forceResetUpdate put it back to
     * TASK_STATUS_NONE.
     */
    public static int TASK_DOING = 1;
    public static int TASK_STATUS_NONE = 0;
    /**
     * Module phases, in ascending order of progress: a module starts at MOUDLE_INIT, reaches 1
     * once checked, 2 when a download URL is confirmed and 3 when its file is on the phone. Phases
     * 4 and 5 are end states; because both are at least 3, isAllDownloadToPhone counts them as
     * done, and needUpdate treats them as needing nothing.
     */
    public static int MOUDLE_INIT = 0;
    public static int MOUDLE_PHASE_MOBILE_CHECK_UPGRADE = 1;
    public static int MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD = 2;
    public static int MOUDLE_PHASE_MOBILE_DOWNLOADED = 3;
    public static int MOUDLE_PHASE_NEED_NOT_UPDATE = 4;
    public static int MOUDLE_PHASE_SYNDATA_FAILED = 5;
    public static int MOUDLE_FAIL = -1;
    public static int mAPPTaskStatus = TASK_STATUS_NONE;
    private static String TAG = "WatchUpgradeManager";
    /**
     * Shared by the static and instance methods, kept in ascending priority order by addToManage.
     * It is cleared on Bluetooth loss, on reset, and whenever a fresh check starts, so any code
     * holding elements across those points sees them drop out of the list.
     */
    static List<UpdateModule> mModuleList = new ArrayList<>();
    /**
     * Milliseconds to wait for the watch's reply to NotifyWatchUpgradePacket before mHandler
     * considers resending it.
     */
    private static final int TIME_OUT = 30000;
    /**
     * These names are the desc keys that modules are matched by. The transfer methods use them to
     * pick the type code and target file name, and getForceUpdate reads the force flag of the
     * Module_Measure_Heartrate entry.
     */
    public static String Module_Launcher = "手表桌面APP";
    public static String Module_Measure_Heartrate = "手表测量APP";
    public static String Module_Sensor = "手表Sensor Hub";
    public static String Module_COM_Sensor = "手表Sensor Hub4.0";

    private static final int CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT = 0;
    /**
     * Three states: 0 means no notice is pending and notifyWatchUpgrade may send; -1 means a
     * packet was sent without starting a window; a positive value is the start of the 24-hour
     * window in epoch milliseconds, also persisted under "notifywatchupgrade_time".
     */
    private static Long mNotifyWatchUpgradeTimeStamp = 0L;
    /**
     * Static even though it is read and written through instance methods. While true, updatePhase
     * saves progress to preferences and starts downloads and transfer instead of choosing a path.
     */
    private static boolean mUpgradeViaPhone = false;
    private static SystemUpdateTaskManager mSystemUpdateTask;
    public static boolean clickUpdateByPhone = false;
    /**
     * Preference key holding the JSON module list while phone downloads are in progress. A
     * non-empty list here lets checkHaveLastDownLoadData report a resumable job. sendFile2Watch
     * empties it before transfer starts.
     */
    public static final String LOAD_UPGRADE_MODULE_LIST = "load_upgrade_module_list";
    public static final String OTA_UPLOADING = "ota_uploading";
    public static final String OTA_UPLOADING_DEVICE = "ota_uploading_device";
    /**
     * Transport selectors for startUpgradeWatch; onWatchUpgradeFail falls back from the first to
     * the second.
     */
    public static final int UPGRADE_BY_BLUE_TOOTH = 1;
    public static final int UPGRADE_BY_WIFI_HOTSPOT = 2;
    public static final int UPGRADE_NONE = -1;
    public static final int WATCH_SURPPORT_WIFI_HOTSPOT_CODE = 42;//手表支持的WIFI热点传输OTA的版本
    public static final int WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL = 47;//手表支持的WIFI保持和传完大文件自动切换
    OTAUpdateDialog OTAdialog;
    /**
     * Handles the notify timeout. Example: a packet is sent and no reply with otaUpdate 0 arrives
     * within 30000 ms. If the watch's heartRateApkVersion is at least 47, the in-memory stamp is
     * set to 0 and the packet is resent with the same force flag and resetWindow false, so no new
     * window or alarm is started. The persisted stamp is left untouched. A watch below 47, or no
     * current device, gets no resend.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT) {
                XJKLog.i("手表升级", "超时未收到通知手表升级的响应消息");
                WatchInfoPacket watch = BTController.getInstance().getCurrentDevice();
                if (watch == null) {
                    return;
                }
                if (watch.heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL) {
                    byte forceUpdate = (byte) msg.arg1;
                    mNotifyWatchUpgradeTimeStamp = 0L;
                    notifyWatchUpgrade(forceUpdate, false);
                }
            }
        }
    };
    /**
     * Local paths of downloads in flight, each mapped to "loading", guarded by synchronizing on
     * the map itself. When dealUpgradeFromPhone runs repeatedly, this map keeps a second download
     * of the same path from starting.
     */
    private static HashMap<String, String> mDownLoadFiles = new HashMap<>();
    /**
     * Compared against WATCH_SURPPORT_WIFI_HOTSPOT_CODE and
     * WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL to decide what transfer features the watch supports.
     */
    private int heartRateApkVersion;
    static WatchUpgradeManager mWatchUpgradeManager;
    /**
     * Expected module count. resetUpdate clears the notify window only when the module list has
     * exactly this many entries.
     */
    int mCheckCount = 0;
    private java.util.concurrent.locks.Lock lock = new ReentrantLock();
    /**
     * 86400000 ms, which is 24 hours: the length of the notify window and the delay of the alarm
     * set in startCheckWindow.
     */
    private Long TIME_WINDOW = Long.valueOf(86400000);

    private WatchUpgradeManager() {

    }

    /**
     * Reloads the persisted stamp so a window survives app restarts. It returns false when the
     * Bluetooth state is below 301 or no stamp was saved. Example: the stamp was saved at time T
     * and this runs at T plus 25 hours, so the elapsed 90000000 ms is at least TIME_WINDOW, a
     * forced phone-assisted check starts, and true is returned. At T plus 2 hours it returns false
     * and the positive stamp keeps notifyWatchUpgrade from sending.
     */
    public boolean checkOnStart() {
        mNotifyWatchUpgradeTimeStamp = SharedUtils.getLong("notifywatchupgrade_time", 0L);
        Long cur = System.currentTimeMillis();
        int btState = BTController.getInstance().getBtState();
        if (btState < 301 || mNotifyWatchUpgradeTimeStamp == 0L) {
            return false;
        }
        if (cur - mNotifyWatchUpgradeTimeStamp >= TIME_WINDOW) {
            XJKLog.i("手表升级", "通知手表升级后，超过时间窗口");
            setUpgradeViaPhoneAndStart(true, true, null);
            return true;
        }
        return false;
    }

    /**
     * Registers the singleton so receivedBTState and receiveNotifyWatchResponse get events. The
     * guard matters because EventBus throws when the same subscriber is registered twice.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * The instance is created on first call and reused afterwards.
     */
    public static WatchUpgradeManager getInstance() {
        if (mWatchUpgradeManager == null) {
            mWatchUpgradeManager = new WatchUpgradeManager();
        }
        return mWatchUpgradeManager;
    }

    /**
     * Removes the first module whose desc matches. The break also keeps the loop from advancing
     * the list iterator after a removal, which would throw ConcurrentModificationException.
     */
    public synchronized void remove(String desc) {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.desc.equals(desc)) {
                mModuleList.remove(updateModule);
                break;
            }
        }
    }


    public void setCheckCount(int mCheckCount) {
        this.mCheckCount = mCheckCount;
    }

    /**
     * Assigns phase 1 directly, even if the module was further along, unlike updatePhase, which
     * only raises phases. A desc with no match changes nothing, but the all-checked test below
     * still runs.
     */
    public void setModuleForceUpdateOrNot(String desc, int forceUpgrade) {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.desc.equals(desc)) {
                updateModule.phase = MOUDLE_PHASE_MOBILE_CHECK_UPGRADE;
                updateModule.forceUpgrade = forceUpgrade;
                break;
            }
        }
        if (!mUpgradeViaPhone && isCheckedAllUpgrade()) {                         //未设置手机/手表升级状态时第一次检测
            XJKLog.i("手表升级", "未设置手机/手表升级状态时第一次检测");
            SelectUpdatePath();
        }
    }

    /**
     * Runs once every module is checked. If any module needs work, the new-version flag is raised
     * and the list is logged. The top activity then decides the route: in WatchSetActivity a
     * notice is posted for the user; when the watch reports configured WiFi it is notified
     * directly; otherwise the phone-assisted download begins. If nothing needs work, the flow ends
     * as a success.
     */
    private void SelectUpdatePath() {
        XJKLog.i("手表升级", "所有模块升级检测完成");
        if (needUpdate()) {
            SharedUtils.putBoolean("watch_has_new_version", true);
            EventBus.getDefault().post(new WatchNewVersion(true));
            XJKLog.i("手表升级", "有模块需要升级");
            for (UpdateModule updateModule : mModuleList) {
                // updateModule.info may not be set for every module, so each log line is guarded
                // and a failure only skips that line.
                try {
                    XJKLog.i("手表升级", updateModule.desc +
                            "，是否强制升级：" + updateModule.forceUpgrade
                            + ", 下载地址：" + updateModule.info.toString()
                            + ",升级状态：" + updateModule.phase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int forceUpdate = getForceUpdate();
            WatchInfoPacket watch = BTController.getInstance().getCurrentDevice();
            // Only a current device whose id contains "JKW" or "JK3" goes further. For any other
            // watch the flag and event above are still posted, but no upgrade starts and the list
            // is kept.
            if (watch != null && (watch.id.contains("JKW") || watch.id.contains("JK3"))) {
                Activity topActivity = ActivityController.getInstance().currentActivity();
                if (topActivity != null) {
                    if (topActivity instanceof WatchSetActivity) {
                        XJKLog.i("手表升级", "手动点击，弹提示框提示用户");
                        // WatchNeedUpdateNotice copies the list, so clearing right after posting
                        // leaves the notice's uploadList intact. The sticky post lets a later
                        // subscriber receive it; that list is what setUpgradeViaPhoneAndStart
                        // later reuses.
                        EventBus.getDefault().postSticky(new WatchNeedUpdateNotice(forceUpdate, mModuleList));
                        mModuleList.clear();
                    } else if ("1".equals(watch.hasConfigWifi)) {
                        XJKLog.i("手表升级", "手表配置过WIFI，直接通知手表升级");
                        notifyWatchUpgrade(forceUpdate, true);
                        mModuleList.clear();
                    } else {
                        XJKLog.i("手表升级", "手表未配置WIFI，手机辅助升级");
                        // The list is not cleared on this route, because dealUpgradeFromPhone
                        // downloads from it and updatePhase keeps advancing it.
                        mUpgradeViaPhone = true;
                        dealUpgradeFromPhone();
                    }
                } else {
                    XJKLog.i("手表升级", "topActivity != null");
                }
            }
        } else {
            XJKLog.i("手表升级", "模块无需升级");
            SharedUtils.putBoolean("watch_has_new_version", false);
            // Passes result true, so resetUpdate clears the notify window if the list size equals
            // mCheckCount. The list is still full at this point, so the comparison counts every
            // checked module.
            onWatchUpdateSuccess(true);
        }
    }

    /**
     * A module below phase 1 has not reported its check yet. An empty list counts as fully
     * checked.
     */
    private boolean isCheckedAllUpgrade() {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.phase < MOUDLE_PHASE_MOBILE_CHECK_UPGRADE) {
                XJKLog.i(TAG, "检查未完成:" + updateModule.desc + " " + updateModule.phase);
                return false;
            }
        }
        return true;
    }


    /**
     * True when any module sits at a phase other than 4 or 5. An empty list returns false.
     */
    private static boolean needUpdate() {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.phase != MOUDLE_PHASE_NEED_NOT_UPDATE && updateModule.phase != MOUDLE_PHASE_SYNDATA_FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The force flag of the measuring app module decides the flag for the whole notice; other
     * modules' flags are ignored.
     */
    private static int getForceUpdate() {
        for (UpdateModule updateModule : mModuleList) {
            if (Module_Measure_Heartrate.equals(updateModule.desc)) {
                return updateModule.forceUpgrade;
            }
        }
        //如果找不到测量APP模块，不强制升级
        return 0;
    }

    public void setHeartRateApkVersion(int heartRateApkVersion) {
        this.heartRateApkVersion = heartRateApkVersion;
    }

    /**
     * Replaces the whole list rather than merging, and does not sort. A null argument is tolerated
     * by the log but makes addAll throw NullPointerException.
     */
    public static void addModuleList(ArrayList<UpdateModule> arrayList) {
        mModuleList.clear();
        XJKLog.i("手表升级", "module.clear 7 addModuleList:" + (arrayList != null ? arrayList.size() : 0));
        mModuleList.addAll(arrayList);
    }

    /**
     * A negative Bluetooth state drops all module progress, so a reconnect must re-register and
     * re-check the modules.
     */
    @Subscribe
    public void receivedBTState(BTStateEvent event) {
        if (event.state < 0) {
            mModuleList.clear();
            XJKLog.i("手表升级", "module.clear 8 receivedBTState");
        }
    }

    /**
     * Rejects a desc that is already managed and returns false. Otherwise it inserts the module at
     * phase 0 and re-sorts by priority.
     */
    public synchronized boolean addToManage(int priority, String desc) {
        for (UpdateModule updateModule : mModuleList) {
            if (StringUtils.equals(updateModule.desc, desc))
                return false;
        }
        mModuleList.add(new UpdateModule(priority, desc));
        sort(mModuleList);
        return true;
    }


    /**
     * Parses the saved JSON on every call. The empty string written by sendFile2Watch, or a saved
     * empty array, both yield false.
     */
    private static boolean checkHaveLastDownLoadData() {
        String json = SharedUtils.getString(LOAD_UPGRADE_MODULE_LIST);
        if (!TextUtils.isEmpty(json)) {
            Type listType = new TypeToken<ArrayList<UpdateModule>>() {
            }.getType();
            ArrayList<UpdateModule> mModuleList1 = new Gson().fromJson(json, listType);
            if (mModuleList1 != null && mModuleList1.size() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Phases only move forward. Example: a module at phase 3 ignores updatePhase(desc, 2) but
     * accepts 4. The follow-up checks below still run even when nothing changed. Any exception is
     * logged and swallowed, so callers never see it. The method locks the singleton instance, not
     * the class.
     */
    public synchronized void updatePhase(String desc, int Phase) {
        try {
            XJKLog.d(TAG, "updatePhase taskDesc = " + desc + " phase = " + Phase + " mUpgradeViaPhone=" + mUpgradeViaPhone);
            for (UpdateModule updateModule : mModuleList) {
                if (updateModule.desc.equals(desc) && updateModule.phase < Phase) {
                    updateModule.phase = Phase;
                    // The list is saved after each change so an interrupted phone-assisted
                    // download can be resumed through checkHaveLastDownLoadData.
                    if (mUpgradeViaPhone) {
                        XJKLog.i("进度问题", "保存升级的任务");
                        SharedUtils.putString(LOAD_UPGRADE_MODULE_LIST, new Gson().toJson(mModuleList));
                    }
                    break;
                }
            }

            if (!mUpgradeViaPhone) {
                if (isCheckedAllUpgrade()) {                         //未设置手机/手表升级状态时第一次检测
                    SelectUpdatePath();
                }
            } else {
                // When a saved job exists, choosing the path again would repeat work that is
                // already underway, so selection runs only without saved data.
                if (!checkHaveLastDownLoadData() && isCheckedAllUpgrade()) {
                    SelectUpdatePath();
                }
                // This re-enters dealUpgradeFromPhone after each change. Paths already marked in
                // mDownLoadFiles and modules past phase 2 are skipped there, so no duplicate
                // downloads start.
                if (isCheckedAllUpgrade()) {
                    XJKLog.d(TAG, "全部检查完毕");
                    showProgress();
                }
                // Transfer begins once this update reaches phase 3 or more and every module is at
                // least 3. Modules at 4 or 5 count as done.
                if (Phase >= MOUDLE_PHASE_MOBILE_DOWNLOADED) {
                    if (isAllDownloadToPhone()) {
                        sendFile2Watch();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.d(TAG, "升级发生错误:" + e.toString() + "------" + mModuleList);
        } finally {
            XJKLog.d(TAG, "修改状态执行完毕，释放锁");
        }
    }

    /**
     * Clears the saved list first, so a later restart does not resume downloads that are already
     * finished. Progress code 2 is then posted.
     */
    private void sendFile2Watch() {
        XJKLog.d(TAG, "开始发送文件到手表");
        SharedUtils.putString(LOAD_UPGRADE_MODULE_LIST, "");
        startUpgradeWatch(UPGRADE_BY_BLUE_TOOTH);
        EventBus.getDefault().post(new UpgradeProgressEntity(2));
        for (UpdateModule module:mModuleList) {
            XJKLog.i("手表升级", module.desc +
                    "，是否强制升级：" + module.forceUpgrade
                    + ", 本地文件：" + module.localPath
                    + ",升级状态：" + module.phase);
        }
    }

    public void updateLocalPath(String desc, String localPath) {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.desc.equals(desc)) {
                updateModule.localPath = localPath;
                break;
            }
        }
    }

    public void updateDownloadInfo(String desc, SyncDataInfo info) {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.desc.equals(desc)) {
                updateModule.info = info;
                break;
            }
        }
    }

    public void updateNewCode(String desc, int code) {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.desc.equals(desc)) {
                updateModule.code = code;
                break;
            }
        }
    }
    /**
     * Any type other than UPGRADE_BY_BLUE_TOOTH is treated as the WiFi hotspot route. A watch
     * below version 42 only gets a log entry, and no completion or failure is reported.
     */
    public void startUpgradeWatch(int type) {
        if (type == UPGRADE_BY_BLUE_TOOTH) {
            XJKLog.i("手表升级", "选取蓝牙方式升级");
            startUpgradeWatchByBluetooth();
        } else {//WIFI热点方式升级
            if (watchSurpportUpdateByWifiHotspot()) {
                XJKLog.i("手表升级", "选取WIFI热点方式升级");
                startUpgradeWatchByWifiHotspot();
            } else {
                XJKLog.i("手表升级", "手表不支持WIFI热点升级");
            }
        }
    }

    /**
     * Builds one BTUpdateEntity per module still needing work. Type 1 is the sensor hub, 4 the 4.0
     * sensor hub, and 2 every other module, so both watch apps share type 2.
     */
    private void startUpgradeWatchByBluetooth() {
        List<BTUpdateEntity> btUpdateEntities = new ArrayList<>();
        for (UpdateModule updateModule: mModuleList) {
            if (updateModule.phase != MOUDLE_PHASE_NEED_NOT_UPDATE
                    && updateModule.phase != MOUDLE_PHASE_SYNDATA_FAILED) {
                int type;
                if (Module_Sensor.equals(updateModule.desc)) {
                    type = 1;
                } else {
                    if (Module_COM_Sensor.equals(updateModule.desc)) {
                        type = 4;
                    } else {
                        type = 2;
                    }
                }
                btUpdateEntities.add(new BTUpdateEntity(updateModule.localPath, type));
            }
        }
        if (btUpdateEntities.size() > 0) {
            BTUpdateEntity.BTUpdateEntityList btUpdateEntityList
                    = new BTUpdateEntity.BTUpdateEntityList(btUpdateEntities);
            EventBus.getDefault().post(btUpdateEntityList);
        } else {
            // With nothing to send, the flow still ends. checkFailed is true when any module ended
            // in phase 5, the sync-failure state.
            if(isCheckUpdateSuccess()){
                onWatchUpdateSuccess(true, false);
            }else{
                onWatchUpdateSuccess(true, true);
            }
        }
    }

    /**
     * A null or empty list counts as success. Only phase 5 makes it fail.
     */
    public boolean isCheckUpdateSuccess(){
        if(mModuleList!=null&&mModuleList.size()>0) {
            for(int i=0;i<mModuleList.size();i++){
                if(mModuleList.get(i).phase==MOUDLE_PHASE_SYNDATA_FAILED){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Unlike the Bluetooth route, each app here gets its own file name and type: launcher 2,
     * measure 1, sensor hub 0 and 4.0 sensor hub 4. Both sensor entries carry the module's code.
     * An empty list posts nothing and reports no completion.
     */
    private void startUpgradeWatchByWifiHotspot() {
        if (mModuleList.size() > 0) {
            List<WifiUpdateEntity> wifiUpdateInfo = new ArrayList<>();
            for (UpdateModule updateModule : mModuleList) {
                if (updateModule.phase != MOUDLE_PHASE_NEED_NOT_UPDATE
                        && updateModule.phase != MOUDLE_PHASE_SYNDATA_FAILED) {
                    WifiUpdateEntity wifiUpdateEntity = null;
                    // These checks are independent ifs on distinct names, so at most one matches a
                    // given module. A desc matching none yields null and is skipped.
                    if (Module_Launcher.equals(updateModule.desc)) {//手表桌面Apk文件
                        wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath),
                                "launcher.apk", 2, 0);
                    }
                    if (Module_Measure_Heartrate.equals(updateModule.desc)) {//手表测量Apk文件
                        wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath),
                                "measure.apk", 1, 0);
                    }
                    if (Module_Sensor.equals(updateModule.desc)) {//手表Sensor pck文件
                        wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath),
                                "sensor.pck", 0, updateModule.code);
                    }
                    if (Module_COM_Sensor.equals(updateModule.desc)) {//手表SensorHub4.0 pck文件
                        wifiUpdateEntity = getWifiUpdateEntity(new File(updateModule.localPath),
                                "sensor.pck", 4, updateModule.code);
                    }
                    if (wifiUpdateEntity != null) {
                        wifiUpdateInfo.add(wifiUpdateEntity);
                    }
                }
            }
            if (wifiUpdateInfo.size() > 0) {
                WifiUpdateEntity.WifiUpdateEntityList wifiUpdateEntityList
                        = new WifiUpdateEntity.WifiUpdateEntityList(wifiUpdateInfo);
                EventBus.getDefault().post(wifiUpdateEntityList);
            } else {
                if(isCheckUpdateSuccess()){
                    onWatchUpdateSuccess(true, false);
                }else{
                    onWatchUpdateSuccess(true, true);
                }
            }
        }
    }

    /**
     * The MD5 is computed from the file on disk at call time, so it reflects whatever is at
     * localPath when transfer starts.
     */
    private WifiUpdateEntity getWifiUpdateEntity(File file, String fileName, int type, int code) {
        String md5 = SecurityUtils.md5(file);
        return new WifiUpdateEntity(file, fileName, md5, type, code);
    }

    /**
     * Posts a single WiFi entity instead of the list form used by startUpgradeWatchByWifiHotspot.
     */
    private void wifiUpdate(File file, String fileName, int type, int code) {
        WifiUpdateEntity wifiUpdateEntity = new WifiUpdateEntity(file, fileName, SecurityUtils.md5(file), type, code);
        EventBus.getDefault().post(wifiUpdateEntity);
    }

    private void btUpdate(String localPath, int type) {
        EventBus.getDefault().post(new BTUpdateEntity(localPath, type));
    }

    /**
     * Phases 4 and 5 pass this test because both are at least 3. An empty list returns true.
     */
    private boolean isAllDownloadToPhone() {
        for (UpdateModule updateModule : mModuleList) {
            if (updateModule.phase < MOUDLE_PHASE_MOBILE_DOWNLOADED) {
                XJKLog.i(TAG, "isAllDownloadToPhone 下载未完成:" + updateModule.desc + " " + updateModule.phase);
                return false;
            }
        }
        return true;
    }


    /**
     * Serialized with Gson into LOAD_UPGRADE_MODULE_LIST. localPath is the download target, and
     * dealUpgradeFromPhone may replace it with the path of a matching file already on disk. info
     * supplies the url and md5 used for download and verification.
     */
    public class UpdateModule {
        int priority;
        public String desc;
        int phase;
        int forceUpgrade = 0;
        public SyncDataInfo info;
        int code;

        public String localPath;

        public UpdateModule(int priority, String desc) {
            this.priority = priority;
            this.desc = desc;
            phase = MOUDLE_INIT;
        }
    }


    /**
     * Ascending priority; Collections.sort is stable, so modules with equal priority keep their
     * insertion order.
     */
    private void sort(List list) {
        Collections.sort(list, new Comparator<UpdateModule>() {
            public int compare(UpdateModule arg0, UpdateModule arg1) {
                if (arg0.priority > arg1.priority) return 1;
                if (arg0.priority < arg1.priority) return -1;
                return 0;
            }
        });
    }

    /**
     * Relies on heartRateApkVersion having been set through setHeartRateApkVersion; the field
     * defaults to 0, which reports no support.
     */
    boolean watchSurpportUpdateByWifiHotspot() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_HOTSPOT_CODE;
    }

    @Deprecated
    boolean surpportWifiPackage() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL;
    }

    // 手表是否支持WIFI保持和传完大文件
    public boolean keepWifiOnFileEnd() {
        return heartRateApkVersion >= WATCH_SURPPORT_WIFI_KEEP_UNTILL_SENDALL;
    }

    /**
     * Synchronized on the class. Only a stamp of 0 allows sending; -1 or a positive window start
     * suppresses it. After sending, a timeout message carrying the force flag in arg1 is queued
     * for mHandler.
     */
    public static synchronized void notifyWatchUpgrade(int forceupdate, boolean resetWindow) {
        if (mNotifyWatchUpgradeTimeStamp == 0) {
            XJKLog.i("手表升级", "发送手表升级消息");
            BTController.getInstance().send(new NotifyWatchUpgradePacket((byte) forceupdate));
            // Marks the packet as awaiting a reply so concurrent or repeated calls do not send
            // again.
            mNotifyWatchUpgradeTimeStamp = -1L;
            // startCheckWindow replaces the -1 with the current time and persists it. This turns
            // the suppression into the 24-hour window that checkOnStart later measures.
            if (resetWindow) {
                getInstance().startCheckWindow();
            }
            //start time out
            Message message = Message.obtain();
            message.what = CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT;
            message.arg1 = forceupdate;
            mHandler.sendMessageDelayed(message, TIME_OUT);
        } else if (mNotifyWatchUpgradeTimeStamp == -1) {
            XJKLog.i("手表升级", "升级发送过消息，本次不发送");
        } else {
            XJKLog.i("手表升级", "窗口期内，本次不发送");
        }
    }

    /**
     * Only a reply with otaUpdate 0 cancels the pending timeout. Any other value leaves the resend
     * in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveNotifyWatchResponse(NotifyWatchUpgradePacket notifyWatchUpgradePacket) {
        if (notifyWatchUpgradePacket.otaUpdate == 0) {
            XJKLog.i("手表升级", "收到通知手表升级的响应消息");
            mHandler.removeMessages(CHECK_NOTIFY_WATCH_UPGRADE_TIME_OUT);
        }
    }

    /**
     * The stamp is saved before the alarm is armed, so checkOnStart can still find an expired
     * window after a restart even if the alarm is lost.
     */
    private void startCheckWindow() {
        mNotifyWatchUpgradeTimeStamp = System.currentTimeMillis();
        SharedUtils.putLong("notifywatchupgrade_time", mNotifyWatchUpgradeTimeStamp);

        setOnceAlarm(XJKApplication.getInstance().getApplicationContext(), mNotifyWatchUpgradeTimeStamp + TIME_WINDOW);

    }

    /**
     * Every call builds the same action, receiver class and request code -1 with
     * FLAG_UPDATE_CURRENT, so AlarmManager replaces any earlier alarm for this intent instead of
     * adding another. The alarm may fire up to 15 ms after time, waking the device under
     * RTC_WAKEUP.
     */
    public static void setOnceAlarm(Context context, long time) {
        XJKLog.i("手表升级", "设置时间窗口闹钟：" + time);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int id = -1;
        Intent intent = new Intent("upgrade_window");
        intent.setClass(context, AlarmBroadCastReceiver.class);
        intent.putExtra("id", id);
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setWindow(AlarmManager.RTC_WAKEUP, time, 15, sender);
    }

    public boolean upgradeViaPhone() {
        return mUpgradeViaPhone;
    }

    /**
     * Writes the static flag through an instance method, so it affects every caller.
     */
    public void setUpgradeViaPhone(boolean upgradeViaPhone) {
        this.mUpgradeViaPhone = upgradeViaPhone;
    }

    /**
     * Asking for the phone route while already on it does nothing. With forceCheck, no notice, or
     * an empty notice list, the modules are cleared and CheckWatchUpgrade asks for a fresh check.
     * Otherwise the notice's modules are reused and downloading starts at once. Passing false only
     * lowers the flag: the list and status are left as they were.
     */
    public static void setUpgradeViaPhoneAndStart(boolean upgradeViaPhone, boolean forceCheck, WatchNeedUpdateNotice notice) {
        if (mUpgradeViaPhone && upgradeViaPhone) {
            XJKLog.i("手表升级", "设置通过手机升级，当前已经为通过手机升级");
            return;
        }
        mUpgradeViaPhone = upgradeViaPhone;
        if (mUpgradeViaPhone) {
            List<UpdateModule> list = null;
            if (notice != null) {
                list = notice.uploadList;
            }
            if (forceCheck || notice == null || list == null || list.size() == 0) {
                mModuleList.clear();
                XJKLog.i("手表升级", "module.clear 1");
                EventBus.getDefault().post(new CheckWatchUpgrade());
                mAPPTaskStatus = TASK_DOING;
            } else {
                mModuleList.clear();
                XJKLog.i("手表升级", "module.clear 2,add:" + (list != null ? list.size() : 0));
                mModuleList.addAll(list);
                dealUpgradeFromPhone();
                mAPPTaskStatus = TASK_DOING;
            }
        }
    }

    /**
     * A Bluetooth failure retries over the WiFi hotspot. A hotspot failure resets the state
     * without clearing the notify window, then posts CheckWatchUpgrade to start the checks again.
     */
    public void onWatchUpgradeFail(int upgradeMthod) {
        XJKLog.e("手表升级", "通过手机升级失败，类型" + upgradeMthod);
        if (upgradeMthod == UPGRADE_BY_BLUE_TOOTH) {
            startUpgradeWatch(UPGRADE_BY_WIFI_HOTSPOT);
        } else {
            XJKLog.e("手表升级", "手表升级失败");
            resetUpdate(false);
            EventBus.getDefault().post(new CheckWatchUpgrade());
        }

    }

    /**
     * Passes false to resetUpdate, so the notify window stays in place.
     */
    public void onWatchUpdateSuccess() {
        XJKLog.e(TAG, "手表APP升级完成");
        resetUpdate(false);
        EventBus.getDefault().post(new WatchUpgradeSuccess());
    }

    /**
     * With result true, the notify window is also cleared, provided the list still holds
     * mCheckCount modules.
     */
    public void onWatchUpdateSuccess(boolean result) {
        XJKLog.e(TAG, "手表APP升级完成:" + result);
        resetUpdate(result);
        EventBus.getDefault().post(new WatchUpgradeSuccess(result));
    }

    /**
     * checkFailed is passed through in the event so listeners can tell a sync failure apart from a
     * real up-to-date result.
     */
    public void onWatchUpdateSuccess(boolean result,boolean checkFailed) {
        XJKLog.e(TAG, "手表APP升级完成:" + result+" "+checkFailed);
        resetUpdate(result);
        EventBus.getDefault().post(new WatchUpgradeSuccess(result,checkFailed));
    }

    //如果需要升级的任务都完成，才清空mNotifyWatchUpgradeTimeStamp
    public void resetUpdate(boolean result) {
        if (result && mModuleList != null && mModuleList.size() == getInstance().mCheckCount) {
            XJKLog.e(TAG, "需要升级的任务都完成");
            SharedUtils.putLong("notifywatchupgrade_time", 0L);
            mNotifyWatchUpgradeTimeStamp = 0L;
        }
        mUpgradeViaPhone = false;
        mModuleList.clear();
        XJKLog.i("手表升级", "module.clear 3 resetUpdate:" + result);
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    /**
     * Leaves the phone flag and the notify stamp untouched, unlike resetUpdate and
     * forceResetUpdate.
     */
    public void clear() {
        mModuleList.clear();
        XJKLog.i("手表升级", "module.clear 4 clear");
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    /**
     * Clears the window no matter what result or module count applies.
     */
    public void forceResetUpdate() {
        SharedUtils.putLong("notifywatchupgrade_time", 0L);
        mUpgradeViaPhone = false;
        mNotifyWatchUpgradeTimeStamp = 0L;
        mModuleList.clear();
        XJKLog.i("手表升级", "module.clear 5 resetUpdate");
        mAPPTaskStatus = TASK_STATUS_NONE;
    }

    public int getUpgradeViaPhoneStatus() {
        return mAPPTaskStatus;
    }

    public static void setUpgradeViaPhoneStatus(int APPTaskStatus) {
        mAPPTaskStatus = APPTaskStatus;
    }

    /**
     * Proceeds when the phone route is active or a saved download job exists, and the list is not
     * empty. The second condition lets a job resume after the flag was lost.
     */
    public static void showProgress() {
        XJKLog.d(TAG, "mUpgradeViaPhone:" + mUpgradeViaPhone + " checkHaveLastDownLoadData()"
                + checkHaveLastDownLoadData() + " " + (mModuleList != null ? mModuleList.size() : 0));
        if ((mUpgradeViaPhone || checkHaveLastDownLoadData()) && mModuleList != null && mModuleList.size() > 0) {
            dealUpgradeFromPhone();
        }
    }


    /**
     * Synchronized on the class, not on the instance that updatePhase locks. Downloads run on the
     * IO scheduler. Each finished file comes back through updatePhase with phase 3, which triggers
     * sendFile2Watch once all modules are done.
     */
    public static synchronized void dealUpgradeFromPhone() {
        if (mModuleList == null || mModuleList.size() == 0) {
            XJKLog.i(TAG, "mModuleList里没有数据");
            return;
        }
        // Index 0 counts modules to download and index 1 counts downloads started. An array is
        // used so the anonymous callbacks and LoadModel.downloadUpgrade can change the counters
        // from a final local.
        final int[] upgradeState = new int[2];
        for (UpdateModule updateModule : mModuleList) {
            // Modules at phase 1 or 2 with a download URL are promoted to 2. A module without a
            // URL keeps its phase and is skipped by the filter below.
            if (updateModule.phase == MOUDLE_PHASE_MOBILE_CHECK_UPGRADE ||
                    updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD) {
                if (!TextUtils.isEmpty(updateModule.info.url)) {
                    upgradeState[0]++;
                    updateModule.phase = MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD;
                }
            }
        }

        // Progress code 0 with the total tells listeners how many files to expect.
        if (upgradeState[0] > 0) {
            EventBus.getDefault().post(new UpgradeProgressEntity(0,
                    upgradeState[0]));
            XJKLog.i("进度问题", "position4 " + upgradeState[0] + " " + upgradeState[1]);
            XJKLog.i("进度问题", "保存下载任务 mModuleList:" + (mModuleList != null ? mModuleList.size() : 0));
            // The list is saved before downloading, so checkHaveLastDownLoadData reports a
            // resumable job if the app stops mid-download.
            String json = new Gson().toJson(mModuleList);
            SharedUtils.putString(LOAD_UPGRADE_MODULE_LIST, json);
            // Records the paths this call marked, so onError can unmark exactly those and leave
            // marks from other calls alone.
            final List<String> markedPaths = new ArrayList<>();

            // Iterates over a copy, so clears and replacements of mModuleList during the download
            // do not disturb the stream. The copied elements are still shared with the list.
            Observable.fromIterable(new ArrayList<>(mModuleList)) //subscribeOn()指定的是上游发送事件的线程
                    .subscribeOn(Schedulers.io())        // 指定IO线程
                    .observeOn(Schedulers.io())          //指定的是下游处理事件的线程
                    .filter(new Predicate<UpdateModule>() {
                        @Override
                        public boolean test(UpdateModule updateModule) throws Exception {
                            XJKLog.i("进度问题", "test filter " + (mModuleList != null ? mModuleList.size() : 0) + " updateModule:" + updateModule.desc + " " + updateModule.phase + " " + updateModule.localPath);
                            //通过判断该模块是否是"待下载状态"，过滤下载任务
                            synchronized (mDownLoadFiles) {
                                if (updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD
                                        && mDownLoadFiles.get(updateModule.localPath) == null) {
                                    mDownLoadFiles.put(updateModule.localPath, "loading");
                                    markedPaths.add(updateModule.localPath);
                                    XJKLog.i("进度问题", "updateModule.phase == MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD");
                                    return true;
                                }
                            }
                            XJKLog.i("进度问题", "test filter false  updateModule:" + updateModule.desc + " "
                                    + mDownLoadFiles.get(updateModule.localPath));
                            return false;
                        }
                    })
                    .flatMap(new Function<UpdateModule, ObservableSource<DownloadResult>>() {

                        // updatePhase is called with phase 2 only to rerun its follow-up checks,
                        // since the module is already at 2. upgradeState[1] counts this download
                        // as started.
                        public ObservableSource<DownloadResult> apply(final UpdateModule updateModule) {
                            XJKLog.i(TAG, "准备下载:" + updateModule.desc);
                            WatchUpgradeManager.getInstance().updatePhase(updateModule.desc, MOUDLE_PHASE_MOBILE_NEED_DOWNLOAD);
                            final String savePath = updateModule.localPath;
                            File file = new File(savePath);
                            // A copy named with a "finish_" prefix in the same directory is also
                            // accepted as already downloaded.
                            final File finishedFile = new File(file.getParent() + File.separator + "finish_" + file.getName());
                            upgradeState[1]++;
                            XJKLog.i(TAG, "下载前校验MD5，" + finishedFile.getPath() + " " + SecurityUtils.md5(finishedFile) + " " + finishedFile.getPath() + " " + SecurityUtils.md5(file));
                            // When either candidate file exists with the server MD5, no download
                            // is made. The module's localPath is repointed to that file, progress
                            // 100 is posted, and a result is emitted at once. Example: if
                            // target.bin is missing but finish_target.bin matches, localPath
                            // becomes the finish_ path.
                            if (file.exists() && updateModule.info.md5.equals(SecurityUtils.md5(file))
                                    || finishedFile.exists() && updateModule.info.md5.equals(SecurityUtils.md5(finishedFile))) {
                                String path;
                                if (file.exists() && updateModule.info.md5.equals(SecurityUtils.md5(file))) {
                                    path = file.getPath();
                                } else {
                                    path = finishedFile.getPath();
                                }
                                updateModule.localPath = path;
                                XJKLog.i(TAG, "该文件已下载" + path);
                                final DownloadResult tResult = new DownloadResult(updateModule, path, savePath);
                                EventBus.getDefault().post(new UpgradeProgressEntity(1,
                                        upgradeState[0], upgradeState[1], 100));
                                XJKLog.i("进度问题", "position2 " + upgradeState[0] + " " + upgradeState[1] + " " + 100);
                                synchronized (mDownLoadFiles) { mDownLoadFiles.remove(savePath); }
                                return Observable.just(tResult);
                            }
                            // upgradeState goes to the loader so it can update the counters while
                            // downloading.
                            return com.garvefen.hp.model.LoadModel.downloadUpgrade(updateModule, savePath, true, upgradeState);
                        }
                    }).subscribe(new SampleObserver<DownloadResult>() {

                @Override
                public void onNext(DownloadResult result) {
                    if (WatchUpgradeManager.getInstance().upgradeViaPhone()
                            || checkHaveLastDownLoadData()) {
                        // An empty savePath from the loader stops this module: its mark is
                        // removed, a sticky IsWaitWifiEvent is posted, and progress code 2 is
                        // sent. The module stays at phase 2 and is retried on a later run.
                        if (StringUtils.isEmpty(result.savePath)) {
                            synchronized (mDownLoadFiles) { mDownLoadFiles.remove(result.updateModule.localPath); }
                            EventBus.getDefault().postSticky(new IsWaitWifiEvent());
                            EventBus.getDefault().post(new UpgradeProgressEntity(2));
                            XJKLog.i("进度问题", "position3 ");
                            return;
                        }
                        // bfRename holds the path the download was marked under. Unmarking that
                        // key, not the possibly renamed savePath, is what frees the slot for later
                        // runs.
                        synchronized (mDownLoadFiles) { mDownLoadFiles.remove(result.bfRename); }
                        WatchUpgradeManager.getInstance().updatePhase(result.updateModule.desc, MOUDLE_PHASE_MOBILE_DOWNLOADED);
                        XJKLog.i(TAG, "获取到taskDesc " + result.savePath);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    e.printStackTrace();
                    XJKLog.i(TAG, "获取安装包出错：" + e.getMessage());
                    synchronized (mDownLoadFiles) {
                        for (String markedPath : markedPaths) {
                            mDownLoadFiles.remove(markedPath);
                        }
                    }

                }

            });
        } else {
            XJKLog.i("进度问题", "无需下载");
        }
    }

    /**
     * savePath is where the file ended up; bfRename is the path it was marked under in
     * mDownLoadFiles.
     */
    public static class DownloadResult {
        UpdateModule updateModule;
        String savePath;
        String bfRename;

        public DownloadResult(UpdateModule updateModule, String savePath, String bfRename) {
            this.updateModule = updateModule;
            this.savePath = savePath;
            this.bfRename = bfRename;
        }
    }

    /**
     * Created once and kept in a static field. Its constructor registers it on EventBus.
     */
    public synchronized SystemUpdateTaskManager getSystemUpdateTaskManager() {
        if (mSystemUpdateTask == null) {
            mSystemUpdateTask = new SystemUpdateTaskManager();
        }
        return mSystemUpdateTask;
    }

    /**
     * Steps run in order: idle, server check, notify watch, download, send to watch. currentStep
     * is null whenever no run is active. The state objects are built once and reused for every
     * run.
     */
    public class SystemUpdateTaskManager {
        IdleState idle;
        CheckSystemUpdateState step1;
        CheckDeviceUpdateState step2;
        DownloadUpdateFileState step3;
        SendFile2DeviceState step4;
        DeviceSystemUpdateState currentStep;
        public boolean isOTADialogShowing = false;
        Context mContext;


        public SystemUpdateTaskManager() {
            EventBus.getDefault().register(this);
            idle = new IdleState(this);
            step1 = new CheckSystemUpdateState(this);
            step2 = new CheckDeviceUpdateState(this);
            step3 = new DownloadUpdateFileState(this);
            step4 = new SendFile2DeviceState(this);
        }

        @Subscribe
        public void receivedBTState(BTStateEvent event) {
            if (event.state < 0) {
                stop();
            }
        }


        /**
         * currentStep is set before start() runs. A state that advances straight away, like
         * IdleState, therefore leaves currentStep pointing at the later step.
         */
        public void doNextStep(DeviceSystemUpdateState nextState) {
            currentStep = nextState;
            currentStep.start();
        }

        /**
         * Synchronized, and ignored while a run is active. The context is kept and later cast to
         * Activity to post UI work, so it must be an Activity.
         */
        public synchronized void start(WatchInfoPacket watch, Context context) {
            mContext = context;
            if (currentStep != null) {
                XJKLog.i(TAG, "设备系统升级进行中");
                return;
            }
            XJKLog.i(TAG, "启动设备系统升级");
            idle.setWatch(watch);
            doNextStep(idle);
        }

        /**
         * Only clears currentStep. Downloads, open dialogs and event subscriptions keep running.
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

    /**
     * Base step: start and error do nothing by default, and stop ends the whole run through the
     * manager.
     */
    class DeviceSystemUpdateState {
        protected SystemUpdateTaskManager mManager;

        public DeviceSystemUpdateState(SystemUpdateTaskManager manager) {
            mManager = manager;
        }


        protected void start() {
        }

        protected void stop() {
            mManager.stop();
        }

        protected void error(String message) {

        }
    }

    /**
     * The watch set by SystemUpdateTaskManager.start is handed to the check step, which starts
     * immediately.
     */
    class IdleState extends DeviceSystemUpdateState {
        private WatchInfoPacket watch;

        public IdleState(SystemUpdateTaskManager manager) {
            super(manager);
        }

        @Override
        protected void start() {
            XJKLog.i(TAG, "准备系统升级");
            CheckSystemUpdateState step1 = mManager.getStep1();
            step1.setWatch(watch);
            mManager.doNextStep(step1);
        }

        public void setWatch(WatchInfoPacket watch) {
            this.watch = watch;
        }
    }

    /**
     * Choice codes stored in the "watch_ota_user_choose" preference as "version,time,choice", read
     * back by showOTAUpdate.
     */
    class CheckSystemUpdateState extends DeviceSystemUpdateState {
        private int UPDATE = 0;
        private int CANCEL = 1;
        private int UPDATE_THEN_CANCEL = 2;
        private int UNSELECT = -1;
        WatchInfoPacket watch;

        public CheckSystemUpdateState(SystemUpdateTaskManager manager) {
            super(manager);
        }

        @Override
        protected void start() {
            XJKLog.i(TAG, "检测系统升级");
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
         * Each guard ends the run with no server request. Example: if the first attempt starts
         * with retryTimes 5 and every request fails, the calls go 5, 4, 3, 2, 1, 0, so six
         * attempts are made before giving up.
         */
        public void checkWatchSystem(final WatchInfoPacket watchInfoPacket, final int retryTimes) {
            if (watchInfoPacket.heartRateApkVersion < 54) {
                XJKLog.i(TAG, "手表测量版本不支持OTA升级，不检测OTA升级:"
                        + watchInfoPacket.heartRateApkVersion);
                stop();
                return;
            }
            if (Config.isManufacturer() || DebugController.beProducMode) {
                XJKLog.i(TAG, "checkWatchSystem:生产版本不需要这个功能");
                stop();
                return;
            }

            if (Config.isRegister()) {
                XJKLog.i(TAG, "checkWatchSystem:送检版本不需要这个功能");
                stop();
                return;
            }

            XJKLog.i(TAG, "检测系统升级,retryTimes:" + retryTimes + " " + watchInfoPacket.toString());
            String systemVersion = watchInfoPacket.systemVersion;
            // The device id is saved before the request, so other code can tell which watch the
            // OTA package belongs to.
            SharedUtils.putString(OTA_UPLOADING_DEVICE, watchInfoPacket.id);
            if (XJKApplication.debugUpgrade)
                systemVersion = "v0.0.0.32";
            HttpEngine.api().checkWatchSystemUpdate(systemVersion)
                    .flatMap(new Function<Result<List<DeviceSystemUpdateInfo>>, ObservableSource<DeviceSystemUpdateInfo>>() {
                        @Override
                        public ObservableSource<DeviceSystemUpdateInfo> apply(Result<List<DeviceSystemUpdateInfo>> listResult) throws Exception {
                            // Only the first entry is used. A missing or empty result becomes a
                            // blank info whose empty url leads to the no-update branch.
                            if (listResult.result != null) {
                                List<DeviceSystemUpdateInfo> list = listResult.result;
                                if (list != null && list.size() > 0) {
                                    return Observable.just(list.get(0));
                                }
                            }
                            return Observable.just(new DeviceSystemUpdateInfo());
                        }
                    })
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .subscribe(new SampleObserver<DeviceSystemUpdateInfo>() {
                        @Override
                        public void onNext(DeviceSystemUpdateInfo info) {
                            // WatchCheckComplect is posted before either branch, so listeners
                            // learn the check finished whatever it found.
                            EventBus.getDefault().post(new WatchCheckComplect());
                            if (TextUtils.isEmpty(info.url)) {
                                XJKLog.i(TAG, "没有要升级的系统版本");
                                SharedUtils.putBoolean("watch_has_new_version", false);
                                stop();
                                Activity topActivity = ActivityController.getInstance().currentActivity();
                                if (topActivity != null) {
                                    if (topActivity instanceof WatchSetActivity) {
                                        ((WatchSetActivity) topActivity).toast("当前已经是最新版本");
                                    }
                                }
                            } else {
                                XJKLog.i(TAG, "检测到系统软件需要升级： " + info.toString());
                                SharedUtils.putBoolean("watch_has_new_version", true);
                                EventBus.getDefault().post(new WatchNewVersion(true));
                                showOTAUpdate(info);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                            throwable.printStackTrace();
                            XJKLog.i(TAG, "系统升级包出错：" + throwable.getMessage());
                            String errorMessage = throwable.getLocalizedMessage();
                            if ("timeout".equals(errorMessage)) {

                            } else if ("-2".equals(errorMessage)) {

                            }
                            // The retry reuses the same watch packet. After the last failure the
                            // run stops and completion is still posted.
                            if (retryTimes > 0) {
                                checkWatchSystem(watchInfoPacket, retryTimes - 1);
                            } else {
                                stop();
                                EventBus.getDefault().post(new WatchCheckComplect());
                            }
                        }
                    });
        }

        /**
         * The isOTADialogShowing flag keeps a second dialog from stacking. It is reset by the
         * dismiss listener. Any exception in the UI block, including a malformed saved choice, is
         * caught and logged, and no dialog is shown.
         */
        private void showOTAUpdate(final DeviceSystemUpdateInfo info) {
            if(mSystemUpdateTask.isOTADialogShowing) {
                XJKLog.d(TAG,"OTADialog is showing");
                return;
            }
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            OTAdialog = new OTAUpdateDialog(topActivity);
                            String content = "";
                            String firstBtText = "升级";
                            String title = "温馨提示";
                            long lastTime = 0;
                            int lastChoice = UNSELECT;
                            content = "检测到手表系统升级包：\n" + info.getRemark() + "，是否升级？";
                            final String savedChoice = SharedUtils.getString("watch_ota_user_choose");
                            if (!TextUtils.isEmpty(savedChoice)) {
                                String[] choiceStr = savedChoice.split(",");
                                // The saved choice applies only when it has three fields and names
                                // the same version. A newer server version starts fresh with
                                // UNSELECT.
                                if (choiceStr != null && choiceStr.length == 3) {
                                    String version = choiceStr[0];
                                    String time = choiceStr[1];
                                    if (!TextUtils.isEmpty(version) && StringUtils.equals(version, info.getVersion())) {
                                        lastTime = Long.parseLong(time);
                                        lastChoice = Integer.parseInt(choiceStr[2]);
                                    }
                                }
                            }
                            // Example: the user chose upgrade 3 hours ago and is outside
                            // WatchSetActivity, so the dialog is skipped and the flow goes
                            // straight to the notify step. After 24 hours the dialog comes back as
                            // a retry prompt, since the earlier upgrade did not clear the choice.
                            if (lastChoice == UPDATE) {
                                if (System.currentTimeMillis() - lastTime < 86400000L) {
                                    if (!(topActivity instanceof WatchSetActivity)) {
                                        XJKLog.i(TAG, "选择升级，1日内不提示");
                                        CheckDeviceUpdateState nextstep = mManager.getStep2();
                                        nextstep.setSystemUpdateInfo(info);
                                        mManager.doNextStep(nextstep);
                                        return;
                                    }
                                } else {
                                    lastChoice = UPDATE;
                                    content = "上次升级失败，是否重试？";
                                    firstBtText = "重试";
                                    title = "升级失败";
                                }
                            } else if (lastChoice == CANCEL) {
                                if (System.currentTimeMillis() - lastTime >= 604800000L || topActivity instanceof WatchSetActivity) {
                                    //超过1周，正常升级
                                } else {
                                    XJKLog.i(TAG, "选择取消升级，7日内不提示");
                                    return;
                                }
                            } else if (lastChoice == UPDATE_THEN_CANCEL) {
                                if (System.currentTimeMillis() - lastTime < 604800000L) {
                                    if (!(topActivity instanceof WatchSetActivity)) {
                                        XJKLog.i(TAG, "选择升级然后取消升级，7日内不提示");
                                        return;
                                    }
                                } else {
                                    content = "上次升级失败，是否重试？";
                                    firstBtText = "重试";
                                }
                            }
                            final int finalLastChoice = lastChoice;

                            OTAdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mSystemUpdateTask.isOTADialogShowing = false;
                                }
                            });
                            OTAdialog.setTitle(title);
                            // Accepting records the version, the time and UPDATE, which drives the
                            // 24-hour skip on the next check.
                            OTAdialog.setFirstButton(firstBtText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OTAdialog.dismiss();
                                    XJKLog.i(TAG, "选择了升级");
                                    showUpdateInBackground(info);
                                    CheckDeviceUpdateState nextstep = mManager.getStep2();
                                    nextstep.setSystemUpdateInfo(info);
                                    mManager.doNextStep(nextstep);
                                    SharedUtils.putString("watch_ota_user_choose", info.getVersion() + ","
                                            + String.valueOf(System.currentTimeMillis()) + "," +
                                            UPDATE);
                                }
                            });
                            // The recorded code depends on the choice shown: cancelling a retry of
                            // an earlier upgrade stores UPDATE_THEN_CANCEL, anything else stores
                            // CANCEL.
                            OTAdialog.setSecondButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OTAdialog.dismiss();
                                    error("取消升级");
                                    stop();
                                    XJKLog.i(TAG, "选择了取消升级");
                                    SharedUtils.putString("watch_ota_user_choose", info.getVersion() + ","
                                            + String.valueOf(System.currentTimeMillis()) + "," +
                                            (finalLastChoice == UPDATE ? UPDATE_THEN_CANCEL : CANCEL));
                                    EventBus.getDefault().post(new UpgradeProgressEntity(2));
                                }
                            });
                            // The don't-show control is hidden in WatchSetActivity, where the user
                            // started the check.
                            if (topActivity instanceof WatchSetActivity) {
                                OTAdialog.setDontShowVisible(View.INVISIBLE);
                            } else {
                                OTAdialog.setDontShowVisible(View.VISIBLE);
                            }
                            OTAdialog.setCanceledOnTouchOut(false);
                            OTAdialog.setCancelable(false);
                            // A forced update disables the cancel button, and the dialog cannot be
                            // dismissed by touch or back, so the user can only accept.
                            if (info.getForceUpdate() == 1) {
                                OTAdialog.setSecondButtonEnable(false);
                            }
                            OTAdialog.setContent(content);
                            OTAdialog.show();
                            mSystemUpdateTask.isOTADialogShowing = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        XJKLog.i(TAG, "OTAdialog:" + e.getLocalizedMessage());
                    }
                }
            });
        }

        /**
         * Shown after the user accepts. It only informs and changes no state.
         */
        private void showUpdateInBackground(final DeviceSystemUpdateInfo info) {
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            final CustomDialog finalNoticeUpdateBg = new CustomDialog(topActivity);
                            finalNoticeUpdateBg.setFirstButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finalNoticeUpdateBg.dismiss();
                                }
                            });
                            finalNoticeUpdateBg.setContent("升级流程已经启动，升级文件准备好后，将在手表充电时启动安装。");
                            finalNoticeUpdateBg.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        XJKLog.i(TAG, "noticeUpdateBg:" + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Tells the watch a system package exists, then waits for the watch to ask for it. The
     * constructor registers for events, and stop unregisters.
     */
    class CheckDeviceUpdateState extends DeviceSystemUpdateState {
        DeviceSystemUpdateInfo info;
        String path;

        public void setSystemUpdateInfo(DeviceSystemUpdateInfo info) {
            this.info = info;
        }

        public void setSystemFilePath(String path) {
            this.path = path;
        }

        public CheckDeviceUpdateState(SystemUpdateTaskManager manager) {
            super(manager);
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        /**
         * Does not check currentStep, so any packet with isOta 1 received while registered moves
         * on to the download step with the info stored here.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void receiveWatchAskPhoneUpgrade(WatchAskPhoneUpgradePacket packet) {
            XJKLog.i(TAG, "收到手表发送的OTA消息：" + packet.toString());
            if (packet.isOta == 1) {
                DownloadUpdateFileState nextstep = mManager.getStep3();
                nextstep.setSystemDownloadInfo(info);
                mManager.doNextStep(nextstep);
            }
        }


        @Override
        protected void start() {
            super.start();
            XJKLog.i(TAG, "通知手表系统需要升级");
            String version = info.getVersion();
            String[] versionSplit = version.toUpperCase().replaceAll("V", "").split("\\.");
            int versionCode = 0;
            if (versionSplit != null && versionSplit.length == 4) {
                versionCode += Integer.parseInt(versionSplit[0])*1000000;
                versionCode += Integer.parseInt(versionSplit[1])*10000;
                versionCode += Integer.parseInt(versionSplit[2])*100;
                versionCode += Integer.parseInt(versionSplit[3]);
            }
            BTController.getInstance().send(new NotifyWatchUpgradePacket((byte) info.getForceUpdate(), (byte) 1, versionCode));
        }


        /**
         * Unregisters this step from EventBus as well as ending the run.
         */
        @Override
        protected void stop() {
            super.stop();
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * isDownloading keeps repeated starts from running parallel downloads of the same package.
     * Every outcome resets it.
     */
    class DownloadUpdateFileState extends DeviceSystemUpdateState {
        DeviceSystemUpdateInfo info;
        boolean isDownloading = false;

        public DownloadUpdateFileState(SystemUpdateTaskManager manager) {
            super(manager);
        }

        public void setSystemDownloadInfo(DeviceSystemUpdateInfo info) {
            this.info = info;
        }


        /**
         * The package is stored under the download directory, named after its version. A file
         * already there with the server MD5 skips downloading and goes straight to the send step.
         */
        @Override
        protected synchronized void start() {
            XJKLog.i(TAG, "下载系统升级包");
            EventBus.getDefault().post(new UpgradeProgressEntity(0,
                    1));
            final String path = FileUtils.getDownloadPath() + File.separator + info.getVersion();
            File file = new File(path);
            if (file.exists() && info.getMd5().equals(SecurityUtils.md5(file))) {
                XJKLog.i(TAG, "该文件已下载" + path);
                EventBus.getDefault().post(new UpgradeProgressEntity(2));
                SendFile2DeviceState step4 = mManager.getStep4();
                step4.setSystemFilePath(path);
                showUpdateNotice();
                mManager.doNextStep(step4);
            } else {
                // A file of full size but with the wrong MD5 is deleted. A shorter file is left in
                // place for downloadOTA.
                if (file.length() == info.getSize()) {
                    file.delete();
                }
                if (isDownloading) return;
                isDownloading = true;
                Observable.just(info).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .flatMap(new Function<DeviceSystemUpdateInfo, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(DeviceSystemUpdateInfo deviceSystemUpdateInfo) throws Exception {
                                return com.garvefen.hp.model.LoadModel.downloadOTA(info, path, false);
                            }
                        })
                        .subscribe(new SampleObserver<String>() {
                            @Override
                            public void onNext(String s) {
                                XJKLog.i(TAG, "文件下载完毕：" + s);
                                if (!TextUtils.isEmpty(s)) {
                                    EventBus.getDefault().post(new UpgradeProgressEntity(2));
                                    SendFile2DeviceState nextstep = mManager.getStep4();
                                    nextstep.setSystemFilePath(path);
                                    showUpdateNotice();
                                    // Stores the finish time under the file path as key.
                                    // SendFile2DeviceState.start reads it for its 48-hour
                                    // reminder.
                                    SharedUtils.putString(path, String.valueOf(System.currentTimeMillis()));
                                    mManager.doNextStep(nextstep);
                                    isDownloading = false;
                                } else {
                                    isDownloading = false;
                                    showDownloadNotWifi(path);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                super.onError(throwable);
                                XJKLog.i(TAG, "下载升级包：" + throwable.getLocalizedMessage());
                                isDownloading = false;
                            }
                        });

            }
        }

        /**
         * "Continue" repeats the download with the third argument true. "Wait" ends the run, so
         * the download starts over on a later check.
         */
        private void showDownloadNotWifi(final String path) {
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            final CustomDialog finalStep1NoticeDownloadWifi = new CustomDialog(topActivity);
                            finalStep1NoticeDownloadWifi.setFirstButton("继续下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finalStep1NoticeDownloadWifi.dismiss();
                                    com.garvefen.hp.model.LoadModel.downloadOTA(info, path, true).subscribeOn(Schedulers.io())
                                            .subscribe(new SampleObserver<String>() {
                                                @Override
                                                public void onNext(String s) {
                                                    if (!TextUtils.isEmpty(s)) {
                                                        SendFile2DeviceState nextstep = mManager.getStep4();
                                                        nextstep.setSystemFilePath(path);
                                                        SharedUtils.putString(path, String.valueOf(System.currentTimeMillis()));
                                                        showUpdateNotice();
                                                        mManager.doNextStep(nextstep);
                                                    } else {
                                                        error("下载失败");
                                                        stop();
                                                    }
                                                    isDownloading = false;
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    super.onError(throwable);
                                                    XJKLog.i(TAG, "下载升级包2：" + throwable.getLocalizedMessage());
                                                    isDownloading = false;
                                                }
                                            });
                                }
                            });
                            finalStep1NoticeDownloadWifi.setSecondButton("等待Wifi下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finalStep1NoticeDownloadWifi.dismiss();
                                    error("取消下载");
                                    stop();
                                    isDownloading = false;
                                }
                            });
                            finalStep1NoticeDownloadWifi.setContent("您当前处于数据网络，是否继续下载？");
                            finalStep1NoticeDownloadWifi.setCanceledOnTouchOut(false);
                            finalStep1NoticeDownloadWifi.setCancelable(false);
                            finalStep1NoticeDownloadWifi.show();
                        }
                    } catch (Exception e) {
                        XJKLog.i(TAG, "提示数据网络下载" + e.getLocalizedMessage());
                        isDownloading = false;
                    }
                }
            });
        }

        /**
         * Informational dialog shown when the package is ready on the phone; it changes no state.
         */
        private void showUpdateNotice() {
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            final CustomDialog finalStep2NoticeUpdate = new CustomDialog(topActivity);
                            finalStep2NoticeUpdate.setFirstButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finalStep2NoticeUpdate.dismiss();
                                }
                            });
                            finalStep2NoticeUpdate.setContent("心电手表主机系统升级包已下载到手机，请将心电手表插上充电座，同时保持本APP在手机上运行。");
                            finalStep2NoticeUpdate.show();
                        }
                    } catch (Exception e) {
                        XJKLog.i(TAG, "提示手表下载安装：" + e.getLocalizedMessage());
                    }
                }
            });
        }

        @Override
        protected void stop() {
            super.stop();
            XJKLog.i(TAG, "完成系统升级包下载");
        }

    }

    /**
     * Transfer needs two conditions that can arrive in either order: the file path from the
     * download step, and a SendOTAPacket with mode 0 from the watch. Whichever arrives second
     * starts beginTransmitFile. SendOTAEnd resets both.
     */
    public class SendFile2DeviceState extends DeviceSystemUpdateState {
        String path;
        boolean watchReadyReceive = false;
        boolean fileDownload = false;

        public SendFile2DeviceState(SystemUpdateTaskManager manager) {
            super(manager);
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        /**
         * Marks the file as available and starts transfer at once if the watch has already said it
         * is ready.
         */
        public void setSystemFilePath(String path) {
            this.path = path;
            fileDownload = true;
            if (watchReadyReceive) {
                beginTransmitFile();
            }
        }

        /**
         * Example: when no finish time was stored, as on the already-downloaded path of the
         * previous step, the value becomes "0". The current time minus 0 then exceeds 172800000
         * ms, which is 48 hours, so the reminder dialog is shown.
         */
        @Override
        protected void start() {
            super.start();
            XJKLog.i(TAG, "等待手表发送接收文件消息");

            String otaUploadTime = SharedUtils.getString(path);
            if (TextUtils.isEmpty(otaUploadTime)) {
                otaUploadTime = "0";
            }
            // 48小时内未传输到手表则提示
            if (System.currentTimeMillis() - Long.parseLong(otaUploadTime) >= 172800000L) {
                showLongTimeNotTransmitOTA();
            }
        }

        /**
         * Clears the uploading flags on either outcome. Success deletes the package and lowers the
         * new-version flag. Failure suggests WiFi setup for the watch.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void SendFileResult(SendFileResult result) {
            SharedUtils.putBoolean(OTA_UPLOADING, false);
            SharedUtils.putString(OTA_UPLOADING_DEVICE, "");
            if (result.success) {
                XJKLog.i(TAG, "完成发送文件到手表1");
                File file1 = new File(path);
                if (file1.exists()) {
                    file1.delete();
                }
                SharedUtils.putBoolean("watch_has_new_version", false);
                EventBus.getDefault().post(new WatchNewVersion(false));
            } else {
                XJKLog.i(TAG, "发送文件到手表失败");
                showUpdateFail();
            }
        }

        /**
         * Any mode other than 0 withdraws readiness, so a later setSystemFilePath will not start a
         * transfer.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void receiveSendOTAPacket(SendOTAPacket sendOTAPacket) {
            XJKLog.i(TAG, "准备发送文件到手表" + sendOTAPacket.toString());
            if (sendOTAPacket.mode == 0) {
                watchReadyReceive = true;
                if (fileDownload) {
                    beginTransmitFile();
                }
            } else {
                watchReadyReceive = false;
            }
        }

        private void showUpdateFail() {
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            final CustomDialog dialog = new CustomDialog(topActivity);
                            dialog.setFirstButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();
                                    topActivity.startActivity(new Intent(topActivity, WifiConnectionActivity.class));
                                }
                            });
                            dialog.setContent("通过手机传输安装包失败，建议您为心电手表设置能正常使用的WIFI进行升级。");
                            dialog.show();
                        }
                    } catch (Exception e) {
                        XJKLog.i(TAG, "提示传输安装包失败：" + e.getLocalizedMessage());
                    }
                }
            });
        }

        private void showLongTimeNotTransmitOTA() {
            ((Activity) mManager.mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity topActivity = ActivityController.getInstance().currentActivity();
                        if (topActivity != null) {
                            final CustomDialog dialog = new CustomDialog(topActivity);
                            dialog.setFirstButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();
                                    topActivity.startActivity(new Intent(topActivity, WifiConnectionActivity.class));
                                }
                            });
                            dialog.setContent("系统升级包未在过去的48小时内传输到手表，建议您为心电手表设置能正常使用的WIFI进行升级。");
                            dialog.show();
                        }
                    } catch (Exception e) {
                        XJKLog.i(TAG, "提示手表设置能正常使用的WIFI" + e.getLocalizedMessage());
                    }
                }
            });
        }

        /**
         * Launches BTUpdateActivity with a JSON list holding one entity of type 3 and the ota
         * extra set. Nothing happens if the file is gone or no activity is on top.
         */
        private void beginTransmitFile() {
            if (!new File(path).exists()) {
                XJKLog.i(TAG, "文件不存在");
                return;
            }
            Activity topActivity = ActivityController.getInstance().currentActivity();
            if (topActivity != null) {
                Intent intent = new Intent(topActivity, BTUpdateActivity.class);
                BTUpdateEntity btUpdateEntity = new BTUpdateEntity(path, 3);
                List<BTUpdateEntity> list = new ArrayList<>();
                list.add(btUpdateEntity);
                intent.putExtra("fileList", new Gson().toJson(list));
                intent.putExtra("type", 3);
                intent.putExtra("ota",true);
                topActivity.startActivity(intent);
            }
        }

        /**
         * Resets both conditions so the next transfer needs a fresh path and a fresh ready packet.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void receiveSendOTAEnd(SendOTAEnd sendOTAEnd) {
            XJKLog.i(TAG, "完成发送文件到手表");
            watchReadyReceive = false;
            fileDownload = false;
        }

        @Override
        protected void stop() {
            super.stop();
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * The list is copied, so the sender may clear its own list right after posting. A null list
     * leaves uploadList null, which setUpgradeViaPhoneAndStart treats as needing a fresh check.
     */
    public static class WatchNeedUpdateNotice {
        public int forceUpdate;
        public List<UpdateModule> uploadList;
        public WatchNeedUpdateNotice(int forceUpdate, List<UpdateModule> list) {
            this.forceUpdate = forceUpdate;
            if (list != null) {
                uploadList = new ArrayList<>(list);
            }
        }
    }
}
