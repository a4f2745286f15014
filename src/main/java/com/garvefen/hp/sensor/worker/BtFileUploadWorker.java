/*
 * Uploads sensor data files one at a time on a single background thread fed by a queue. Callers
 * hand file records to put, and the worker thread started by the constructor takes them in arrival
 * order and uploads each one. An upload hashes the file, sends it, and on a successful reply
 * stores the record again with its uploaded flag set. The running flag and an interrupt from stop
 * end the loop, and the outcome of each upload is only logged.
 */
package com.garvefen.hp.sensor.worker;

import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.BtFileInfo;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class BtFileUploadWorker implements Runnable {

    public static final String TAG = "BtFileUploadWorker";

    private Thread mThread;
    /**
     * Volatile so that the false written by stop on the caller's thread is seen by the loop in run
     * on the worker thread.
     */
    private volatile boolean mIsRun;


    /**
     * Created without a capacity, so put adds at once rather than waiting for space.
     */
    private LinkedBlockingQueue<BtFileInfo> mUploadQueue;

    public BtFileUploadWorker() {
        initUploadThread();
    }

    private void initUploadThread() {
        mIsRun = true;
        // The queue is created before the thread starts, so run never sees a null queue.
        mUploadQueue = new LinkedBlockingQueue();
        if(mThread == null){
            mThread = ThreadPoolUtils.getThread(this, "Thread-BtFile-UploadWorker");
        }
        mThread.start();
    }

    public void stop(){
        if (mThread != null && mThread.isAlive()){
            // The flag is cleared before the interrupt, so when take wakes with an
            // InterruptedException the loop sees false and exits.
            mIsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    public void put(BtFileInfo fileInfo) {
        try {
            // If the calling thread is interrupted here, the record is only logged and is not
            // queued.
            mUploadQueue.put(fileInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void uploadFile(BtFileInfo fileInfo) {
        // No scheduler is set, so the whole chain runs synchronously on the worker thread and each
        // upload finishes before the next take.
        Observable.just(fileInfo)
                .flatMap(new Function<BtFileInfo, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(BtFileInfo btPressSensor) throws Exception {
                        final File file = new File(btPressSensor.fileUrl);
                        final UploadFileBean mUploadFile = new UploadFileBean();
                        mUploadFile.type = "alldat";
                        // An exception thrown here, or any non-IO exception below, leaves apply
                        // and reaches onError instead of onNext.
                        mUploadFile.md5 = SecurityUtils.md5(file);
                        mUploadFile.filepath = btPressSensor.fileUrl;
                        mUploadFile.name = btPressSensor.fileName;
                        try {
                            Call.Response<Result<String>> response = LoadModel.uploadExecute(mUploadFile);
                            if(response.isSuccessful()) {
                                Result<String> body = response.body();
                                if(body != null && body.isSuccess()) {
                                    btPressSensor.isUpload = true;
                                    DataBaseHelper.getInstance().insert(btPressSensor);//标记为上传成功
                                    return         Observable.just(true);
                                }

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Reached on a non-successful response, a null body, a body that reports
                        // failure, or an IOException.
                        return          Observable.just(false);
                    }
                })
                .subscribe(new SampleObserver<Boolean>(){
                    @Override
                    public void onNext(Boolean btFile) {
                        XJKLog.i(TAG, "蓝牙文件上传结果：" + btFile);
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.i(TAG, "蓝牙文件上传失败：" + e.getMessage());
                    }
                });
    }


    @Override
    public void run() {
        while(mIsRun){
            BtFileInfo info = null;
            try {
                info = mUploadQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Null when take was interrupted, so nothing is uploaded and the loop checks the flag
            // again.
            if(info != null){
                uploadFile(info);
            }
        }
    }
}
