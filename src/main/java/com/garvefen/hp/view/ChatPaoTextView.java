/*
 * Text view that paints a speech-bubble background behind its text: a rounded rectangle with a
 * triangular pointer on the right or left side. The color and pointer side come from styled
 * attributes or setPaoBackgroundColor, and init() builds the fill paint from that color. onDraw
 * paints the shape first and then lets the text view draw over it.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;
import com.garvefen.hp.R;

/**
 * 聊天泡类型的view
 *
 */

public class ChatPaoTextView extends AppCompatTextView {

    public ChatPaoTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Field initializers run before this body, so the attribute values replace the defaults. An
     * unset color gives 0, fully transparent, and an unset direction gives 2, the right-hand
     * pointer. init() comes last so the paint gets the color.
     */
    public ChatPaoTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray colors = context.obtainStyledAttributes(attrs, R.styleable.ChatPaoTextView);
        color = colors.getColor(1,Color.alpha(0));
        arrowDirection = colors.getInt(0, 2);
        colors.recycle();
        init();
    }

    public ChatPaoTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray colors = context.obtainStyledAttributes(attrs, R.styleable.ChatPaoTextView);
        color = colors.getColor(1,Color.alpha(0));
        arrowDirection = colors.getInt(0, 2);
        colors.recycle();
        init();
    }

    /**
     * 箭头方向
     */
    private int arrowDirection = 1;

    /**
     * 箭头的高
     */
    private int arrowHeight = DisplayUtils.dip2px(getContext(), 15);
    /**
     * 箭头的宽
     */
    private int arrowWidth = DisplayUtils.dip2px(getContext(), 10);

    /**
     * 箭头距离顶部的距离
     */
    private int arrowTopOffset = DisplayUtils.dip2px(getContext(), 15);

    /**
     * 背景颜色
     */
    private int color = 0;


    /**
     * Also updates the paint, which init() set only from the color known at construction.
     */
    public void setPaoBackgroundColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    /**
     * 画笔对象
     */
    private Paint paint;

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    private int measureWidth(int mesureSpec) {
        MeasureSpec.getMode(mesureSpec);
        int realSize = MeasureSpec.getSize(mesureSpec);
        if (realSize < 70) {
            return 70;
        }
        return realSize;
    }


    private int measureHeight(int mesureSpec) {
        MeasureSpec.getMode(mesureSpec);
        int realSize = MeasureSpec.getSize(mesureSpec);
        if (realSize < 60) {
            return 60;
        }
        return realSize;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Direction 2 puts the pointer on the right; any other value puts it on the left.
        if (arrowDirection == 2) {
            canvas.drawRoundRect(new RectF(0, 0, getWidth() - arrowWidth, getHeight()), 20, 20, paint);
            Path path = new Path();
            path.moveTo(getWidth() - arrowWidth, arrowTopOffset);
            // The tip sits arrowWidth out and half the arrow height down; with a 45 px height each
            // half is 22 px by integer division, so the base is 44 px tall.
            path.rLineTo(arrowWidth, arrowHeight / 2);
            path.rLineTo(-arrowWidth, arrowHeight / 2);
            path.close();
            canvas.drawPath(path, paint);
            canvas.save();
        } else {
            canvas.drawRoundRect(new RectF(arrowWidth, 0, getWidth(), getHeight()), 20, 20, paint);
            Path path = new Path();
            path.moveTo(arrowWidth, arrowTopOffset);
            path.rLineTo(-arrowWidth, arrowHeight / 2);
            path.rLineTo(arrowWidth, arrowHeight / 2);
            path.close();
            canvas.drawPath(path, paint);
            canvas.save();
        }

        // Drawn last so the text sits on top of the bubble.
        super.onDraw(canvas);
    }
}
