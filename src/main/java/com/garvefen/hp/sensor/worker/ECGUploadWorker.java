/*
 * Uploads ECG recordings in the background: callers queue ECGInfo records with put, and one pooled
 * thread started by the constructor takes them one at a time in run. For each record, worker finds
 * the matching SensorFileInfo row and converts first-version files to a new header and extension.
 * It may then encrypt the file, and upload decodes the header and samples into voltages for
 * drawWave, which renders them on a background asset and saves the result as waveFile. The
 * recording and image are zipped and sent by a blocking call inside an RxJava chain, and the
 * server reply updates both database rows. Outcomes go to the OnUploadListener and as
 * EcgUpdateOver events; the drawing buffers and waveFile are instance state that only the queue
 * thread touches.
 */
package com.garvefen.hp.sensor.worker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.EcgUpdateOver;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.V1FileToV3File;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ScreenUtil;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;
import com.garvefen.hp.utils.ZipUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能：所有心电上传，都需要通过ECGUploadWorker进行文件压缩，文件md5生成，文件合法性校验
 */

public class ECGUploadWorker implements Runnable {

    public static final String TAG = ECGUploadWorker.class.getSimpleName();
    /**
     * Volatile so that a stop() call from another thread is seen by the loop in run; the flag is
     * only checked after take() returns.
     */
    private volatile boolean mIsRun;

    private OnUploadListener mOnUploadListener;
    /**
     * Unbounded queue of pending records; run blocks on it until put supplies one.
     */
    private LinkedBlockingQueue<ECGInfo> mUploadQueue;

    /**
     * Starts the queue loop first, then sets the drawing fields; the loop does nothing until put
     * adds a record.
     */
    public ECGUploadWorker(OnUploadListener listener) {
        mOnUploadListener = listener;
        mUploadQueue = new LinkedBlockingQueue<>();
        initUploadThread();
        initData();
    }
    /**
     * Voltages decoded by upload for the current file; cleared at the start of each upload and
     * passed, minus its first second, to drawWave.
     */
    private ArrayList<Float> dataSource;// 数据源
    private int xori;// 原点x坐标
    private float yCenter;// 原点y坐标
    private int width;// 屏幕宽度
    private int height;// 屏幕高度
    private int gridHori;//横向小格数
    private int gridVer;//纵向小格数
    private float gapGrid;//小格大小
    private int dataNumPerGrid = 4;//每小格数据的数量
    private float gapX;//数据之间间隔
    private int dataNum;//数据源数据个数显示范围内
    private float xChange;//数据变化距离
    /**
     * Static, so the value is shared by every instance; initData and drawWave reset it to zero.
     */
    private static float xChanged;//数据变化距离累计
    DisplayMetrics dm = new DisplayMetrics();
    private Paint mPaint;
    private float mLineSize = 2.0F;
    private float mUnitX = 5.0F;
    private float mUnitY = 5.0F;
    private static final int LINE_COLOR = 0xFFE5E5E5;
    private static final int THIN_LINE_COLOR = 0xFFF0F0F0;
    private Rect rect;
    private Rect srcRect;
    private float offsetXmax;
    private static float startX = 0f;
    /**
     * Derives grid sizes from the screen. For a 1080-pixel-wide screen with 60-pixel cells,
     * gridVer = 18 and gapX = 60 / 4 = 15; dataNum is 0 because the list is new, so offsetXmax
     * equals the full width.
     */
    private void initData() {
        dataSource = new ArrayList<>();
        xori = 0;
        gapGrid = 60f;
        width = ScreenUtil.getScreenWidth();
        height = ScreenUtil.getScreenHeight();
        gridHori = height / (int) gapGrid;
        gridVer = width / (int) gapGrid;
        gapX = gapGrid / dataNumPerGrid;
        dataNum = dataSource.size();
        xChange = 0;
        xChanged = 0;
        offsetXmax = width - gapX * dataNum;
    }

    /**
     * The flag must be true before the task is submitted, or run would exit at once.
     */
    private void initUploadThread() {
        mIsRun = true;
        ThreadPoolUtils.execute(this);
    }

