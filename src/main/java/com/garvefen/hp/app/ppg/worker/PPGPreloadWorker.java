/*
 * Runs one background loop that takes queued PPG records, makes sure each has a local data file
 * (downloading it when absent), tags the file with its format extension, saves the record and
 * hands it to a bitmap drawing worker, whose finished images go to the upload worker. put appends
 * to mQueueList and wakes the loop through mLock; the loop takes the newest entry not yet in
 * flight, flags it, and runs its RxJava chain on a thread pool, with at most maxTask entries in
 * mCurrentProcess. Success or failure removes the entry and notifies mLock so the loop checks
 * again, and failures may requeue the entry at the head through retryOnFail. The instance is a
 * lazily created singleton whose constructor starts the loop thread.
 */
package com.garvefen.hp.app.ppg.worker;

import android.content.Context;
import android.text.TextUtils;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.PPGBitmapGenerate;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.Downloader;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.watch.decode.ECGECGDataFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

public class PPGPreloadWorker {
    /**
     * Keyed by fileId; a later put with the same fileId replaces the earlier item.
     */
    public HashMap<String, PPGListItem> updatePpgList = new HashMap<>();
    /**
     * Static and overwritten on every getInstance call; used to read the resource strings that
     * double as error messages.
     */
    private static Context mContext;
    private static PPGPreloadWorker mInstance;
    private final String TAG = "PPGPreloadWorker";
    /**
     * Guards mCurrentProcess and the wait/notify handshake between the loop thread and the
     * completion callbacks.
     */
    Object mLock = new Object();
    /**
     * Entries dispatched and not yet removed; the loop's wait condition keeps its size below
     * maxTask before a new dispatch.
     */
    private LinkedList<PreloadInfo> mCurrentProcess = new LinkedList<>();
    /**
     * Holds both pending and in-flight entries. Being copy-on-write, allInProcessing, getLast and
     * removeOneTask iterate a snapshot while other threads add or remove.
     */
    private CopyOnWriteArrayList<PreloadInfo> mQueueList = new CopyOnWriteArrayList<>();
    private ECGECGDataFilter mFilter;
    boolean mFlushAll = false;
    /**
     * Callbacks from the drawing stage: a finished image is uploaded, and a failed draw goes
     * through the same retry budget as other errors.
     */
    PPGDrawBitmapWorker drawBitmapWorker = new PPGDrawBitmapWorker(new PPGDrawBitmapWorker.OnDrawBitmapListener() {
        @Override
        public void onFinished(String outputFilePath, boolean success, String fileId, PPGDrawBitmapWorker.DrwaBitmapImgPara para) {
            if (XJKApplication.debug) {
                XJKLog.d(TAG, "生成图片：" + outputFilePath + " " + para.info.startTime + " " + para.info.endTime);
            }
            String imgPath = outputFilePath;
            // The drawn output is renamed from a webp name to an xjkpic name before upload.
            // Only the file name changes.
            if (!TextUtils.isEmpty(outputFilePath) && !outputFilePath.contains("xjkpic")) {
                File file = new File(outputFilePath);
                imgPath = new File(file.getParentFile(), file.getName().replace("webp", "xjkpic")).getPath();
                file.renameTo(new File(imgPath));
            }
            // Uploads using the renamed path, so the name sent matches the file now on disk.
            uploadGrnDataWorker.put(imgPath, fileId, para.type);
            // State 3 is set before the event is posted so subscribers read the updated value from
            // para.info.
            para.info.updateDisplay = 3;
            EventBus.getDefault().post(new PPGBitmapGenerate(para));
        }

        @Override
        public void onFail(PreloadInfo preloadInfo) {
            // tryTimes is raised once per dispatch, so this allows three draws: failures at counts
            // 1 and 2 requeue, and a failure at 3 sets state 1 and stops.
            if (preloadInfo.tryTimes <= 2) {
                retryOnFail(preloadInfo);
            } else {
                preloadInfo.ppgListItem.updateDisplay = 1;
            }
            synchronized (mLock) {
                // Wakes the loop, since retryOnFail may have put the entry back in the queue.
                mLock.notify();
            }
        }
    });

