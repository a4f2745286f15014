/*
 * Renders PPG waveform snapshots as 1000x300 bitmaps on a single background thread. Callers queue
 * items with putEx. The run loop takes them in order, reads each recording's header, then runs an
 * AF pass and a PVC pass. Each pass either reports an already existing cached image or decodes
 * 16-bit samples, cuts out a window of about eight seconds, scales it against a median window's
 * peak range and saves the drawing. Results go to OnDrawBitmapListener from the worker thread. The
 * sample buffers, the start point and the sample rate are fields shared between the steps, so each
 * item is handled in full before the next is taken.
 */
package com.garvefen.hp.app.ppg.worker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ScreenUtil;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class PPGDrawBitmapWorker implements Runnable {
    /**
     * Static, so it is shared by every worker instance; stop and reset clear it for all of them. A
     * copy-on-write list lets isProcessing iterate it while the worker thread adds and removes
     * entries.
     */
    private static CopyOnWriteArrayList<DrwaBitmapImgPara> mProcessList = new CopyOnWriteArrayList<>();
    private static String TAG = "PPGDrawBitmapWorker";
    /**
     * Static and rewritten from each file's sample rate before use. It holds one second of
     * samples, and START_AF_MARGIN holds three seconds.
     */
    private static float EXCURSION_LEN = 512;
    private static float START_AF_MARGIN = 76.8f;
    /**
     * Seconds of signal in one picture. Multiplied by the sample rate it gives drawLength; at 25.6
     * Hz that is (int) 204.8 = 204 samples.
     */
    public static float MAX_SCREEN_SHOW_SECOND = 8f;
    private File waveAfFile;
    private Rect rect;
    private Rect srcRect;
    /**
     * Maximum number of samples copied into a picture window. It is recomputed per file from the
     * sample rate, so the starting value of 4096 is replaced before any window is cut.
     */
    public int drawLength = 4096;
    /**
     * Created without a capacity bound, so put in putEx does not wait for space. The worker thread
     * removes items from the head with takeFirst.
     */
    private LinkedBlockingDeque<DrwaBitmapImgPara> mDrawBitmapQueue;
    private ArrayList<Short> dataSource;
    private ArrayList<Short> dataAfSource;
    private ArrayList<Short> dataPvcSource;
    private int dataNum;
    /**
     * Index of the first sample of the window to draw. It is written by several methods in turn
     * and is only meaningful right after the method that set it.
     */
    private int mStartPoint = 0;
    private Thread mThread;
    /**
     * Volatile so the worker thread sees the false value written by stop from another thread.
     */
    private volatile boolean mIsRun;
    private OnDrawBitmapListener onDrawBitmapListener;
    private List<AFResult> mAfList;
    /**
     * Sample rate of the file being drawn. drawAfWave also reads it to size the peak search
     * windows in getPpgMaxAndMin.
     */
    private float mSample;

    /**
     * The buffers are created before the thread starts, because run and the draw methods use them
     * right away.
     */
    public PPGDrawBitmapWorker(OnDrawBitmapListener onDrawBitmapListener) {
        this.onDrawBitmapListener = onDrawBitmapListener;
        initData();
        initDrawBitmapThread();
    }

    private void initData() {
        dataSource = new ArrayList<>();
        dataAfSource = new ArrayList<>();
        dataPvcSource = new ArrayList<>();
        dataNum = dataSource.size();
    }

    /**
     * The queue must exist before start. Otherwise run could call takeFirst on a null deque.
     */
    private void initDrawBitmapThread() {
        mIsRun = true;
        mDrawBitmapQueue = new LinkedBlockingDeque<>();
        if (mThread == null) {
            mThread = ThreadPoolUtils.getThread(this, "开始画图");
        }
        mThread.start();
    }

    /**
     * Empties the shared in-progress list, and starts the thread again only when one is held and
     * it is no longer alive.
     */
    public void reset() {
        mProcessList.clear();
        if (mThread != null && !mThread.isAlive()) {
            mThread.start();
        }
    }

    /**
     * Loop of the worker thread. It blocks on the queue, records the item as in progress, reads
     * only the header to find the start time and base name, then draws AF and PVC images in that
     * order. Any exception from either pass reports onFail for that item and removes it from the
     * in-progress list. The loop then continues with the next item.
     */
    @Override
    public void run() {
        while (mIsRun) {
            DrwaBitmapImgPara item = null;
            try {
                // Blocks until an item arrives. An interrupt from stop leaves item null, and the
                // while test then sees mIsRun false and ends the loop.
                item = mDrawBitmapQueue.takeFirst();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (null != item) {
                // preloadInfo must be set on queued items, because it is read here before the try
                // block that turns exceptions into onFail.
                XJKLog.i(TAG, "开始处理：" + item.preloadInfo.ppgListItem.startTime + " " + item.preloadInfo.ppgListItem.endTime);
                mProcessList.add(item);
                try {
                    PPGListItem ppgListItem = item.info;
                    FileInputStream fileInputStream = new FileInputStream(ppgListItem.grnpath);
                    byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                    try {
                        // The stream is closed right after the header read. The pass methods
                        // reopen the file to read samples.
                        fileInputStream.read(head);
                    } finally {
                        fileInputStream.close();
                    }
                    head = FileHead.parseHead(head);
                    ECGFileHeadV3 fileHeadV3 = new ECGFileHeadV3();
                    fileHeadV3.parse(head);
                    // Strips the extension and then the directory. For example, "/data/x/rec.grn"
                    // gives "/data/x/rec" and then "rec".
                    String filePath = ppgListItem.grnpath.substring(0, ppgListItem.grnpath.lastIndexOf("."));
                    String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                    // Both passes run for every item. A failure in the AF pass skips the PVC pass,
                    // because the exception goes straight to the catch.
                    drawAf(item, ppgListItem, fileHeadV3, fileName);
                    drawPvc(item, ppgListItem, fileHeadV3, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures in either pass end up here. When the pass methods fail while
                    // parsing, they have already deleted the recording file before rethrowing.
                    onDrawBitmapListener.onFail(item.preloadInfo);
                    XJKLog.i(TAG, "draw Bitmap:" + e.getLocalizedMessage());
                    mProcessList.remove(item);
                }
            }
        }
    }

    /**
     * Checks for a cached PVC image named base name plus "pvc.xjkpic" in the sensor folder for the
     * header start time. If it exists, it is reported as finished without decoding; otherwise the
     * PVC pass draws it.
     */
    private void drawPvc(DrwaBitmapImgPara item, PPGListItem itemPPG, ECGFileHeadV3 fileHeadV3, String fileName) throws Exception {
        File pvcImg = new File(FileUtils.getSensorPath(fileHeadV3.startTime) + File.separator + fileName + "pvc.xjkpic");
        if (pvcImg.exists()) {
            XJKLog.i(TAG, "图片已存在" + pvcImg.getAbsolutePath());
            onDrawBitmapListener.onFinished(pvcImg.getAbsolutePath(), true, itemPPG.fileId, item);
        } else {
            drawBitmapPvc(item);
        }
    }


    /**
     * Same cache test as drawPvc, but for base name plus ".xjkpic". An existing image is reported
     * through onFinished with no decoding.
     */
    private void drawAf(DrwaBitmapImgPara item, PPGListItem itemPPG, ECGFileHeadV3 fileHeadV3, String fileName) throws Exception {

        File afImg = new File(FileUtils.getSensorPath(fileHeadV3.startTime) + File.separator + fileName + ".xjkpic");
        if (afImg.exists()) {
            XJKLog.i(TAG, "图片已存在" + afImg.getAbsolutePath());
            onDrawBitmapListener.onFinished(afImg.getAbsolutePath(), true, itemPPG.fileId, item);
        } else {
            drawBitmapEx(item);
        }
    }

    /**
     * Older form of the AF pass. It works from a PPGListItem, takes the rate from the header's
     * fEcgSample and reads the AF list from diseaseType. It decodes the whole file and draws a
     * window that starts three seconds before the first AF event. mAfList must hold at least one
     * entry, because get(0) is called without a size check.
     */
    private void drawBitmap(PPGListItem item) {
        String bd = JsonUtils.toJson(item.diseaseType);
        bd = bd.replaceAll("\"", "");//strip the quotes
        String pn = item.grnpath;
        File file = new File(pn);
        dataSource.clear();
        dataAfSource.clear();
        if (file.exists()) {
            int gain = (int) Config.getSampleRatio();
            ECGFileHeadV3 mEcgFileHeadV3 = null;
            try {
                FileInputStream fis;
                byte[] buf = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                fis = new FileInputStream(file);
                int s = fis.read(buf);
                byte[] pm = FileHead.parseHead(buf);
                mEcgFileHeadV3 = new ECGFileHeadV3();
                mEcgFileHeadV3.parse(pm);//解析文件头信息
                // The rate is truncated to an int before being stored. For example, 25.6 becomes
                // 25.
                mSample = (int) mEcgFileHeadV3.fEcgSample;
                int startPos = mEcgFileHeadV3.wrap().length;
                ByteBuffer bbBuffer = ByteBuffer.allocate((int) file.length() - startPos);
                bbBuffer.put(buf, startPos, s - startPos);
                //从文件中读取数据到缓冲buf
                while (-1 != (s = fis.read(buf))) {
                    //将buf中的数据写入到bbBuffer
                    bbBuffer.put(buf, 0, s);
                }
                //反转后position为0
                bbBuffer.flip();
                //利用整理好的数据创建byte数组
                byte[] bos = bbBuffer.array();
                // Samples are big-endian signed 16-bit. The bytes 0x01 0x02 give 258, and 0xFF
                // 0xFE give -2.
                short[] result = new short[bos.length / 2];
                for (int i = 0, length = result.length; i < length; i++) {
                    result[i] = (short) ((bos[2 * i] & 0xff) << 8 | bos[2 * i + 1] & 0xff);
                }
                if (result.length > 0) {
                    for (int i = 0; i < result.length; i++) {
                        dataSource.add(result[i]);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            XJKLog.e(TAG, "当前采样率6：" + mSample);
            EXCURSION_LEN = mSample * 1f;
            START_AF_MARGIN = mSample * 3f;
            drawLength = (int) (mSample * MAX_SCREEN_SHOW_SECOND);
            mAfList = JsonUtils.getAfList(bd);
            // The window starts at the point returned by getExcursionPoint for the first AF start,
            // minus three seconds of samples. Negative results are clamped to 0 just below.
            mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, (int) EXCURSION_LEN) - (int) START_AF_MARGIN;
            if (mStartPoint < 0) {
                mStartPoint = 0;
            }
            // If the data ends before start + drawLength, only the tail is copied. With 300
            // samples, a start of 224 and a drawLength of 204, that is 76 samples.
            if (dataSource.size() > mStartPoint) {
                int itemNum;
                if ((mStartPoint + drawLength) >= dataSource.size())
                    itemNum = dataSource.size() - mStartPoint;
                else
                    itemNum = drawLength;
                for (int i = 0; i < itemNum; i++) {
                    dataAfSource.add(dataSource.get(mStartPoint + i));
                }
            }
            String fn = "";
            try {
                fn = item.grnpath.substring(0, item.grnpath.lastIndexOf("."));
                fn = fn.substring(fn.lastIndexOf(File.separator) + 1);
            } catch (Exception e) {
                XJKLog.i(TAG, "drawBitmap:" + e.getLocalizedMessage());
            }
            // Builds a fresh parameter object of type 1 for the listener. Only info and type are
            // set on it.
            DrwaBitmapImgPara ditem = new DrwaBitmapImgPara(item, 1);
            drawAfWave(dataAfSource, mEcgFileHeadV3.startTime, item.fileId, fn, gain, ditem);
        }
    }

    /**
     * AF pass used by run. It reads the green-channel rate, derives the window lengths and gets
     * sample bytes either straight from the file or through DataEncrypt. The result is narrowed to
     * a display window: around the first AF event when an AF list exists, otherwise a slice about
     * ten seconds into the recording. Any exception during reading deletes the recording file and
     * is rethrown to run.
     */
    private void drawBitmapEx(DrwaBitmapImgPara item) throws Exception {
        PPGListItem ppgListItem = item.info;
        mAfList = JsonUtils.getAfList("");
        // isAf chooses between the AF-centred window and the fixed slice, in every step below.
        boolean isAf = mAfList != null && mAfList.size() != 0;
        String pn = ppgListItem.grnpath;
        File file = new File(pn);
        dataSource.clear();
        dataAfSource.clear();
        if (file.exists()) {
            FileInputStream fis = null;
            int gain = (int) Config.getSampleRatio();
            ECGFileHeadV3 mEcgFileHeadV3;
            try {
                byte[] buf = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                fis = new FileInputStream(file);
                int s = fis.read(buf);
                byte[] pm = FileHead.parseHead(buf);
                mEcgFileHeadV3 = new ECGFileHeadV3();
                mEcgFileHeadV3.parse(pm);//解析文件头信息
                byte byPhoneEncrypt = mEcgFileHeadV3.byPhoneEncrypt;
                byte byServerEncrypt = mEcgFileHeadV3.byServerEncrypt;
                mSample = mEcgFileHeadV3.fPpgGreenSample;
                int startPos = mEcgFileHeadV3.wrap().length;
                // The header rate is kept as is, e.g. 25.6; only a zero rate falls back to 25.6.
                if (mSample > -0.00000001 && mSample < 0.00000001) {
                    mSample = 25.6f;
                }
                // At 25.6 Hz this gives EXCURSION_LEN 25.6, START_AF_MARGIN 76.8 and both
                // drawLength and showDataLen (int) 204.8 = 204.
                EXCURSION_LEN = mSample * 1f;
                START_AF_MARGIN = mSample * 3f;
                drawLength = (int) (mSample * MAX_SCREEN_SHOW_SECOND);
                int showDataLen = (int) (mSample * MAX_SCREEN_SHOW_SECOND);

                byte[] dataBuffer;
                // Decryption is used only when the app-wide flag is on, the header mode is 1 or 2,
                // and the phone or server encrypt byte is nonzero. Otherwise the bytes after the
                // header are read as they are.
                boolean needEncrypt = XJKApplication.enableEncypt && ((mEcgFileHeadV3.byEncryptMode == 1 || mEcgFileHeadV3.byEncryptMode == 2)) && (byPhoneEncrypt != 0 || byServerEncrypt != 0);
                if (!needEncrypt) {
                    // Sized from the file length less the wrapped header length. The part of the
                    // first read that lies past the header is copied first. array() returns the
                    // whole backing array, so flip does not change what is decoded.
                    ByteBuffer bbBuffer = ByteBuffer.allocate((int) file.length() - startPos);
                    bbBuffer.put(buf, startPos, s - startPos);
                    //从文件中读取数据到缓冲buf
                    while (-1 != (s = fis.read(buf))) {
                        //将buf中的数据写入到bbBuffer
                        bbBuffer.put(buf, 0, s);
                    }
                    //反转后position为0
                    bbBuffer.flip();
                    //利用整理好的数据创建byte数组
                    dataBuffer = bbBuffer.array();
                } else {
                    if (isAf) {
                        mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, (int) EXCURSION_LEN) - (int) START_AF_MARGIN;
                        if (mStartPoint < 0) {
                            mStartPoint = 0;
                        }
                        // Decrypts only up to the end of the window, at two bytes per sample. A
                        // start of 0 and a showDataLen of 204 need 408 bytes.
                        int byNeedDeLen = (mStartPoint + showDataLen) * 2;
                        ByteBuffer decData = ByteBuffer.allocate(byNeedDeLen);
                        dataBuffer = DataEncrypt.decryptEcgFromOneBlockFile(mEcgFileHeadV3, file, byNeedDeLen, decData);
                    } else {
                        int byNeedDeLen = showDataLen * 2 + (int) (mSample * 10) * 2;
                        ByteBuffer decData = ByteBuffer.allocate(byNeedDeLen);
                        // Without AF events, the whole file is decrypted.
                        dataBuffer = DataEncrypt.decryptOneBlockFile(mEcgFileHeadV3, file, null);
                    }
                }
                XJKLog.i(TAG, "ECG RAW:" + ppgListItem.startTime);
                short[] result = new short[dataBuffer.length / 2];
                int length = result.length;
                // Without AF events, drawing starts ten seconds in. At 25.6 Hz: when more than
                // 460.8 samples exist, the start is 256. When between 256 and 460.8 exist, the
                // start is length - 256. Otherwise it is 0.
                if (!isAf) {
                    if (length - mSample * 18 > 0) {
                        mStartPoint = (int) (mSample * 10);
                    } else if (length - mSample * 10 > 0) {
                        mStartPoint = length - (int) (mSample * 10);
                    } else {
                        mStartPoint = 0;
                    }
                }
                // Samples are shifted down so that result[0] is the sample at mStartPoint. In the
                // non-AF case the loop stops after showDataLen + 2 samples.
                for (int i = mStartPoint; i < length; i++) {
                    result[i - mStartPoint] = (short) ((dataBuffer[2 * i] & 0xff) << 8 | dataBuffer[2 * i + 1] & 0xff);
                    if (!isAf && i > mStartPoint + showDataLen) {
                        break;//心电不分析，取中间汇画图
                    }
                }
                if (result.length > 0) {
                    for (int i = 0; i < result.length; i++) {
                        dataSource.add(result[i]);
                        // Caps the non-AF data at showDataLen samples, 204 at 25.6 Hz. In the AF
                        // case every entry of result is added.
                        if (!isAf && dataSource.size() >= showDataLen) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                XJKLog.e(TAG, "解析文件出错：" + e.getLocalizedMessage());
                // Any exception while reading or decrypting removes the source recording before
                // the exception is rethrown to run, which reports onFail.
                if (!new File(pn).delete()) {
                    XJKLog.e(TAG, "删除文件失败");
                }
                throw e;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            XJKLog.e(TAG, "当前采样率6：" + mSample);
            if (!isAf) {
                mStartPoint = dataSource.size() - (int) (mSample * 10);
                String fn = "";
                try {
                    fn = ppgListItem.grnpath.substring(0, ppgListItem.grnpath.lastIndexOf("."));
                    fn = fn.substring(fn.lastIndexOf(File.separator) + 1);

                } catch (Exception e) {
                    XJKLog.i(TAG, "drawBitmap:" + e.getLocalizedMessage());
                }
                XJKLog.i(TAG, "ECG:" + ppgListItem.startTime);
                ArrayList<Short> dataEcg;
                // Drops the first second of samples when more remain. At 25.6 Hz, 204 samples
                // become subList(25, 204), which is 179 samples.
                if (dataSource.size() - (int) EXCURSION_LEN > 0)
                    dataEcg = new ArrayList<>(dataSource.subList((int) EXCURSION_LEN, dataSource.size()));
                else
                    dataEcg = dataSource;
                // The truncated sample rate is passed as the drawing rate, so at 25.6 Hz the x
                // step is 25f / 25 = 1 ECG unit per sample.
                drawAfWave(dataEcg, mEcgFileHeadV3.startTime, ppgListItem.fileId, fn, (int) mSample, item);
            } else {
                // Recomputed after reading, in the same way as in the decrypt branch: the offset
                // of the first AF start minus three seconds, clamped to 0.
                mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, (int) EXCURSION_LEN) - (int) START_AF_MARGIN;
                if (mStartPoint < 0) {
                    mStartPoint = 0;
                }
                if (dataSource.size() > mStartPoint) {
                    int itemNum;
                    // Copies at most drawLength samples and never past the end of dataSource.
                    if ((mStartPoint + drawLength) >= dataSource.size())
                        itemNum = dataSource.size() - mStartPoint;
                    else
                        itemNum = drawLength;
                    for (int i = 0; i < itemNum; i++) {
                        dataAfSource.add(dataSource.get(mStartPoint + i));
                    }
                }
                String fn = "";
                try {
                    fn = ppgListItem.grnpath.substring(0, ppgListItem.grnpath.lastIndexOf("."));
                    fn = fn.substring(fn.lastIndexOf(File.separator) + 1);

                } catch (Exception e) {
                    XJKLog.i(TAG, "drawBitmap:" + e.getLocalizedMessage());
                }
                // Here the drawing rate comes from Config.getSampleRatio, not from the header
                // rate.
                drawAfWave(dataAfSource, mEcgFileHeadV3.startTime, ppgListItem.fileId, fn, gain, item);
            }
        }
        // Clears both buffers so the next item starts empty. The PVC pass, which runs next, clears
        // and refills them again.
        dataSource.clear();
        dataAfSource.clear();
    }

    /**
     * Draws samples around the vertical centre of the bitmap at value * unit, on top of the
     * ecglist.png asset. The x step is 25 / sample ECG units per index, and it saves and reports
     * the result like drawAfWave.
     */
    private void drawWave(ArrayList<Float> data, long time, String fileID, String fn, int sample, DrwaBitmapImgPara item) {
        Bitmap bitmapBG = null;
        try {
            bitmapBG = BitmapFactory.decodeStream(XJKApplication.getInstance().getAssets().open("ecglist.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap waveBitmap = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_4444);
        rect = new Rect(0, 0, 1000, 300);
        srcRect = new Rect(0, 0, 1000, 300);
        Canvas canvas = new Canvas(waveBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4.0f);


        Path path = new Path();
        canvas.drawBitmap(bitmapBG, rect, srcRect, paint);

        // Ten ECG density units per sample value step.
        float unit = DensityUtils.getEcgUnit(XJKApplication.getInstance()) * 10 / 1.0f;
        int middle = rect.height() / 2;
        // the first point is taken from dataSource, the rest from data
        float y = dataSource.get(1) * unit;
        float x = +middle + y;
        XJKLog.e(TAG, "当前采样率5：" + sample);
        // At a sample of 25, the step is 1 unit per index. At a sample of 50, it is 0.5.
        float timeInterval = 25f / sample;
        path.moveTo((float) 1 * timeInterval * DensityUtils.getEcgUnit(XJKApplication.getInstance()) , x);
        long start = System.currentTimeMillis();
        for (int i = 2; i < data.size(); i++) {
            y = data.get(i) * unit;
            x = +middle + y;
            path.lineTo((float) i * timeInterval * DensityUtils.getEcgUnit(XJKApplication.getInstance()), x);
        }
        XJKLog.d("waveAfBitmap==555---", "" + (System.currentTimeMillis() - start));
        canvas.drawPath(path, paint);
        canvas.save();
        canvas.restore();
        bitmapBG.recycle();
        try {
            XJKLog.i(TAG, "DrawBitmapWorker：" + fn);
            waveAfFile = ScreenUtil.saveMyBitmap(waveBitmap, time, fn);
            onDrawBitmapListener.onFinished(waveAfFile.getPath(), true, fileID, item);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws data as one black path over the ecglist.png background. Values are scaled so the
     * chosen peak range spans 260 of the 300 pixel rows, and the x step is 25 / sample ECG units.
     * The result is saved with saveMyBitmap under fn and reported with onFinished. data needs at
     * least two samples, because drawing starts from index 1.
     */
    private void drawAfWave(ArrayList<Short> data, long time, String fileID, String fn, int sample, DrwaBitmapImgPara item) {
        Bitmap bitmapBG = null;
        try (InputStream bgStream = XJKApplication.getInstance().getAssets().open("ecglist.png")) {
            bitmapBG = BitmapFactory.decodeStream(bgStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap waveAfBitmap = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_4444);
        rect = new Rect(0, 0, 1000, 300);
        srcRect = new Rect(0, 0, 1000, 300);
        Canvas canvas = new Canvas(waveAfBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4.0f);

        Path path = new Path();
        canvas.drawBitmap(bitmapBG, rect, srcRect, paint);
        DensityUtils.getEcgUnit(XJKApplication.getInstance());
        // peek[0] is the maximum and peek[1] the minimum of the median-range ten-second window,
        // not of the whole series. Samples outside that range are drawn above or below the
        // 260-pixel band.
        int[] peek = getPpgMaxAndMin(data, mSample);
        float heightBitmap = 260;
        float diff = peek[0] - peek[1];
        // If peek is 1000 and 740, rate is 260 / 260 = 1 pixel per unit. When all values are
        // equal, rate is 0, so every point is drawn on the top margin line.
        float rate = diff == 0 ? 0 : heightBitmap / diff;
        float middle = (srcRect.height()) / 2;
        // The top margin is fixed at 20 pixels, so the maximum maps to y 20 and the minimum to y
        // 280.
        middle = 20;
        float maxYData = peek[0];
        // Values are measured down from the maximum, because canvas y grows downward. Larger
        // samples therefore appear higher.
        float firstPointY = (maxYData - data.get(1));
        float posY = firstPointY * rate + middle;
        float posX = 1;

        XJKLog.e("波形异常", "当前采样率5：" + sample);
        float timeInterval = 25f / sample;
        path.moveTo(posX * timeInterval * DensityUtils.getEcgUnit(XJKApplication.getInstance()) , posY);
        long start = System.currentTimeMillis();
        // Index i sets x as i * timeInterval * unit, so the path starts at index 1 and the x
        // position grows linearly with the sample index.
        for (int i = 2; i < data.size(); i++) {
            float y = (maxYData - data.get(i));
            float x = y * rate + middle;
            posX = i;
            path.lineTo(posX * timeInterval * DensityUtils.getEcgUnit(XJKApplication.getInstance()), x);
        }
        XJKLog.d("waveAfBitmap==555---", "" + (System.currentTimeMillis() - start));
        canvas.drawPath(path, paint);
        canvas.save();
        canvas.restore();
        bitmapBG.recycle();
        try {
            XJKLog.i(TAG, "DrawBitmapWorker：" + fn);
            // A failed save is reported to the listener through onFail.
            waveAfFile = ScreenUtil.saveMyBitmap(waveAfBitmap, time, fn);
            onDrawBitmapListener.onFinished(waveAfFile.getPath(), true, fileID, item);
        } catch (IOException e) {
            e.printStackTrace();
            onDrawBitmapListener.onFail(item.preloadInfo);
        }
    }

    /**
     * PVC pass. It reads the PVC list from diseaseType with quotes removed. If the list is empty
     * or missing, it returns without calling the listener. Otherwise it decodes all samples and
     * draws a window that starts three seconds before the first PVC's begin. The saved name gets a
     * "pvc" suffix, so it can sit next to the AF image.
     */
    private void drawBitmapPvc(DrwaBitmapImgPara item) throws Exception {
        PPGListItem ppgListItem = item.info;
        List<BeatDisease> pvcList = JsonUtils.getPvcList(ppgListItem.diseaseType.replaceAll("\"", ""));//strip the quotes
        if (pvcList == null || pvcList.size() == 0) {
            return;
        }
        String pn = ppgListItem.grnpath;
        File file = new File(pn);

        dataSource.clear();
        dataPvcSource.clear();
        if (file.exists()) {
            FileInputStream fis = null;
            int gain = (int) Config.getSampleRatio();
            ECGFileHeadV3 mEcgFileHeadV3;
            try {
                fis = new FileInputStream(file);
                byte[] buf = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                int s = fis.read(buf);
                byte[] pm = FileHead.parseHead(buf);
                mEcgFileHeadV3 = new ECGFileHeadV3();
                mEcgFileHeadV3.parse(pm);//解析文件头信息
                byte byPhoneEncrypt = mEcgFileHeadV3.byPhoneEncrypt;
                byte byServerEncrypt = mEcgFileHeadV3.byServerEncrypt;
                mSample = mEcgFileHeadV3.fPpgGreenSample;
                int startPos = mEcgFileHeadV3.wrap().length;
                if (mSample > -0.00000001 && mSample < 0.00000001) {
                    mSample = 25.6f;
                }
                EXCURSION_LEN = mSample * 1f;
                START_AF_MARGIN = mSample * 3f;
                drawLength = (int) (mSample * MAX_SCREEN_SHOW_SECOND);
                int showDataLen = (int) (mSample * MAX_SCREEN_SHOW_SECOND);

                byte[] dataBuffer;
                boolean needEncrypt = XJKApplication.enableEncypt && ((mEcgFileHeadV3.byEncryptMode == 1 || mEcgFileHeadV3.byEncryptMode == 2)) && (byPhoneEncrypt != 0 || byServerEncrypt != 0);
                if (!needEncrypt) {
                    ByteBuffer bbBuffer = ByteBuffer.allocate((int) file.length() - startPos);
                    bbBuffer.put(buf, startPos, s - startPos);
                    //从文件中读取数据到缓冲buf
                    while (-1 != (s = fis.read(buf))) {
                        //将buf中的数据写入到bbBuffer
                        bbBuffer.put(buf, 0, s);
                    }
                    //反转后position为0
                    bbBuffer.flip();
                    //利用整理好的数据创建byte数组
                    dataBuffer = bbBuffer.array();
                } else {
                    // Decrypts only through the end of the window. At 25.6 Hz, a start of 100
                    // gives (100 + 204) * 2 = 608 bytes.
                    mStartPoint = ECGActivity.getExcursionPoint(pvcList.get(0).begin, (int) EXCURSION_LEN) - (int) START_AF_MARGIN;
                    if (mStartPoint < 0) {
                        mStartPoint = 0;
                    }
                    int byNeedDeLen = (mStartPoint + showDataLen) * 2;
                    ByteBuffer decData = ByteBuffer.allocate(byNeedDeLen);
                    dataBuffer = DataEncrypt.decryptEcgFromOneBlockFile(mEcgFileHeadV3, file, byNeedDeLen, decData);
                }

                XJKLog.i(TAG, "PVC drawBitmapPVC ECG RAW:" + ppgListItem.startTime);
                short[] result = new short[dataBuffer.length / 2];
                int length = result.length;
                // Unlike the AF pass, every sample from index 0 is decoded, so the window start
                // below indexes the full series.
                for (int i = 0; i < length; i++) {
                    result[i] = (short) ((dataBuffer[2 * i] & 0xff) << 8 | dataBuffer[2 * i + 1] & 0xff);
                }
                if (result.length > 0) {
                    for (int i = 0; i < result.length; i++) {
                        dataSource.add(result[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                XJKLog.e(TAG, "PVC 解析文件出错：" + e.getLocalizedMessage());
                if (!new File(pn).delete()) {
                    XJKLog.e(TAG, "PVC 删除文件失败");
                }
                throw e;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            XJKLog.e(TAG, "PVC 当前采样率6：" + mSample);
            // If getExcursionPoint returns 300 at 25.6 Hz, the start is 300 - (int) 76.8 = 224.
            // With enough data, samples 224 to 427 are drawn.
            mStartPoint = ECGActivity.getExcursionPoint(pvcList.get(0).begin, (int) EXCURSION_LEN) - (int) START_AF_MARGIN;
            if (mStartPoint < 0) {
                mStartPoint = 0;
            }
            if (dataSource.size() > mStartPoint) {
                int itemNum;
                if ((mStartPoint + drawLength) >= dataSource.size())
                    itemNum = dataSource.size() - mStartPoint;
                else
                    itemNum = drawLength;
                for (int i = 0; i < itemNum; i++) {
                    dataPvcSource.add(dataSource.get(mStartPoint + i));
                }
            }
            String fn = "";
            try {
                fn = ppgListItem.grnpath.substring(0, ppgListItem.grnpath.lastIndexOf("."));
                // The "pvc" suffix gives names like "recpvc", matching the cache name tested in
                // drawPvc.
                fn = fn.substring(fn.lastIndexOf(File.separator) + 1) + "pvc";
            } catch (Exception e) {
                XJKLog.i(TAG, "PVC drawBitmap:" + e.getLocalizedMessage());
            }
            drawAfWave(dataPvcSource, mEcgFileHeadV3.startTime, ppgListItem.fileId, fn, gain, item);
        }
        dataSource.clear();
        dataPvcSource.clear();
    }

    /**
     * Returns {max, min} as ints, taken from the ten-second window whose max-minus-min range is
     * the median. Null or empty data returns {0, 0}. Using a median window keeps a single spike or
     * flat stretch from setting the scale.
     */
    private int[] getPpgMaxAndMin(ArrayList<Short> data, float mSample) {
        int[] ret = new int[2];
        int timeWindow = (int) (mSample * 10);//一个时间窗口索引个数
        if (data != null && data.size() > 0) {
            //取每个时间窗口的最大最小pair
            List<Float[]> maxminList = new ArrayList<>();
            // At 25.6 Hz the window is 256 samples. So 600 samples give 2 full windows plus a
            // 88-sample remainder, which makes 3 windows, and 179 samples give 1 window.
            int num = data.size() / timeWindow;//完整窗口数，不完整的最后一段另算一个
            if (data.size() % timeWindow > 0) {
                num++;
            }
            float maxValue;
            float minValue;
            int winsize;
            int startpos = 0;
            for (int i = 0; i < num; i++) {
                winsize = timeWindow;
                if ((data.size() - startpos) < timeWindow) {
                    winsize = data.size() - startpos;
                }
                // Start from the extreme float values, so the first sample sets both the maximum
                // and the minimum.
                maxValue = -Float.MAX_VALUE;
                minValue = Float.MAX_VALUE;
                for (int j = 0; j < winsize; j++) {
                    float cur = data.get(startpos + j);
                    if (cur > maxValue) {
                        maxValue = cur;
                    }
                    if (cur < minValue) {
                        minValue = cur;
                    }
                }
                Float[] maxmin = new Float[3];
                maxmin[0] = maxValue;//最大值
                maxmin[1] = minValue;//最小值
                maxmin[2] = maxValue - minValue;//差值
                maxminList.add(maxmin);
                startpos += winsize;
            }
            //差值排序
            Collections.sort(maxminList, new Comparator<Float[]>() {
                @Override
                public int compare(Float[] valArr1, Float[] valArr2) {
                    return valArr1[2].compareTo(valArr2[2]);
                }
            });

            // size / 2 is integer division before the + 0.5. So 3 windows pick index 1, 4 windows
            // pick index 2, and 1 window picks index 0, counted in ascending order of range.
            float top = maxminList.get((int) (maxminList.size() / 2 + 0.5))[0];
            float foot = maxminList.get((int) (maxminList.size() / 2 + 0.5))[1];
            ret[0] = (int) top;
            ret[1] = (int) foot;
        }
        return ret;
    }

    /**
     * Adds to the tail of the queue for the worker thread. Because the queue is unbounded, this
     * returns right away.
     */
    public void putEx(DrwaBitmapImgPara item) {
        try {
            mDrawBitmapQueue.put(item);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared in-progress list for every instance. mIsRun is set false before the
     * interrupt, so the loop woken from takeFirst exits instead of waiting again.
     */
    public void stop() {
        mProcessList.clear();
        if (mThread != null && mThread.isAlive()) {
            mIsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Treats two items as the same when a non-null fileId matches, or when both startTime and
     * endTime are equal.
     */
    private boolean isProcessing(DrwaBitmapImgPara item) {
        for (DrwaBitmapImgPara process : mProcessList) {
            if ((null != process.info.fileId && StringUtils.equals(process.info.fileId, item.info.fileId)) || (process.info.startTime == item.info.startTime && process.info.endTime == item.info.endTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unit of work passed through the queue and back to the listener. run reads info and
     * preloadInfo; type and position are carried without being read here.
     */
    public static class DrwaBitmapImgPara {
        public PPGListItem info;
        public int type = 0;
        public PPGPreloadWorker.PreloadInfo preloadInfo;
        public int position;

        /**
         * Sets only info and type. preloadInfo must be assigned separately before the item is
         * queued.
         */
        public DrwaBitmapImgPara(PPGListItem info, int type) {
            this.info = info;
            this.type = type;
        }

    }

    /**
     * Callbacks run on the worker thread that processes the queue. Listeners that touch views need
     * to move to the main thread themselves.
     */
    public interface OnDrawBitmapListener {
        void onFinished(String path, boolean b, String fileId, DrwaBitmapImgPara item);

        void onFail(PPGPreloadWorker.PreloadInfo info);
    }
}
