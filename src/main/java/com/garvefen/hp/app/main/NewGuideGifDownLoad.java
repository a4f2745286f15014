/*
 * Downloads guide media, either a GIF picked by type or a user guide video, into app directories
 * and reports the outcome to an optional listener. GIF downloads hand the listener straight to
 * LoadModel.downFile. Video downloads run on an IO scheduler, save under a temporary name, then
 * rename the file into the video directory. The public isDownloading flag is shared state:
 * downLoadGif sets it and skips requests while it is set, and the video observer clears it.
 */
package com.garvefen.hp.app.main;

import android.text.TextUtils;

import com.garvefen.hp.ble.FileUtils;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.FileDirUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 下载gif图片以及用户指引视频
 */
public class NewGuideGifDownLoad {
    private static final String TAG = "NewGuideGifDownLoad";

    /**
     * 图片地址文件地址
     */
    private final String gifFilePath = FileDirUtils.getDirFilePath("gif", false);
    private final String videoFilePath = FileDirUtils.getDirFilePath("video", false);

    /**
     * Only downLoadGif checks this flag; in this class it is cleared only by downLoadVideo's
     * callbacks.
     */
    public boolean isDownloading = false;

    private DownLoadListener mDownLoadListener;

    /**
     * 下载gif 图片
     *
     * @param gifUrl 图片下载地址
     * @param type   1 咨询  其他 绑定设备
     */
    public void downLoadGif(String gifUrl, int type) {
        // A type of 1 saves to consult.gif; any other value, such as 0 or 2, saves to
        // deviceBind.gif, so each type reuses one path.
        String saveFilePath;
        if (type == 1) {
            saveFilePath = gifFilePath + File.separator + "consult.gif";
        } else {
            saveFilePath = gifFilePath + File.separator + "deviceBind.gif";
        }

        // The directory is created before the busy check, so it exists even when the request is
        // skipped.
        File file = new File(gifFilePath);
        //文件不存在 重新创建
        if (!file.exists()) {
            file.mkdirs();
        }
        // A call made while the flag is set returns without notifying the listener.
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        // The listener reference is taken now, so a later setDownLoadListener does not reach this
        // download.
        LoadModel.downFile(gifUrl, saveFilePath, mDownLoadListener);
    }

    /**
     * 下载用户指引视频
     */
    public void downLoadVideo(AdInfo adInfo) {
        String tempFileName = FileUtils.getUserGuideVideoTempName(adInfo);
        String fileName = FileUtils.getUserGuideVideoFileName(adInfo);

        // The download lands under the temp name and moves to its final name only after onNext
        // receives a path.
        String saveFilePath = FileUtils.getUserGuideVideoPath() + File.separator + tempFileName;
        // This creates the rename target directory, not the directory of the temporary file.
        File file = new File(videoFilePath);
        //文件不存在 重新创建
        if (!file.exists()) {
            file.mkdirs();
        }

        //开始下载文件
        Observable.just(adInfo.getAdvertUrl())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        return LoadModel.downloadGif(s, saveFilePath, false);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        XJKLog.i(TAG, "文件下载完毕：" + s);
                        // Both branches clear the flag, so any delivered result ends the busy
                        // state.
                        if (!TextUtils.isEmpty(s)) {
                            isDownloading = false;
                        } else {
                            isDownloading = false;

                        }
                        // Renaming is tried only for a non-empty path. An empty result or a false
                        // renameTo sends the save-failure message.
                        boolean renamed = !TextUtils.isEmpty(s)
                                && new File(s).renameTo(new File(videoFilePath + File.separator + fileName));
                        // Callbacks arrive on an IO thread because of observeOn, so UI work needs
                        // its own thread switch.
                        if (mDownLoadListener != null) {
                            if (renamed) {
                                mDownLoadListener.downloadSuccess();
                            } else {
                                mDownLoadListener.downloadFinish("视频文件保存失败");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        XJKLog.i(TAG, "下载升级包：" + e.getLocalizedMessage());
                        // On error, the flag is cleared and the throwable's message is forwarded,
                        // which may be null.
                        isDownloading = false;
                        if (mDownLoadListener != null) {
                            mDownLoadListener.downloadFinish(e.getMessage());
                        }
                    }
                });
    }


    public void setDownLoadListener(DownLoadListener mDownLoadListener) {
        this.mDownLoadListener = mDownLoadListener;
    }

    public interface DownLoadListener {
        void downloadSuccess();

        void downloadFinish(String errorMsg);
    }
}
