/*
 * A custom view that acts as a checkbox drawn from two bitmaps. The constructor reads colors,
 * bitmaps, icon size, icon position and the initial state from XML attributes. onDraw fills the
 * view with the current state's background color, then draws that state's bitmap scaled into an
 * icWidth by icHeight box. The box sits at the fractions icLeft and icTop of the view size, either
 * centered on that point or with its top-left corner there. Each ACTION_UP toggles the state,
 * notifies the listener and redraws, while setChecked changes the state without notifying.
 */
package com.garvefen.baseutils.androidtools.uview.freecheckbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvefen.baseutils.R;
import com.garvefen.baseutils.androidtools.uview.freecheckbox.listeners.OnCheckedChangeListener;

public class PVFreeCheckBox extends View {

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    private Paint paint;
    //是否重叠显示文字和小图标
    private boolean txRelativeIcon = false;
    //是否选中
    private boolean isChecked = false;
    //选中文字
    private String checkedText;
    //选中文字颜色
    private int checkedTextColor;
    //选中文字大小
    private int checkedTextSize;
    //非选中文字
    private String unCheckedText;
    //选中和非选中背景色
    private int checkedBackground;
    private int uncheckedBackground;
    //非选中文字颜色
    private int unCheckedTextColor;
    //非选中文字大小
    private int unCheckedTextSize;
    //不可点击背景图
    private int disableBackground;
    //小图标起始坐标，按控件宽高的比例
    private float icLeft, icTop;
    /**
     * Decides whether the point (icLeft, icTop) is the icon's center or its top-left corner.
     */
    private OriginType icOriginPoint;
    //图片宽高
    private int icWidth = 30, icHeight = 30;
    //选中的小图标
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;
    private Bitmap disableBitmap;


    public PVFreeCheckBox(Context context) {
        this(context, null);
    }

