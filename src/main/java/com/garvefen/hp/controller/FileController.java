/*
 * Bridges Bluetooth file transfer with a watch and a local ECG filter/upload pipeline, as a
 * singleton driven mostly by EventBus subscriptions. Outgoing files are queued as WatchFileHead
 * entries, announced to the watch, then sent piece by piece as the watch acknowledges each piece
 * through BTSysMSG. Files pushed by the watch are reassembled, recorded in the database and handed
 * to the Bluetooth upload worker. Sensor recordings arriving as events become SensorFileInfo rows,
 * pass through FilterWorker, come back through onFinished as ECGInfo rows and go on to
 * ECGUploadWorker, with the two rows linked by the ECGMd5 field. init must run before any event
 * that reaches a worker.
 */
package com.garvefen.hp.controller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.bt.packet.BTFileBean;
import com.garvefen.hp.bt.packet.BTSysMSG;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.SendOTAPacket;
import com.garvefen.hp.bt.packet.WatchFileHead;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.BTUpdateStateEntity;
import com.garvefen.hp.entity.BtFileInfo;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.event.NetworkStateEvent;
import com.garvefen.hp.event.SensorFileEvent;
import com.garvefen.hp.event.SensorFileEventEX;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.event.SensorFileUploadEvent;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.worker.BtFileUploadWorker;
import com.garvefen.hp.sensor.worker.ECGUploadWorker;
import com.garvefen.hp.sensor.worker.FilterWorker;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives results from both workers through the two onFinished overloads: one for filtered sensor
 * files, one for uploaded ECG records.
 */
public class FileController implements FilterWorker.OnFilterListener, ECGUploadWorker.OnUploadListener{
    public static final String TAG = "FileController";
    /**
     * Outgoing transfers, keyed by the file id given in sendFile2Watch; an entry stays until its
     * transfer ends, fails or is stopped, and the lowest remaining key is announced next.
     */
    private final SparseArray<WatchFileHead> mFileHeads = new SparseArray<>();
    /**
     * Incoming transfers announced by the watch, keyed by the watch's own file id and dropped once
     * the last piece passes its integrity check.
     */
    private final SparseArray<WatchFileHead> mRecvFileHeads = new SparseArray<>();
    /**
     * Bound to the main looper, so posts made from a MAIN-thread subscriber are deferred to a
     * later pass of the main loop rather than delivered inline.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FilterWorker mFilterWorker;
    private ECGUploadWorker mEcgUploadWorker;
    private BtFileUploadWorker mBtFileUploadWorker;

    /**
     * A byte, so the pre-increment in sendFile2Watch wraps from 127 to -128 and the ids then used
     * as keys become negative.
     */
    private byte mAutoFileId = 0x00;
    /**
     * While true, every BTSysMSG is ignored; set by a stop request and cleared by the next
     * sendFile2Watch or a non-stop SendOTAPacket.
     */
    private boolean finish = false;
    /**
     * Id of the outgoing file whose data was last sent, so a stop request knows which queue entry
     * to drop; -1 until the first piece goes out.
     */
    private int currentSendId = -1;

    /**
     * Holder class: the JVM creates INSTANCE only when getInstance first touches it, which makes
     * creation lazy and happens once.
     */
    private static class Create {
        private static final FileController INSTANCE = new FileController();
    }

    private FileController() {
    }

    /**
     * The register check makes repeated calls avoid a double EventBus registration, but every call
     * builds fresh workers and replaces the old ones without stopping them.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mFilterWorker = new FilterWorker(this);
        XJKLog.d(TAG, "FilterWorker init finish");
        mEcgUploadWorker = new ECGUploadWorker(this);
        mBtFileUploadWorker = new BtFileUploadWorker();
    }

    /**
     * Stops the three workers but leaves the EventBus registration in place, so events still
     * arrive and reach the stopped workers.
     */
    public void stop(){
        if (null != mFilterWorker) {
            mFilterWorker.stop();
        }

        if (null != mEcgUploadWorker) {
            mEcgUploadWorker.stop();
        }

        if(mBtFileUploadWorker != null){
            mBtFileUploadWorker.stop();
        }
    }

    /**
     * Every packet to the watch goes through BTController's singleton.
     */
    private void send(BasePacket packet) {
        BTController.getInstance().send(packet);
    }

