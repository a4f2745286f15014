/*
 * Lays out five inflated tag TextViews in a two-column grid, where every cell takes the first
 * child's measured size. onMeasure sizes the group from that child and the row count, and onLayout
 * places each child using the same spacing. The two methods must therefore change together. Both
 * use a 20px gap around cells and the fixed 80px left offset kept in paddingLeft.
 */
package com.garvefen.hp.widget.followupui.childs;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;

import java.math.BigDecimal;

public class TagsGroup extends ViewGroup {

    /**
     * A left offset added to the grid in both measure and layout; it is separate from the View's
     * own padding.
     */
    private int paddingLeft = 80;

    public TagsGroup(Context context) {
        this(context,null);
    }

    public TagsGroup(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TagsGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Calls the override below, which also sets the group's background as a side effect.
        setLayoutParams(generateDefaultLayoutParams());
        for (int i = 0; i < 5; i++) {
            View v = View.inflate(getContext(), R.layout.item_followup_tag, null);
            // The cast requires the root of the inflated tag layout to be a TextView.
            TextView textView = (TextView) v;
            textView.setText(getContext().getString(R.string.bg_record_content, i));
            // Explicit params are passed, so the children do not receive the margin-bearing
            // defaults from generateDefaultLayoutParams.
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        setBackgroundResource(R.drawable.back_tags);
        // LinearLayout params, so the 30 top and 56 left margins take effect when the parent is a
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = 30;
        params.leftMargin = 56;
        return params;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            // Every child is placed with this first child's measured size, so tags of other sizes
            // still get equal cells.
            View v = getChildAt(0);
            for (int i = 0, curLeft, curTop, curRight, curBottom, curRow; i < getChildCount(); i++) {
                // two tags per row, row index rounded up
                curRow = new BigDecimal((i + 1) / 2f).setScale(0, BigDecimal.ROUND_UP).intValue();
                // Even i goes in the left column at x = 80 + 20, and odd i in the right column at
                // 80 + w + 40. With w=200 and h=60, i=0 sits at (100,20)-(300,80) and i=1 at
                // (320,20)-(520,80). i=4 is in row 3, with top 2*60 + 20*3 = 180.
                if ((i + 1) % 2 != 0){
                    curLeft = paddingLeft + (10 * 2);
                } else {
                    curLeft = paddingLeft + v.getMeasuredWidth() + (20 * 2);
                }
                curRight = curLeft + v.getMeasuredWidth();
                curTop = (curRow - 1) * v.getMeasuredHeight() + 20 * curRow;
                curBottom = curTop + v.getMeasuredHeight();
                getChildAt(i).layout(curLeft, curTop, curRight, curBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        for(int i = 0; i < getChildCount(); i++){
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        if(getChildCount() > 0){
            View v = getChildAt(0);
            int heightSize,rows;
            heightSize = v.getMeasuredHeight();
            widthSize = v.getMeasuredWidth();
            // rows = ceil(count / 2), so five children give 3 rows.
            rows = new BigDecimal(getChildCount() / 2f).setScale(0, BigDecimal.ROUND_UP).intValue();
            // Adds a 20px gap above each row and one below the last. With h=60 this is 60*3 + 20*4
            // = 260, which is the last tag's bottom at 240 plus 20.
            heightSize = heightSize * rows + 20 * (rows + 1);
            // Two cells plus three 20px gaps. With w=200 this is 460, and adding paddingLeft gives
            // 540, which is 20 past the right column's edge at 520.
            widthSize = widthSize * 2 + 20 * 3;
            setMeasuredDimension(widthSize+paddingLeft, heightSize);
        }
        else{
            // With no children, the width is the incoming spec size plus 80 and the height is a
            // fixed 300.
            setMeasuredDimension(widthSize+paddingLeft, 300);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
