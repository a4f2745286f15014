/*
 * Moves files between the app and the server: the upload helpers build multipart RequestParams for
 * a single block or step through a BlockUpload one block at a time, and the download helpers copy
 * an HTTP response body into a local file in BLOCK_SIZE reads while posting progress events on the
 * default EventBus. The resumable downloads send a Range header built from
 * DOWN_FILE_RANG_STR_FORMAT, using the current local file length as the offset, and append to the
 * file. A download counts as complete when the file is not empty and not shorter than the expected
 * length, and the upgrade, OTA and sync downloads also compare an MD5. Files that fail a check are
 * deleted. The static bpFileLength field carries one download's running byte count and is shared
 * by every call.
 */
package com.garvefen.hp.model;

import com.mivatec.lororutil.flyweight.ObjectPool;
import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.mivatec.lororutil.http.Responce;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.NewGuideGifDownLoad;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.commonbean.SingleCallBack;
import com.garvefen.hp.entity.UpgradeProgressEntity;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static, so the helpers are called on the class and share only the two static
 * counters declared further down.
 */
public class LoadModel {
    public static final String TAG = "LoadModel";

    /**
     * Size in bytes of the read buffer in every stream-copy loop here except downFile, which uses
     * 4096. A single read can return fewer bytes, so one loop pass may write less than this.
     */
    static final int BLOCK_SIZE = 314672;

    @Deprecated
    public static Call.Response<Result<String>> uploadExecute(UploadFileBean uploadFileBean) throws IOException {
        final File file = new File(uploadFileBean.filepath);
        RequestParams params = new RequestParams()
                .addParams("blockid", String.valueOf(1))
                .addParams("blocksize", String.valueOf(file.length()))
                .addParams("blocks", String.valueOf(1))
                .addParams("size", String.valueOf(file.length()))
                .addParams("file", new FileBody(file.getAbsolutePath(), uploadFileBean.name));
        // Fields from uploadFileBean.form() are added after the fixed block fields. Any extra
        // metadata the upload needs is supplied through that form map.
        for (Map.Entry<String, String> entry : uploadFileBean.form().entrySet()) {
            params.addParams(entry.getKey(), entry.getValue());
        }
        return HttpEngine.upload().uploadFile(params).execute();
    }
    /**
     * Uses the same single-block layout as uploadExecute, adds vectorType 1, clientType 1 and the
     * userId read from SharedUtils under "key_user_id", and sends it through commonUploadFile,
     * whose result is a list.
     */
    public static Call.Response<Result<List<Object>>> commonUploadExecute(UploadFileBean uploadFileBean) throws IOException {
        final File file = new File(uploadFileBean.filepath);
        RequestParams params = new RequestParams()
                .addParams("blockid", String.valueOf(1))
                .addParams("blocksize", String.valueOf(file.length()))
                .addParams("blocks", String.valueOf(1))
                .addParams("size", String.valueOf(file.length()))
                .addParams("file", new FileBody(file.getAbsolutePath(), uploadFileBean.name))
                .addParams("vectorType", String.valueOf(1))
                .addParams("clientType",String.valueOf(1))
                .addParams("userId",SharedUtils.getString("key_user_id"));
        for (Map.Entry<String, String> entry : uploadFileBean.form().entrySet()) {
            params.addParams(entry.getKey(), entry.getValue());
        }
        // Returns the response of the synchronous execute() call, so the upload has finished
        // before this method returns.
        return HttpEngine.upload().commonUploadFile(params).execute();
    }