    //通知设备开始接收文件
    public void sendFile2Watch(File file, int fileType, int lastPackage) {
        // Clears a previous stop so the watch's replies for this file are processed again.
        finish = false;
        // The counter advances even when the duplicate check below rejects the file, so ids can be
        // skipped.
        WatchFileHead head = new WatchFileHead(++mAutoFileId, file, fileType);
        head.leftFileNum = lastPackage;
        //防止重复同步文件
        synchronized (mFileHeads){
            // A file counts as a duplicate when an entry with the same type and an equal File is
            // still queued; the new request is then dropped silently.
            for (int i = 0; i < mFileHeads.size(); i++){
                int id = mFileHeads.keyAt(i);
                WatchFileHead tmp = mFileHeads.get(id);
                if(tmp.fileType == head.fileType && tmp.file.equals(head.file)){
                    XJKLog.d(TAG,"任务正在进行中："+id+" type:"+fileType+" file:"+file.getName());
                    return;
                }
            }
        }

        XJKLog.d(TAG,"sendFile2Watch,type:"+fileType+" "+lastPackage);
        // Stored under the new id so the watch's BTSysMSG replies, which carry this id as fileId,
        // can find the head again.
        mFileHeads.put(mAutoFileId, head);
        send(head);
    }

    /**
     * Drops all queued outgoing heads without telling the watch.
     */
    public void clearBuffer() {
        synchronized (mFileHeads) {
            mFileHeads.clear();
        }
    }

