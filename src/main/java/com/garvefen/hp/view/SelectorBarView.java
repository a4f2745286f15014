/*
 * Draws a filled bar one num-th of the view width wide at the selected slot and slides it between
 * slots. onMeasure sets the bar width and snaps its left edge to the selected slot; moveTo
 * animates that edge with a decelerating ValueAnimator, and each update stores the new edge and
 * redraws.
 */
package com.garvefen.hp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garvefen.hp.R;

/**
 * 选择bar
 */

public class SelectorBarView extends View implements ValueAnimator.AnimatorUpdateListener {

    private int barColor = 0xFFCCFF00;
    private int num = 3; //共数量
    private int selNum = 0; //当前选中位置
    private int animDuration = 300;

    private Paint p;
    private int nowLeft = 0;
    private Rect rect = null;
    private int barW = 10;

    //動畫
    private ValueAnimator animator;

    public SelectorBarView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public SelectorBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Styleable indices: 0 is the animation duration, 1 the colour, 2 the slot count and 3 the
        // starting slot; num must be above zero because init and onMeasure divide by it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SelectorBar,defStyleAttr,0);
        barColor = typedArray.getColor(1,0xFFCCFF00);
        num = typedArray.getInt(2,3);
        selNum = typedArray.getInt(3,0);
        animDuration = typedArray.getInt(0,500);
        typedArray.recycle();
        init();
    }

    private void init() {
        p = new Paint();
        p.setColor(barColor); //設置顏色
        p.setAntiAlias(true);//設置抗鋸齒
        p.setDither(true);//設置防抖動
        p.setStyle(Paint.Style.FILL);
        // The width is still 0 during construction; onDraw resets left, right and bottom each
        // frame, so only top 0 carries over.
        rect = new Rect(nowLeft, 0, getWidth()/num + nowLeft, getHeight());
        initAnim();
    }

    private void initAnim() {
        animator = ValueAnimator.ofInt(0,0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animDuration);
        animator.addUpdateListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: width 900 and num 3 give barW 300, so slot 2 puts the left edge at 600; a
        // measure during a slide snaps the bar to its target.
        barW = MeasureSpec.getSize(widthMeasureSpec)/num;
        nowLeft = barW * selNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        rect.left = nowLeft;
        rect.right = barW + nowLeft;
        rect.bottom = getHeight();
        canvas.drawRect(rect,p);
    }

    /**
     * 移动bar
     * @param num 需要到的位置
     */
    public void moveTo(int num) {
        // Compared before clamping; targets at or above num become the last slot, and negative
        // targets pass through unchanged.
        if (num == selNum) {
            return;
        }
        num = num >= this.num ? this.num - 1 : num;
        // A slide still running is cut short by jumping to its target, which selNum still holds,
        // so the new slide starts from a slot edge.
        if (animator.isRunning()) {
            animator.cancel();
            nowLeft = barW * selNum;
            postInvalidate();
        }
        selNum = num;
        animator.setIntValues(nowLeft, barW * num);
        animator.start();
    }

    public void setSelNum(int selNum) {
        this.selNum = selNum;
        invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is the bar's left edge in pixels, between the start and target edges
        // set in moveTo.
        nowLeft = (Integer) animation.getAnimatedValue();
        postInvalidate();
    }
}
