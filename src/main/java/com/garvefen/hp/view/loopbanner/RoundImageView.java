/*
 * Clips an ImageView's drawing to a rounded rectangle with a fixed 8dp corner radius. The clip
 * path is built in onSizeChanged from the view's full bounds and reused by each onDraw.
 */
package com.garvefen.hp.view.loopbanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片（banner 用），四个角按固定半径裁剪。
 */
public class RoundImageView extends ImageView {

    /**
     * 圆角半径 8dp
     */
    private final float mRadius;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRadius = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, h);
        mClipPath.reset();
        // Rebuilt on every size change so onDraw allocates nothing; the rectangle covers the whole
        // view, padding included.
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving first confines the clip to the image drawing done by super.onDraw; restoreToCount
        // removes it afterwards.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
