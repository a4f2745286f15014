/*
 * Builds a vertical scrolling list of 51 fixed entries and paints a blue vertical line behind
 * them. Each entry is a DataView stacked above a TagsGroup. The scroll view's single direct child
 * is a vertical LinearLayout that holds every entry. All entries are created once in init during
 * construction, so the content does not change afterwards.
 */
package com.garvefen.hp.widget.followupui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvefen.hp.widget.followupui.childs.DataView;
import com.garvefen.hp.widget.followupui.childs.TagsGroup;

public class ScrollBoxGroup extends ScrollView {

    private LinearLayout listLayout;
    /**
     * Paint for the line drawn in onDraw: opaque blue, 3px stroke, anti-aliased and dithered.
     */
    private Paint paint;

    public ScrollBoxGroup(Context context) {
        this(context,null);
    }

    public ScrollBoxGroup(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ScrollBoxGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        listLayout = new LinearLayout(getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // A ScrollView accepts only one direct child, so the entries go into listLayout instead of
        // into this view.
        this.addView(listLayout);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff0000ff);
        // The bound is inclusive, so i runs from 0 to 50 and creates 51 entries.
        for(int i = 0; i <= 50; i++){
            LinearLayout baseLayout = new LinearLayout(getContext());
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 30; //上外边距
            params.leftMargin = 25; //左外边距
            // These margins are raw pixels, not dp, and take effect because listLayout is a
            // LinearLayout.
            baseLayout.setLayoutParams(params);
            DataView dataView2 = new DataView(getContext());
            baseLayout.addView(dataView2);
            TagsGroup group2 = new TagsGroup(getContext());
            baseLayout.addView(group2);
            listLayout.addView(baseLayout);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is already shifted by the scroll offset, so ending at getScrollY() +
        // getHeight() stretches the line at x=80 from the content top to the bottom of the visible
        // area. With scrollY 400 and height 800 it ends at content y 1200. Children are drawn
        // after onDraw, so the entries cover the line where they overlap it.
        canvas.drawLine(80, 0, 80, getScrollY() + getHeight(), paint);
        super.onDraw(canvas);
    }
}
