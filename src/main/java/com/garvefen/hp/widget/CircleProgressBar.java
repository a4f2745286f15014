/*
 * Draws a circular progress ring: a full background circle, an arc whose sweep is progress out of
 * max, and optional centred text. Colours, stroke width, text, text size, max, progress and start
 * angle are read once from the CircleProgressBar styleable attributes in the constructor; only
 * progress, max and text can be changed later. onMeasure derives the radius and text metrics that
 * onDraw uses, so drawing relies on a measure pass having run first.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.R;

public class CircleProgressBar extends View {
    private final float mStrokeWidth;
    private final int mRingColor;
    private final int mRingBgColor;
    private String text;
    private final int textColor;
    private float mRingRadius = 0;
    private final float textSize;
    private int max;
    private int progress;
    private final float startAngle;
    private Paint mRingPaint = null;
    private Paint mRingPaintBg = null;
    private Paint mTextPaint = null;
    /* 圆环半径*/
    private float radius = 0;
    /* 控件宽*/
    private int mWidth;
    /* 控件高*/
    private int mHeight;
    /* 字符串高度*/
    private float mTxtHeight = 0;
    private final RectF rectBg = new RectF();
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
        // Values are read by position within R.styleable.CircleProgressBar, so these indices must
        // follow that array's order. Ring colours default to -1 and max to 100.
        mStrokeWidth = a.getDimension(0, 0);
        mRingColor = a.getColor(6, -1);
        mRingBgColor = a.getColor(5, -1);
        text = a.getString(8);
        textColor = a.getColor(1, 0);
        textSize = a.getDimension(2, 0);
        max = a.getInteger(3, 100);
        progress = a.getInteger(4, 0);
        // Angles follow the Canvas convention, clockwise from three o'clock, so the default of 90
        // starts the arc at the bottom of the circle.
        startAngle = a.getFloat(7, 90);
        a.recycle();
        initVariable();
    }

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initVariable() {
        //圆环画笔
        mRingPaintBg = new Paint();
        mRingPaintBg.setAntiAlias(true);  // 消除锯齿
        mRingPaintBg.setColor(mRingBgColor);
        mRingPaintBg.setStyle(Paint.Style.STROKE);
        mRingPaintBg.setStrokeWidth(mStrokeWidth);

        //圆环画笔
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);  // 消除锯齿
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        //字符画笔
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        int color = mRingColor; //字符颜色默认与圆环一致
        // The ring colour is used only when the text colour reads 0. When the attribute is absent
        // it reads 0 as well.
        if (textColor != 0) {
            color = textColor;
        }
        mTextPaint.setColor(color);
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeight = getMeasuredHeight();
        mWidth = getMeasuredWidth();
        // The radius fits the shorter side, halved with integer division. A 200 by 150 view gives
        // 75, and with a stroke of 10 the ring is drawn at 70, so the outer edge of the stroke
        // meets the bounds.
        radius = mWidth > mHeight ? mHeight / 2 : mWidth / 2;
        mRingRadius = radius - mStrokeWidth / 2;
        // A text size of 0, which is also the value when the attribute is absent, scales the text
        // to half the radius.
        if (textSize == 0) {
            mTextPaint.setTextSize(radius / 2);
        } else {
            mTextPaint.setTextSize(textSize);
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Full line height; onDraw lowers the baseline by a quarter of it to roughly centre the
        // text vertically.
        mTxtHeight = (float) Math.ceil(fm.descent - fm.ascent);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int xCenter = mWidth / 2;
        int yCenter = mHeight / 2;
        // 背景圆环
        rectBg.set(xCenter - mRingRadius, yCenter - mRingRadius, xCenter + mRingRadius, yCenter + mRingRadius);
        canvas.drawArc(rectBg, startAngle, 360, false, mRingPaintBg);
        // 绘制进度
        if (progress > 0) {
            oval.set(xCenter - mRingRadius, yCenter - mRingRadius, xCenter + mRingRadius, yCenter + mRingRadius);
            canvas.drawArc(oval, startAngle, ((float) progress) / max * 360, false, mRingPaint);
        }

        // 绘制文本
        if (null != text) {
            float txtWidth = mTextPaint.measureText(text, 0, text.length());
            canvas.drawText(text, xCenter - txtWidth / 2, yCenter + mTxtHeight / 4, mTextPaint);
        }
    }

    /**
     * Safe to call from any thread: on the main thread it invalidates directly, and from other
     * threads it posts the redraw.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    /**
     * No redraw is requested here; the new text appears at the next draw.
     */
    public void setText(String text) {
        this.text = text;
    }


}
