/*
 * Draws scrolling ECG waveforms onto a TextureView from a dedicated thread, paced by a 50 ms
 * SocketTimer tick. Each tick notifies mLock. The drawing thread, which waits on that lock, then
 * locks the canvas and clears it. For every registered adapter it first advances the buffer by a
 * self-adjusting number of samples, then strokes the visible samples as paths around a baseline
 * measured from mid-height. Horizontal spacing comes from grid unit, walk speed and sample rate,
 * and vertical scale from grid unit and gain. The surface listener ties the lifecycle together:
 * create() runs when the surface becomes available and stop() runs when it is destroyed.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.garvefen.hp.Config;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.RealECGActivity;
import com.garvefen.hp.event.EventNoData;
import com.garvefen.hp.event.SetHeartRate;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FunctionVerify;
import com.garvefen.hp.utils.SocketTimer;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;

public class ECGDisplayView extends TextureView implements Runnable {
    private static final String TAG = "ECGDisplayView";

    public static final boolean IS_DEBUG = true;

    /*可调*/
    private static int m_CORATE = (int) Config.getSampleRatio();
    /**
     * Per-instance sample rate, copied from the static rate. init() may halve it to 256 for this
     * view alone, while setSampleRate() rewrites both.
     */
    private int mCoRate = m_CORATE;

    /**
     * Target buffer fill level in samples, at 0.6 of the rate. It is static, so whichever instance
     * ran init() or setSampleRate() last sets it for all of them.
     */
    private static int STANDARD_DIFF = 300;

    /*重置*/
    private static boolean isReset = false;

    /**
     * Writes the static flag, so while it is true drawEcgWaveSingle() skips drawing in every
     * instance, not just this one.
     */
    public void setIsReset(boolean isDeleting) {
        ECGDisplayView.isReset = isDeleting;
    }

    private static final float SHOW_FRAME = 20f;

    private static final int MAX_LENGTH = 300;

    /**
     * 一个小方格的单位宽度
     */
    private float mUnitX = 5;
    private float mUnitY = 5;
    /**
     * With the defaults, mUnitY 5 times gain 5 gives 25 px per data unit in mOffsetY.
     */
    private int mGain = 5;//增益

    private float mWalkSpeed = 50f;// 图形的移动速度,即时间轴的坐标增加单位长度

    /**
     * With the defaults at 256 Hz this is 5*50/256 = 0.9765625 px per sample, and half that at 512
     * Hz.
     */
    private float mOffsetX = 1.0f;//相邻两数据点之间的间距
    private float mOffsetY = 1.0f;//符号缩放的倍率


    /**
     * Copy-on-write, so the drawing thread iterates a stable snapshot while other threads add or
     * remove adapters.
     */
    private List<AbstractAdapter> mAdapters;
    private boolean isRun = false;
    /**
     * When paused, the thread still wakes on every tick but locks no canvas.
     */
    private boolean isPause = false;

    private Thread mThread;
    private Paint mPaint;

    //只用来记录，调试，检测
    private boolean isMulti = false;
    /**
     * Net count of negative read-time differences. dynamicScheduleThread() raises it and decays
     * it.
     */
    private int             isMultiThreshold   = 0;
    /**
     * Number of samples that fit across the current width, recomputed each frame in doDraw().
     */
    private int mScreenPoint = 0;
    private int mCount = 0;
    private List<Float> mExaminList = new ArrayList<>(300);
    private StringBuilder mTestBuilder = new StringBuilder(900);
    @Deprecated
    private ExecutorService mThreadPool;

    private long mLastTime = 0L;
    Long timerLast = 0L;

    public static final int MILL_LONG = 1000;
    public static final long INTERVAL_TIME = 50;

    /**
     * Clamp for the per-tick read correction. init() and setSampleRate() overwrite this initial
     * value with STANDARD_DIFF/60.
     */
    private float buffAdjustMaxOffset = STANDARD_DIFF/20f;

    /**
     * Samples consumed per adapter per tick when the adapter sets no base number of its own.
     */
    private float mBaseReadSize ;
    private boolean mReadOverRemainDataIn3s = false;

    /**
     * Handshake between the timer callback, which calls notify, and run(), which calls wait.
     * pause() also takes it, so it never runs in the middle of a frame.
     */
    final Object mLock = new Object();
    List<Long> timeDiffListMulti = new CopyOnWriteArrayList<>();
    private static final float ALPHA_COEFF = 0.05f;
    /**
     * Added before the int cast in flushAdapterData() so that non-negative read counts round to
     * nearest instead of truncating.
     */
    private static final float OFFSET_STEP = 0.5f;
    private SocketTimer.TimerCallBack mTimerCallback;

    int[] count = new int[8];

    /**
     * All three constructors finish in init(), which fixes the rate-dependent values before any
     * frame is drawn.
     */
    public ECGDisplayView(Context context) {
        super(context);
        init();
    }

    public ECGDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ECGDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        XJKLog.d(TAG,"onDetachedFromWindow");
        super.onDetachedFromWindow();
    }
    private void init() {
        XJKLog.d(TAG,"------------------ init");
        mAdapters = new CopyOnWriteArrayList<>();
        // For an int this only holds when m_CORATE is exactly 512. Dropping to 256 here changes
        // only this instance's rate.
        if(Math.abs(m_CORATE-512)<1){
            // A 512 Hz source shown inside RealECGActivity with its reduce flag set is drawn at
            // 256 Hz, with 153 as the target fill level.
            if(getContext() instanceof RealECGActivity
                    &&RealECGActivity.mNeedReduceSample){
                mCoRate = 256;
                STANDARD_DIFF = 153;
            }else {
                // 0.6 of 512 is 307.2, so this matches the general formula below.
                STANDARD_DIFF = 307;
            }
        }else{
            // Other rates use 0.6 of the rate, truncated; for example 250 Hz gives 150 and 256 Hz
            // gives 153.
            double v = m_CORATE;
            STANDARD_DIFF = (int) (v * 0.6);
        }
        // For example 307/60 is about 5.12, so a single tick's read can move at most about five
        // samples away from the base count.
        buffAdjustMaxOffset = STANDARD_DIFF/60f;
        resetOffsetY();
        // This must run after mCoRate is final, because the horizontal spacing divides by it.
        resetOffsetX();

        mPaint = new Paint();
        setAlpha(0.99f);
        // Returning true from onSurfaceTextureDestroyed() lets TextureView release the
        // SurfaceTexture itself once stop() has ended the timer and thread.
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                create();
                XJKLog.i(TAG,"onSurfaceTextureAvailable");
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                stop();
                XJKLog.e(TAG,"onSurfaceTextureDestroyed");
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // mCoRate*INTERVAL_TIME is long arithmetic, so the division truncates before the float
        // conversion. At 256 Hz this is 12800/1000 = 12 samples per 50 ms tick, and at 512 Hz it
        // is 25.
        mBaseReadSize = mCoRate*INTERVAL_TIME/MILL_LONG;
    }
    /**
     * Counts negative differences. The sixth net increment switches drawing to the chunked path,
     * and resetMulti() is the only way back. Non-negative values decay the counter toward zero,
     * and counting stops once isMulti is set.
     */
    @Deprecated
    public void dynamicScheduleThread(long readTimeDiff) {
        XJKLog.d(TAG,"------------------ dynamicScheduleThread");
        if(!isMulti){
            if(readTimeDiff<0){
                if(++isMultiThreshold>5){
                    isMulti = true;
                    XJKLog.d(TAG," multithreading");
                }
            }else{
                if(isMultiThreshold>0)isMultiThreshold--;
            }
        }
    }

    /**
     * Timestamp of the previous single-pass draw. It is used only for debug timing.
     */
    private Long mLastTimeLog = 0L;
    @Override
    public void run() {
        XJKLog.d(TAG,"------------------ run");
        // This lowers the priority of the drawing thread.
        android.os.Process.setThreadPriority(10);
        timeCut = System.currentTimeMillis();
        while (isRun) {
            synchronized (mLock) {
                Canvas canvas = null;
                try {
                    // wait() releases mLock. A tick that arrives while a frame is drawing blocks
                    // in the callback until this point, so it wakes the next frame instead of
                    // being dropped.
                    mLock.wait();
                    if (!isPause) {
                        canvas = lockCanvas();
                        if (canvas != null ) {
                            doDraw(canvas);
                            unlockCanvasAndPost(canvas);
                        }
                    }
                } catch (InterruptedException e) {
                    isRun = false;
                    XJKLog.d(TAG,"ECG绘图结束");

                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != canvas) {
                        unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Starts the loop only once while running. The thread is created only when none exists, and
     * stop() nulls it so a later create() makes a fresh one. The 50 ms timer matches
     * INTERVAL_TIME, which sets mBaseReadSize.
     */
    public void create() {
        XJKLog.d(TAG,"------------------ create");
        if (!isRun) {
            isRun = true;
            if(mThread == null) {
                mThread = ThreadPoolUtils.getThread(this,"ecg-displayview");
                mThread.setPriority(Thread.MAX_PRIORITY);
                mThread.start();
            }
            mTimerCallback = new SocketTimer.TimerCallBack() {
                @Override
                public void onTimeOut() {
                    // In debug builds it records the real interval between ticks for
                    // functionVerify().
                    if(XJKApplication.debug){
                        Long nowTime = System.currentTimeMillis();
                        timeDiffListMulti.add(nowTime-timerLast);
                        timerLast = nowTime;
                    }
                    synchronized (mLock){
                        mLock.notify();
                    }
                }
            };
            SocketTimer.setCallback(mTimerCallback);
            SocketTimer.startTimer(50);
        }else{
            XJKLog.d(TAG,"error 'isRun' is true");
        }
    }

    /**
     * Only flips the flag. Setting it false ends the loop after the next wake-up.
     */
    public void setIsRun(boolean threadIsRun) {
        XJKLog.d(TAG,"------------------ setisRun");
        isRun = threadIsRun;
    }

    /**
     * Resumes only a running, paused view and re-enables every adapter.
     */
    public void start() {
        XJKLog.d(TAG,"------------------ start");
        if (isRun && isPause) {
            isPause = false;
            setAdapterEnable(true);
        }
    }

    /**
     * The timer callback is cleared first so no further ticks arrive. The interrupt then breaks
     * the wait in run(). The final notify runs even if the view was not running, which wakes any
     * thread still waiting.
     */
    public void stop() {
        XJKLog.d(TAG,"------------------ stop");
        if (isRun) {
            SocketTimer.setCallback(null);
            SocketTimer.stopTimer();

            isRun = false;
            if(mThread != null) {
                mThread.interrupt();
                mThread = null;
            }

            mTimerCallback = null;
        }
        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * The flag is set before taking mLock. Disabling adapters under the lock therefore waits for
     * any frame in progress to finish.
     */
    public void pause() {
        XJKLog.d(TAG,"------------------ pause");
        isPause = true;
        synchronized (mLock){
            setAdapterEnable(false);
            XJKLog.d(TAG,"pause");
        }
    }

    private void setAdapterEnable(boolean enable){
        XJKLog.d(TAG,"------------------ setAdapterEnable");
        List<AbstractAdapter> abstractAdapterList = getAdaptersSafe();
        for (AbstractAdapter a : abstractAdapterList) {
            a.setEnable(enable);
        }
    }

    private boolean adapterIsDisplay = true;
    public void setAdapterIsDisplay(boolean adapterIsDisplay){
        this.adapterIsDisplay = adapterIsDisplay;
    }
    /**
     * Clears the whole canvas to transparent, then, for each adapter, consumes data, draws it if
     * displayed, and passes it the visible sample count.
     */
    private void doDraw(Canvas canvas) {
        if( !isRun )return;
        mPaint.setAntiAlias(true); // 抗锯齿
        final int width = getWidth();
        final int height = getHeight();

        // The width is zero before layout, so drawing is skipped until the view has a size.
        if(width == 0){
            //View还没加载到View树中
            return;
        }

        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch (Exception e){
            XJKLog.e(TAG,"清空失败");
        }

        // For example, width 1080 at 0.9765625 px per sample gives ceil(1081/0.9765625) = 1107
        // points.
        mScreenPoint = (int) Math.ceil(
                (width+1)/ mOffsetX);
        mPaint.setStyle(Paint.Style.STROKE);
        List<AbstractAdapter> abstractAdapterList = getAdaptersSafe();
        int halfHeight = height/2;
        for (AbstractAdapter a : abstractAdapterList) {
            // Data is consumed even for hidden adapters, so their buffers keep draining at the
            // same pace as shown ones.
            flushAdapterData(a);
            if(a.isDisplay()) {
                mPaint.setStrokeWidth(a.getWaveSize());
                mPaint.setColor(a.getWaveColor());
                drawEcgWave(canvas, mPaint,a.read(), a.getBaseLine()+halfHeight);
            } 
            // Called after this frame's read with the number of points that fit on screen.
            a.resetSize(mScreenPoint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A rate of zero falls back to 256. The reduce-sample branch from init() is not applied here.
     * For example, 500 Hz gives STANDARD_DIFF 300, a clamp of 5 and a base read of 500*50/1000 =
     * 25.
     */
    public void setSampleRate(int sampleRate) {
        XJKLog.d(TAG,"------------------ ecg setSampleRate");
        m_CORATE = sampleRate;
        if(m_CORATE==0){
            m_CORATE = 256;
        }
        mCoRate = m_CORATE;
        STANDARD_DIFF = (int) (mCoRate * 0.6);
        buffAdjustMaxOffset = STANDARD_DIFF/60f;
        resetOffsetX();
        mBaseReadSize = mCoRate*INTERVAL_TIME/MILL_LONG;
    }

    /**
     * Pixels per sample, from grid unit times walk speed divided by rate.
     */
    private void resetOffsetX() {
        mOffsetX =(mUnitX * mWalkSpeed / mCoRate);
    }

    private void resetOffsetY() {
        mOffsetY = mUnitY * mGain / 1.0f;
    }

    /**
     * index accumulates the samples consumed across frames, and setIndex() resets it.
     */
    float tmpOffset = 0f;
    int index = 0 ;

    /**
     * 自适应
     * @param adapterSafe
     */
    private synchronized void flushAdapterData(AbstractAdapter adapterSafe) {
        final int size = adapterSafe.getBufferSize();
        // An empty buffer posts EventNoData only when the adapter has raised its no-data flag. The
        // read below still runs with a count of zero.
        if(size==0){
            if(adapterSafe.getBtNoData()){
                EventBus.getDefault().post(new EventNoData());
            }
        }

        tmpOffset = adapterSafe.getAdjustOffset();
        float baseNum = adapterSafe.getBaseNum();
        // Treats any value within 1e-7 of zero as unset and switches to automatic fill-level
        // tuning. Otherwise the adapter's own base number and offset are used as given.
        if(baseNum>-0.0000001&&baseNum<0.0000001) {
            //未设置基数时按缓冲区与标准数据量的差值调整本次读取数量
            baseNum = mBaseReadSize;
            tmpOffset = (size-STANDARD_DIFF)/20f;
            tmpOffset = Math.min(tmpOffset,buffAdjustMaxOffset);
            tmpOffset = Math.max(tmpOffset,buffAdjustMaxOffset*-1);
        }
        int size0 = (int) (size > baseNum ? (baseNum + tmpOffset+OFFSET_STEP) :size );
        adapterSafe.flushData(size0);
        // Incremented once per adapter per frame, so with two adapters the posted count grows by
        // both reads.
        index+=size0;
        EventBus.getDefault().post(new SetHeartRate(index));
    }
    public void setIndex(int index){
        this.index = index;
    }

    /**
     * 多线程绘图
     *
     * @param canvas 画布
     * @param paint 画笔
     * @param data 数据
     * @param baseLine 基线
     */
    @Deprecated
    private void drawEcgWaveMultitask(final Canvas canvas, final Paint paint, final float[] data, final int baseLine) {
        int paintCount = Math.min(data.length, mScreenPoint);
        int SUB_COUNT = 512;
        final int count = (int) Math.ceil((paintCount * 1.0f) / SUB_COUNT);
        if (count > 1) {
            Semaphore semaphore = new Semaphore(0);
            int index = 0;
            for (int ii = 0; ii < count; ii++) {
                final int doSize = Math.min(paintCount, SUB_COUNT + 1);
                final int doIndex = index;
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        drawEcgWaveSingle(canvas, paint, data, doIndex, doSize, baseLine);
                        semaphore.release();
                    }
                });

                paintCount -= SUB_COUNT;
                index += SUB_COUNT - 1;
            }
            try {
                semaphore.acquire(count);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (count == 1) {
            drawEcgWaveSingle(canvas, paint, data, 0, data.length, baseLine);
        }
    }
    List<Long> drawTimeDiffListMulti = new CopyOnWriteArrayList<>();
    List<Long> executeTimeListMulti = new CopyOnWriteArrayList<>();
    /**
     * 单线程绘图
     *
     * @param canvas 画布
     * @param paint 画笔
     * @param data 数据
     * @param baseline 基线
     */
    private void drawEcgWaveSingle(final Canvas canvas, final Paint paint, final float[] data, int startIndex,
                                   int range, final int baseline) {
        if (isReset) return;
        if(XJKApplication.debug){
            Long drawTimeDiff = System.currentTimeMillis()-mLastTimeLog;
            mLastTimeLog = System.currentTimeMillis();
            drawTimeDiffListMulti.add(drawTimeDiff);
        }
        final int endIndex = startIndex+range;
        Path path = new Path();
        boolean isLineToOrMove = false;
        float offset = startIndex*mOffsetX;
        float x,y;
        for (int i = startIndex; i < endIndex; offset+=mOffsetX,i++) {
            final float calcP = data[i];
            // Negative infinity ends the current line: what has been built is drawn and a new
            // subpath begins at the next real point.
            if (AbstractAdapter.isPlacePoint(calcP)) {
                if(isLineToOrMove) {
                    drawPath(path, paint, canvas);
                    path.reset();
                    isLineToOrMove = false;
                }
            } else if(!AbstractAdapter.isSpacePoint(calcP)){
                x = offset;
                y = baseline + calcP*mOffsetY;
                if(isLineToOrMove){
                    path.lineTo(x,y);
                }else{
                    path.moveTo(x,y);
                    isLineToOrMove = true;
                }
            }
        }
        // Draws the last open segment, which no break point has flushed.
        if(isLineToOrMove) {
            drawPath(path, paint, canvas);
        }
        if(XJKApplication.debug){
            long executeTime = System.currentTimeMillis()-mLastTimeLog;
            executeTimeListMulti.add(executeTime);
        }

    }

    /**
     * 绘制心电图
     *
     * @param canvas 画布
     * @param paint 画笔
     * @param data 数据
     * @param baseline 基线
     */
    private void drawEcgWave(final Canvas canvas, final Paint paint, final float[] data, final int baseline) {
        if (data == null || data.length == 0) {
            XJKLog.d(TAG,"获取数据失败，return 不绘制波形");
            return;
        }
        if(isMulti){
            drawEcgWaveMultitask(canvas,paint,data,baseline);
        }else{
            drawEcgWaveSingle(canvas,paint,data,0,Math.min(data.length,mScreenPoint),baseline);
        }
    }

    /**
     * Skips empty paths, such as when two break points are adjacent.
     */
    private void drawPath(Path path, Paint paint, Canvas canvas){
        if (null != canvas && !path.isEmpty()) {
            canvas.drawPath(path, paint);
        }
    }

    private List<AbstractAdapter> getAdaptersSafe(){
        return mAdapters;
    }


    private void resetMulti(){
        if(XJKApplication.debug){
            XJKLog.d(TAG,"------------------ ecg resetMulti");
        }
        isMulti = false;
        isMultiThreshold = 0;
    }

    /**
     * 添加适配器用来画线
     * @param a
     */
    public void addAdapter(AbstractAdapter ... a) {
        if(a == null)return;
        for (AbstractAdapter abstractAdapter : a) {
            addAdapter(abstractAdapter);
        }
    }

    /**
     * contains() uses equals(), so an adapter already in the list is not added again.
     */
    public void addAdapter(AbstractAdapter a) {
        XJKLog.d(TAG,"------------------ ecg addAdapter");
        List<AbstractAdapter> abstractAdapters = mAdapters;
        if(abstractAdapters.contains(a)){
            return;
        }
        abstractAdapters.add(a);
    }

    /**
     * 移除适配器
     * @param a 适配器
     */
    public void removeAdapter(AbstractAdapter a) {
        mAdapters.remove(a);
    }

    /**
     * 设置增益
     * @param gain
     */
    public void setGain(int gain) {
        mGain = gain;
        resetMulti();
        resetOffsetY();
    }

    /**
     * 设置时间轴移动速度
     * @param walkSpeed 移动速度
     */
    public void setWalkSpeed(float walkSpeed) {
        mWalkSpeed = walkSpeed;
        resetMulti();
        resetOffsetX();
    }

    /**
     * 设置对应的X方向格子1.0f为单位
     * @param x
     */
    public void setUnitX(float x) {
        this.mUnitX = x;
        resetOffsetX();
    }

    /**
     * 设置对应的Y方向格子1.0f为单位
     * @param y
     */
    public void setUnitY(float y) {
        this.mUnitY= y;
        resetOffsetY();
    }

    /**
     * Logs the values joined with a trailing comma. A null or empty list logs nothing.
     */
    private void printList(List<Float> floatList) {
        mTestBuilder.delete(0, mTestBuilder.length());
        if (floatList != null && floatList.size() > 0) {
            for (int i = 0, count = floatList.size(); i < count; i++) {
                mTestBuilder.append(floatList.get(i));
                mTestBuilder.append(",");
            }
            XJKLog.d("ecgdebug","test Data:"+mTestBuilder.toString());
        }
    }

    /**
     * Subclasses own the sample buffer: getBufferSize() reports pending samples, flushData(n)
     * consumes n, read() returns the array to draw, and resetSize() receives the screen point
     * count. The base class holds display settings and the optional fixed read rate.
     */
    public static abstract class AbstractAdapter {
        //移除标志
        public static final float INFINITY_POINT = Float.NEGATIVE_INFINITY;
        //Nan标志
        public static final float NAN_POINT = 0f / 0f;
        private static final int WAVE_SIZE = 2;
        /**
         * Opaque black in ARGB.
         */
        private static final int WAVE_COLOR = 0xFF000000;

        protected int readNum;
        protected int size;

        private boolean mDisplay = true;
        private int mBaseLine = 0;
        private boolean mEnable = true;
        /**
         * Zero means the view sizes each read from the buffer fill level. A non-zero value fixes
         * the base read count, with mAdjustOffset added to it.
         */
        private float mBaseNum = 0f;
        private float mAdjustOffset = 0f;
        protected int capacity;
        protected int mWaveSize = WAVE_SIZE;// 波形的像素宽度
        protected int mWaveColor = WAVE_COLOR;

        private boolean mBtNoData = false;


        public int size(){
            return size;
        }

        public int getCapacity() {
            return capacity;
        }

        public boolean isDisplay() {
            return mDisplay;
        }

        public void setDisplay(boolean isDisplay) {
            this.mDisplay = isDisplay;
        }
        //基线
        public int getBaseLine() {
            return mBaseLine;
        }
        public void setBaseLine(int baseline) {
            this.mBaseLine = baseline;
        }

        //波形大小
        public int getWaveSize() {
            return mWaveSize;
        }
        //波形大小
        public void setWaveSize(int mWaveSize) {
            this.mWaveSize = mWaveSize;
        }
        //波形颜色
        public int getWaveColor() {
            return mWaveColor;
        }
        //波形颜色
        public void setWaveColor(int mWaveColor) {
            this.mWaveColor = mWaveColor;
        }
        public boolean isEnable() {
            return mEnable;
        }
        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }

        public abstract int getBufferSize();


        public void setAdjustOffset(float offset) {
            this.mAdjustOffset = offset;
        }
        public float getAdjustOffset(){
            return this.mAdjustOffset;
        }

        public void setBaseNum(float baseNum) {
            this.mBaseNum = baseNum;
        }
        public float getBaseNum(){
            return this.mBaseNum;
        }

        public int getReadNum(){
            return readNum;
        }
        public abstract float[] read();

        public abstract void resetSize(int size);

        public abstract void flushData(int readSize);

        public abstract void add(float[] day);

        public boolean getBtNoData(){
            return mBtNoData;
        }

        public void setBtNoData(boolean btNoData){
            mBtNoData = btNoData;
        }

        /**
         * Negative infinity compares equal to itself, so == is enough here.
         */
        public static boolean isPlacePoint(float point) {
            return point == INFINITY_POINT;
        }

        public static boolean isSpacePoint(float point) {
            return Float.isNaN(point);
        }
    }

    /**功能验证*/
    public void functionVerify(){
        if(XJKApplication.debug){
            if(!isMulti){
                FunctionVerify.calcSingleThreadStatistic(drawTimeDiffListMulti,"drawTimeDiffList");
                FunctionVerify.calcSingleThreadStatistic(executeTimeListMulti,"executeTimeList");
                FunctionVerify.calcSingleThreadStatistic(timeDiffListMulti,"timerLast");
            }else{
                FunctionVerify.calcMutiThreadStatistic(drawTimeDiffListMulti,"drawTimeDiffList");
                FunctionVerify.calcMutiThreadStatistic(executeTimeListMulti,"executeTimeList");
            }
        }
    }

    /**
     * Sets the static reset flag so every view stops drawing. After about 500 ms a background
     * thread clears it and, if more than one adapter is registered, removes the first. An
     * interrupted sleep still goes on to both steps.
     */
    public void clear() {
        isReset = true;
        XJKLog.d(TAG,"clear 设置isReset 为true");
        ThreadPoolUtils.getThread(new Runnable() {
            @Override
            public void run() {
                XJKLog.d(TAG,"clear 设置isReset RUN ");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                XJKLog.d(TAG,"clear 设置isReset 为false");
                isReset = false;
                if(mAdapters.size()>1){
                    mAdapters.remove(0);
                }
            }
        }).start();
    }

    /**
     * Set when run() starts.
     */
    long timeCut;


}
