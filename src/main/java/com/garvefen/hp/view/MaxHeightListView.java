/*
 * List view whose height can be capped: a non-negative listViewHeight, from the first styled
 * attribute or set in code, turns the height spec into AT_MOST that value, while -1 leaves the
 * parent's spec as given.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.garvefen.hp.R;

public class MaxHeightListView extends ListView {

    private int listViewHeight = -1;

    public MaxHeightListView(Context context) {
        super(context);
        init(context,null,0);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr);
    }

    public int getListViewHeight() {
        return listViewHeight;
    }

    /**
     * Applies at the next measure pass; this setter does not request a layout.
     */
    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
    }

    private void init(Context context,AttributeSet attributeSet,int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.MaxHeightListView, defStyleAttr,0);
        listViewHeight = (int) typedArray.getDimension(0,-1);
        typedArray.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with a 300px cap, rows needing 500px measure at 300px and scroll; the parent's
        // height limit is replaced, not combined, and a cap of 0 gives zero height.
        int newHeightMeasureSpec = listViewHeight > -1 ? MeasureSpec.makeMeasureSpec(listViewHeight,MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

}
