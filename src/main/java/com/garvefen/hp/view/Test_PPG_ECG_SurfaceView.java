/*
 * Draws scrolling ECG and PPG traces on a SurfaceView from sample arrays that callers push in.
 * addActualView and addPpgPoint post each array to a background HandlerThread, which appends it to
 * a fixed ring buffer (512 ECG ints, 200 PPG floats) and advances that ring's input pointer. A
 * daemon Timer fires every TIMER_SPACE ms. Its task pulls a rate-controlled number of samples from
 * each ring, resamples them into 272-slot display rings, then locks the surface canvas and redraws
 * both traces. The timer is started by surfaceCreated or setNoWait and stopped by surfaceDestroyed
 * or finishEcgShow. The task stays idle until mStartShow is set by the ECG push counter, and
 * samples are consumed only after doDraw has sized the display arrays on its first frame.
 */
package com.garvefen.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garvefen.hp.utils.FloatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Test_PPG_ECG_SurfaceView extends SurfaceView {
    public final String TAG = "Test_PPG_ECG_SurfaceView";
    private Path mPpgPath;
    private Path mPath;
    private SurfaceHolder mSurfaceHolder;
    private Canvas mCanvas;
    private boolean isRun;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;

    private boolean mStartShow;

    /**
     * Display ring of resampled ECG values. It is null until doDraw's layout pass or resetEcgView,
     * and readEcgs consumes nothing while it is null.
     */
    private int[] mShowEcgs;
    private float[] mShowPpgs;

    /**
     * Next slot copyEcgData writes in mShowEcgs. Once mIsCircle is set the ring has wrapped, so
     * the slot at mShowPt holds the oldest point and is drawn at the left edge.
     */
    private int mShowPt;
    private boolean mIsCircle;
    /**
     * dealEcgData writes at mInputPt and readEcgs reads from mWritePt; the unread count is their
     * distance modulo ECG_BUFFER_SIZE.
     */
    private int mInputPt;
    private int mWritePt;
    private int[] mEcgBuffer;

    /**
     * PPG counterparts of the ECG ring pointers, used the same way by dealPpgData, readPpgs and
     * copyPpgData.
     */
    private int mPpgInputPt;
    private int mPpgWritePt;
    private int mPpgShowPt;
    private boolean mIsPpgCircle;
    private float[] mPpgBuffer;

    /**
     * Backlog of unread ECG samples that getReadSize steers toward. Above it each read takes extra
     * samples and below it fewer, ALPHA_COEFF per sample of difference.
     */
    private static final int STANDARD_DIFF = 76;
    private static final int ECG_BUFFER_SIZE = 512;
    private static final float ALPHA_COEFF = 0.05F;
    private int mReadOffset;
    private float mBaseReadSize;

    /**
     * PPG backlog target and gain for getPpgReadSize, used the same way as STANDARD_DIFF and
     * ALPHA_COEFF.
     */
    private static final int PPG_STANDARD_DIFF = 6;
    private static final int PPG_BUFFER_SIZE = 200;
    private static final float PPG_ALPHA_COEFF = 0.052F;
    private float mPpgBaseReadSize;

    /**
     * Handler对象处理心电数据的存储
     */
    private Handler mDealHandler;
    /**
     * Both ECG and PPG ring writes run on this single thread, so each input pointer has one
     * writer.
     */
    private HandlerThread mDealHandlerThread;

    /**
     * Created as a daemon timer, so it does not keep the process alive on its own.
     */
    private Timer mDrawTimer;

    private long mWriteCount;
    private long mReadCount;

    /**
     * Both are -1 until the first read. After that each holds the wall-clock time of the previous
     * read, used to turn elapsed milliseconds into a due sample count.
     */
    private long mLastGetReadSizeTime;
    private long mPpgLastGetReadSizeTime;
    private int maxAdjustValue;

    private int mShowCount;

    /**
     * Timer period in milliseconds, about 30 frames per second; also the elapsed time assumed on
     * the very first read.
     */
    private static final int TIMER_SPACE = 33;

    private static final String  TIMER_NAME="ecg_draw_timer";

    private static final float SHOW_FRAME = (1000f/TIMER_SPACE);

    /**
     * doDraw overwrites this static in each instance's layout pass, before any trace is drawn, so
     * the value assigned there is the one used for drawing.
     */
    private static float SHOW_MULTI = 0.00010713618F;

    /**
     * Horizontal pixels between consecutive display points of both traces; doDraw replaces it with
     * a whole-pixel value.
     */
    private float mXadd = 5.0f;

    private float mXaddNum;

    private float mCalcNum;

    private float cm;
    private float mShowCountNum;
    private int mppgShowCountNum;

    /**
     * Scratch count of points emitted for the current PPG sample in mapPpgData.
     */
    private int iNumPoints;

    private final int ORIGINAL_LINE_COLOR = 0xFF7AB900;

    private final int ORIGINAL_LINE_SIZE = 3;

    private final int PPG_LINE_COLOR = 0xFFE67A7A;

    private final int PPG_LINE_SIZE = 3;

    /**
     * Pixels that span M_CORATE ECG samples or M_CORATE_PPG PPG samples; doDraw divides the view
     * width by it to get how many raw samples fit across the screen.
     */
    public float xUnite = 147.76184f;

    /**
     * setRang ignores values at or below this.
     */
    public int minH = 100;

    /**
     * Changed only through setRang; getReduce maps 65536 to a factor of 1.
     */
    private int mRang = 65536;
    float min;
    float max;
    /**
     * Size of the ECG display ring: 1024 until doDraw's layout pass sets it to MAX_SHOW_POINT.
     */
    int maxPoint = 1024;
    /**
     * Subtracted from each ECG value before scaling, so a value equal to it lands on the mid line.
     */
    public int mBaseY;
    int lastcount = 0;
    private float mReduce = 1f;

    /**
     * Points across the screen for both traces and the size of both display rings after layout.
     */
    private static final int MAX_SHOW_POINT = 272;
    private int[] mTimeSpace = new int[50];
    private List<String> mTestList = new ArrayList<>(500);
    private static final int NULL_ARRAY[] = {-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,-40000,};
    private static final int NULL_ARRAY_SIZE = NULL_ARRAY.length;
    /**
     * ECG samples per second. getReadSize multiplies elapsed milliseconds by it over 1000, and
     * doDraw uses it with xUnite to size the screen.
     */
    private static final int M_CORATE = 256;
    private static final float WAVE_CROP_FACTOR = 1.5f;
    private static final float OFFSET_STEP = 0.5f;
    /**
     * PPG samples per second, used the same way by getPpgReadSize and doDraw.
     */
    private static final int M_CORATE_PPG = 25;

    /**
     * Result of getInfo: slot count and extreme values of the ECG display ring.
     */
    public class Info{
        public int count;
        public int max;
        public int min;
    }

    public Test_PPG_ECG_SurfaceView(Context context) {
        super(context);
        init();
    }

    public Test_PPG_ECG_SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Test_PPG_ECG_SurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public Test_PPG_ECG_SurfaceView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor. getWidth and getHeight are still 0 before layout, which is why
     * doDraw recomputes the geometry whenever either is 0. The deal thread starts here, so pushes
     * are stored before the surface exists while drawing waits for surfaceCreated.
     */
    private void init() {
        mEcgBuffer = new int[ECG_BUFFER_SIZE];
        mPpgBuffer = new float[PPG_BUFFER_SIZE];
        mInputPt = 0;
        mWritePt = 0;
        mShowPt = 0;
        mIsCircle = false;
        mPaint=new Paint();
        mPpgPaint=new Paint();
        mPpgPaint.setColor(PPG_LINE_COLOR);
        mPpgPaint.setStrokeWidth(PPG_LINE_SIZE);
        mPpgPaint.setStyle(Paint.Style.STROKE);
        mPpgPaint.setAntiAlias(true);
        isRun = false;
        mSurfaceHolder = getHolder();
        mWidth = getWidth();
        mHeight = getHeight();
        mPath = new Path();
        mPpgPath = new Path();

        mDealHandlerThread = new HandlerThread("ecg_deal_thread");
        mDealHandlerThread.start();
        mDealHandler = new Handler(mDealHandlerThread.getLooper());

        // Starting ECG read size only; getReadSize recomputes it from elapsed time on every read.
        mBaseReadSize = 8.0f;
        maxAdjustValue = (int)(0.5f + mBaseReadSize/3.0f);
        mWriteCount = 0;
        mReadCount = 0;
        mStartShow = false;

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    isRun = true;
                    mIsDraw = true;
                    // After surfaceDestroyed has quit and nulled the deal thread, a new one is
                    // started so pushes are stored again.
                    if (mDealHandlerThread == null) {
                        mDealHandlerThread = new HandlerThread("ecg_deal_thread");
                        mDealHandlerThread.start();
                        mDealHandler = new Handler(mDealHandlerThread.getLooper());
                    }
                    // A cancelled TimerTask cannot be scheduled again, so teardown nulls it and a
                    // fresh one is built here.
                    if (mTask == null) {
                        mTask = createDrawTask();
                    }
                    // Checking for an existing timer keeps an earlier setNoWait or a repeated
                    // surfaceCreated from starting a second draw loop.
                    if (mDrawTimer == null) {
                        mDrawTimer = new Timer(TIMER_NAME,true);
                        mDrawTimer.scheduleAtFixedRate(mTask, 0, TIMER_SPACE);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Takes the same monitor the draw task holds around lockCanvas and post, so
                // teardown waits until a frame in progress has been posted.
                synchronized(Test_PPG_ECG_SurfaceView.this) {
                    try {

                        isRun = false;
                        mIsDraw = false;

                        if (mDrawTimer != null) {
                            mDrawTimer.cancel();
                            mDrawTimer.purge();
                            mDrawTimer = null;
                        }

                        // With mDealHandler null, addActualView and addPpgPoint drop incoming
                        // arrays instead of posting them.
                        if (mDealHandler != null) {
                            mDealHandler = null;
                        }

                        // quit discards messages still queued, so arrays posted but not yet copied
                        // into the rings are lost.
                        if (mDealHandlerThread != null) {
                            mDealHandlerThread.quit();
                            mDealHandlerThread = null;
                        }

                        if (mTask != null) {
                            mTask.cancel();
                            mTask = null;
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // -1 marks that no read has happened yet, so the first read assumes one timer period.
        mTestList.clear();
        mLastGetReadSizeTime = -1;
        mPpgLastGetReadSizeTime = -1;
    }

    /**
     * Values at or below minH leave mRang unchanged.
     */
    public void setRang(int newRang) {
        if (newRang>minH){
            mRang = (newRang);
        }
    }

    public void setReduce(float newReduce){
        // Takes a positive factor that FloatUtils.noEqual reports as different and asks setRang
        // for 65536 divided by it; for example, 2 gives 32768. Zero, negative or unchanged factors
        // are ignored.
        if (newReduce>0 && FloatUtils.noEqual(newReduce,mReduce)) {
            mReduce = newReduce;
            setRang((int)(65536/(mReduce)));
        }
    }

    public float getReduce(){
        // Derived from mRang, not mReduce: 32768 gives 2.0.
        return (65536+0f)/(mRang+0f);
    }

    public int getBaseY(){
        return mBaseY;
    }

    public int getRange(){
        return mRang;
    }

    public int getH(){
        return mHeight;
    }

    public int getW(){
        return mWidth;
    }

    /**
     * Drops buffered and displayed ECG data and restarts both ECG rings at slot 0, keeping PPG
     * state and mapData's accumulators. Before the first layout maxPoint is still 1024, so that is
     * the size of the array made here.
     */
    public void resetEcgView() {
        mEcgBuffer = new int[ECG_BUFFER_SIZE];
        mShowEcgs = new int[maxPoint];
        mInputPt = 0;
        mWritePt = 0;
        mShowPt = 0;
        mIsCircle = false;
    }



    /**
     * Stops the draw loop like surfaceDestroyed but leaves the deal thread running. Clearing
     * mStartShow keeps a restarted task idle until the push count next reaches a multiple of
     * three.
     */
    public void finishEcgShow() {
        try {
            isRun = false;
            mIsDraw = false;

            if (mDrawTimer != null) {
                mDrawTimer.cancel();
                mDrawTimer.purge();
                mDrawTimer = null;
            }

            if (mDealHandler != null) {
                mDealHandler = null;
            }

            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }

            mStartShow = false;

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the draw loop without waiting for surfaceCreated, reusing any existing task or timer.
     * mStartShow is cleared, so frames begin only after the push that next makes the count a
     * multiple of three.
     */
    public void setNoWait(){

        try {
            isRun = true;
            mIsDraw = true;
            if (mTask == null) {
                mTask = createDrawTask();
            }
            if (mDrawTimer == null){
                mDrawTimer = new Timer(TIMER_NAME,true);
                mDrawTimer.scheduleAtFixedRate(mTask, 0, TIMER_SPACE);
            }

            mStartShow = false;
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int[] getActualList() {
        // Returns the live display ring itself, in ring order; once wrapped, mShowPt marks the
        // oldest slot.
        return mShowEcgs;
    }


    /**
     * The array is read later on the deal thread, so callers must not change it after this call.
     * calcReadOffset runs even when no handler exists, so the push count still advances.
     */
    public synchronized void addActualView(final int[] original) {
        if (mDealHandler != null) {
            mDealHandler.post(new Runnable() {

                @Override
                public void run() {
                    dealEcgData(original);
                }
            });
        }
        calcReadOffset();
    }


    /**
     * Runs on the timer thread each tick, moving getReadSize's share of unread samples from
     * mEcgBuffer through mapData into mShowEcgs.
     */
    private void readEcgs() {

        // mMaxBufferLength is 0 until doDraw's layout pass, and readEcgs runs before doDraw in
        // each tick, so the first tick reads nothing.
        if (mShowEcgs == null || mMaxBufferLength == 0) {
            return;
        }

        // With mInputPt 10 and mWritePt 500 this gives (10 - 500 + 512) % 512 = 22; a backlog of
        // exactly 512 also gives 0.
        int readIndex = (mInputPt - mWritePt + ECG_BUFFER_SIZE) % ECG_BUFFER_SIZE;

        if (readIndex == 0) {
            return;
        }


        readIndex = getReadSize(readIndex);

        int[] temp = new int[readIndex];

        // Wrapping read: with mWritePt 508 and 10 samples, slots 508-511 fill temp[0..3], slots
        // 0-5 fill temp[4..9], and mWritePt becomes 6.
        if ((mWritePt+readIndex )>ECG_BUFFER_SIZE) {
            int add = ECG_BUFFER_SIZE - mWritePt;
            for (int i = 0; i < add; i++) {
                temp[i] = mEcgBuffer[mWritePt + i];
            }
            add = readIndex - add;
            for (int i = 0; i < add; i++) {
                temp[i + readIndex - add] = mEcgBuffer[i];
            }
            copyEcgData(readIndex, temp);
            mWritePt = add;
        } else {
            for (int i = 0; i < readIndex; i++) {
             if ((mWritePt+i )<ECG_BUFFER_SIZE) {
                    temp[i] = mEcgBuffer[mWritePt + i];
                }
            }
            copyEcgData(readIndex, temp);
            mWritePt += readIndex;
        }
    }

    /**
     * 获取需要读取的数据长度，按距上次读取的时间计算读取基准，再根据缓存积压量（差值的0.05倍）调整
     *
     * @param wCount 实际缓存数组变化缓存
     * @return 获取读取数据量
     */
    private int getReadSize(int wCount) {

        mReadCount++;

        int time = 0;

        if (mLastGetReadSizeTime > -1) {
            time = (int)(System.currentTimeMillis()-mLastGetReadSizeTime);
        }

        // Samples due since the last read, at M_CORATE per second: 40 ms gives 256 * 40 / 1000 =
        // 10.24, and the first call assumes 33 ms, giving 8.448.
        if (mLastGetReadSizeTime>-1) {

            mBaseReadSize = ((M_CORATE * time) * 1.0f / 1000);

        }else{
            mBaseReadSize = ((M_CORATE * TIMER_SPACE) * 1.0f / 1000);
        }

        mLastGetReadSizeTime = System.currentTimeMillis();

        // 调节量限制在[-2.508, 2.508]之间
        float tempCalcNum = ((wCount - STANDARD_DIFF) * ALPHA_COEFF);
        // 100 unread gives (100 - 76) * 0.05 = 1.2; the clamp applies from 127 unread upward and
        // from 25 down.
        if (tempCalcNum > 2.508f) {
            tempCalcNum = 2.508f;
        }
        if (tempCalcNum < -2.508f) {
            tempCalcNum = -2.508f;
        }

        // Only a backlog larger than the due amount is trimmed; otherwise everything unread is
        // taken. With 100 unread and 8.448 due the result is (int)(8.448 + 1.2 + 0.5) = 10, and
        // with 5 unread it is 5.
        if (wCount > mBaseReadSize) {
            wCount = Math.max(0, (int) (mBaseReadSize + tempCalcNum + 0.5f));
        }
        return wCount;
    }

    /**
     * 计算需要读取的数据偏移量
     */
    private void calcReadOffset() {
        // Counts ECG pushes on the caller's thread. Whenever the count is a multiple of three,
        // mStartShow is set, so the first display waits for three pushes.
        mWriteCount++;
        if (mWriteCount % 3 == 0) {
            if (!mStartShow) {
                mStartShow = true;
            }
        }
    }

    /**
     * 复制心电数据到显示数组
     *
     * @param index 需要复制的数据长度
     * @param temp  复制的数据
     */
    private void copyEcgData(int index, int[] temp) {

        // Nothing is copied until a display array exists.
        if (mShowEcgs == null) {
            return;
        }

        int[] mappingData = mapData(index, temp); //多少压缩多少数据

        if (mappingData != null && mappingData.length > 0) {
            int size = mappingData.length;
            // Wrapping write: with mShowPt 270 and 5 points, 2 go to slots 270-271 and 3 to slots
            // 0-2. mShowPt becomes 3, and mIsCircle stays set from then on.
            if (mShowPt + size>maxPoint) {
                int add = maxPoint - mShowPt;
                System.arraycopy(mappingData, 0, mShowEcgs, mShowPt, add);
                int rest = size - add;
                System.arraycopy(mappingData, add, mShowEcgs, 0, rest);
                mShowPt = rest;
                if (!mIsCircle) {
                    mIsCircle = true;
                }
            } else {
                System.arraycopy(mappingData, 0, mShowEcgs, mShowPt, size);
                mShowPt += size;

            }

        }
    }

    /**
     * Resampling state kept across calls, so a display point can fall between samples read on
     * different ticks: the fractional position and value of the last sample.
     */
    private float fCountDisp = 0.0f;
    private float fPrevCountDisp = 0.0f;
    private float iData = 0.0f;
    private float iPrevData = 0.0f;// 设置前一个值保存历史数据第一个数
    /**
     * Resamples raw ECG samples down to display points and returns null when no point is due. It
     * is only reached after doDraw has set mMaxBufferLength, because readEcgs returns early until
     * then.
     */
    private int[] mapData(int length, int[] oldData) {
            List<Integer> newData = new ArrayList<>(32);
            for (int i = 0; i < length; i++) {
                iData = oldData[i];
                // Each raw sample advances MAX_SHOW_POINT / mMaxBufferLength display points. At
                // 1080 px wide, mMaxBufferLength is 1872, so the step is about 0.145 and a point
                // comes roughly every 7 samples, never more than one per sample.
                fCountDisp += ((float) MAX_SHOW_POINT) / (float) (mMaxBufferLength);
                if (fCountDisp > 1.0f) {
                    // 在前后两个数据点之间线性插值
                    int iDataShow = (int) ((iData-iPrevData)/(fCountDisp-fPrevCountDisp)*(1-fPrevCountDisp)+iPrevData);
                newData.add(iDataShow);
                    // The remainder (0.095 in that case) carries the sub-point offset into the
                    // next sample.
                    fCountDisp -= 1.0f;
                }
                fPrevCountDisp = fCountDisp;
                iPrevData = iData;
            }

            if (newData.size()>0) {
                int[] ProcessingData = new int[newData.size()];

                for (int idx = 0;idx<ProcessingData.length;idx++){
                    ProcessingData[idx] = newData.get(idx);
                }

                return ProcessingData;
            }

        return null;
    }

    private boolean isEven(long time) {
        if ((time&1)==0){
            return true;
        }else {
            return false;
        }
    }

    private int mMaxBufferLength;//最大显示数据 = 显示区域数据/每格包含的数据点数量+1；
    private Paint mPpgPaint;
    private boolean mIsDraw = true;//绘制标志

    /**
     * Called by the draw task with the locked canvas. The first call after layout computes the
     * geometry and allocates both display rings. Each call then clears to black and draws the
     * calibration pulse, the ECG trace and the PPG trace in that order, so PPG is painted over
     * ECG.
     */
    public void doDraw(Canvas canvas) {

        if (!mIsDraw) {
            return;
        }

        if (canvas==null){
            return;
        }

        // Layout pass, repeated on every frame while width or height is still 0.
        if (mWidth==0 || mHeight==0){
            mWidth = getWidth();
            mHeight = getHeight();

            DisplayMetrics dm  = getResources().getDisplayMetrics();
            float xdpi= dm.xdpi;
            float ydpi = dm.ydpi;
            // Pixels per centimetre from the larger screen density: 400 dpi gives about 157.5.
            cm = Math.max(xdpi/2.54f,ydpi/2.54f);
            mCalcNum = cm;
            mXaddNum = xUnite/M_CORATE;
            // Raw samples that fit across the width: 1080 px gives 1080 * 256 / 147.76 ≈ 1871.1
            // ECG samples and (int)(1080 * 25 / 147.76 + 1) = 183 PPG samples.
            mShowCountNum = (mWidth*M_CORATE)/(xUnite);
            mppgShowCountNum = (int)((mWidth*M_CORATE_PPG)/(xUnite) + 1f);
            // Integer division comes first, so a height of 1000 gives 333 * 2 = 666 as the zero
            // line of both traces.
            mid = mHeight/3*2;

            mCalibrationBase = mHeight - 5;

            mXadd = mXaddNum;// 数据点间差值
            float tempXadd = mXadd;
            float tempShowCountNum = mShowCountNum;
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

            mPaint.setAntiAlias(true);
            mMaxBufferLength = ((int)tempShowCountNum+1);
            maxPoint = MAX_SHOW_POINT;
            mShowPpgs = new float[MAX_SHOW_POINT];
            // Pixels per display point, cut to a whole number: 0.5772 * 1872 / 272 ≈ 3.97 becomes
            // 3, so at 1080 px the 272 points span 813 px.
            mXadd = (int)(tempXadd*mMaxBufferLength/maxPoint);
            mShowEcgs = new int[maxPoint];
            // ECG pixels per unit are SHOW_MULTI * mCalcNum. With cm 157.5, mCalcNum becomes
            // 236.2, and a value 1000 above mBaseY is drawn 39 px below mid, since canvas y grows
            // downward.
            SHOW_MULTI = 0.00016784667f;
            mCalcNum = mCalcNum*1.5f;

        }
        if (!mIsDraw) {
            return;
        }
        // False while a frame is painted and true afterwards; surfaceDestroyed and finishEcgShow
        // clear it so frames are skipped.
        mIsDraw = false;

        canvas.drawColor(0xFF000000);
        drawBackTable(canvas, mPaint);

        mPaint.setColor(ORIGINAL_LINE_COLOR);
        mPaint.setStrokeWidth(ORIGINAL_LINE_SIZE);
        drawActualHeartRate(canvas,mPaint, mShowEcgs);
        /**
         * 绘制动脉血氧曲线
         */
        drawPpg(canvas,mPpgPaint, mShowPpgs);

        mIsDraw = true;
    }


    private float ratio =1.0f; //实际距离与背景距离比
    private int mCalibrationBase;


    /**
     * Draws a 1 px square pulse at the left edge: 5 px flat, up by calibrationLength, 5 px across,
     * back down and 5 px flat. Its height of 1.5 cm equals mCalcNum, the factor applied to ECG
     * values together with SHOW_MULTI.
     */
    public void drawBackTable(Canvas canvas, Paint paint) {
        paint.setColor(0xff00ff00);
        paint.setStrokeWidth(1);
        //校准线长度
        float calibrationLength = (cm)*1.5f;
        canvas.drawLine(0, mCalibrationBase , 5,mCalibrationBase, paint);
        canvas.drawLine(5, mCalibrationBase, 5, mCalibrationBase - calibrationLength, paint);
        canvas.drawLine(5, mCalibrationBase - calibrationLength, 10, mCalibrationBase - calibrationLength, paint);
        canvas.drawLine(10, mCalibrationBase , 10, mCalibrationBase - calibrationLength, paint);
        canvas.drawLine(10, mCalibrationBase, 15, mCalibrationBase, paint);
    }

    private int mid;


    /**
     * Built while fields are initialised, before init runs, so the first surfaceCreated or
     * setNoWait can schedule it directly.
     */
    private TimerTask mTask = createDrawTask();

    /**
     * Each tick reads ECG, then PPG, then paints, and only the painting holds the view's monitor.
     * Exceptions are caught inside run, so one failing tick does not end the Timer thread.
     */
    private TimerTask createDrawTask() {
        return new TimerTask() {
        @Override
        public void run() {
            try {
                if (isRun && mStartShow) {
                    readEcgs();

                    readPpgs();

                    synchronized (Test_PPG_ECG_SurfaceView.this) {
                        mCanvas = mSurfaceHolder.lockCanvas(null);
                        doDraw(mCanvas);
                        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

        }
        };
    }

    /**
     * 绘制心电波形图
     *
     * @param canvas 画布
     * @param paint  画笔
     * @param data   数据点
     */
    private synchronized void drawActualHeartRate(Canvas canvas, Paint paint, int[] data
    ) {
        if (data==null) {
            return;
        }

        if (data.length == 0) {
            return;
        }
        mPath.reset();

        // Before the ring first wraps, slots 0 to mShowPt - 1 are drawn from the left edge and the
        // rest of the screen stays empty.
        if (!mIsCircle) {
            float startY = mid + (int)((data[0]-mBaseY)*SHOW_MULTI*mCalcNum);
            mPath.moveTo(0, startY);
            for (int i = 1; i < mShowPt; i++) {
                if (i<maxPoint){
                int high = (int) ((data[i]-mBaseY)*SHOW_MULTI*mCalcNum)+mid;
                mPath.lineTo(mXadd * (i), high);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, paint);
        } else {
            // After wrapping, the oldest point at mShowPt goes to x = 0 and the newest ends at the
            // right edge. With mShowPt 100, slots 100-271 take positions 0-171 and slots 0-99 take
            // 172-271.
            if (mShowPt < maxPoint) {
                float startY = mid + (int) ((data[mShowPt] - mBaseY) * SHOW_MULTI * mCalcNum);
                mPath.moveTo(0, startY);
                for (int i = mShowPt + 1; i < maxPoint; i++) {
                    if (i < maxPoint) {
                        int high = (int) ((data[i] - mBaseY) * SHOW_MULTI * mCalcNum) + mid;
                        mPath.lineTo(mXadd * (i - mShowPt), high);
                    }
                }

                for (int i = 0; i < mShowPt; i++) {
                    if (i < maxPoint) {
                        int high = (int) ((data[i] - mBaseY) * SHOW_MULTI * mCalcNum) + mid;
                        mPath.lineTo(mXadd * ((maxPoint + i - mShowPt)), high);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, paint);
            } else {
                // mShowPt equal to maxPoint means the last write ended exactly at the end, so ring
                // order is already time order.
                float startY = mid + (int) ((data[0] - mBaseY) * SHOW_MULTI * mCalcNum);
                mPath.moveTo(0, startY);
                for (int i = 1; i < maxPoint; i++) {
                    if (i < maxPoint) {
                        int high = (int) ((data[i] - mBaseY) * SHOW_MULTI * mCalcNum) + mid;
                        mPath.lineTo(mXadd * (i), high);


                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, paint);
            }

        }

    }

    /**
     * Uses the same three layouts as the ECG trace over mShowPpgs and mPpgShowPt, spaced by the
     * same mXadd. Values are added to mid unscaled, as pixel offsets.
     */
    private void drawPpg(Canvas canvas, Paint paint, float[] data
    ) {
        if (data==null) {
            return;
        }

        if (data.length == 0) {
            return;
        }
        mPpgPath.reset();

        if (!mIsPpgCircle) {
            float startY1 =  mid + data[0];
            mPpgPath.moveTo( 0, startY1);
            for (int i = 1; i < mPpgShowPt; i++) {
                if (i < MAX_SHOW_POINT) {
                    float startY = mid + data[i];
                    mPpgPath.lineTo(mXadd * i, startY);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            //data绘制到画布
            canvas.drawPath(mPpgPath, paint);
        } else {
            if (mPpgShowPt < MAX_SHOW_POINT) {
                float startY1 =  mid + data[mPpgShowPt];
                mPpgPath.moveTo( 0, startY1);
                for (int i = mPpgShowPt + 1; i < MAX_SHOW_POINT; i++) {
                    if (i < MAX_SHOW_POINT) {
                        float startY = mid + data[i];
                        mPpgPath.lineTo(mXadd * (i - mPpgShowPt), startY);
                    }
                }
                for (int i = 0; i < mPpgShowPt; i++) {
                    if (i < MAX_SHOW_POINT) {
                        float startY = mid + data[i];
                        mPpgPath.lineTo(mXadd * (i + MAX_SHOW_POINT - mPpgShowPt), startY);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPpgPath, paint);
            } else {
                float startY1 =  mid + data[0];
                mPpgPath.moveTo( 0, startY1);
                for (int i = 1; i < MAX_SHOW_POINT; i++) {
                    if (i < MAX_SHOW_POINT) {
                        float startY = mid + data[i];
                        mPpgPath.lineTo(mXadd * i, startY);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPpgPath, paint);
            }
        }
    }




    public int toEcgVoltage(int iData) {
        // Multiplies before dividing in integers and truncates: 40000 gives 120000 / 65536 = 1.
        // Values beyond about ±715 million overflow the multiplication.
        return iData * 3 / 65536;
    }

    public Info getInfo() {
        // Scans every slot of the display ring, including unwritten ones that still hold 0, and
        // returns null when no ring exists.
        if (mShowEcgs==null) {
            return null;
        }

        if (mShowEcgs.length==0) {
            return null;
        }

        Info info = new Info();
        int count = mShowEcgs.length;
        if (count>0) {
            int min = mShowEcgs[0];
            int max = mShowEcgs[0];
            for (int i = 0; i < count; i++) {
                if (mShowEcgs[i] < min) {
                    min = (mShowEcgs[i]);
                } else if (mShowEcgs[i] > max) {
                    max = (mShowEcgs[i]);
                }
            }

            info.count = count;
            info.max = max;
            info.min = min;
        }


        return info;
    }




    /**
     * Runs only on the deal thread. Wrapping example: mInputPt 500 and 20 samples put 12 into
     * slots 500-511 and 8 into slots 0-7, leaving mInputPt at 8. Each array must hold at most
     * ECG_BUFFER_SIZE samples, and unread samples the writer laps are overwritten.
     */
    private void dealEcgData(int[] value) {

        int length = value.length;

        if (mInputPt + length > ECG_BUFFER_SIZE) {
            System.arraycopy(value, 0, mEcgBuffer, mInputPt, (ECG_BUFFER_SIZE - mInputPt));
            System.arraycopy(value, (ECG_BUFFER_SIZE - mInputPt), mEcgBuffer, 0, length
                    - (ECG_BUFFER_SIZE - mInputPt));
            mInputPt = length - (ECG_BUFFER_SIZE - mInputPt);
        } else {
            System.arraycopy(value, 0, mEcgBuffer, mInputPt, length);
            mInputPt += length;
        }
    }


    private void printData(int[] value) {
        StringBuilder sb = new StringBuilder(200);
        for (final int v : value) {
            sb.append(v);
            sb.append(",");
        }
    }




    private void printListData(List<String> value) {
        StringBuilder sb = new StringBuilder(200);
        for (final String v : value) {
            sb.append(v);
            sb.append(",");
        }
    }


    // 动脉血氧处理开始

    public void addPpgPoint(final float[] greenData, final int[] originData) {
		// greenData is queued for dealPpgData on the deal thread and dropped while no handler
		// exists. Unlike ECG pushes, these do not count toward mStartShow.
		if (mDealHandler != null) {
			mDealHandler.post(new Runnable() {

				@Override
				public void run() {
                    dealPpgData(greenData);
				}
			});
		}
    }


    /**
     * Same ring write as dealEcgData on the 200-slot PPG buffer: mPpgInputPt 190 and 15 values put
     * 10 at the end and 5 at the start, leaving the pointer at 5.
     */
    private void dealPpgData(float[] value) {
        int length = value.length;

        if (mPpgInputPt + length > PPG_BUFFER_SIZE) {
            System.arraycopy(value, 0, mPpgBuffer, mPpgInputPt, (PPG_BUFFER_SIZE - mPpgInputPt));
            System.arraycopy(value, (PPG_BUFFER_SIZE - mPpgInputPt), mPpgBuffer, 0, length
                    - (PPG_BUFFER_SIZE - mPpgInputPt));
            mPpgInputPt = length - (PPG_BUFFER_SIZE - mPpgInputPt);
        } else {
            System.arraycopy(value, 0, mPpgBuffer, mPpgInputPt, length);
            mPpgInputPt += length;
        }
    }

    private long mLastDrawTime=-1;

    /**
     * Same read cycle as readEcgs on the PPG ring. It waits only for mShowPpgs, which doDraw
     * allocates in the same layout pass as mMaxBufferLength.
     */
    private void readPpgs() {


        if (mShowPpgs == null) {
            return;
        }

        int readIndex = (mPpgInputPt - mPpgWritePt + PPG_BUFFER_SIZE) % PPG_BUFFER_SIZE;

        if (readIndex == 0) {
            return;
        }

        readIndex = getPpgReadSize(readIndex);

        // For 200 ticks this records the samples taken per millisecond since the previous tick; on
        // the next tick the count restarts and the list is cleared.
        if (mShowCount<PPG_BUFFER_SIZE) {
            mShowCount++;
            double d = System.currentTimeMillis() - mLastDrawTime;
            String temp = "speed:"+(readIndex*1.0d)/d;
            mTestList.add(temp);
        } else if (mShowCount==PPG_BUFFER_SIZE) {
            mShowCount = 0;
            printListData(mTestList);
            mTestList.clear();
        }
        mLastDrawTime = System.currentTimeMillis();

        // getPpgReadSize may return 0; the empty copy then maps to null and nothing is consumed
        // this tick.
        float[] temp = new float[readIndex];
        if ((mPpgWritePt+readIndex )>PPG_BUFFER_SIZE) {
            int add = PPG_BUFFER_SIZE - mPpgWritePt;
            for (int i = 0; i < add; i++) {
                temp[i] = mPpgBuffer[mPpgWritePt + i];
            }
            add = readIndex - add;
            for (int i = 0; i < add; i++) {
                temp[i + readIndex - add] = mPpgBuffer[i];
            }

            copyPpgData(readIndex, temp);
            mPpgWritePt = add;
        } else {
            for (int i = 0; i < readIndex; i++) {
                if ((mPpgWritePt+i )<PPG_BUFFER_SIZE) {
                    temp[i] = mPpgBuffer[mPpgWritePt + i];
                }
            }
            copyPpgData(readIndex, temp);
            mPpgWritePt += readIndex;
        }

    }

    /**
     * Same wrapping write as copyEcgData, over MAX_SHOW_POINT slots of mShowPpgs.
     */
    private void copyPpgData(int index, float[] temp) {

        if (mShowPpgs == null) {
            return;
        }

        float[] mappingData = mapPpgData(index, temp); //多少压缩多少数据

        if (mappingData != null && mappingData.length > 0) {
            int size = mappingData.length;
            if (mPpgShowPt + size>MAX_SHOW_POINT) {
                int add = MAX_SHOW_POINT - mPpgShowPt;
                System.arraycopy(mappingData, 0, mShowPpgs, mPpgShowPt, add);
                int rest = size - add;
                System.arraycopy(mappingData, add, mShowPpgs, 0, rest);
                mPpgShowPt = rest;
                if (!mIsPpgCircle) {
                    mIsPpgCircle = true;
                }
            } else {
                System.arraycopy(mappingData, 0, mShowPpgs, mPpgShowPt, size);
                mPpgShowPt += size;
            }

        }
    }


    /**
     * Accumulator state carried between calls, as in mapData.
     */
    private float fPpgCountDisp = 0.0f;
    private float fPpgPrevCountDisp = 0.0f;
    private float iPpgData = 0.0f;
    private float iPpgPrevData = 0.0f;// 设置前一个值保存历史数据第一个数
    /**
     * Up-samples PPG: at 1080 px each sample advances 272 / 183 ≈ 1.486 display points, so one or
     * two points come out per sample.
     */
    private float[] mapPpgData(int length, float[] oldData) {

        int maxBufferSize = mppgShowCountNum;
        List<Float> tempList = new ArrayList<>(32);
        for (int i = 0; i < length; i++) {
            iPpgData = oldData[i];
            fPpgCountDisp += ((float) MAX_SHOW_POINT) / (float) (maxBufferSize);
            iNumPoints = (int)fPpgCountDisp;
            // 每个原始数据点插值出iNumPoints个显示点
            for (int i1 = 0; i1 < iNumPoints; i1++) {
                // Point i1 sits at position 1 + i1 past the previous sample. An accumulator going
                // from 0.786 to 2.272 emits two points, at 0.214 / 1.486 and 1.214 / 1.486 of the
                // way from the previous value, each truncated to an int.
                int iDataShow = (int) ((iPpgData-iPpgPrevData)/(fPpgCountDisp-fPpgPrevCountDisp)*(1+i1-fPpgPrevCountDisp)+iPpgPrevData);
                tempList.add((float)iDataShow);
            }
            // Keeps only the fractional part so the next sample continues from it.
            fPpgCountDisp -= (float)iNumPoints;
            fPpgPrevCountDisp = fPpgCountDisp;
            iPpgPrevData = iPpgData;
        }

        if (tempList.size()>0) {
            float[] floats = new float[tempList.size()];
            for (int j = 0;j<floats.length;j++){
                floats[j] = tempList.get(j).floatValue();
            }
            return floats;
        }

        return null;
    }


    /**
     * 获取需要读取的血氧数据长度，按距上次读取的时间计算读取基准，再根据缓存积压量（差值的0.052倍）调整
     *
     * @param wCount 实际缓存数组变化缓存
     * @return 获取读取数据量
     */
    private int getPpgReadSize(int wCount) {

        int time =0;

        if (mPpgLastGetReadSizeTime>-1) {
            time = (int)(System.currentTimeMillis()-mPpgLastGetReadSizeTime);
        }


        // Due PPG samples at 25 per second: 33 ms gives 0.825 and 40 ms gives 1.0.
        if (mPpgLastGetReadSizeTime>-1) {
            mPpgBaseReadSize = ((M_CORATE_PPG * time) * 1.0f / 1000);
        }else{
            mPpgBaseReadSize = ((M_CORATE_PPG * TIMER_SPACE) * 1.0f / 1000);
        }

        mPpgLastGetReadSizeTime = System.currentTimeMillis();


        // 调节量限制在[-0.198, 0.198]之间
        float tempCalcNum = ((wCount - PPG_STANDARD_DIFF) * PPG_ALPHA_COEFF);


        // The clamp applies from 10 unread upward and from 2 down; 8 unread gives (8 - 6) * 0.052
        // = 0.104.
        if (tempCalcNum > 0.198f) {
            tempCalcNum = 0.198f;
        }
        if (tempCalcNum < -0.198f) {
            tempCalcNum = -0.198f;
        }

        // 0.825 due with 8 unread gives (int)(0.5 + 0.825 + 0.104) = 1. After a 20 ms tick, 0.5
        // due with 1 unread gives (int)(0.802) = 0, so nothing is read.
        if (wCount>mPpgBaseReadSize) {
            wCount = (int)(0.5f+mPpgBaseReadSize+tempCalcNum);
        }

        return wCount;
    }
}
