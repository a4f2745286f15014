/*
 * Loads a PPG recording for display and sends a doctor's revised AF result to the server. Each
 * showWave method uses a local file if one exists, or else downloads it under a temporary name. It
 * then renames the file with the extension read from its head, stores the path on the record in
 * the database and decodes it with decodePpg into 16-bit samples. Results go to the attached
 * PPGView: onDecodePpg for samples, onDecodeError for an empty file and downLoadPpgFailed for any
 * error. showWaveWithAgr reads the ECGInfo given to one constructor, while showWaveWithGrn reads
 * the PPGListItem given to the other constructor or to refreshEcgInfo.
 */
package com.garvefen.hp.app.ppg;

import android.text.TextUtils;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.Downloader;
import com.garvefen.hp.model.PPGModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class PPGPresenter extends BasePresenter<PPGView> {

    /**
     * Set only by the ECGInfo constructor and read only by showWaveWithAgr.
     */
    private ECGInfo mEcgInfo;
    /**
     * Set by the PPGListItem constructor or refreshEcgInfo, and read by showWaveWithGrn.
     */
    private PPGListItem mPpgInfo;


    public void refreshEcgInfo(PPGListItem info){// 传入的是选中记录
        mPpgInfo = info;
    }


    public PPGPresenter(PPGView view, PPGListItem ecgInfo) {

        attach(view);

        this.mPpgInfo = ecgInfo;


        System.gc();
    }

    public PPGPresenter(PPGView view, ECGInfo ecgInfo) {

        attach(view);

        this.mEcgInfo = ecgInfo;


        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void showWaveWithAgr() {
        Observable.just(mEcgInfo).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(ECGInfo ecgInfo) throws Exception {
                String agrPath = ecgInfo.agrpath;
                // A stored agrpath that still exists skips the download.
                if (FileUtils.checkFileExists(agrPath)) {
                    return Observable.just(agrPath);
                } else {
                    Date date = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime);
                    String agrUrl = ecgInfo.agrurl;
                    // The temporary file goes in the sensor folder for the record's start time. It
                    // is named from that time less 2000 ms and given the .tmpagr suffix that the
                    // next stage looks for.
                    String tmpName = DateUtils.getTimeString(date.getTime() - 2000, 6);
                    String tmpPath = FileUtils.getSensorPath(date.getTime()) + File.separator + tmpName + ".tmpagr";
                    Downloader downloader = new Downloader();
                    return downloader.loadFile(ecgInfo.id,
                            "agr",
                            tmpPath);
                }
            }
        }).flatMap(new Function<String, ObservableSource<int[]>>() {
            @Override
            public ObservableSource<int[]> apply(String path) throws Exception {
                if (!TextUtils.isEmpty(path) && path.contains(".tmpagr")) {
                    // Only a freshly downloaded file carries .tmpagr, and that suffix is swapped
                    // for the extension FileInfo derives from the file's head; an existing local
                    // path skips this step.
                    String newPath = path.replace(".tmpagr", FileInfo.getExtendNameByFileHead(path));
                    FileUtils.renameFile(path, newPath);
                    path = newPath;
                }
                // Any path without agr after renaming fails here, and the IOException ends in
                // onError, which reports downLoadPpgFailed.
                if (!path.contains("agr")) {
                    throw new IOException(XJKApplication.getInstance().
                            getString(R.string.wrong_file_type_cannot_analysis));
                }
                // Storing the final path lets the next call find the file locally.
                mEcgInfo.agrpath = path;
                DataBaseHelper.getInstance().insert(mEcgInfo);
                return decodePpg(path);
            }
        }).compose(applyDestroyEvent()).subscribe(new SampleObserver<int[]>() {
            @Override
            public void onNext(int[] data) {
                // Results reach the view only while it is still attached.
                if (isAttach()) {
                    view().dismissLoading();
                    // An empty array, as produced by a file with no payload, is reported as a
                    // decode error instead of being drawn.
                    if (data.length > 0) {
                        XJKLog.d(tag, "-------通知界面更新"+ System.currentTimeMillis());
                        view().onDecodePpg(data);
                    } else {
                        view().onDecodeError();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
                if (isAttach()) {
                    view().downLoadPpgFailed();
                    view().dismissLoading();
                }
            }
        });
    }

    /**
     * Reads the head, sets the global sample ratio from it, gets the payload bytes either
     * decrypted or raw, and packs them into signed 16-bit samples. The stream is closed in finally
     * on every path, including thrown exceptions.
     */
    private Observable<int[]> decodePpg(String path) throws IOException {
        File file = new File(path);
        FileInputStream inputStream = new FileInputStream(file);
        try {

        int len;
        // The first read is sized to a V3 head, and whatever it returns past headLen is already
        // payload that gets copied below. A first read shorter than headLen makes that copy throw.
        int inBufferSize = ECGFileHeadV3.V3_FILE_HEAD_LEN;
        byte[] b = new byte[inBufferSize];
        len = inputStream.read(b);
        byte[] headData = FileHead.parseHead(b);
        ECGFileHeadV3 head = new ECGFileHeadV3();
        head.parse(headData);
        byte phoneKey = head.byPhoneEncrypt;
        byte serverKey = head.byServerEncrypt;

        Config.setSampleRatio(head.fEcgSample);
        // headLen is the length of the head as re-serialized by wrap, which is where the payload
        // starts.
        int headLen = head.wrap().length;
        boolean encrypted = false;
        byte[] baseBytes;
        int limit = 0;
        // Decryption applies only when it is enabled app-wide, the mode is 1 or 2 and at least one
        // of phoneKey or serverKey is nonzero; otherwise the bytes are read as they are.
        if (XJKApplication.enableEncypt) {
            encrypted = head.byEncryptMode == 1 || head.byEncryptMode == 2;
            encrypted = encrypted && (phoneKey != 0 || serverKey != 0);
        }

        if (encrypted) {
            // decryptOneBlockFile is given the head and the file, and the length of its output
            // becomes limit.
            byte[] decrypt = DataEncrypt.decryptOneBlockFile(head, file, null);
            limit = decrypt.length;
            baseBytes = decrypt;
        } else {
            // Sized to the bytes after the head; limit is the count actually written, read from
            // position before flip.
            ByteBuffer byteBufferData = ByteBuffer.allocate((int) file.length() - headLen);
            byteBufferData.put(b, headLen, len - headLen);
            while ((len = inputStream.read(b)) != -1) {
                byteBufferData.put(b, 0, len);
            }
            limit = byteBufferData.position();
            byteBufferData.flip();
            baseBytes = byteBufferData.array();
        }
        // A file with no payload is deleted and yields an empty array.
        if (limit == 0)
            file.delete();

        // two bytes per sample, high byte first
        int[] data = new int[limit / 2];
        for (int i = 0, z = 0, length = data.length; i < length; i++, z = i * 2) {
            // The high byte keeps its sign, so each pair becomes a signed 16-bit value: bytes
            // 0x01,0x02 give 258, and 0xFF,0x10 give -240. z follows i as 2i, and an odd limit
            // drops the last byte, so limit 7 gives 3 samples.
            data[i] = (baseBytes[z] << 8) | (baseBytes[z + 1] & 0xFF);
        }
        return Observable.just(data);
        } finally {
            inputStream.close();
        }
    }

    public void showWaveWithGrn() {
        // Same flow as showWaveWithAgr, except that the start time is an epoch millisecond value,
        // the download is keyed by fileId with type grn under a .tmpgrn name, and the result is
        // stored in grnpath.
        Observable.just(mPpgInfo).flatMap(new Function<PPGListItem, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(PPGListItem ecgInfo) throws Exception {
                String grnPath = ecgInfo.grnpath;
                if (FileUtils.checkFileExists(grnPath)) {
                    return Observable.just(grnPath);
                } else {
                    Date date = new Date(ecgInfo.startTime);
                    String grnUrl = ecgInfo.fileId;
                    String tmpName = DateUtils.getTimeString(date.getTime() - 2000, 6);
                    String tmpPath = FileUtils.getSensorPath(date.getTime()) + File.separator + tmpName + ".tmpgrn";
                    Downloader downloader = new Downloader();
                    return downloader.loadFile(ecgInfo.fileId,
                            "grn",
                            tmpPath);
                }
            }
        }).flatMap(new Function<String, ObservableSource<int[]>>() {
            @Override
            public ObservableSource<int[]> apply(String path) throws Exception {
                if (!TextUtils.isEmpty(path) && path.contains(".tmpgrn")) {
                    String newPath = path.replace(".tmpgrn", FileInfo.getExtendNameByFileHead(path));
                    FileUtils.renameFile(path, newPath);
                    path = newPath;
                }
                // Either an agr or a grn name is accepted here.
                if (!path.contains("agr") && !path.contains("grn")) {
                    throw new IOException(XJKApplication.getInstance().
                            getString(R.string.wrong_file_type_cannot_analysis));
                }
                mPpgInfo.grnpath = path;
                DataBaseHelper.getInstance().insert(mPpgInfo);
                return decodePpg(path);
            }
        }).compose(applyDestroyEvent()).subscribe(new SampleObserver<int[]>() {
            @Override
            public void onNext(int[] data) {
                if (isAttach()) {
                    view().dismissLoading();
                    if (data.length > 0) {
                        XJKLog.d(tag, "-------通知界面更新"+ System.currentTimeMillis());
                        view().onDecodePpg(data);
                    } else {
                        view().onDecodeError();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
                if (isAttach()) {
                    view().downLoadPpgFailed();
                    view().dismissLoading();
                }
            }
        });
    }

    /**
     * Deletes every file directly inside path whose name contains both strings anywhere, not only
     * at its start or end. A path that is not a readable directory gives a null list, and nothing
     * is deleted.
     */
    private void deleteFileContains(String path, final String startWith, final String endWith) {
        File file = new File(path);

        File[] listFile = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains(startWith) && pathname.getName().contains(endWith);
            }
        });

        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].exists()) {
                    listFile[i].delete();
                }
            }
        }
    }


    /**
     * Sends the revision through PPGModel. On success the view gets the doctorReviseResult passed
     * in, not a value from the response; on failure it gets the result's reason.
     */
    public void confirmAf(final String doctorIdentify, String fileId, final String doctorReviseResult) {
        PPGModel.confirmAf(doctorIdentify, fileId, doctorReviseResult).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().confirmAfSuccess(doctorReviseResult);
                    }

                    @Override
                    public void failed(Result<String> result) {
                        view().confirmAfFailure(result.reason);
                    }
                });
    }
}
