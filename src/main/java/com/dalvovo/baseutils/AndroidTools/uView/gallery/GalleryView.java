/*
 * Shows items as a horizontal strip that, after a drag or fling, snaps the nearest item to the
 * center. Each constructor reaches init, which sets a horizontal LinearLayoutManager and attaches
 * a LinearSnapHelper. On each measure pass, the currently attached children get their layout
 * params rewritten so that each takes a fixed share of the view's size, with side margins only on
 * the first and last items.
 */
package com.dalvovo.baseutils.AndroidTools.uView.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GalleryView extends RecyclerView {

    private static final String TAG = "GalleryView";

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With reverseLayout false, item 0 sits at the left end.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
        // The snap helper settles scrolling with the closest item's center aligned to the view's
        // center.
        linearSnapHelper.attachToRecyclerView(this);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        Log.i(TAG,"w:"+getWidth());
        // A width spec of zero skips the resizing and leaves the children as super measured them.
        if(w <= 0){
            return;
        }
        // Each attached child gets 70% of the width and 80% of the height, centered vertically. A
        // 1000x500 spec gives 700x400 children with a top margin of 50. The first and last
        // items get 150 px side margins so they can sit in the middle, and the others none.
        int count = this.getChildCount();
        for(int i = 0; i<count; i++){
            View child = this.getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = (int) (w*0.7);
            params.height = (int) (h*0.8);
            params.topMargin = (int) (0.2*h)/2;
            // This is the item's index in the adapter, not i among the attached views, so the
            // margins follow the data: with ten items, only items 0 and 9 get margins.
            int position = getChildAdapterPosition(child);
            if(position == 0){
                params.leftMargin = (int) (w*0.3f/2);
            }else{
                params.leftMargin = 0;
            }
            if(position == getAdapter().getItemCount()-1){
                params.rightMargin = (int) (w*0.3f/2);
            }else{
                params.rightMargin = 0;
            }
            child.setLayoutParams(params);
        }
        measureChildren((int) (w*0.7), (int) (h*0.8));
    }

    @Override
    public void onDraw(Canvas c){
        super.onDraw(c);
    }
}
