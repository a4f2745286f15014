/*
 * A horizontal RecyclerView in which each child is sized to a share of the view, with a snap
 * helper so that one item settles in the center after a fling. The constructors all chain to init,
 * which installs a horizontal LinearLayoutManager and attaches a LinearSnapHelper. On every
 * measure pass, onMeasure rewrites the layout params of each attached child from the incoming
 * width and height specs, then measures the children again. onLayout and onDraw only call through
 * to RecyclerView.
 */
package com.garvefen.baseutils.androidtools.uview.gallery;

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

    public GalleryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(manager);
        LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
        linearSnapHelper.attachToRecyclerView(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Sizes come from the incoming specs rather than the current measured size, so the
        // percentages follow whatever the parent offers.
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);

        Log.i(TAG, "w:" + getWidth());
        // A zero width spec leaves the children untouched, since every size below is scaled from
        // w.
        if (w <= 0) {
            return;
        }

        int childs = getChildCount();
        for (int i = 0; i < childs; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();

            // For a 1000x600 spec, each child becomes 700 wide and 480 high.
            params.width = (int) (w * 0.7);
            params.height = (int) (h * 0.8);

            // Half of the unused 20% of the height goes above the item, which centers it
            // vertically: (600*0.2)/2 = 60.
            params.topMargin = (int) (h * 0.2) / 2;

            // The first and last items get a 15% side margin so they can sit centered, and the
            // others none. For example, (1000-700)/2 = 150.
            int position = getChildAdapterPosition(child);
            if (position == 0) {
                params.leftMargin = (int) (w * 0.3f / 2);
            } else {
                params.leftMargin = 0;
            }
            // The same test runs for the last adapter position, so a one-item list gets margins on
            // both sides.
            if (position == getAdapter().getItemCount() - 1) {
                params.rightMargin = (int) (w * 0.3f / 2);
            } else {
                params.rightMargin = 0;
            }
            // The params are set back on the child so that the new size and margins take effect.
            child.setLayoutParams(params);
        }

        measureChildren((int) (w * 0.7), (int) (h * 0.8));

    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

    }

}
