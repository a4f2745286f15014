/*
 * Shows a magnifier over a supplied bitmap while the user touches the view. When enabled, touch
 * down and move record the position, drop the cached crop, notify the callback and redraw. The
 * parent is kept from intercepting touches until up or cancel. onDraw keeps a square of side
 * width/8 inside the view, outlines it, then crops a region of half that side around the touch
 * from the bitmap and draws it scaled by two inside the outline.
 */
package com.garvefen.hp.app.ecg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View {
    private Matrix matrixTranslate = new Matrix();
    private Matrix matrixScale = new Matrix();
    /**
     * Result of scale combined with translate, rebuilt on every draw.
     */
    private Matrix matrix = new Matrix();
    private float positionX;
    private float positionY;
    private Bitmap bitmap;
    /**
     * The crop is kept across redraws and cleared whenever the touch moves or the bitmap changes,
     * so it is taken again only for a new position.
     */
    private Bitmap drawBitmap;//缓存的截取区域
    private Paint paint;
    private boolean isShowZoom;
    private OnTouchPosition onTouchPosition;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF888888);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 是否有放大镜功能
     *
     * @param isShowZoom true: 有; false: 无
     */
    public void enableShowZoom(boolean isShowZoom) {
        this.isShowZoom = isShowZoom;
    }

    public boolean isShowZoom() {
        return isShowZoom;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.drawBitmap = null;
        positionX = 0;
        positionY = 0;
        invalidate();
    }

    /**
     * 获取触摸位置
     *
     * @param onTouchPosition 触摸回调
     */
    public void setOnTouchPosition(OnTouchPosition onTouchPosition) {
        this.onTouchPosition = onTouchPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through when the magnifier is off.
        if (!isShowZoom) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //不让父窗口拦截触摸事件
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // ACTION_DOWN falls through, so the first touch also records the position and redraws.
            case MotionEvent.ACTION_MOVE:
                positionX = event.getX();
                positionY = event.getY();
                drawBitmap = null;
                if (null != onTouchPosition) {
                    onTouchPosition.onTouch(positionX, positionY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // (0, 0) means no touch yet; setBitmap resets to it, hiding the magnifier.
        if (positionX == 0 && positionY == 0) {
            return;
        }
        int length = getWidth() / 8;//要放大的矩形领域长度
        int offset = length / 2;//偏移量
        int left, top;
        float halfLoop = offset;
        // Clamp the center so the square stays inside the view. For example, a width of 800 gives
        // length 100 and offset 50; x=20 becomes 50 and x=780 becomes 750.
        if (positionX < halfLoop) {
            left = offset;
        } else if (positionX + halfLoop > getWidth()) {
            left = getWidth() - offset;
        } else {
            left = (int) positionX;
        }
        if (positionY < halfLoop) {
            top = offset;
        } else if (positionY + halfLoop > getHeight()) {
            top = getHeight() - offset;
        } else {
            top = (int) positionY;
        }

        if (null != bitmap) {
            //draw the rect
            int l = (left - offset);
            int t = (top - offset);
            int r = l + length;
            int b = t + length;
            canvas.drawRect(l, t, r, b, paint);

            if (null == drawBitmap) {
                // The crop starts offset/2 before the center and is (length-2)/2 pixels square, 49
                // for length 100. This treats bitmap coordinates as view coordinates.
                drawBitmap = Bitmap.createBitmap(bitmap, (int) (left - halfLoop / 2), (int) (top - halfLoop / 2)
                        , (int) ((length - 2) / 2f), (int) ((length - 2) / 2f));
            }

            int startX = left + 1;
            int startY = top + 1;
            matrixTranslate.setTranslate((startX - offset) / 2f, (startY - offset) / 2f);
            matrixScale.setScale(2, 2);
            // setConcat(scale, translate) applies the translation first, then doubles everything.
            // The crop therefore lands at left+1-offset, one pixel inside the outline, and spans
            // 98 of its 100 pixels.
            matrix.setConcat(matrixScale, matrixTranslate);
            canvas.drawBitmap(drawBitmap, matrix, paint); //draw the big bitmap
        }
    }

    public interface OnTouchPosition {
        void onTouch(float x, float y);
    }
}
