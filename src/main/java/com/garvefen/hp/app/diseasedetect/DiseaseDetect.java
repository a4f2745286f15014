/*
 * Moves AF alerts and AF confirmations between the watch, the local database and the server. A
 * type 0 WatchAFPacket from the watch is an alert: it is deduplicated by timestamp, stored,
 * acknowledged to the watch and uploaded, and reportCached retries any uploads that did not
 * succeed. Server confirmations go through handleServerAnalyse, which keeps the newest one per
 * device and sends it to the connected watch. The watch's non-zero reply then marks the stored
 * confirmations as delivered. init must run first, because the static Handler it stores drives the
 * reply timeout counter. The class also fetches the AF config and app info from the server.
 */
package com.garvefen.hp.app.diseasedetect;

import android.os.Handler;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.bt.packet.WatchAFPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFConfirm;
import com.garvefen.hp.entity.AFReportResult;
import com.garvefen.hp.entity.DiseaseConfigEntity;
import com.garvefen.hp.entity.WatchAFReport;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AppInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DiseaseDetect {

    public static String TAG = "DiseaseDetect";

    /**
     * Set by init. Every path that schedules or cancels NOTIFY_WATCH_TIMEOUT dereferences it, so
     * init must come before any watch reply or server confirmation is handled.
     */
    private static Handler mHandler;

    private DiseaseDetect(){

    }

    /**
     * The instance is created on first use of getInstance, following the JVM's
     * class-initialization rules.
     */
    static class Creator{
        static DiseaseDetect mInstance = new DiseaseDetect();
    }

    public static DiseaseDetect getInstance(){
        return Creator.mInstance;
    }

    public void init(Handler handler){
        mHandler = handler;
        //将本地的配置信息加载到内存
        DiseaseDetectConfig.getInstance().loadLocal();
    }

    public static void handleWatchAfReport(WatchAFPacket watchAFPacket){
        // Type 0 is an alert from the watch. Any other type is treated as the watch's reply to a
        // confirmation that was sent with type 0.
        if (watchAFPacket.msgType == 0){
            QueryBuilder<WatchAFReport> queryBuilder = new QueryBuilder<>(WatchAFReport.class);
            queryBuilder.whereEquals("timestamp",watchAFPacket.timestamp)
                    .whereAppendAnd().whereEquals("userid", SharedUtils.getString("key_user_id"));
            List<WatchAFReport> afReports = DataBaseHelper.getInstance().query(queryBuilder);
            // A row with the same timestamp and user means this alert was already handled, so
            // nothing is stored, acknowledged or uploaded again.
            if (afReports == null || afReports.size() <= 0){
                //没有上报过
                WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
                // Without a connected device there is no device id to record, so the alert is only
                // logged.
                if (watchInfoPacket != null){//蓝牙已连接
                    WatchAFReport watchAFReport = new WatchAFReport();
                    watchAFReport.timestamp = watchAFPacket.timestamp;
                    watchAFReport.userid = SharedUtils.getString("key_user_id");
                    // Stored as unreported first, so that reportCached can resend it if the upload
                    // below does not succeed.
                    watchAFReport.isReport2Server = false;
                    watchAFReport.deviceNumber = watchInfoPacket.id;
                    DataBaseHelper.getInstance().insert(watchAFReport);
                    //发送确认包
                    WatchAFPacket packet = new WatchAFPacket((byte)1,watchAFReport.timestamp);
                    XJKDeviceManager.getManager().send(packet);
                    //上报服务器
                    report2Server(watchAFReport);
                } else {
                    XJKLog.e(TAG,"蓝牙已断开，无法确定房颤告警设备");
                }
            }
        } else {
            //通知同步结果成功
            notifyTimes = 0;
            // The reply has arrived, so any pending timeout run is removed.
            mHandler.removeCallbacks(NOTIFY_WATCH_TIMEOUT);
            WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
            if (watchInfoPacket != null){
                QueryBuilder<AFConfirm> queryBuilder = new QueryBuilder<>(AFConfirm.class);
                queryBuilder.whereEquals("userId", SharedUtils.getString("key_user_id"))
                        .whereAppendAnd()
                        .whereEquals("device_number",watchInfoPacket.id)
                        .appendOrderDescBy("timestamp");
                List<AFConfirm> list = DataBaseHelper.getInstance().query(queryBuilder);
                if (list != null && list.size() > 0){
                    XJKLog.i(TAG,"房颤分析结果同步手表成功:"+watchAFPacket.toString());
                    // Marks every stored confirmation for this user and device as delivered, not
                    // only the one that was sent, so notifyWatchFromServerOnBtConnected will not
                    // send any of them again.
                    for (AFConfirm afConfirm : list){
                        afConfirm.notifyWatch = true;
                        DataBaseHelper.getInstance().save(afConfirm);
                    }
                } else {
                    XJKLog.i(TAG,"没有找到对应的房颤分析记录"+watchAFPacket.toString());
                }
            }
        }
    }

    /**
     * Uploads one alert on the io scheduler. Only a success result sets isReport2Server and saves
     * the row, so errors and failed results leave the row for reportCached.
     */
    public static void report2Server(final WatchAFReport afPacket){
        HttpEngine.api().reportWatchAf(afPacket.deviceNumber,String.valueOf(afPacket.timestamp))
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<Result<AFReportResult>>(){
                    @Override
                    public void onNext(Result<AFReportResult> result) {
                        XJKLog.i(TAG,"上报手表房颤"+String.valueOf(result.result));
                        if (result.isSuccess()){
                            afPacket.isReport2Server = true;
                            DataBaseHelper.getInstance().save(afPacket);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        XJKLog.i(TAG,"上报手表房颤失败:"+e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Resends every unreported alert of the current user, newest first, as separate requests; each
     * success updates only its own row. When nothing is pending, it does nothing.
     */
    public static void reportCached(){
        QueryBuilder<WatchAFReport> queryBuilder = new QueryBuilder<>(WatchAFReport.class);
        queryBuilder.whereEquals("userid", SharedUtils.getString("key_user_id"))
                .whereAppendAnd()
                .whereEquals("is_report_server",false)
                .appendOrderDescBy("timestamp");
        List<WatchAFReport> list = DataBaseHelper.getInstance().query(queryBuilder);
        if (list != null && list.size() > 0){
            for (final WatchAFReport afPacket : list){
                HttpEngine.api().reportWatchAf(afPacket.deviceNumber,String.valueOf(afPacket.timestamp))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new SampleObserver<Result<AFReportResult>>(){
                            @Override
                            public void onNext(Result<AFReportResult> result) {
                                XJKLog.i(TAG,"上报手表房颤"+String.valueOf(result.result));
                                if (result.isSuccess()){
                                    afPacket.isReport2Server = true;
                                    DataBaseHelper.getInstance().save(afPacket);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                XJKLog.i(TAG,"上报手表房颤失败:"+e.getLocalizedMessage());
                            }
                        });

            }
        }
    }

    public static void handleServerAnalyse(AFConfirm afConfirm){
        XJKLog.i(TAG,"服务器房颤确认结果："+afConfirm.toString());
        //保存结果
        QueryBuilder<AFConfirm> queryBuilder = new QueryBuilder<>(AFConfirm.class);
        queryBuilder.whereEquals("userId", SharedUtils.getString("key_user_id"))
                .whereAppendAnd()
                .whereEquals("device_number",afConfirm.deviceNumber)
                .appendOrderDescBy("timestamp");
        List<AFConfirm> list = DataBaseHelper.getInstance().query(queryBuilder);
        // Keeps only the newest confirmation per user and device. E.g. stored 100 and 300,
        // incoming 200: 100 is deleted, 300 kept, and 200 is not saved; 300, the newest, is sent
        // to the watch below instead.
        if (list != null && list.size() > 0){
            AFConfirm newerConfirm = null;
            for (AFConfirm dbConfirm : list){
                if (dbConfirm.timestamp > afConfirm.timestamp){
                    newerConfirm = dbConfirm;
                } else {
                    DataBaseHelper.getInstance().delete(dbConfirm);
                }
            }
            if (newerConfirm == null){
                // notifyWatch false marks this confirmation as not yet delivered to the watch.
                afConfirm.notifyWatch = false;
                DataBaseHelper.getInstance().save(afConfirm);
            } else {
                afConfirm = list.get(0);
            }
        } else {
            afConfirm.notifyWatch = false;
            DataBaseHelper.getInstance().save(afConfirm);
        }

        //发送到手表
        WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
        // Sent only when the connected watch's id equals the confirmation's device number;
        // otherwise nothing is sent now.
        if (watchInfoPacket != null && StringUtils.equals(watchInfoPacket.id,afConfirm.deviceNumber)){
            WatchAFPacket packet = new WatchAFPacket((byte)0,afConfirm.timestamp);
            XJKDeviceManager.getManager().send(packet);
            notifyTimes = 0;
            // Resets the counter and starts the timeout chain one second later.
            mHandler.postDelayed(NOTIFY_WATCH_TIMEOUT,1000);
        }
    }

    /**
     * Each run reschedules itself one second later while notifyTimes is below 2. After a send it
     * therefore runs at about 1, 2 and 3 seconds (counter 0 to 1, 1 to 2, then it stops). It only
     * counts and reschedules, and a watch reply removes the pending run.
     */
    private static final Runnable NOTIFY_WATCH_TIMEOUT = new Runnable() {
        @Override
        public void run() {
            if (notifyTimes < 2) {
                mHandler.postDelayed(NOTIFY_WATCH_TIMEOUT, 1000);
                notifyTimes++;
            }
        }
    };
    /**
     * Shared between the runnable and the send paths. It is reset to 0 before each send and on
     * each watch reply.
     */
    static int notifyTimes;

    /**
     * 连接上蓝牙后调用，获取服务器当前的房颤配置后更新本地的包括手表显示的提示信息
     */
    public void handleOnBtConnected(){
        // isRetry true allows one second attempt, and clearConfig false leaves the local device
        // config in place.
        getConfigFromServer(true,false);
        //将未通知结果的一条记录包发送给手表
        notifyWatchFromServerOnBtConnected();
    }

    /**
     * 连接上蓝牙后调用，将本地未同步结果的一条数据记录发送给手表，收到回包后会将所有本地的结果记录更改为true
     */
    private void notifyWatchFromServerOnBtConnected(){
        // Exceptions are logged here and do not reach the caller.
        try{
            WatchInfoPacket watchInfoPacket = XJKDeviceManager.getManager().getCurrentDevice();
            if (watchInfoPacket != null){
                QueryBuilder<AFConfirm> queryBuilder = new QueryBuilder<>(AFConfirm.class);
                queryBuilder.whereEquals("userId", SharedUtils.getString("key_user_id"))
                        .whereAppendAnd()
                        .whereEquals("device_number",watchInfoPacket.id)
                        .whereAppendAnd()
                        .whereEquals("notify_watch",false)
                        .appendOrderDescBy("timestamp");
                List<AFConfirm> list = DataBaseHelper.getInstance().query(queryBuilder);
                if (list != null && list.size() > 0){
                    XJKLog.i(TAG,"蓝牙连接发送房颤分析确认结果");
                    // Sends only the newest undelivered confirmation; the watch's reply then marks
                    // all of them as delivered.
                    AFConfirm afConfirm = list.get(0);
                    WatchAFPacket packet = new WatchAFPacket((byte)0,afConfirm.timestamp);
                    XJKDeviceManager.getManager().send(packet);
                    notifyTimes = 0;
                    mHandler.postDelayed(NOTIFY_WATCH_TIMEOUT,1000);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            XJKLog.i(TAG,"通知手表房颤结果发生异常:"+e.getLocalizedMessage());
        }
    }

    /**
     * 从服务端获取手表房颤配置信息
     * @param isRetry 请求失败是否重试
     */
    public void getConfigFromServer(final boolean isRetry,boolean clearConfig){
        // When asked, the local device config is unbound before the fetch.
        if (clearConfig){
            DiseaseDetectConfig.getInstance().unbindDevice();
        }
        HttpEngine.api().queryDiseaseConfig()
                .subscribeOn(Schedulers.io())
                .subscribe(new ResourceObserver<Result<List<DiseaseConfigEntity>>>() {
                    @Override
                    public void onNext(Result<List<DiseaseConfigEntity>> result) {
                        XJKLog.i(TAG,result.toString());
                        if (result.isSuccess()){
                            DiseaseDetectConfig.getInstance().setServerConfig(result.result,false);
                        } else {
                            // A failed result or an error triggers one more request with isRetry
                            // false, so there are at most two attempts.
                            if (isRetry){
                                getConfigFromServer(false,false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.i(TAG,"getConfigFromServer:"+(e != null ? e.getLocalizedMessage() : "exception null"));
                        if (isRetry){
                            getConfigFromServer(false,false);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * On success, stores the check control number and the L1 analysis-result flag from the version
     * response in shared preferences, then passes the number to delDeviceCheckShow. A result that
     * is not a success changes nothing.
     */
    public void getAppInfo(){
        HttpEngine.api().appVersion()
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<Result<AppInfo>>(){
                    @Override
                    public void onNext(@NonNull Result<AppInfo> result) {
                        if (result.isSuccess()){
                            SharedUtils.putString("key_device_check_control_number",result.result.getCheckControlNumber());
                            SharedUtils.putInt("key_l1_show_analysis_result_flag", result.result.getAndroid().getSHOW_ANALYSIS_RESULT_FLAG());
                            DiseaseDetectConfig.getInstance().delDeviceCheckShow(result.result.getCheckControlNumber());
                        }
                    }
                });
    }
}
