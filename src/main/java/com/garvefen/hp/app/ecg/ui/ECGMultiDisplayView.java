/*
 * Draws scrolling multi-channel ECG waveforms on a TextureView. When the surface becomes
 * available, create() starts a drawing thread and a SocketTimer that ticks every INTERVAL_TIME ms.
 * Each tick notifies mLock, and the waiting thread then draws one frame. In each frame the canvas
 * is cleared, and each adapter flushes a frame's worth of samples, sized to keep its backlog near
 * STANDARD_DIFF, draws its channels as paths, and is then resized to the visible point count. The
 * fields m_CORATE, STANDARD_DIFF and isReset are static, so every instance shares them.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.RealECGActivity;
import com.garvefen.hp.event.EventNoData;
import com.garvefen.hp.event.SetHeartRate;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.SocketTimer;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class ECGMultiDisplayView extends TextureView implements Runnable {

    private static final String TAG = "ECGMultiDisplayView";

    /**
     * Sets the initial capacity of mExaminList and, times three, of mTestBuilder.
     */
    private static final int MAX_LENGTH = 300; // 采样数据缓冲区的大小
    /**
     * Divisor that spreads the backlog error over frames when no base count is set: a backlog 40
     * points above STANDARD_DIFF gives 40 / 20 = 2 extra points per frame, before clamping.
     */
    private static final float SHOW_FRAME = 20f;  //除以 CDRC 得到的是需要多少帧数据 50ms一帧
    /**
     * Target number of buffered samples; init() recomputes it from m_CORATE, so the value 300 only
     * feeds the first value of buffAdjustMaxOffset.
     */
    private static int STANDARD_DIFF = 300;

    private static final float ALPHA_COEFF = 0.05f;
    /**
     * Timer period in ms; also used in init() to size mBaseReadSize.
     */
    public static final long INTERVAL_TIME = 50; // 绘制波形的间隔时间 毫秒
    private static final float OFFSET_STEP = 0.5f;
    /**
     * Static, so setSampleRate on one view changes the rate that every later init() and
     * resetOffsetX() sees.
     */
    private static int m_CORATE = 256; //采样率

    public static final boolean IS_DEBUG = true; // 是否调试模式
    public static final int MILL_LONG = 1000; // 转换成毫秒数

    /**
     * 画笔
     **/
    private Paint mPaint;

    /**
     * Per-channel gain; channel j uses mGain[min(j, length - 1)], so the last entry repeats for
     * any extra channels.
     */
    private float mGain[] = {5f}; // 增益

    private float mWalkSpeed = 50.f; // 走速 mm/s

    private float mUnitX = 5f; // 横向一格刻度表示的毫米数
    private float mUnitY = 5f; // 纵向一格刻度表示的毫米数

    /**
     * Pixels per sample, set by resetOffsetX as mUnitX * mWalkSpeed / m_CORATE; with the defaults
     * at 256 Hz this is 250 / 256 = 0.9765625.
     */
    private float mOffsetX = 1f; // X 坐标偏移量，用来确定两点之间的间隔
    /**
     * Recomputed for every sample in drawMultiEcgWave as mUnitY * gain, for example 5 * 5 = 25
     * pixels per data unit.
     */
    private float mOffsetY = 1f; // Y 坐标偏移量，用来确定两点之间的间隔

    private Thread mThread;

    /**
     * Copy-on-write, so the drawing thread can iterate while other threads add or remove adapters
     * without a ConcurrentModificationException.
     */
    private List<AbstractAdapter> mAdapters = new CopyOnWriteArrayList<>(); // 缓冲区

    /**
     * Set by create() and cleared by stop() or by an interrupt; the drawing loop and doDraw both
     * check it.
     */
    private boolean isRun = false; // 当前的状态
    private boolean isPause = false; // 暂停状态

    private int mScreenPoint = 0;
    private int mCount = 0;

    private List<Float> mExaminList = new ArrayList<>(MAX_LENGTH); // 测试使用的数据
    private StringBuilder mTestBuilder = new StringBuilder(MAX_LENGTH * 3); //返回的字符串

    /**
     * Samples consumed per frame when an adapter has no base count of its own; set at the end of
     * init().
     */
    private float mBaseReadSize; //每帧基础读取的点数

    private long mLastTime = 0;
    Long timerLast = 0l;

    /**
     * The initial 15 (300 / 20) is replaced in init() by STANDARD_DIFF / 60.
     */
    private float buffAdjustMaxOffset = STANDARD_DIFF / SHOW_FRAME;
    private boolean mReadOverRemainDataIn3s = false;  //是否连续3次大于标准阙值

    @Override
    protected void onDetachedFromWindow() {
        XJKLog.d(TAG,"onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    public ECGMultiDisplayView(Context context) {
        super(context);
        init();
    }

    public ECGMultiDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ECGMultiDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化所用到的参数
     */
    private void init() {
        XJKLog.d(TAG,"------------------ init");

        //根据不同的采样率 不同的阈值
        if(Math.abs(m_CORATE-512) <1) {//512 采样率降采样处理
            if(getContext() instanceof RealECGActivity && RealECGActivity.mNeedReduceSample)
            {
                m_CORATE = 256;
                STANDARD_DIFF = 153;
            }else {
                STANDARD_DIFF = 307;
            }
        }
        else {
            STANDARD_DIFF = (int)(m_CORATE*0.6);
        }
        // Caps the per-frame read correction: 153 / 60 = 2.55 points.
        buffAdjustMaxOffset = STANDARD_DIFF / 60.0f;

        // Must run after m_CORATE may have been changed above, since the spacing divides by the
        // rate.
        resetOffsetX();

        mPaint = new Paint();
        this.setAlpha(0.99f);
        // Ties the drawing thread to the surface lifecycle, so create() and stop() run as the
        // surface appears and goes away.
        super.setSurfaceTextureListener(new SurfaceTextureListener() {//定义时使用接口实现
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
                // Returning true lets the framework release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

        });
        // Integer arithmetic truncates: 256 * 50 / 1000 = 12800 / 1000 = 12, not 12.8.
        mBaseReadSize = m_CORATE*INTERVAL_TIME/MILL_LONG;    //每50ms
    }

    @Override
    public void run() {
        XJKLog.d(TAG,"------------------ run");
        // Lowers the thread's priority, after create() had raised it to MAX_PRIORITY before start.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        timeCut = System.currentTimeMillis();

        while (isRun) {
            synchronized (mLock) {
                Canvas canvas = null;
                try {
                    // Releases mLock until the timer callback or stop() notifies, so one frame is
                    // drawn per timer tick.
                    mLock.wait();
                    if (isPause) {
                        // While paused, the tick is consumed without drawing and the last frame
                        // stays on screen.
                        continue;
                    }
                    canvas = lockCanvas();
                    if (null == canvas) {
                        // lockCanvas returns null when the surface cannot be locked; the frame is
                        // skipped.
                        continue;
                    }
                    doDraw(canvas);
                    unlockCanvasAndPost(canvas);
                } catch (InterruptedException e) {
                    // stop() interrupts the thread, which ends the loop here.
                    isRun = false;
                    XJKLog.d(TAG,"ECG绘图结束");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Posts the canvas even after a drawing error so that the surface is unlocked
                    // for the next frame.
                    if (null != canvas) {
                        unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    //间隔时间
    long timeCut = 0;

    final Object mLock = new Object();
    public void create() {
        // 打开绘图线程
        if (!isRun) {
            isRun = true;
            // The thread is created only once; stop() sets mThread to null so a later create()
            // builds a new one.
            if (null == mThread) {
                mThread = ThreadPoolUtils.getThread(this, "ecg-displayview");
                mThread.setPriority(Thread.MAX_PRIORITY);
                mThread.start();
            }

            mTimerCallback = new SocketTimer.TimerCallBack() {
                @Override
                public void onTimeOut() {
                    if(XJKApplication.debug) {
                        Long time = System.currentTimeMillis();

                        // Debug only: records the interval between timer ticks.
                        timeDiffListMulti.add(time - timerLast);
                        timerLast = time;
                    }
                    synchronized (mLock) {
                        // Wakes the drawing thread waiting in run().
                        mLock.notify();
                    }
                }
            };
            SocketTimer.setCallback(mTimerCallback);
            SocketTimer.startTimer(INTERVAL_TIME);

        } else {
            XJKLog.d(TAG,"error 'isRun' is true");
        }
    }

    /**
     * @param run the isRun to set
     */
    public void setIsRun(boolean run) {
        this.isRun = run;
    }

    private SocketTimer.TimerCallBack mTimerCallback;
    /**
     * 开始动作
     */
    public void start() {
        // Only resumes from pause; the thread and timer are started by create().
        if (isRun) {
            if (isPause) {
                this.isPause = false;
                setAdapterEnable(true);
            }
        }
    }

    /**
     * 停止绘图
     */
    public void stop() {
        XJKLog.d(TAG,"------------------ stop");
        if (isRun) {
            // The callback is cleared before the timer stops so that no further ticks reach this
            // view.
            SocketTimer.setCallback(null);
            SocketTimer.stopTimer();
            isRun = false;
            if (null != mThread) {
                // Throws InterruptedException into the waiting thread, which then leaves its loop.
                mThread.interrupt();
                mThread = null;
            }
            mTimerCallback = null;
        }
        // Notifies even when the view was not running, so a waiting thread still wakes and
        // rechecks isRun.
        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * 停在当前的界面
     */
    public void pause() {
        XJKLog.d(TAG,"------------------ pause");
        // Set before the adapters are disabled, so the next tick skips drawing.
        isPause = true;
        synchronized (mLock) {
            setAdapterEnable(false);
            XJKLog.d(TAG,"pause");
        }
    }

    private void setAdapterEnable(boolean enable) {
        XJKLog.d(TAG,"------------------ setAdapterEnable");
        for (AbstractAdapter adapter : getAdaptersSafe()) {
            adapter.setEnable(enable);
        }
    }

    /**
     * Writes the static flag, so it affects every instance.
     */
    public void setIsReset(boolean reset) {
        this.isReset = reset;
    }
    private static boolean isReset = false;

    private void doDraw(Canvas canvas) {
        if (!isRun) {
            return;
        }
        mPaint.setAntiAlias(true);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // A zero width would make the point count meaningless, so nothing is drawn.
        if (0 == viewWidth) {
            return;
        }
        try {
            // 清除屏幕
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch (Exception e) {
            XJKLog.e(TAG,"e:" + e);
        }

        // 根据达到最后一个点的点位计算当前点偏移量
        mScreenPoint = (int) (Math.ceil((viewWidth+1) / mOffsetX));

        mPaint.setStyle(Paint.Style.STROKE);

        for (AbstractAdapter adapter : getAdaptersSafe()) {
            //1. 获取头数据
            flushAdapterData(adapter);

            if (adapter.isDisplay()) {
                    drawMultiEcgWave(canvas, mPaint, adapter);
            }

            // Tells the adapter how many points the screen holds, after drawing.
            adapter.resetSize(mScreenPoint);
        }

        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fixes a zero rate at 256. STANDARD_DIFF and mBaseReadSize keep their init() values, and
     * mOffsetX changes only on the next setWalkSpeed or setUnitX.
     */
    public void setSampleRate(int rate) { //外部设置采样率
        m_CORATE = rate;
        if(m_CORATE == 0)
        {
            m_CORATE = 256;
        }
    }

    /**
     * 根据步速重新计算每个点的横向位移
     */
    private void resetOffsetX() {
        mOffsetX = mUnitX * mWalkSpeed / m_CORATE;
    }


    private synchronized void flushAdapterData(AbstractAdapter adapter) { //从方法的底部读取数据
        // Only adapters with at least one channel are flushed; the backlog is measured on channel
        // 0.
        if (null != adapter && adapter.getChannel() > 0) {  //读取数据
            int bufferSize = adapter.getBufferSize(0);
            // Posts EventNoData only when the buffer is empty and the adapter has its no-data flag
            // set.
            if(bufferSize == 0 && adapter.getBtNoData())
            {
                EventBus.getDefault().post(new EventNoData());
            }
            int readNum = bufferSize;
            float offsetNum = adapter.getAdjustOffset();
            float baseNum = adapter.getBaseNum();
            // A base count of zero means the adapter has none, so the view's default is used with
            // a clamped backlog correction. With STANDARD_DIFF 153, a backlog of 200 gives +2.35
            // and reads (int)(12 + 2.35 + 0.5) = 14 points. A backlog of 100 clamps to -2.55 and
            // reads 9.
            if(baseNum > -0.0000001 && baseNum < 0.0000001)  //没有格式化数据时
            {
                baseNum = mBaseReadSize;
                offsetNum = Math.max(Math.min(((bufferSize-STANDARD_DIFF) / SHOW_FRAME),buffAdjustMaxOffset), buffAdjustMaxOffset*-1);
            }

            // A backlog no larger than the base count is drained in full.
            if (bufferSize > baseNum) {
                readNum = (int)(baseNum + offsetNum + 0.5f);//0.5f 四舍五入
                adapter.flushData(readNum);
            } else {
                adapter.flushData(bufferSize); //1 -- 50说明有数据进来了，读这么这些点，快速清理掉
            }
            // Posts the heart-rate event with this view's index once per flushed adapter per
            // frame.
            EventBus.getDefault().post(new SetHeartRate(index));
        }
    }

    public void setIndex(int mIndex)
    {
        this.index = mIndex;
    }
    /**
     * 绘制当前走纸速度下的 ECG 波形
     *
     * @param canvas      当前画板
     * @param adapter    数据缓冲区
     */
    private void drawMultiEcgWave(Canvas canvas, Paint paint, AbstractAdapter adapter) {
        // One row per channel, one value per sample.
        float[][] showData = adapter.read();

        if(null != showData && showData.length != 0) {
            // Skips drawing while clear() holds the reset flag.
            if(isReset) {
                return;
            }
            Log.e("Debug_ecg", "data:"+showData.length+","+showData[0].length);
            if (XJKApplication.debug) {
                // Debug only: records the time between draws and marks the start of this draw.
                Long time = System.currentTimeMillis() - mLastTimeLog;
                mLastTimeLog = System.currentTimeMillis();
                drawTimeDiffListMulti.add(time);
            }
            int viewHeight = this.getHeight();
            float x = 0;
            // The width is set before the paths are drawn, so it applies to this adapter's wave.
            mPaint.setStrokeWidth(adapter.getWaveSize());
            for (int j = 0; j < showData.length; j++) {
                float stopX = 0;
                Path path = new Path();
                // Each channel j takes its own colour from the adapter.
                mPaint.setColor(adapter.getWaveColor(j));
                x = 0;
                //每个心电画图的开始位置
                int mCanvasX = viewHeight / 2 + adapter.getBaseLine(j, viewHeight);
                boolean isDraw = false;
                // Never draws past the points that fit on screen.
                int loopMax = Math.min(showData[j].length, mScreenPoint);
                for (int i = 0; i < loopMax; i++) {
                    float data = showData[j][i];
                    // A NEGATIVE_INFINITY placeholder ends the current path and advances x,
                    // leaving a gap.
                    if (AbstractAdapter.isPlacePoint(data)) {
                        if (isDraw) {
                            // 画到分割点 断定当前频率或者节律有突变，隔出一段空白
                            canvas.drawPath(path, paint);
                            path.reset();
                            isDraw = false;
                        }
                        x += mOffsetX;
                        continue;
                    }

                    // NaN ends the current path and advances x, so a blank gap is left across the
                    // skipped width.
                    if (AbstractAdapter.isSpacePoint(data)) {
                        // 中断点 断定丢失某些数据点，留出一段空白
                        if (isDraw) {
                            canvas.drawPath(path, paint);
                            path.reset();
                            isDraw = false;
                        }
                        x += mOffsetX;
                        continue;
                    }

                    // Falls back to 10 when no gain array is set.
                    float gain = 10;
                    if (null != mGain && mGain.length != 0) {
                        gain = mGain[Math.min(j, mGain.length - 1)];
                    }
                    mOffsetY = mUnitY * gain / 1f;
                    // Canvas y grows downward, so positive data moves the trace down; with a
                    // height of 600, a baseline offset of 0 and a value of 1.2, h = 300 + 25 * 1.2
                    // = 330. The value is then clamped to 0 through viewHeight.
                    float h = mCanvasX + mOffsetY * data;
                    if (h < 0) {
                        stopX = 0f;
                    } else if (h > viewHeight) {
                        stopX = viewHeight;
                    } else {
                        stopX = h;
                    }

                    // The first point after a gap starts a new subpath instead of joining across
                    // the gap.
                    if (isDraw) {
                        path.lineTo(x, stopX);
                    } else {
                        path.moveTo(x, stopX);
                        isDraw = true;
                    }
                    x += mOffsetX;
                }

                // Draws the last open segment of this channel.
                if (isDraw) {
                    canvas.drawPath(path, paint);
                }
            }

            if (XJKApplication.debug) {
                Long time = System.currentTimeMillis() - mLastTimeLog;
                // Debug only: the time taken by this draw since its start was marked above.
                executeTimeListMulti.add(time);
            }
        }else {
            Log.e("Debug_ecg", "data null");
        }
    }

    List<Long> timeDiffListMulti = new CopyOnWriteArrayList<>();
    /**
     * Value sent in each SetHeartRate event; set through setIndex.
     */
    int index = 0;
    List<Long> drawTimeDiffListMulti = new CopyOnWriteArrayList<>();
    List<Long> executeTimeListMulti = new CopyOnWriteArrayList<>();

    private Long mLastTimeLog = 0l;

    /**
     * Returns the live copy-on-write list; each for-each loop iterates over a snapshot.
     */
    private List<AbstractAdapter> getAdaptersSafe() {
        return mAdapters;
    }

    /**
     * 设置数据适配器
     *
     * @param datas
     */
    public void addAdapter(AbstractAdapter... datas) {
        // A null varargs array is ignored; each element goes through the single-adapter overload.
        if (null == datas) {
            return;
        }
        for (AbstractAdapter data : datas) {
            addAdapter(data);
        }
    }

    /**
     * 设置数据适配器
     *
     * @param data
     */
    public void addAdapter(AbstractAdapter data) {
        XJKLog.d(TAG,"------------------ ecg addAdapter");
        // Duplicates, judged by equals, are not added twice.
        if (!mAdapters.contains(data)) {
            mAdapters.add(data);
        }
    }

    /**
     * 取消数据显示
     */
    public void removeAdapter(AbstractAdapter adapter) {
        mAdapters.remove(adapter);
    }

    /**
     * 设置增益
     *
     * @param gain
     */
    public void setGain(float... gain) {
        // Keeps the caller's array itself; later changes to it affect drawing.
        mGain = gain;
    }

    /**
     * 设置走纸速度
     *
     * @param walkSpeed
     */
    public void setWalkSpeed(float walkSpeed) {
        mWalkSpeed = walkSpeed;
        resetOffsetX();
    }

    /**
     * 设置横向单位
     *
     * @param unitX
     */
    public void setUnitX(float unitX) {
        mUnitX = unitX;
        resetOffsetX();
    }

    /**
     * 设置纵向单位
     *
     * @param unitY
     */
    public void setUnitY(float unitY) {
        // Takes effect on the next frame, because mOffsetY is recomputed for each sample.
        mUnitY = unitY;
    }

    private void printList(List<Float> list) {
        // Empties the shared builder so that each call logs only its own list.
        mTestBuilder.delete(0, mTestBuilder.length());
        if (null != list && list.size() > 0) {
            int length = list.size();

            for (int i = 0; i < length; i++) {
                mTestBuilder.append(list.get(i));
                mTestBuilder.append(",");
            }
            XJKLog.d("ecgtester", "test Data:" + mTestBuilder.toString());
        }
    }

    /**
     * Contract for a per-channel sample buffer that the view flushes, reads and resizes each
     * frame, with display, colour, baseline and read-rate settings.
     */
    public static abstract class AbstractAdapter {
        /**
         * Count of samples added since the last sampling.
         */
        protected int size; // 相较于上次采样点的新增个数
        protected int capacity; // 实际存储的长度
        /**
         * These markers match isSpacePoint (NaN) and isPlacePoint (NEGATIVE_INFINITY), which the
         * view turns into gaps.
         */
        public static final float NAN_POINT = Float.NaN;
        public static final float INFINITY_POINT = Float.NEGATIVE_INFINITY;

        private boolean mDisplay = true;
        private int mBaseLine = 0;
        private boolean mEnable = true;

        protected int mWaveSize = 2;
        public int size() {
            return size;
        }
        public int getCapacity()
        {
            return capacity;
        }

        public abstract int getChannel();

        public abstract void add(float[][] datas);

        public abstract void add(int index, float[] data);

        public abstract float[] read(int channel);

        public abstract float[][] read();

        public abstract void flushData(int size);

        public abstract void flushData(int readNum, int i);

        public abstract void resetSize(int size);

        public static boolean isPlacePoint(float data) {
            return data == Float.NEGATIVE_INFINITY;
        }

        public static boolean isSpacePoint(float data) {
            return Float.isNaN(data);
        }

        public boolean isDisplay() {
            return mDisplay;
        }

        public void setDisplay(boolean display) {
            this.mDisplay = display;
        }

        /**
         * The base version ignores both arguments and gives every channel the same offset.
         */
        public int getBaseLine(int index, int viewHeight) {
            return mBaseLine;
        }

        public void setBaseLine(int baseLine) {
            mBaseLine = baseLine;
        }

        public int getWaveSize() {
            return mWaveSize;
        }

        public void setWaveSize(int size) {
            mWaveSize = size;
        }

        private static final int WAVE_COLOR = Color.BLACK;
        private static final int WAVE_SIZE = 2;
        protected int[] mWaveColor;
        private int defaultColor = WAVE_COLOR;

        /**
         * Falls back to black when no colours are set or the index is past the array.
         */
        public int getWaveColor(int index) {
            if(null != mWaveColor && index < mWaveColor.length)
            {
                return mWaveColor[index];
            }
            else
            {
                return defaultColor;
            }
        }

        public void setWaveColor(int... waveColor) {
            this.mWaveColor = waveColor;

        }

        public boolean isEnable() {
            return mEnable;
        }

        public void setEnable(boolean enable) {
            mEnable = enable;
        }

        /**
         * Zero means the view computes both the read count and its clamped correction itself. A
         * non-zero value makes the view use it together with mAdjustOffset, unclamped.
         */
        private float mBaseNum = 0f;
        private float mAdjustOffset = 0f;
        public void setAdjustOffset(float nOffset)
        {
            mAdjustOffset = nOffset;
        }
        public float getAdjustOffset() {
            return mAdjustOffset;
        }

        public void setBaseNum(float mBaseNum) {
            this.mBaseNum = mBaseNum;
        }

        public float getBaseNum() {
            return mBaseNum;
        }

        protected int readNum = 0;
        public int getReadNum() {
            return readNum;
        }

        /**
         * The view passes 0 here, so only channel 0's backlog sets the read count.
         */
        public abstract int getBufferSize(int i);
        private boolean mBtNoData = false;
        public boolean getBtNoData()
        {
            return mBtNoData;
        }
        public void setBtNoData(boolean btNoData)
        {
            mBtNoData = btNoData;
        }

    }

    /**
     * Suppresses drawing for about 500 ms on a pool thread, then clears the flag and drops the
     * first adapter when more than one is attached.
     */
    public void clear() {
        isReset = true;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                isReset = false;
                if(mAdapters.size() > 1)
                mAdapters.remove(0);
            }
        });
    }
}
