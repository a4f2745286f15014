/*
 * Uploads drawn image files through a single-thread pool. put skips entries without a fileId and
 * otherwise runs upLoaderBitmap, which may encrypt the file, posts it with fileId and updateImg,
 * and on success renames a webp name to xjkpic and calls the listener. A transport failure queues
 * the same upload again through put.
 */
package com.garvefen.hp.app.ppg.worker;

import android.text.TextUtils;

import com.mivatec.lororutil.asynctask.RemoveableThreadPool;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;

import java.io.File;

public class UploadGrnDataWorker {
    /**
     * One worker thread, so submissions start one at a time; the HTTP call itself is enqueued
     * asynchronously.
     */
    private final RemoveableThreadPool threadPool = new ThreadPool(1);
    private static String TAG = "UploadGrnDataWorker";

    public interface onFinishUploadAfListenter {
        void onFinishUploadGrn(String fileId);
    }

    private onFinishUploadAfListenter onFinishUploadAfListenter;

    public UploadGrnDataWorker(onFinishUploadAfListenter onFinishUploadAfListenter) {
        this.onFinishUploadAfListenter = onFinishUploadAfListenter;
    }

    private void upLoaderBitmap(String imgPath, String fileId, int updateImg) {
        final File file = new File(imgPath);
        // Encryption runs before the file is attached, and only when enableEncypt is set.
        if (XJKApplication.enableEncypt)
            DataEncrypt.encryptXJKPIC(imgPath);
        final String imgName = file.getName();
        final RequestParams params = new RequestParams();
        params.addParams("fileId", fileId);
        params.addParams("updateImg", "" + updateImg);
        params.addParams("file", new FileBody(file.getAbsolutePath(), imgName));
        HttpEngine.upload().uploadGrnImg(params).enqueue(new Call.Callback<Result<String>>() {
            @Override
            public void onResponse(Call<Result<String>> call, Call.Response<Result<String>> response) {
                try {
                    XJKLog.d("-----------", response.body().result);
                    if (response.body().isSuccess()) {
                        //后缀由webp改为xjkpic
                        if (file.exists()) {
                            String sourcePath = file.getAbsolutePath();
                            if (!sourcePath.contains("xjkpic")) {
                                sourcePath = new File(file.getParentFile(), file.getName().replace("webp", "xjkpic")).getPath();
                                file.renameTo(new File(sourcePath));
                            }
                        }
                        if (onFinishUploadAfListenter != null) {
                            onFinishUploadAfListenter.onFinishUploadGrn(fileId);
                        }
                    }
                } catch (Exception e) {
                    XJKLog.d("Upload", "上传失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<Result<String>> call, Throwable t) {
                t.printStackTrace();
                // Goes back through put, so the retry runs on the pool again and still passes the
                // fileId check.
                put(imgPath, fileId, updateImg);
            }
        });
    }

    public void put(final String imgPath, final String fileId, final int updateImg) {
        threadPool.excute(() -> {
            // An empty or null fileId means no upload; the item is logged and dropped.
            if (!TextUtils.isEmpty(fileId)) {
                upLoaderBitmap(imgPath, fileId, updateImg);
            } else {
                XJKLog.i(TAG, "文件ID为空，不上传图片");
            }
        });
    }

}
