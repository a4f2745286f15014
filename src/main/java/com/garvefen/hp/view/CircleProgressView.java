/*
 * Draws a count-up ring: a filled background disc, a progress arc that grows with the elapsed
 * value, a dot at its end, a center disc, and the value as "Ns" text. start() builds a
 * ValueAnimator from startProgress to maxProgressNum that repeats without end. Each frame goes
 * through caclPercent, which stores the elapsed fraction in percent and throttles invalidate().
 * onDraw converts percent into an arc sweep and a displayed number; after the first repeat it
 * draws a full ring in a second color and adds 120 per repeat to the text. stop() cancels the run,
 * and the resulting onAnimationEnd reports onStop to the registered AnimCallback.
 */
package com.garvefen.hp.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.AnimatorPlayTimeErrorUtil;
import com.garvefen.hp.utils.DensityUtils;

public class CircleProgressView extends View implements ValueAnimator.AnimatorUpdateListener,
        ViewTreeObserver.OnGlobalLayoutListener, Animator.AnimatorListener {

    private static final int PROGRESS_COLOR_COLOR_1 = 0xfff4b347;
    private static final int PROGRESS_COLOR_COLOR_2 = 0xff55ad29;
    private static final int MAX_SHOW_TIME_TEXT = 120;

    //画笔
    private Paint paint;

    /** 进度的颜色 */
    private int progressColor = PROGRESS_COLOR_COLOR_1;
    /** 进度背景的颜色 */
    private int progressBackColor = 0xfff3f3f3;
    /** 中心圆的颜色 */
    private int centerCircleColor = 0xffffffff;

    /** 进度小圆的颜色 */
    private int progressCircleColor = 0xffffffff;

    /** 圆中心字体颜色 */
    private int textColor = 0xff393d49;
    /** 圆中心字体大小 */
    private int numFontSize = 20;
    /** 圆中心字体比较小时候的大小 */
    private int numMinFontSize = 16;

    /** 进度条宽度 单位:像素 */
    private int progressWidth = 15;
    /** 总进度 */
    private int maxProgressNum = MAX_SHOW_TIME_TEXT;
    /** 最小进度 */
    private int minProgressNum = 0;
    /** 起始进度 */
    private int startProgress = 0;
    /** 进度条从开始到结束的动画执行时间,单位:毫秒 */
    private int animDuration = 0;
    /** 过渡动画 */
    private ValueAnimator sAnim = null;
    /** 进度百分比 */
    private float percent = 0.0f;
    /** 动画回调接口 */
    private AnimCallback callback = null;
    /** 扇形范围 */
    private RectF rect = null;
    /** 绘制文字的范围 */
    private Rect tBound = null;
    /**
     * isFirst and isRepeat flip once, on the first animator repeat, and switch onDraw to the
     * full-ring display; start() and setStartProgress(0) switch them back.
     */
    private boolean isFirst = true;
    private boolean isRepeat = false;
    /**
     * Counts repeats; while repeating, onDraw adds it times 120 to the displayed number.
     */
    private int mRepeatCount = 0;
    //重绘的最小间隔(毫秒)及上次重绘的时间
    long interval = 200;
    /**
     * Starts at 0, so the first caclPercent call, from init(), always invalidates.
     */
    long mLastTime = 0;

    /**
     * Skips attribute parsing, so the field initializers stand: raw pixel sizes and a maximum of
     * MAX_SHOW_TIME_TEXT.
     */
    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    /**
     * Reads every attribute with sp/dp-converted defaults, then runs init(), which needs the
     * resolved colors, font size and bounds.
     */
    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        @SuppressLint("Recycle") TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0);
        progressBackColor = ta.getColor(R.styleable.CircleProgressView_circleBackColor, 0xfff3f3f3);
        progressColor = ta.getColor(R.styleable.CircleProgressView_circleColor, PROGRESS_COLOR_COLOR_1);
        centerCircleColor = ta.getColor(R.styleable.CircleProgressView_centerCircleColor, 0xffffffff);
        textColor = ta.getColor(R.styleable.CircleProgressView_textColor, 0xff393d49);
        numFontSize = ta.getDimensionPixelSize(R.styleable.CircleProgressView_numFontSize, (int) DensityUtils.sp2px(context, 20));
        numMinFontSize = ta.getDimensionPixelSize(R.styleable.CircleProgressView_numMinFontSize, (int) DensityUtils.sp2px(context, 16));
        progressWidth = ta.getDimensionPixelSize(R.styleable.CircleProgressView_progressWidth, (int) DensityUtils.dp2px(context, 10));
        maxProgressNum = ta.getInteger(R.styleable.CircleProgressView_maxProgressNum, MAX_SHOW_TIME_TEXT);
        minProgressNum = ta.getInteger(R.styleable.CircleProgressView_minProgressNum, 0);
        startProgress = ta.getInteger(R.styleable.CircleProgressView_startProgress, 0);
        animDuration = ta.getInteger(R.styleable.CircleProgressView_animDuration, 0);
        ta.recycle();
        init();
    }


    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化
     */
    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        //初始化画笔
        paint = new Paint();
        //抗鉴路
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        //设置初始颜色
        paint.setColor(progressBackColor);
        //设置文字大小
        paint.setTextSize(numFontSize);
        // Clamped up so the initial elapsed percent is not negative when max is above min.
        if (startProgress < minProgressNum) {
            startProgress = minProgressNum;
        }
        //计算百分比
        caclPercent(startProgress);
    }

    /**
     * 停止动画
     */
    public void stop() {
        // Dropping the reference makes start() build a fresh animator each time and makes a second
        // stop() do nothing.
        if (null != sAnim) {
            sAnim.cancel();
            sAnim = null;
        }
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // Cancelling a running animator fires onAnimationEnd, so a registered callback gets
        // onStop.
        stop();

        // Checked after stop(), so a negative duration still cancels the current run and leaves
        // sAnim null before throwing.
        if (animDuration < 0) {
            throw new IllegalArgumentException("animDuration < 0");
        }

        //设置百分比范围
        sAnim = ValueAnimator.ofFloat(startProgress, maxProgressNum);
        //给属性动画设置一个值的监听器, 每当属性变化,会来到这个回调函数
        sAnim.addUpdateListener(this);
        //设置动画的执行的时间
        sAnim.setDuration(animDuration);
        //设置动画的次数
        sAnim.setRepeatCount(-1);
        //动画监听器,监听动画从开启到结束的过程
        sAnim.addListener(this);
        //设置动画的插值器
        sAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * 开始动画
     */
    public void start() {
        //根据传入的数据,初始化动画
        this.initAnimation();
        //初始化播放在原点
        caclPercent(startProgress);
        // Reset after initAnimation has cancelled any earlier run, so the new run always begins in
        // the first-pass display with a zero repeat count.
        isFirst = true;
        isRepeat = false;
        mRepeatCount = 0;
        //启动动画
        AnimatorPlayTimeErrorUtil.reset();
        if (null != sAnim) {
            sAnim.start();
        }
    }

    /**
     * Canvas画布 画笔Paint
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //得到当前的宽度和高度
        int heights = getHeight();
        int widths = getWidth();
        // Drawing uses a square whose side is the smaller of width and height, anchored at the
        // top-left corner; pau is half that side.
        int wight = 0;
        if (heights > widths) {
            wight = getWidth();
        } else {
            wight = getHeight();
        }
        // The background disc below uses the paint as init() or the end of the previous draw left
        // it: FILL style in progressBackColor.
        int pau = wight / 2;

        //绘制背景灰色环
        canvas.drawCircle(pau, pau, pau, paint);


        /**
         *   设置进度条:当前进度的百分比换算成角度
         */
        float sweep = 360 * (percent / 100.0f);

        // The second constant replaces progressColor once the animation has repeated.

        /**
         * 设置圆环:画圆弧
         */
        //设置抗锯齿
        paint.setAntiAlias(true);

        paint.setDither(true);
        //设置空心(不填充颜色)
        paint.setStyle(Paint.Style.STROKE);
        //设置宽度
        paint.setStrokeWidth(progressWidth);//圆环宽度(不是环半径)
        paint.setStrokeCap(Paint.Cap.ROUND);

        //设置进度弧颜色/当前进度的画笔
        if (isRepeat) {
            paint.setColor(PROGRESS_COLOR_COLOR_2);
        } else {
            paint.setColor(progressColor);
        }

        // Updated on every draw from the current size and progressWidth.
        if (null == rect) {
            rect = new RectF();
        }
        //圆弧所在的矩形范围
        rect.set(progressWidth / 2, progressWidth / 2, wight - progressWidth / 2, wight - progressWidth / 2);
        //绘制当前进度
        //绘制一段弧
        if (isRepeat) {
            // Once repeating, the whole ring is drawn whatever percent holds.
            canvas.drawArc(rect, -90, 360, false, paint);
        } else {
            canvas.drawArc(rect, -90, sweep, false, paint);
        }
        //绘制固定大小实心圆
        float x, y;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        //绘制移动的小圆点
        paint.setColor(progressCircleColor);

        // The dot sits one degree behind the arc's end, or at the top when sweep is 0, on the
        // middle of the stroke. Example: sweep 181 gives k 180, angle 90 degrees, so the dot lands
        // at (pau, 2*pau - progressWidth/2) at the bottom.
        float k = 0;

        if (sweep <= 0) {
            k = 0;
        } else {
            k = sweep - 1;
        }

        x = (float) (pau + Math.cos((k - 90) * Math.PI / 180) * (pau - this.progressWidth / 2));
        y = (float) (pau + Math.sin((k - 90) * Math.PI / 180) * (pau - this.progressWidth / 2));
        canvas.drawCircle(x, y, 8, paint);


        //绘制中间实心的圆圈
        paint.setColor(centerCircleColor);
        // The radius leaves progressWidth of ring visible. The disc is filled, then outlined in a
        // fixed color with the 1-pixel stroke set above.
        canvas.drawCircle(wight / 2, wight / 2, wight / 2 - progressWidth, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffe0e0e0);
        canvas.drawCircle(wight / 2, wight / 2, wight / 2 - progressWidth, paint);
        //绘制新的数字
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        if (tBound == null) {
            tBound = new Rect();
        }
        String text;
        //判断循环轮询
        if (isRepeat) {
            // Adds 120 for each repeat to the current value; with two repeats and a current value
            // of 15 it shows 255s. The step is the literal 120 and does not follow maxProgressNum.
            text = String.format("%ds", mRepeatCount * 120 + getNowProgress());
        } else {
            text = String.format("%ds", getNowProgress());
        }
        // "165s" has four characters and switches to numMinFontSize, while "30s" keeps
        // numFontSize; the size is changed only when it differs.
        if (text.length() >= 4 && paint.getTextSize() != numMinFontSize) {
            paint.setTextSize(numMinFontSize);
        } else if (text.length() < 4 && paint.getTextSize() != numFontSize) {
            paint.setTextSize(numFontSize);
        }

        paint.getTextBounds(text, 0, text.length(), tBound);
        // x centers the measured text box, and y puts the baseline half the measured height below
        // the center.
        canvas.drawText(text, wight / 2 - tBound.width() / 2, wight / 2 + tBound.height() / 2, paint);
        //还原画笔颜色
        paint.setColor(progressBackColor);
    }

    /**
     * 动画在执行过程中的回调函数
     *
     * @param animation
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        //当前动画的进度值
        float i = (float) animation.getAnimatedValue();
        // Runs on each animation frame; caclPercent decides whether this frame also requests a
        // redraw.
        caclPercent(i);
    }

    /**
     * 算出百分比
     *
     * @param i
     */
    private void caclPercent(float i) {
        //计算出完整的总共的百分比
        float tp = (i - minProgressNum) / (maxProgressNum - minProgressNum);
        // Elapsed share: with min 0 and max 120, value 30 gives 30/120 = 0.25, so percent is 25
        // and the arc covers 90 degrees. i is a float, so the division is not truncated.
        percent = tp * 100;

        //距上次重绘超过interval毫秒才重绘界面
        long currTime = System.currentTimeMillis();
        // Only the redraw is throttled; percent is always updated, so the next draw shows the
        // latest value.
        if (currTime - mLastTime >= interval) {
            invalidate(); //进行重绘
            mLastTime = currTime;
        }

    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * 动画正常结束时回调函数
     *
     * @param animation
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // The infinite repeat count keeps the animator from ending on its own, so this runs after
        // stop() or start() cancels a run.
        if (null != callback) {
            callback.onStop();
        }
    }

    /**
     * 动画异常结束时回调函数
     *
     * @param animation
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        // onAnimationEnd follows a cancel and reports onStop.
    }

    /**
     * 在动画执行过程中回调函数
     *
     * @param animation
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
        // Only the first repeat switches the display mode; every repeat adds one to the count.
        if (isFirst) {
            isRepeat = true;
            isFirst = false;
        }
        mRepeatCount += 1;
    }

    @Override
    public void onGlobalLayout() {

    }

    public int getProgressColor() {
        return progressColor;
    }

    /**
     * No invalidate is requested; the new color shows on the next draw.
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public int getProgressBackColor() {
        return progressBackColor;
    }

    public void setProgressBackColor(int progressBackColor) {
        // The background disc uses the color the paint kept from the previous draw, so a new value
        // first appears on the second draw after this call.
        this.progressBackColor = progressBackColor;
    }

    public int getCenterCircleColor() {
        return centerCircleColor;
    }

    public void setCenterCircleColor(int centerCircleColor) {
        this.centerCircleColor = centerCircleColor;
    }


    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getNumFontSize() {
        return numFontSize;
    }

    public void setNumFontSize(int numFontSize) {
        this.numFontSize = numFontSize;
    }

    public int getProgressWidth() {
        return progressWidth;
    }

    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
    }

    public int getMaxProgressNum() {
        return maxProgressNum;
    }

    /**
     * Only stores the value. A running animator keeps its range, and percent uses the new maximum
     * on the next caclPercent call.
     */
    public void setMaxProgressNum(int maxProgressNum) {
        this.maxProgressNum = maxProgressNum;
    }

    public int getMinProgressNum() {
        return minProgressNum;
    }

    public void setMinProgressNum(int minProgressNum) {
        this.minProgressNum = minProgressNum;
    }

    public int getStartProgress() {
        return startProgress;
    }

    public void setStartProgress(int startProgress) {
        if (startProgress < minProgressNum) {
            startProgress = minProgressNum;
        }
        this.startProgress = startProgress;
        // Only a clamped value of 0 resets the repeat state and counter. start() resets them itself.
        if (startProgress == 0) {
            isFirst = true;
            isRepeat = false;
            mRepeatCount = 0;
        }
        caclPercent(startProgress);
        // Forces a redraw because caclPercent skips invalidate() within interval ms of the last
        // one.
        invalidate();
    }

    public int getAnimDuration() {
        return animDuration;
    }

    public void setAnimDuration(int animDuration) {
        // Read when start() builds the animator; a negative value makes start() throw.
        this.animDuration = animDuration;
    }

    public void addAnimCallback(AnimCallback callback) {
        // Holds a single callback; a later call replaces the earlier one.
        this.callback = callback;
    }

    public void removeAnimCallback(AnimCallback callback) {
        // Clears the stored callback whatever argument is passed.
        this.callback = null;
    }

    public float getPercent() {
        return percent;
    }

    public int getNowProgress() {
        // Maps percent back into min..max and truncates: with 0..120, percent 25 gives 30 and
        // percent 99.9 gives 119.
        return (int) ((maxProgressNum - minProgressNum) * (percent / 100.0f) + minProgressNum);
    }

    /**
     * Its single method is reported from onAnimationEnd.
     */
    public interface AnimCallback {
        void onStop();
    }

}
