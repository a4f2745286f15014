/*
 * Draws a two-state check box as a solid background color plus one of two bitmaps, scaled into an
 * icWidth x icHeight box that is placed by fractions of the view's size. The constructor reads the
 * placement, size, bitmaps, background colors and initial state from XML attributes, and onDraw
 * picks the checked or unchecked pair on each frame. A finger lift flips the state, notifies the
 * listener with the new value and redraws, while setChecked changes the state without notifying.
 * The placement and bitmap setters only store values, so their effect shows on the next redraw.
 */
package com.dalvovo.baseutils.AndroidTools.uView.FreeCheckBox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvovo.baseutils.AndroidTools.uView.FreeCheckBox.listeners.OnCheckedChangeListener;
import com.dalvovo.baseutils.R;

public class PVFreeCheckBox extends View {

    /**
     * 用到的画笔
     */
    private Paint paint;

    private boolean txRelativeIcon = false;

    private String checkedText;
    private String unCheckedText;

    private int checkedTextSize;
    private int unCheckedTextSize;

    private int checkedTextColor;
    private int unCheckedTextColor;

    /**
     * Filled over the whole canvas before the icon is drawn; the XML default 0x00 is fully
     * transparent, so nothing shows behind the icon.
     */
    private int checkedBackground;
    private int uncheckedBackground;

    private int disableBackground;



    /**
     * Set from XML, from setChecked or by a touch release, and read by onDraw to choose both the
     * background and the bitmap.
     */
    private boolean isChecked = false;

    /**
     * checkedBitmap and uncheckedBitmap are stretched into the icWidth x icHeight box, whatever
     * their own pixel size.
     */
    private Bitmap checkedBitmap;
    private Bitmap disableBitmap;
    private Bitmap uncheckedBitmap;

    /**
     * Icon box size in pixels; the constructor replaces these defaults, and a missing attribute
     * gives 10.
     */
    private int icWidth = 30;
    private int icHeight = 30;

    private OnCheckedChangeListener onCheckedChangeListener;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * 原点：中心或左上
     */
    private OriginType icOriginPoint;

    /**
     * 图标位置，分别为相对控件宽、高的比例
     */
    private float icLeft;
    private float icTop;

    /**
     * 坐标原点类型
     */
    enum OriginType{
        /**
         * CENTER puts the icon's middle at the anchor point, and LEFT_AND_TOP puts its top-left
         * corner there.
         */
        CENTER,
        LEFT_AND_TOP;
        public static class Trance{
            /**
             * Maps the XML integer: 0 gives CENTER, and 1 or any other value gives LEFT_AND_TOP.
             */
            public static OriginType trance(int value){
                switch (value){
                    case 0:
                        return OriginType.CENTER;
                    case 1:
                        return OriginType.LEFT_AND_TOP;
                    default:
                        return OriginType.LEFT_AND_TOP;
                }

            }
        }
    }

    private float downX, downY;

    public PVFreeCheckBox(Context context){
        // Chains to the three-argument constructor, where a null attrs leaves every attribute at
        // its default.
        this(context, null);
    }

