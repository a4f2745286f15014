/*
 * Renders ECG strip images in the background and reports each result to a listener. putEx queues a
 * request on threadPool, and process reads the file header and base name, then runs drawAf
 * followed by drawPvc. Each of those returns an existing .xjkpic image if one is found; otherwise
 * it decodes the filtered ECG file into voltages in dataSource, copies a window that starts
 * shortly before the first AF or PVC event, and passes it to drawAfWave to paint and save. The
 * list fields and window sizes are shared by all requests, so each request must finish before the
 * next begins.
 */
package com.garvefen.hp.sensor.worker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.mivatec.lororutil.asynctask.RemoveableThreadPool;
import com.mivatec.lororutil.asynctask.ThreadPool;
import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.worker.PreloadWorker;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.decode.DecoderFactory;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.txj3.decode.Txj3ConvertAble;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ScreenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 绘图
 * <p>
 */

public class DrawBitmapWorker {

    private static final String TAG = DrawBitmapWorker.class.getSimpleName();
    /**
     * Receives every result, from whichever thread runs process; putEx hands process to
     * threadPool, so callbacks do not come from the caller of putEx.
     */
    private final OnDrawBitmapListener onDrawBitmapListener;
    /**
     * Built with the argument 1. Requests from putEx share the list, sample and start fields
     * below, so two of them must not run at the same time.
     */
    private final RemoveableThreadPool threadPool = new ThreadPool(1);

    /**
     * initData runs here, so the lists exist before any putEx call can reach the draw methods.
     */
    public DrawBitmapWorker(OnDrawBitmapListener onDrawBitmapListener) {
        this.onDrawBitmapListener = onDrawBitmapListener;
        initData();
    }

    /**
     * onFail receives para.preloadInfo. onFinished gets the image path, a flag that is true both
     * for an image already on disk and for one just saved, info.id, and the request.
     */
    public interface OnDrawBitmapListener {
        void onFail(PreloadWorker.PreloadInfo preloadInfo);
        void onFinished(String path, boolean isDraw, String useId, DrwaBitmapImgPara para);
    }

    /**
     * Holds every converted voltage of the file being processed. It is cleared at the start and
     * end of each draw method, and the window lists below copy a slice of it.
     */
    private ArrayList<Float> dataSource;
    private ArrayList<Float> dataAfSource;
    private ArrayList<Float> dataPvcSource;
    /**
     * Assigned only in initData while dataSource is still empty, so it stays 0.
     */
    private int dataNum;
    /**
     * Both rectangles are rebuilt as 1000x300 on every draw. drawAfWave uses rect's width for its
     * right-hand cut-off and srcRect's height for the baseline.
     */
    private Rect rect;
    private Rect srcRect;
    private File waveAfFile;

    /**
     * Recomputed per file as MAX_SCREEN_SHOW_SECOND * mSample; at 512 samples per second that is 8
     * * 512 = 4096, the same as this starting value.
     */
    public int drawLength = 4096;

    /**
     * Sample rate from the header's fEcgSample, truncated to int; it sizes all three window
     * values.
     */
    private int mSample;
    /**
     * Index into dataSource where the drawn window begins, clamped to be at least 0.
     */
    private int mStartPoint = 0;
    private List<AFResult> mAfList;

    /**
     * Seconds of signal that one strip covers; it is public and static, so a change affects every
     * instance.
     */
    public static int MAX_SCREEN_SHOW_SECOND = 8;
    /**
     * The defaults assume 512 samples per second, but each decode overwrites them with 1 * mSample
     * and 3 * mSample, so the 4 * 512 default margin is replaced by a three-second margin. Being
     * static, every instance shares them.
     */
    private static int EXCURSION_LEN = 1 * 512;
    private static int START_AF_MARGIN = 4 * 512;


    private void initData() {
        dataSource = new ArrayList<>();
        dataAfSource = new ArrayList<>();
        dataPvcSource = new ArrayList<>();
        dataNum = dataSource.size();
    }

