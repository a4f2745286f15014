/*
 * Queues ECG records for background decoding and picture generation, and drops any record that
 * matches one already queued. Each task checks that a local file or a remote url exists. If a pvc
 * picture already sits beside the record file, decoding is skipped; otherwise the record is
 * decoded synchronously through a presenter. A picture type is then chosen and handed to the
 * drawing worker. The draw callback renames non-xjkpic output, passes it to the upload worker
 * unless the id marks test data, marks the record and posts an event, while failures re-enter put
 * through retryOnFail.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.worker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mivatec.lororutil.asynctask.RemoveableThreadPool;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.BaseECGPresenter;
import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.event.BitmapGenerate;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.worker.DrawBitmapWorker;
import com.garvefen.hp.sensor.worker.UploadAfDataWorker;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PreloadWorker {
    private final String TAG = "PreloadWorker";

    /**
     * Every Task is run through this pool, and process blocks on decoding inside it, so a slow
     * record holds its worker until the decode returns.
     */
    private final RemoveableThreadPool threadPool = new ThreadPool(1);
    /**
     * Guarded by synchronized(tasks). Only clearTasks and retryOnFail remove entries, so put rejects
     * any record matching an earlier task until then.
     */
    private final List<Task> tasks = new ArrayList<>();
    private Context mContext;

    DrawBitmapWorker drawBitmapWorker;

    UploadAfDataWorker uploadAfDataWorker;

    public PreloadWorker(Context context) {
        // Called by the drawing worker once a picture for a queued para is produced or fails to be
        // produced.
        this.drawBitmapWorker = new DrawBitmapWorker(new DrawBitmapWorker.OnDrawBitmapListener() {
            @Override
            public void onFinished(String path, boolean isDrawSuccess, String filterPath, DrawBitmapWorker.DrwaBitmapImgPara para) {
                if (XJKApplication.debug) {
                    XJKLog.d(TAG, "生成图片：" + path + " " + para.info.startTime + " " + para.info.endTime);
                }
                //生成的文件不是xjkpic文件时 重命名为xjkpic文件
                if (!TextUtils.isEmpty(path) && !path.contains("xjkpic")) {
                    // The rename must happen before the upload call so the uploader is given the
                    // path that now exists on disk.
                    File file = new File(path);
                    // Only the file name changes, e.g. "/a/1.webp" becomes "/a/1.xjkpic". path is
                    // reassigned, so the upload below gets the renamed file.
                    path = new File(file.getParentFile(), file.getName().replace("webp","xjkpic")).getPath();
                    FileUtils.renameFile(file.getAbsolutePath(), path);
                }
                //多通道蓝牙测试产生的数据 不上传
                if (para.info.id != null && para.info.id.startsWith("txm")){
                    Log.i(TAG, "多通道蓝牙测试产生数据:" + para.info.id);
                }else {
                    uploadAfDataWorker.put(path, filterPath, para.type);
                }
                //修改状态
                para.info.updateDisplay = 3;
                EventBus.getDefault().post(new BitmapGenerate(para));
            }

            @Override
            public void onFail(PreloadInfo info) {
                // Retries only while the counter is under 10; past that the record is left in
                // whatever state it had.
                if(info.tryTimes < 10) {
                    retryOnFail(info);
                    info.tryTimes++;
                }
            }
        });
        this.uploadAfDataWorker = new UploadAfDataWorker(new UploadAfDataWorker.onFinishUploadAfListenter() {
            @Override
            public void onFinishUploadAf() {
            }
        });

        mContext = context;
    }

    /**
     * Only the duplicate-check list is emptied, so records seen before can be queued again; the
     * pool itself is not touched.
     */
    public void clearTasks(){
        synchronized (tasks){
            tasks.clear();
        }
    }

    /**
     * The contains check and the add share one lock, so two threads putting equal records cannot
     * both pass; execution happens outside the lock.
     */
    public void put(PreloadInfo preloadInfo){
        ECGInfo info = preloadInfo.ecgInfo;

        if (XJKApplication.debug) {
            XJKLog.i(TAG,"加入线程池处理："+info.startTime+" "+info.endTime+" "+info.id);
        }

        Task task = new Task(preloadInfo);
        synchronized (tasks){
            if (tasks.contains(task)){
                if (XJKApplication.debug) {
                    XJKLog.i(TAG,"已存在任务，拦截："+info.id);
                }
                return;
            }
            tasks.add(task);
        }
        threadPool.excute(task);
    }

    /**
     * Runnable wrapping one PreloadInfo; its equals defines what put treats as a duplicate.
     */
    private class Task implements Runnable{

        private PreloadInfo preloadInfo;

        private Task(PreloadInfo preloadInfo) {
            this.preloadInfo = preloadInfo;
        }

        @Override
        public void run() {
            if (preloadInfo == null){
                return;
            }
            process(preloadInfo);
        }

        /**
         * Two tasks match when they share the same ECGInfo object, the same id, or the same start
         * and end times. For example, records with different ids but identical start and end times
         * are still treated as duplicates. No hashCode is overridden, and only List.contains and
         * List.remove rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Task)){
                return false;
            }
            if(preloadInfo == null){
                return false;
            }

            Task task = (Task) obj;

            if (task.preloadInfo == null){
                return false;
            }

            ECGInfo ecgInfo1 = preloadInfo.ecgInfo;
            ECGInfo ecgInfo2 = task.preloadInfo.ecgInfo;

            if (ecgInfo1 == ecgInfo2){
                return true;
            }
            if (StringUtils.equals(ecgInfo1.id,ecgInfo2.id)){
                return true;
            }
            return StringUtils.equals(ecgInfo1.startTime,ecgInfo2.startTime)
                    && StringUtils.equals(ecgInfo1.endTime,ecgInfo2.endTime);
        }

    }

    /**
     * Carries one record through the pipeline; position and the object itself are copied into each
     * draw para so the callback can find its way back.
     */
    public static class PreloadInfo {
        public ECGInfo ecgInfo;
        public String pathForStage1;
        public int position;

        boolean isProcessing = false;

        /**
         * Attempt counter read by process and by the draw failure callback to cap retries.
         */
        int tryTimes = 0;

        public PreloadInfo(ECGInfo ecgInfo, int position) {
            this.ecgInfo = ecgInfo;
            this.position = position;
        }
    }

    /**
     * Without a network the record is given state 1 and not requeued. Otherwise a zero-length
     * filter file is deleted. The matching task is then removed before calling put, since put
     * would otherwise reject the record as a duplicate.
     */
    private void retryOnFail(PreloadInfo preloadInfo) {
        if (!NetworkUtils.isWork()) {
            XJKLog.i(TAG, "无网络连接不重试");
            preloadInfo.ecgInfo.updateDisplay = 1;
            return;
        }
        ECGInfo info = preloadInfo.ecgInfo;
        if (XJKApplication.debug) {
            XJKLog.i(TAG,"加入栈重试："+info.startTime+" "+info.endTime+" "+info.id);
        }
        String fp = info.filterPath;
        if (!TextUtils.isEmpty(fp))  {
            File file = new File(fp);
            if (file.exists() && file.length() == 0) {
                file.delete();
            }
        }
        synchronized (tasks){
            tasks.remove(new Task(preloadInfo));
        }
        put(preloadInfo);
    }

    private void process(PreloadWorker.PreloadInfo preloadInfo) {
        preloadInfo.isProcessing = true;
        // The counter is bumped before any check, so the first failed decode is seen with tryTimes
        // of at least 1.
        preloadInfo.tryTimes++;

        //本地文件没有了 跳出
        if (!checkFileValid(preloadInfo)) {
            XJKLog.i(TAG, "无有效文件:" + preloadInfo.ecgInfo.toString());
            return;
        }

        //本地已有图片则不必绘图，直接准备显示
        if (!needDrawImage(preloadInfo)) {
            if (XJKApplication.debug) {
                XJKLog.i(TAG, "图片已存在，不需绘图:" + preloadInfo.ecgInfo.toString());
            }
            prepareDrawAndDisplay(preloadInfo);
            return;
        }

        ECGInfo ecgInfo = preloadInfo.ecgInfo;
        XJKLog.i(TAG, "开始处理ECG AAA："+ ecgInfo.startTime+" "+ ecgInfo.endTime + " " + ecgInfo.id);
        try {
            BaseECGPresenter<BaseView> ecgPresenter = new BaseECGPresenter<BaseView>(ecgInfo) {
                @Override
                public void onDecode(DecodedData data) {
                }

                @Override
                public void onSample(int phase) {

                }

                @Override
                public void onDecodeError(Throwable error) {

                }
            };
            //阻塞解码
            ecgPresenter.syncDecode(true, false);
            //阻塞后绘图或上传
            prepareDrawAndDisplay(preloadInfo);

            XJKLog.i(TAG, "完成绘图准备" + preloadInfo.ecgInfo.path);
            XJKLog.i(TAG, "Finish："+ecgInfo.startTime+" "+ecgInfo.endTime);
        } catch(Exception e) { //若解码发生异常
            e.printStackTrace();
            String message = e.getLocalizedMessage();
            XJKLog.i(TAG, "解码失败");
            //若异常是因为连接超时
            if(!TextUtils.isEmpty(message) && message.contains("timeout")) {
                if (preloadInfo.tryTimes <= 10) {
                    retryOnFail(preloadInfo);
                } else {
                    preloadInfo.ecgInfo.updateDisplay = 1;
                }
            } else {
                if (preloadInfo.tryTimes <= 2) {
                    retryOnFail(preloadInfo);
                    return;
                } else {
                    preloadInfo.ecgInfo.updateDisplay = 1;
                }
            }
        }
    }

    /**
     * Picks at most one picture type for the drawing worker, or none. When there is a filter file
     * and conclusion data, updateImg "0" gives type 1. If that does not apply, a missing
     * pvcImgName gives type 2, and then a missing imgUrl gives type 0. Without filter file and
     * conclusion data, type 0 is drawn unless alreadyOfWrong holds. pathForStage1 is only logged.
     */
    private void prepareDrawAndDisplay(PreloadInfo preloadInfo) {
        String filtePath = preloadInfo.pathForStage1;
        ECGInfo ecgInfo = preloadInfo.ecgInfo;
        XJKLog.i(TAG, "开始处理ECG CCC："+ filtePath);
        XJKLog.i(TAG, "开始处理ECG CCC："+ new Gson().toJson(ecgInfo));

        //判断参数：若updateImg为空，或无结论且updateImg为"2"，或url为空则需要绘图
        boolean alreadyOfWrong = (!StringUtils.isEmpty(ecgInfo.updateImg) && (ecgInfo.disease != null || !StringUtils.equals("2", ecgInfo.updateImg)) && !TextUtils.isEmpty(ecgInfo.imgUrl));

        //有滤波文件且有结论数据时，按图片类型绘图
        boolean dealOfEct = ((!StringUtils.isEmpty(ecgInfo.filterPath)) && (ecgInfo.disease != null || ecgInfo.beatsDisData != null));

        boolean mustDraw = dealOfEct;
        if (mustDraw){
            if (StringUtils.equals("0", ecgInfo.updateImg)) {
                DrawBitmapWorker.DrwaBitmapImgPara para = new DrawBitmapWorker.DrwaBitmapImgPara(ecgInfo, 1);
                para.position = preloadInfo.position;
                para.preloadInfo = preloadInfo;
                drawBitmapWorker.putEx(para);
                return;
            }
            if (TextUtils.isEmpty(ecgInfo.pvcImgName)){
                DrawBitmapWorker.DrwaBitmapImgPara para = new DrawBitmapWorker.DrwaBitmapImgPara(ecgInfo, 2);
                para.position = preloadInfo.position;
                para.preloadInfo = preloadInfo;
                drawBitmapWorker.putEx(para);
                return;
            } else {
                if (TextUtils.isEmpty(ecgInfo.imgUrl)) {
                    DrawBitmapWorker.DrwaBitmapImgPara para = new DrawBitmapWorker.DrwaBitmapImgPara(ecgInfo, 0);
                    para.position = preloadInfo.position;
                    para.preloadInfo = preloadInfo;
                    drawBitmapWorker.putEx(para);
                    return;
                }
            }
        } else {
            if (!alreadyOfWrong) {
                DrawBitmapWorker.DrwaBitmapImgPara para = new DrawBitmapWorker.DrwaBitmapImgPara(ecgInfo, 0);
                para.position = preloadInfo.position;
                para.preloadInfo = preloadInfo;
                drawBitmapWorker.putEx(para);
                return;
            }
        }

        XJKLog.i(TAG, "开始处理ECG CCC：不必绘制");
    }

    /**
     * Only the pvc picture decides. For example, path "/d/r.ecg" leads to a check of
     * "/d/rpvc.xjkpic". The path must contain a dot, or substring is given -1 and throws.
     */
    private boolean needDrawImage(PreloadInfo preloadInfo) {

        String path = preloadInfo.ecgInfo.path;
        if(!TextUtils.isEmpty(path)) {
            String picPath = path.substring(0, path.lastIndexOf(".")) + ".xjkpic";
            new File(picPath).exists();
            File file2 = new File(picPath.substring(0, picPath.lastIndexOf(".")) + "pvc.xjkpic");
            //只有pvc图片存在时才视为已生成
            if (file2.exists()){
                return false;
            }
        }
        return true;
    }

    /**
     * A record counts as usable when its local file exists or a remote url is set, so a record
     * with only a url still gets decoded.
     */
    private boolean checkFileValid(PreloadInfo preloadInfo) {
        ECGInfo info = preloadInfo.ecgInfo;
        return FileUtils.checkFileExists(info.path) || !TextUtils.isEmpty(info.url);
    }

}