    public PVFreeCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PVFreeCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The TypedArray is recycled once all reads are done, before init runs.
        TypedArray ta =  context.obtainStyledAttributes(attrs, R.styleable.utils_PVFreeCheckBox);
        // These are fractions of the view's width and height, so 0.5 means the middle; the default
        // of 0 anchors at the top-left corner.
        icLeft = ta.getFloat(R.styleable.utils_PVFreeCheckBox_utils_icLeft,0);
        icTop = ta.getFloat(R.styleable.utils_PVFreeCheckBox_utils_icTop,0);
        // getDimension converts units such as dp to pixels, and the cast then drops the fraction.
        icWidth =(int) ta.getDimension(R.styleable.utils_PVFreeCheckBox_utils_bitmap_width,10);
        icHeight = (int) ta.getDimension(R.styleable.utils_PVFreeCheckBox_utils_bitmap_height,10);
        // With no attribute the default 0 gives CENTER, while an out-of-range value falls to
        // LEFT_AND_TOP.
        icOriginPoint = OriginType.Trance.trance(ta.getInteger(R.styleable.utils_PVFreeCheckBox_utils_icOriginPoint,0));
        // Decoded once here; if the attribute is missing, the library's default drawables are
        // used.
        uncheckedBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.utils_PVFreeCheckBox_utils_uncheckedBitmap, R.drawable.utils_checkbox_unselector));
        checkedBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.utils_PVFreeCheckBox_utils_checkedBitmap, R.drawable.utils_checkbox_selector));

        checkedBackground = ta.getColor(R.styleable.utils_PVFreeCheckBox_utils_checkedBackground,0x00);
        uncheckedBackground = ta.getColor(R.styleable.utils_PVFreeCheckBox_utils_uncheckedBackground,0x00);
        // This sets only the initial state, and no listener is attached yet, so none is called.
        isChecked = ta.getBoolean(R.styleable.utils_PVFreeCheckBox_utils_checked,false);
        ta.recycle();
        init();
    }

    /**
     * Anti-aliasing and dithering smooth the bitmap as it is scaled into the icon box.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background fill comes first so the icon is drawn over it.
        if (isChecked) {
            canvas.drawColor(checkedBackground);
            drawCheckedState(canvas);
        } else {
            canvas.drawColor(uncheckedBackground);
            drawUnCheckedState(canvas);
        }
    }

    /**
     * 依据坐标原点的不同计算偏移量并绘制未选中图标
     */
    private void drawUnCheckedState(Canvas canvas) {
        // With CENTER, a 200x100 view, icLeft and icTop of 0.5 and a 30x30 icon give the anchor
        // 100,50 and the box 85,35 to 115,65; with LEFT_AND_TOP the box starts at 100,50.
        int offsetX,offsetY;

        switch (icOriginPoint){
            case CENTER:
                offsetX = icWidth / 2;
                offsetY = icHeight / 2;
                break;
            default:
                offsetX = 0;
                offsetY = 0;
                break;
        }
        float left = getWidth()*icLeft;
        float top = getHeight() * icTop;
        // The source rect covers the whole bitmap, so the destination rect rescales it and
        // stretches it if the aspect ratios differ.
        Rect rectOfUncheckedBm = new Rect(0, 0,uncheckedBitmap.getWidth(),uncheckedBitmap.getHeight());
        Rect rectOfShowPosition = new Rect((int)(left-offsetX), (int)(top-offsetY),(int)(left-offsetX+icWidth),(int)(top-offsetY+icHeight));
        canvas.drawBitmap(uncheckedBitmap,rectOfUncheckedBm,rectOfShowPosition,paint);
    }

    /**
     * 依据坐标原点的不同计算偏移量并绘制选中图标
     */
    private void drawCheckedState(Canvas canvas) {
        // Same placement math as drawUnCheckedState, applied to checkedBitmap.
        int offsetX,offsetY;

        switch (icOriginPoint){
            case CENTER:
                offsetX = icWidth / 2;
                offsetY = icHeight / 2;
                break;
            default:
                offsetX = 0;
                offsetY = 0;
                break;
        }
        float left = getWidth()*icLeft;
        float top = getHeight() * icTop;
        Rect rectOfUncheckedBm = new Rect(0, 0,checkedBitmap.getWidth(),checkedBitmap.getHeight());
        Rect rectOfShowPosition = new Rect((int)(left-offsetX), (int)(top-offsetY),(int)(left-offsetX+icWidth),(int)(top-offsetY+icHeight));
        canvas.drawBitmap(checkedBitmap,rectOfUncheckedBm,rectOfShowPosition,paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE are consumed so the view keeps receiving the gesture; returning false on
        // DOWN would stop the UP from arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            // Nothing checks the coordinates here, so the state toggles wherever the finger is
            // lifted, even outside the view.
            case MotionEvent.ACTION_UP:
                setPressed(true);
                isChecked = !isChecked;
                // The listener gets the already flipped value before the redraw is requested.
                onCheckChange(isChecked);
                setPressed(false);
                invalidate();
                return true;
        }
        // Other actions, such as CANCEL, go to the default View handling and do not toggle.
        return super.onTouchEvent(event);
    }

    /**
     * 当触发按钮状态改变时
     *
     */
    public void onCheckChange(boolean checked) {
        // With no listener set, a state change is silent.
        if (this.onCheckedChangeListener != null) {
            this.onCheckedChangeListener.onCheckedChanged(this, checked);
        }

    }

    /**
     * Replaces any earlier listener, and passing null stops notifications.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Unlike a touch, this does not call the listener; postInvalidate lets it be called from a
     * non-UI thread.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        postInvalidate();
    }


    public float getIcLeft() {
        return icLeft;
    }

    /**
     * This setter does not request a redraw, so the new position appears on the next one.
     */
    public void setIcLeft(float icLeft) {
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

    /**
     * The bitmap must not be null once it is drawn, since drawing reads its width and height.
     */
    public void setCheckedBitmap(Bitmap checkedBitmap) {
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
        CENTER,LEFT,RIGHT,TOP,BOTTOM
    }



}
