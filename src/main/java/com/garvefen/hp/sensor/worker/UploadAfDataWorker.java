/*
 * Uploads image files to a server from one background thread. put adds the path and type to one
 * queue and the file ID to a second queue, and run takes one entry from each, so entry n of both
 * queues belongs to the same upload; put is synchronized so pairs from concurrent callers stay
 * aligned. Each upload optionally encrypts the file in place, sends it with its ID and type, and
 * renames it after a successful response; a failed request re-queues the same three values through
 * put. stop clears the run flag and interrupts the thread.
 */
package com.garvefen.hp.sensor.worker;

import android.text.TextUtils;

import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadAfDataWorker implements Runnable {
    private Thread mThread = null;
    private LinkedBlockingQueue<ImgUpdateInfo> mDrawBitmapQueue;//画图队列
    private LinkedBlockingQueue<String> mDrawBitmapFileId;//文件ID，
    private volatile boolean mIsRun;
    private String bitmapPath;
    private String fileId;
    private String userId;
    private static String TAG = "UploadAfDataWorker";
    private onFinishUploadAfListenter onFinishUploadAfListenter;

    public UploadAfDataWorker(onFinishUploadAfListenter onFinishUploadAfListenter) {
        this.onFinishUploadAfListenter = onFinishUploadAfListenter;
        initUploadAfThread();
    }

    private void initUploadAfThread() {
        mIsRun = true;

        mDrawBitmapQueue = new LinkedBlockingQueue<>();
        mDrawBitmapFileId=new LinkedBlockingQueue<>();

        if (mThread == null) {
            mThread = ThreadPoolUtils.getThread(this, "开始上传图片");
        }

        mThread.start();
    }

    @Override
    public void run() {
        while (mIsRun) {
            try {
                // The path is taken before the ID; because put adds both inside one synchronized
                // call, the ID take does not wait long once the path has arrived.
                ImgUpdateInfo imgInfo = mDrawBitmapQueue.take();
                bitmapPath = imgInfo.path;
                int type = imgInfo.type;
                fileId = mDrawBitmapFileId.take();
                upLoaderBitmap(bitmapPath, fileId, type);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 上传文件
     *
     * @param filepath
     */
    private void upLoaderBitmap(String filepath, String fileId, int type) {
        File file = new File(filepath);
        // Encryption runs on the file at filepath before the request is built, and only when the
        // application flag is on.
        if(XJKApplication.enableEncypt){
            DataEncrypt.encryptXJKPIC(filepath);
        }
        String name = file.getName();
        RequestParams params = new RequestParams();
        params.addParams("fileId", fileId);
        // The type goes as a decimal string, e.g. 2 becomes "2".
        params.addParams("updateImg", type + "");
        params.addParams("file", new FileBody(file.getAbsolutePath(), name));

        // enqueue returns at once, so the run loop moves to the next queued file without waiting
        // for this response.
        HttpEngine.upload().uploadAFile1(params).enqueue(new Call.Callback<Result<String>>() {
            @Override
            public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                try {
                    XJKLog.d(TAG, "上传结果：" + response.body().result);
                    if (response.body().isSuccess()) {
                        // A file that no longer exists on success is left alone, since there is
                        // nothing to rename.
                        if (!file.exists()) {
                            return;
                        }
                        String absolutePath = file.getAbsolutePath();
                        // Renaming marks the file as uploaded; replace() changes every "webp" in
                        // the file name, e.g. a/b.webp becomes a/b.xjkpic.
                        if (!absolutePath.contains("xjkpic")) {//上传成功后重命名文件
                            String newName = new File(file.getParentFile(), file.getName().replace("webp", "xjkpic")).getPath();
                            File newFile = new File(newName);
                            file.renameTo(newFile);
                        }
                    }
                } catch (Exception e) {
                    XJKLog.d(TAG, "上传失败：" + e.getLocalizedMessage());
                }

            }

            @Override
            public void onFailure(Call<Result<String>> call, Throwable t) {
                t.printStackTrace();
                // The retry goes to the back of both queues, behind uploads added since this one
                // was taken.
                put(filepath, fileId, type);
            }
        });
    }

    public synchronized void put(String bitmapPath, String fileId, int type) {
        try {
            // A null or empty ID drops the upload with a log line, so neither queue receives half
            // of a pair.
            if (!TextUtils.isEmpty(fileId)) {
                mDrawBitmapQueue.put(new ImgUpdateInfo(bitmapPath, type));
                mDrawBitmapFileId.put(fileId);
            } else {
                XJKLog.i(TAG,"文件ID为空，不上传图片");
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            XJKLog.i(TAG,"入队列产生异常"+e.getLocalizedMessage());
        }
    }

    public void stop() {
        if (mThread != null && mThread.isAlive()) {
            mIsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Carries the path and upload type together through the first queue.
     */
    static class ImgUpdateInfo {
        String path;
        int type;

        public ImgUpdateInfo(String path, int type) {
            this.path = path;
            this.type = type;
        }
    }

    public interface onFinishUploadAfListenter {
        void onFinishUploadAf();
    }
}