    public PVFreeCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PVFreeCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With the one-argument constructor attrs is null, and every read below falls back to its
        // default.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.utils_PVFreeCheckBox);
        icOriginPoint = OriginType.Trance.trance(ta.getInteger(R.styleable.utils_PVFreeCheckBox_utils_icOriginPoint, 0));
        icLeft = ta.getFloat(R.styleable.utils_PVFreeCheckBox_utils_icLeft, 0f);
        icTop = ta.getFloat(R.styleable.utils_PVFreeCheckBox_utils_icTop, 0f);
        // getDimension converts units such as dp to pixels; the cast then drops the fraction.
        icWidth = (int) ta.getDimension(R.styleable.utils_PVFreeCheckBox_utils_bitmap_width, 10);
        icHeight = (int) ta.getDimension(R.styleable.utils_PVFreeCheckBox_utils_bitmap_height, 10);
        icOriginPoint = OriginType.Trance.trance(ta.getInteger(R.styleable.utils_PVFreeCheckBox_utils_icOriginPoint, 0));
        // When no bitmap attribute is given, the library's own drawables are decoded.
        uncheckedBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.utils_PVFreeCheckBox_utils_uncheckedBitmap, R.drawable.utils_checkbox_unselector));
        checkedBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.utils_PVFreeCheckBox_utils_checkedBitmap, R.drawable.utils_checkbox_selector));
        checkedBackground = ta.getColor(R.styleable.utils_PVFreeCheckBox_utils_checkedBackground, Color.TRANSPARENT);
        uncheckedBackground = ta.getColor(R.styleable.utils_PVFreeCheckBox_utils_uncheckedBackground, Color.TRANSPARENT);
        isChecked = ta.getBoolean(R.styleable.utils_PVFreeCheckBox_utils_checked, false);
        // The TypedArray is recycled only after every attribute has been read.
        ta.recycle();
        init();
    }


    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawColor fills the whole canvas, so each state fully covers what was drawn before it.
        if (isChecked) {
            canvas.drawColor(checkedBackground);
            drawCheckedState(canvas);
        } else {
            canvas.drawColor(uncheckedBackground);
            drawUnCheckedState(canvas);
        }
    }

    private void drawUnCheckedState(Canvas canvas) {
        float offx = 0;
        float offy = 0;
        // Only CENTER shifts the box; LEFT_AND_TOP keeps both offsets at 0.
        switch (icOriginPoint) {
            case CENTER: {
                // Integer division: an icWidth of 31 gives an offset of 15.
                offx = icWidth / 2;
                offy = icHeight / 2;
                break;
            }
        }
        // Example: a 200x100 view with icLeft 0.5, icTop 0.5, a 30x30 icon and CENTER gives left
        // 100 and top 50, offsets of 15, and a target box of (85, 35, 115, 65).
        float left = getWidth() * icLeft;
        float top = getHeight() * icTop;
        // The source rect covers the whole bitmap, so the image is scaled to fit the target box
        // whatever its own size.
        Rect rect = new Rect(0, 0, uncheckedBitmap.getWidth(), uncheckedBitmap.getHeight());
        Rect rect1 = new Rect((int) (left - offx), (int) (top - offy), (int) (left - offx + icWidth), (int) (top - offy + icHeight));
        canvas.drawBitmap(uncheckedBitmap, rect, rect1, paint);
    }

    /**
     * Mirrors drawUnCheckedState but draws checkedBitmap, so a null checkedBitmap fails here.
     */
    private void drawCheckedState(Canvas canvas) {
        float offx = 0;
        float offy = 0;
        switch (icOriginPoint) {
            case CENTER: {
                offx = icWidth / 2;
                offy = icHeight / 2;
                break;
            }
        }
        float left = getWidth() * icLeft;
        float top = getHeight() * icTop;
        Rect rect = new Rect(0, 0, checkedBitmap.getWidth(), checkedBitmap.getHeight());
        Rect rect1 = new Rect((int) (left - offx), (int) (top - offy), (int) (left - offx + icWidth), (int) (top - offy + icHeight));
        canvas.drawBitmap(checkedBitmap, rect, rect1, paint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Returning true for DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_UP:

                // The view reports pressed only while the listener runs, and is released before
                // the redraw.
                setPressed(true);
                isChecked = !isChecked;
                onCheckChange(isChecked);
                setPressed(false);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:

                return true;
        }
        // Other actions, such as CANCEL, go to the default View handling.
        return super.onTouchEvent(event);
    }


    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Calling this directly notifies the listener without changing isChecked.
     */
    public void onCheckChange(boolean isCheck) {
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, isCheck);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Does not notify the listener; postInvalidate lets it be called from any thread.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        postInvalidate();
    }

    public float getIcLeft() {
        return icLeft;
    }

    public void setIcLeft(float icLeft) {
        // Setters for position, origin and bitmaps do not invalidate, so a change appears only on
        // the next redraw.
        this.icLeft = icLeft;
    }

    public float getIcTop() {
        return icTop;
    }

    public void setIcTop(float icTop) {
        this.icTop = icTop;
    }

    public OriginType getIcOriginPoint() {
        return icOriginPoint;
    }

    public void setIcOriginPoint(OriginType icOriginPoint) {
        this.icOriginPoint = icOriginPoint;
    }

    public Bitmap getCheckedBitmap() {
        return checkedBitmap;
    }

    public void setCheckedBitmap(Bitmap checkedBitmap) {
        // Must not be null while the checked state is drawn, because drawCheckedState reads its
        // width and height.
        this.checkedBitmap = checkedBitmap;
    }

    public Bitmap getUncheckedBitmap() {
        return uncheckedBitmap;
    }

    public void setUncheckedBitmap(Bitmap uncheckedBitmap) {
        this.uncheckedBitmap = uncheckedBitmap;
    }

    public Bitmap getDisableBitmap() {
        return disableBitmap;
    }

    public void setDisableBitmap(Bitmap disableBitmap) {
        this.disableBitmap = disableBitmap;
    }

    enum Alignment {
        CENTER,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    static enum OriginType {
        CENTER,
        LEFT_AND_TOP;

        public static class Trance {
            /**
             * 0 maps to CENTER, and 1 or any other value maps to LEFT_AND_TOP; the attribute
             * default of 0 therefore gives CENTER.
             */
            public static OriginType trance(int v) {
                switch (v) {
                    case 0:
                        return CENTER;
                    case 1:
                        return LEFT_AND_TOP;
                    default:
                        return LEFT_AND_TOP;
                }
            }
        }
    }


}
