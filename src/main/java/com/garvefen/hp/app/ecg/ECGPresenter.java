/*
 * Drives the screen for one ECG record. It decodes the recording behind an ECGInfo and pages
 * through long recordings in short windows, optionally running them through the native display
 * filter. It also syncs remarks and the collect flag with the server and the local database, turns
 * a downloaded analysis file into a per-sample AI data array, draws waveform snapshot bitmaps and
 * requests orders. Paging runs showNext → decodeBig → getDataByTimeOffset; decoded packets are
 * shared through mEcgCacheMap, which decodeBig fills in parallel via readCache and which
 * CalcPacketIndex reads to find the first packet of a window. Block filtering in decodeBig depends
 * on saveBuffer running after every full block, so that fillBufferToFilter can pad the last
 * partial block. The constructor attaches the view before any request is started, because every
 * callback reports through view(), and onDestroy releases the packet cache.
 */
package com.garvefen.hp.app.ecg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.Responce;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ppg.PPGPresenter;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BeatsDisDataInfo;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGHrTimeInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.PPGModel;
import com.garvefen.hp.model.PayModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.V1FileToV3File;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.txj.decode.TXJECGDecoder;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.ScreenUtil;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.watch.decode.BigECGDecoder;
import com.garvefen.hp.watch.decode.ECGDecoder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 心电图Presenter
 */
public class ECGPresenter extends BaseECGPresenter<ECGView> {
    /**
     * Pattern with no separators, year through second, giving a 14-character string;
     * SimpleDateFormat instances are not thread-safe, so sharing this static one across threads
     * needs care.
     */
    private static final SimpleDateFormat FORMAT_FILENAME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    /**
     * The record currently shown. refreshEcgInfo replaces it; showNext and prepareEhrOrDhr rewrite
     * its path and filterPath and then persist it, so those changes show up in later work calls.
     */
    private ECGInfo mEcgInfo;
    /**
     * Companion PPG presenter; it stays null when the two-argument constructor is used.
     */
    private PPGPresenter mPpgPresenter;
    /**
     * Decoded samples per packet, keyed by the packet's 0-based ordinal in the packet list and
     * holding values already shifted around zero. It is a Hashtable so that the worker threads in
     * decodeBig can put into it concurrently. clearCache sets it to null.
     */
    Map<Integer, Integer[]> mEcgCacheMap = new Hashtable<>();
    /**
     * Destination and source rectangles for the background bitmap, rebuilt at full background size
     * on each drawWave call.
     */
    private Rect rect;
    private Rect srcRect;
    /**
     * Guard for drawWaveByDhr: once set, later calls start no new thread, and nothing in this
     * class clears it, so a presenter draws DHR images once.
     */
    private Thread drawDhrThread;
    /**
     * Per-record folder for DHR images, ending with a separator so file names can be appended
     * directly.
     */
    private String dhrFilePath;
    private int mSampleRatio;

    /**
     * Only the record reference changes; the packet cache and the saved filter block are left as
     * they are.
     */
    public void refreshEcgInfo(ECGInfo ecgInfo) {
        mEcgInfo = ecgInfo;
    }

    /**
     * Delegates to the two-argument constructor first, so the view is attached and the optional
     * server lookup has started before the PPG presenter is stored.
     */
    public ECGPresenter(ECGView view, ECGInfo ecgInfo, PPGPresenter ppgPresenter) {
        this(view, ecgInfo);
        mPpgPresenter = ppgPresenter;
    }

    /**
     * Attaches the view before anything else because queryEcgInfoById, started at the end, reports
     * through view().
     */
    @SuppressWarnings("unchecked")
    public ECGPresenter(ECGView view, ECGInfo ecgInfo) {
        super(ecgInfo);
        attach(view);
        if (mEcgCacheMap == null) {
            mEcgCacheMap = new Hashtable<>();
        }
        // The map is emptied so that a new presenter never starts paging with packets from an
        // earlier record.
        mEcgCacheMap.clear();
        System.gc();
        this.mEcgInfo = ecgInfo;
        // The server is asked for details only for a record that has not been analysed (analysis
        // 0), has a server id and is not of type "group"; the answer reaches the view through
        // queryEcgInfoByIdSuccess.
        if (mEcgInfo != null && mEcgInfo.analysis == 0 && !TextUtils.isEmpty(mEcgInfo.id) && !StringUtils.equals(mEcgInfo.type,"group")) {
            queryEcgInfoById(mEcgInfo.id);
        }

    }

    /**
     * Empties the cache and drops the map itself; CalcPacketIndex treats a null map as "nothing
     * cached" and starts from the first packet.
     */
    public void clearCache(){
        if (mEcgCacheMap != null) {
            mEcgCacheMap.clear();
            mEcgCacheMap = null;
        }
        System.gc();
    }

    /**
     * The parent's teardown runs first, then the decoded packets are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearCache();
    }

    /**
     * Forwards a finished decode to the view; the log shows the number of channels, taken from the
     * length of the outer data array.
     */
    @Override
    public void onDecode(DecodedData decodedData) {
        Log.i(tag, "解析完成 通道：" + decodedData.data.length);
        view().onDecode(decodedData);
    }

    /**
     * Decode failures reach the view without the throwable; the cause appears only in this log
     * line.
     */
    @Override
    public void onDecodeError(Throwable throwable) {
        Log.i(tag, "解析错误");
        view().onDecodeError();
    }

    /**
     * The sample rate reported during decoding is passed on unchanged so the view can size its
     * time axis.
     */
    @Override
    public void onSample(int sampleRatio) {
        Log.i(tag, "获得采样率：" + sampleRatio);
        view().notifySample(sampleRatio);
    }

    /**
     * Same as work(isFilter, false): the file check in checkAndDownload is not skipped.
     */
    public void work(boolean isFilter) {
        work(isFilter, false);
    }

    public void work(boolean isFilter, boolean forceDecode) {
        checkAndDownload(isFilter, forceDecode);
    }