    /**
     * One draw request. process reads para.preloadInfo.ecgInfo before its try block, so
     * preloadInfo must be set before putEx, or process throws instead of reporting onFail.
     */
    public static class DrwaBitmapImgPara{
        public ECGInfo info;
        public int type = 0;
        public int position;
        public PreloadWorker.PreloadInfo preloadInfo;
        /**
         * position stays 0 and preloadInfo null until the caller assigns them.
         */
        public DrwaBitmapImgPara(ECGInfo info, int type){
            this.info = info;
            this.type = type;
        }

        @Override
        public String toString() {
            return "DrwaBitmapImgPara{" +
                    "info=" + info +
                    ", type=" + type +
                    ", position=" + position +
                    ", preloadInfo=" + preloadInfo +
                    '}';
        }
    }

    /**
     * Looks for name + "pvc.xjkpic" in the sensor folder for the header's start time; if it
     * exists, it is reported as drawn and nothing is decoded.
     */
    private void drawPvc(DrwaBitmapImgPara para,ECGInfo info, ECGFileHeadV3 ecgFileHeadV3,String name) throws Exception {
        File file = new File(FileUtils.getSensorPath(ecgFileHeadV3.startTime)+File.separator+name+"pvc.xjkpic");
        if (file.exists()) {
            XJKLog.i(TAG, "drawPVC:图片已存在" + file.getAbsolutePath());
            onDrawBitmapListener.onFinished(file.getAbsolutePath(),true, info.id, para);
            return;
        }
        drawBitmapPvc(para);
    }