    private UploadGrnDataWorker uploadGrnDataWorker = new UploadGrnDataWorker(new UploadGrnDataWorker.onFinishUploadAfListenter() {
        @Override
        public void onFinishUploadGrn(String fileId) {
        }
    });
    int maxTask = 3;
    boolean mIsRunning = false;
    /**
     * The dispatcher thread; it only selects and submits work, and the chain itself runs on
     * ThreadPoolUtils.execute.
     */
    Thread mWorkThread = ThreadPoolUtils.getThread(new Runnable() {
        @Override
        public void run() {
            while (mIsRunning) {
                try {
                    synchronized (mLock) {
                        // Sleeps while three tasks are in flight, the queue is empty, or every
                        // queued entry is already flagged; the while re-checks after each notify
                        // because a wake-up does not mean a slot is free.
                        while ((mCurrentProcess.size() >= maxTask) || mQueueList.size() == 0 || allInProcessing()) {
                            mLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the loop simply carries on to getLast, which may return
                    // null.
                    e.printStackTrace();
                }

                final PreloadInfo localPreloadInfo;
                synchronized (mLock) {
                    // getLast scans from the tail, so the most recently put entry is served first
                    // and retried entries, inserted at index 0, are served last.
                    localPreloadInfo = getLast();
                    if (localPreloadInfo == null) {
                        // Releases the lock and returns to the mIsRunning check without
                        // dispatching.
                        continue;
                    }
                    // Flagged under mLock before the task is submitted so that getLast and
                    // allInProcessing skip this item while it is in flight.
                    localPreloadInfo.isProcessing = true;
                    localPreloadInfo.tryTimes++;
                    mCurrentProcess.add(localPreloadInfo);
                }

                XJKLog.i(TAG, "即将处理一批ECG，当前总元素个数：" + mQueueList.size() + " 当前处理数:" + mCurrentProcess.size());
                // Submitted asynchronously, so the loop is back in its wait right away while this
                // chain downloads and renames.
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        Observable.just(localPreloadInfo)
                                .flatMap(new Function<PreloadInfo, ObservableSource<PreloadInfo>>() {
                                    @Override
                                    public ObservableSource<PreloadInfo> apply(PreloadInfo preloadInfo) throws Exception {
                                        // step 0 ，检测本地是否有有效文件
                                        if (!checkFileValid(localPreloadInfo)) {
                                            XJKLog.i(TAG, "无有效文件:" + localPreloadInfo.ppgListItem.toString());
                                            // The message text is matched in onError to treat this
                                            // case as "draw anyway", so the thrown message and
                                            // that comparison must use the same resource.
                                            throw new IOException(mContext.getString(R.string.have_not_valid_file));
                                        }
                                        // 检测是否需要绘图
                                        boolean needDraw = needDrawImage(localPreloadInfo);
                                        if (!needDraw) {
                                            if (XJKApplication.debug) {
                                                XJKLog.i(TAG, "图片已存在，不需绘图:" + localPreloadInfo.ppgListItem.toString());
                                            }
                                            // The image exists, so the item is sent to the
                                            // uploader with its grnpath and type 1, and the
                                            // exception below ends the chain; onError sees the
                                            // message and calls prepareDrawAndDisplay.
                                            uploadGrnDataWorker.put(localPreloadInfo.ppgListItem.grnpath, localPreloadInfo.ppgListItem.fileId, 1);
                                            throw new IOException(mContext.getString(R.string.pic_is_exist_not_need_draw));
                                        }
                                        // step 1 :下载文件并解析 本地无文件时，开始下载；
                                        PPGListItem ppgInfo = preloadInfo.ppgListItem;
                                        XJKLog.i(TAG, "开始处理ECG AAA：" + ppgInfo.startTime + " " + ppgInfo.endTime + " ");

                                        //本地有文件
                                        String localFilePath = ppgInfo.grnpath;
                                        // An existing local file skips the download, and its path
                                        // moves straight to stage 2.
                                        if (FileUtils.checkFileExists(localFilePath)) {
                                            preloadInfo.pathForStage1 = localFilePath;
                                            return Observable.just(preloadInfo);
                                        }

                                        //本地无文件，开始下载
                                        Date date = new Date(ppgInfo.startTime);
                                        String url = ppgInfo.fileId;
                                        // The name is built from startTime minus 2000 ms using
                                        // format 6, so a record starting at 10000 ms is named from
                                        // 8000 ms.
                                        String fileName = DateUtils.getTimeString(date.getTime() - 2000, 6);
                                        String fileDirPath = FileUtils.getSensorPath(date.getTime()) + File.separator + fileName;
                                        Downloader component = new Downloader();

                                        // loadFile emits the saved local path, which is stored in
                                        // pathForStage1 for the renaming stage.
                                        return component.loadFile(ppgInfo.fileId, "grn", fileDirPath).flatMap(new Function<String, ObservableSource<PreloadInfo>>() {
                                            @Override
                                            public ObservableSource<PreloadInfo> apply(String localPath) throws Exception {
                                                preloadInfo.pathForStage1 = localPath;
                                                return Observable.just(preloadInfo);
                                            }
                                        });
                                    }
                                }).flatMap(new Function<PreloadInfo, ObservableSource<PreloadInfo>>() {
                            @Override
                            public ObservableSource<PreloadInfo> apply(PreloadInfo preloadInfo) throws Exception {
                                //step 2 下载或存在本地文件，检查并重命名
                                String currentPathForStage1 = preloadInfo.pathForStage1;
                                PPGListItem ppgListItem = preloadInfo.ppgListItem;
                                XJKLog.i(TAG, "开始处理ECG BBB：" + ppgListItem.startTime + " " + ppgListItem.endTime + " " + ppgListItem.fileId + " " + currentPathForStage1);

                                String dataFileFormatName = currentPathForStage1;
                                // 文件重命名，添加后缀名
                                if (FileDirUtils.noHaveSuffixName(currentPathForStage1)) {
                                    String extensionName = FileInfo.getExtendNameByFileHead(currentPathForStage1);
                                    dataFileFormatName += extensionName;
                                    FileUtils.renameFile(currentPathForStage1, currentPathForStage1 + extensionName);
                                }

                                // 检查文件类型
                                if (!(dataFileFormatName.contains("agr") || dataFileFormatName.contains("grn"))) {
                                    XJKLog.i(TAG, "文件类型有误，无法解析:" + currentPathForStage1 + " ecg:" + ppgListItem.toString());
                                    throw new IOException(mContext.getString(R.string.wrong_file_type_cannot_analysis));
                                }
                                // 设置文件路径
                                ppgListItem.grnpath = dataFileFormatName;
                                // Persists the item now that grnpath points at the renamed file.
                                DataBaseHelper.getInstance().insert(ppgListItem);
                                return Observable.just(preloadInfo);
                            }
                        }).subscribe(new SampleObserver<PreloadInfo>() {
                            @Override
                            public void onNext(PreloadInfo info) {
                                // 后续需要绘图并显示
                                prepareDrawAndDisplay(info);
                                XJKLog.i(TAG, "完成绘图准备" + info.ppgListItem.grnpath);
                                PPGListItem ppgInfo = localPreloadInfo.ppgListItem;
                                XJKLog.i(TAG, "Finish：" + ppgInfo.startTime + " " + ppgInfo.endTime);
                                // Removal comes before the notify so that, when the loop wakes,
                                // mCurrentProcess already shows the freed slot.
                                removeOneTask(info);
                                synchronized (mLock) {
                                    mLock.notify();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);

                                PPGListItem ppgInfo = localPreloadInfo.ppgListItem;
                                XJKLog.i(TAG, "Error：" + e.getLocalizedMessage() + " " + ppgInfo.startTime + " " + ppgInfo.endTime);
                                // Removed before any retry, so retryOnFail can insert the entry
                                // again without a duplicate.
                                removeOneTask(localPreloadInfo);
                                String errMsg = e.getLocalizedMessage();
                                // Both "image exists" and "no valid file" are expected exits, not
                                // failures: the item goes to drawing and is not retried.
                                if (StringUtils.equals(mContext.getString(R.string.pic_is_exist_not_need_draw), errMsg)
                                        || StringUtils.equals(mContext.getString(R.string.have_not_valid_file), errMsg)) {
                                    prepareDrawAndDisplay(localPreloadInfo);
                                } else {
                                    //一般错误，重新尝试
                                    XJKLog.i(TAG, "处理ECG 异常：" + e.getLocalizedMessage());
                                    // Timeouts get a larger budget: retries while tryTimes is at
                                    // most 10, so up to eleven dispatches; other errors stop after
                                    // the third.
                                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("timeout")) {
                                        if (localPreloadInfo.tryTimes <= 10) {
                                            retryOnFail(localPreloadInfo);
                                        } else {
                                            localPreloadInfo.ppgListItem.updateDisplay = 1;
                                        }
                                    } else {
                                        if (localPreloadInfo.tryTimes <= 2) {
                                            retryOnFail(localPreloadInfo);
                                        } else {
                                            localPreloadInfo.ppgListItem.updateDisplay = 1;
                                        }
                                    }
                                }
                                synchronized (mLock) {
                                    mLock.notify();
                                }
                            }

                            @Override
                            public void onComplete() {
                                super.onComplete();

                            }
                        });
                    }
                });
            }
        }
    });

    /**
     * mIsRunning is set before start so the loop does not exit on its first check.
     */
    private PPGPreloadWorker() {
        mFilter = new ECGECGDataFilter();
        mIsRunning = true;
        mWorkThread.start();
    }

    public static PPGPreloadWorker getInstance(Context ctx) {
        // Every call replaces the stored context; only the first call builds the instance and
        // starts its thread.
        mContext = ctx;
        if (mInstance == null) {
            mInstance = new PPGPreloadWorker();
        }
        return mInstance;
    }

    public void reset() {
        mFlushAll = false;
        drawBitmapWorker.reset();
    }

    /**
     * Also returns true for an empty list, which the wait condition already covers with its size
     * check.
     */
    private boolean allInProcessing() {
        for (PreloadInfo item : mQueueList) {
            if (!item.isProcessing) {
                return false;
            }
        }
        return true;
    }

    public void put(final PreloadInfo info) {
        PPGListItem ppgInfo = info.ppgListItem;
        if (XJKApplication.debug)
            XJKLog.i(TAG, "加入栈处理：" + ppgInfo.startTime + " " + ppgInfo.endTime + " ");
        // Appended at the tail, which makes it the next entry getLast picks.
        mQueueList.add(info);
        updatePpgList.put(ppgInfo.fileId, ppgInfo);
        synchronized (mLock) {
            mLock.notify();
        }
    }

    //重试
    public void retryOnFail(PreloadInfo preloadInfo) {
        // Without a network the item is given up on at once with state 1 and is not requeued.
        if (!NetworkUtils.isWork()) {
            XJKLog.i(TAG, "无网络连接不重试");
            preloadInfo.ppgListItem.updateDisplay = 1;
            return;
        }
        PPGListItem ppgListItem = preloadInfo.ppgListItem;
        if (XJKApplication.debug)
            XJKLog.i(TAG, "加入栈重试：" + ppgListItem.startTime + " " + ppgListItem.endTime + " " + ppgListItem.fileId);
        String filePath = ppgListItem.grnpath;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                long length = file.length();
                // A zero-byte file is deleted so the next attempt finds nothing at grnpath and
                // downloads again.
                if (length == 0) {
                    //如果是0字节，说明是无效文件
                    file.delete();
                }
            }
        }

        // Clearing the flag makes the entry eligible for getLast, and index 0 puts it behind every
        // newer entry.
        preloadInfo.isProcessing = false;
        mQueueList.add(0, preloadInfo);
    }

    /**
     * Returns the last entry not in flight, or null when all are flagged or the list is empty.
     */
    private PreloadInfo getLast() {
        for (int i = mQueueList.size() - 1; i >= 0; i--) {
            PreloadInfo ppgInfo = mQueueList.get(i);
            if (!ppgInfo.isProcessing) {
                return ppgInfo;
            }
        }
        return null;
    }

    /**
     * Removes every entry with the same non-null fileId, and also entries whose start and end
     * times both match; two queued copies of one record are both dropped.
     */
    private void removeOneTask(PreloadInfo info) {
        PPGListItem ppgInfo = info.ppgListItem;
        for (PreloadInfo item : mQueueList) {
            PPGListItem otherInfo = item.ppgListItem;
            if (otherInfo.fileId != null && StringUtils.equals(otherInfo.fileId, ppgInfo.fileId)) {
                mQueueList.remove(item);
            } else if (otherInfo.startTime == ppgInfo.startTime && otherInfo.endTime == ppgInfo.endTime) {
                mQueueList.remove(item);
            }
        }
        synchronized (mLock) {
            // Removes the in-flight entry under the lock that guards mCurrentProcess.
            mCurrentProcess.remove(info);
        }
    }


    public void flushAll(boolean force) {
    }

    /**
     * One queued record plus its list position and the file path handed from the download stage to
     * the rename stage.
     */
    public static class PreloadInfo {
        public PreloadInfo(PPGListItem PPGInfo, int pos) {
            ppgListItem = PPGInfo;
            position = pos;
        }

        public int position;
        public PPGListItem ppgListItem;
        public String pathForStage1;
        /**
         * Changed only under mLock by the loop and by retryOnFail; tryTimes counts dispatches, not
         * failures.
         */
        boolean isProcessing = false;
        int tryTimes = 0;
    }

    /**
     * Decrements the latch and wakes the loop once the count has reached zero.
     */
    private void countDown(CountDownLatch latch) {
        latch.countDown();
        XJKLog.i(TAG, "任务处理完成,等待数：" + latch.getCount() + " 待处理数量：" + mQueueList.size());
        synchronized (mLock) {
            if (latch.getCount() == 0 && mQueueList.size() >= 0) {
                mLock.notify();
            }
        }

    }

    /**
     * A draw is queued only when grnpath is set and imgUrl is empty; otherwise the call does
     * nothing beyond logging.
     */
    private void prepareDrawAndDisplay(final PreloadInfo preloadInfo) {
        String currentPathForStage1 = preloadInfo.pathForStage1;
        PPGListItem ppgListItem = preloadInfo.ppgListItem;
        XJKLog.i(TAG, "开始处理PPG CCC：" + ppgListItem.startTime + " " + ppgListItem.endTime + " " + ppgListItem.fileId + " " + currentPathForStage1);
        if (!StringUtils.isEmpty(ppgListItem.grnpath) && TextUtils.isEmpty(ppgListItem.imgUrl)) {
            PPGDrawBitmapWorker.DrwaBitmapImgPara drwaBitmapImgPara = new PPGDrawBitmapWorker.DrwaBitmapImgPara(ppgListItem, 1);
            drwaBitmapImgPara.position = preloadInfo.position;
            drwaBitmapImgPara.preloadInfo = preloadInfo;
            drawBitmapWorker.putEx(drwaBitmapImgPara);
        }
    }

    /**
     * 判断是否需要绘图
     */
    private boolean needDrawImage(PreloadInfo preloadInfo) {
        // Needs a draw when grnpath is empty or the image next to it is missing; the image path
        // drops the extension and adds "grn.xjkpic", so /a/b.grn is checked as /a/bgrn.xjkpic.
        PPGListItem info = preloadInfo.ppgListItem;
        String grnPath = info.grnpath;
        if (TextUtils.isEmpty(grnPath)) {
            return true;
        }
        int index = grnPath.lastIndexOf(".");
        String bitmapPath = grnPath.substring(0, index) + "grn.xjkpic";
        File file = new File(bitmapPath);
        return !file.exists();
    }

    /**
     * 判断文件是否有效
     */
    private boolean checkFileValid(PreloadInfo preloadInfo) {
        // Valid when a local file exists or a fileId is present from which the file can be
        // downloaded.
        PPGListItem info = preloadInfo.ppgListItem;
        String grnpath = info.grnpath;
        return FileUtils.checkFileExists(grnpath) || !TextUtils.isEmpty(info.fileId);
    }

    /**
     * ECG数据预处理
     *
     * @throws IOException
     */
    private void filterDataFile(ECGInfo info) throws IOException {
        info.path.indexOf(".");
        // The output name is derived from the input file's header, and the filter is tried twice;
        // filterPath is set only on success and the second failure throws.
        String outputFileName = FileInfo.getEcgPathByFileHead(info.path);//生成新的ECG文件名字
        mFilter.setOutPut(outputFileName);
        boolean result = false;
        result = mFilter.filter(info.path);
        if (!result) {
            result = mFilter.filter(info.path);
            if (!result) {
                throw new IOException(mContext.getString(R.string.original_file_filter_failed));
            } else {
                info.filterPath = outputFileName;
            }

        } else {
            info.filterPath = outputFileName;
        }
    }
}
