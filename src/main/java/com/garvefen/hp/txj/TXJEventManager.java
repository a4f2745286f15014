/*
 * Syncs the event list of a TXJ device into the local database and then downloads each event's ECG
 * data, one event after another. getHistoryMenu, only for a TXJ device, posts a delayed runnable
 * that registers the directory, record and error listeners and sends the history-menu command.
 * Each directory reply stores unseen event times as TXJEvent rows with matching ECGInfo rows, and
 * the last reply starts downloadFromTxj through EventBus. A finished record, or a code-3 error in
 * download-all mode, calls downloadFromTxj again until no pending event is left. mLock guards
 * mIsRunning; init must run first because it sets the Handler.
 */
package com.garvefen.hp.txj;

import android.os.Handler;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.DateUtil;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.ble.OnErrorListener;
import com.garvefen.hp.ble.OnEventDirListener;
import com.garvefen.hp.ble.OnMrecordListener;
import com.garvefen.hp.ble.OnTXJEventSave;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.EventDirBean;
import com.garvefen.hp.ble.entity.MrecordBean;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.TXJFileTransimit;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.worker.CanRefreshLocalList;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TXJEventManager {

    /**
     * Holder class: the JVM creates the single instance when getInstance first reads this field.
     */
    private static class create {
        private static TXJEventManager mInstance = new TXJEventManager();
    }

    public static TXJEventManager getInstance() {
        return create.mInstance;
    }
    private Handler mHandler;
    private DateUtils mDateUtils = new DateUtils();
    /**
     * Epoch milliseconds of the event whose record was last requested; the record and error
     * listeners use it to find that event.
     */
    private long mTxjCurrentDownloadEcg;//当前下载的ECG事件时间
    public final String TAG = this.getClass().getSimpleName();
    /**
     * The mode checks use ==, so callers must pass this constant itself to select download-all;
     * any other string is taken as the event time of one event.
     */
    public final static String DOWNLOAD_ALL = "1900-01-01 00:00:00";
    /**
     * Mode of the latest downloadFromTxj call, read by the listeners when they decide whether to
     * continue.
     */
    private String mDownloadType;

    /**
     * The isRegistered check keeps repeated init calls from registering on EventBus twice; a BLE
     * disconnect cancels any pending or active history request.
     */
    public void init(Handler mHandler2) {
        mHandler = mHandler2;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        BLEConnector.getBleManager().addOnBleConnectListenner(new OnBleConnectListenner() {
            @Override
            public void onBleDisconnected(int reason, String errorMsg) {
                cancelHistoryMenu();
            }

            @Override
            public void onBleConnected() {

            }

            @Override
            public void onConnectFail(int reason) {

            }
        });
    }

    /**
     * Cancels first, so no listener or delayed runnable stays active after EventBus
     * unregistration.
     */
    public void destory() {
        cancelHistoryMenu();
        EventBus.getDefault().unregister(this);
    }

    public void getHistoryMenu() {
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            synchronized (mLock) {
                if (!mIsRunning) {
                    // The runnable fires after 2200 ms; setting mIsRunning under the lock keeps
                    // repeated calls from posting it again before it runs.
                    mHandler.postDelayed(mGetHisMenuRunnable, 2200);
                    mIsRunning = true;
                }
            }
        }
    }

    /**
     * Removes the directory and record listeners and any pending runnable, so a new getHistoryMenu
     * call can schedule again.
     */
    public void cancelHistoryMenu() {
        synchronized (mLock) {
            mIsRunning = false;
            BLEController.getController().removeOnEventDirListener(mOnEventDirListener);
            BLEController.getController().removeOnMrecordListener(mOnMrecordListener);
            mHandler.removeCallbacks(mGetHisMenuRunnable);
        }
    }

    /**
     * True from scheduling until cancel, a directory timeout or an empty download query; a
     * single-event download proceeds only while it is true.
     */
    Boolean mIsRunning = false;
    private final Object mLock = new Object();
    Runnable mGetHisMenuRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                mIsRunning = true;
                // Listeners are added before the command is sent, so the device's reply finds them
                // in place.
                BLEController.getController().addOnEventDirListener(mOnEventDirListener);
                BLEController.getController().addOnMrecordListener(mOnMrecordListener);
                BLEController.getController().addOnErrorListener(mOnErrorListener);

                BLEController.getController().sendCommand(TxjSendCommand.commandHistoryMenu());
            }
        }
    };
    /**
     * 获取到数据后自动存到数据库
     */
    OnEventDirListener mOnEventDirListener = new OnEventDirListener() {
        @Override
        public void onEventDir(EventDirBean eventDirBean) {
            String[] eventTime = eventDirBean.getEventTime();
            // Posts true when the reply lists at least one event time, false when the list is null
            // or empty.
            if (eventTime != null && eventTime.length != 0) {
                EventBus.getDefault().post(new TXJFileTransimit(true));
            } else {
                EventBus.getDefault().post(new TXJFileTransimit(false));
            }
            // The user's stored events are loaded once per reply, and each reported time is
            // compared by string equality, so times already stored are skipped.
            QueryBuilder<TXJEvent> queryBuilder = new QueryBuilder<>(TXJEvent.class);
            queryBuilder.where("userId=?", SharedUtils.getString("key_user_id"));
            List<TXJEvent> eventByUserId = DataBaseHelper.getInstance().query(queryBuilder);
            for (String event : eventTime != null ? eventTime : new String[0]) {
                boolean isExist = false;
                if (eventByUserId != null) {
                    for (TXJEvent event1 : eventByUserId) {//是否本地已有当前事件
                        if (StringUtils.equals(event1.getEventTime(), event)) {
                            XJKLog.i(TAG, "本地已存在:" + event1.toString());
                            isExist = true;
                            break;
                        }
                    }
                }
                if (!isExist) {
                    TXJEvent tempEvent = new TXJEvent();
                    tempEvent.setUserId(SharedUtils.getString("key_user_id"));
                    tempEvent.setUploadServer(false);
                    tempEvent.setEventTime(event);
                    // A null data file path marks the event as pending; downloadFromTxj selects
                    // events by this condition.
                    tempEvent.setDataFilePath(null);
                    tempEvent.setDataFileMD5(null);
                    tempEvent.setCreateTime(System.currentTimeMillis());
                    tempEvent.setDeleteTime(0L);
                    tempEvent.setDelete(false);
                    tempEvent.setType(3);
                    WatchInfoPacket devFace = XJKDeviceManager.getManager().getCurrentDevice();
                    if (devFace != null) {
                        tempEvent.deviceNumber = devFace.id;
                    }
                    DataBaseHelper.getInstance().insert(tempEvent);

                    //此处判断去插入ECGInfo表
                    String startTime = DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmmss(event).getTime() - 30000 + 2000);
                    String endTime = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(event).getTime() + 30000, 1);
                    QueryBuilder queryBuilder1 = new QueryBuilder<>(ECGInfo.class);
                    // An ECGInfo row is added only when none exists for this user with the same
                    // start time and device type "txj", so a repeated event does not create a
                    // second row.
                    queryBuilder1.whereEquals("userId", SharedUtils.getString("key_user_id"))
                            .whereAppendAnd()
                            .whereEquals("startTime", startTime)
                            .whereAppendAnd()
                            .whereEquals("deviceTypeVer", "txj");
                    List<ECGInfo> list = DataBaseHelper.getInstance().query(queryBuilder1);
                    if (list == null || list.size() == 0) {
                        ECGInfo tempECGHistory = new ECGInfo();
                        tempECGHistory.path = null;
                        tempECGHistory.filterPath = null;
                        tempECGHistory.deviceTypeVer = "txj";
                        tempECGHistory.startTime = startTime;
                        tempECGHistory.endTime = endTime;
                        tempECGHistory.userId = SharedUtils.getString("key_user_id");
                        tempECGHistory.txjEventTime = DateUtils.parse_yyyyMMddHHmmss(event).getTime();
                        if (devFace != null) {
                            tempECGHistory.deviceNumber = devFace.id;
                        }
//写入月数据手信息
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(DateUtils.parse_yyyyMMddHHmmss(tempECGHistory.startTime));
                        tempECGHistory.year = calendar.get(Calendar.YEAR);
                        // Calendar months start at 0, hence the +1; the fields are packed
                        // integers, so month 3, day 7 of year Y gives month Y*100+3 and day
                        // (Y*100+3)*100+7.
                        tempECGHistory.month = tempECGHistory.year * 100 + calendar.get(Calendar.MONTH) + 1;
                        tempECGHistory.day = tempECGHistory.month * 100 + calendar.get(Calendar.DAY_OF_MONTH);

                        // Both branches insert the row; a non-zero vip type only makes isShow
                        // true.
                        if (SharedUtils.getInt("key_vip_type", 0) != 0) {//非普通用户
                            tempECGHistory.isShow = true;
                            DataBaseHelper.getInstance().insert(tempECGHistory);
                        } else {
                            tempECGHistory.isShow = false;
                            DataBaseHelper.getInstance().insert(tempECGHistory);
                        }
                        EventBus.getDefault().post(new CanRefreshLocalList());
                        XJKLog.i(TAG, "添加事件:" + tempEvent.toString() + " ecglist:" + tempECGHistory.toString());
                    }
                }
            }

            // The reply's isLast flag is passed on, and onTxjEventSave starts downloading only
            // when it is true, so earlier replies only store events.
            EventBus.getDefault().post(new OnTXJEventSave(eventDirBean.isLast()));//事件同步数据同步完成

        }

        @Override
        public void onTimeOut(int i, String s) {
            XJKLog.i(TAG, "获取事件目录超时:" + s);
            EventBus.getDefault().post(new TXJFileTransimit(false));
            synchronized (mLock) {
                // Clearing the flag lets a later getHistoryMenu call schedule a new request.
                mIsRunning = false;
            }
        }
    };

    private OnMrecordListener mOnMrecordListener = new OnMrecordListener() {
        @Override
        public void onMrecor(MrecordBean mrecordBean) {
            XJKLog.i(TAG, "历史ECG下载完成:" + DateUtils.getTimeString(mTxjCurrentDownloadEcg, 6) + " " + mrecordBean.toString());
            // The record is saved against the event time set when it was requested; a non-null
            // result is posted to EventBus.
            TXJEvent downEcg = TXJFileUtil.saveHisEcgToFile(mrecordBean, mTxjCurrentDownloadEcg, mDownloadType);
            if (downEcg != null) {
                EventBus.getDefault().post(downEcg);
            }
            // Both modes continue with download-all, so a single-event download is followed by the
            // remaining pending events.
            if (mDownloadType == DOWNLOAD_ALL) {
                downloadFromTxj(DOWNLOAD_ALL);
            } else {
                XJKLog.i(TAG, "单条ECG下载完成" + DateUtils.getTimeString(mTxjCurrentDownloadEcg, 6) + " " + mrecordBean.toString());
                downloadFromTxj(DOWNLOAD_ALL);
            }
        }

        @Override
        public void onProgress(int i, int i1, int i2) {

        }

        @Override
        public void onTimeOut(int i, String s) {

        }
    };
    private OnErrorListener mOnErrorListener = new OnErrorListener() {
        @Override
        public void onError(int contentNull, String name) {
            // Only code 3 is handled; any other code leaves the download chain stopped until
            // another call starts it.
            switch (contentNull) {
                // Code 3 marks the event being downloaded with downloadFail=1. The DOWNLOAD_ALL
                // query then skips it, so the chain does not keep retrying the same event.
                case 3:
                    QueryBuilder<TXJEvent> queryBuilder = new QueryBuilder<>(TXJEvent.class);
                    // Finds the newest pending row whose time matches the event being downloaded,
                    // formatting the stored milliseconds back to the text format used in the
                    // table.
                    queryBuilder.where("userId=? and dataFilePath is null and eventTime==?", SharedUtils.getString("key_user_id"), DateUtils.format_yyyyMMddHHmmss(mTxjCurrentDownloadEcg));
                    queryBuilder.appendOrderDescBy("createTime");
                    List<TXJEvent> events = DataBaseHelper.getInstance().query(queryBuilder);
                    if (events != null && events.size() > 0) {
                        TXJEvent event = events.get(0);
                        event.setDownloadFail(1);
                        DataBaseHelper.getInstance().insert(event);
                    }
                    if (mDownloadType == DOWNLOAD_ALL) {
                        XJKLog.i(TAG, "自动下载ECG失败" + DateUtils.getTimeString(mTxjCurrentDownloadEcg, 6));
                        downloadFromTxj(DOWNLOAD_ALL);
                    } else {
                        XJKLog.i(TAG, "单条ECG下载失败" + DateUtils.getTimeString(mTxjCurrentDownloadEcg, 6));
                    }
                    break;
            }
        }
    };

    /**
     * 当事件数据保存完成后下载事件数据
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onTxjEventSave(OnTXJEventSave onTXJEventSave) {
        // Only the final directory reply starts the downloads, after all of its events are stored.
        if (onTXJEventSave.isLast) {
            downloadFromTxj(DOWNLOAD_ALL);
        }
    }

    /**
     * 从设备下载事件数据
     */
    public void downloadFromTxj(String type) {
        // Stored before the query so the record and error listeners continue in the mode of this
        // call.
        mDownloadType = type;
        QueryBuilder<TXJEvent> queryBuilder = new QueryBuilder<>(TXJEvent.class);
        if (type == DOWNLOAD_ALL) {
            // Download-all picks the user's pending events not marked failed; the single mode
            // matches the given event time exactly; both take the newest by createTime.
            queryBuilder.where("userId=? and dataFilePath is null and downloadFail!=?", SharedUtils.getString("key_user_id"), 1);
            queryBuilder.appendOrderDescBy("createTime");
        } else {
            queryBuilder.where("userId=? and dataFilePath is null and eventTime==?", SharedUtils.getString("key_user_id"), type);
            queryBuilder.appendOrderDescBy("createTime");
        }

        List<TXJEvent> events = DataBaseHelper.getInstance().query(queryBuilder);
        if (events != null && events.size() > 0) {
            // Only the newest match is requested per call; the next is requested when its record
            // or error callback arrives.
            TXJEvent event = events.get(0);
            XJKLog.e(TAG, "下载事件数据：" + event.getEventTime());
            String eventTime = event.getEventTime();
            Date date = DateUtil.getDateByFormat(eventTime, "yyyy-MM-dd HH:mm:ss");
            // The device command takes the event time in whole seconds, e.g. 1,500,000,000,000 ms
            // becomes 1,500,000,000.
            int mDownloadTime = (int) (date.getTime() / 1000);

            if (type == DOWNLOAD_ALL) {
                BLEController.getController().sendCommandOrdered(TxjSendCommand.commandHistoryDataNew(1, Integer.toString(0), 0, mDownloadTime), null);
                // Set right after the request, before any reply is handled by the record listener.
                mTxjCurrentDownloadEcg = date.getTime();
            } else {
                if (mIsRunning) {
                    // The server time is fetched off the calling thread; on failure (-1) the
                    // download is abandoned. On successful startup the record is requested 1000 ms
                    // later.
                    ThreadPoolUtils.execute(() -> {
                        long time = LocalModel.getServerTimeStamp();
                        if (time == -1) {
                            XJKLog.d(TAG, "同步网络时间失败：获取服务器时间失败");
                            return;
                        }
                        BLEController.getController().sendCommandOrdered(TxjSendCommand.commandStartup(time), success -> {
                            if (success) {
                                mHandler.postDelayed(() -> {

                                    BLEController.getController().sendCommandOrdered(TxjSendCommand.commandHistoryDataNew(1, Integer.toString(0), 0, mDownloadTime), null);
                                    mTxjCurrentDownloadEcg = date.getTime();
                                }, 1000);
                            }
                        });
                    });
                }
            }
        } else {
            XJKLog.i(TAG, "事件数据已完成下载，没有要下载的事件");
            synchronized (mLock) {
                // An empty result ends the session: the flag clears and listeners get
                // TXJFileTransimit(false).
                mIsRunning = false;
            }
            EventBus.getDefault().post(new TXJFileTransimit(false));
        }
    }
}
