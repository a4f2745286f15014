/*
 * Draws a single-color battery icon: an outline, a fill whose width follows the level from
 * setPower, and a terminal nub on the right.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.garvefen.hp.R;

public class BatteryView extends View {
    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int mColor = ContextCompat.getColor(getContext(),R.color.green_forlist);
    private int mPower = 100;

    @Override
    protected void onDraw(Canvas canvas) {
        // The body uses 85% of each side, and the nub's size is 15% of the body width.
        int w = (int) (getWidth() * 0.85), h = (int) (getHeight() * 0.85);
        int x = 0, y = 0;
        int eW = (int) (w * 0.15);

        Paint paint = new Paint();
        paint.setColor(mColor);//设置画笔的颜色
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);//设置画笔的风格
        canvas.drawRect(new Rect(x, y, x + w, y + h), paint);
        float f = (float) mPower / 100;
        paint = new Paint(paint);
        paint.setStyle(Paint.Style.FILL);
        if (f != 0) {
            int ww = w - 4 * 3;
            // The fill is inset 6 px and scales with the level: a 200 px view gives a 170 px body
            // and a 158 px track, and at 50 the fill ends at x = 85.
            canvas.drawRect(new Rect(4 + 2, 4 + 2, (int) (ww * f) + 4 + 2, 4 + 2 + h - 4 * 3), paint);
        }
        // Writing the bottom as h/2 + eW - eW/2 keeps the nub exactly eW tall when eW is odd.
        canvas.drawRect(new Rect(x + w + 0, y + h / 2 - eW / 2, x + w + eW, y + h / 2 + eW - eW / 2), paint);


        super.onDraw(canvas);
    }

    public void setPower(int i) {
        mPower = i;
        if (mPower < 0) mPower = 0;
        invalidate();
    }

    /**
     * Does not redraw, so the color applies from the next draw.
     */
    public void setColor(@ColorInt int i) {
        mColor = i;
    }
}