    /**
     * 停止传送文件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendOtaPacket(SendOTAPacket packet) {

        // Mode 1 means stop: the current file is removed so removeAndNext will not resend it, and
        // the finish flag blocks further replies.
        if (packet.mode == 1) {
            finish =true;
            if(currentSendId!=-1){
                synchronized (mFileHeads){
                    mFileHeads.remove(currentSendId);
                }
            }
        } else {
            finish = false;
        }
    }

    /**
     * 手表已准备好接收文件
     *
     * @param msg 手表的反馈消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtSysMsg(BTSysMSG msg) {
        // Handles the watch's replies to outgoing transfers: type -4 answers a file head, -3
        // acknowledges a piece, -2 reports the data as sent.
        XJKLog.i(TAG, "sysMSG:" + msg.toString());
        // Stays true until the next sendFile2Watch or a non-stop SendOTAPacket.
        if (finish) {
            XJKLog.i(TAG, "手表已停止接收，不处理本消息");
            return;
        }
        // Watch accepted the head; filePieceId tells which piece to start from, so a resumed
        // transfer can begin past piece 0.
        if (msg.msgType == -4) {
            if (msg.status == 1) {
                WatchFileHead head = mFileHeads.get(msg.fileId);
                // An unknown id falls through to removeAndNext, which starts the next queued file.
                if (head == null) {
                    EventBus.getDefault().post(new BTUpdateStateEntity(-1,0));
                    XJKLog.i(TAG, "未找到待发送的文件！");
                } else {
                    // Recorded so a later stop request can remove this entry.
                    currentSendId = msg.fileId;
                    BTFileBean packet = new BTFileBean();
                    packet.data = head.getSendData(msg.filePieceId);
                    send(packet);
                    XJKLog.i(TAG, "send:" + packet.toString());
                    // State 3 means sending, with progress 0 at the first piece.
                    EventBus.getDefault().post(new BTUpdateStateEntity(3,0));
                    return;
                }
            } else {
                // Status other than 1 is a refusal: a failure state is posted and the file is
                // removed below, moving on to the next one.
                mHandler.post(()-> EventBus.getDefault().post(new BTUpdateStateEntity(-1,0)));
                XJKLog.i(TAG, "发送失败 sysMSG status = " + msg.status);
            }
        } else if (msg.msgType == -3) {
            // Acknowledgement of one piece; the next piece id is derived from the acknowledged
            // one.
            if (msg.status == 1) {
                WatchFileHead head = mFileHeads.get(msg.fileId);
                if (head == null) {
                    mHandler.post(()-> EventBus.getDefault().post(new BTUpdateStateEntity(-1,0)));
                    XJKLog.i(TAG, "未找到待发送的文件！");
                } else {
                    int nextPieceId = msg.filePieceId + 1;
                    // head.piece is the piece count, so valid ids run from 0 to piece-1;
                    // acknowledging the last piece leads to the done state instead.
                    if (nextPieceId < head.piece) {
                        BTFileBean packet = new BTFileBean();
                        packet.data = head.getSendData(nextPieceId);
                        send(packet);
                        XJKLog.i(TAG, "send:" + nextPieceId + " size:" + packet.data.length);
                        // Progress in percent by integer division: with 10 pieces and piece 4
                        // acknowledged, piece 5 is sent and 5*100/10 = 50 is reported.
                        EventBus.getDefault().post(new BTUpdateStateEntity(3,nextPieceId*100/head.piece));
                        return;
                    } else {
                        // State 4 means the whole file was sent; the entry is then removed by
                        // removeAndNext.
                        EventBus.getDefault().post(new BTUpdateStateEntity(4,0));
                        XJKLog.i(TAG, "文件已发送完毕");
                    }
                }
            } else {
                mHandler.post(()-> EventBus.getDefault().post(new BTUpdateStateEntity(-1,0)));
                XJKLog.i(TAG, "发送失败 2 sysMSG status = " + msg.status);
            }
        } else if (msg.msgType == -2) {
            XJKLog.i(TAG, "数据已发送");
        }
        // Reached for every outcome except the two branches that returned after sending a piece,
        // including unknown message types.
        removeAndNext(msg.fileId);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void receiveBtFileHeadMsg(WatchFileHead head) {
        // The watch is pushing a file; the head is kept so body pieces can be matched by id.
        XJKLog.i(TAG, "接收到手表发送的文件头，开始请求数据:" + head.id);
        mRecvFileHeads.put(head.id, head);
        // Status 1 with piece 0 asks the watch to start sending data from the first piece.
        send(new BTSysMSG(head.index, head.getType(), 1, head.id, 0));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void receiveBtFileBodyMsg(BTFileBean bean) {
        // Pieces are written in arrival order; a piece with an unknown id is only logged and no
        // reply is sent.
        WatchFileHead head = mRecvFileHeads.get(bean.id);
        XJKLog.i(TAG, "接收到数据，大小：" + bean.data.length);
        if (head == null) {
            XJKLog.i(TAG, "未找到待发送的文件！");
        } else {
            head.write(bean.data);
            // Only the last piece (pieceId + 1 equal to the piece count) triggers the integrity
            // check, e.g. piece 9 of 10.
            if (bean.pieceId + 1 == head.piece) {
                if(head.isFinish()){
                    // Status 1 acknowledges the file; the head is then dropped and the finished
                    // file is recorded for upload.
                    send(new BTSysMSG(bean.index, bean.getType(), 1, bean.id, bean.pieceId));
                    mRecvFileHeads.remove(bean.id);
                    // The last argument starts the record as not yet uploaded.
                    BtFileInfo btFileInfo = new BtFileInfo(head.file.getAbsolutePath(), head.file.getName(), head.fileType, false);
                    btFileInfo.md5 = head.md5;
                    btFileInfo.userId = SharedUtils.getString("key_user_id");
                    DataBaseHelper.getInstance().insert(btFileInfo);
                    // Queued directly; checkUnUploadFile can queue it again after a restart from
                    // the database row.
                    mBtFileUploadWorker.put(btFileInfo);
                    XJKLog.i(TAG, "文件已接收完毕");
                }else {
                    // Status 0 reports the failed check; the head stays in the map, so a resent
                    // last piece is written onto it again.
                    send(new BTSysMSG(bean.index, bean.getType(), 0, bean.id, bean.pieceId));
                    XJKLog.i(TAG, "文件接收不正确");
                }
            } else {
                // Each intermediate piece is acknowledged with its own id so the watch sends the
                // next one.
                send(new BTSysMSG(bean.index, bean.getType(), 1, bean.id, bean.pieceId));
            }
        }
    }

    /**
     * The remove is locked but the size check and valueAt read below are not, so a concurrent
     * clear could change the map between them.
     */
    private void removeAndNext(int fileId) {
        synchronized (mFileHeads) {
            mFileHeads.remove(fileId);
        }
        if (mFileHeads.size() > 0) {
            // SparseArray keeps keys sorted ascending, so the lowest id is announced next; after
            // the byte id wraps, negative ids come before positive ones.
            send(mFileHeads.valueAt(0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedSensorFileEvent(SensorFileEvent event) {
        // The MD5, file size and time formatting run on an io thread because subscribeOn moves the
        // whole chain there; with no observeOn, the insert and queueing also run there.
        Observable.just(event).flatMap(new Function<SensorFileEvent, ObservableSource<SensorFileInfo>>() {
            @Override
            public ObservableSource<SensorFileInfo> apply(SensorFileEvent sensorFileEvent) throws Exception {
                SensorFileInfo sensorFileInfo = new SensorFileInfo();
                // Times come from the event's packet; a failure anywhere in the chain is only
                // logged and the file is not recorded.
                File file = new File(sensorFileEvent.path);
                sensorFileInfo.md5 = SecurityUtils.md5(file);
                sensorFileInfo.path = sensorFileEvent.path;
                sensorFileInfo.size = file.length();
                sensorFileInfo.startTime = DateUtils.format_yyyyMMddHHmmss(sensorFileEvent.packet.startTime);
                sensorFileInfo.endTime = DateUtils.format_yyyyMMddHHmmss(sensorFileEvent.packet.endTime);
                sensorFileInfo.userId = SharedUtils.getString("key_user_id");
                return Observable.just(sensorFileInfo);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<SensorFileInfo>() {
            @Override
            public void accept(SensorFileInfo s) throws Exception {
                // The row is written before filtering, so checkUnUploadFile can find and requeue
                // the file if filtering never completes.
                DataBaseHelper.getInstance().insert(s);
                mFilterWorker.put(new FilterWorker.Worker(s,0));
            }
        }, throwable -> XJKLog.i(TAG, "sensor file event failed: " + throwable));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedSensorFileEventEx(SensorFileEventEX event) {
        // Same handling as the SensorFileEvent handler, for the extended event type.
        Observable.just(event).flatMap(new Function<SensorFileEventEX, ObservableSource<SensorFileInfo>>() {
            @Override
            public ObservableSource<SensorFileInfo> apply(SensorFileEventEX sensorFileEvent) throws Exception {
                SensorFileInfo sensorFileInfo = new SensorFileInfo();
                File file = new File(sensorFileEvent.path);
                sensorFileInfo.md5 = SecurityUtils.md5(file);
                sensorFileInfo.path = sensorFileEvent.path;
                sensorFileInfo.size = file.length();
                sensorFileInfo.startTime = DateUtils.format_yyyyMMddHHmmss(sensorFileEvent.packet.startTime);
                sensorFileInfo.endTime = DateUtils.format_yyyyMMddHHmmss(sensorFileEvent.packet.endTime);
                sensorFileInfo.userId = SharedUtils.getString("key_user_id");
                return Observable.just(sensorFileInfo);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<SensorFileInfo>() {
            @Override
            public void accept(SensorFileInfo s) throws Exception {
                DataBaseHelper.getInstance().insert(s);
                mFilterWorker.put(new FilterWorker.Worker(s,0));
            }
        }, throwable -> XJKLog.i(TAG, "sensor file event failed: " + throwable));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedTxjSensorFileEvent(TXJEvent event) {
        // Builds the same record as the other sensor handlers, but derives the time window from
        // the event time instead of a packet.
        Observable.just(event).flatMap(new Function<TXJEvent, ObservableSource<SensorFileInfo>>() {
            @Override
            public ObservableSource<SensorFileInfo> apply(TXJEvent txjEvent) throws Exception {
                SensorFileInfo sensorFileInfo = new SensorFileInfo();
                File file = new File(txjEvent.getDataFilePath());
                sensorFileInfo.md5 = SecurityUtils.md5(file);
                sensorFileInfo.path = txjEvent.getDataFilePath();
                sensorFileInfo.size = file.length();

                // Times are epoch milliseconds, converted back to strings below.
                long startTimeL=0;
                long endTimeL = 0;
                // In manufacturer or production mode the window starts at the event and lasts N*30
                // s, where N is the stored setting defaulting to 1; N=2 gives a window ending 60 s
                // after the event.
                if(Config.isManufacturer()||DebugController.beProducMode){
                    startTimeL = DateUtils.parse_yyyyMMddHHmmss(txjEvent.getEventTime()).getTime() ;
                    endTimeL = SharedUtils.getInt("switch_txj_ecg_times", 1)*30*1000 + DateUtils.parse_yyyyMMddHHmmss(txjEvent.getEventTime()).getTime();
                }else {
                    // Otherwise the window is centred on the event: 30 s before to 30 s after, 60
                    // s in total.
                    startTimeL   = DateUtils.parse_yyyyMMddHHmmss(txjEvent.getEventTime()).getTime() - 30 * 1000;
                    endTimeL = DateUtils.parse_yyyyMMddHHmmss(txjEvent.getEventTime()).getTime() + 30 * 1000;
                }
                sensorFileInfo.startTime = DateUtils.getTimeString(startTimeL,1);
                sensorFileInfo.endTime = DateUtils.getTimeString(endTimeL,1);
                sensorFileInfo.userId = SharedUtils.getString("key_user_id");
                return Observable.just(sensorFileInfo);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<SensorFileInfo>() {
            @Override
            public void accept(SensorFileInfo s) throws Exception {
                DataBaseHelper.getInstance().insert(s);
                mFilterWorker.put(new FilterWorker.Worker(s,0));
            }
        }, throwable -> XJKLog.i(TAG, "sensor file event failed: " + throwable));
    }

    @Subscribe
    public void receivedFileHead(ECGStateEvent event) {
        // Filtering is paused for as long as a live ECG session runs and resumed when it ends.
        if (event.startEcg) {
            mFilterWorker.pause();
        } else {
            mFilterWorker.resume();
        }
    }

    @Subscribe
    public void receivedBtState(BTStateEvent event){
        // A negative Bluetooth state resumes filtering, so a dropped connection does not leave it
        // paused.
        if(event.state<0){
            mFilterWorker.resume();
        }
    }

    /**
     * Called by FilterWorker when a sensor file is done; on success it creates or updates the
     * ECGInfo row, links it back to the sensor row and queues the upload.
     */
    @Override
    public void onFinished(SensorFileInfo file, boolean success) {
        if (success) {
            // The filtered output path is derived from the raw file's path; its size is read from
            // that file.
            String ecgPath = FileInfo.getEcgPathByFileHead(file.path);
            File dstFile = new File(ecgPath);
            // The start time is moved 2 s later, e.g. 12:00:00 becomes 12:00:02, and the shifted
            // value is used both for the lookup and for the stored start.
            File srcFile = new File(file.path);
            // 开始时间后移两秒
            String fixedStartTime = DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmmss(file.startTime).getTime()+2000);

            // An existing row for the same user and shifted start is reused, so re-filtering the
            // same recording updates that row instead of adding another.
            QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                    .whereEquals("userId", SharedUtils.getString("key_user_id")).whereAppendAnd()
                    .whereEquals("startTime", fixedStartTime);


            List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(queryBuilder);
            ECGInfo ecgInfo;
            if(ecgInfoList!=null && ecgInfoList.size()>0){
                ecgInfo = ecgInfoList.get(0);
            }else {
                ecgInfo = new ECGInfo();
            }

            // path keeps the raw file and filterPath the filtered one; checkUnUploadFile tests
            // path, checkAndClearUploadedV1File deletes filterPath.
            ecgInfo.path = srcFile.getPath();
            ecgInfo.filterPath = dstFile.getPath();
            ecgInfo.size = dstFile.length();
            ecgInfo.deviceNumber = FileInfo.getDeviceNumberFromFile(file.path);
            // The hash is of the raw file, not the filtered one; it becomes the key that links
            // this row to the sensor row through ECGMd5.
            ecgInfo.md5 = SecurityUtils.md5(srcFile);
            ecgInfo.startTime = fixedStartTime;
            XJKLog.i(TAG, "定位ECG时间异常3："+ecgInfo.startTime);
            ecgInfo.endTime = file.endTime;
            ecgInfo.userId = SharedUtils.getString("key_user_id");

            // Year, month and day are stored as growing integers for range queries: March 5 gives
            // year, year*100+3 and year*10000+305.
            Calendar c = Calendar.getInstance();
            c.setTime(DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime));
            ecgInfo.year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            ecgInfo.month = ecgInfo.year * 100 + c.get(Calendar.MONTH) + 1;
            ecgInfo.day = ecgInfo.month * 100 + c.get(Calendar.DAY_OF_MONTH);

            // A non-zero VIP type makes the record visible and stores that type; type 0 stores it
            // hidden.
            if(SharedUtils.getInt("key_vip_type",0) != 0){
                ecgInfo.isShow = true;
                ecgInfo.saveFilePayType = SharedUtils.getInt("key_vip_type",0);
                DataBaseHelper.getInstance().insert(ecgInfo);
            }else {
                ecgInfo.isShow = false;
                DataBaseHelper.getInstance().insert(ecgInfo);
            }
            XJKLog.i("历史数据：","onFinished save ecgInfo end:"+ecgInfo.toString());
            XJKLog.i("----------------------------------：","MD5:"+ecgInfo.md5);
            // This link is what the upload callback, checkUnUploadFile and
            // checkAndClearUploadedV1File query by.
            file.ECGMd5 = ecgInfo.md5;
            DataBaseHelper.getInstance().insert(file);
            this.mEcgUploadWorker.put(ecgInfo);
            // Sticky, so a subscriber registering later still receives the last stored record.
            EventBus.getDefault().postSticky(new SensorFileStoreEvent(ecgInfo));
            XJKLog.i("历史数据：","onFinished post SensorFileStoreEvent:"+ecgInfo.toString());
        } else {
            // On failure the file is requeued only while it still exists on disk; a missing file
            // is dropped and its row stays.
            if (FileUtils.checkFileExists(file.path)) {
                mFilterWorker.put(new FilterWorker.Worker(file, 0));
            }
        }
    }



    /**
     * Called by ECGUploadWorker after an upload attempt; the sensor row is found through the
     * ECGMd5 link set in the filter callback.
     */
    @Override
    public void onFinished(ECGInfo file, boolean success){
        if(success){ //成功
            QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<>(SensorFileInfo.class)
                    .whereEquals("ECGMd5", file.md5);
            List<SensorFileInfo> sensorFileInfoList = DataBaseHelper.getInstance().query(queryBuilder);

            // With VIP type 0 only the finish event is posted, with the sensor row or null; the
            // rows are not marked as uploaded.
            if(SharedUtils.getInt("key_vip_type",0) == 0){
                SensorFileInfo sensorFileInfo = null;
                if(sensorFileInfoList!=null && sensorFileInfoList.size()>0){
                    sensorFileInfo = sensorFileInfoList.get(0);
                }
                // Both branches post the same event, so the current activity does not change the
                // outcome.
                if(XJKApplication.getInstance().getCurrentActivityName().contains("RealECGActivity")||
                        XJKApplication.getInstance().getCurrentActivityName().contains("TXJRealECGActivity")){
                    EventBus.getDefault().post(new EcgUploadFinishEvent(file,sensorFileInfo));
                }else {
                    EventBus.getDefault().post(new EcgUploadFinishEvent(file,sensorFileInfo));
                }

                XJKLog.i("历史数据：","上传本地数据完成，并删除本地数据库"+String.valueOf(sensorFileInfo));
            }else {
                // Other VIP types mark both rows as uploaded and save them, but only when a linked
                // sensor row is found; otherwise nothing is posted.
                if (sensorFileInfoList != null && sensorFileInfoList.size() > 0) {
                    SensorFileInfo sensorFileInfo = sensorFileInfoList.get(0);
                    sensorFileInfo.isUpload = true;
                    DataBaseHelper.getInstance().insert(sensorFileInfo);

                    file.isUpload = true;
                    DataBaseHelper.getInstance().insert(file);

                    EventBus.getDefault().post(new SensorFileUploadEvent(file));
                }
            }
        }else{
            // The -1 argument marks a failed upload, with no sensor row attached.
            EventBus.getDefault().post(new EcgUploadFinishEvent(file, null, -1));
        }
    }

    /**
     * Lazily created on first call through the Create holder.
     */
    public static FileController getInstance() {
        return FileController.Create.INSTANCE;
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void receivedNetworkStateEvent(NetworkStateEvent event) {
        XJKLog.i(TAG, "receivedNetworkStateEvent=====================================");
        // Any network event triggers a rescan, but only while the network is working.
        if(NetworkUtils.isWork()){
            checkUnUploadFile();
        }
    }

    /**
     * Requeues unfinished work from the database: sensor files go to upload if their ECG record's
     * raw file exists, otherwise back to filtering; Bluetooth files go straight to their upload
     * worker.
     */
    public void checkUnUploadFile(){

        // Both queries run on an io thread, and the two scans are independent of each other.
        ECGModel.getUnUploadFile().subscribeOn(Schedulers.io()).subscribe(new Consumer<List<SensorFileInfo>>() {
            @Override
            public void accept(List<SensorFileInfo> sensorFileInfos) throws Exception {

                XJKLog.i(TAG, "待上传文件 size=" + sensorFileInfos.size());
                for (SensorFileInfo sensorFile : sensorFileInfos) {

                    // A row whose raw file is gone cannot be filtered or uploaded, so it is
                    // deleted.
                    if (!FileUtils.checkFileExists(sensorFile.path)) {
                        DataBaseHelper.getInstance().delete(sensorFile);
                        continue;
                    }

                    // Newest start time first, so the most recent ECG record for this hash is the
                    // one checked.
                    QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                            .whereEquals("md5", sensorFile.ECGMd5).appendOrderDescBy("startTime");
                    List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(queryBuilder);
                    if(ecgInfoList!=null && ecgInfoList.size()>0){
                        ECGInfo ecgInfo = ecgInfoList.get(0);
                        // An existing raw file means filtering already produced the record, so
                        // only the upload is repeated.
                        if (FileUtils.checkFileExists(ecgInfo.path)) {
                            XJKLog.i(TAG, "待上传文件 " + JsonUtils.toJson(sensorFile)+"\n"+JsonUtils.toJson(ecgInfo));
                            mEcgUploadWorker.put(ecgInfo);
                            continue;
                        }
                    }
                    // Reached when no ECG record exists or its raw file is missing; the file is
                    // filtered again, which recreates the record.
                    if (null != mFilterWorker) {
                        mFilterWorker.put(new FilterWorker.Worker(sensorFile, 0));
                    }
                }
            }
        });

        // Every un-uploaded Bluetooth file is queued, including ones already queued in this
        // session.
        ECGModel.getUnUploadBtFile().subscribeOn(Schedulers.io()).subscribe(new Consumer<List<BtFileInfo>>() {
            @Override
            public void accept(List<BtFileInfo> btFileInfos) throws Exception {
                for(BtFileInfo info:btFileInfos){
                    mBtFileUploadWorker.put(info);
                }
            }
        });
    }


    /**
     * Exposes the upload worker built by init; null before init.
     */
    public ECGUploadWorker getmEcgUploadWorker() {
        return mEcgUploadWorker;
    }

    /**
     * Deletes uploaded sensor files whose path contains ".data", together with their rows and the
     * linked ECG record and filtered file.
     */
    public void checkAndClearUploadedV1File() {
        // The true argument selects the list logged below as already uploaded; the work runs on an
        // io thread.
        ECGModel.getEcgFileList(true).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<SensorFileInfo>>() {
            @Override
            public void accept(List<SensorFileInfo> sensorFileInfos) throws Exception {

                XJKLog.i(TAG, "已上传文件 size=" + sensorFileInfos.size());
                for (SensorFileInfo sensorFile : sensorFileInfos) {

                    String path = sensorFile.path;
                    if(TextUtils.isEmpty(path)) continue;

                    // Paths without ".data" are skipped entirely, so their files and rows are
                    // kept.
                    if(!path.contains(".data")){
                        continue;
                    }

                    // The sensor row is deleted even if the file was already gone.
                    File oFile = new File(path);
                    if(oFile.exists()){
                        oFile.delete();
                    }

                    // The row is deleted before the ECG lookup, but its ECGMd5 value is still held
                    // in memory and used for the query.
                    DataBaseHelper.getInstance().delete(sensorFile);

                    // 源文件已删除 尝试删除筛选后的文件
                    QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                            .whereEquals("md5", sensorFile.ECGMd5);
                    // Only the first matching ECG record is removed; any further rows with the
                    // same hash remain.
                    List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(queryBuilder);
                    if(ecgInfoList!=null && ecgInfoList.size()>0){
                        ECGInfo ecgInfo = ecgInfoList.get(0);
                        // The filtered file is deleted here; the raw file at ecgInfo.path is the
                        // sensor file removed above.
                        String ecgPath = ecgInfo.filterPath;
                        if(!TextUtils.isEmpty(ecgPath)){
                            File eFile = new File(ecgPath);
                            if(eFile.exists()){
                                eFile.delete();
                            }
                        }
                        DataBaseHelper.getInstance().delete(ecgInfo);
                    }
                }
            }
        });

    }
}
