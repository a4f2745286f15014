/*
 * Draws a ring made of a full-circle background track and a fixed 120-degree foreground arc, and
 * turns it into a spinner by rotating the whole view. start() builds an endless, constant-speed
 * ObjectAnimator on the view's rotation property. Each frame passes through onAnimationUpdate to
 * caclPercent, which redraws at most every 200 ms. stop() cancels and drops the animator, and
 * pause() and reStart() suspend and resume it; reStart() falls back to start() when no animator
 * exists.
 */
package com.garvefen.hp.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.AnimatorPlayTimeErrorUtil;
import com.garvefen.hp.utils.DensityUtils;

/**
 * 环形进度条
 *
 */

public class ArcCircleProgressView extends View implements ValueAnimator.AnimatorUpdateListener, ViewTreeObserver.OnGlobalLayoutListener, Animator.AnimatorListener {

    public ArcCircleProgressView(Context context) {
        super(context);
        init();
    }

    /**
     * Field initializers run before this body, so the attribute values read here replace the
     * defaults declared below. Each value is read by index from the CircleProgressView styleable,
     * and a missing width falls back to 10dp in pixels.
     */
    public ArcCircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0);
        progressBackColor = typedArray.getColor(5, 0xFF565656);
        progressColor = typedArray.getColor(6, 0xFF378DEE);
        progressWidth = typedArray.getDimensionPixelSize(7, (int) DensityUtils.dp2px(context,10));
        animDuration = typedArray.getInteger(0, 0);
        typedArray.recycle();
        init();
    }

    public ArcCircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    private int progressColor = 0xFF378DEE;
    private int progressBackColor = 0xFF565656;

    private int progressWidth = 15;
    private Paint paint;
    private int animDuration = 0;
    private ValueAnimator sAnim = null;
    private CircleProgressView.AnimCallback callback = null;
    private RectF rect = null;

    private void init() {
        paint = new Paint();

    }

    /**
     * Replaces any existing animator with one that turns the view from its current rotation to 360
     * degrees and repeats forever. A negative duration throws IllegalArgumentException before
     * anything is built.
     */
    private void initAnimation() {
        stop();
        if (animDuration < 0) {
            throw new IllegalArgumentException("animDuration < 0");
        }
        sAnim = ObjectAnimator.ofFloat(this, "rotation", 360);
        sAnim.addUpdateListener(this);
        sAnim.setDuration(animDuration);
        sAnim.setRepeatCount(-1);
        sAnim.addListener(this);
        sAnim.setInterpolator(new LinearInterpolator());
    }
    /**
     * Cancelling a running animator reports through onAnimationCancel to a set callback. Clearing
     * the field makes reStart() build a fresh animator.
     */
    public void stop() {
        if (sAnim != null) {
            sAnim.cancel();
            sAnim = null;
        }
    }
    public void pause() {
        if (sAnim != null) {
            sAnim.pause();

        }
    }

    /**
     * A new animator is built every time, so calling start() twice restarts the spin instead of
     * stacking animations.
     */
    public void start() {
        initAnimation();
        AnimatorPlayTimeErrorUtil.reset();
        if (sAnim != null) {
            sAnim.start();

        }
    }

    /**
     * Resumes an animator left by pause(); after stop() none exists, so a new one is started.
     */
    public void reStart() {
        if (sAnim != null) {
            sAnim.resume();

        }else{
            start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is sized to the shorter side and drawn from the top-left corner.
        int min = getHeight() > getWidth() ? getWidth() : getHeight();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);


        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(progressBackColor);
        // The rect is set on every draw from the current size and width. It is inset by half the
        // stroke so the stroke stays inside: a width of 20 gives edges at 10 and min-10.
        if (rect == null) {
            rect = new RectF();
        }
        rect.set(progressWidth / 2, progressWidth / 2, min - progressWidth / 2, min - progressWidth / 2);

        canvas.drawArc(rect, 0, 360, false, paint);
        // 终点角度
        paint.setColor(progressColor);
        // The arc starts at the 3 o'clock position and sweeps 120 degrees clockwise; the view's
        // rotation is what makes it move.
        canvas.drawArc(rect, 0, 120, false, paint);



    }

    @Override
    public void onGlobalLayout() {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        caclPercent(((Float) animation.getAnimatedValue()));
    }

    long interval = 200;

    long mLastTime = 0;

    /**
     * Throttles redraws: with frames about 16 ms apart, invalidate() runs only once 200 ms have
     * passed, so about every twelfth frame. mLastTime starts at 0, so the first call always
     * redraws.
     */
    private void caclPercent(float value) {
        long currTime = System.currentTimeMillis();
        if (currTime - mLastTime < interval) {
            return;
        }
        invalidate();
        mLastTime = currTime;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Both ending and cancelling notify a set callback through onStop().
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (callback != null) {
            callback.onStop();
        }

    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public int getProgressBackColor() {
        return progressBackColor;
    }

    public void setProgressBackColor(int progressBackColor) {
        this.progressBackColor = progressBackColor;
    }

    public int getProgressWidth() {
        return progressWidth;
    }

    /**
     * Takes effect on the next draw.
     */
    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
    }

    public int getAnimDuration() {
        return animDuration;
    }

    /**
     * initAnimation() reads this value, so a new duration applies from the next start(), or from a
     * reStart() that has to build an animator.
     */
    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }
}
