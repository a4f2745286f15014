/*
 * Downloads a file chosen by type and name to a local path and reports progress on the default
 * EventBus. loadFile chains onto the download Observable: the response is checked for a stream
 * body, then the body is copied into savePath, replacing any earlier content. A ProgressEvent is
 * posted before the copy, after every tenth read and at the end. The saved file is then compared
 * with the reported content length, and the chain emits savePath on success or an error otherwise.
 * Failures are delivered as Observable.error rather than thrown.
 */
package com.garvefen.hp.model;

import com.mivatec.lororutil.http.Responce;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class Downloader {

    /**
     * Size of the read buffer used while copying the response body.
     */
    static final int BLOCK_SIZE = 314672;
    public static final String EHR = "ehf";
    public static final String GRN = "grn";
    public static final String AHR = "ahr";
    public static final String AGR = "agr";
    public static final String TAG = "Downloader";

    private long fileLength;
    private long bpFileLength;

    private final String DOWN_FILE_RANG_STR_FORMAT = "bytes=%s-";

    /**
     * Nothing runs until the returned Observable is subscribed; the copy then runs inside flatMap
     * on the thread that delivers the response.
     */
    public Observable<String> loadFile(String fileType, String fileName, String savePath) {
        return HttpEngine.download().downFileByType(fileType, fileName).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce response) throws Exception {
                // A response that HttpUtils.checkStreamType rejects ends the chain with the
                // file_download_failed string before any file is touched.
                if (!HttpUtils.checkStreamType(response)) {
                    return Observable.error(new IOException(XJKApplication.getInstance().getString(R.string.file_download_failed)));
                }
                byte[] buf = new byte[BLOCK_SIZE];
                File file = new File(savePath);
                // An existing file is reused and truncated, because the stream below is not opened
                // in append mode.
                if (file.exists() || file.createNewFile()) {
                    long contentLength = response.getContentLength();
                    XJKLog.i(TAG, "contentLength=" + response.getContentLength());
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    final InputStream inputStream = response.getInputStream();
                    try {
                        EventBus.getDefault().post(new ProgressEvent("progress", 0, contentLength, System.currentTimeMillis()));
                        // Progress is counted in reads, not bytes. A read may return less than a
                        // full buffer, so an event goes out after reads 10, 20, 30 and so on,
                        // whatever bytes they carried.
                        int writeIndex = 0;
                        long writeSize = 0;
                        for (int readIndex; -1 != (readIndex = inputStream.read(buf)); ) {
                            fileOutputStream.write(buf, 0, readIndex);
                            writeSize += readIndex;
                            writeIndex++;
                            if (writeIndex % 10 == 0) {
                                EventBus.getDefault().post(new ProgressEvent("progress", writeSize, contentLength, System.currentTimeMillis()));
                            }
                        }
                        // A final event reports the total, so listeners see the end even when the
                        // read count is not a multiple of ten.
                        EventBus.getDefault().post(new ProgressEvent("progress", writeSize, contentLength, System.currentTimeMillis()));
                        File mFile = new File(savePath);
                        // An empty file, or one shorter than contentLength, is deleted and
                        // reported as an error. When contentLength is zero or negative, only the
                        // empty case fails, and a file longer than contentLength passes.
                        if (mFile.exists() && (mFile.length() == 0 || mFile.length() < contentLength)) {
                            mFile.delete();
                            XJKLog.i(TAG, "下载文件：" + savePath + " fileLen:" + mFile.length() + " contentLegnth:" + contentLength);
                            return Observable.error(new IOException("file download error"));
                        } else {
                            XJKLog.i(TAG, "下载文件成功：" + savePath + " fileLen:" + mFile.length() + " contentLegnth:" + contentLength);
                            return Observable.just(savePath);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.error(new IOException(e.getMessage()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Observable.error(new Exception(e.getMessage()));
                    } finally {
                        // Both streams are closed on every path, each in its own try so a failure
                        // closing one does not skip the other.
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // If savePath does not exist and cannot be created, the chain fails with the
                    // file_create_failed string.
                    return Observable.error(new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                }
            }
        });
    }
}
