/*
 * Frame layout that paints a filled circle behind its children, centered in the view with a radius
 * of half the smaller side. The color comes from the backgroundColor attribute or setCircleColor,
 * and defaults to transparent.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvefen.hp.R;

/**
 * 绘制圆形背景的FrameLayout
 */
public class CircleLayout extends FrameLayout {

    private int backgroundColor = Color.TRANSPARENT;
    private final Paint mPaint = new Paint();

    public CircleLayout(final Context context) {
        this(context, null);
    }

    public CircleLayout(final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLayout(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setAntiAlias(true);
        if (attrs != null) {
            initAttributes(context, attrs);
        }
        // ViewGroups skip onDraw by default; clearing that flag is what lets the circle be
        // painted.
        setWillNotDraw(false);
    }

    private void initAttributes(final Context context, final AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CircleLayout);
        backgroundColor = t.getColor(R.styleable.CircleLayout_backgroundColor, Color.TRANSPARENT);
        t.recycle();
    }

    public void setCircleColor(int color) {
        backgroundColor = color;
        // Requests a redraw so the new color shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /** Setting the parameters of the paint. */
        mPaint.setColor(backgroundColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(0f);

        int height = getHeight();
        int width = getWidth();
        // Example: a 200x100 view gets center (100, 50) and radius 50. The circle is painted in
        // onDraw, before the children are dispatched, so it stays behind them.
        canvas.drawCircle(width / 2.0f, height / 2.0f, Math.min(height, width) / 2.0f, mPaint);

    }

}