    /**
     * Processes records strictly in queue order. An interrupt while waiting leaves info null, so
     * that pass is skipped and the loop waits again.
     */
    @Override
    public void run() {
        while (mIsRun) {
            ECGInfo info = null;
            try {
                info = mUploadQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(info != null) {
                worker(info);
            }
        }
    }

    /**
     * Handles one record from lookup to upload. The query matches a row whose ECGMd5 or md5 equals
     * the record's md5, or whose path equals its path; only the first match is used.
     */
    private void worker(ECGInfo info) {
        XJKLog.i(TAG, "开始：------------------------------------- ");
        QueryBuilder<SensorFileInfo> qb = new QueryBuilder<>(SensorFileInfo.class)
                .whereEquals("ECGMd5", info.md5).whereAppendOr().whereEquals("md5", info.md5)
                .whereAppendOr().whereEquals("path", info.path);
        List<SensorFileInfo> data = DataBaseHelper.getInstance().query(qb);
        SensorFileInfo sensorFileInfo = null;
        // No matching file row means the recording is gone, so the ECGInfo row is deleted and
        // failure is reported.
        if (data == null || data.size() == 0) {
            XJKLog.i(TAG, "未找到原始文件 " + JsonUtils.toJson(info));
            //文件删除了 需要删除相关表的数据
            DataBaseHelper.getInstance().delete(info);
            mOnUploadListener.onFinished(info, false);
            EventBus.getDefault().post(new EcgUpdateOver(info, false));
            return;
        }
        sensorFileInfo = data.get(0);
        String fileXjk = sensorFileInfo.path;
        // A row exists but the file is not on disk: failure is reported and both rows are kept.
        if (!FileUtils.checkFileExists(fileXjk)) {
            mOnUploadListener.onFinished(info, false);
            EventBus.getDefault().post(new EcgUpdateOver(info, false));
            return;
        }

        // A first-version file has its version bytes patched, then a converted copy is written
        // beside it with the extension replaced. For example, /ecg/rec_01.xjk becomes
        // /ecg/rec_01.jkwall; with no dot in the path, the target equals the source.
        if (V1FileToV3File.getFileVersion(fileXjk) == 1) {// 第一版文件格式，需转换
            changeFileVersion(info, sensorFileInfo);
            String userId = SharedUtils.getString("key_user_id");
            String fileJkWall = fileXjk;
            int index = fileXjk.lastIndexOf(".");
            if (index != -1) {
                fileJkWall = fileXjk.substring(0, index) + ".jkwall";
            }
            if (V1FileToV3File.changeHead(fileXjk, fileJkWall, userId)) {
                // Runs only when conversion succeeded. The old file is deleted, and the row is
                // removed before its md5 and path change and reinserted afterwards, so the stored
                // rows describe the new file.
                new File(sensorFileInfo.path).delete();
                File newFile = new File(fileJkWall);
                // md5需要更新
                DataBaseHelper.getInstance().delete(sensorFileInfo);
                sensorFileInfo.md5 = SecurityUtils.md5(newFile);
                info.md5 = sensorFileInfo.md5;
                //上传文件需要更改路径
                info.path = fileJkWall;
                // Cleared so that upload reads the converted file rather than a filtered copy.
                info.filterPath = "";
                sensorFileInfo.path = info.path;
                DataBaseHelper.getInstance().insert(info);
                DataBaseHelper.getInstance().insert(sensorFileInfo);
            }
        }
        // Encryption runs before upload so that the md5 stored and sent matches the bytes actually
        // zipped.
        encryptXjkFile(info, sensorFileInfo);
        upload(info, sensorFileInfo);

    }

    /**
     * Encrypts the file in place when encryption is enabled. A positive return length counts as
     * success: the md5 is recomputed and both rows are deleted and reinserted with it. A
     * non-positive length is logged as an encryption error. Any exception is only logged, and
     * upload still goes ahead with the file as it is.
     */
    private void encryptXjkFile(ECGInfo info, SensorFileInfo sensorFileInfo) {
        //加密文件
        try {
            if (XJKApplication.enableEncypt) {
                String filepath = info.path;
                Long stime = System.currentTimeMillis();
                int len = DataEncrypt.encrypt(2, filepath.getBytes(), filepath.length(), "", 1);
                if (XJKApplication.debug) {
                    XJKLog.i(TAG, "加密文件大小：" + len + " 时间:" + (System.currentTimeMillis() - stime));
                    XJKLog.i(TAG, "返回参数len:" + len);
                }
                //对文件进行加密成功
                if (len > 0) {
                    DataBaseHelper.getInstance().delete(info);
                    DataBaseHelper.getInstance().delete(sensorFileInfo);
                    String md5 = SecurityUtils.md5(new File(filepath));
                    sensorFileInfo.md5 = md5;
                    info.md5 = md5;
                    DataBaseHelper.getInstance().insert(info);
                    DataBaseHelper.getInstance().insert(sensorFileInfo);
                } else {
                    XJKLog.logEncryptError(TAG, len);
                }
            }
        } catch (Exception e) {
            XJKLog.i(TAG, "文件加密出现异常：" + e.getLocalizedMessage() + " " + JsonUtils.toJson(info));
        }
    }

    /**
     * Reads the recording's V3 header and samples, converts up to a screen's worth of samples into
     * voltages, and draws them. It then zips the recording with the image, uploads the zip and
     * stores the server's id, md5 and urls. Failures before the network step are reported here
     * directly; the network result is reported in the subscriber.
     */
    private void upload(ECGInfo info, SensorFileInfo sensorFileInfo) {
        try {
            XJKLog.i(TAG, "SensorFileInfo：-----------------------:" + sensorFileInfo.toString());
        } catch (Exception e) {

        }

        // filterPath is used only when it is not empty.
        File fileForUpload = new File(StringUtils.isEmpty(info.filterPath) ? info.path : info.filterPath);
        // Defaults apply if the header cannot be read; 512 stands as the sample rate until the
        // header supplies one.
        byte byServerEncrypt = 0;
        int timeOfPic = 512;
        byte byPhoneEncrypt = 0;
        ECGFileHeadV3 ecgFileHeadV3 = null;
        // 显示波形

        dataSource.clear();
        float voltage = 0.0f;
        FileInputStream fileInputStream = null;
        try {
            ECGFileHeadV3 ecgFileHead = null;
            fileInputStream = new FileInputStream(fileForUpload);
            //将文件头的长度转换为数字
            byte[] headBytes = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            // May read fewer bytes than the buffer holds; bytesRead is used below to copy only the
            // sample bytes this first read picked up.
            int bytesRead = fileInputStream.read(headBytes);
            //解析协议文件的所有内容到ECGFileHead
            byte[] headWrap = FileHead.parseHead(headBytes);
            ecgFileHeadV3 = new ECGFileHeadV3();
            ecgFileHeadV3.parse(headWrap);
            ecgFileHead = ecgFileHeadV3;

            byPhoneEncrypt = ecgFileHeadV3.byPhoneEncrypt;
            byServerEncrypt = ecgFileHead.byServerEncrypt;
            // The header's sample rate, truncated to int; a zero falls back to the configured
            // rate.
            timeOfPic = (int) ecgFileHeadV3.fEcgSample;
            if (timeOfPic == 0) {
                timeOfPic = (int) Config.getSampleRatio();
            }
            // The header stores gain in thousandths, so a byGain of 500 gives 0.5.
            float gain = ecgFileHead.byGain / 1000f;

            // The length of the re-serialized header is taken as the header length of the file.
            byte[] headWrapData = ecgFileHead.wrap();
            if (headWrapData == null) {
                XJKLog.e(TAG, "文件内容不正确 headWrap == null");
                fileInputStream.close();
                mOnUploadListener.onFinished(info, false);
                EventBus.getDefault().post(new EcgUpdateOver(info, false));
                return;
            }
            int headLen = headWrapData.length;
            //数据长度=文件大小-文件头长度
            int conLen = (int) fileForUpload.length() - headLen;
            // A file shorter than its header reports a failure and returns.
            if (conLen < 0) {
                XJKLog.e(TAG, "文件内容不正确：" + fileForUpload.length() + " headLen:" + headLen);
                fileInputStream.close();
                mOnUploadListener.onFinished(info, false);
                EventBus.getDefault().post(new EcgUpdateOver(info, false));
                return;
            }
            byte[] allDatas = null;
            // Decryption is used only when encryption is enabled, the header's mode is 1 or 2, and
            // the phone or server encryption flag is set; otherwise the raw bytes are read.
            boolean isEcg = XJKApplication.enableEncypt && (ecgFileHead.byEncryptMode == 1
                    || ecgFileHead.byEncryptMode == 2) && (byPhoneEncrypt != 0 || byServerEncrypt != 0);
            if (isEcg) {
                allDatas = DataEncrypt.decryptOneBlockFile(ecgFileHead, fileForUpload, null);
            } else {
                ByteBuffer allocate = ByteBuffer.allocate(conLen);
                int size;
                // Sample bytes already read with the header are copied first. For example, a first
                // read of 1,024 bytes with a 512-byte header puts 512 bytes in; later reads reuse
                // headBytes as the buffer.
                int readTotal = bytesRead - headLen;
                allocate.put(headBytes, headLen, readTotal);
                while (-1 != (size = fileInputStream.read(headBytes))) {
                    readTotal += size;
                    // More bytes than the size-based count means the header length and the file
                    // disagree, so reading stops and a failure event is posted.
                    if (readTotal > conLen) {
                        XJKLog.i(TAG, "ecg文件读取的数据大于计算出来的数据：readTotal:" + readTotal + "   conLen:" + conLen);
                        allocate.clear();
                        fileInputStream.close();
                        EventBus.getDefault().post(new EcgUpdateOver(info, false));
                        return;
                    }
                    allocate.put(headBytes, 0, size);
                }
                allocate.flip();
                // The backing array is returned whole, so its length is conLen whatever was put
                // into it.
                allDatas = allocate.array();
            }

            //每个数据点占2字节
            int channel = 2;
            // Two bytes per sample, so an odd trailing byte is ignored.
            float[] data = new float[allDatas.length / channel];
            // Caps how many samples are decoded: the screen's maximum seconds times the sample
            // rate.
            int sampleRatio = DrawBitmapWorker.MAX_SCREEN_SHOW_SECOND * timeOfPic;

            for (int i = 0; i < Math.min(data.length, sampleRatio); i++) {
                // Big-endian signed 16-bit value: bytes 0xFF, 0x38 give 0xFF38, which as a short
                // is -200.
                short iECGShow = (short) ((allDatas[i * 2] & 0xff) << 8 | (allDatas[i * 2 + 1] & 0xff));//然后将低位保存在short的低8位中
                data[i] = iECGShow;
            }

            if (data.length > 0) {
                for (int i = 0; i < Math.min(data.length, sampleRatio); i++) {
                    // The voltage formula is chosen by the header's data type code; unlisted codes
                    // use the generic conversion.
                    if (ecgFileHead.byDataType == 34) {
                        voltage = Utils.toEcgVoltageWith1mvAdTxj(data[i]);
                    } else if (ecgFileHead.byDataType == 24 || ecgFileHead.byDataType == 26) {
                        voltage = Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg((int) data[i]), gain);
                    } else if (ecgFileHead.byDataType == 44 || ecgFileHead.byDataType == 46) {
                        voltage = Utils.toEcgVoltageWithFileTypeExJka(Utils.getShowEcg((int) data[i]), gain);
                    } else {
                        voltage = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg((int) data[i]), gain);
                    }
                    dataSource.add(voltage);
                }
            }
            fileInputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            XJKLog.i(TAG, "上传失败，文件不存在" + fileForUpload.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            XJKLog.i(TAG, "上传失败：" + fileForUpload.getPath() + " " + e.getLocalizedMessage());
        } finally {
            FileUtils.closeStream(fileInputStream);
        }
        if (ecgFileHeadV3 != null) {

            // Base name without directory or extension: /sdcard/ecg/rec_01.jkwall gives rec_01. If
            // anything throws, the name stays empty.
            String fileName = "";
            try {
                fileName = info.path.substring(0, info.path.lastIndexOf("."));
                int i = fileName.lastIndexOf(File.separator);
                fileName = fileName.substring(i + 1);
            } catch (Exception e) {
                XJKLog.i(TAG, "upload:" + e.getLocalizedMessage());
            }
            //跳过第一秒的数据
            int item = timeOfPic * 1;
            {
                ArrayList<Float> dataList = null;
                if (dataSource.size() - item > 0) {
                    dataList = new ArrayList(dataSource.subList(item, dataSource.size()));
                } else {
                    dataList = dataSource;
                }
                // drawWave sets waveFile; a null waveFile afterwards means no image was saved, and
                // the upload is abandoned as a failure.
                drawWave(dataList, ecgFileHeadV3.startTime, fileName, timeOfPic);
                EventBus.getDefault().post(new CanRefreshLocalList());
                if (waveFile == null) {
                    mOnUploadListener.onFinished(info, false);
                    EventBus.getDefault().post(new EcgUpdateOver(info, false));
                    return;
                }

                XJKLog.i("ecglist", "ECGUploadWorker：" + fileName);
                ECGFileHeadV3 finalEcgFileHead1 = ecgFileHeadV3;
                // No scheduler is given, so this chain and its blocking upload run on the queue
                // thread, and the next record waits until it completes.
                Observable.just(sensorFileInfo).flatMap(new Function<SensorFileInfo, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(SensorFileInfo sensorFileInfo) throws Exception {
                        try {
                            File ecgFile = new File(sensorFileInfo.path);
                            UploadFileBean entity = new UploadFileBean();
                            String[] ecgList = new String[]{sensorFileInfo.path, waveFile.getPath()};
                            if (XJKApplication.enableEncypt) {
                                // When enabled, the image is encrypted in place before it is
                                // zipped.
                                DataEncrypt.encryptXJKPIC(waveFile.getPath());
                            }
                            // The zip has a fixed name inside the directory for the recording's
                            // start time, so each upload there replaces the previous zip.
                            ZipUtils.zip(ecgList, FileUtils.getSensorPath(finalEcgFileHead1.startTime), "ecgzip" + ".zip");
                            File ziped = new File(FileUtils.getSensorPath(finalEcgFileHead1.startTime) + File.separator + "ecgzip" + ".zip");
                            //不是自主检测
                            entity.isOwn = 0;
                            entity.type = "all";
                            entity.isCompress = String.valueOf(1);
                            entity.dataRemark = "";
                            entity.deviceTypeVer = LocalModel.getFileDeviceType(ecgFile.getName());
                            entity.name = ziped.getName();
                            entity.md5 = SecurityUtils.md5(ziped);
                            entity.filepath = ziped.getPath();
                            // The device number is sent only in manufacturer or production mode.
                            if (Config.isManufacturer() || DebugController.beProducMode) {
                                entity.deviceNumber =  FileInfo.getDeviceNumberFromFile(sensorFileInfo.path);
                            }
                            //数据上传接口
                            Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(entity);
                            // The result is true only when the HTTP call and the server result
                            // both succeed; that holds even if no returned entry names this file.
                            // Any other outcome, including an IOException, gives false.
                            if (response.isSuccessful()) {
                                Result result = response.body();
                                if (result != null && result.isSuccess()) {
                                    XJKLog.i("历史数据：", "上传结果:" + result.result);
                                    List<Object> datas = (List<Object>) result.result;
                                    //上传完成后更新历史设备数据库
                                    LocalModel.updateDeviceFileUploadStatus(datas);
                                    if (datas != null) {
                                        for (Object map : datas) {
                                            // Gson deserializes each returned entry as a
                                            // LinkedTreeMap; only the entry whose fileName equals
                                            // the recording's name updates the rows.
                                            if (map instanceof LinkedTreeMap) {
                                                String nameResult = (String) ((LinkedTreeMap) map).get("fileName");
                                                if (ecgFile.getName().equals(nameResult)) {
                                                    {
                                                        info.id = (String) ((LinkedTreeMap) map).get("id");
                                                        info.md5 = (String) ((LinkedTreeMap) map).get("md5");
                                                        //更新上传的地址
                                                        info.url = (String) ((LinkedTreeMap) map).get("url");
                                                        //缩略图
                                                        info.imgUrl = (String) ((LinkedTreeMap) map).get("smallUrl");
                                                        DataBaseHelper.getInstance().update(info);
                                                        XJKLog.i("历史数据：", "文件上传成功更新数据库 end:" + info.toString());
                                                        // After the server has accepted the recording, the
                                                        // local zip and recording are deleted and both rows
                                                        // are marked uploaded with the server md5.
                                                        ziped.delete();
                                                        ecgFile.delete();
                                                        sensorFileInfo.ECGMd5 = info.md5;
                                                        sensorFileInfo.isUpload = true;
                                                        DataBaseHelper.getInstance().update(sensorFileInfo);
                                                        info.isUpload = true;
                                                        DataBaseHelper.getInstance().insert(info);
                                                    }

                                                }
                                            }

                                        }
                                    }
                                    return Observable.just(true);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            XJKLog.e("历史数据：", "上传文件异常：" + e.getLocalizedMessage());
                        }
                        return Observable.just(false);
                    }
                }).subscribe(new SampleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        // Without a server id, the id of a stored ECGInfo row with the same path is
                        // used, if that row has one.
                        if (StringUtils.isEmpty(info.id)) {
                            // Loads every ECGInfo row and takes the id of the first row with the
                            // same path that has a non-empty id.
                            QueryBuilder q2 = new QueryBuilder(ECGInfo.class);
                            List<ECGInfo> infos = DataBaseHelper.getInstance().query(q2);
                            for (ECGInfo stored : infos) {
                                if (info.path != null && info.path.equals(stored.path) && !StringUtils.isEmpty(stored.id)) {
                                    info.id = stored.id;
                                    break;
                                }
                            }
                        }
                        mOnUploadListener.onFinished(info, result);
                        EventBus.getDefault().post(new EcgUpdateOver(info, result));

                        //上传处理后的数据
                        if (waveFile.exists()) {
                            String path = waveFile.getAbsolutePath();
                            if (!path.contains("xjkpic")) {
                                String newpath = new File(waveFile.getParentFile(), waveFile.getName().replace("webp", "xjkpic")).getPath();
                                waveFile.renameTo(new File(newpath));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error anywhere in the chain counts as a failed upload.
                        mOnUploadListener.onFinished(info, false);
                        EventBus.getDefault().post(new EcgUpdateOver(info, false));
                    }
                });

            }
        } else {
            // The header was never parsed, so there is nothing to draw or send.
            mOnUploadListener.onFinished(info, false);
            EventBus.getDefault().post(new EcgUpdateOver(info, false));
        }
    }

    /**
     * The image from the most recent drawWave call; the upload chain zips it and renames it. It is
     * reset to null at the start of each drawing.
     */
    File waveFile;
    /**
     * Draws the voltages as a black polyline over the ecglist.png asset, on a bitmap the same
     * size, and saves it through ScreenUtil. On success waveFile holds the saved file; it stays
     * null when there are fewer than two samples or saving throws.
     */
    private void drawWave(ArrayList<Float> dataSource, long time, String fileName, int showTime) {
        waveFile = null;
        Bitmap bgBitmap = null;
        try {
            bgBitmap = BitmapFactory.decodeStream(XJKApplication.getInstance().getAssets().open("ecglist.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        int bitmapWidth = bgBitmap.getWidth();
        int bitmapHeight = bgBitmap.getHeight();
        //获取合成的bitmap对象
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
        //获取width height 背景大小
        rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        //Bitmap根据背景重新创建 大小相同
        Canvas canvas = new Canvas(result);
        // The static offsets are reset on every drawing.
        xChange = 0;
        xChanged = 0;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);//实现空心
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        Path path = new Path();
        canvas.drawBitmap(bgBitmap, rect, srcRect, paint);
        // With fewer than two samples, no image is saved and waveFile stays null.
        if (dataSource.size() < 2) {
            return;
        }
        float ecgUnit = DensityUtils.getEcgUnit(XJKApplication.getInstance());
        //1mV 对应 10mm
        float amplitude = 10 * ecgUnit / 1;
        // The baseline is the vertical middle of the asset. A voltage is added to it, and canvas y
        // grows downward, so positive values plot below the midline.
        int height = bitmapHeight / 2;
        //下面是画线程序
        int startHeight = height;

        // Drawing starts at index 1; the sample at index 0 is never plotted.
        float firstValue = dataSource.get(1);
        float motionRatio = firstValue * amplitude;
        float startV = startHeight + motionRatio;
        XJKLog.e("波形异常", "当前采样率9：" + showTime);
        // 25 mm per second of data: at 250 Hz each sample advances 0.1 mm, so 250 samples span 25
        // mm before ecgUnit scaling.
        float xStep = 25.0F / showTime;
        //起点坐标
        path.moveTo(xStep * ecgUnit, startV);
        for (int i = 2; i < dataSource.size(); i++) {
            float v = dataSource.get(i);
            float value = startHeight + (v * amplitude);
            float tempx = xStep * i * ecgUnit;
            path.lineTo(tempx, value);
            // The loop stops after the first point past the right edge, so the path ends just
            // outside the bitmap.
            if (tempx > bitmapWidth) {
                break;
            }
        }
        canvas.drawPath(path, paint);

        canvas.save();
        canvas.restore();
        // Only the background is recycled; the composed bitmap is handed to the save call.
        bgBitmap.recycle();
        try {
            waveFile = ScreenUtil.saveMyBitmap(result, time, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将文件偏移4处的2字节版本号由2改为4、由3改为6，并更新md5
     */
    private void changeFileVersion(ECGInfo info, SensorFileInfo fileInfo) {
        // Reads the two version bytes as a big-endian value. For example, bytes 00 03 read as 3
        // are rewritten as 00 06. Any version other than 2 or 3 leaves the file untouched, and the
        // 8-byte signature check only chooses which message is logged. After a rewrite, the file
        // row is deleted and reinserted with the new md5, and the ECGInfo row is inserted with it.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileInfo.path, "rw");
            raf.seek(4);
            byte[] versions = new byte[2];
            raf.read(versions);
            int version = ((versions[0] & 0xff) << 8 | (versions[1] & 0xff));
            int newVersion = 6;
            if (version != 2 && version != 3) {//不是2也不是3
                byte[] headBytes = new byte[8];
                raf.seek(0);
                raf.read(headBytes);
                if (headBytes[0] == 3 && headBytes[1] == 'X' && headBytes[2] == 'J' && headBytes[3] == 'K' && headBytes[4] == 'D' && headBytes[5] == 'A' && headBytes[6] == 'T' && headBytes[7] == 'A') {
                    Log.i(TAG, "第二版文件头不用处理");
                } else {
                    Log.i(TAG, "文件版本已经添加客户端信息，不用处理");
                }
                return;
            }
            if (version == 2) {
                newVersion = 4;
            }
            versions[0] = (byte) (newVersion >> 8);
            versions[1] = (byte) (newVersion);
            raf.seek(4);
            raf.write(versions);
            File newFile = new File(fileInfo.path);
            DataBaseHelper.getInstance().delete(fileInfo);
            String md5 = SecurityUtils.md5(newFile);
            fileInfo.md5 = md5;
            info.md5 = md5;
            DataBaseHelper.getInstance().insert(fileInfo);
            DataBaseHelper.getInstance().insert(info);
            Log.i(TAG, "文件版本设置成功，设置版本号：" + newVersion);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates the queue under a lock if it is null. put on this unbounded queue does not wait for
     * space; an interrupt means the record is not queued.
     */
    public void put(ECGInfo info) {
        try {
            synchronized (this) {
                if (mUploadQueue == null) {
                    mUploadQueue = new LinkedBlockingQueue<>();
                }
            }
            mUploadQueue.put(info);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop ends only after its current take() returns, so a thread that is waiting stays
     * blocked until another record arrives.
     */
    public void stop() {
        mIsRun = false;
    }


    /**
     * Called on the queue thread with the record and whether its upload succeeded.
     */
    public interface OnUploadListener {
        void onFinished(ECGInfo info, boolean success);
    }
}