    /**
     * Builds the PVC strip from info.beatsDisData and info.filterPath, using the same decoding,
     * conversion and windowing steps as drawBitmapEx.
     */
    private void drawBitmapPvc(DrwaBitmapImgPara para) throws IOException {
        final ECGInfo info = para.info;
        // Quotes are stripped from the JSON form of beatsDisData before it is parsed into
        // BeatDisease entries.
        String json = JsonUtils.toJson(info.beatsDisData).replaceAll("\"", "");
        List<BeatDisease> afList = JsonUtils.getPvcList(json);
        boolean hasAf = true;
        if (afList == null || afList.size() == 0) {
            hasAf = false;
        }
        Log.i(TAG,"drawBitmapPVC:"+hasAf+"=>"+para);
        // With no PVC entries this returns without any listener call, so such a request gets only
        // the AF result.
        if(!hasAf)return;
        String filterPath = info.filterPath;

        File file = new File(filterPath);
        dataSource.clear();
        dataPvcSource.clear();
        if (file.exists()) {
            // ratio comes from Config rather than the file header; drawAfWave uses it only for the
            // horizontal scale.
            int ratio = (int) Config.getSampleRatio();
            float[] ecg = null;
            ECGFileHeadV3 ecgFileHeadV3;
            byte[] outputBuffer;
            try {
                //初始化获取采样率
                ecgFileHeadV3 = ECGFileHeadV3.fromFile(filterPath);
                mSample = (int) ecgFileHeadV3.fEcgSample;
                int headBufLen = ecgFileHeadV3.wrap().length;


                // The window values follow the file's rate; for example, at 250 samples per second
                // they give EXCURSION_LEN 250, START_AF_MARGIN 750 and drawLength 2000.
                EXCURSION_LEN = 1 * mSample;
                START_AF_MARGIN = 3 * mSample;
                drawLength = MAX_SCREEN_SHOW_SECOND * mSample;
                int max_draw_init = MAX_SCREEN_SHOW_SECOND * mSample;
                // The decoder is chosen from the header's byDataType here, whereas drawBitmapEx
                // chooses it by file name.
                Decoder decoder = DecoderFactory.byDataType(ecgFileHeadV3.byDataType);
                byte[] inputBuffer = decoder.decode(filterPath);
                // The Txj3 output is interleaved one byte per channel, and one byte is kept from
                // each group of byChannels bytes. With byChannels = 2, input bytes in0..in7 become
                // [in1, in3, in5, in7]; with one channel every byte is copied.
                if(decoder instanceof Txj3ECGDecoder){
                    if(ecgFileHeadV3.byChannels>1){
                        //多通道数据，需要转换
                        outputBuffer = new byte[inputBuffer.length/ecgFileHeadV3.byChannels];
                        for (int i = 0; i < outputBuffer.length; i++) {
                            outputBuffer[i] = inputBuffer[ecgFileHeadV3.byChannels*i+1];
                        }
                    }else {
                        outputBuffer = new byte[inputBuffer.length/ecgFileHeadV3.byChannels];
                        for (int i = 0; i < outputBuffer.length; i++) {
                            outputBuffer[i] = inputBuffer[ecgFileHeadV3.byChannels*i];
                        }
                    }
                }else {
                    outputBuffer = inputBuffer;
                }
                XJKLog.i(TAG,"PVC drawBitmapPVC ECG RAW:"+info.startTime);
                // Each pair of bytes forms a big-endian signed 16-bit sample; for example, 0xFF
                // then 0x38 gives the short -200.
                ecg = new float[outputBuffer.length/2];
                for (int i = 0; i < ecg.length; i++) {
                    ecg[i] = (short)((outputBuffer[i * 2] & 0xff) << 8 | (outputBuffer[i * 2 + 1] & 0xff));
                    if(hasAf == false && i>max_draw_init){
                        break;
                    }
                }

                if (ecg.length > 0) {
                    for (int i = 0; i < ecg.length; i++) {
                        // gain is byGain / 1000, so a byGain of 500 gives 0.5. Data type 34
                        // ignores the gain; 24/26, 44/46 and every other type each use their own
                        // Utils conversion.
                        float gain = ecgFileHeadV3.byGain/1000f;
                        float data;
                        if(ecgFileHeadV3.byDataType == 34){
                            data = Utils.toEcgVoltageWith1mvAdTxj(ecg[i]);
                        }else if(ecgFileHeadV3.byDataType == 24||
                                ecgFileHeadV3.byDataType == 26){
                            data = Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg((int) ecg[i]),gain);
                        }else if(ecgFileHeadV3.byDataType == 44||
                                ecgFileHeadV3.byDataType == 46){
                            data = Utils.toEcgVoltageWithFileTypeExJka(Utils.getShowEcg((int) ecg[i]),gain);
                        }else {
                            data = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg((int) ecg[i]),gain);

                        }
                        dataSource.add(data);
                        if(hasAf == false && dataSource.size() >= max_draw_init){
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any decoding failure deletes the filtered file and rethrows, so process reports
                // onFail for this request.
                e.printStackTrace();
                XJKLog.e(TAG, "PVC 解析文件出错：" + e.getLocalizedMessage());
                // 抛出异常之前，删除此文件
                boolean success = new File(filterPath).delete();
                if(!success){
                    XJKLog.e(TAG, "PVC 删除文件失败");
                }
                throw e;
            }

            XJKLog.e(TAG, "PVC 当前采样率6：" + mSample);
            if(!hasAf){
                mStartPoint = 0;
                String name = "" ;
                String pvcPath = info.path == null ? info.filterPath : info.path;
                try {
                    // "/x/y/rec.dat" becomes "recpvc". If the path has no "." the name stays
                    // empty.
                    name = pvcPath.substring(0,pvcPath.lastIndexOf("."));
                    name = name.substring(name.lastIndexOf(File.separator)+1)+"pvc";
                } catch (Exception e) {
                    XJKLog.i(TAG,"PVC drawBitmap:"+e.getLocalizedMessage());
                }
                XJKLog.i(TAG,"PVC ECG:"+info.startTime);
                // 去除开头一段偏移数据
                ArrayList<Float> data = dataSource.size()-EXCURSION_LEN>0?new ArrayList<>(dataSource.subList(EXCURSION_LEN,dataSource.size())):dataSource;
                drawAfWave(data, ecgFileHeadV3.startTime, info.id,name,ratio,para);
            }else {
                // The window opens START_AF_MARGIN samples before the point getExcursionPoint
                // derives from the first entry's begin. For example, at 512 samples per second, a
                // result of 5000 gives a start of 5000 - 1536 = 3464.
                mStartPoint = ECGActivity.getExcursionPoint(afList.get(0).begin, EXCURSION_LEN) - START_AF_MARGIN;
                if (mStartPoint < 0) {
                    mStartPoint = 0;
                }
                if (dataSource.size() > mStartPoint) {
                    // The length is cut at the end of the data; for example, with 6000 samples, a
                    // start of 3464 and drawLength 4096, 3464 + 4096 ≥ 6000, so 2536 samples are
                    // copied.
                    int len = (mStartPoint + drawLength) >= dataSource.size() ?
                            (dataSource.size() - mStartPoint) : drawLength;
                    for (int i = 0; i < len; i++) {
                        dataPvcSource.add(dataSource.get(mStartPoint + i));
                    }
                }

                String name = "" ;
                String pvcPath = info.path == null ? info.filterPath : info.path;
                try {
                    name = pvcPath.substring(0,pvcPath.lastIndexOf("."));
                    name = name.substring(name.lastIndexOf(File.separator)+1)+"pvc";
                } catch (Exception e) {
                    XJKLog.i(TAG,"PVC drawBitmap:"+e.getLocalizedMessage());
                }

                drawAfWave(dataPvcSource, ecgFileHeadV3.startTime, info.id,name,ratio,para);
            }
        }

        // Clearing here frees the decoded file before the next request reuses these lists.
        dataSource.clear();
        dataPvcSource.clear();
    }

    /**
     * Same cache check as drawPvc, but for name + ".xjkpic", the AF image.
     */
    private void drawAf(DrwaBitmapImgPara para,ECGInfo info, ECGFileHeadV3 ecgFileHeadV3,String name) throws Exception {
        File file = new File(FileUtils.getSensorPath(ecgFileHeadV3.startTime)+File.separator+name+".xjkpic");
        if (file.exists()) {
            XJKLog.i(TAG, "drawAF:图片已存在" + file.getAbsolutePath());
            onDrawBitmapListener.onFinished(file.getAbsolutePath(),true, info.id, para);
            return;
        }
        drawBitmapEx(para);
    }

    /**
     * Unlike the PVC path, this draws even without AF entries: it shows the first
     * MAX_SCREEN_SHOW_SECOND seconds with the first second removed.
     */
    private void drawBitmapEx(DrwaBitmapImgPara para) throws Exception {
        Log.i(TAG,"drawBitmapEx:"+para);
        final ECGInfo info = para.info;
        String json = JsonUtils.toJson(info.disease).replaceAll("\"", "");
        mAfList = JsonUtils.getAfList(json);
        boolean hasAf = true;
        if (mAfList == null || mAfList.size() == 0) {
            hasAf = false;
        }

        String filterPath = info.filterPath;
        File file = new File(filterPath);
        dataSource.clear();
        dataAfSource.clear();
        if (file.exists()) {
            int ratio = (int) Config.getSampleRatio();
            FileInputStream is = null;
            float[] ecg = null;
            // The header is read outside the try, so a header failure propagates to process
            // without deleting the file.
            ECGFileHeadV3 ecgFileHeadV3 = ECGFileHeadV3.fromFile(filterPath);
            try {
                //初始化获取采样率
                is = new FileInputStream(file);
                mSample = (int) ecgFileHeadV3.fEcgSample;
                EXCURSION_LEN = 1 * mSample;
                START_AF_MARGIN = 3 * mSample;
                drawLength = MAX_SCREEN_SHOW_SECOND * mSample;
                int max_draw_init = MAX_SCREEN_SHOW_SECOND * mSample;
                Decoder decoder = DecoderFactory.byFileName(filterPath);
                byte[] buffer = decoder.decode(filterPath);

                XJKLog.i(TAG,"drawBitmapEx ECG RAW:"+info.startTime+",multi:"+(decoder instanceof Txj3ECGDecoder)+",buf:"+(buffer==null?"null":buffer.length));
                if(buffer!=null && buffer.length > 0){
                    if(decoder instanceof Txj3ECGDecoder){
                        // convertMulti splits the buffer into per-channel int arrays; the second
                        // channel is used when present, otherwise the first.
                        int[][] bufs =  ((Txj3ConvertAble)decoder).convertMulti(buffer,2);
                        ecg = new float[bufs.length>1?bufs[1].length:bufs[0].length];
                        int[] tmp;
                        if(bufs.length > 1){
                            tmp = bufs[1];
                        }else {
                            tmp = bufs[0];
                        }
                        for (int i = 0; i < tmp.length; i++) {
                            ecg[i] = tmp[i];
                            // With no AF, conversion stops after sample max_draw_init. The array
                            // keeps its full length with zero tails, but the voltage loop below
                            // stops once max_draw_init values are added, so those zeros are never
                            // drawn.
                            if (hasAf==false && i > max_draw_init) {
                                break;
                            }
                        }
                    }else {
                        ecg = new float[buffer.length / 2];
                        for (int i = 0; i < ecg.length; i++) {
                            ecg[i] = (short) ((buffer[i * 2] & 0xff) << 8 | (buffer[i * 2 + 1] & 0xff));
                            if (hasAf==false && i > max_draw_init) {
                                break;
                            }
                        }
                    }

                    XJKLog.i(TAG,"dataLength:"+ecg.length);
                    for (int i = 0; i < ecg.length; i++) {
                        float data;
                        float gain = ecgFileHeadV3.byGain/1000f;
                        if(ecgFileHeadV3.byDataType == 34){
                            data = Utils.toEcgVoltageWith1mvAdTxj(ecg[i]);
                        }else if(ecgFileHeadV3.byDataType == 24||
                                ecgFileHeadV3.byDataType == 26){
                            data = Utils.toEcgVoltageWithFileTypeExJkc(Utils.getShowEcg((int) ecg[i]),gain);
                        }else if(ecgFileHeadV3.byDataType == 44||
                                ecgFileHeadV3.byDataType == 46){
                            data = Utils.toEcgVoltageWithFileTypeExJka(Utils.getShowEcg((int) ecg[i]),gain);
                        }else {
                            data = Utils.toEcgVoltageWithFileTypeEx(Utils.getShowEcg((int) ecg[i]),gain);
                        }

                        dataSource.add(data);
                        // At 512 samples per second this stops at 4096 voltages; the no-AF branch
                        // then drops 512 of them and draws 3584.
                        if (hasAf==false && dataSource.size() >= max_draw_init) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                XJKLog.e(TAG, "解析文件出错：" + e.getLocalizedMessage());
                // 抛出异常之前，删除此文件
                boolean success = FileUtils.deleteSingleFile(filterPath);
                if(!success){
                    XJKLog.e(TAG, "删除文件失败");
                }
                throw e;
            }finally {
                if(is!=null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            XJKLog.i(TAG, "drawBitmapEx 当前采样率" + mSample + ",hasAF:"+hasAf+",size:"+dataSource.size());
            if(!hasAf){
                mStartPoint = 0;
                String path = info.path;
                if(path==null) path = info.filterPath;
                String name = path;
                try {
                    // "/a/b/rec.dat" gives "rec". A path without "." throws here, is logged, and
                    // leaves name as the full path.
                    name = name.substring(0,name.lastIndexOf("."));
                    name = name.substring(name.lastIndexOf(File.separator)+1);
                } catch (Exception e) {
                    XJKLog.e(TAG,"drawBitmapEx:",e);
                }
                // 去除开头一段偏移数据
                ArrayList<Float> data = dataSource.size()-EXCURSION_LEN>0?new ArrayList<>(dataSource.subList(EXCURSION_LEN,dataSource.size())):dataSource;
                drawAfWave(data,ecgFileHeadV3.startTime, info.id,name,ratio,para);
            }else {
                // The AF window is anchored on the first AF entry's start field, where the PVC
                // path uses begin.
                mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - START_AF_MARGIN;
                if (mStartPoint < 0) {
                    mStartPoint = 0;
                }
                if (dataSource.size() > mStartPoint) {
                    int len = (mStartPoint + drawLength) >= dataSource.size() ?
                            (dataSource.size() - mStartPoint) : drawLength;
                    for (int i = 0; i < len; i++) {
                        dataAfSource.add(dataSource.get(mStartPoint + i));
                    }
                }

                String path = info.path;
                if(path==null) path = info.filterPath;
                String name = path;
                try {
                    name = name.substring(0,name.lastIndexOf("."));
                    name = name.substring(name.lastIndexOf(File.separator)+1);
                } catch (Exception e) {
                    XJKLog.e(TAG,"drawBitmapEx:",e);
                }
                drawAfWave(dataAfSource,ecgFileHeadV3.startTime, info.id,name,ratio,para);
            }
        }

        dataSource.clear();
        dataAfSource.clear();
    }

    @Deprecated
    private void drawWave(ArrayList<Float> dataSource, long time, String energyId, String name,int ratio,DrwaBitmapImgPara para) {
        Bitmap srcStream = null;
        try {
            AssetManager am = XJKApplication.getInstance().getAssets();
            srcStream = BitmapFactory.decodeStream(am.open("ecglist.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_4444);

        rect = new Rect(0, 0, 1000, 300);
        srcRect = new Rect(0, 0, 1000, 300);
        Canvas canvas = new Canvas(bitmap);

        Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);// 形状_描边
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        Path path = new Path();
        canvas.drawBitmap(srcStream, rect, srcRect, paint);

        float unit = DensityUtils.getEcgUnit(XJKApplication.getInstance())* 10f /1;
        float height = rect.height() / 2;
        // 起点取自成员数据源而非参数
        float amplName = this.dataSource.get(1) * unit;
        float amplName1 = height;
        XJKLog.e(TAG, "当前采样率5：" + ratio);
        float xUnit = (float) 25 / ratio;
        path.moveTo(1 * xUnit * DensityUtils.getEcgUnit(XJKApplication.getInstance()), amplName + amplName1);
        long l = System.currentTimeMillis();
        for (int i = 2; i < dataSource.size(); i++) {
            amplName = dataSource.get(i) * unit + amplName1;
            path.lineTo(i * xUnit * DensityUtils.getEcgUnit(XJKApplication.getInstance()), amplName);
        }
        long l2 = System.currentTimeMillis() - l;
        XJKLog.d("waveAfBitmap==555---", "" + l2);
        canvas.drawPath(path, paint);
        canvas.save();
        canvas.restore();
        srcStream.recycle();
        boolean isDraw = false;
        try {
            XJKLog.i(TAG,"DrawBitmapWorker："+name);
            waveAfFile = ScreenUtil.saveMyBitmap(bitmap, time, name);
            isDraw = true;
            onDrawBitmapListener.onFinished(waveAfFile.getPath(), isDraw, energyId,para);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 在线程池中异步处理
    public void putEx(DrwaBitmapImgPara para){
        // Returns at once; process's boolean result is dropped, so outcomes arrive only through
        // the listener.
        threadPool.excute(()->process(para));
    }

    //只处理位图存在、存不存在的情况
    private boolean process(DrwaBitmapImgPara para){
        if(para==null)return false;
        XJKLog.i(TAG,"开始处理："+para.preloadInfo.ecgInfo.startTime+" "+para.preloadInfo.ecgInfo.endTime);
        try {
            final ECGInfo info = para.info;
            // The header is read from info.path first and from info.filterPath only if that gives
            // null.
            ECGFileHeadV3 ecgFileHeadv3 = ECGFileHeadV3.fromFile(info.path);
            if(ecgFileHeadv3 == null){
                ecgFileHeadv3 = ECGFileHeadV3.fromFile(info.filterPath);
            }
            if(ecgFileHeadv3==null){
                XJKLog.e(TAG,"获取文件头失败："+info.path);
                throw new IOException("获取文件头失败");
            }

            String path = info.path;
            if(path==null) path = info.filterPath;
            String name = path;
            // "/a/b/rec.dat" becomes "rec". Unlike in the draw methods, a path without "." throws
            // here and ends in onFail.
            name = name.substring(0,name.lastIndexOf("."));
            name = name.substring(name.lastIndexOf(File.separator)+1);

            drawAf(para, info, ecgFileHeadv3, name);
            drawPvc(para, info, ecgFileHeadv3, name);

            return true;
        } catch (Exception e) {
            onDrawBitmapListener.onFail(para.preloadInfo);
            XJKLog.e(TAG,"draw Bitmap:",e);
        }
        return false;
    }


    @Deprecated
    private void drawBitmap(ECGInfo info){
        String json = JsonUtils.toJson(info.disease).replaceAll("\"", "");
        String filterPath = info.filterPath;
        File file = new File(filterPath);
        dataSource.clear();
        dataAfSource.clear();
        if (file.exists()) {
            int ratio = (int) Config.getSampleRatio();
            FileInputStream is = null;
            byte[] inputBuffer;
            byte[] outputBuffer;
            ECGFileHeadV3 head = null;
            try {
                //初始化获取采样率
                is = new FileInputStream(file);
                inputBuffer = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                int len = is.read(inputBuffer);
                byte[] headBuf = FileHead.parseHead(inputBuffer);
                head = new ECGFileHeadV3();
                head.parse(headBuf);
                mSample = (int) head.fEcgSample;
                int headBufLen = head.wrap().length;

                ByteBuffer byteBuffer = ByteBuffer.allocate((int) file.length()-headBufLen);
                // The part of the first chunk after the header is kept before the loop appends the
                // remaining reads.
                byteBuffer.put(inputBuffer, headBufLen, len-headBufLen);
                while (-1 != (len = is.read(inputBuffer))) {
                    byteBuffer.put(inputBuffer, 0, len);
                }
                ((Buffer) byteBuffer).flip();
                outputBuffer =  byteBuffer.array();

                float[] ecg = new float[outputBuffer.length / 2];
                for (int i = 0; i < ecg.length; i++) {
                    ecg[i] = (short) ((outputBuffer[i * 2] & 0xff) << 8 | (outputBuffer[i * 2 + 1] & 0xff));
                }
                if (ecg.length > 0) {
                    for (int i = 0; i < ecg.length; i++) {
                        // A fixed conversion with no header gain; for example, a sample of 1000
                        // gives 1000 * 3.3 / 65536 / 0.47 ≈ 0.107.
                        float data = ecg[i] * 3.3f / 65536f / 0.47f;
                        dataSource.add(data);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            XJKLog.e(TAG, "当前采样率6：" + mSample);
            EXCURSION_LEN = 1 * mSample;
            START_AF_MARGIN = 3 * mSample;
            drawLength = MAX_SCREEN_SHOW_SECOND * mSample;
            mAfList = JsonUtils.getAfList(json);
            // get(0) expects at least one AF entry in info.disease.
            mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - START_AF_MARGIN;
            if (mStartPoint < 0) {
                mStartPoint = 0;
            }
            if (dataSource.size() > mStartPoint) {
                int len = (mStartPoint + drawLength) >= dataSource.size() ?
                        (dataSource.size() - mStartPoint) : drawLength;
                for (int i = 0; i < len; i++) {
                    dataAfSource.add(dataSource.get(mStartPoint + i));
                }
            }

            String name = "" ;
            try {
                name = info.path.substring(0,info.path.lastIndexOf("."));
                name = name.substring(name.lastIndexOf(File.separator)+1);
            } catch (Exception e) {
                XJKLog.i(TAG,"drawBitmap:"+e.getLocalizedMessage());
            }

            // Built with type 1 and no preloadInfo.
            DrwaBitmapImgPara para = new DrwaBitmapImgPara(info,1);
            drawAfWave(dataAfSource,head.startTime, info.id,name,ratio,para);
        }
    }

    /**
     * Paints the ecglist.png asset onto a 1000x300 ARGB_4444 bitmap, then traces the samples as a
     * black 4-pixel stroke. Each point is at x = i * (25 / ratio) * ecgUnit and y = voltage *
     * ecgUnit * 10 + 150, and the result is saved under name through ScreenUtil.
     */
    private void drawAfWave(ArrayList<Float> dataSource, long time, String energyId, String name,int ratio,DrwaBitmapImgPara para) {
        Bitmap srcStream = null;
        try {
            AssetManager am = XJKApplication.getInstance().getAssets();
            // try-with-resources closes the asset stream once it has been decoded.
            try (InputStream in = am.open("ecglist.png")) {
                srcStream = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_4444);

        rect = new Rect(0, 0, 1000, 300);
        srcRect = new Rect(0, 0, 1000, 300);
        Canvas canvas = new Canvas(bitmap);

        Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);// 形状_描边
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        Path path = new Path();
        canvas.drawBitmap(srcStream, rect, srcRect, paint);

        float unit =DensityUtils.getEcgUnit(XJKApplication.getInstance())* 10f /1;
        // Half of the 300-pixel height, so zero volts lies on the middle line, y = 150.
        float height = srcRect.height() / 2;
        // The path starts at index 1, so the list needs at least two values; shorter lists throw
        // IndexOutOfBounds, which reaches process and becomes onFail.
        float amplName = dataSource.get(1) * unit;
        float amplName1 = height;
        XJKLog.e(TAG, "drawAFWave 当前采样率：" + ratio);
        // For example, a ratio of 250 gives 0.1, so each sample advances 0.1 ecg units to the
        // right.
        float xUnit = (float) 25 / ratio;
        path.moveTo(1 * xUnit * DensityUtils.getEcgUnit(XJKApplication.getInstance()), amplName + amplName1);
        long l = System.currentTimeMillis();
        for (int i = 2; i < dataSource.size(); i++) {
            amplName = dataSource.get(i) * unit + amplName1;
            float x = i * xUnit * DensityUtils.getEcgUnit(XJKApplication.getInstance());
            // Points more than 20 pixels past the 1000-pixel width end the loop, since nothing
            // after them would land on the bitmap.
            if(x>rect.width()+20){
                //超出画图，不绘制超出的wava
                break;
            }
            path.lineTo(x, amplName);
        }
        long l2 = System.currentTimeMillis() - l;
        XJKLog.d(TAG, "drawAFWave totalTime：" + l2);
        canvas.drawPath(path, paint);
        canvas.save();
        canvas.restore();
        srcStream.recycle();
        boolean isDraw = false;
        try {
            XJKLog.i(TAG,"filename："+name);
            waveAfFile = ScreenUtil.saveMyBitmap(bitmap, time, name);
            isDraw = true;
            // onFinished is called only after a successful save. An IOException from saving is
            // reported through onFail.
            onDrawBitmapListener.onFinished(waveAfFile.getPath(), isDraw, energyId,para);
        } catch (IOException e) {
            e.printStackTrace();
            onDrawBitmapListener.onFail(para.preloadInfo);
        }
    }

}