    /**
     * Creates a cold Observable: nothing is sent until subscription, and each subscription starts
     * a new BlockUpload from the first block. The mResult of every block is emitted in order,
     * whether it succeeded or failed, and then the stream completes. An exception thrown inside
     * subscribe is delivered as onError by Observable.create.
     */
    public static Observable<Result<String>> uploadFile(UploadFileBean uploadFileBean) {
        return Observable.create(new ObservableOnSubscribe<Result<String>>() {
            @Override
            public void subscribe(ObservableEmitter<Result<String>> emitter) throws Exception {
                BlockUpload blockUpload = new BlockUpload(uploadFileBean);

                while (blockUpload.hasNext()) {
                    emitter.onNext(blockUpload.next().mResult);
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Emits nothing while the blocks succeed and stops at the first failing block, emitting only
     * that block's result. For a three-block file whose second block reports failure, the
     * subscriber gets the second result and then onComplete, and the third block is never sent. If
     * onComplete arrives with no item, every non-null block result passed both checks.
     */
    public static Observable<Result<String>> uploadFileNoProgress(UploadFileBean uploadFileBean) {
        return Observable.create(new ObservableOnSubscribe<Result<String>>() {
            @Override
            public void subscribe(ObservableEmitter<Result<String>> e) throws Exception {
                BlockUpload blockUpload = new BlockUpload(uploadFileBean);

                while (blockUpload.hasNext()) {
                    Result result = blockUpload.next().mResult;
                    // A null result is skipped because RxJava 2 emitters reject null items. The
                    // loop moves on to the next block.
                    if (result == null) {
                        continue;
                    }

                    // A block fails if either the transport-level isSuccess() is false or the
                    // server's result string is anything other than "success". Both cases end the
                    // upload.
                    if (!result.isSuccess()) {
                        e.onNext(result);
                        break;
                    }

                    if (!"success".equals(result.result)) {
                        e.onNext(result);
                        break;
                    }
                }
                e.onComplete();
            }
        });
    }

    /**
     * Downloads by file id into savePath and overwrites any existing content. It posts a progress
     * event at 0 bytes, one after every tenth read, and one final event. It emits savePath on
     * success and errors if the stream type check fails, the file cannot be created or the length
     * check fails.
     */
    public static Observable<String> loadFile(String fileId, String savePath) {
        return HttpEngine.download().downFileById(fileId).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                // An exception thrown inside the flatMap function is turned into onError by
                // RxJava, so this aborts the download before the file is touched.
                if (!HttpUtils.checkStreamType(responce))
                    throw new IOException("文件下载失败");
                byte[] buf = new byte[BLOCK_SIZE];
                final File file = new File(savePath);
                if (!file.exists() && !FileUtils.createFileIfNotExsits(file)) {
                    return Observable.error((new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed))));
                }
                // The expected size comes from the response header. It is only used in the final
                // check, where a file shorter than this value counts as incomplete.
                long contentLegnth = responce.getContentLength();

                XJKLog.i(TAG, "contentLength=" + responce.getContentLength());
                // Opening without the append flag truncates any existing file, so each call starts
                // the file from zero.
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = responce.getInputStream();
                try {
                    EventBus.getDefault().post(new ProgressEvent("progress", 0, contentLegnth, System.currentTimeMillis()));
                    int length = -1;
                    long total = 0;
                    int progressNum = 0;
                    while (-1 != (length = inputStream.read(buf))) {
                        outputStream.write(buf, 0, length);
                        total += length;
                        progressNum++;
                        // Progress is counted in reads, not bytes. With full reads of 314,672
                        // bytes, ten reads is about 3.1 MB between events.
                        if (progressNum % 10 == 0) {
                            EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
                        }
                    }
                    EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
                    File file1 = new File(savePath);
                    // Worked example: a content length of 1,000 with an 800-byte file is an error,
                    // so the file is deleted and the stream errors. A file of 1,000 bytes or more
                    // passes.
                    boolean fileError = file1.exists() && (file1.length() == 0 || file1.length() < contentLegnth);
                    if (fileError) {
                        file1.delete();
                        XJKLog.i(TAG, "下载文件：" + savePath + " fileLen:" + file1.length() + " contentLegnth:" + contentLegnth);
                        return Observable.error(new IOException("file download error"));
                    } else {
                        XJKLog.i(TAG, "下载文件成功：" + savePath + " fileLen:" + file1.length() + " contentLegnth:" + contentLegnth);
                        return Observable.just(savePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return Observable.error(new IOException(e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return Observable.error(new Exception(e.getMessage()));
                } finally {
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Same as calling download with force set to false.
     */
    public static Observable<String> download(String fileId, String savePath) {
        return download(fileId, savePath, false);
    }

    /**
     * Fetches through downFile and delegates the writing and checking to saveStreamToFile. Any
     * IOException from saving becomes onError instead of escaping the flatMap function, and
     * savePath is emitted on success.
     */
    public static Observable<String> download(String fileId, final String savePath, boolean force) {
        if (!force && NetworkUtils.isWork()) {
            NetworkUtils.isWifi();
        }
        return HttpEngine.download().downFile(fileId).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                try {
                    saveStreamToFile(responce, savePath);
                    return Observable.just(savePath);
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    public static boolean loadFileWithIdAsyn(String fileId, String savePath) {
        try {
            final File file;

            Call.Response<Responce> execute = HttpEngine.download().downFileByIdAsyn(fileId).execute();
            file = new File(savePath);
            if (!FileUtils.createFileIfNotExsits(file)) {
                throw new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed));
            }
            Responce respoce = execute.body();

            XJKLog.d(TAG, "response == " + (respoce == null) +
                    " respoce.result  == " + (respoce.result == null) +
                    " inputStream = " + (respoce.getInputStream() == null));

            long contentLegnth = respoce.getContentLength();

            OutputStream outputStream = new FileOutputStream(file);
            outputStream.close();
            InputStream inputStream = respoce.getInputStream();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the request with execute() and saves the body synchronously on the caller's thread. It
     * returns true only when saveStreamToFile finishes without an IOException and false after
     * logging one.
     */
    public static boolean downloadAsyn(String fileId, String savePath) {
        try {
            Call.Response<Responce> execute = HttpEngine.download().downFileAsyn(fileId).execute();
            saveStreamToFile(execute.body(), savePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Shared writer for download and downloadAsyn. It creates the file if needed, posts a "begin"
     * event with progress -1 and the expected length, copies the stream while posting throttled
     * progress, flushes, and then checks the length. Any IOException, including a failed length
     * check, deletes the file and is rethrown with only its message kept.
     */
    static final private void saveStreamToFile(Responce respoce, String savePath) throws IOException {
        byte[] buf = new byte[BLOCK_SIZE];
        final File file = new File(savePath);
        if (!FileUtils.createFileIfNotExsits(file)) {
            throw new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed));
        }
        long contentLegnth = respoce.getContentLength();
        EventBus.getDefault().post(new ProgressEvent("begin", -1, contentLegnth));

        XJKLog.i(TAG, "contentLength=" + respoce.getContentLength());
        OutputStream outputStream = new FileOutputStream(file);
        InputStream inputStream = respoce.getInputStream();
        try {
            int length = -1;
            long total = 0;
            long nowPostTime = System.currentTimeMillis();
            while (-1 != (length = inputStream.read(buf))) {
                outputStream.write(buf, 0, length);
                total += length;
                long time = System.currentTimeMillis();
                // The throttle works on time, not on read count. If reads finish at 0, 10 and 20
                // ms after the last post, only the read at 20 ms posts (20 > 14), and the next
                // post needs a read later than 34 ms.
                if (time - nowPostTime > 14) {// 间隔超过14毫秒才发一次进度
                    EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
                    nowPostTime = time;
                }
            }
            EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
            // Flushes before the length check so the check sees every byte written.
            outputStream.flush();

            final File file2 = new File(savePath);
            boolean fileError = file2.exists() && (file2.length() == 0 || file2.length() < contentLegnth);
            if (fileError) {
                file2.delete();
                XJKLog.i(TAG, "下载文件：" + savePath + " fileLen:" + file2.length() + " contentLegnth:" + contentLegnth);
                throw new IOException("file download error");
            }else {
                XJKLog.i(TAG, "下载文件成功：" + savePath + " fileLen:" + file2.length() + " contentLegnth:" + contentLegnth);
            }
        } catch (IOException e) {
            e.printStackTrace();
            XJKLog.i(TAG, "下载文件失败：" + savePath + " " + e.getLocalizedMessage());
            File file2 = new File(savePath);
            file2.delete();
            XJKLog.i(TAG, "删除异常下载文件：" + savePath + " fileLen:" + file2.length() + " contentLegnth:" + contentLegnth);
            throw new IOException(e.getMessage());
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载完成并校验通过的文件会加 "finish_" 前缀
     */
    public static Observable<WatchUpgradeManager.DownloadResult> downloadUpgrade(WatchUpgradeManager.UpdateModule updateModule, String savePath, boolean force, int[] upgradeState) {
        // When the download is not forced and the network is working but is not Wi-Fi, no request
        // is made. The result carries empty strings for both paths, which is how callers can tell
        // nothing was downloaded.
        if (!force && NetworkUtils.isWork() && !NetworkUtils.isWifi()) {
            return Observable.just(new WatchUpgradeManager.DownloadResult(updateModule, "", ""));
        }
        int startPoint = 0;
        final File file = new File(savePath);
        if (file.exists()) {
            // A file name without the "finish_" prefix marks a partial download, and its length
            // becomes the resume offset. A 5,000-byte partial file produces the header
            // "bytes=5000-".
            if (!file.getName().startsWith("finish_")) {
                startPoint = (int) file.length();
                XJKLog.d(TAG, "断点续传开始 startPoint = " + startPoint + "upload type =" + savePath);
            } else {
                if (updateModule != null && updateModule.info != null) {
                    // A finished file whose MD5 matches the server's value is reused with no
                    // network call. Progress is posted as 100, and the second path is savePath
                    // with every "finish_" occurrence removed by String.replace.
                    String fileMd5 = SecurityUtils.md5(file);
                    if (StringUtils.equals(fileMd5, updateModule.info.md5)) {
                        EventBus.getDefault().post(new UpgradeProgressEntity(1, upgradeState[0], upgradeState[1], 100));
                        return Observable.just(new WatchUpgradeManager.DownloadResult(updateModule, savePath, savePath.replace("finish_", "")));
                    } else {
                        // A finished file with the wrong MD5 is replaced by an empty file.
                        // startPoint stays 0, so the whole file is requested again.
                        file.delete();
                        try {
                            file.createNewFile();
                        } catch (Exception e) {
                            XJKLog.i(TAG, "创建文件失败" + e.getLocalizedMessage());
                        }
                    }
                } else {
                    // Without module info there is no MD5 to check against, so the finished file
                    // is discarded and recreated empty the same way.
                    file.delete();
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        XJKLog.i(TAG, "创建文件失败1" + e.getLocalizedMessage());
                    }
                }
            }
        }
        // The anonymous Function below can only capture an effectively final local, so the offset
        // is copied here.
        int finalStartPoint = startPoint;
        // updateModule and updateModule.info must be non-null at this point because the URL is
        // read from them. The open-ended range asks the server for everything from startPoint on.
        return HttpEngine.download().downFileWithBreadPoint(String.format(DOWN_FILE_RANG_STR_FORMAT, String.valueOf(startPoint)), updateModule.info.url).flatMap(new Function<Responce, ObservableSource<WatchUpgradeManager.DownloadResult>>() {
            @Override
            public ObservableSource<WatchUpgradeManager.DownloadResult> apply(Responce responce) throws Exception {
                byte[] buf = new byte[BLOCK_SIZE];
                // The counter starts at the resume offset, so percentages include bytes already on
                // disk from an earlier attempt.
                long called = finalStartPoint;
                final File file = new File(savePath);
                if (!file.exists() && !FileUtils.createFileIfNotExsits(file)) {
                    throw (new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                }
                // The response length covers only the remaining bytes, so the offset is added
                // back. For example, 15,000 remaining plus a 5,000 offset gives an expected total
                // of 20,000.
                long contentLegnth = responce.getContentLength() + finalStartPoint;
                XJKLog.i(TAG, "contentLength=" + responce.getContentLength());
                // Append mode keeps the partial data already written, which is what makes resuming
                // work.
                OutputStream outputStream = new FileOutputStream(file, true);
                InputStream inputStream = responce.getInputStream();
                try {
                    int length = -1;
                    int progressNum = 0;
                    while (-1 != (length = inputStream.read(buf))) {
                        outputStream.write(buf, 0, length);
                        called += length;
                        progressNum++;
                        if (progressNum % 10 == 0) {
                            // The percentage is truncated toward zero: 10,000 of 20,000 bytes
                            // gives 50. upgradeState must have at least two elements, and they are
                            // passed through unchanged.
                            EventBus.getDefault().post(new UpgradeProgressEntity(1, upgradeState[0], upgradeState[1], (int) ((float) called * 1.0f / contentLegnth * 100)));
                            XJKLog.i("进度问题", "position1 " + upgradeState[0] + " " + upgradeState[1] + (int) ((float) called * 1.0f / contentLegnth * 100));
                        }
                    }
                    XJKLog.i("进度问题", "position2 " + upgradeState[0] + " " + upgradeState[1] + (int) ((float) called * 1.0f / contentLegnth * 100));
                    EventBus.getDefault().post(new UpgradeProgressEntity(1, upgradeState[0], upgradeState[1], (int) ((float) called * 1.0f / contentLegnth * 100)));
                    File file1 = new File(savePath);
                    String md5 = SecurityUtils.md5(file1);
                    // Beyond the length check, the MD5 of the whole file must equal the server's
                    // value, or the file is deleted and the stream errors.
                    boolean fileError = file1.exists() && (file1.length() == 0 || file1.length() < contentLegnth || !StringUtils.equals(md5, updateModule.info.md5));
                    if (fileError) {
                        file1.delete();
                        return Observable.error(new IOException("file download error"));
                    } else {
                        String originalPath = file1.getPath();
                        // A file that passes is renamed with the "finish_" prefix. On a later call
                        // that prefix lets the MD5 branch above skip the download.
                        String finishedPath = file1.getParent() + File.separator + "finish_" + file1.getName();
                        File finishedFile = new File(finishedPath);
                        file1.renameTo(finishedFile);
                        // The module itself is changed here, so after success its localPath points
                        // at the renamed file.
                        updateModule.localPath = finishedPath;
                        XJKLog.i(TAG, "下载完成MD5：" + SecurityUtils.md5(finishedFile) + " 服务器MD5:" + updateModule.info.md5 + " " + updateModule.desc);
                        return Observable.just(new WatchUpgradeManager.DownloadResult(updateModule, finishedFile.getAbsolutePath(), originalPath));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return Observable.error(new IOException(e.getMessage()));
                } finally {
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Resumable OTA download that emits savePath on success. On a non-Wi-Fi network without force
     * it emits an empty string and makes no request. Unlike downloadUpgrade it has no finish
     * marker, so any existing file at savePath is treated as partial and resumed from its length.
     */
    public static Observable<String> downloadOta(DeviceSystemUpdateInfo deviceSystemUpdateInfo, String savePath, boolean force) {
        if (!force && NetworkUtils.isWork() && !NetworkUtils.isWifi()) {
            return Observable.just("");
        }
        int startPoint = 0;
        final File file = new File(savePath);
        if (file.exists()) {
            startPoint = (int) file.length();
        }
        // The "ota_uploading" flag is set to true as soon as this method runs past the network
        // check, before the Observable is subscribed.
        SharedUtils.putBoolean("ota_uploading", true);
        int finalStartPoint = startPoint;
        return HttpEngine.download().downFileWithBreadPoint(String.format(DOWN_FILE_RANG_STR_FORMAT, String.valueOf(startPoint)), deviceSystemUpdateInfo.getUrl()).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                byte[] buf = new byte[BLOCK_SIZE];
                long fileLength = finalStartPoint;
                final File file = new File(savePath);
                if (!file.exists() && !file.createNewFile()) {
                    throw (new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                }
                long contentLegnth = responce.getContentLength() + finalStartPoint;
                XJKLog.i(TAG, "contentLength=" + responce.getContentLength() + " savePath:" + savePath);
                OutputStream outputStream = new FileOutputStream(file, true);
                InputStream inputStream = responce.getInputStream();
                try {
                    int length = -1;
                    int progressNum = 0;
                    while (-1 != (length = inputStream.read(buf))) {
                        outputStream.write(buf, 0, length);
                        fileLength += length;
                        progressNum++;
                        if (progressNum % 10 == 0) {
                            // Progress is posted with fixed 1, 1 in the positions where
                            // downloadUpgrade passes upgradeState.
                            EventBus.getDefault().post(new UpgradeProgressEntity(1, 1, 1, (int) ((float) fileLength * 1.0f / contentLegnth * 100)));
                        }
                    }
                    EventBus.getDefault().post(new UpgradeProgressEntity(1, 1, 1, (int) ((float) fileLength * 1.0f / contentLegnth * 100)));
                    File file1 = new File(savePath);
                    // The file must be non-empty, at least the expected length and have the MD5
                    // given by deviceSystemUpdateInfo.
                    boolean fileError = file1.exists() && (file1.length() == 0 || file1.length() < contentLegnth || !StringUtils.equals(deviceSystemUpdateInfo.getMd5(), SecurityUtils.md5(file1)));
                    if (fileError) {
                        file1.delete();
                        // The same UpgradeProgressEntity(2) event is posted on failure and on
                        // success. Only the Observable's outcome tells the two apart.
                        EventBus.getDefault().post(new UpgradeProgressEntity(2));
                        return Observable.error(new IOException("file download error"));
                    } else {
                        EventBus.getDefault().post(new UpgradeProgressEntity(2));
                        return Observable.just(savePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return Observable.error(new IOException(e.getMessage()));
                } finally {
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Resumable download for a single URL that posts no progress and checks only the length. It
     * emits an empty string and makes no request when not forced on a non-Wi-Fi network.
     */
    public static Observable<String> downloadGif(String url, String savePath, boolean force) {
        if (!force && NetworkUtils.isWork() && !NetworkUtils.isWifi()) {
            return Observable.just("");
        }
        int startPoint = 0;
        final File file = new File(savePath);
        if (file.exists()) {
            startPoint = (int) file.length();
        }
        int finalStartPoint = startPoint;
        // Here the int offset is passed straight to %s, which formats it the same way as the
        // String.valueOf used elsewhere.
        return HttpEngine.download().downFileWithBreadPoint(String.format(DOWN_FILE_RANG_STR_FORMAT, startPoint), url).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                byte[] buf = new byte[BLOCK_SIZE];
                long fileLength = finalStartPoint;
                final File file = new File(savePath);
                if (!file.exists() && !file.createNewFile()) {
                    throw (new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                }
                long contentLegnth = responce.getContentLength() + finalStartPoint;
                XJKLog.i(TAG, "contentLength=" + responce.getContentLength() + " savePath:" + savePath);
                OutputStream outputStream = new FileOutputStream(file, true);
                InputStream inputStream = responce.getInputStream();
                try {
                    int length = -1;
                    while (-1 != (length = inputStream.read(buf))) {
                        outputStream.write(buf, 0, length);
                        fileLength += length;
                    }
                    File file1 = new File(savePath);
                    boolean fileError = file1.exists() && (file1.length() == 0 || file1.length() < contentLegnth);
                    if (fileError) {
                        file1.delete();
                        return Observable.error(new IOException("file download error"));
                    } else {
                        return Observable.just(savePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return Observable.error(new IOException(e.getMessage()));
                } finally {
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * HTTP Range value with an open end. An offset of 0 gives "bytes=0-", which requests the whole
     * file, and 5000 gives "bytes=5000-".
     */
    private static final String DOWN_FILE_RANG_STR_FORMAT = "bytes=%s-";

    /**
     * Downloads downUrl to downPath on a ThreadPoolUtils worker with a new OkHttpClient and no
     * Range header, overwriting any existing file. Results come only through the listener, which
     * may be null: downloadSuccess on success, downloadFinish with the exception message on
     * failure.
     */
    public static void downFile(final String downUrl, final String downPath, final NewGuideGifDownLoad.DownLoadListener downLoadListener) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                okhttp3.Response response = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    long millis = System.currentTimeMillis();
                    final long second = millis / 1000;

                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder()
                            .url(downUrl);

                    Request request = builder.build();
                    response = client.newCall(request).execute();
                    is = response.body().byteStream();

                    File file = new File(downPath);
                    if (!file.exists() && !file.createNewFile()) {
                        if (downLoadListener != null) {
                            downLoadListener.downloadFinish(XJKApplication.getInstance().getString(R.string.file_create_failed));
                        }
                        throw (new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                    }

                    fos = new FileOutputStream(downPath);
                    // This loop uses a 4096-byte buffer instead of BLOCK_SIZE.
                    byte[] buf = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    XJKLog.d(TAG, "file length = " + file.length());
                    // downloadSuccess is called once every byte has been written but before the
                    // stream is flushed and closed just below.
                    if (downLoadListener != null)
                        downLoadListener.downloadSuccess();
                    fos.flush();
                    is.close();
                    fos.close();

                    long millis2 = System.currentTimeMillis();

                    final long second2 = millis2 / 1000;
                } catch (Exception e) {
                    if (downLoadListener != null) {
                        downLoadListener.downloadFinish(e.getMessage());
                    }
                    e.printStackTrace();
                } finally {
                    // The finally block closes both streams and the OkHttp response on both paths,
                    // including when an exception left them open, which releases the connection.
                    FileUtils.closeStream(is);
                    FileUtils.closeStream(fos);
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * fileLength is not used by any download here, and bpFileLength belongs to
     * downloadWithBreadPoint. Both are static, so they are shared across calls.
     */
    private static long fileLength = 0;
    /**
     * Reset to the resume offset each time a response arrives, then advanced by each read.
     */
    private static long bpFileLength = 0;

    /**
     * Resumable download for sync data that reports the same progress events to EventBus and, if a
     * callback is given, to that callback through the handler from ObjectPool. It succeeds only
     * when the MD5 of the whole file equals syncDataInfo.md5.
     */
    public static Observable<String> downloadWithBreadPoint(SyncDataInfo syncDataInfo, String savePath, final SingleCallBack<ProgressEvent> progressCallable) {
        int startPoint = 0;
        final File file = new File(savePath);
        if (file.exists()) {
            startPoint = (int) file.length();
        }
        try {
            // Opening in "rw" mode creates the file if it is absent. Seeking past the end does not
            // change its length, so the net effect is that the file exists before the append
            // stream opens.
            RandomAccessFile tempRandomAccessFile = new RandomAccessFile(file, "rw");
            tempRandomAccessFile.seek(10);
            tempRandomAccessFile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        XJKLog.i("updateApp", "本地已下载文件大小：" + startPoint);
        XJKLog.i("updateApp", "断点开始位置：" + String.format(DOWN_FILE_RANG_STR_FORMAT, String.valueOf(startPoint)));
        final int finalStartPoint = startPoint;
        return HttpEngine.download().downFileWithBreadPoint(String.format(DOWN_FILE_RANG_STR_FORMAT, String.valueOf(startPoint)), syncDataInfo.url).flatMap(responce -> {
            byte[] buf = new byte[BLOCK_SIZE];
            // The shared counter is reset so progress starts from the bytes already on disk.
            bpFileLength = finalStartPoint;
            long contentLegnth = responce.getContentLength() + finalStartPoint;
            // The "begin" event carries -1 as progress and the full expected size, which is the
            // remaining length plus the offset.
            ProgressEvent progressEvent = new ProgressEvent("begin", -1, contentLegnth);
            if (progressCallable != null) {
                ObjectPool.getInstance().getHandler().post(() -> progressCallable.onCallBack(progressEvent));
            }
            EventBus.getDefault().post(progressEvent);
            XJKLog.i("updateApp", "即将下载文件大小：" + (contentLegnth - finalStartPoint));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
            InputStream inputStream = responce.getInputStream();
            try {
                int length = -1;
                // Starting at 1 and resetting to 1 gives one event every ten reads. Reads 1 to 9
                // raise the count to 10, read 10 posts and resets it, and the next post comes at
                // read 20.
                int progressNum = 1;
                while (-1 != (length = inputStream.read(buf))) {
                    outputStream.write(buf, 0, length);
                    bpFileLength += length;
                    if (progressNum % 10 == 0) {
                        ProgressEvent progressEvent1 = new ProgressEvent("progress", bpFileLength, contentLegnth);
                        if (progressCallable != null) {
                            ObjectPool.getInstance().getHandler().post(() -> progressCallable.onCallBack(progressEvent1));
                        }
                        EventBus.getDefault().post(progressEvent1);
                        progressNum = 1;
                    } else {
                        progressNum++;
                    }
                    // Flushing after every write keeps the file length on disk current. If the
                    // stream breaks, the next call resumes from the bytes actually saved.
                    outputStream.flush();
                }
                ProgressEvent progressEvent2 = new ProgressEvent("progress", bpFileLength, contentLegnth);
                if (progressCallable != null) {
                    ObjectPool.getInstance().getHandler().post(() -> progressCallable.onCallBack(progressEvent2));
                }
                EventBus.getDefault().post(progressEvent2);

                // The MD5 covers the whole file, including any part saved by an earlier attempt.
                if (syncDataInfo.md5.equals(SecurityUtils.md5(file))) {
                    return Observable.just(savePath);
                } else {
                    try {
                        // The stream is closed before the file is deleted. The finally block
                        // closes it again.
                        outputStream.close();
                    } catch (Exception e) {
                    }
                    if (file.exists()) {
                        XJKLog.i("updateApp", "删除错误文件=" + file.delete());
                    }
                    return Observable.error(new IOException("下载文件和源文件的MD5不一致！"));
                }
            } catch (IOException e) {
                // On an I/O failure the partial file is kept, so the next call resumes from its
                // length instead of starting over.
                XJKLog.i("updateApp", "下载异常时已下载文件长度：" + file.length());
                XJKLog.i("updateApp", "实际循环下载大小：" + bpFileLength);
                e.printStackTrace();
                return Observable.error(e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Behaves like loadFile, but a failed stream type check is returned as an Observable error
     * with a localized message instead of being thrown, and the file is created with
     * File.createNewFile.
     */
    public static Observable<String> loadFileWithProgress(String fileId, String savePath) {

        return HttpEngine.download().downFileById(fileId).flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                if (!HttpUtils.checkStreamType(responce))
                    return Observable.error(new IOException(XJKApplication.getInstance().getString(R.string.file_download_failed)));

                byte[] buf = new byte[BLOCK_SIZE];
                final File file = new File(savePath);
                if (!file.exists() && !file.createNewFile()) {
                    return Observable.error(new IOException(XJKApplication.getInstance().getString(R.string.file_create_failed)));
                }
                long contentLegnth = responce.getContentLength();

                XJKLog.i(TAG, "contentLength=" + responce.getContentLength());
                OutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = responce.getInputStream();
                try {
                    EventBus.getDefault().post(new ProgressEvent("progress", 0, contentLegnth, System.currentTimeMillis()));
                    int length = -1;
                    long total = 0;
                    int progressNum = 0;
                    while (-1 != (length = inputStream.read(buf))) {
                        outputStream.write(buf, 0, length);
                        total += length;
                        progressNum++;
                        if (progressNum % 10 == 0) {
                            EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
                        }
                    }
                    EventBus.getDefault().post(new ProgressEvent("progress", total, contentLegnth, System.currentTimeMillis()));
                    File file1 = new File(savePath);
                    // Uses the same completeness rule as loadFile: with a content length of 1,000,
                    // a 999-byte file is deleted and the stream errors.
                    boolean fileError = file1.exists() && (file1.length() == 0 || file1.length() < contentLegnth);
                    if (fileError) {
                        file1.delete();
                        XJKLog.i(TAG, "下载文件：" + savePath + " fileLen:" + file1.length() + " contentLegnth:" + contentLegnth);
                        return Observable.error(new IOException("file download error"));
                    } else {
                        XJKLog.i(TAG, "下载文件成功：" + savePath + " fileLen:" + file1.length() + " contentLegnth:" + contentLegnth);
                        return Observable.just(savePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return Observable.error(new IOException(e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return Observable.error(new Exception(e.getMessage()));
                } finally {
                    try {
                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