    /**
     * With forceDecode the local-file check is skipped. Otherwise checkFileValid decides. A valid
     * record is decoded unless it still has to be uploaded. A missing file takes one of two paths
     * depending on the device type.
     */
    private void checkAndDownload(boolean isFilter, boolean forceDecode) {
        if (forceDecode || checkFileValid(mEcgInfo)) {
            // A vip type of 0 (also the default when the key is unset) combined with an empty
            // server id means the record has not reached the server yet, so the view is told to
            // wait for the upload and nothing is decoded.
            if (SharedUtils.getInt("key_vip_type", 0) == 0 && TextUtils.isEmpty(mEcgInfo.id)) {
                view().waitUploading();
                return;
            }
            decode(isFilter, forceDecode);
        } else {
            // Records from "txj" devices keep their database row and the user is asked to pull the
            // file from the device; any other record whose file is gone is reported and its row is
            // deleted, so it will not be listed again.
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")) {
                view().onTxjFileNotDownloadFromDevice();
            } else {
                view().onError(XJKApplication.getInstance().getString(R.string.file_not_exist));
                XJKLog.e(tag, "删除异常数据:" + mEcgInfo.toString());
                DataBaseHelper.getInstance().delete(mEcgInfo);
            }
        }
    }

    /**
     * 查询咨询状态
     */
    public void queryCounselStatus() {
        // Without a stored user id there is nothing to query, so the method returns without
        // telling the view.
        String userId = SharedUtils.getString("key_user_id");
        if (userId == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // The request passes through the base class's applyDestroyEvent transformer, and its
        // result is delivered on the Android main thread, where the view call is made.
        HttpEngine.api().queryCounselStatus(userId)
                .compose(applyDestroyEvent())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<CounselStatusInfo>>(ECGPresenter.this) {
                    @Override
                    public void success(@NonNull Result<CounselStatusInfo> result) {
                        view().queryCounselStatusSuccess(result.result);
                    }

                    // Failure and error go straight to ObserverHandler's default handling; only
                    // success reaches the view.
                    @Override
                    public void failed(@NonNull Result<CounselStatusInfo> result) {
                        super.failed(result);
                    }

                    @Override
                    public void error(@Nullable Throwable throwable) {
                        super.error(throwable);
                    }
                });
    }

    /**
     * Sends the remark, collect flag, mark name and mark data for fileId to the server together
     * with the file's name and device number. The local row is updated whatever the server
     * answers. A remark that fails to upload is stored as an OffLineRemakeInfo and still reported
     * to the view as saved. A failed collect change is reported as an error.
     */
    public void updateEcgInfo(ECGInfo info,final String fileId, final String markName, final int isOwn, final int isCollect, final String remark, final boolean isRemark,final String markData) {
        ECGInfo tempECGInfo;
        // Changes go to a clone, so the caller's object keeps its old values until the view
        // receives the updated copy; if cloning is refused, the caller's own object is edited
        // instead.
        try {
            tempECGInfo = (ECGInfo) info.clone();
        } catch (CloneNotSupportedException e) {
            tempECGInfo = info;
        }
        // Queued for a later retry only when a remark update fails or errors; a successful remark
        // update deletes any pending row for this fileId.
        final OffLineRemakeInfo offLineRemakeInfo = new OffLineRemakeInfo();
        offLineRemakeInfo.fileId = fileId;
        offLineRemakeInfo.dataRemark = remark;
        // Mark data is kept in the retry record only in manufacturer or production mode; otherwise
        // the field stays unset.
        if (Config.isManufacturer()||DebugController.beProducMode) {
            offLineRemakeInfo.markData = markData;
        }

        final ECGInfo finalEcginfo = tempECGInfo;
        finalEcginfo.isOwn = isOwn;
        finalEcginfo.isCollect = isCollect;
        finalEcginfo.dataRemark = remark;
        //内部生产信息
        if (Config.isManufacturer()||DebugController.beProducMode) {
            finalEcginfo.markData = remark;
        }
        // Only the last path segment is sent, e.g. "/x/y/rec.jkwall" becomes "rec.jkwall"; an
        // empty or null path is sent as it is.
        String name = null;
        name = finalEcginfo.path;
        if (!TextUtils.isEmpty(name)) {
            name= name.substring(name.lastIndexOf(File.separator) + 1);
        }

        // The device number comes from the recording file itself through FileInfo and is sent
        // along as the mac argument.
        String mac = FileInfo.getDeviceNumberFromFile(finalEcginfo.path);

        final ObserverHandler observerHandler;
        HttpEngine.api().updateEcgBaseInfo(fileId, markName, isOwn, isCollect, remark,markData,name,mac)
                .compose(applyDestroyEvent())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<Result<String>>() {
                    @Override
                    public void accept(Result<String> response) throws Exception {
                        // Only the first row matching the server id is updated; when no row
                        // exists, nothing is created here.
                        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                .whereEquals("id", fileId);
                        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
                        if (ecgInfos != null && ecgInfos.size() > 0) {
                            ECGInfo info = ecgInfos.get(0);
                            info.isCollect = isCollect;
                            // A null remark leaves the stored remark untouched, so a collect-only
                            // call does not wipe an existing remark.
                            if (remark != null) {
                                info.dataRemark = remark;
                            }
                            DataBaseHelper.getInstance().insert(info);
                        }

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observerHandler = new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> response) {
                        // Results that do not report success end up here with no view callback.
                        if (response.isSuccess()) {
                            if (isRemark) {
                                view().onRemarkUpdateSuccess(finalEcginfo, remark);
                                // Removes the pending offline remark for this file once the server
                                // has accepted a remark, so it is not sent again.
                                DataBaseHelper.getInstance().delete(QueryBuilder.create(OffLineRemakeInfo.class).whereEquals("fileId", fileId).getwhereBuilder(), DataBaseHelper.OperateType.Single, true);
                            } else {
                                view().onCollectUpdateSuccess(finalEcginfo, isCollect == 1);
                            }

                            //内部生产信息
                            if (Config.isManufacturer()||DebugController.beProducMode) {
                                // A null reason tells the production-mode view that the mark data
                                // was saved.
                                view().manufacturerOnDataRemarkUpdate(null);
                            }
                        }
                    }

                    // In production mode the server's reason is passed to the view first, whatever
                    // kind of update was made.
                    @Override
                    public void failed(Result<String> result) {
                        //内部生产信息
                        if (Config.isManufacturer()||DebugController.beProducMode) {
                            view().manufacturerOnDataRemarkUpdate(result.reason);
                        }

                        // A failed remark is kept locally: the retry record is stored, the local
                        // row gets the new remark and flag, and the view is told it succeeded. A
                        // failed collect change is reported with the server's reason instead.
                        if (isRemark) {
                            DataBaseHelper.getInstance().insert(offLineRemakeInfo);
                            //同步本地记录
                            QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                    .whereEquals("id", fileId);
                            List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
                            if (ecgInfos != null && ecgInfos.size() > 0) {
                                ECGInfo info = ecgInfos.get(0);
                                info.isCollect = isCollect;
                                if (remark != null) {
                                    info.dataRemark = remark;
                                }
                                DataBaseHelper.getInstance().insert(info);
                            }
                            view().onRemarkUpdateSuccess(finalEcginfo, remark);

                        } else {
                            view().onCollectError(result.reason);
                        }
                    }

                    @Override
                    public void error(Throwable throwable) {
                        // A network error on a remark is handled like a server failure (offline
                        // record, local row updated, success shown); for collect changes the base
                        // handler deals with the throwable.
                        if (isRemark) {
                            DataBaseHelper.getInstance().insert(offLineRemakeInfo);
                            QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                    .whereEquals("id", fileId);
                            List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
                            if (ecgInfos != null && ecgInfos.size() > 0) {
                                ECGInfo info = ecgInfos.get(0);
                                info.isCollect = isCollect;
                                if (remark != null) {
                                    info.dataRemark = remark;
                                }
                                DataBaseHelper.getInstance().insert(info);
                            }
                            view().onRemarkUpdateSuccess(finalEcginfo, remark);
                        } else {
                            super.error(throwable);
                        }
                    }
                });
    }

    /**
     * 提交心电分析
     *
     * @param ecg
     */
    public void analyseEcg(ECGInfo ecg) {
        // The record's server id is the business id the analysis request is submitted under.
        String bizId = ecg.id;
        HttpEngine.api().analyseEcg(bizId)
                .compose(applyDestroyEvent())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<Result<String>>() {
                    @Override
                    public void accept(Result<String> response) throws Exception {
                        // Runs on the io scheduler and only logs the raw response before it moves
                        // to the main thread.
                        XJKLog.i(tag, response.toString());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> response) {
                        XJKLog.i(tag, response.toString());
                        // The success message is shown through view().onError, the same channel
                        // used for failures, so the view displays it as a plain message.
                        view().onError(XJKApplication.getInstance().getString(R.string.submit_success_message_after_analysis));
                    }

                    @Override
                    public void failed(Result<String> result) {
                        view().onError(result.reason);
                    }
                });
    }

    /**
     * Output streams opened by initTestRecord; they stay null until it runs and remain null if
     * opening fails.
     */
    FileOutputStream mFos;
    FileOutputStream mFosAfter;

    /**
     * Creates or truncates two text files in the app's external Download folder; if either cannot
     * be opened, the exception is printed and the stream stays null.
     */
    private void initTestRecord() {
        try {
            mFos = new FileOutputStream(new File((XJKApplication.getInstance().getApplicationContext().getExternalFilesDir("Download") + "/his_ecg_input_raw.txt")));
            mFosAfter = new FileOutputStream(new File((XJKApplication.getInstance().getApplicationContext().getExternalFilesDir("Download") + "/his_ecg_input_after.txt")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示下一段心电
     *
     * @param isOffline
     * @param isFilter
     * @param currentTime
     * @param nextTime
     */
    public void showNext(boolean isOffline, boolean isFilter, long currentTime, int nextTime) {
        // Offline records skip the local-file check, because their data is fetched by id in the
        // first stage when the file is missing.
        if (isOffline || checkFileValid(mEcgInfo)) {
            view().showLoading();
            view().updateView("显示请稍后");
            // No scheduler is applied to this chain, so the conversion, file checks and decodeBig
            // run on the thread that calls showNext, except where LoadModel.loadFile emits on a
            // thread of its own.
            Observable.just(mEcgInfo)
                    .flatMap(new Function<ECGInfo, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(ECGInfo info) throws Exception {
                            String path = info.path;
                            String temppath;
                            File originalFile;
                            // Paths containing ".data" hold the older file format and are
                            // converted or discarded before any reading.
                            if(!TextUtils.isEmpty(path)&&path.contains(".data")){//将V1的文件转换成V3的文件
                                // When a download url exists, the old local file, its filtered
                                // copy and the database row are all removed; info.path still names
                                // the deleted file, so the existence check below fails and the
                                // file is downloaded again.
                                if(!TextUtils.isEmpty(info.url)){

                                    originalFile = new File(path);
                                    if (originalFile.exists()) {
                                        originalFile.delete();
                                    }
                                    String filterPath = info.filterPath;
                                    if (!TextUtils.isEmpty(filterPath)) {
                                        File filterFile = new File(filterPath);
                                        if (filterFile != null && filterFile.exists()) {
                                            filterFile.delete();
                                        }
                                    }
                                    DataBaseHelper.getInstance().delete(info);

                                }else {
                                    // The converted file goes next to the old one with its
                                    // extension replaced, e.g. "/d/rec.data" becomes
                                    // "/d/rec.jkwall"; a path without a dot is converted in place.
                                    String tempUserId = SharedUtils.getString("key_user_id");
                                    int index = path.lastIndexOf(".");
                                    if (index != -1) {
                                        temppath = path.substring(0, index) + ".jkwall";
                                    } else {
                                        temppath = path;
                                    }
                                    boolean tempFlag = V1FileToV3File.changeHead(path, temppath, tempUserId);
                                    //原文件
                                    originalFile = new File(path);
                                    //替换文件
                                    File replaceFile;
                                    // After a successful conversion the row is re-keyed: the old
                                    // row is deleted, md5 and path point to the new file, and
                                    // filterPath is cleared so a stale filtered copy is not
                                    // reused. The SensorFileInfo matched by the old md5 is moved
                                    // over too. Only then is the original file deleted.
                                    if (tempFlag) {
                                        replaceFile = new File(temppath);
                                        //文件改变完删除原先的数据库 info
                                        DataBaseHelper.getInstance().delete(info);
                                        String tempMd5 = SecurityUtils.md5(replaceFile);
                                        String md5 = info.md5;
                                        info.md5 = tempMd5;
                                        info.path = temppath;
                                        info.filterPath = "";
                                        QueryBuilder<SensorFileInfo> inSFIQb = new QueryBuilder<>(SensorFileInfo.class)
                                                .whereEquals("ECGMd5", md5);
                                        List<SensorFileInfo> inSensorFileinfo = DataBaseHelper.getInstance().query(inSFIQb);
                                        if (inSensorFileinfo != null && inSensorFileinfo.size() > 0) {
                                            SensorFileInfo sen = inSensorFileinfo.get(0);
                                            sen.path = temppath;
                                            sen.md5 = tempMd5;
                                            DataBaseHelper.getInstance().insert(sen);
                                        }
                                        //插入新的数据
                                        DataBaseHelper.getInstance().insert(info);
                                        //删除原本的v1文件
                                        originalFile.delete();

                                    }
                                }

                            }

                            // An existing local file is used directly; otherwise a file named from
                            // the record's start time minus two seconds is downloaded into the
                            // sensor folder for that time.
                            if (FileUtils.checkFileExists(info.path)) {
                                return Observable.just(info.path);
                            } else {
                                //由开始时间生成时间戳文件名
                                Date date = DateUtils.parse_yyyyMMddHHmmss(info.startTime);
                                String dataUrl = info.dataUrl;
                                String fileName = DateUtils.getTimeString(date.getTime() - 2000, 6);
                                String outputPath = FileUtils.getSensorPath(date.getTime()) + File.separator + fileName;

                                // Offline records are fetched by server id, online ones by their
                                // url.
                                if (isOffline) {
                                    return LoadModel.loadFile(info.id, outputPath);
                                } else {
                                    return LoadModel.loadFile(info.url, outputPath);
                                }
                            }
                        }
                    })
                    .flatMap(new Function<String, ObservableSource<float[]>>() {
                        @Override
                        public ObservableSource<float[]> apply(String path) throws Exception {
                            //没有后缀名的，需要添加合适的后缀名，否则不能检查文件头内容
                            if (FileDirUtils.noHaveSuffixName(path)) {
                                String extendNameByFileHead = FileInfo.getExtendNameByFileHead(path);
                                String newFileName = path + extendNameByFileHead;
                                FileUtils.renameFile(path,path+extendNameByFileHead);
                                path = newFileName;
                            }

                            // Only ".jkwall", ".jkcall" and ".txjall" files can be paged; anything
                            // else fails the chain with a message, which the subscriber turns into
                            // a download-failed toast.
                            if (!path.contains(".jkwall") && !path.contains(".jkcall") && !path.contains(".txjall")) {
                                throw new IOException(XJKApplication.getInstance().getString(R.string.wrong_file_type_cannot_analysis));
                            }

                            // The final path is written back to the record so the next call finds
                            // the file locally.
                            mEcgInfo.path = path;
                            DataBaseHelper.getInstance().update(mEcgInfo);
                            long tempCurrentTime;
                            // currentTime is an absolute time in ms and nextTime a step in ms. The
                            // offset is measured from the record's start: 300 000 ms after the
                            // start with a step of 8 000 gives 308 000 ms.
                            tempCurrentTime = currentTime - DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() + nextTime;
                            // Duration in whole seconds, from start and end each truncated to
                            // seconds before subtracting.
                            long totalTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000 - DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() / 1000;

                            // Offsets before the start snap to 0 and offsets past the end snap to
                            // the last second; a toast tells the user which edge was reached.
                            if (tempCurrentTime < 0) {
                                view().toast("已到文件头部");
                                tempCurrentTime = 0;
                            } else if (tempCurrentTime / 1000 > totalTime) {
                                view().toast("已到文件尾部");
                                tempCurrentTime = totalTime * 1000;
                            }

                            XJKLog.i("24小时文件", "currentTime：" + DateUtils.format_yyyyMMddHHmmss(currentTime) + " nextTime:" + nextTime + " offset:" + tempCurrentTime);
                            return decodeBig(mEcgInfo.path, isFilter, tempCurrentTime);
                        }
                    })
                    .compose(applyDestroyEvent())
                    .subscribe(new SampleObserver<float[]>() {
                        @Override
                        public void onNext(float[] o) {
                            if (isAttach()) {
                                view().dismissLoading();

                                // An empty array is what decodeBig returns when no filter instance
                                // is free or filter setup fails, so it is shown as a decode error
                                // rather than a blank window.
                                if (o.length > 0) {
                                    XJKLog.d(tag, "----------------------通知界面更新" + System.currentTimeMillis());
                                    view().onDecodeBig(currentTime, nextTime, o);
                                } else {
                                    view().onDecodeError();
                                }
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every failure in the chain, including a wrong file type or a failed
                            // conversion, is shown as a failed download.
                            XJKLog.i(tag, e.getMessage());
                            if (isAttach()) {
                                view().toast(R.string.file_download_failed);
                                view().dismissLoading();
                            }
                        }
                    });
        } else {
            // Same missing-file handling as checkAndDownload: "txj" records keep their row, other
            // records are deleted.
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")) {
                view().onTxjFileNotDownloadFromDevice();
            } else {
                view().onError(XJKApplication.getInstance().getString(R.string.file_not_exist));
                XJKLog.e(tag, "删除异常数据2:" + mEcgInfo.toString());
                DataBaseHelper.getInstance().delete(mEcgInfo);
            }
        }

    }

    /**
     * @param path       文件路径
     * @param isFilter   是否滤波
     * @param timeOffset 开始时间偏移（单位毫秒）
     * @return observable for data
     * @throws IOException 文件读取出错
     */
    private Observable<float[]> decodeBig(String path, boolean isFilter, long timeOffset) throws IOException {
        // Reads the V3 header for sample rate and gain, finds every packet's file position, fills
        // the packet cache in parallel on first use, then takes a window of up to 5 s before and 8
        // s after the offset. When filtering, the window is filtered as one stream so the filter
        // has lead-in, and the lead-in is cut off afterwards. The result is converted sample by
        // sample to display voltage.
        XJKLog.i("24小时文件 耗时", "decodeBig");
        float[] data = {};

        // Defaults that are overwritten from the header before use.
        int sampleRatio = 256;
        float byGain = 1.0f;

        File file = new File(path);
        // Only the header's byte length is read here; the stream is not used for the packets,
        // which are read by position through RandomAccessFile.
        FileInputStream fis = new FileInputStream(file);
        byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        fis.read(buff);
        byte[] byData = FileHead.parseHead(buff);

        final ECGFileHeadV3 mEcgFileHead = new ECGFileHeadV3();
        mEcgFileHead.parse(byData);

        sampleRatio = (int) mEcgFileHead.fEcgSample;
        // Gain is stored in thousandths: a header value of 1000 gives a factor of 1.0.
        byGain = mEcgFileHead.byGain / 1000f;

        //获取包的偏移
        final List<Integer> packectList = DataEncrypt.getPacketList(mEcgFileHead, file);
        // With no packets there is nothing to decode, and null is returned instead of an
        // Observable.
        if (packectList == null || packectList.size() == 0) {
            Log.i(tag, "没有包头信息" + file.getName());
            return null;
        }

        // Only an empty cache triggers the parallel read, with one task per packet. The latch lets
        // the method continue only after every task has counted down, which each task does after
        // readCache returns, including when readCache cached nothing.
        if (mEcgCacheMap.size() == 0){//线程读取剩余的包，存储数据，加速读取解码速度
            CountDownLatch handlerInitLatch = new CountDownLatch(packectList.size());
            ExecutorService executorService = Executors.newCachedThreadPool();
            for (int i = 0; i < packectList.size(); i++) {
                int finalI = i;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Passes both the packet ordinal, used as the cache key, and the packet's
                        // byte position in the file.
                        readCache(finalI,packectList.get(finalI), mEcgFileHead, file);
                        handlerInitLatch.countDown();
                    }
                });
            }
            try {
                handlerInitLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Shut down only after all tasks have finished, so no queued read is dropped.
            executorService.shutdown();
        }


        XJKLog.i("24小时文件 耗时", "decodeBig 1");
        // Returns {before, after}; either part is null when its seconds were reduced to 0.
        Integer[][] bytes24hr = getDataByTimeOffset(packectList, timeOffset, mEcgFileHead, file);
        XJKLog.i("24小时文件 耗时", "decodeBig 2");

        Integer[] beforeByte = bytes24hr[0];
        Integer[] afterByte = bytes24hr[1];
        int diff;
        // diff is the number of lead-in samples; after filtering, that many samples are cut from
        // the front so only the after part is shown.
        if (beforeByte != null) {
            diff = beforeByte.length;
        } else {
            diff = 0;
        }

        // Without filtering the lead-in is not needed and only the after part is converted.
        if (!isFilter) {
            data = new float[afterByte.length];
            for (int i = 0; i < afterByte.length; i++) {
                data[i] = afterByte[i];
            }
        } else {//滤波
            //前后拼接数据
            Integer[] dataAfterMerge = new Integer[0];
            // At 256 Hz, 5 s before and 8 s after join into 1 280 + 2 048 = 3 328 samples, the
            // before part first.
            if (diff != 0) {
                dataAfterMerge = new Integer[beforeByte.length + afterByte.length];
                System.arraycopy(beforeByte, 0, dataAfterMerge, 0, beforeByte.length);
                System.arraycopy(afterByte, 0, dataAfterMerge, beforeByte.length, afterByte.length);
            } else {
                dataAfterMerge = new Integer[afterByte.length];
                System.arraycopy(afterByte, 0, dataAfterMerge, 0, afterByte.length);
            }

            int size = dataAfterMerge.length;
            float[] filtered = new float[size];

            // Three seconds of samples (768 at 256 Hz); once the first block is done, this array
            // is reused as the buffer for every later block.
            int[] mRawData = new int[(sampleRatio * 3)];
            int[] mEcgHrs = new int[dataAfterMerge.length];

            //滤波配置
            EcgDisplayFilter strategy = FilterResource.getInstance().getNativeFilter();
            // -1 means all native filter instances are in use; an empty array is returned so the
            // caller shows a decode error.
            int objId = FilterResource.getInstance().getFreeObj(false);
            if (objId == -1) {
                XJKLog.e(tag, "滤波资源不足，无法继续处理！");
                return Observable.just(new float[0]);
            }
            boolean init;
            XJKLog.i("24小时文件","滤波前数据："+ Arrays.toString(dataAfterMerge));

            try {
                boolean mFirstTimeFilter = true;
                int index = 0;
                int cursor = 0;
                int discardCount = 0;
                int[] buffer = null;

                // Filter type and hardware version both come from the record's file; for filter
                // type 4, the value 5 is passed in place of the hardware version.
                int filterId = FilterResource.getFiltTypeByHistoryFilename(mEcgInfo.path);
                int hardVer = FilterResource.getHardVerFromFile(mEcgInfo.path);
                init = EcgDisplayFilter.initEcgOptimization(filterId, objId, false, filterId == 4 ? 5 : hardVer);
                // A failed init gives the instance back before returning, so it is not left
                // reserved.
                if (!init) {
                    XJKLog.e(tag, "滤波初始化失败,实例ID:" + objId);
                    FilterResource.getInstance().setFree(objId);
                    return Observable.just(new float[0]);
                }

                //含有效数据段处理
                if (dataAfterMerge.length > 0) {
                    int oriEcgDatalen = dataAfterMerge.length;
                    int bufferLen;
                    // The first block is 4 s plus extra samples recorded in discardCount: 1 024 +
                    // 305 = 1 329 at 256 Hz, 2 048 + 609 = 2 657 at 512 Hz, and exactly 4 s with
                    // no extra at any other rate.
                    if (sampleRatio == 256) {
                        bufferLen = (sampleRatio << 2) + 305;
                        discardCount += 305;
                    } else if (sampleRatio == 512) {
                        bufferLen = (sampleRatio << 2) + 609;
                        discardCount += 609;
                    } else {
                        bufferLen = sampleRatio << 2;
                    }
                    buffer = new int[bufferLen];
                    mEcgHrs = new int[buffer.length];
                    // Samples are copied into the current buffer. Each time it fills, it is
                    // filtered and its output appended to filtered, the raw block is saved for
                    // padding the tail, and filling continues in the 3 s buffer from index 0.
                    for (int j = 0; j < oriEcgDatalen; j++) {
                        if (index < buffer.length) {
                            buffer[index] = dataAfterMerge[j];
                            mEcgHrs[index] = dataAfterMerge[j];
                            index++;
                            if (index == buffer.length) {
                                float[] handled = FilterResource.handleBlockFilter(buffer, tag, strategy, objId);
                                if (handled != null) {
                                    System.arraycopy(handled, 0, filtered, cursor, handled.length);
                                    cursor += handled.length;
                                }
                                mFirstTimeFilter = false;
                                // The copy is needed because the same mRawData array is refilled
                                // for every later block.
                                saveBuffer(buffer);
                                mEcgHrs = new int[mRawData.length];
                                buffer = mRawData;
                                index = 0;
                            }
                        } else {
                            XJKLog.e(tag, "块处理数据索引异常:" + index + " mFirstTimeFilter:" + mFirstTimeFilter);
                        }
                    }
                }

                // Samples left in the partial buffer plus discardCount are flushed in chunks of at
                // most the current block length. With 3 328 samples at 256 Hz, the 1 329 block and
                // two 768 blocks leave 463, so lastDataLen is 463 + 305 = 768, a single chunk of
                // 768.
                int lastDataLen = index + discardCount;
                while (true) {
                    int tempLen;
                    if (lastDataLen > mEcgHrs.length) {
                        tempLen = mEcgHrs.length;
                        lastDataLen = lastDataLen - tempLen;
                    } else {
                        tempLen = lastDataLen;
                        lastDataLen = 0;
                    }
                    // The part of the buffer after the leftover samples is filled from the end of
                    // the last saved raw block before filtering.
                    fillBufferToFilter(index, buffer);
                    float[] handled = FilterResource.handleBlockFilter(buffer, tag, strategy, objId);
                    if (handled != null) {
                        int handledLen = buffer.length;
                        // For a partial buffer, only tempLen output samples are kept, so padding
                        // beyond the flushed amount is dropped.
                        if (index != handledLen) {
                            index = 0;
                            handled = Arrays.copyOfRange(handled, 0, tempLen);
                        } else {
                            index = 0;
                        }
                        System.arraycopy(handled, 0, filtered, cursor, handled.length);
                        cursor += handled.length;
                        index = 0;
                    } else {
                        index = 0;
                    }
                    // The loop ends once nothing is left; filtered holds cursor valid samples,
                    // which become data.
                    if (lastDataLen <= 0) {
                        data = Arrays.copyOf(filtered, cursor);
                        cursor = 0;
                        break;
                    }
                }
            } catch (Exception e) {
                // On any exception data keeps the value it had (the empty initial array unless the
                // tail finished), and the instance is still freed below.
                e.printStackTrace();
                XJKLog.i(tag, "滤波异常：" + e.getLocalizedMessage());
            }
            // Every path that got a valid objId and reaches this point gives it back, whether
            // filtering finished or threw.
            FilterResource.getInstance().setFree(objId);
            XJKLog.i("24小时文件","滤波后数据："+ Arrays.toString(data));
            // Cuts the lead-in: with diff 1 280, output from index 1 280 on is kept.
            data = Arrays.copyOfRange(data, diff, data.length);
        }
        XJKLog.i("24小时文件 耗时", "decodeBig 3");
        // Both filtered and raw samples go through Utils.getShowEcg and are then scaled with the
        // header gain by toEcgVoltageWithFileTypeEx.
        for (int i = 0; i < data.length; i++) {
            data[i] = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg((int) data[i]), byGain);
        }
        XJKLog.i("24小时文件","滤波后数据2："+ Arrays.toString(data));
        XJKLog.i("24小时文件 耗时", "decodeBig 4");
        return Observable.just(data);
    }

    /**
     * Copy of the last full raw block, written by saveBuffer and read by fillBufferToFilter; it
     * persists across decodeBig calls.
     */
    int[] mRaw3sBufferForLastBlock;

    /**
     * Copies the final (length - size) samples of the saved block into positions size..end. With a
     * saved 768 block, size 463 and a 768 buffer, saved[463..767] fills buffer[463..767]. Without
     * a saved block, the buffer keeps whatever it held.
     */
    private void fillBufferToFilter(int size, int[] bufferToFilter) {
        int len = bufferToFilter.length - size;
        if (mRaw3sBufferForLastBlock != null) {
            System.arraycopy(mRaw3sBufferForLastBlock, (mRaw3sBufferForLastBlock.length - len), bufferToFilter, size, len);
        }
    }

    /**
     * A copy, because the caller keeps overwriting the same array.
     */
    void saveBuffer(int[] buffer) {
        mRaw3sBufferForLastBlock = Arrays.copyOf(buffer, buffer.length);
    }

    /**
     * Reads and decodes one packet for the warm-up in decodeBig. The data type in the header picks
     * the decoder. The packet header at the given byte position supplies the payload length, the
     * payload is read within the file's end and decoded, and its byte pairs become samples stored
     * under the ordinal index. Runs concurrently with other calls, each with its own
     * RandomAccessFile.
     */
    private void readCache(int index,int packetIndex, ECGFileHeadV3 mEcgFileHead, File file) {
        try {
            RandomAccessFile ras = new RandomAccessFile(file, "rw");
            ECGDecoder decoder;
            if (mEcgFileHead.byDataType == 34) {
                decoder = new TXJECGDecoder();
            } else {
                decoder = new BigECGDecoder();
            }

            //跳过文件头
            ras.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);
            XJKLog.i("24小时文件 耗时", "readCache 1");
            Integer[] ecg = mEcgCacheMap.get(packetIndex);
            if (ecg == null) {
                //定位到包头
                ras.seek(packetIndex);
                byte[] buff = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
                ras.read(buff);
                // The payload length is a 4-byte field at offset 12 of the packet header, read
                // with CommonUtils.convertToLong.
                int dataLen = (int) CommonUtils.convertToLong(4, buff, 12);
                // Bounding the buffer by the bytes left in the file keeps a damaged length field
                // from causing a huge allocation or a read past the end.
                buff = new byte[boundedPacketLength(dataLen, ras)];
                int emptyLen = ras.read(buff);
                if (emptyLen > 0) {
                    byte[] dataAsync = Arrays.copyOf(buff, emptyLen);
                    long threadId = Thread.currentThread().getId();
                    XJKLog.i("24小时文件 耗时", "readCache 5" + ", packetIndex:"+index+" packetPos:"+packetIndex+" threadId:"+threadId + " dataLen:"+dataAsync.length);
                    dataAsync = decoder.decode(dataAsync);
                    XJKLog.i("24小时文件 耗时", "readCache 511" + ", packetIndex:"+index+" packetPos:"+packetIndex+" threadId:"+threadId);
                    buff = dataAsync;
                } else {
                    buff = null;
                }
                // An empty read or empty decode output caches nothing for this packet; the task
                // still counts down in decodeBig.
                if (buff == null || buff != null && buff.length == 0) {
                    XJKLog.i("24小时文件", "readCache !!!!!!!!!!!!!!");
                    return;
                }
                int ecgLength = buff.length / 2;
                ecg = new Integer[ecgLength];
                for (int j = 0; j < ecg.length; j++) {
                    // 高低位解析为整型，然后减去默认偏移量
                    ecg[j] = ((buff[j * 2] & 0xff) << 8 | (buff[j * 2 + 1] & 0xff)) - 32767;
                }
                XJKLog.i("24小时文件 耗时", "readCache 511"+ ", packetIndex:"+index+" ecg.length:" + ecg.length);
                // Stored under the packet ordinal, the key getDataByTimeOffset and CalcPacketIndex
                // look up.
                mEcgCacheMap.put(index,ecg);
            }
            XJKLog.i("24小时文件 耗时", "readCache 6" + ", packetIndex:"+index+" packetPos:"+packetIndex);
            ras.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();

    }

    /**
     * 包数据长度限制在文件剩余字节数以内
     */
    private static int boundedPacketLength(int length, RandomAccessFile ras) throws IOException {
        long remaining = ras.length() - ras.getFilePointer();
        if (length < 0 || remaining <= 0) {
            return 0;
        }
        return (int) Math.min(length, remaining);
    }

    /**
     * 计算偏移时间获取前后数据
     *
     * @param packectList  包偏移列表
     * @param offset       当前显示时间偏移
     * @param mEcgFileHead 文件头
     * @param file         文件
     * @return 返回2个数组，前数据，后数据
     */
    private Integer[][] getDataByTimeOffset(List<Integer> packectList, long offset, ECGFileHeadV3 mEcgFileHead, File file) {
        // Number of samples each packet is assumed to hold when estimating the recording's total
        // length for the end-of-file checks below.
        int BLOCKBUFFERSIZE = 450000;//250 * 1800
        int dataLen = 0;//有效数据个数
        int readPointNum = 0;//有效包中一共1800秒内查询的数据的偏移量，如果超过dataOffset则停止查询
        Integer[][] result = new Integer[2][];

        int sampleRatio = (int) mEcgFileHead.fEcgSample;

        // Whole seconds, truncated: 308 000 ms gives 308 s, which at 256 Hz is sample 78 848.
        final int timeOffset = (int) (offset / 1000);
        //timeOffset 偏移到的时间位置
        int dataOffset = timeOffset * sampleRatio;
        int BEFORE_SECONDS = 5;
        int AFTER_SECONDS = 8;

        final int totalByte = packectList.size() * BLOCKBUFFERSIZE;
        // At offset 0 no before-data is taken. Below 8 s of samples the before window becomes
        // timeOffset seconds (3 s in gives 3 s). At or past the estimated end no after-data is
        // taken. Within 8 s of it the after window shrinks to the whole seconds left.
        if (dataOffset == 0) {
            BEFORE_SECONDS = 0;
        } else if (dataOffset < AFTER_SECONDS * sampleRatio) {//前面数据不足，则只取到timeOffset秒的前数据
            BEFORE_SECONDS = timeOffset;
        } else if (dataOffset >= totalByte) {
            AFTER_SECONDS = 0;
        } else if (dataOffset > totalByte - AFTER_SECONDS * sampleRatio) {//后面数据不足，则减少后数据秒数
            AFTER_SECONDS = (totalByte - dataOffset) / sampleRatio;
        }

        // Rolling buffer for the whole window: (5 + 8) × 256 = 3 328 samples at 256 Hz.
        Integer[] byte13s = new Integer[(AFTER_SECONDS * sampleRatio) + (BEFORE_SECONDS * sampleRatio)];
        try {
            RandomAccessFile ras = new RandomAccessFile(file, "rw");
            ECGDecoder decoder;
            if (mEcgFileHead.byDataType == 34) {
                decoder = new TXJECGDecoder();
            } else {
                decoder = new BigECGDecoder();
            }

            //跳过文件头
            ras.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);

            //计算第几个包
            CalcPacketIndex calcPacketIndex = new CalcPacketIndex(BEFORE_SECONDS, sampleRatio, dataOffset).invoke();
            int packetIndex = calcPacketIndex.getPacketIndex();
            readPointNum = calcPacketIndex.getReadPointNum();
            if (readPointNum < 0) {
                readPointNum = 0;
            }
            XJKLog.i("24小时文件", "timeOffset：" + timeOffset + "s " + "dataOffset:" + dataOffset + " BEFORE_SECONDS:" + BEFORE_SECONDS + " AFTER_SECONDS:" + AFTER_SECONDS + " packetIndex:" + packetIndex);

            //通过头部偏移量，得到要显示心电数据包的完整数据,去除包头并解密
            XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 1");
            // Walks packets from the starting one, decoding and caching any not yet cached, adding
            // their lengths to readPointNum and feeding them into the rolling buffer until the
            // window end is reached.
            for (int i = packetIndex; i < packectList.size(); i++) {
                Integer[] ecg = mEcgCacheMap.get(i);
                if( ecg == null) {
                    ras.seek(packectList.get(i));
                    byte[] buff = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
                    ras.read(buff);
                    int len = (int) CommonUtils.convertToLong(4, buff, 12);
                    buff = new byte[boundedPacketLength(len, ras)];
                    int emptyLen = ras.read(buff);
                    if (emptyLen > 0) {
                        byte[] dataAsync = Arrays.copyOf(buff, emptyLen);
                        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 5");
                        dataAsync = decoder.decode(dataAsync);
                        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 511");
                        buff = dataAsync;
                    } else {
                        buff = null;
                    }

                    // Packets that decode to nothing are skipped and do not advance readPointNum.
                    if (buff == null || buff != null && buff.length == 0) {
                        XJKLog.i("24小时文件", "!!!!!!!!!!!!!!");
                        continue;
                    }
                    int ecgLength = buff.length / 2;
                    ecg = new Integer[ecgLength];
                    for (int j = 0; j < ecg.length; j++) {
                        // 高低位解析为整型，然后减去默认偏移量
                        ecg[j] = ((buff[j * 2] & 0xff) << 8 | (buff[j * 2 + 1] & 0xff)) - 32767;
                    }
                    mEcgCacheMap.put(i,ecg);
                }

                readPointNum += ecg.length;
                //如果到达读取点，再读取后8秒数据进行合并
                if (readPointNum >=  dataOffset + AFTER_SECONDS * sampleRatio) {
                    XJKLog.i("24小时文件", "readPointNum gt：" + readPointNum + " ecg.length:" + ecg.length + " dataOffset:" + dataOffset + " dataOffset + afterPoints:" + (dataOffset + AFTER_SECONDS * sampleRatio));
                    // Only the part of this packet up to the window end is appended. With the end
                    // at 80 896, readPointNum 82 000 after a 4 000-sample packet gives 4 000 - 1
                    // 104 = 2 896 samples.
                    int appendLen = ecg.length - (readPointNum - (dataOffset + AFTER_SECONDS * sampleRatio));
                    if (appendLen > 0) {
                        Integer[] append = Arrays.copyOfRange(ecg, 0, appendLen);
                        dataLen = appendAndCut13sData(append, byte13s, dataLen);
                    }
                    break;
                } else {
                    XJKLog.i("24小时文件", "readPointNum le：" + readPointNum + " ecg.length:" + ecg.length + " dataOffset:" + dataOffset + " dataOffset + afterPoints:" + (dataOffset + AFTER_SECONDS * sampleRatio));
                    dataLen = appendAndCut13sData(ecg, byte13s, dataLen);
                }
                XJKLog.i("24小时文件 耗时", "getDataByTimeOffset6");
            }
            ras.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 2");

        // The buffer keeps the newest samples, so its last AFTER_SECONDS × rate entries form the
        // after part and everything held before them the before part.
        if (BEFORE_SECONDS == 0) {
            result[0] = null;
        } else {
            result[0] = new Integer[dataLen - (AFTER_SECONDS * sampleRatio)];
            System.arraycopy(byte13s, 0, result[0], 0, dataLen - (AFTER_SECONDS * sampleRatio));
        }

        if (AFTER_SECONDS == 0) {
            result[1] = null;
        } else {
            result[1] = new Integer[AFTER_SECONDS * sampleRatio];
            System.arraycopy(byte13s, dataLen - (AFTER_SECONDS * sampleRatio), result[1], 0, AFTER_SECONDS * sampleRatio);
        }
        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 3");
        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 4");

        return result;
    }

    /**
     * @param ecg        有序原始数据（增量）
     * @param byteBuffer 待返回数据存储
     * @param dataLen    有效数据个数
     * @return 有效数据个数
     */
    private int appendAndCut13sData(Integer[] ecg, Integer[] byteBuffer, int dataLen) {
        Integer[] append = new Integer[dataLen + ecg.length];
        System.arraycopy(byteBuffer, 0, append, 0, dataLen);
        System.arraycopy(ecg, 0, append, dataLen, ecg.length);
        if (byteBuffer.length < append.length) {
            System.arraycopy(append, append.length - byteBuffer.length, byteBuffer, 0, byteBuffer.length);
            dataLen = byteBuffer.length;
        } else {
            System.arraycopy(append, 0, byteBuffer, 0, append.length);
            dataLen = append.length;
        }

        return dataLen;
    }

    /**
     * Locates the packet holding the window start (dataOffset minus the before seconds in samples)
     * by summing cached packet lengths in ordinal order. With 4 000-sample packets and a start of
     * 77 568, the sum first exceeds it at packet 19 (80 000), giving packetIndex 19 and
     * readPointNum 76 000. An empty or null cache leaves both at 0.
     */
    private class CalcPacketIndex {

        private int sample;
        private int dataOffset;
        private int beforeSeconds;
        private int packetIndex;
        private int readPointNum;

        public CalcPacketIndex(int beforeSeconds, int sample, int dataOffset) {
            this.beforeSeconds = beforeSeconds;
            this.sample = sample;
            this.dataOffset = dataOffset;
        }

        public int getPacketIndex() {
            return packetIndex;
        }

        public int getReadPointNum() {
            return readPointNum;
        }

        public CalcPacketIndex invoke() {
            if (mEcgCacheMap != null) {
                int ecgLength = 0;
                for (int i = 0; i < mEcgCacheMap.size(); i++) {
                    Integer[] ecgIntegers = mEcgCacheMap.get(i);
                    if(ecgIntegers!=null)
                    ecgLength += ecgIntegers.length;
                    // Strictly greater, so a start that falls exactly on a packet boundary is
                    // placed in the next packet.
                    if (ecgLength > dataOffset - (beforeSeconds * sample)) {
                        if (i == 0) {
                            packetIndex = 0;
                            readPointNum = 0;
                        } else {
                            packetIndex = i;
                            readPointNum = ecgLength - ecgIntegers.length;
                        }
                        break;
                    }
                }
            }
            return this;
        }
    }

    /**
     * Handles one record of the analysis file. It chooses which of the two codes, typeMnemonic or
     * auxInfoIndex, is painted into the per-sample array through setDataType, and which is stored
     * in rtype under the R position minus discardCount. It also carries the mark end, mark info
     * and last R position on to the next record.
     */
    private class MarkR {
        private Hashtable<Integer, Integer> rtype;
        private int[] bufferResult;
        private int rpos;
        private int discardCount;
        private int typeMnemonic;
        private int auxInfoIndex;
        private int[] lastMarkInfo;
        private int lastMarkEnd;
        private int lastRpos;
        /**
         * The code that was painted, read by the caller to fill the samples after the last record.
         */
        public int foundType;

        public MarkR(Hashtable<Integer, Integer> rtype, int[] bufferResult, int discardCount, int rpos, int typeMnemonic, int auxInfoIndex, int lastMarkEnd, int[] lastMarkinfo, int lastRpos) {
            this.rtype = rtype;
            this.bufferResult = bufferResult;
            this.discardCount = discardCount;
            this.rpos = rpos;
            this.typeMnemonic = typeMnemonic;
            this.auxInfoIndex = auxInfoIndex;
            this.lastMarkEnd = lastMarkEnd;
            this.lastMarkInfo = lastMarkinfo;
            this.lastRpos = lastRpos;
        }

        public int getLastMarkEnd() {
            return lastMarkEnd;
        }

        public int[] getLastMarkInfo() {
            return lastMarkInfo;
        }

        public int getLastRpos() {
            return lastRpos;
        }

        /**
         * Every branch paints through setDataType, takes the new mark end from its result and
         * records one code. Because the branches test the same two values, exactly one of them
         * applies to any pair.
         */
        public MarkR invoke() {


            // Neither special value: the type code is painted; rtype gets the auxiliary index,
            // except when that index is 1, in which case it gets the type code as well.
            if ((auxInfoIndex != 7 && typeMnemonic != 81)) {
                if (auxInfoIndex != 1) {
                    foundType = typeMnemonic;
                    lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                    lastMarkEnd = lastMarkInfo[0];
                    rtype.put(rpos - discardCount, auxInfoIndex);
                } else {
                    foundType = typeMnemonic;
                    lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                    lastMarkEnd = lastMarkInfo[0];
                    rtype.put(rpos - discardCount, foundType);
                }
            } else if (auxInfoIndex == 7 && typeMnemonic == 81) {
                foundType = auxInfoIndex;
                lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                lastMarkEnd = lastMarkInfo[0];
                rtype.put(rpos - discardCount, typeMnemonic);
            } else if (auxInfoIndex != 7) {
                foundType = auxInfoIndex;
                lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                lastMarkEnd = lastMarkInfo[0];
                rtype.put(rpos - discardCount, foundType);
            } else if (typeMnemonic != 81) {
                foundType = typeMnemonic;
                lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                lastMarkEnd = lastMarkInfo[0];
                rtype.put(rpos - discardCount, foundType);
            }

            // Updated after painting, so setDataType measured its step from the previous R
            // position.
            lastRpos = rpos;
            return this;
        }
    }

    /**
     * Bundles the state of one block-filtering pass: filter type and native strategy, the 3 s raw
     * buffer, the discard count and a heart-rate id.
     */
    class BlockFilter {
        int currentIndex = 0;
        float[] dataToFilter;
        boolean mFirstTimeFilter = true;
        int[] ecgData;
        int filterId;
        EcgDisplayFilter filterStrategy;
        int[] m3sBuffer;
        int discardCount;
        int ecgHrId;

        public BlockFilter(int filterId, EcgDisplayFilter strategy, int[] m3sBuff, int discardCount, int ecgHrId) {
            this.filterId = filterId;
            this.filterStrategy = strategy;
            this.discardCount = discardCount;
            this.m3sBuffer = m3sBuff;
            this.ecgHrId = ecgHrId;
        }
    }

    /**
     * 获取心电平均心率
     *
     * @param hrlist    标准每秒心率值
     * @param path      路径
     * @param ecgId     ecgInfo.id
     * @param startTime 心电测量的开始时间
     * @param endTime   心电测量结束时间
     */
    public void getHrResult(List<ECGHrTimeInfo> hrlist, String path, String ecgId, long startTime, long endTime) {
        //遍历hrlist集合
        int effectiveValueMin = 300;
        // maxHr counts only values below 301. The minimum starts at 300 and only positive values
        // below it replace it, so a minimum still at 300 is reported as 0.
        int maxHr = 0;
        double sumAvg = 0.0;
        int maxTime = 0;
        int minTime = 0;
        int effectiveValueLength = 0;
        //心率有效值
        if (hrlist != null && hrlist.size() > 0) {
            // Starts at the list size and drops by one for each value outside 1..300, leaving the
            // count of values used for the mean.
            effectiveValueLength = hrlist.size();

            for (int i = 0; i < hrlist.size(); i++) {
                if (hrlist.get(i).ecgHr > maxHr && hrlist.get(i).ecgHr < 301) {
                    maxHr = hrlist.get(i).ecgHr;
                    maxTime = hrlist.get(i).index;
                }

                if (hrlist.get(i).ecgHr < effectiveValueMin&&hrlist.get(i).ecgHr >0) {
                    effectiveValueMin = hrlist.get(i).ecgHr;
                    minTime = hrlist.get(i).index;

                }

                if (hrlist.get(i).ecgHr <= 300 && hrlist.get(i).ecgHr > 0) {
                    // Sum of reciprocals for a harmonic mean: values 60 and 120 give 2 / (1/60 +
                    // 1/120) = 80.
                    sumAvg = sumAvg + (1.0 / hrlist.get(i).ecgHr);
                } else {
                    effectiveValueLength--;
                }
            }
        }

        //有效值时间
        double time = (float) (endTime - startTime);
        // One second is added to the duration, so time is 0 only when endTime is exactly 1 000 ms
        // before startTime.
        time = (time / 1000) + 1;
        int averageHr = 0;
        if (time != 0.0) {
            // With no valid values both count and sum are 0; 0/0 gives NaN, which Math.round on a
            // float turns into 0.
            averageHr = Math.round((float) (effectiveValueLength / sumAvg));
            XJKLog.d("**************************************", "time = " + (float) time / 60);
            XJKLog.d(tag, "心率值不一致mHrList.size:" + hrlist.size() + " effectiveValueLength = " + effectiveValueLength
                    + "  endTime = " + endTime + " startTime = " + startTime
                    + "   time = " + time);
        } else {
            XJKLog.d(tag, "平均心率计算发生异常，时长为0");
        }

        //组建对象，写入数据库
        ECGHrInfo ecgHrInfo = new ECGHrInfo();
        ecgHrInfo.AVGHr = averageHr;
        ecgHrInfo.maxHr = maxHr;
        ecgHrInfo.minHr = effectiveValueMin == 300 ? 0 : effectiveValueMin;
        ecgHrInfo.path = path;
        ecgHrInfo.ecgId = ecgId;
        ecgHrInfo.maxTime = maxTime;
        ecgHrInfo.minTime = minTime;
        ecgHrInfo.resultList = new ArrayList<>();
        // The list is copied so later changes to the caller's list do not reach the stored result.
        ecgHrInfo.resultList.add(new ArrayList<>(hrlist));

        // The result is stored only for records with a server id; records without one still reach
        // the view.
        if (!TextUtils.isEmpty(ecgId)) {
            DataBaseHelper.getInstance().insert(ecgHrInfo);
        }
        ECGView view = view();
        if (view != null) {
            // After the view has the result, the raw file is deleted when the record has a url or
            // server id; records with neither keep it.
            view().onData(0, ecgHrInfo);

            File file = new File(mEcgInfo.path);
            if (file.exists() && (!TextUtils.isEmpty(mEcgInfo.url) || !TextUtils.isEmpty(mEcgInfo.id))) {
                file.delete();
            }

        }
    }


    /**
     * 关闭IO流
     *
     * @param closeable closeable
     */
    private void closeStream(Closeable closeable) {
        // Null is ignored and a failing close is only printed, so callers can use this in finally
        // blocks without a try of their own.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载服务端的eh文件
     *
     * @param info
     */
    public void prepareEhrOrDhr(ECGInfo info) {
        // 内部生产不请求
        if (Config.isManufacturer()||DebugController.beProducMode)
            return;


        // Three stages on the io scheduler: get the analysis file (cached or downloaded), get the
        // filtered ECG as floats, then build the per-sample annotation array and the R-type map
        // from the analysis records.
        Observable.just(info)
                .observeOn(Schedulers.io())
                .flatMap(new Function<ECGInfo, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(ECGInfo ecgInfo) throws Exception {
                        final String existPath = ecgInfo.ehrPath;
                        // An analysis file saved earlier is reused while it still exists, which
                        // skips the download.
                        if (!TextUtils.isEmpty(existPath)) {
                            File existFile = new File(existPath);
                            if (existFile.exists()) {
                                return Observable.just(existPath);
                            }
                        }

                        return HttpEngine.download().downloadEhrOrDhr(ecgInfo.id)
                                .flatMap(new Function<Responce, ObservableSource<String>>() {
                                    @Override
                                    public ObservableSource<String> apply(Responce responce) throws Exception {
                                        //检查Content-Type
                                        if (!HttpUtils.checkStreamType(responce)) {
                                            throw new IOException(XJKApplication.getInstance().getString(R.string.contentType_exception));
                                        }
                                        long mContentLength = responce.getContentLength();
                                        XJKLog.i(tag, "contentLength=" + mContentLength);
                                        InputStream inputStream = null;
                                        FileOutputStream fileOutputStream = null;
                                        try {
                                            inputStream = responce.getInputStream();

                                            byte[] bufferAsync = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                                            int emptyAsync = inputStream.read(bufferAsync);
                                            ECGFileHeadV3 ecgFileHeadV3 = new ECGFileHeadV3();
                                            // A first read shorter than 33 bytes is rejected as a
                                            // header that is too short.
                                            if (emptyAsync >= 33) {
                                                ecgFileHeadV3.parse(FileHead.parseHead(bufferAsync));
                                            } else {
                                                throw new IOException(XJKApplication.getInstance().getString(R.string.file_heard_to_short));
                                            }

                                            // The sample rate from this header is stored globally
                                            // through Config.
                                            Config.setSampleRatio(ecgFileHeadV3.fEcgSample);

                                            final long timeStartSend = DateUtils.parse_yyyyMMddHHmmss(info.startTime).getTime();
                                            final String fileNameSend = DateUtils.getTimeString(timeStartSend, 6);
                                            // Named from the record's start time, with the
                                            // extension picked from the data type in the
                                            // downloaded header.
                                            final String path = FileUtils.getSensorPath(timeStartSend) + File.separator + fileNameSend
                                                    + FileInfo.getExtendNameByDataType(ecgFileHeadV3.byDataType);

                                            File file = new File(path);
                                            if (!file.exists()) {
                                                if (!file.createNewFile()) {
                                                    throw new IOException(XJKApplication.getInstance().getString(R.string.create_file_failed));
                                                }
                                            }
                                            fileOutputStream = new FileOutputStream(file);
                                            // The header bytes already read are written first, so
                                            // the saved file is the complete download.
                                            fileOutputStream.write(bufferAsync, 0, emptyAsync);

                                            int emptyCopy;
                                            while (-1 != (emptyCopy = inputStream.read(bufferAsync))) {
                                                fileOutputStream.write(bufferAsync, 0, emptyCopy);
                                            }

                                            // Saving ehrPath is what lets the next call reuse the
                                            // file instead of downloading it again.
                                            info.ehrPath=path;//缓存给记录成功
                                            DataBaseHelper.getInstance().insert(info);
                                            return Observable.just(path);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // Rethrown as a new IOException carrying only the
                                            // message, so the chain ends in the subscriber's
                                            // onError.
                                            throw new IOException(e.getMessage());
                                        } finally {
                                            try {
                                                if (inputStream != null) {
                                                    inputStream.close();
                                                }
                                                if (fileOutputStream != null) {
                                                    fileOutputStream.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }
                })
                .flatMap(new Function<String, ObservableSource<ECGView.AIDataInfo>>() {
                    @Override
                    public ObservableSource<ECGView.AIDataInfo> apply(final String path) throws Exception {
                        if (!FileUtils.checkFileExists(path)) {
                            throw new IOException(XJKApplication.getInstance().getString(R.string.analysis_result_file_not_exist));
                        }else{
                            //解密eh文件
                            return Observable.just(info).flatMap(new Function<ECGInfo, ObservableSource<float[]>>() {
                                @Override
                                public ObservableSource<float[]> apply(ECGInfo info) throws Exception {
                                    String filterPath = info.filterPath;
                                    String path = info.path;
                                    // A saved filtered file is decoded directly. With only the raw
                                    // file, filterDataFile(false) produces the filtered file first
                                    // and the result is read from mEcgInfo.filterPath. With
                                    // neither, the same conversion and download path as in
                                    // showNext runs.
                                    if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) {
                                        return Observable.just(decode(filterPath).data[0]);
                                    } else if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                        XJKLog.d(tag, "----------------------开始滤波" + System.currentTimeMillis());
                                        filterDataFile(false);
                                        XJKLog.d(tag, "----------------------滤波完成" + System.currentTimeMillis());
                                        return Observable.just(decode(mEcgInfo.filterPath).data[0]);
                                    } else {return Observable.just(mEcgInfo).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
                                        @Override
                                        public ObservableSource<String> apply(ECGInfo info) throws Exception {
                                            String temppath;
                                            File originalFile;
                                            // Set when a converted record's old files were
                                            // deleted, so a leftover filterPath is not reused and
                                            // the file is downloaded again.
                                            boolean isOld = false;
                                            String path = info.path;
                                            if ((!TextUtils.isEmpty(path) && path.contains(".data"))) {//将V1的文件转换成V3的文件
                                                if (!TextUtils.isEmpty(info.url)) {//直接删除
                                                    isOld = true;
                                                    originalFile = new File(path);
                                                    if (originalFile.exists()) {
                                                        originalFile.delete();
                                                    }
                                                    String filterPath = info.filterPath;
                                                    if (!TextUtils.isEmpty(filterPath)) {
                                                        File filterFile = new File(filterPath);
                                                        if (filterFile != null && filterFile.exists()) {
                                                            filterFile.delete();
                                                        }
                                                    }
                                                    //删除数据库记录
                                                    DataBaseHelper.getInstance().delete(info);
                                                } else {
                                                    String tempUserId = SharedUtils.getString("key_user_id");
                                                    int index = path.lastIndexOf(".");
                                                    if (index != -1) {
                                                        temppath = path.substring(0, index) + ".jkwall";
                                                    } else {
                                                        temppath = path;
                                                    }
                                                    boolean tempFlag = V1FileToV3File.changeHead(path, temppath, tempUserId);
                                                    //原文件
                                                    originalFile = new File(path);
                                                    //替换文件
                                                    File replaceFile;
                                                    if (tempFlag) {
                                                        replaceFile = new File(temppath);
                                                        //文件改变完删除原先的数据库 info
                                                        DataBaseHelper.getInstance().delete(info);
                                                        String tempMd5 = SecurityUtils.md5(replaceFile);
                                                        String md5 = info.md5;
                                                        info.md5 = tempMd5;
                                                        info.path = temppath;
                                                        info.filterPath = "";
                                                        QueryBuilder<SensorFileInfo> inSFIQb = new QueryBuilder<>(SensorFileInfo.class)
                                                                .whereEquals("ECGMd5", md5);
                                                        List<SensorFileInfo> inSensorFileinfo = DataBaseHelper.getInstance().query(inSFIQb);
                                                        if (inSensorFileinfo != null && inSensorFileinfo.size() > 0) {
                                                            SensorFileInfo sen = inSensorFileinfo.get(0);
                                                            sen.path = temppath;
                                                            sen.md5 = tempMd5;
                                                            DataBaseHelper.getInstance().insert(sen);
                                                        }
                                                        //插入新的数据
                                                        DataBaseHelper.getInstance().insert(info);
                                                        //删除原本的v1文件
                                                        originalFile.delete();
                                                    }
                                                }
                                            }
                                            // An existing filtered file wins over the raw file,
                                            // unless isOld was set.
                                            if (!isOld && FileUtils.checkFileExists(info.filterPath)) {
                                                return Observable.just(info.filterPath);
                                            } else if (FileUtils.checkFileExists(info.path)) {
                                                return Observable.just(info.path);
                                            } else {
                                                //由开始时间生成时间戳文件名
                                                Date date = DateUtils.parse_yyyyMMddHHmmss(info.startTime);
                                                String dataUrl = info.dataUrl;
                                                String fileName = DateUtils.getTimeString(date.getTime() - 2000, 6);
                                                String outputPath = FileUtils.getSensorPath(date.getTime()) + File.separator + fileName;
                                                return LoadModel.loadFile(info.url, outputPath);
                                            }
                                        }
                                    }).flatMap(new Function<String, ObservableSource<float[]>>() {
                                        @Override
                                        public ObservableSource<float[]> apply(String path) throws Exception {
                                            //没有后缀名的，需要添加合适的后缀名，否则不能检查文件头内容
                                            if (FileDirUtils.noHaveSuffixName(path)) {
                                                String extendNameByFileHead = FileInfo.getExtendNameByFileHead(path);
                                                String newFileName = path + extendNameByFileHead;
                                                FileUtils.renameFile(path, path + extendNameByFileHead);
                                                path = newFileName;
                                            }
                                            // A path containing "ecg" is taken as already-filtered
                                            // output and decoded directly; any other path must
                                            // have one of the three raw extensions and is filtered
                                            // first.
                                            if (path.contains("ecg")) {
                                                mEcgInfo.filterPath = path;
                                                DataBaseHelper.getInstance().insert(mEcgInfo);
                                                return Observable.just(decode(path).data[0]);
                                            } else {
                                                if (!path.contains(".jkwall") && !path.contains(".jkcall") && !path.contains(".txjall")) {
                                                    throw new IOException(XJKApplication.getInstance().getString(R.string.wrong_file_type_cannot_analysis));
                                                }
                                                mEcgInfo.path = path;
                                                XJKLog.d(tag, "----------------------开始滤波" + System.currentTimeMillis());
                                                filterDataFile(false);
                                                XJKLog.d(tag, "----------------------滤波完成" + System.currentTimeMillis());
                                                DataBaseHelper.getInstance().insert(mEcgInfo);
                                                return Observable.just(decode(mEcgInfo.filterPath).data[0]);
                                            }
                                        }
                                    });
                                    }
                                }
                            }).flatMap(new Function<float[], ObservableSource<ECGView.AIDataInfo>>() {
                                @Override
                                public ObservableSource<ECGView.AIDataInfo> apply(float[] floats) throws Exception {
                                    // 获取AI报告信息准备好的数据标记
                                    ECGView.AIDataInfo aiDataInfo = new ECGView.AIDataInfo();
                                    Hashtable<Integer, Integer> rtype = new Hashtable<Integer, Integer>();
                                    int[] deprecatedECGData = null;
                                    try {
                                        File eFile = new File(path);
                                        FileInputStream eis = new FileInputStream(eFile);

                                        byte[] byTemp = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                                        eis.read(byTemp);
                                        byTemp = FileHead.parseHead(byTemp);

                                        ECGFileHeadV3 ecgHeadV3 = new ECGFileHeadV3();
                                        ecgHeadV3.parse(byTemp);

                                        int sampleRatio = (int) ecgHeadV3.fEcgSample;

                                        // One second of samples (256 at 256 Hz) is prepended so
                                        // marks can start before the first sample; it is cut off
                                        // before returning.
                                        int timeInfoDiff = sampleRatio * 1;
                                        byte[] packetHeader = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
                                        eis.read(packetHeader);
                                        int dataLen = (int) CommonUtils.convertToLong(4, packetHeader, 12);
                                        // The first packet's payload length is used only when it
                                        // is non-negative and no larger than the file.
                                        if (dataLen >= 0 && dataLen <= eFile.length()) {
                                            int[] ecgData = new int[floats.length + timeInfoDiff];
                                            byte isEncryptFile = ecgHeadV3.byEncryptMode;
                                            byte byPhoneEncrypt = ecgHeadV3.byPhoneEncrypt;
                                            byte byServerEncrypt = ecgHeadV3.byServerEncrypt;
                                            byte[] bytes;
                                            // 文件加密时才解密
                                            if (XJKApplication.enableEncypt && (isEncryptFile == 1 || isEncryptFile == 2)
                                                    && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
                                                // 数据解密
                                                bytes = DataEncrypt.decryptOneBlockFile(ecgHeadV3, new File(path), null);
                                                bytes = bytes == null ? null : bytes;
                                            } else {
                                                bytes = new byte[dataLen];
                                                eis.read(bytes);
                                            }

                                            if (bytes != null) {
                                                // 每条标记7个字节：第1个字节为类别，第2~5个为R点位置，第6个字节为类型，第7个字节为辅助信息索引
                                                int lastMarkEnd = timeInfoDiff;
                                                int[] lastMarkInfo = null;
                                                int lastPosition = -1;
                                                int lastRpos = -1;
                                                int foundType = -1;
                                                int markRpos = 0;
                                                int markStep = 0;
                                                int resetRpos = 0;
                                                int resetStep = 0;
                                                int rpos;
                                                int position;
                                                int typeMnemonic;
                                                int auxInfoIndex; // 辅助信息索引
                                                MarkR markR;
                                                // Records are handled in file order. Category 1
                                                // after another category-1 or category-2 record
                                                // zeroes the span between the earlier mark's start
                                                // and this one. Category 2 remembers its code as
                                                // foundType and its step. Category 0 is only
                                                // painted.
                                                for (int i = 0; i < bytes.length; i += 7) {
                                                    position = 0xff & bytes[i];
                                                    rpos = (int) (CommonUtils.convertToLong(4, bytes, i + 1));
                                                    typeMnemonic = 0xff & bytes[i + 5];
                                                    auxInfoIndex = 0xff & bytes[i + 6];
                                                    if (position == 1) {
                                                        markR = new MarkR(rtype, ecgData, timeInfoDiff, rpos, typeMnemonic, auxInfoIndex, lastMarkEnd, lastMarkInfo, lastRpos).invoke();
                                                        lastMarkEnd = markR.getLastMarkEnd();
                                                        lastMarkInfo = markR.getLastMarkInfo();
                                                        int currentRpos = markR.getLastRpos();
                                                        if (lastPosition == -1) {
                                                            markStep = lastMarkInfo[1];
                                                            lastRpos = currentRpos;
                                                        } else if (lastPosition == 1) {
                                                            // Clearing starts at the previous category-1 mark's
                                                            // R position minus its step, floored at 0, and
                                                            // resetBefore runs up to this R position minus the
                                                            // new step.
                                                            int clearStart = markRpos - markStep;
                                                            if (clearStart < 0) {
                                                                clearStart = 0;
                                                            }
                                                            resetStep = lastMarkInfo[1];
                                                            resetBefore(ecgData, rpos - resetStep, clearStart);
                                                            currentRpos = rpos;
                                                            lastRpos = currentRpos;
                                                            resetRpos = lastRpos;
                                                            markStep = resetStep;
                                                        } else if (lastPosition == 2) {
                                                            // After a category-2 record, clearing starts from
                                                            // that record's R position minus its step instead.
                                                            int clearStart = resetRpos - resetStep;
                                                            if (clearStart < 0) {
                                                                clearStart = 0;
                                                            }
                                                            resetStep = lastMarkInfo[1];
                                                            resetBefore(ecgData, rpos - resetStep, clearStart);
                                                            currentRpos = rpos;
                                                            lastRpos = currentRpos;
                                                            resetRpos = lastRpos;
                                                            markStep = resetStep;
                                                        } else {
                                                            lastRpos = currentRpos;
                                                            currentRpos = markRpos;
                                                        }
                                                        markRpos = currentRpos;
                                                        lastPosition = 1;
                                                    } else if (position == 2) {
                                                        markR = new MarkR(rtype, ecgData, timeInfoDiff, rpos, typeMnemonic, auxInfoIndex, lastMarkEnd, lastMarkInfo, lastRpos).invoke();
                                                        lastMarkEnd = markR.getLastMarkEnd();
                                                        lastMarkInfo = markR.getLastMarkInfo();
                                                        lastRpos = markR.getLastRpos();
                                                        foundType = markR.foundType;
                                                        resetStep = lastMarkInfo[1];
                                                        resetRpos = lastRpos;
                                                        lastPosition = 2;
                                                    } else if (position == 0) {
                                                        markR = new MarkR(rtype, ecgData, timeInfoDiff, rpos, typeMnemonic, auxInfoIndex, lastMarkEnd, lastMarkInfo, lastRpos).invoke();
                                                        lastMarkEnd = markR.getLastMarkEnd();
                                                        lastMarkInfo = markR.getLastMarkInfo();
                                                        lastRpos = markR.getLastRpos();
                                                    }
                                                    XJKLog.i(tag, "i:" + i + " position:" + position + " Rpos:" + rpos + " typeMnemonic:" + ((char) typeMnemonic) + " auxInfoIndex:" + auxInfoIndex);
                                                }

                                                // Samples after the last mark are painted with the
                                                // last category-2 code; when none was seen,
                                                // foundType is -1 and setDataType leaves them
                                                // untouched.
                                                int startLeft = lastMarkEnd;
                                                int endLeft = ecgData.length;
                                                if (endLeft - startLeft >= 1) {
                                                    setDataType(ecgData, startLeft, ecgData.length, foundType, ecgData.length);
                                                }
                                                // Drops the one-second lead added at the start, so
                                                // indices match the filtered ECG floats.
                                                deprecatedECGData = Arrays.copyOfRange(ecgData, timeInfoDiff, ecgData.length);
                                            } else {//解密失败了，直接返回空对象
                                                return Observable.just(aiDataInfo);
                                            }
                                        }
                                        eis.close();
                                    } catch (Exception e) {
                                        // Any read, decryption or index error ends up here;
                                        // preparedData then stays null while rtype keeps whatever
                                        // was recorded before the error.
                                        XJKLog.e("FileInfo", "getExtendNameByFileHead:" + e.getLocalizedMessage());
                                    }

                                    aiDataInfo.preparedData = deprecatedECGData;
                                    aiDataInfo.rType = rtype;
                                    return Observable.just(aiDataInfo);
                                }
                            });
                        }
                    }
                }).subscribe(new SampleObserver<ECGView.AIDataInfo>() {
            @Override
            public void onNext(ECGView.AIDataInfo aiDataInfo) {
                // No main-thread scheduler is applied, so this runs on the thread that emitted the
                // last stage.
                view().onAiDataPrepared(aiDataInfo);
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * 下载agr类型文件
     *
     * @param info
     */
    public void downLoadFileByType(ECGInfo info) {

        // Downloads the "agr" file for the record and saves it next to the sensor data under its
        // start-time name with a ".jkwagr" extension. The header checks are the same as for the
        // analysis file, but the path is not stored and the subscriber ignores it.
        HttpEngine.download().downFileByType(info.id,"agr")
                .flatMap(new Function<Responce, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Responce responce) throws Exception {
                        //检查Content-Type
                        if (!HttpUtils.checkStreamType(responce)) {
                            throw new IOException(XJKApplication.getInstance().getString(R.string.contentType_exception));
                        }
                        long mContentLength = responce.getContentLength();
                        XJKLog.i(tag, "contentLength=" + mContentLength);
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            inputStream = responce.getInputStream();

                            byte[] bufferAsync = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                            int emptyAsync = inputStream.read(bufferAsync);
                            ECGFileHeadV3 ecgFileHeadV3 = new ECGFileHeadV3();
                            if (emptyAsync >= 33) {
                                ecgFileHeadV3.parse(FileHead.parseHead(bufferAsync));
                            } else {
                                throw new IOException(XJKApplication.getInstance().getString(R.string.file_heard_to_short));
                            }

                            // As with the analysis download, the header's sample rate replaces the
                            // global value in Config.
                            Config.setSampleRatio(ecgFileHeadV3.fEcgSample);
                            final long timeStartSend = DateUtils.parse_yyyyMMddHHmmss(info.startTime).getTime();
                            final String fileNameSend = DateUtils.getTimeString(timeStartSend, 6);
                            final String path = FileUtils.getSensorPath(timeStartSend) + File.separator + fileNameSend
                                    + ".jkwagr";

                            File file = new File(path);
                            if (!file.exists()) {
                                if (!file.createNewFile()) {
                                    throw new IOException(XJKApplication.getInstance().getString(R.string.create_file_failed));
                                }
                            }
                            fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(bufferAsync, 0, emptyAsync);

                            int emptyCopy;
                            while (-1 != (emptyCopy = inputStream.read(bufferAsync))) {
                                fileOutputStream.write(bufferAsync, 0, emptyCopy);
                            }

                            return Observable.just(path);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).subscribe(new SampleObserver<String>() {
            @Override
            public void onNext(String path) {
            }
        });
    }


    /**
     * 将lastMarkEndPosition到thisPosition之间的数据清零
     *
     * @param ecgData
     * @param thisPosition
     * @param lastMarkEndPosition
     */
    private void resetBefore(int[] ecgData, int thisPosition, int lastMarkEndPosition) {

        // Zeroes [lastMarkEndPosition, thisPosition) only when both are non-negative and
        // thisPosition lies inside the array: (120, 80) zeroes 80..119, and a start at or past the
        // end zeroes nothing.
        if (thisPosition >= 0 && lastMarkEndPosition >= 0 && ecgData != null && thisPosition < ecgData.length) {

            for (int i = lastMarkEndPosition; i < thisPosition; i++) {
                ecgData[i] = 0;
            }
        }
    }

    /**
     * @param ecgData
     * @param last
     * @param now
     * @param markSymbol
     * @param lastRpos
     * @return [0]:当前的mark结尾，[1]0.3倍差值的步长
     */
    public int[] setDataType(int[] ecgData, int last, int now, int markSymbol, int lastRpos) {
        // Index 0 starts as last, so every early return reports an unchanged mark end and a step
        // of 0.
        int[] MarkInfo = new int[2];
        MarkInfo[0] = last;

        // A missing R position or code (-1) paints nothing; this is how the tail fill is skipped
        // when no category-2 record was seen.
        if (now == -1 || markSymbol == -1) {
            XJKLog.i("setDataType", "参数不正确：" + now + " " + markSymbol);
            return MarkInfo;
        }

        //判断now的合法性，是否小于last，是否小于lastRpos
        if (now < last) {
            XJKLog.i("setDataType", "foundStart < lastMarkStart：" + now + " " + last + " " + markSymbol);
            return MarkInfo;
        }

        if (now < lastRpos) {
            XJKLog.i("setDataType", "foundStart < lastRpos：" + now + " " + last + " " + markSymbol);
            return MarkInfo;
        }

        int DifferentFive;

        // The mark reaches back 30% of the distance from the previous R position: from 1 000 to 1
        // 200 the step is 60, so the mark would start at 1 140.
        DifferentFive = (int) ((now - lastRpos) * 0.3);

        XJKLog.i(tag, "distance:" + DifferentFive + " foundRpos:" + now + " lastRpos:" + lastRpos);

        if (DifferentFive < 0) {
            DifferentFive = 0;
        }


        // The start never goes before the current mark end, so marks do not overlap: with last at
        // 1 150, the mark starts at 1 150 instead of 1 140.
        int thisMarkStart = now - DifferentFive;
        if (thisMarkStart <= last) {
            thisMarkStart = last;
        }


        // A start at or past the array end fills everything from last to the end with the previous
        // value. The mark loop then runs zero times, because its end is clamped to length - 1.
        if (thisMarkStart >= ecgData.length) {
            MarkInfo[1] = DifferentFive;
            int thisMarkEnd = now + 0;
            if (thisMarkEnd >= ecgData.length) {
                thisMarkEnd = ecgData.length - 1;
            }
            if (thisMarkEnd < 0) {
                thisMarkEnd = 0;
            }
            MarkInfo[0] = thisMarkEnd;//记录新尾部
            int startLeft = last;
            //新增出来的空间范围，写入上次结尾一样的值
            int defaultValue = 0;
            // Gap samples copy the value just before last, or 0 when last is 0, so they continue
            // the previous mark.
            if (last > 0) {
                defaultValue = ecgData[last - 1];
            }
            for (int i = startLeft; i < ecgData.length; i++) {
                ecgData[i] = defaultValue;

            }

            for (int i = thisMarkStart; i < thisMarkEnd; i++) {

                // The cast keeps only the low byte as a signed value, so codes above 127 are
                // stored negative: 200 is stored as -56.
                ecgData[i] = (byte) (markSymbol & 0xff);
            }


            return MarkInfo;
        } else {
            // The mark ends at the R position, clamped into the array, and the end is exclusive:
            // with start 1 140 and R 1 200, samples 1 140..1 199 get the code.
            int thisMarkEnd = now + 0;
            if (thisMarkEnd >= ecgData.length) {
                thisMarkEnd = ecgData.length - 1;
            }
            if (thisMarkEnd < 0) {
                thisMarkEnd = 0;
            }

            //新增出来的空间范围，全部写入上次结尾一样的值
            int startLeft = last;
            int defaultValue = 0;
            if (last > 0) {
                defaultValue = ecgData[last - 1];
            }


            for (int i = startLeft; i < thisMarkStart; i++) {
                ecgData[i] = defaultValue;

            }

            for (int i = thisMarkStart; i < thisMarkEnd; i++) {

                ecgData[i] = (byte) (markSymbol & 0xff);
            }
            MarkInfo[0] = thisMarkEnd;
            MarkInfo[1] = DifferentFive;
            return MarkInfo;
        }
    }

    /**
     * Zeroes the distanceLeft samples just before thisPosition, clamped to the array: (500, 120)
     * zeroes 380..499, and a negative distance zeroes nothing.
     */
    public void resetLastRpos(int[] ecgData, int thisPosition, int distanceLeft) {

        XJKLog.i(tag, "lastMarkEnd:" + thisPosition + " distanceLeft:" + distanceLeft);
        if (distanceLeft < 0) {
            distanceLeft = 0;
        }
        int clearStart = thisPosition - distanceLeft;
        if (clearStart < 0) {
            clearStart = 0;
        }


        int clearEnd = thisPosition;
        if (clearEnd >= ecgData.length) {
            clearEnd = ecgData.length;
        }


        for (int i = clearStart; i < clearEnd; i++) {
            ecgData[i] = 0;
        }

    }


    /**
     * 绘制病历图片
     *
     * @param data
     * @param sampleRatio
     * @param start
     * @param end
     * @param nameType
     * @param filePath
     * @return
     */
    public String drawWave(float[] data, int sampleRatio, int start, int end, String nameType, String filePath) {
        // Draws part of data over the "ecglist.png" asset, saves the bitmap to filePath and
        // returns the path, or "" when there is no data or saving fails. With end > start the
        // drawing begins one sample before start and labels start and end. Otherwise it begins
        // half a bitmap width (in samples) before start and labels start with nameType.
        Bitmap bgBitmap = null;
        InputStream is = null;
        try {
            is = XJKApplication.getInstance().getAssets().open("ecglist.png");
            bgBitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int w = bgBitmap.getWidth(), h = bgBitmap.getHeight();
        // Horizontal units per sample: 25/256 ≈ 0.0977 at 256 Hz, multiplied by the display's ECG
        // unit when x positions are computed.
        float unit = 25f / sampleRatio;
        int drawStart;
        if (end > 0 && end > start) {
            if (start <= 0) {
                start = 0;
                drawStart = 1;
            } else {
                drawStart = start - 1;
            }
        } else {
            // Half the width in samples before the point: a 1 000-pixel background at 256 Hz gives
            // 1000 / 0.0977 / 2 ≈ 5 120 samples, floored at 0.
            drawStart = start - (int) (w / unit / 2f);
            if (drawStart <= 0) {
                drawStart = 0;
            }
        }

        // create a bitmap the size of the scene view
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

        // Source and destination both cover the whole background, so it is drawn unscaled.
        rect = new Rect(0, 0, w, h);
        srcRect = new Rect(0, 0, w, h);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);

        Path path = new Path();
        //设置背景
        canvas.drawBitmap(bgBitmap, rect, srcRect, paint);

        //没数据的情况，返回空
        if (data.length < 1 || data.length < drawStart) {
            return "";
        }
        //画病历图片
        float heightUnit = DensityUtils.getEcgUnit(XJKApplication.getInstance());

        // Vertical position is value × 170 + 150 pixels: a sample of 0.5 sits at 235.
        float value = data[drawStart] * 170 + 150;
        XJKLog.e("波形异常", "当前采样率9：" + sampleRatio);

        path.moveTo(unit * heightUnit, value);
        Paint paintText = new Paint();
        paintText.setColor(Color.RED);
        paintText.setStrokeWidth(2);
        paintText.setTextSize(40);
        paintText.setAntiAlias(true);

        for (int i = drawStart + 1; i < data.length; i++) {
            value = data[i] * 170 + 150;
            float startX = (i - drawStart) * unit * heightUnit;
            // The "s" and "e" labels in range mode appear only when the stored setting
            // key_is_show_analysis_result is 0; point mode always writes nameType at the start
            // sample.
            if (i == start) {
                float textY = value - 5;
                // Labels are pushed down to y = 40 when they would otherwise start above the top
                // edge.
                if (textY - 40 < 0) {
                    textY = 40;
                }
                if (end > 0 && end > start) {
                    boolean isShowAnalysis = SharedUtils.getInt("key_is_show_analysis_result", 1) == 0 ? true : false;
                    if (isShowAnalysis) {
                        canvas.drawText("s", startX, textY, paintText);
                    }
                } else {
                    canvas.drawText(nameType, startX, textY, paintText);
                }

            }
            if (end > 0 && end > start && end == i) {
                float textY = value - 5;
                if (textY - 40 < 0) {
                    textY = 40;
                }
                boolean isShowAnalysis = SharedUtils.getInt("key_is_show_analysis_result", 1) == 0 ? true : false;
                if (isShowAnalysis) {
                    canvas.drawText("e", startX, textY, paintText);
                }
            }
            path.lineTo(startX, value);

            // Drawing stops at the first point past the right edge; that point is still added so
            // the line reaches the edge.
            if (startX > w) {
                break;
            }

        }

        canvas.drawPath(path, paint);
        canvas.save();

        canvas.restore();
        // The background is recycled after drawing because only the new bitmap is saved.
        bgBitmap.recycle();
        try {
            ScreenUtil.saveDhrBitmap(bitmap, filePath);
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    @SuppressWarnings("deprecation")
    public void drawWaveByDhr(final float[] data,
                              final int sampleRatio, final DhrDisease dhrDis, final String ecgId) {
        // Runs on a new thread, since every image is drawn and saved to disk. Rhythm diseases are
        // drawn as start-end ranges and beat diseases as single points. An existing image file is
        // reused instead of drawn again. The collected paths are sent to the view from this worker
        // thread.
        if (drawDhrThread == null) {//控制不允许同时调用2次
            drawDhrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both lists must be non-null; otherwise the thread ends without calling the
                    // view.
                    if (dhrDis != null && dhrDis.diseases != null
                            && dhrDis.beatsDisDatas != null) {
                        dhrFilePath = FileDirUtils.getDirFilePath("dhrFile") + ecgId + File.separator;
                        File dirFile = new File(dhrFilePath);

                        if (!dirFile.exists()) {
                            boolean mkdirs = dirFile.mkdirs();
                            if (!mkdirs) {
                                XJKLog.d(tag, "生成dhr 图片文件夹创建失败");
                                return;
                            }
                        }
                        final ArrayList<String> paths = new ArrayList<>();
                        if (dhrDis.diseases != null && dhrDis.diseases.size() > 0) {
                            int size = dhrDis.diseases.size();
                            for (int i = 0; i < dhrDis.diseases.size(); i++) {
                                DhrDiseaseInfo bean = dhrDis.diseases.get(i);
                                // Images are named by disease type, so two entries of the same
                                // type share one file and the second reuses the first image.
                                final String filePath = dhrFilePath + bean.rhythmDistype + ".xjkpic";
                                File imageFile = new File(filePath);
                                if (!imageFile.exists()) {
                                    paths.add(drawWave(data,
                                            sampleRatio, bean.start, bean.end, String.valueOf(bean.rhythmDistype), filePath));
                                } else {
                                    paths.add(filePath);
                                }
                            }
                        }
                        if (dhrDis.beatsDisDatas != null && dhrDis.beatsDisDatas.size() > 0) {
                            int size = dhrDis.beatsDisDatas.size();
                            for (int i = 0; i < dhrDis.beatsDisDatas.size(); i++) {
                                BeatsDisDataInfo bean = dhrDis.beatsDisDatas.get(i);
                                final String filePath = dhrFilePath + bean.cBeatsDisType + ".xjkpic";
                                File imageFile = new File(filePath);
                                if (!imageFile.exists()) {
                                    // End 0 selects drawWave's point mode, centring the image on
                                    // the beat's begin sample.
                                    paths.add(drawWave(data,
                                            sampleRatio, bean.begin, 0, String.valueOf(bean.cBeatsDisType), filePath));
                                } else {
                                    paths.add(filePath);
                                }
                            }
                        }
                        // Failed drawings add "" to the list, so its length still equals the
                        // number of diseases plus beat entries.
                        view().onDrawDhrSuccess(paths);
                    }
                }
            });
            drawDhrThread.start();
        }
    }

    public void queryEcgInfoById(final String ecgId) {
        // Asks the server for the full record; success hands the returned ECGInfo to the view, and
        // a server failure shows its reason.
        HttpEngine.api().queryEcgInfoById(ecgId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ECGInfo>>(ECGPresenter.this) {
                    @Override
                    public void success(Result<ECGInfo> response) {
                        XJKLog.i(tag, response.toString());
                        view().queryEcgInfoByIdSuccess(response.result);
                    }

                    @Override
                    public void failed(Result<ECGInfo> result) {
                        view().onError(result.reason);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                    }
                });

    }

    /**
     * 生成订单
     * @param ecgId
     * @param mac
     */
    public void generateOrder(String ecgId,String mac) {
        // Order request for one ECG record with most fields empty and the given device mac; the
        // positional arguments are passed exactly as PayModel.generatorOrder expects.
        PayModel.generatorOrder("", "",
                ecgId, "", "", "", 0.0f, 0.0f, null,
                "2", "", "",mac, "", "", false)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
                    @Override
                    public void success(Result<GeneratorOrderInfo> response) {
                        view().onGenerateOrderSuccess(response.result);
                    }

                    @Override
                    public void failed(Result<GeneratorOrderInfo> response) {
                        view().onGeneratrOrderFailed(response.reason);
                    }

                    // After the base error handling, the view still receives a generic "operation
                    // failed" text, so it can leave any waiting state.
                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                        throwable.printStackTrace();
                        view().onGeneratrOrderFailed(XJKApplication.getInstance()
                                .getResources().getString(R.string.operation_failed));
                    }

                });
    }

    public void confirmAf(String id,String result, String labeling) {
        // Sends the AF confirmation for one record; on success the view receives the same labeling
        // that was sent, and on failure the server's reason.
        PPGModel.confirmAf(id,result, labeling)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> response) {
                        view().confirmAfSuccess(labeling);
                    }

                    @Override
                    public void failed(Result<String> response) {
                        view().confirmAfFailure(response.reason);
                    }
                });
    }
}
