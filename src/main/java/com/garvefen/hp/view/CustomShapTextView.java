/*
 * Draws a circle behind the text of an AppCompatTextView. The circle is filled with the selected
 * colour while the fill flag is set, and stroked with the normal colour otherwise. initPaint reads
 * both colours from styled attributes and records the text and text size once, at construction.
 * onMeasure uses those recorded values to size the view from the text bounds whenever a dimension
 * is not exact, and makes the view square when neither dimension is exact. onDraw takes the larger
 * measured side as the circle's diameter, then lets the superclass draw the text on top, and
 * setFillColor switches between the two looks and asks for a redraw.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;

/**
 * 自定义形状的文本显示控件
 */

public class CustomShapTextView extends AppCompatTextView {

    /**
     * Shapes and colours come only from initPaint, which runs in every constructor.
     */
    private Context mContext;
    /**
     * Reused by every onDraw, which resets its colour and style from isFillColor on each draw.
     */
    private Paint mPaint;
    // 没有选中的颜色值
    private int mPaintNormalColor = 0xFFDCDCDC;
    // 选中的颜色值
    private int mPaintSelectColor = 0xFFDCDCDC;

    // 画笔属性，文本属性
    private Paint mTextPaint;
    /**
     * mTextSize and mText are captured once in initPaint from getTextSize and getText, so
     * onMeasure keeps measuring the construction-time text even after later setText calls.
     */
    private int mTextSize;
    private String mText;

    // 文本是否填充颜色
    private boolean isFillColor = true;

    public CustomShapTextView(Context context) {
        super(context);
        initPaint(context, null);
    }

    public CustomShapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    public CustomShapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context, attrs);
    }

    // 初始化画笔
    private void initPaint(Context context, AttributeSet attrs) {
        mContext = context;
        // Indices 0 and 1 below are positions within R.styleable.CustomShapTextView; when an
        // attribute is absent, getColor returns the current field value, so that colour keeps its
        // 0xFFDCDCDC default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomShapTextView);
        mPaintNormalColor = typedArray.getColor(0, mPaintNormalColor);
        mPaintSelectColor = typedArray.getColor(1, mPaintSelectColor);
        // Both colours are copied out before recycle, because the array must not be read after it
        // is recycled.
        typedArray.recycle();

        mTextSize = (int) getTextSize();
        mText = String.valueOf(getText());

        mPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredMode = View.MeasureSpec.getMode(widthMeasureSpec);     //测量宽的模式
        int measuredHeight = View.MeasureSpec.getMode(heightMeasureSpec); //测量高的模式
        // For an EXACTLY dimension the spec size is kept as is; the blocks below replace it only
        // in other modes, and whatever the superclass measured is always overwritten by
        // setMeasuredDimension at the end.
        int measuredWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        XJKLog.v("customShapTextView", "宽的模式:" + measuredMode);
        XJKLog.v("customShapTextView", "高的模式:" + measuredHeight);
        XJKLog.v("customShapTextView", "宽的尺寸:" + measuredWidthSize);
        XJKLog.v("customShapTextView", "高的尺寸:" + measuredHeightSize);

        float finalWidth = 0;                      //查看xml文件中，宽度的模式是否为match_parent或者精确值
        if (measuredMode != View.MeasureSpec.EXACTLY) {
            // 画笔
            mTextPaint = new Paint();
            mTextPaint.setTextSize(mTextSize);
            // 文本边界矩形
            Rect textRect = new Rect();
            // Width is the tight ink bounds of the recorded text; for example, bounds 40 px wide
            // with 8 px padding on each side give a view width of 56.
            mTextPaint.getTextBounds(mText, 0, mText.length(), textRect);
            finalWidth = textRect.width();
            // 控件大小 = 文本大小+左右padding
            measuredWidthSize = (int) (getPaddingLeft() + finalWidth + getPaddingRight());
            XJKLog.v("customShapTextView", "文本的宽度:" + finalWidth + "控件的宽度：" + measuredWidthSize);
        }

        float finalHeight = 0;                     //查看xml文件中，高度的模式是否为match_parent或者精确值
        if (measuredHeight != View.MeasureSpec.EXACTLY) {
            //画笔
            mTextPaint = new Paint();
            mTextPaint.setTextSize(mTextSize);
            //文本边界矩形
            Rect textRect = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), textRect);
            // Height is the tight bounds of the actual glyphs, not the font's line height, so it
            // depends on which characters the text holds.
            finalHeight = textRect.height();

            //控件大小=文本大小+上下padding
            measuredHeightSize = (int) (getPaddingTop() + finalHeight + getPaddingBottom());
            XJKLog.v("customShapTextView", "文本的高度:" + finalHeight + "控件的高度：" + measuredHeightSize);
        }

        /**
         * 要保证宽高相等
         */
        if (measuredMode != View.MeasureSpec.EXACTLY && measuredHeight != View.MeasureSpec.EXACTLY) {
            // When neither side is exact, the view becomes a square whose side is the larger text
            // extent plus one; for example, text bounds of 40 by 20 give 41 by 41.
            measuredWidthSize = (int) Math.max(finalWidth, finalHeight) + 1;
            measuredHeightSize = (int) Math.max(finalWidth, finalHeight) + 1;
        }
        setMeasuredDimension(measuredWidthSize, measuredHeightSize);    //设置控件的宽度和高度
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true);                      // 设置抗锯齿
        if (isFillColor) {
            mPaint.setColor(mPaintSelectColor);
            mPaint.setStyle(Paint.Style.FILL);          // 设置画笔风格-填充
        } else {
            mPaint.setColor(mPaintNormalColor);
            mPaint.setStyle(Paint.Style.STROKE);        // 设置画笔风格-描边
        }
        RectF rectF = new RectF();                      // 绘制矩形区域
        // The larger measured side is the diameter, so if width and height differ, the circle
        // extends past the shorter side.
        int diameter = getMeasuredWidth() > getMeasuredHeight() ? getMeasuredWidth() : getMeasuredHeight();
        rectF.set(0, 0, diameter, diameter);   // 设置矩形大小:控件的宽高
        // Centre and radius use integer division, so a diameter of 41 gives centre (20, 20) and
        // radius 20.
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, mPaint);
        // Called after the circle is drawn so that the text is painted over it.
        super.onDraw(canvas);
    }

    public void setFillColor(boolean isFillColor) {
        // The new flag only takes effect in the next onDraw, so invalidate is what makes the
        // change visible.
        this.isFillColor = isFillColor;
        invalidate();
    }

}
