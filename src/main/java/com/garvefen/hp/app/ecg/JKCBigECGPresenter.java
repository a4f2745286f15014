/*
 * Shows one recorded ECG (an ECGInfo and its data file) through an ECGView: it checks, converts or
 * downloads the file, decodes the header and samples, and reports results through view callbacks.
 * showNext goes through decodeBig, which decodes the first packet into mEcgCacheMap with
 * readCache, cuts a window around a time offset with getDataByTimeOffset and passes it through
 * FilterOneBuff; the PDF builders repeat that cut at fixed offsets. calculateECGHR streams the
 * whole file through onDecoded in blocks for the native heart-rate routine and summarises the
 * values with getHrResult. prepareEhrOrDhr pairs a filtered waveform with beat records, using
 * MarkR and setDataType to give each sample a type, and drawWave renders marked snippets to
 * images. Work runs on RxJava chains, plain threads and an executor, and fields such as
 * mSampleRatio, mEcgCacheMap, mRaw3sBufferForLastBlock and the heart-rate counters are shared
 * between these paths.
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
import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BeatsDisDataInfo;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class JKCBigECGPresenter extends BaseECGPresenter<ECGView> {
    private static final SimpleDateFormat FORMAT_FILENAME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private List<Disposable> mDisposables;

    /**
     * Heart-rate values with their sample positions, collected by onDecoded during calculateECGHR.
     * Entries accumulate for the presenter's lifetime, because calculateECGHR resets only
     * mEcgCurrentIndex before a run.
     */
    private ArrayList<ECGHrTimeInfo> mHrList = new ArrayList<>();
    /**
     * Samples per second from the most recently parsed header (calculateECGHR, decodeBig and the
     * PDF decoders set it). onDecoded and FilterOneBuff size their blocks from it, so a header
     * must be parsed before either of them runs.
     */
    private int mSampleRatio;
    /**
     * Total number of samples onDecoded has converted since calculateECGHR reset it. Heart-rate
     * positions in the final partial block are counted back from this total.
     */
    private int mEcgCurrentIndex = 0;
    /**
     * Heart-rate values appended as text, separated by "\r\t". In the code shown it is only
     * written to the debug log.
     */
    private String ecgHrResult = "";
    /**
     * Running count of samples in completed full blocks. The position stored for each full-block
     * heart rate is this total minus the block length plus the value's index. calculateECGHR does
     * not reset it.
     */
    private int mHrAllPutDataLength = 0;
    private ECGInfo mEcgInfo;

    /**
     * Native heart-rate calculator passed to ECGHrUtils.calculateEcgHr, together with the slot id
     * held in the BlockFilter.
     */
    private CalcElectrodeHeartRate mCalEcgHr;
    /**
     * Source and destination rectangles for drawWave. Both cover the whole grid image, so the
     * background is drawn 1:1 without scaling.
     */
    private android.graphics.Rect rect;
    private android.graphics.Rect srcRect;
    /**
     * Folder, ending in a separator, that holds the rendered snippet images for one ECG id.
     */
    private String dhrFilePath;
    /**
     * Set by the first drawWaveByDhr call and never cleared in the code shown, so later calls on
     * the same presenter start no rendering.
     */
    private Thread drawDhrThread;

    /**
     * Replaces the record that later calls work on. Unlike the constructor, it neither clears the
     * waveform cache nor queries the server.
     */
    public void refreshEcgInfo(ECGInfo ecgInfo) {
        this.mEcgInfo = ecgInfo;
    }

    /**
     * Attaches the view and empties the waveform cache, so no samples of an earlier record
     * survive. For a record that has not been analysed (analysis == 0), has a server id and is not
     * of type "group", it also asks the server for fresh details through queryEcgInfoById.
     */
    public JKCBigECGPresenter(ECGView view, ECGInfo ecgInfo) {
        super(ecgInfo);
        attach(view);
        if (mEcgCacheMap == null) {
            mEcgCacheMap = new HashMap<>();
        }
        mEcgCacheMap.clear();
        System.gc();
        this.mEcgInfo = ecgInfo;
        if (mEcgInfo != null && mEcgInfo.analysis == 0 && !TextUtils.isEmpty(mEcgInfo.id) && !StringUtils.equals(mEcgInfo.type, "group")) {
            queryEcgInfoById(mEcgInfo.id);
        }
    }

    /**
     * Drops the decoded waveform cache and sets the map to null. decodeBig and getDataByTimeOffset
     * call methods on the map, so call this only once the presenter is finished, as onDestroy
     * does.
     */
    public void clearCache() {
        if (mEcgCacheMap != null) {
            mEcgCacheMap.clear();
            mEcgCacheMap = null;
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearCache();
    }

    /**
     * Decoder callback from the base presenter: the decoded channels go to the view unchanged, and
     * the log records the channel count.
     */
    @Override
    public void onDecode(DecodedData decoded) {
        Log.i(tag, "解析完成 通道：" + decoded.data.length);
        view().onDecode(decoded);
    }

    /**
     * Decode failures reach the view without the exception; only a fixed log line records them.
     */
    @Override
    public void onDecodeError(Throwable e) {
        Log.i(tag, "解析错误");
        view().onDecodeError();
    }

    /**
     * The sample rate found by the decoder is passed straight to the view.
     */
    @Override
    public void onSample(int sample) {
        Log.i(tag, "获得采样率：" + sample);
        view().notifySample(sample);
    }

    /**
     * Same as work(symbol, false), so the file validity check is applied.
     */
    public void work(boolean symbol) {
        work(symbol, false);
    }

    /**
     * byPassFileCheck skips checkFileValid; the free-account wait for upload still applies.
     */
    public void work(boolean symbol, boolean byPassFileCheck) {
        checkAndDownload(symbol, byPassFileCheck);
    }

    /**
     * Runs the base decode when the file passes checkFileValid or the check is bypassed, except
     * that a free account (key_vip_type 0) whose record has no server id is told to wait for the
     * upload. When the file is missing, a record of device type "txj" gets its own prompt. Any
     * other record is reported as missing and its database row is deleted, so the list stops
     * showing it.
     */
    private void checkAndDownload(boolean symbol, boolean byPassFileCheck) {
        if (byPassFileCheck || checkFileValid(mEcgInfo)) {
            if (SharedUtils.getInt("key_vip_type", 0) == 0 && TextUtils.isEmpty(mEcgInfo.id)) {
                view().waitUploading();
            } else {
                decode(symbol, byPassFileCheck);
            }
        } else {
            if (StringUtils.equals(mEcgInfo.deviceTypeVer,"txj")){
                view().onTxjFileNotDownloadFromDevice();
            }else {
                view().onError(XJKApplication.getInstance().getString(R.string.file_not_exist));
                XJKLog.e(tag, "删除异常数据:" + mEcgInfo.toString());
                DataBaseHelper.getInstance().delete(mEcgInfo);
            }
        }
    }

    /**
     * Sends remark and favourite changes for fileId to the server and mirrors them locally. The
     * view receives a copy (out) carrying the new isOwn, isCollect and remark. With modify true,
     * the change is kept even when the request fails or errors: an OffLineRemakeInfo row and the
     * updated ECGInfo row are stored, and the view gets the same callback as on success. A later
     * successful remark update for the same fileId deletes that offline row.
     */
    public void updateEcgInfo(ECGInfo info, String fileId, String status, int isOwn, int isCollect, String txt, boolean modify, String markData) {
        ECGInfo temp;
        try {
            // Cloning leaves the caller's object unchanged. If cloning is refused, the original
            // object is edited instead.
            temp = (ECGInfo) info.clone();
        } catch (CloneNotSupportedException e) {
            temp = info;
        }
        OffLineRemakeInfo remakeInfo = new OffLineRemakeInfo();
        remakeInfo.fileId = fileId;
        remakeInfo.dataRemark = txt;
        // markData is filled in only in manufacturer or production mode; otherwise it stays unset
        // in both the offline record and the copy.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            remakeInfo.markData = markData;
        }

        temp.isOwn = isOwn;
        temp.isCollect = isCollect;
        temp.dataRemark = txt;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            temp.markData = markData;
        }

        final ECGInfo out = temp;


        String fileName;
        String filePath = temp.path;
        // Only the last path segment is sent, so "/a/b/rec.jkwall" gives "rec.jkwall". An empty or
        // null path is passed on as it is.
        if (!TextUtils.isEmpty(filePath)) {
            fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        } else {
            fileName = filePath;
        }

        // Device number read from the record's file by FileInfo; it is sent with the update.
        String factory = FileInfo.getDeviceNumberFromFile(temp.path);
        // doOnNext runs on the io scheduler, so a successful result updates the local row before
        // the result is switched to the main thread for the view.
        HttpEngine.api().updateEcgBaseInfo(fileId, status, isOwn, isCollect, txt, markData, fileName, factory).compose(applyDestroyEvent()).observeOn(Schedulers.io()).doOnNext(new Consumer<Result<String>>() {
            @Override
            public void accept(Result<String> stringResult) throws Exception {
                if (!stringResult.isSuccess()) {
                    return;
                }
                // The local row is found by server id, so a record stored without that id is left
                // alone. Only isCollect and, when txt is non-null, the remark are changed before
                // the row is written back.
                QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class).whereEquals("id", fileId);
                List<ECGInfo> infoList = DataBaseHelper.getInstance().query(builder);
                if (infoList != null && infoList.size() > 0) {
                    ECGInfo info = infoList.get(0);
                    info.isCollect = isCollect;
                    if (txt != null) {
                        info.dataRemark = txt;
                    }
                    DataBaseHelper.getInstance().insert(info);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverHandler<Result<String>>(this) {
            @Override
            public void success(Result<String> result) {
                if (result.isSuccess()) {
                    // modify selects the remark path and removes any OffLineRemakeInfo rows for
                    // this fileId left by earlier failed attempts. Otherwise the call was a
                    // favourite toggle, and isCollect == 1 maps to true.
                    if (modify) {
                        view().onRemarkUpdateSuccess(out, txt);

                        //从数据库删除
                        DataBaseHelper.getInstance().delete(QueryBuilder.create(OffLineRemakeInfo.class)
                                .whereEquals("fileId",fileId).getwhereBuilder(), DataBaseHelper.OperateType.Single,true);
                    } else {
                        view().onCollectUpdateSuccess(out, isCollect == 1 ? true : false);
                    }

                    // In manufacturer or production mode the view also gets null here on success,
                    // and the server's reason on failure.
                    if (Config.isManufacturer() || DebugController.beProducMode) {
                        view().manufacturerOnDataRemarkUpdate(null);
                    }
                }
            }

            @Override
            public void failed(Result<String> result) {
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    view().manufacturerOnDataRemarkUpdate(result.reason);
                }
                // A refused remark update is still committed locally. The offline record and the
                // ECGInfo row are written, and the view sees the same callback as on success. A
                // refused favourite toggle is reported as an error.
                if (modify) {
                    DataBaseHelper.getInstance().insert(remakeInfo);

                    QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class).whereEquals("id", fileId);
                    List<ECGInfo> infoList = DataBaseHelper.getInstance().query(builder);
                    if (infoList != null && infoList.size() > 0) {
                        ECGInfo info = infoList.get(0);
                        info.isCollect = isCollect;
                        if (txt != null) {
                            info.dataRemark = txt;
                        }
                        DataBaseHelper.getInstance().insert(info);
                    }

                    view().onRemarkUpdateSuccess(out, txt);
                } else {
                    view().onCollectError(result.reason);
                }
            }

            @Override
            public void error(Throwable error) {
                // Transport errors on a remark take the same local path as a refused request.
                // Favourite toggles fall back to ObserverHandler's default error handling.
                if (modify) {
                    DataBaseHelper.getInstance().insert(remakeInfo);

                    QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class).whereEquals("id", fileId);
                    List<ECGInfo> infoList = DataBaseHelper.getInstance().query(builder);
                    if (infoList != null && infoList.size() > 0) {
                        ECGInfo info = infoList.get(0);
                        info.isCollect = isCollect;
                        if (txt != null) {
                            info.dataRemark = txt;
                        }
                        DataBaseHelper.getInstance().insert(info);
                    }

                    view().onRemarkUpdateSuccess(out, txt);
                } else {
                    super.error(error);
                }
            }
        });
    }


    /**
     * 判定具体数据文件头，并作出解析
     *
     * @param path      文件路径
     * @param bigEcgAdd 是否是大数据
     * @return 电压数据
     */
    private Observable<float[]> decode(String path, boolean bigEcgAdd) throws IOException {
        // Files that are not big go to decodeDataFile, which runs an ECGDecoder over the body. Big
        // files are read raw, or decrypted, and converted here directly.
        if (!bigEcgAdd) {
            return decodeDataFile(path);
        } else {
            byte[] temp;
            int dataLength;
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            // Only one header-length read is made. FileHead.parseHead extracts the header from it,
            // and the body is taken to start at headLength, the length of the re-wrapped header.
            byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            int read = in.read(buff);
            byte[] head = FileHead.parseHead(buff);

            ECGFileHeadV3 fileHead3 = new ECGFileHeadV3();
            fileHead3.parse(head);

            byte byPhoneEncrypt = fileHead3.byPhoneEncrypt;
            byte byServerEncrypt = fileHead3.byServerEncrypt;
            // The parsed header is posted on the EventBus before any samples are read.
            EcgDownloadOverEvent event = new EcgDownloadOverEvent(fileHead3);
            EventBus.getDefault().post(event);

            // The header's sample rate becomes the app-wide rate in Config. byGain is scaled by
            // 1/1000 into the magnification used by the voltage conversion, so byGain 100 gives
            // 0.1.
            Config.setSampleRatio(fileHead3.fEcgSample);
            float magnification = fileHead3.byGain / 1000f;
            int headLength = fileHead3.wrap().length;

            // Decryption applies only when encryption is enabled in the app, the header's mode is
            // 1 or 2, and the phone or server flag is set. In that case DataEncrypt returns the
            // whole body in one array.
            if (XJKApplication.enableEncypt && (fileHead3.byEncryptMode == 1 || fileHead3.byEncryptMode == 2) && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
                temp = DataEncrypt.decryptOneBlockFile(fileHead3, file, null);
                dataLength = temp.length;
            } else {
                // The buffer is sized as file length minus header. The first read's bytes after
                // the header go in first, then the rest of the file. dataLength is the filled
                // position, not the capacity.
                ByteBuffer buffer = ByteBuffer.allocate((int) file.length() - headLength);
                buffer.put(buff, headLength, read - headLength);
                while ((read = in.read(buff)) != -1) {
                    buffer.put(buff, 0, read);
                }
                dataLength = buffer.position();
                ((Buffer) buffer).flip();
                temp = buffer.array();
            }
            // An empty body deletes the file; the caller still receives an empty array.
            if (dataLength == 0) {
                file.delete();
            }

            // Each byte pair is a big-endian signed 16-bit sample. The short cast makes 0xFF 0xFF
            // read as -1 and 0x80 0x00 as -32768. The value is then scaled to voltage using the
            // header gain and data type.
            float[] out = new float[dataLength / 2];
            for (int i = 0; i < out.length; i++) {
                out[i] = (short) ((temp[2 * i] & 0x00ff) << 8 | (temp[2 * i + 1] & 0x00ff));
                out[i] = Utils.toEcgVoltageWith1mvAd(out[i], magnification, fileHead3.byDataType);
            }
            return Observable.just(out);
        }
    }

    /**
     * Reads the first 1024 bytes, parses the header from them and converts the body to voltages.
     * Data type 34 is read from a fixed offset and unpacked three bytes to two 12-bit samples.
     * Other types pass through ECGDecoder in 1024-byte chunks and are read as 16-bit values offset
     * by 32767. Encrypted bodies are decrypted whole by DataEncrypt using the chosen decoder.
     */
    private Observable<float[]> decodeDataFile(String path) throws IOException {
        byte[] temp;
        int dataLength;
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        byte[] buff = new byte[1024];
        in.read(buff);

        byte[] head = FileHead.parseHead(buff);

        ECGFileHeadV3 fileHead3 = new ECGFileHeadV3();
        EcgDownloadOverEvent event = new EcgDownloadOverEvent(fileHead3);
        EventBus.getDefault().post(event);

        fileHead3.parse(head);
        byte byPhoneEncrypt = fileHead3.byPhoneEncrypt;
        byte byServerEncrypt = fileHead3.byServerEncrypt;
        Config.setSampleRatio(fileHead3.fEcgSample);
        float magnification = fileHead3.byGain / 1000f;
        int headLength = fileHead3.wrap().length;
        // Data type 34 uses TXJECGDecoder; every other type uses the base ECGDecoder.
        ECGDecoder decoder = fileHead3.byDataType == 34 ? new TXJECGDecoder() : new ECGDecoder();
        if (XJKApplication.enableEncypt && (fileHead3.byEncryptMode == 1 || fileHead3.byEncryptMode == 2) && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
            temp = DataEncrypt.decryptOneBlockFile(fileHead3, file, decoder);
            dataLength = temp.length;
        } else if (fileHead3.byDataType == 34) {
            // For type 34 the body starts at byte 171 of the first read, and the buffer holds file
            // length minus 175. Once the running read total reaches that size, each further read
            // loses its last 4 bytes. A read of 4 bytes or fewer at that stage is dropped
            // completely.
            ByteBuffer buffer = ByteBuffer.allocate((int) file.length() - 175);
            byte[] first = Arrays.copyOfRange(buff, 171, buff.length);
            buffer.put(first);
            int readTotal = first.length;
            int r;
            while (-1 != (r = in.read(buff))) {
                readTotal += r;
                if (readTotal >= file.length() - 175) {
                    // 文件末尾的4个字节不是数据
                    if (r > 4) {
                        r -= 4;
                        buffer.put(Arrays.copyOfRange(buff, 0, r));
                    }
                    continue;
                }
                buffer.put(buff);
            }
            dataLength = buffer.position();
            ((Buffer) buffer).flip();
            temp = buffer.array();
        } else {
            // For other types, the rest of the first read after the header is decoded first, then
            // each further 1024-byte read. Results are appended in order, so the decoder sees the
            // body in file order.
            ByteBuffer buffer = ByteBuffer.allocate((int) file.length() - headLength);
            byte[] first = new byte[1024 - headLength];
            System.arraycopy(buff, headLength, first, 0, first.length);
            buffer.put(decoder.decode(first));
            while ((-1 != in.read(buff))) {
                buffer.put(decoder.decode(buff));
            }
            dataLength = buffer.position();
            ((Buffer) buffer).flip();
            temp = buffer.array();
        }
        float[] out;

        // Type 34 unpacks three bytes into two 12-bit samples, centred by subtracting 2048. Bytes
        // 0x12 0x34 0x56 give 0x123 (291) and 0x456 (1110), which become -1757 and -938 before the
        // voltage conversion.
        if (fileHead3.byDataType == 34) {
            out = new float[temp.length / 3 * 2];
            for (int i = 0; i < temp.length / 3; i++) {
                int tmpMsb = (temp[3 * i] & 0x00ff) << 4;
                int tmpLsb = (temp[3 * i + 1] & 0x00ff) >> 4 & 0x000f;
                int first = (tmpLsb | tmpMsb) - 2048;

                tmpMsb = (temp[3 * i + 1] & 0x00ff) << 8 & 0x0f00;
                tmpLsb = temp[3 * i + 2] & 0x00ff | tmpMsb;
                tmpLsb = tmpLsb - 2048;

                out[2 * i] = Utils.toEcgVoltageWith1mvAdTxj(first);
                out[2 * i + 1] = Utils.toEcgVoltageWith1mvAdTxj(tmpLsb);
            }
        } else {
            // Other types read big-endian unsigned 16-bit values minus 32767, so 0x80 0x00 gives 1
            // and 0x00 0x00 gives -32767. Data type 26 is passed to the voltage conversion for all
            // of them.
            out = new float[dataLength / 2];
            for (int i = 0; i < out.length; i++) {
                int value = ((temp[2 * i] & 0x00ff) << 8 | (temp[2 * i + 1] & 0x00ff)) - 32767;
                out[i] = Utils.toEcgVoltageWith1mvAd(value, magnification, 26);
            }
        }

        return Observable.just(out);
    }

    /**
     * Looks up stored heart-rate summaries for the current record: first by server id, then, if
     * none are found, by the file path cut at its first '.', so "/d/rec.jkwall" becomes "/d/rec".
     * Returns null when no record is set.
     */
    public List<ECGHrInfo> checkEcgHrInfo() {
        List<ECGHrInfo> listData = null;
        if (mEcgInfo != null) {
            listData = DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGHrInfo.class).whereEquals("ecgId", mEcgInfo.id));
            if ((listData == null || listData.size() <= 0) && mEcgInfo != null && !TextUtils.isEmpty(mEcgInfo.path)) {
                listData = DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGHrInfo.class).whereEquals("path", mEcgInfo.path.substring(0, mEcgInfo.path.indexOf("."))));
            }
        }

        return listData;
    }


    /**
     * Samples decoded by readCache. Its worker threads fill separate segments of this array before
     * it is put into the cache.
     */
    int[] mEcg;
    /**
     * Output streams that initTestRecord opens in the app's external Download folder.
     */
    FileOutputStream mFos;
    FileOutputStream mFosAfter;
    /**
     * Samples per conversion segment in readCache: 30000 * 15 = 450000 samples, which is 900000
     * input bytes per worker.
     */
    final int ONE_PACKET_POINTS = 30000 * 15;
    /**
     * Decoded bytes of the packet most recently read by readCache, two bytes per sample.
     */
    byte[] mData;
    /**
     * Copy of the last full raw block passed to the display filter; FilterOneBuff pads a final
     * partial block from its tail. It persists across invoke calls, so padding can come from an
     * earlier window when the current one filled no block.
     */
    int[] mRaw3sBufferForLastBlock;

    /**
     * Decoded samples keyed by packet index. readCache stores only key 0, holding the first
     * packet, while getDataByTimeOffset and getTotalPoints read keys from 0 upward.
     */
    Map<Integer, int[]> mEcgCacheMap = new HashMap<>();

    /**
     * Computes heart rate over the whole file on a new thread. It parses the header, takes a
     * native calculator slot, streams the decoded body through onDecoded in blocks, frees the slot
     * and hands the values to getHrResult, which stores and reports the summary. The method
     * returns at once; results arrive through view().onData. Only headers of version 3 or later
     * are processed, and the file is closed in finally on every path.
     */
    public void calculateECGHR() {
        mEcgCurrentIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mEcgInfo.path)) {
                    String filePath = mEcgInfo.path;
                    File tempfile = new File(filePath);
                    if (tempfile.exists()) {
                        RandomAccessFile in = null;
                        try {
                            in = new RandomAccessFile(tempfile, "rw");
                            byte[] buff;
                            XJKLog.d(tag, "******************************开始读取文件解析文件头");
                            buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                            in.read(buff);
                            byte[] head = FileHead.parseHead(buff);
                            ECGFileHeadV3 fileHeadV3 = new ECGFileHeadV3();
                            fileHeadV3.parse(head);
                            if (fileHeadV3.fileVersion >= 3) {
                                mSampleRatio = (int) fileHeadV3.fEcgSample;
                                XJKLog.d(tag, "******************************获取采样率 = " + mSampleRatio);
                                // A header sample rate of 0 falls back to the app-wide rate kept
                                // in Config.
                                if (mSampleRatio == 0) {
                                    mSampleRatio = (int) Config.getSampleRatio();
                                    XJKLog.e("波形异常", "******************************当前采样率2：" + mSampleRatio);
                                }
                                in.seek(0);
                                // startTime is moved 2000 ms later. getHrResult receives this
                                // shifted value as the summary's start.
                                fileHeadV3.startTime += 2000;

                                byte byEncryptMode = fileHeadV3.byEncryptMode;
                                byte byPhoneEncrypt = fileHeadV3.byPhoneEncrypt;
                                byte byServerEncrypt = fileHeadV3.byServerEncrypt;
                                byte[] wrapHead = fileHeadV3.wrap();
                                // A header that cannot be re-wrapped ends the run before any
                                // calculator slot is taken.
                                if (wrapHead == null) {
                                    XJKLog.e(tag, "******************************文件头不正确 wrapHead == null");
                                    return;
                                }

                                ECGDecoder decoder = fileHeadV3.byDataType == 34 ? new TXJECGDecoder() : new ECGDecoder();
                                long totalSize = in.length();
                                String filePath1 = mEcgInfo.path;
                                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                                arrayOutputStream.write(wrapHead);
                                in.seek(151);
                                in.read(buff);
                                arrayOutputStream.write(buff, 0, 20);

                                int freeId;
                                mCalEcgHr = ECGHrUtils.getInstance().getNativeEcgHr();
                                // getFreeObj hands out a slot from a shared pool. -1 means every
                                // slot is busy, and the run stops without results. setFree
                                // releases the slot once the body has been processed.
                                freeId = ECGHrUtils.getInstance().getFreeObj(false);
                                if (freeId == -1) {
                                    XJKLog.e(tag, "心率计算资源不足，无法继续处理！");
                                    return;
                                }
                                // Filter type and hardware version come from the file name. Filter
                                // type 4 forces hardware version 5 before the native calculator is
                                // set up with this slot and sample rate.
                                int historyFiltType = FilterResource.getFiltTypeByHistoryFilename(mEcgInfo.path);
                                int hardVersion = FilterResource.getHardVerFromFile(mEcgInfo.path);
                                if (historyFiltType == 4) {
                                    hardVersion = 5;
                                }
                                if (XJKApplication.debug) {
                                    XJKLog.d(tag, "*********************************** result  INIT = freeId = " + freeId + "PROGRESS ID = " + Thread.currentThread().getId() + "thread name = " + Thread.currentThread().getName());
                                }
                                XJKLog.d(tag, "初始化ECG心率计算算法 hardWareVersion == " + hardVersion + "mSampleRatio = " + mSampleRatio);
                                CalcElectrodeHeartRate.initOpNative(freeId, mSampleRatio, hardVersion);
                                // BlockFilter starts at index 0, with no discard and
                                // mFirstTimeFilter true. onDecoded allocates its int block
                                // (ecgData): 4 seconds for the first block and 3 seconds after
                                // that.
                                float[] out = new float[mSampleRatio * 3];
                                BlockFilter filter = new BlockFilter(0, null, out, 0, freeId);
                                // An encrypted file is decrypted in one go and passed as a single
                                // last packet. One onDecoded call then processes the whole body
                                // and also evaluates the partial tail.
                                if (XJKApplication.enableEncypt && (byEncryptMode == 1 || byEncryptMode == 2) && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
                                    tempfile = new File(filePath1);
                                    buff = DataEncrypt.decryptOneBlockFile(fileHeadV3, tempfile, decoder);
                                    if (buff != null) {
                                        onDecoded(filter, buff, 1, fileHeadV3.byDataType);
                                    }
                                } else {
                                    // A plain file is read in 314672-byte chunks starting after
                                    // the header, and each chunk is decoded separately. A chunk
                                    // that decodes to nothing is skipped.
                                    buff = new byte[314672];
                                    int packetIndex = ECGFileHeadV3.V3_FILE_HEAD_LEN;
                                    in.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);

                                    while (true) {
                                        int curr = in.read(buff);
                                        if (curr == -1) {
                                            break;
                                        }

                                        packetIndex = packetIndex + curr;

                                        byte[] res = null;
                                        res = decoder.decode(Arrays.copyOf(buff, curr));
                                        if (res == null || res != null && res.length == 0) {
                                            continue;
                                        }

                                        boolean lastPacket;
                                        // The byte counter starts at the header length, so the
                                        // chunk that reaches the file length is the last one. For
                                        // a file of header plus 400000 bytes, the first read ends
                                        // at header + 314672 and the second read reaches the end
                                        // and is flagged last.
                                        if (packetIndex >= totalSize) {
                                            lastPacket = true;
                                        } else {
                                            lastPacket = false;
                                        }

                                        onDecoded(filter, res, lastPacket ? 1 : 0, fileHeadV3.byDataType);
                                        if (lastPacket) {
                                            break;
                                        }
                                    }
                                }

                                // The slot is freed before the summary is built, so it is
                                // available again while getHrResult runs.
                                ECGHrUtils.getInstance().setFree(freeId);

                                getHrResult(mHrList, "", mEcgInfo.id, fileHeadV3.startTime, fileHeadV3.endTime);

                                if (XJKApplication.debug) {
                                    XJKLog.d(tag, "*********************************** result = " + ecgHrResult);
                                }
                            } else {
                                XJKLog.e(tag, "文件头不正确");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            closeStream(in);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Opens his_ecg_input_raw.txt and his_ecg_input_after.txt in the external Download folder and
     * keeps the streams in mFos and mFosAfter. A failure to open is only logged.
     */
    private void initTestRecord() {
        try {
            mFos = new FileOutputStream(new File(XJKApplication.getInstance().getApplicationContext().getExternalFilesDir("Download") + "/his_ecg_input_raw.txt"));
            mFosAfter = new FileOutputStream(new File(XJKApplication.getInstance().getApplicationContext().getExternalFilesDir("Download") + "/his_ecg_input_after.txt"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one decoded chunk to signed samples and appends them to the BlockFilter's current
     * block. Each full block goes to the native routine, and its heart rates are added to mHrList
     * with their sample positions. State is read from the BlockFilter at entry and written back at
     * the end, so one file's chunks must all pass the same BlockFilter, in file order. With
     * lastPacket 1, the partly filled block is evaluated as well.
     */
    private void onDecoded(BlockFilter filter, byte[] res, int lastPacket, int dataType) throws IOException {
        int index = filter.currentIndex;
        int discardCount = filter.discardCount;
        boolean mFirstTimeFilter = filter.mFirstTimeFilter;
        int[] out = filter.ecgData;
        float[] raw3sBufferForLastBlock = filter.m3sBuffer;
        int mCalHrId = filter.ecgHrId;
        if (res != null && res.length > 0) {
            int[] data;

            // Type 34 packs two 12-bit samples into three bytes, centred by subtracting 2048.
            // Other types are big-endian 16-bit values minus 32767.
            if (dataType == 34) {
                data = new int[res.length / 3 * 2];
                for (int i = 0; i < res.length / 3; i++) {
                    int tmpMsb = (res[3 * i] & 0x00ff) << 4;
                    int tmpLsb = (res[3 * i + 1] & 0x00ff) >> 4 & 0x000f;
                    int first = (tmpLsb | tmpMsb);

                    tmpMsb = (res[3 * i + 1] & 0x00ff) << 8 & 0x0f00;
                    tmpLsb = (res[3 * i + 2] & 0x00ff) | tmpMsb;

                    data[2 * i] = first - 2048;
                    data[2 * i + 1] = tmpLsb - 2048;
                }
            } else {
                data = new int[res.length / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = ((res[2 * i] & 0x00ff) << 8 | (res[2 * i + 1] & 0x00ff)) - 32767;
                }
            }

            // Counted before blocking, so after the last chunk it equals the number of samples
            // decoded in this run.
            mEcgCurrentIndex = mEcgCurrentIndex + data.length;


            int dataLength = data.length;
            // The first block holds 4 * sampleRate samples and is kept across chunks until it is
            // full. After that, a 3 * sampleRate block is allocated whenever a chunk starts with
            // an empty block. At 256 Hz the blocks are 1024 samples, then 768.
            if (mFirstTimeFilter) {
                if (out == null) {
                    out = new int[mSampleRatio * 4];
                }
            } else {
                if (index == 0) {
                    out = new int[mSampleRatio * 3];
                }
            }

            for (int i = 0; i < dataLength; i++) {
                if (discardCount == 0) {
                    if (index < out.length) {
                        out[index++] = data[i];
                        // A full block is evaluated at once. Every value other than 999 is stored
                        // at (samples in completed blocks) - (block length) + its index. At 256 Hz
                        // the second block covers samples 1024 to 1791, so its value at index 5 is
                        // stored at position 1029.
                        if (index == out.length) {
                            mHrAllPutDataLength += out.length;
                            if (XJKApplication.debug) {
                                XJKLog.d(tag, "*********************************** result  INIT = freeId = " + mCalHrId + "PROGRESS ID = " + Thread.currentThread().getId()
                                        + "thread name = " + Thread.currentThread().getName() + " mCalId = " + mCalEcgHr);
                            }
                            int[] hr = ECGHrUtils.calculateEcgHr(out, tag, mCalEcgHr, mCalHrId);
                            XJKLog.d(tag, "**********************************心率计算完成");
                            for (int i2 = 0; i2 < hr.length; i2++) {
                                if (hr[i2] != 999) {
                                    mHrList.add(new ECGHrTimeInfo(hr[i2], mHrAllPutDataLength - out.length + i2));
                                    if (XJKApplication.debug) {
                                        Log.e(tag, "心率值不一致" + ":" + hr[i2] + " thread:" + Thread.currentThread().getName() + " " + mHrList.size());
                                    }
                                    ecgHrResult += (hr[i2] + "\r\t");
                                }
                            }
                            out = new int[mSampleRatio * 3];
                            index = 0;
                            mFirstTimeFilter = false;
                        }
                    } else {
                        // An index past the block end only logs; that sample is dropped.
                        XJKLog.e(tag, "块处理数据索引异常:" + index + " mFirstTimeFilter:" + mFirstTimeFilter);
                    }
                } else {
                    // While discardCount is positive, samples are stored without triggering
                    // evaluation. calculateECGHR starts with 0, so this branch does not run there.
                    out[index++] = data[i];
                    discardCount--;
                }
            }
        }

        // On the last packet the index remaining samples are copied into an exact-length array and
        // evaluated. Their positions count back from mEcgCurrentIndex, so the value at index i is
        // stored at total - remaining + i.
        if (1 == lastPacket) {
            XJKLog.d(tag, "------------------------------- 文件结束 lastpacket = 1");
            if (index > 0) {

                for (int i2 = index; i2 < out.length; i2++) {
                    out[i2] = 0;
                }
                int len = index;
                //保留最后一块数据
                int[] data = new int[len];
                System.arraycopy(out, 0, data, 0, len);
                int[] hr = ECGHrUtils.calculateEcgHr(data, tag, mCalEcgHr, mCalHrId);
                for (int i2 = 0; i2 < hr.length; i2++) {
                    if (hr[i2] != 999) {
                        mHrList.add(new ECGHrTimeInfo(hr[i2], mEcgCurrentIndex - data.length + i2));
                        if (XJKApplication.debug) {
                            Log.e(tag, "心率值不一致,2" + ":" + hr[i2] + " thread:" + Thread.currentThread().getName() + " " + mHrList.size());
                        }
                        ecgHrResult += (hr[i2] + "\r\t");
                    }
                }
            }
        }

        // The local copies are written back so that the next chunk continues the same block.
        filter.currentIndex = index;
        filter.discardCount = discardCount;
        filter.mFirstTimeFilter = mFirstTimeFilter;
        filter.ecgData = out;
    }

    /**
     * Loads and shows the window around currentTime + seconds of a big recording. Unless isSave is
     * set, a missing file is handled as in checkAndDownload and nothing is loaded. The chain
     * converts or discards a legacy .data file, downloads the file when it is absent, fixes the
     * extension, clamps the offset to the recording and calls decodeBig. The view then gets the
     * samples through onDecodeBig, or onDecodeError when none came back.
     */
    public void showNext(boolean isSave, boolean symbol, long currentTime, int seconds) {
        if (!isSave && !checkFileValid(mEcgInfo)) {
            if (StringUtils.equals(mEcgInfo.deviceTypeVer,"txj")){
                view().onTxjFileNotDownloadFromDevice();
            }else {
                view().onError(XJKApplication.getInstance().getString(R.string.file_not_exist));
                XJKLog.e(tag, "删除异常数据2:" + mEcgInfo.toString());
                DataBaseHelper.getInstance().delete(mEcgInfo);
            }
            return;
        }
        view().showLoading();
        view().updateView("显示请稍后");
        Observable.just(mEcgInfo).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(ECGInfo ecgList) throws Exception {
                String path = ecgList.path;

                // A legacy ".data" file with no url is converted to ".jkwall" by
                // V1FileToV3File.changeHead. On success the record's row is replaced with the new
                // path and MD5, filterPath is cleared, the sensor-file row matched by the old MD5
                // is pointed at the new file, and the old file is deleted. With a url, the local
                // file, its filter file and the row are deleted, so the file check below fails and
                // a fresh copy is downloaded.
                if (!TextUtils.isEmpty(path) && path.contains(".data")) {
                    if (TextUtils.isEmpty(ecgList.url)) {
                        String userId = SharedUtils.getString("key_user_id");
                        // Only the last extension is replaced: "/d/rec.data" becomes
                        // "/d/rec.jkwall".
                        int i = path.lastIndexOf(".");
                        String tempPath;
                        if (i != -1) {
                            tempPath = path.substring(0, i) + ".jkwall";
                        } else {
                            tempPath = path;
                        }
                        boolean result = V1FileToV3File.changeHead(path, tempPath, userId);
                        if (result) {
                            File sourceFile = new File(path);
                            File targetFile = new File(tempPath);
                            DataBaseHelper.getInstance().delete(ecgList);
                            String newMd5 = SecurityUtils.md5(targetFile);
                            String md5 = ecgList.md5;
                            ecgList.md5 = newMd5;
                            ecgList.path = tempPath;
                            ecgList.filterPath = "";

                            QueryBuilder<SensorFileInfo> builder1 = new QueryBuilder<>(SensorFileInfo.class).whereEquals("ECGMd5", md5);
                            List<SensorFileInfo> infos = DataBaseHelper.getInstance().query(builder1);
                            if (infos != null && infos.size() > 0) {
                                SensorFileInfo fileInfo = infos.get(0);
                                fileInfo.path = tempPath;
                                fileInfo.md5 = newMd5;
                                DataBaseHelper.getInstance().insert(fileInfo);
                            }
                            DataBaseHelper.getInstance().insert(ecgList);
                            sourceFile.delete();
                        }
                    } else {
                        File sourceFile = new File(path);
                        if (sourceFile.exists()) {
                            sourceFile.delete();
                        }
                        String filterPath = ecgList.filterPath;
                        if (!TextUtils.isEmpty(filterPath)) {
                            File filterFile = new File(filterPath);
                            if (filterFile.exists()) {
                                filterFile.delete();
                            }
                        }
                        DataBaseHelper.getInstance().delete(ecgList);
                    }
                }

                if (FileUtils.checkFileExists(ecgList.path)) {
                    return Observable.just(ecgList.path);
                }
                // The download target is named from the record's start time minus 2000 ms, in the
                // sensor folder for that time. isSave downloads by record id; otherwise the
                // download uses the url.
                Date start = DateUtils.parse_yyyyMMddHHmmss(ecgList.startTime);
                String fileUrl = ecgList.dataUrl;
                String fileName = DateUtils.getTimeString(start.getTime() - 2000, 6);
                String filePath = FileUtils.getSensorPath(start.getTime()) + File.separator + fileName;

                if (isSave) {
                    return LoadModel.loadFileWithProgress(ecgList.id, filePath);
                } else {
                    return LoadModel.loadFileWithProgress(ecgList.url, filePath);
                }

            }
        }).flatMap(new Function<String, ObservableSource<float[]>>() {
            @Override
            public ObservableSource<float[]> apply(String filePath) throws Exception {
                // A downloaded file without a suffix is renamed with the extension read from its
                // header, so the type check below can recognise it.
                if (FileDirUtils.noHaveSuffixName(filePath)) {
                    String fileType = FileInfo.getExtendNameByFileHead(filePath);
                    String newName = filePath + fileType;
                    FileUtils.renameFile(filePath, filePath + fileType);
                    filePath = newName;
                }
                // Only .jkwall, .jkcall and .txjall files continue. Any other type ends the chain
                // in onError, which only logs.
                if (!filePath.contains(".jkwall") && !filePath.contains(".jkcall") && !filePath.contains(".txjall")) {
                    throw new IOException(XJKApplication.getInstance().getString(R.string.wrong_file_type_cannot_analysis));
                }


                mEcgInfo.path = filePath;
                DataBaseHelper.getInstance().update(mEcgInfo);
                Date start = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime);
                // The offset in milliseconds from the record start is currentTime - start +
                // seconds, clamped to 0..duration. With the start at 10:00:00, currentTime at
                // 10:05:00 and seconds 0, the offset is 300000; a 240-second recording clamps it
                // to 240000 and shows the end-of-file toast.
                long saveTime = currentTime - start.getTime() + seconds;
                long endTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000;
                long starTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() / 1000;


                long rawTime = endTime - starTime;
                if (saveTime < 0) {
                    view().toast("已到文件头部");
                    saveTime = 0;
                } else {
                    if (saveTime / 1000 > rawTime) {
                        view().toast("已到文件尾部");
                        saveTime = rawTime * 1000;
                    }
                }
                XJKLog.i("24小时文件", "currentTime：" + DateUtils.format_yyyyMMddHHmmss(currentTime) + " nextTime:" + seconds + " offset:" + saveTime);
                return decodeBig(mEcgInfo.path, symbol, saveTime);
            }
        }).compose(applyDestroyEvent()).subscribe(new SampleObserver<float[]>() {
            // The view is touched only while it is attached. An empty result is reported as a
            // decode error.
            @Override
            public void onNext(float[] floats) {
                if (isAttach()) {
                    view().dismissLoading();
                    if (floats.length > 0) {
                        XJKLog.d(tag, "----------------------通知界面更新" + System.currentTimeMillis());
                        view().onDecodeBig(currentTime, seconds, floats);
                    } else {
                        view().onDecodeError();
                    }
                }
            }

            // Errors, including a null returned by decodeBig (which RxJava rejects as a flatMap
            // result), are only logged. Nothing reaches the view, so dismissLoading is not called
            // on this path.
            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * Returns the window around offset (ms from the record start): 5 seconds before the point
     * serve only as filter context, and the 8 seconds after are returned, filtered when symbol is
     * true (2048 raw samples at 256 Hz mid-file). Only the first packet is decoded, into cache key
     * 0, and only when the cache is empty. Returns null when the file has no packet list.
     */
    private Observable<float[]> decodeBig(String path, boolean symbol, long offset) throws Exception {
        XJKLog.i("24小时文件 耗时", "decodeBig");
        float[] filterDatas = new float[0];
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        //    读取文件头
        byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];

        // Only the header is read here. The stream is closed at once, because readCache opens the
        // file again for the packet data.
        in.read(buff);
        closeStream(in);
        byte[] head = FileHead.parseHead(buff);
        ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
        fileHead2.parse(head);
        mSampleRatio = (int) fileHead2.fEcgSample;
        float magnification = fileHead2.byGain / 1000f;

        // 读取包头
        List<Integer> packetList = DataEncrypt.getPacketList(fileHead2, file);
        if (packetList == null || packetList.size() == 0) {
            Log.i(tag, "没有包头信息" + file.getName());
            return null;
        }

        // 缓存为空时读取第一包数据
        if (mEcgCacheMap.size() == 0) {
            readCache(0, 151, fileHead2, file);
        }

        // 5 seconds before and 8 after, shortened near the file edges by getDataByTimeOffset.
        int[][] data = getDataByTimeOffset(packetList, offset, fileHead2, file, 5, 8);
        // showBfData false drops the leading part from the result; symbol decides whether the
        // window is filtered.
        FilterOneBuff filterBuff = new FilterOneBuff(false, symbol, filterDatas, magnification, data).invoke();
        if (filterBuff.isFail()) return Observable.just(new float[0]);
        filterDatas = filterBuff.getFloats();

        XJKLog.i("24小时文件 耗时", "decodeBig 4");
        return Observable.just(filterDatas);
    }

    /**
     * Cuts four windows, at offset, offset + 1 h, + 8 h and + 23 h, each 30 seconds before and 31
     * after its point, filtered when symbol is true, and keeps the leading part. Any filter
     * failure returns an empty array. It reads the cache an earlier decodeBig filled; with an
     * empty cache, getDataByTimeOffset yields zero-filled or null parts.
     */
    private Observable<float[][]> decodePDFTimeVaracity(String path, boolean symbol, long offset) throws Exception {
        float[][] value = new float[4][];
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        //    读取文件头
        byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        in.read(buff);
        closeStream(in);
        byte[] head = FileHead.parseHead(buff);
        ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
        fileHead2.parse(head);
        mSampleRatio = (int) fileHead2.fEcgSample;
        float magnification = fileHead2.byGain / 1000f;

        // 读取包头
        List<Integer> packetList = DataEncrypt.getPacketList(fileHead2, file);
        if (packetList == null || packetList.size() == 0) {
            Log.i(tag, "没有包头信息" + file.getName());
            return null;
        }

        float[] filterDatas = new float[0];
        int[][] dataByTimeOffset = getDataByTimeOffset(packetList, offset, fileHead2, file, 30, 31);
        FilterOneBuff filterBuff = new FilterOneBuff(true, symbol, filterDatas, magnification, dataByTimeOffset).invoke();
        if (filterBuff.isFail()) {
            return Observable.just(new float[0][]);
        }
        value[0] = filterBuff.getFloats();

        // Offsets are in milliseconds: 60 * 60 * 1000 is one hour, and 23 hours is 82800000, which
        // fits in an int.
        int[][] dataByTimeOffset2 = getDataByTimeOffset(packetList, offset + (60 * 60 * 1000), fileHead2, file, 30, 31);
        FilterOneBuff filterBuff2 = new FilterOneBuff(true, symbol, filterDatas, magnification, dataByTimeOffset2).invoke();
        if (filterBuff2.isFail()) {
            return Observable.just(new float[0][]);
        }
        value[1] = filterBuff2.getFloats();

        int[][] dataByTimeOffset3 = getDataByTimeOffset(packetList, offset + (8 * 60 * 60 * 1000), fileHead2, file, 30, 31);
        FilterOneBuff filterBuff3 = new FilterOneBuff(true, symbol, filterDatas, magnification, dataByTimeOffset3).invoke();
        if (filterBuff3.isFail()) {
            return Observable.just(new float[0][]);
        }
        value[2] = filterBuff3.getFloats();

        int[][] dataByTimeOffset4 = getDataByTimeOffset(packetList, offset + (23 * 60 * 60 * 1000), fileHead2, file, 30, 31);
        FilterOneBuff filterBuff4 = new FilterOneBuff(true, symbol, filterDatas, magnification, dataByTimeOffset4).invoke();
        if (filterBuff4.isFail()) {
            return Observable.just(new float[0][]);
        }
        value[3] = filterBuff4.getFloats();

        return Observable.just(value);
    }

    /**
     * Turns a [before, after] pair from getDataByTimeOffset into voltages. Unfiltered, it
     * concatenates the parts, including the before part only when showBfData is set. Filtered, it
     * runs both parts through a pooled native display filter in blocks, then drops the before part
     * unless showBfData is set. Call invoke once, then check isFail before getFloats.
     */
    private class FilterOneBuff {
        private boolean isFilter;
        private float[] floats;
        private float magnification;
        private int[][] buff;
        private boolean showBfData;
        private boolean myResultFail;

        /**
         * The first flag is showBfData and the second is isFilter, the reverse of the field order;
         * callers pass symbol as isFilter. floats is the initial result, which stays in place if
         * an exception stops filtering before the final copy.
         */
        public FilterOneBuff(boolean showBfData, boolean isFilter, float[] floats, float magnification, int[]... buff) {
            this.isFilter = isFilter;
            this.floats = floats;
            this.magnification = magnification;
            this.buff = buff;
            this.showBfData = showBfData;
        }

        boolean isFail() {
            return myResultFail;
        }

        public float[] getFloats() {
            return floats;
        }

        public FilterOneBuff invoke() {
            // A null before part counts as length 0, and a null after part becomes an empty array.
            int[] head = buff[0];
            int[] forward = buff[1] != null ? buff[1] : new int[0];

            int headLen = 0;

            if (head != null) {
                headLen = head.length;
            }

            // Unfiltered, the raw integers are copied to floats. A before part of 768 and an after
            // part of 2048 give 2816 floats with showBfData, or 2048 without.
            if (isFilter == false) {
                int allLen = forward.length;
                if (showBfData) {
                    allLen += headLen;
                }
                floats = new float[allLen];
                if (showBfData) {
                    if (headLen > 0) {
                        for (int i = 0; i < head.length; i++) {
                            floats[i] = head[i];
                        }
                    }
                }

                int forwardStart = showBfData ? headLen : 0;
                for (int i = 0; i < forward.length; i++) {
                    floats[forwardStart + i] = forward[i];
                }
            } else {
                // Filtered, both parts are joined so that the after part is filtered with the
                // before part preceding it.
                int[] dataToFilter = new int[forward.length + headLen];
                if (headLen != 0) {
                    System.arraycopy(head, 0, dataToFilter, 0, head.length);
                    System.arraycopy(forward, 0, dataToFilter, head.length, forward.length);
                } else {
                    System.arraycopy(forward, 0, dataToFilter, 0, forward.length);
                }

                float[] out = new float[dataToFilter.length];
                int[] buffer3s = new int[mSampleRatio * 3];
                int[] cacheBuffers = null;
                int[] temp = new int[dataToFilter.length];//存放拷贝数据

                // A native filter slot is taken from FilterResource's pool; -1 means none is free
                // and the call fails. The slot is released after the try block, or at once if
                // initialisation fails.
                EcgDisplayFilter ourFilter = FilterResource.getInstance().getNativeFilter();
                int freeObj = FilterResource.getInstance().getFreeObj(false);
                if (freeObj == -1) {
                    XJKLog.e(tag, "滤波资源不足，无法继续处理！");
                    myResultFail = true;
                    return this;
                }
                XJKLog.i("24小时文件", "滤波前数据：" + Arrays.toString(dataToFilter));
                try {
                    // Filter type and hardware version come from the record's file name, with
                    // filter type 4 forcing hardware version 5, as in calculateECGHR.
                    int historyFiltType = FilterResource.getFiltTypeByHistoryFilename(mEcgInfo.path);
                    int hardVersion = FilterResource.getHardVerFromFile(mEcgInfo.path);
                    if (historyFiltType == 4) {
                        hardVersion = 5;
                    }
                    boolean filterOptimizationSucessConventional = EcgDisplayFilter.initEcgOptimization(historyFiltType, freeObj, false, hardVersion);
                    if (!filterOptimizationSucessConventional) {
                        XJKLog.e(tag, "滤波初始化失败,实例ID:" + freeObj);
                        FilterResource.getInstance().setFree(freeObj);
                        myResultFail = true;
                        return this;
                    }

                    int extraLength;
                    int decodedBuffLength;
                    int currentIndex;
                    if (dataToFilter.length > 0) {
                        float[] handleResult;
                        // The first block is longer than the ones after it: extraLength + 4
                        // seconds, which is 1329 samples at 256 Hz, 2657 at 512 Hz, and 4 * rate
                        // with no extra otherwise. Later blocks use the 3-second buffer3s. temp
                        // tracks the current block size for the remainder loop.
                        if (mSampleRatio == 256) {
                            extraLength = 305;
                            cacheBuffers = new int[305 + 4 * mSampleRatio];
                        } else if (mSampleRatio == 512) {
                            extraLength = 609;
                            cacheBuffers = new int[609 + 4 * mSampleRatio];
                        } else {
                            cacheBuffers = new int[4 * mSampleRatio];
                            extraLength = 0;
                        }
                        temp = new int[cacheBuffers.length];
                        int texIndex1 = 0;
                        boolean mIsfirstTime = true;
                        decodedBuffLength = 0;
                        currentIndex = 0;

                        // Each full block is filtered, its output appended to out, and a raw copy
                        // saved for padding; the 3-second buffer is then reused. At 256 Hz, 13
                        // seconds (3328 samples) fill one 1329 block and two 768 blocks, leaving
                        // 463 samples in currentIndex.
                        for (int i = 0; i < dataToFilter.length; i++) {
                            if (currentIndex < cacheBuffers.length) {
                                cacheBuffers[currentIndex] = dataToFilter[i];
                                if (mIsfirstTime) {
                                    temp[texIndex1++] = dataToFilter[i];
                                } else {
                                    temp[texIndex1++] = dataToFilter[i];
                                }

                                currentIndex++;
                                if (currentIndex == cacheBuffers.length) {
                                    handleResult = FilterResource.handleBlockFilter(cacheBuffers, tag, ourFilter, freeObj);
                                    if (handleResult != null) {
                                        System.arraycopy(handleResult, 0, out, decodedBuffLength, handleResult.length);
                                        decodedBuffLength += handleResult.length;
                                    }
                                    saveBuffer(cacheBuffers);
                                    temp = new int[buffer3s.length];
                                    texIndex1 = 0;
                                    cacheBuffers = buffer3s;
                                    currentIndex = 0;
                                    mIsfirstTime = false;
                                }
                            } else {
                                XJKLog.e(tag, "块处理数据索引异常:" + currentIndex + " mFirstTimeFilter:" + mIsfirstTime);
                            }
                        }
                    } else {
                        currentIndex = 0;
                        extraLength = 0;
                        decodedBuffLength = 0;
                    }

                    // 剩余不满一块的数据用上一块的原始数据补齐后再滤波
                    int remain = extraLength + currentIndex;
                    while (true) {
                        int validLength;
                        if (remain > temp.length) {
                            validLength = temp.length;
                            remain -= validLength;
                        } else {
                            validLength = remain;
                            remain = 0;
                        }
                        // Second and later passes start with currentIndex 0, so the whole block is
                        // taken from the saved raw tail.
                        fillBufferToFilter(currentIndex, cacheBuffers);
                        float[] handleResult = FilterResource.handleBlockFilter(cacheBuffers, tag, ourFilter, freeObj);
                        if (handleResult != null) {
                            if (currentIndex != cacheBuffers.length) {
                                handleResult = Arrays.copyOfRange(handleResult, 0, validLength);
                            }
                            System.arraycopy(handleResult, 0, out, decodedBuffLength, handleResult.length);
                            decodedBuffLength += handleResult.length;
                        }
                        // The result is trimmed to the number of values actually produced.
                        if (remain <= 0) {
                            floats = Arrays.copyOf(out, decodedBuffLength);
                            break;
                        }
                        currentIndex = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(tag, "滤波异常：" + e.getLocalizedMessage());
                }

                // The slot is freed on both the success path and the exception path. Without
                // showBfData the first headLen outputs are then cut, which treats output indices
                // as aligned with input indices.
                FilterResource.getInstance().setFree(freeObj);
                XJKLog.i("24小时文件", "滤波后数据：" + Arrays.toString(floats));
                if (!showBfData) {
                    floats = Arrays.copyOfRange(floats, headLen, floats.length);
                }
            }
            XJKLog.i("24小时文件 耗时", "decodeBig 3");
            // Both paths end with the same voltage conversion, using the header gain and data type
            // 26. myResultFail is cleared even when filtering threw.
            for (int i = 0; i < floats.length; i++) {
                floats[i] = Utils.toEcgVoltageWith1mvAd(floats[i], magnification, 26);
            }
            XJKLog.i("24小时文件", "滤波后数据2：" + Arrays.toString(floats));
            myResultFail = false;
            return this;
        }

        /**
         * Pads buffer from validLength to its end with the tail of the last saved raw block: for a
         * 768-sample buffer with 463 valid samples, the last 305 saved values go to indices
         * 463..767. With no saved block, the padding positions keep their current values.
         */
        private void fillBufferToFilter(int validLength, int[] buffer) {
            int fillLength = buffer.length - validLength;
            if (mRaw3sBufferForLastBlock != null) {
                System.arraycopy(mRaw3sBufferForLastBlock, mRaw3sBufferForLastBlock.length - fillLength, buffer, validLength, fillLength);
            }
        }
    }


    /**
     * Copies the block, so later writes into the reused block buffer leave the saved tail
     * unchanged.
     */
    void saveBuffer(int[] buffer) {
        mRaw3sBufferForLastBlock = Arrays.copyOf(buffer, buffer.length);
    }

    /**
     * Decodes one packet into the cache. It reads the packet header at position, checks the
     * declared length (4 bytes at header offset 12) against the bytes left in the file, and
     * decodes the packet with BigECGDecoder, or TXJECGDecoder for type 34. It then converts the
     * bytes to signed samples on a thread pool. The result is stored under key 0 whatever
     * currentIndex is. Failures are logged and add nothing to the cache.
     */
    private void readCache(int currentIndex, int position, ECGFileHeadV3 fileHeadV3, File sourceFile) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(sourceFile, "rw");

            ECGDecoder decoder = fileHeadV3.byDataType == 34 ? new TXJECGDecoder() : new BigECGDecoder();

            in.seek(ECGFileHeadV3.V3_FILE_HEAD_LEN);

            XJKLog.i("24小时文件 耗时", "readCache 1");
            mEcg = mEcgCacheMap.get(currentIndex);
            if (mEcg == null) {
                in.seek(position);

                byte[] head = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
                in.read(head);

                long declaredLength = CommonUtils.convertToLong(4, head, 12);
                long remainLength = in.length() - in.getFilePointer();
                // A negative length, or one running past the end of the file, skips the packet; a
                // declared 50000 with 40000 bytes left is an example.
                if (declaredLength < 0 || declaredLength > remainLength) {
                    XJKLog.i("24小时文件", "readCache packet length invalid:" + declaredLength + " remain:" + remainLength);
                    in.close();
                    return;
                }
                int packetLength = (int) declaredLength;

                byte[] arr = new byte[packetLength];
                // Only the bytes actually read are decoded.
                int readLength = in.read(arr);
                if (readLength > 0) {
                    byte[] out = Arrays.copyOf(arr, readLength);
                    long id = Thread.currentThread().getId();
                    XJKLog.i("24小时文件 耗时", "readCache 5, packetIndex:" + currentIndex + " packetPos:" + position + " threadId:" + id + " dataLen:" + out.length);
                    mData = decoder.decodeV2(out);
                    XJKLog.i("24小时文件 耗时", "readCache 511, packetIndex:" + currentIndex + " packetPos:" + position + " threadId:" + id);
                }
                if (mData == null || (mData != null && mData.length == 0)) {
                    XJKLog.i("24小时文件", "readCache !!!!!!!!!!!!!!");
                    return;
                }
                mEcg = new int[mData.length / 2];

                // Samples are split into segments of 450000, the last one holding the rest:
                // 1000000 samples give 3 segments, and the last has 100000.
                int segmentNum = mEcg.length / ONE_PACKET_POINTS;
                if (mEcg.length % ONE_PACKET_POINTS != 0) {
                    segmentNum++;
                }
                // The latch counts one per segment, so await returns only after every worker has
                // copied its segment into mEcg.
                CountDownLatch handlerInitLatch = new CountDownLatch(segmentNum);
                // A new cached pool is created for each packet and shut down once the latch
                // releases.
                ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

                for (int i = 0; i < segmentNum; i++) {
                    int finalI = i;
                    int finalSegmentNum = segmentNum;
                    cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            int[] tempMem;
                            if (finalI == finalSegmentNum - 1) {
                                int remainder = mEcg.length - finalI * ONE_PACKET_POINTS;
                                XJKLog.i("24小时文件", "最后一包大小：" + remainder);
                                tempMem = new int[remainder];
                            } else {
                                tempMem = new int[ONE_PACKET_POINTS];
                            }
                            for (int j = finalI * ONE_PACKET_POINTS; j < (finalI + 1) * ONE_PACKET_POINTS && j - finalI * ONE_PACKET_POINTS < tempMem.length; j++) {
                                // Each value is a big-endian 16-bit number minus 32767, as in
                                // onDecoded.
                                tempMem[j - finalI * ONE_PACKET_POINTS] = ((mData[2 * j] & 0x000000FF) << 8
                                        | ((mData[2 * j + 1] & 0x000000FF))) - 32767;
                            }

                            // Each worker writes only its own disjoint range, and the copy is done
                            // under the presenter's lock.
                            synchronized (JKCBigECGPresenter.this) {
                                System.arraycopy(tempMem, 0, mEcg, finalI * ONE_PACKET_POINTS, tempMem.length);
                            }

                            XJKLog.i("24小时文件", "for Segment Index:" + finalI);
                            handlerInitLatch.countDown();
                            System.gc();
                        }
                    });
                }

                try {
                    handlerInitLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cachedThreadPool.shutdown();
                // Stored under key 0 only, so the map's size becomes 1; getTotalPoints and the
                // empty-cache check in decodeBig depend on that.
                mEcgCacheMap.put(0, mEcg);
                XJKLog.i("24小时文件", "mECGCacheMap.size():" + mEcgCacheMap.size());
            }

            XJKLog.i("24小时文件 耗时", "readCache 6, packetIndex:" + currentIndex + " packetPos:" + position);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            XJKLog.i("24小时文件", "Exception:" + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            XJKLog.i("24小时文件", "Exception:" + e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i("24小时文件", "Exception:" + e.getLocalizedMessage());
        }
        System.gc();
    }

    /**
     * Cuts forwardTime seconds before and backwardTime seconds after a point secondTimes
     * milliseconds into the cached samples, in whole seconds only, and returns {before, after},
     * with a part set to null when its length is zero. At 256 Hz, with offset 3000 ms, 5 before
     * and 8 after, only 3 seconds exist before the point: before is 768 samples from index 0 and
     * after is 2048. An empty cache gives zero-filled or null parts.
     */
    private int[][] getDataByTimeOffset(List<Integer> packetList, long secondTimes, ECGFileHeadV3 fileHeadV3, File tempFile, int forwardTime, int backwardTime) {
        int sampleRatio = (int) fileHeadV3.fEcgSample;
        // Milliseconds are cut to whole seconds first, so 3999 ms counts as 3 seconds.
        int needPoints = (int) (secondTimes / 1000) * sampleRatio;
        int allPoints = getTotalPoints();
        if (needPoints == 0) {
            forwardTime = 0;
        } else {
            // A point within backwardTime seconds of the start sets the before part to every whole
            // second up to the point. Further in, a point at or past the end drops the after part,
            // and one closer than backwardTime seconds to the end shortens it. With 921600 cached
            // samples at 256 Hz and offset 3598000 ms, 512 samples remain, so after becomes 2
            // seconds.
            if (needPoints < backwardTime * sampleRatio) {
                forwardTime = (int) (secondTimes / 1000);
            } else {
                if (needPoints >= allPoints) {
                    backwardTime = 0;
                } else {
                    if (needPoints > allPoints - backwardTime * sampleRatio) {
                        backwardTime = (allPoints - needPoints) / sampleRatio;
                    }
                }
            }
        }


        int beForeTime = forwardTime * sampleRatio;
        int afterTime = backwardTime * sampleRatio;

        int[] forward = new int[beForeTime + afterTime];
        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 2");
        int[] temp = mEcgCacheMap.get(0);
        if (temp != null) {
            // The copy starts at (seconds - forwardTime) seconds and covers both parts in one
            // pass.
            System.arraycopy(temp, ((int) (secondTimes / 1000) - forwardTime) * sampleRatio, forward, 0, forward.length);
        }
        int[][] two = new int[2][];

        if (forwardTime == 0) {
            // Zero-length parts come back as null rather than empty arrays; FilterOneBuff then
            // treats them as absent.
            two[0] = null;
        } else {
            two[0] = new int[beForeTime];
            System.arraycopy(forward, 0, two[0], 0, beForeTime);
        }

        if (backwardTime == 0) {
            two[1] = null;
        } else {
            two[1] = new int[afterTime];
            System.arraycopy(forward, beForeTime, two[1], 0, afterTime);
        }
        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 3");
        XJKLog.i("24小时文件 耗时", "getDataByTimeOffset 4");
        return two;
    }

    /**
     * Finds the cache entry holding the sample beforeSeconds before dataOffset by walking keys
     * from 0 upward and summing lengths. getPacketIndex gives the key and getReadPointNum the
     * samples in earlier entries. With two entries of 1000, dataOffset 1500 and beforeSeconds 0,
     * the result is key 1 with 1000 samples before it. A target in the first entry, or past all
     * entries, leaves both at 0.
     */
    private class CalcPacketIndex {
        private int beforeSeconds;
        private int sample;
        private int dataOffset;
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
                int sumPoints = 0;
                for (int i = 0; i < mEcgCacheMap.size(); i++) {
                    int[] ints = mEcgCacheMap.get(i);
                    if (ints != null) {
                        sumPoints += ints.length;
                    }
                    if (sumPoints > dataOffset - beforeSeconds * sample) {
                        if (i == 0) {
                            packetIndex = 0;
                            readPointNum = 0;
                            return this;
                        } else {
                            packetIndex = i;
                            readPointNum = sumPoints - ints.length;
                            return this;
                        }
                    }
                }
            }
            return this;
        }
    }

    /**
     * Sums the lengths for keys 0 to size - 1. Because readCache stores only key 0, this is the
     * first packet's sample count.
     */
    private int getTotalPoints() {
        int sumPoints = 0;
        if (mEcgCacheMap.size() == 0) {
            sumPoints = 0;
        } else {
            for (int i = 0; i < mEcgCacheMap.size(); i++) {
                int[] ints = mEcgCacheMap.get(i);
                sumPoints += ints.length;
            }
        }
        return sumPoints;
    }


    //将新数据拼接到已有数据后，只保留末尾与已有缓冲等长的部分
    private int appendAndCut13sData(Integer[] tempBuffer, Integer[] gatherBuffer, int len) {
        int middleIndex;
        Integer[] temp;
        //合并
        int tempLength = tempBuffer.length + len;
        temp = new Integer[tempLength];
        System.arraycopy(gatherBuffer, 0, temp, 0, len);
        System.arraycopy(tempBuffer, 0, temp, len, tempBuffer.length);
        if (gatherBuffer.length < temp.length) {
            System.arraycopy(temp, temp.length - gatherBuffer.length, gatherBuffer, 0, gatherBuffer.length);
            middleIndex = gatherBuffer.length;
        } else {
            System.arraycopy(temp, 0, gatherBuffer, 0, temp.length);
            middleIndex = temp.length;
        }
        return middleIndex;
    }

    /**
     * Builds the 31 windows for onDecodePDFGainStability on an io thread. The offset from the
     * record start is clamped to the recording, the record must run 24 hours past currentTime, and
     * decodePDFGainStability then cuts the windows. A file that is too short shows a toast,
     * dismisses loading and ends in onError, which only logs.
     */
    public void createPDFGainStability(boolean symbol, long currentTime) {
        Observable.just(mEcgInfo).observeOn(Schedulers.io()).flatMap(new Function<ECGInfo, Observable<float[][]>>() {
            @Override
            public Observable<float[][]> apply(ECGInfo ecgInfo) throws Exception {
                long saveTime;
                Date start = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime);
                saveTime = currentTime - start.getTime();
                long endTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000;
                long starTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() / 1000;

                long rawTime = endTime - starTime;
                if (saveTime < 0) {
                    view().toast("已到文件头部");
                    saveTime = 0;
                } else {
                    if (saveTime / 1000 > rawTime) {
                        view().toast("已到文件尾部");
                        saveTime = rawTime * 1000;
                    }
                }
                XJKLog.i("24小时文件", "currentTime：" + DateUtils.format_yyyyMMddHHmmss(currentTime) + " offset:" + saveTime);

                // A 20-hour recording fails this check for any currentTime at or after its start,
                // since currentTime + 24 h lies beyond its end.
                if (currentTime + 24 * 60 * 60 * 1000 - DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() > rawTime * 1000) {
                    view().toast("文件有效长度不够生成24小时报告");
                    view().dismissLoading();
                    throw new Exception("文件有效长度不够生成24小时报告");
                }
                return decodePDFGainStability(mEcgInfo.path, symbol, saveTime);
            }
        }).subscribe(new SampleObserver<float[][]>() {
            @Override
            public void onNext(float[][] floats) {

                view().onDecodePDFGainStability(floats);
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * Returns 31 windows, each 8 seconds before and 11 after its point. Slots 0 to 6 lie 1, 2, 5,
     * 10, 20, 30 and 45 minutes after offset and omit the before part. Slots 7 to 30 lie 1 to 24
     * hours after offset and keep it. It reads the cache filled by decodeBig, and any filter
     * failure returns an empty array.
     */
    private Observable<float[][]> decodePDFGainStability(String path, boolean symbol, long offset) throws Exception {
        float[][] value = new float[31][];
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        //    读取文件头
        byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        in.read(buff);
        closeStream(in);
        byte[] head = FileHead.parseHead(buff);
        ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
        fileHead2.parse(head);
        mSampleRatio = (int) fileHead2.fEcgSample;
        float magnification = fileHead2.byGain / 1000f;

        // 读取包头
        List<Integer> packetList = DataEncrypt.getPacketList(fileHead2, file);
        if (packetList == null || packetList.size() == 0) {
            Log.i(tag, "没有包头信息" + file.getName());
            return null;
        }

        float[] filterDatas = new float[0];

        int type = 0;
        List<String> list = new ArrayList<>();
        list.add("1min");
        list.add("2min");
        list.add("5min");
        list.add("10min");
        list.add("20min");
        list.add("30min");
        list.add("45min");
        // The labels only select the minute offset; type is the output slot.
        for (String s : list) {
            long offset2 = 0;
            switch (s) {
                case "1min":
                    offset2 = offset + (1 * 60 * 1000);
                    break;
                case "2min":
                    offset2 = offset + (2 * 60 * 1000);
                    break;
                case "5min":
                    offset2 = offset + (5 * 60 * 1000);
                    break;
                case "10min":
                    offset2 = offset + (10 * 60 * 1000);
                    break;
                case "20min":
                    offset2 = offset + (20 * 60 * 1000);
                    break;
                case "30min":
                    offset2 = offset + (30 * 60 * 1000);
                    break;
                case "45min":
                    offset2 = offset + (45 * 60 * 1000);
                    break;
            }
            int[][] dataByTimeOffset = getDataByTimeOffset(packetList, offset2, fileHead2, file, 8, 11);
            FilterOneBuff filterBuff = new FilterOneBuff(false, symbol, filterDatas, magnification, dataByTimeOffset).invoke();
            if (filterBuff.isFail()) {
                return Observable.just(new float[0][]);
            }
            value[type] = filterBuff.getFloats();
            type++;
        }


        // i * 60 * 60 * 1000 stays within int range, since 24 hours is 86400000 ms.
        for (int i = 1; i <= 24; i++) {
            int[][] dataByTimeOffset2 = getDataByTimeOffset(packetList, offset + (i * 60 * 60 * 1000), fileHead2, file, 8, 11);
            FilterOneBuff filterBuff2 = new FilterOneBuff(true, symbol, filterDatas, magnification, dataByTimeOffset2).invoke();
            if (filterBuff2.isFail()) {
                return Observable.just(new float[0][]);
            }
            value[type] = filterBuff2.getFloats();
            type++;
        }
        return Observable.just(value);
    }


    /**
     * Same flow as createPDFGainStability, feeding onDecodePDFTimeVaracity, with two checks: the
     * record must run 23 hours past currentTime, and the offset must be at least 30 seconds so the
     * 30-second before part fits inside the recording.
     */
    public void createPDFTimeVaracity(boolean symbol, long currentTime) {
        Observable.just(mEcgInfo).observeOn(Schedulers.io()).flatMap(new Function<ECGInfo, Observable<float[][]>>() {
            @Override
            public Observable<float[][]> apply(ECGInfo ecgInfo) throws Exception {
                long saveTime;
                Date start = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime);
                saveTime = currentTime - start.getTime();
                long endTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000;
                long starTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() / 1000;

                long rawTime = endTime - starTime;
                if (saveTime < 0) {
                    view().toast("已到文件头部");
                    saveTime = 0;
                } else {
                    if (saveTime / 1000 > rawTime) {
                        view().toast("已到文件尾部");
                        saveTime = rawTime * 1000;
                    }
                }
                XJKLog.i("24小时文件", "currentTime：" + DateUtils.format_yyyyMMddHHmmss(currentTime) + " offset:" + saveTime);

                if (currentTime + 23 * 60 * 60 * 1000 - DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() > rawTime * 1000) {
                    view().toast("文件有效长度不够生成24小时报告");
                    view().dismissLoading();
                    throw new Exception("文件有效长度不够生成24小时报告");
                }
                // An offset of 29 seconds gives 29 here and is refused.
                if (saveTime / 1000 < 30) {
                    view().toast("开始位置应在30s以后");
                    view().dismissLoading();
                    throw new Exception("开始位置应在30s以后");
                }
                return decodePDFTimeVaracity(mEcgInfo.path, symbol, saveTime);
            }
        }).subscribe(new SampleObserver<float[][]>() {
            @Override
            public void onNext(float[][] floats) {

                view().onDecodePDFTimeVaracity(floats);
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * Summarises the heart rates collected by onDecoded, then saves and reports them. The maximum
     * counts values below 301 and the minimum values above 0. The average is the count of values
     * in 1..300 divided by the sum of their reciprocals. The summary is inserted only when ecgId
     * is set and is always sent to view().onData; the local file is then deleted if the record has
     * a url or server id.
     */
    public void getHrResult(List<ECGHrTimeInfo> hrList, String path, String ecgId, long start, long endTime) {
        int max = 0;
        int min = 300;
        double hrNum = 0;
        int effectiveValueLength = 0;
        int maxTime = 0;
        int minTime = 0;
        if (hrList != null && hrList.size() > 0) {
            effectiveValueLength = hrList.size();
            for (int i = 0; i < hrList.size(); i++) {
                if (hrList.get(i).ecgHr > max && hrList.get(i).ecgHr < 301) {
                    max = hrList.get(i).ecgHr;
                    maxTime = hrList.get(i).index;
                }
                if (hrList.get(i).ecgHr < min && hrList.get(i).ecgHr > 0) {
                    min = hrList.get(i).ecgHr;
                    minTime = hrList.get(i).index;
                }
                if (hrList.get(i).ecgHr > 0 && hrList.get(i).ecgHr <= 300) {
                    // Reciprocal mean: for 60 and 120 the sum is 1/60 + 1/120 = 0.025, so the
                    // average is 2 / 0.025 = 80. With no valid values it is 0 / 0, which is NaN,
                    // and Math.round returns 0.
                    hrNum += (1.0f / (double) hrList.get(i).ecgHr);
                } else {
                    effectiveValueLength--;
                }
            }
        }
        // time is only checked for zero and logged; the average does not depend on it.
        double time = (float) (endTime - start) / 1000.0 + 1.0;
        int heartRate;
        if (time != 0) {
            heartRate = Math.round((float) (effectiveValueLength / hrNum));
            XJKLog.d("**************************************", "time = " + (float) time / 60.0f);
            XJKLog.d(tag, "心率值不一致" + "mHrList.size:" + hrList.size() + " effectiveValueLength = " + effectiveValueLength + "  endTime = " + endTime + " startTime = " + start + "   time = " + time);
        } else {
            heartRate = 0;
            XJKLog.d(tag, "平均心率计算发生异常，时长为0");
        }
        ECGHrInfo info = new ECGHrInfo();
        info.AVGHr = heartRate;
        info.maxHr = max;
        // The minimum starts at 300, so a run with no value below 300 reports 0.
        info.minHr = min == 300 ? 0 : min;
        info.path = path;
        info.ecgId = ecgId;
        info.maxTime = maxTime;
        info.minTime = minTime;
        info.resultList = new ArrayList<>();
        // A copy of the list is stored, so later additions to mHrList do not change the saved
        // result.
        info.resultList.add(new ArrayList<>(hrList));
        if (!TextUtils.isEmpty(info.ecgId)) {
            DataBaseHelper.getInstance().insert(info);

        }

        if (view() != null) {
            view().onData(0, info);
            final File file = new File(mEcgInfo.path);
            // The data file is removed only when the record has a url or server id.
            if (file.exists() && (!TextUtils.isEmpty(mEcgInfo.url) || !TextUtils.isEmpty(mEcgInfo.id))) {
                file.delete();
            }
        }
    }

    /**
     * Closes the stream quietly: a null stream is ignored, and a failure to close is only logged.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares beat-type data for view().onAiDataPrepared; nothing runs in manufacturer or
     * production mode. On io, it first gets the analysis file (the saved ehrPath, or a download by
     * record id), then the filtered waveform, then walks the analysis records. From them it builds
     * a type per sample (preparedData) and a map from sample position to type (rType).
     */
    public void prepareEhrOrDhr(ECGInfo ecgInfo) {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            return;
        }
        Observable.just(ecgInfo).observeOn(Schedulers.io()).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(ECGInfo info) throws Exception {
                String ehrPath = info.ehrPath;
                if (!TextUtils.isEmpty(ehrPath) && new File(ehrPath).exists()) {
                    return Observable.just(ehrPath);
                }
                // The download is saved under the record's start time, with an extension taken
                // from the header's data type. The first read fills a header-sized buffer, and
                // fewer than 33 bytes is refused.
                return HttpEngine.download().downloadEhrOrDhr(info.id).flatMap(new Function<Responce, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Responce responce) throws Exception {
                        if (!HttpUtils.checkStreamType(responce)) {
                            throw new IOException(XJKApplication.getInstance().getString(R.string.contentType_exception));
                        }
                        XJKLog.i(tag, "contentLength=" + responce.getContentLength());
                        InputStream is = null;
                        FileOutputStream dos = null;
                        try {
                            is = responce.getInputStream();
                            byte[] temp = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                            int length = is.read(temp);
                            ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
                            if (length < 33) {
                                throw new IOException(XJKApplication.getInstance().getString(R.string.file_heard_to_short));
                            }
                            byte[] head = FileHead.parseHead(temp);
                            fileHead2.parse(head);
                            Config.setSampleRatio(fileHead2.fEcgSample);

                            long time = DateUtils.parse_yyyyMMddHHmmss(info.startTime).getTime();
                            String fileName2 = DateUtils.getTimeString(time, 6);
                            String ehrPath = FileUtils.getSensorPath(time) + File.separator + fileName2 + FileInfo.getExtendNameByDataType(fileHead2.byDataType);
                            File file = new File(ehrPath);
                            if (file.exists() || file.createNewFile()) {
                                dos = new FileOutputStream(file);
                                dos.write(temp, 0, length);
                            } else {
                                throw new IOException(XJKApplication.getInstance().getString(R.string.create_file_failed));
                            }

                            while (true) {
                                int read = is.read(temp);
                                if (-1 == read) {
                                    break;
                                }
                                dos.write(temp, 0, read);
                            }

                            // The path is saved, so the next call reuses the file instead of
                            // downloading it again.
                            info.ehrPath = ehrPath;
                            DataBaseHelper.getInstance().insert(info);
                            return Observable.just(ehrPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (dos != null) {
                                    dos.close();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        }).flatMap(new Function<String, ObservableSource<ECGView.AIDataInfo>>() {
            @Override
            public ObservableSource<ECGView.AIDataInfo> apply(String path) throws Exception {
                if (!FileUtils.checkFileExists(path))
                    throw new IOException(XJKApplication.getInstance().getString(R.string.analysis_result_file_not_exist));
                return Observable.just(ecgInfo).flatMap(new Function<ECGInfo, ObservableSource<float[]>>() {
                    @Override
                    public ObservableSource<float[]> apply(ECGInfo raw) throws Exception {
                        String p = raw.filterPath;
                        String path = raw.path;
                        // Order of preference: an existing filter file, then filtering the
                        // existing data file with filterDataFile, then the legacy conversion and
                        // download path. Each one returns channel 0 of the decoded filtered file.
                        if (!TextUtils.isEmpty(p) && (new File(p)).exists()) {
                            return Observable.just(decode(p).data[0]);
                        }
                        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
                            XJKLog.d(tag, "----------------------开始滤波" + System.currentTimeMillis());
                            filterDataFile(false);
                            XJKLog.d(tag, "----------------------滤波完成" + System.currentTimeMillis());
                            return Observable.just(decode(mEcgInfo.filterPath).data[0]);
                        }

                        return Observable.just(mEcgInfo).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(ECGInfo info) throws Exception {
                                String path = info.path;

                                boolean needload = false;
                                if (!TextUtils.isEmpty(path) && path.contains(".data")) {
                                    if (TextUtils.isEmpty(info.url)) {
                                        String userId = SharedUtils.getString("key_user_id");
                                        int i = path.lastIndexOf(".");
                                        String tempPath;
                                        if (i != -1) {
                                            tempPath = path.substring(0, i) + ".jkwall";
                                        } else {
                                            tempPath = path;
                                        }
                                        boolean result = V1FileToV3File.changeHead(path, tempPath, userId);
                                        if (result) {
                                            File sourceFile = new File(path);
                                            File targetFile = new File(tempPath);
                                            DataBaseHelper.getInstance().delete(info);
                                            String newMd5 = SecurityUtils.md5(targetFile);
                                            String md5 = info.md5;
                                            info.md5 = newMd5;
                                            info.path = tempPath;
                                            info.filterPath = "";

                                            QueryBuilder<SensorFileInfo> builder1 = new QueryBuilder<>(SensorFileInfo.class).whereEquals("ECGMd5", md5);
                                            List<SensorFileInfo> infos = DataBaseHelper.getInstance().query(builder1);
                                            if (infos != null && infos.size() > 0) {
                                                SensorFileInfo fileInfo = infos.get(0);
                                                fileInfo.path = tempPath;
                                                fileInfo.md5 = newMd5;
                                                DataBaseHelper.getInstance().insert(fileInfo);
                                            }
                                            DataBaseHelper.getInstance().insert(info);
                                            sourceFile.delete();
                                        }
                                    } else {
                                        File sourceFile = new File(path);
                                        if (sourceFile.exists()) {
                                            sourceFile.delete();
                                        }
                                        String filterPath = info.filterPath;
                                        if (!TextUtils.isEmpty(filterPath)) {
                                            File filterFile = new File(filterPath);
                                            if (filterFile.exists()) {
                                                filterFile.delete();
                                            }
                                        }
                                        DataBaseHelper.getInstance().delete(info);
                                        needload = true;
                                    }
                                }

                                // After a delete (needload), the old filterPath is not used.
                                // Otherwise an existing filter file is preferred over the data
                                // file.
                                if (!needload && FileUtils.checkFileExists(info.filterPath)) {
                                    return Observable.just(info.filterPath);
                                }
                                if (FileUtils.checkFileExists(info.path)) {
                                    return Observable.just(info.path);
                                }

                                Date start = DateUtils.parse_yyyyMMddHHmmss(info.startTime);
                                String fileUrl = info.dataUrl;
                                String fileName = DateUtils.getTimeString(start.getTime() - 2000, 6);
                                String filePath = FileUtils.getSensorPath(start.getTime()) + File.separator + fileName;
                                // Unlike showNext, this downloads by url and reports no progress.
                                return LoadModel.loadFile(info.url, filePath);
                            }
                        }).flatMap(new Function<String, ObservableSource<float[]>>() {
                            @Override
                            public ObservableSource<float[]> apply(String filePath) throws Exception {
                                if (FileDirUtils.noHaveSuffixName(filePath)) {
                                    String fileType = FileInfo.getExtendNameByFileHead(filePath);
                                    String newName = filePath + fileType;
                                    FileUtils.renameFile(filePath, filePath + fileType);
                                    filePath = newName;
                                }
                                // A downloaded name containing "ecg" is taken as already filtered
                                // and stored as filterPath. Otherwise it must be a .jkwall,
                                // .jkcall or .txjall data file and is filtered first.
                                if (filePath.contains("ecg")) {
                                    mEcgInfo.filterPath = filePath;
                                    DataBaseHelper.getInstance().insert(mEcgInfo);
                                    return Observable.just(decode(filePath).data[0]);
                                }
                                if (!filePath.contains(".jkwall") && !filePath.contains(".jkcall") && !filePath.contains(".txjall")) {
                                    throw new IOException(XJKApplication.getInstance().getString(R.string.wrong_file_type_cannot_analysis));
                                }
                                mEcgInfo.path = filePath;
                                XJKLog.d(tag, "----------------------开始滤波" + System.currentTimeMillis());
                                filterDataFile(false);
                                XJKLog.d(tag, "----------------------滤波完成" + System.currentTimeMillis());
                                DataBaseHelper.getInstance().insert(mEcgInfo);
                                return Observable.just(decode(mEcgInfo.filterPath).data[0]);
                            }
                        });
                    }
                }).flatMap(new Function<float[], ObservableSource<ECGView.AIDataInfo>>() {
                    @Override
                    public ObservableSource<ECGView.AIDataInfo> apply(float[] obj) throws Exception {
                        // path here is the analysis file from the first stage. Its header gives
                        // the sample rate, and its first packet header (4 bytes at offset 12)
                        // gives the length of the record data.
                        ECGView.AIDataInfo ret = new ECGView.AIDataInfo();
                        Hashtable<Integer, Integer> rtype = new Hashtable<>();
                        int[] preparedData = null;
                        FileInputStream in = null;
                        try {
                            File file2 = new File(path);
                            in = new FileInputStream(file2);
                            byte[] buff = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                            in.read(buff);
                            byte[] head = FileHead.parseHead(buff);
                            ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
                            fileHead2.parse(head);
                            int srate = (int) fileHead2.fEcgSample;
                            byte[] packetHead = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
                            in.read(packetHead);

                            // data starts with one second (maxCount samples) of lead-in. Rpos
                            // values index data directly, while rType keys and the final copy are
                            // shifted back by maxCount.
                            int maxCount = Math.round(1 * srate);
                            int dataLen = (int) CommonUtils.convertToLong(4, packetHead, 12);
                            preparedData = null;
                            // A declared length larger than the file skips the walk, and the view
                            // gets null preparedData.
                            if (dataLen <= file2.length()) {
                                int[] data = new int[maxCount + obj.length];
                                byte byEncryptMode = fileHead2.byEncryptMode;
                                byte byPhoneEncrypt = fileHead2.byPhoneEncrypt;
                                byte byServerEncrypt = fileHead2.byServerEncrypt;
                                byte[] temp;
                                // Encrypted files are decrypted whole under the same conditions as
                                // elsewhere. Otherwise dataLen bytes are read right after the
                                // packet header.
                                if (XJKApplication.enableEncypt && (byEncryptMode == 1 || byEncryptMode == 2) && (byPhoneEncrypt != 0 || byServerEncrypt != 0)) {
                                    temp = DataEncrypt.decryptOneBlockFile(fileHead2, new File(path), null);
                                    if (temp == null) {
                                        temp = null;
                                    }
                                } else {
                                    temp = new byte[dataLen];
                                    in.read(temp);
                                }

                                if (temp != null) {
                                    int lastRpos = -1;
                                    int lastMark = -1;
                                    int entype = -1;
                                    int markEnd = maxCount;
                                    int startRpos = 0;
                                    int startDistance = 0;
                                    int endRpos = 0;
                                    int endDistance = 0;
                                    int[] markInfo = null; //markInfo[0]为标记末尾，markInfo[1]为补位距离
                                    // Each record is 7 bytes: a position byte, a 4-byte Rpos, a
                                    // type byte and an aux byte. A trailing partial record throws
                                    // inside the loop; the catch below logs it, and the view gets
                                    // null preparedData together with the types collected so far.
                                    for (int i = 0; i < temp.length; ) {
                                        int position = temp[i] & 0xff;
                                        i++;
                                        int Rpos = (int) CommonUtils.convertToLong(4, temp, i);
                                        i += 4;
                                        int typeMnemonic = temp[i] & 0xff;
                                        i++;
                                        int auxInfoIndex = temp[i] & 0xff;
                                        i++;
                                        // position 1: when no mark came before, its pad distance
                                        // and Rpos are remembered. After another position-1 mark
                                        // (or a position-2 mark), resetBefore zeroes the samples
                                        // from that earlier start (or end) minus its pad distance
                                        // up to this Rpos minus the new pad distance, and this
                                        // Rpos becomes the new start.
                                        if (position == 1) {
                                            MarkR m = new MarkR(rtype, data, maxCount, Rpos, typeMnemonic, auxInfoIndex, markEnd, markInfo, lastRpos).invoke();
                                            markEnd = m.getLastMarkEnd();
                                            markInfo = m.getLastMarkInfo();
                                            int markRpos = m.getLastRpos();
                                            if (lastMark == -1) {
                                                startDistance = markInfo[1];
                                                lastRpos = markRpos;
                                            } else if (lastMark == 1) {
                                                int length = startRpos - startDistance;
                                                if (length < 0) length = 0;
                                                endDistance = markInfo[1];
                                                resetBefore(data, Rpos - endDistance, length);
                                                markRpos = Rpos;
                                                lastRpos = markRpos;
                                                endRpos = lastRpos;
                                                startDistance = endDistance;
                                            } else if (lastMark == 2) {
                                                int length = endRpos - endDistance;
                                                if (length < 0) length = 0;
                                                endDistance = markInfo[1];
                                                resetBefore(data, Rpos - endDistance, length);
                                                markRpos = Rpos;
                                                lastRpos = markRpos;
                                                endRpos = lastRpos;
                                                startDistance = endDistance;
                                            } else {
                                                lastRpos = markRpos;
                                                markRpos = startRpos;
                                            }
                                            startRpos = markRpos;
                                            lastMark = 1;
                                        } else if (position == 2) {
                                            MarkR m = new MarkR(rtype, data, maxCount, Rpos, typeMnemonic, auxInfoIndex, markEnd, markInfo, lastRpos).invoke();
                                            markEnd = m.getLastMarkEnd();
                                            markInfo = m.getLastMarkInfo();
                                            lastRpos = m.getLastRpos();
                                            entype = m.foundType;
                                            endDistance = markInfo[1];
                                            endRpos = lastRpos;
                                            lastMark = 2;
                                        } else if (position == 0) {
                                            MarkR m = new MarkR(rtype, data, maxCount, Rpos, typeMnemonic, auxInfoIndex, markEnd, markInfo, lastRpos).invoke();
                                            markEnd = m.getLastMarkEnd();
                                            markInfo = m.getLastMarkInfo();
                                            lastRpos = m.getLastRpos();
                                        }
                                        XJKLog.i(tag, "i:" + (i - 7) + " position:" + position + " Rpos:" + Rpos + " typeMnemonic:" + ((char) typeMnemonic) + " auxInfoIndex:" + auxInfoIndex);
                                    }
                                    // Samples after the last marked beat take the preceding value
                                    // through setDataType's out-of-range branch: foundStart and
                                    // lastRpos are both data.length, so the distance is 0. If no
                                    // position-2 mark was seen, entype is still -1 and the tail is
                                    // left unchanged.
                                    int remainIndex = data.length - markEnd;
                                    if (remainIndex >= 1) {
                                        setDataType(data, markEnd, data.length, entype, data.length);
                                    }
                                    // Dropping the one-second lead-in lines preparedData up with
                                    // the filtered waveform.
                                    preparedData = Arrays.copyOfRange(data, maxCount, data.length);
                                } else {
                                    return Observable.just(ret);
                                }
                            }

                            in.close();
                        } catch (Exception e) {
                            XJKLog.e("FileInfo", "getExtendNameByFileHead:" + e.getLocalizedMessage());
                        } finally {
                            closeStream(in);
                        }
                        ret.preparedData = preparedData;
                        ret.rType = rtype;
                        return Observable.just(ret);
                    }
                });
            }
        }).subscribe(new SampleObserver<ECGView.AIDataInfo>() {
            @Override
            public void onNext(ECGView.AIDataInfo info) {
                view().onAiDataPrepared(info);
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * Downloads the record's "agr" file, saved as .jkwagr under a start-time name. A
     * first read under 33 bytes is rejected.
     */
    public void downLoadFileByType(ECGInfo info) {
        HttpEngine.download().downFileByType(info.id, "agr").flatMap(new Function<Responce, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                if (!HttpUtils.checkStreamType(responce)) {
                    throw new IOException(XJKApplication.getInstance().getString(R.string.contentType_exception));
                }
                XJKLog.i(tag, "contentLength=" + responce.getContentLength());
                InputStream is = null;
                FileOutputStream dos = null;
                try {
                    is = responce.getInputStream();
                    byte[] temp = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                    int length = is.read(temp);
                    ECGFileHeadV3 fileHead2 = new ECGFileHeadV3();
                    if (length < 33) {
                        throw new IOException(XJKApplication.getInstance().getString(R.string.file_heard_to_short));
                    }
                    byte[] head = FileHead.parseHead(temp);
                    fileHead2.parse(head);
                    Config.setSampleRatio(fileHead2.fEcgSample);

                    long time = DateUtils.parse_yyyyMMddHHmmss(info.startTime).getTime();
                    String fileName2 = DateUtils.getTimeString(time, 6);
                    String ehrPath = FileUtils.getSensorPath(time) + File.separator + fileName2 + ".jkwagr";
                    File file = new File(ehrPath);
                    // FileOutputStream truncates, so an existing file at this path is overwritten
                    // from the start.
                    if (file.exists() || file.createNewFile()) {
                        dos = new FileOutputStream(file);
                        dos.write(temp, 0, length);
                    } else {
                        throw new IOException(XJKApplication.getInstance().getString(R.string.create_file_failed));
                    }

                    while (true) {
                        int read = is.read(temp);
                        if (-1 == read) {
                            break;
                        }
                        dos.write(temp, 0, read);
                    }

                    return Observable.just(ehrPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (dos != null) {
                            dos.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).subscribe(new SampleObserver<String>() {
            // The saved path is not passed on anywhere; only errors are logged.
            @Override
            public void onNext(String path) {
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(tag, e.getMessage());
            }
        });
    }

    /**
     * Writes the type of one beat record into the per-sample array through setDataType and records
     * it in rtype at rpos - discardCount (the lead-in). With aux 7 and type 81, it writes 7 and
     * records 81. With aux 7 alone, it writes and records the type byte. With type 81 alone, it
     * writes and records the aux byte. Otherwise it writes the type byte and records the aux byte,
     * or the type byte when aux is 1.
     */
    private class MarkR {
        private Hashtable<Integer, Integer> rtype;
        private int[] bufferResult;
        private int discardCount;
        private int rpos;
        private int typeMnemonic;
        private int auxInfoIndex;
        private int lastMarkEnd;
        private int[] lastMarkInfo;
        private int lastRpos;
        public int foundType;

        public MarkR(Hashtable<Integer, Integer> rtype, int[] bufferResult, int discardCount, int rpos, int
                typeMnemonic, int auxInfoIndex, int markEnd, int[] markInfo, int lastRpos) {
            this.rtype = rtype;
            this.bufferResult = bufferResult;
            this.discardCount = discardCount;
            this.rpos = rpos;
            this.typeMnemonic = typeMnemonic;
            this.auxInfoIndex = auxInfoIndex;
            this.lastMarkEnd = markEnd;
            this.lastMarkInfo = markInfo;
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

        public MarkR invoke() {
            if (auxInfoIndex == 7 || typeMnemonic == 81) {
                if ((auxInfoIndex == 7) && (typeMnemonic == 81)) {
                    foundType = auxInfoIndex;
                    lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                    lastMarkEnd = lastMarkInfo[0];
                    rtype.put(rpos - discardCount, typeMnemonic);
                } else if (auxInfoIndex == 7) {
                    if (typeMnemonic != 81) {
                        foundType = typeMnemonic;
                        lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                        lastMarkEnd = lastMarkInfo[0];
                        rtype.put(rpos - discardCount, foundType);
                    }
                } else {
                    if (auxInfoIndex != 7) {
                        foundType = auxInfoIndex;
                        lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                        lastMarkEnd = lastMarkInfo[0];
                        rtype.put(rpos - discardCount, foundType);
                    }
                }
            } else {
                foundType = typeMnemonic;
                lastMarkInfo = setDataType(bufferResult, lastMarkEnd, rpos, foundType, lastRpos);
                lastMarkEnd = lastMarkInfo[0];
                if (auxInfoIndex != 1) {
                    rtype.put(rpos - discardCount, auxInfoIndex);
                } else {
                    rtype.put(rpos - discardCount, foundType);
                }
            }
            // lastRpos moves to this beat even when setDataType changed nothing, so the next
            // distance is measured from here.
            lastRpos = rpos;
            return this;
        }
    }

    /**
     * Zeroes src from startIndex up to, but not including, endIndex; the end comes first in the
     * argument list. Nothing changes for negative bounds, a null array, an endIndex at or past the
     * end, or startIndex >= endIndex.
     */
    private void resetBefore(int[] src, int endIndex, int startIndex) {
        if (endIndex < 0 || startIndex < 0) return;
        if (src == null) return;
        if (endIndex >= src.length) return;
        for (int i = startIndex; i < endIndex; i++) {
            src[i] = 0;
        }
    }

    //返回[标记末尾, 补位距离]
    public int[] setDataType(int[] src, int startIndex, int foundStart, int entype, int lastRpos) {
        // Fills src from startIndex (the previous mark's end) up to foundStart: first with the
        // value just before startIndex (0 at the start), then, over the last 30% of the gap since
        // lastRpos, with entype cast to a byte. With startIndex 100, lastRpos 100, foundStart 300
        // and entype 78, the distance is 60: indices 100..239 repeat src[99], 240..299 become 78,
        // and [300, 60] is returned.
        int[] re = new int[2];
        re[0] = startIndex;
        // Unusable input leaves src untouched and returns [startIndex, 0]: a position or type of
        // -1, or a position before the previous mark's end or before the previous beat.
        if (foundStart == -1 || entype == -1) {
            XJKLog.i("setDataType", "参数不正确：" + foundStart + " " + entype);
            return re;
        }
        if (foundStart < startIndex) {
            XJKLog.i("setDataType", "foundStart < lastMarkStart：" + foundStart + " " + startIndex + " " + entype);
            return re;
        }
        if (foundStart < lastRpos) {
            XJKLog.i("setDataType", "foundStart < lastRpos：" + foundStart + " " + startIndex + " " + entype);
            return re;
        }
        // On the first beat lastRpos is -1, so the distance is 30% of foundStart + 1; foundStart
        // 299 gives 90.
        int distance = (int) ((foundStart - lastRpos) * 0.3);
        XJKLog.i(tag, "distance:" + distance + " foundRpos:" + foundStart + " lastRpos:" + lastRpos);
        if (distance < 0) {
            distance = 0;
        }
        int startIndex1 = foundStart - distance;
        startIndex1 = startIndex1 > startIndex ? startIndex1 : startIndex;
        // When the typed part would start beyond the array, everything from startIndex to the end
        // repeats the earlier value, the type loop runs no steps, and the returned end is clamped
        // to the last index.
        if (startIndex1 >= src.length) {
            re[1] = distance;
            int rPos = foundStart + 0;
            rPos = (rPos >= src.length ? src.length - 1 : rPos);
            rPos = (rPos < 0 ? 0 : rPos);
            re[0] = rPos;
            int by = 0;
            if (startIndex > 0) {
                int tempIndex = startIndex - 1;
                by = src[tempIndex];
            }
            for (int i = startIndex; i < src.length; i++) {
                src[i] = by;
            }
            for (int i = startIndex1; i < rPos; i++) {
                // The (byte) cast keeps the low 8 bits as a signed value, so entype 200 is stored
                // as -56.
                src[i] = (byte) (entype & 0xff);
            }
            return re;
        }
        int rPos = foundStart + 0;
        rPos = (rPos >= src.length ? src.length - 1 : rPos);
        rPos = (rPos < 0 ? 0 : rPos);
        int by = 0;
        if (startIndex > 0) {
            int tempIndex = startIndex - 1;
            by = src[tempIndex];
        }
        for (int i = startIndex; i < startIndex1; i++) {
            src[i] = by;
        }
        for (int i = startIndex1; i < rPos; i++) {
            src[i] = (byte) (entype & 0xff);
        }
        re[0] = rPos;
        re[1] = distance;
        return re;
    }

    /**
     * Per-file state for onDecoded: the block being filled (ecgData), its fill index, the pending
     * discard count, whether the first 4-second block is still open, and the heart-rate slot id.
     * The constructor takes the float buffer as m3sBuffer; ecgData starts null and is allocated by
     * onDecoded.
     */
    class BlockFilter {
        public BlockFilter(int filterId, EcgDisplayFilter ourFilter, float[] buff, int discardCount, int mCalId) {
            this.filterId = filterId;
            this.filterStrategy = ourFilter;
            this.discardCount = discardCount;
            this.m3sBuffer = buff;
            this.ecgHrId = mCalId;
        }

        int filterId;
        EcgDisplayFilter filterStrategy;
        int discardCount;
        float[] dataToFilter;
        float[] m3sBuffer;
        int currentIndex = 0;
        boolean mFirstTimeFilter = true;
        int[] ecgData;
        int ecgHrId;
    }


    /**
     * Zeroes up to discardCount samples before startIndex, with both bounds clamped to the array:
     * startIndex 10 with discardCount 4 clears indices 6..9, and a negative count clears nothing.
     */
    public void resetLastRpos(int[] src, int startIndex, int discardCount) {
        XJKLog.i(tag, "lastMarkEnd:" + startIndex + " distanceLeft:" + discardCount);
        discardCount = discardCount < 0 ? 0 : discardCount;
        int start = startIndex - discardCount;
        if (start < 0) start = 0;
        int end = startIndex >= src.length ? src.length : startIndex;
        for (int i = start; i < end; i++) {
            src[i] = 0;
        }
    }

    /**
     * Draws a snippet of data over the ecglist.png grid asset and saves it to filePath. It returns
     * filePath on success, and "" when saving fails or the data is too short. With eIndex > sIndex
     * it marks the range sIndex..eIndex, labelled "s" and "e" only when
     * key_is_show_analysis_result is 0; otherwise it labels the single point sIndex with type.
     * Drawing stops once x passes the image width.
     */
    public String drawWave(float[] data, int sample, int sIndex, int eIndex, String type, String filePath) {
        Bitmap src = null;
        try {
            String assetsFileName = "ecglist.png";
            src = BitmapFactory.decodeStream(XJKApplication.getInstance().getAssets().open(assetsFileName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        int imageWith = src.getWidth();
        int imageHeight = src.getHeight();
        float currentGrid = 25.0f;
        int avgSampleCount = sample;
        // gridSpace is 25 divided by the sample rate, and x advances by gridSpace * data2mmUnit
        // per sample.
        float gridSpace = currentGrid / avgSampleCount;
        // 半个图片宽度对应的采样点数
        int dstPtc = (int) (imageWith / gridSpace / 2);
        int startWidth = 0;
        // A range starts one sample before sIndex; an sIndex at or below 0 is set to 0 and drawing
        // starts at 1. A single point starts half an image width earlier, clamped to 0, which
        // places the point mid-image: width 1000 and sample 250 give gridSpace 0.1 and dstPtc
        // 5000, so sIndex 8000 starts at 3000.
        if (eIndex > 0 && eIndex > sIndex) {
            if (sIndex <= 0) {
                sIndex = 0;
                startWidth = 1;
            } else {
                startWidth = sIndex - 1;
            }
        } else {
            startWidth = sIndex - dstPtc;
            if (startWidth <= 0) {
                startWidth = 0;
            }
        }

        // 创建等大小的位图
        Bitmap resizedBitmap = Bitmap.createBitmap(imageWith, imageHeight, Bitmap.Config.ARGB_4444);
        rect = new Rect(0, 0, imageWith, imageHeight);
        srcRect = new Rect(0, 0, imageWith, imageHeight);
        // 初始化画板
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        Path path = new Path();
        // 绘制心电图网格
        canvas.drawBitmap(src, rect, srcRect, paint);

        // When data is empty or shorter than startWidth, nothing is drawn or saved, and the method
        // returns "".
        if (data.length >= 1 && data.length >= startWidth) {
            float data2mmUnit = DensityUtils.getEcgUnit(XJKApplication.getInstance());
            // Voltage maps to pixels as y = value * 170 + 150, so 0 sits at y 150 and 1.0 at y
            // 320.
            float y = data[startWidth] * 170 + 150;

            XJKLog.e("波形异常", "当前采样率9：" + sample);
            path.moveTo(gridSpace * data2mmUnit, y);
            Paint paint1 = new Paint();
            paint1.setColor(Color.RED);
            paint1.setStrokeWidth(2);
            paint1.setTextSize(40);
            paint1.setAntiAlias(true);
            for (int i = startWidth + 1; i < data.length; i++) {
                y = data[i] * 170 + 150;
                float x = (i - startWidth) * gridSpace * data2mmUnit;
                if (i == sIndex) {
                    int advanceTime = 5;
                    float textY = y - advanceTime;
                    // Labels stay at least 40 px from the top, the same as the text size.
                    if (textY - 40 < 0) {
                        textY = 40;
                    }
                    if (eIndex > 0 && eIndex > sIndex) {
                        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
                            canvas.drawText("s", x, textY, paint1);
                        }
                    } else {
                        canvas.drawText(type, x, textY, paint1);
                    }
                }

                if (eIndex > 0 && eIndex > sIndex) {
                    if (eIndex == i) {
                        int advanceTime = 5;
                        float textY = y - advanceTime;
                        if (textY - 40 < 0) {
                            textY = 40;
                        }
                        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
                            canvas.drawText("e", x, textY, paint1);
                        }
                    }
                }

                path.lineTo(x, y);
                if (x > imageWith) {
                    break;
                }

            }

            canvas.drawPath(path, paint);
            canvas.save();
            canvas.restore();
            // The asset bitmap is recycled only on this path, and the drawn bitmap is passed to
            // ScreenUtil to be saved.
            src.recycle();

            try {
                ScreenUtil.saveDhrBitmap(resizedBitmap, filePath);
                return filePath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * On a background thread, renders one image per rhythm entry (a start-to-end range) and one
     * per beat entry (a single point at begin). The images go into dhrFile/<ecgId>/ and are named
     * by the entry's type plus .xjkpic; all paths then go to view().onDrawDhrSuccess. An existing
     * image is reused, so entries of the same type share the first file drawn, and a failed draw
     * adds "". Nothing happens unless both lists are non-null.
     */
    public void drawWaveByDhr(final float[] filterDatas, final int sample, final DhrDisease dhrDisease, final String ecgId) {
        if (drawDhrThread == null) {
            drawDhrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (dhrDisease != null) {
                        if (dhrDisease.diseases != null && dhrDisease.beatsDisDatas != null) {
                            dhrFilePath = FileDirUtils.getDirFilePath("dhrFile") + ecgId + File.separator;
                            File file = new File(dhrFilePath);
                            // If the folder neither exists nor can be created, the work stops
                            // without any view callback.
                            if (!file.exists() && !file.mkdirs()) {
                                XJKLog.d(tag, "生成dhr 图片文件夹创建失败");
                                return;
                            }
                            ArrayList<String> listUrl = new ArrayList<>();

                            if (dhrDisease.diseases != null && dhrDisease.diseases.size() > 0) {
                                int count = dhrDisease.diseases.size();
                                for (int j = 0; j < dhrDisease.diseases.size(); j++) {
                                    DhrDiseaseInfo dhrDiseaseInfo = dhrDisease.diseases.get(j);
                                    String dhrFilePathTemp = dhrFilePath + dhrDiseaseInfo.rhythmDistype + ".xjkpic";
                                    if (!new File(dhrFilePathTemp).exists()) {
                                        listUrl.add(drawWave(filterDatas, sample, dhrDiseaseInfo.start, dhrDiseaseInfo.end, String.valueOf(dhrDiseaseInfo.rhythmDistype), dhrFilePathTemp));
                                    } else {
                                        listUrl.add(dhrFilePathTemp);
                                    }
                                }
                            }
                            if (dhrDisease.beatsDisDatas != null && dhrDisease.beatsDisDatas.size() > 0) {
                                int count = dhrDisease.beatsDisDatas.size();
                                for (int j = 0; j < dhrDisease.beatsDisDatas.size(); j++) {
                                    BeatsDisDataInfo beatsDisDataInfo = dhrDisease.beatsDisDatas.get(j);
                                    String dhrFilePathTemp = dhrFilePath + beatsDisDataInfo.cBeatsDisType + ".xjkpic";
                                    if (!new File(dhrFilePathTemp).exists()) {
                                        listUrl.add(drawWave(filterDatas, sample, beatsDisDataInfo.begin, 0, String.valueOf(beatsDisDataInfo.cBeatsDisType), dhrFilePathTemp));
                                    } else {
                                        listUrl.add(dhrFilePathTemp);
                                    }
                                }
                            }

                            view().onDrawDhrSuccess(listUrl);
                        }
                    }
                }
            });
            drawDhrThread.start();
        }
    }

    /**
     * Fetches the record by server id. Success passes the record to queryEcgInfoByIdSuccess, a
     * refusal shows the server's reason, and transport errors use ObserverHandler's default
     * handling.
     */
    public void queryEcgInfoById(String ecgId) {
        HttpEngine.api().queryEcgInfoById(ecgId).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<ECGInfo>>(this) {
            @Override
            public void success(Result<ECGInfo> result) {
                XJKLog.i(tag, result.toString());
                view().queryEcgInfoByIdSuccess(result.result);
            }

            @Override
            public void failed(Result<ECGInfo> result) {
                view().onError(result.reason);
            }

            @Override
            public void error(Throwable error) {
                super.error(error);
            }
        });
    }


    /**
     * Requests an order for ecgId and testItem, passing "2" and empty or zero values for the other
     * PayModel fields. Refusals and errors both end in onGeneratrOrderFailed; errors pass a
     * generic message after the default handling.
     */
    public void generateOrder(String ecgId, String testItem) {
        PayModel.generatorOrder("", "", ecgId, "", "", "", 0f, 0f, null, "2", "", "", testItem, "", "", false).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
            @Override
            public void success(Result<GeneratorOrderInfo> result) {
                view().onGenerateOrderSuccess(result.result);
            }

            @Override
            public void failed(Result<GeneratorOrderInfo> result) {
                view().onGeneratrOrderFailed(result.reason);
            }

            @Override
            public void error(Throwable error) {
                super.error(error);
                error.printStackTrace();
                view().onGeneratrOrderFailed(XJKApplication.getInstance().getResources().getString(R.string.operation_failed));
            }
        });
    }

    /**
     * Sends the confirmation for resultId. On success the view gets back the adviceResult that was
     * sent; on refusal it gets the server's reason.
     */
    public void confirmAf(String resultId, String msg, String adviceResult) {
        PPGModel.confirmAf(resultId, msg, adviceResult).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<String>>(this) {
            @Override
            public void success(Result<String> result) {
                view().confirmAfSuccess(adviceResult);
            }

            @Override
            public void failed(Result<String> result) {
                view().confirmAfFailure(result.reason);
            }
        });
    }


}
