/*
 * Shows a horizontal, pill-backed row: a 50x50 black image followed by a title TextView. The row's
 * size comes from its own onMeasure rule, not from LinearLayout's. The title comes from a string
 * resource unless the three-argument constructor supplies one. That constructor runs init first,
 * so it must also write the new title into the TextView that already exists.
 */
package com.garvefen.hp.widget.followupui.childs;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;

public class DataView extends LinearLayout {

    private ShowStyle style = ShowStyle.NEW;
    /**
     * Field initializers run after the super constructor but before init, so getContext() is
     * usable here, and init reads this value as the starting text.
     */
    private String title = getContext().getString(R.string.choose_date);

    enum ShowStyle {
        DATA,
        NEW
    }

    public DataView(Context context) {
        this(context,null);
    }

    private DataView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DataView(Context context, ShowStyle style,String title) {
        this(context, null);
        this.style = style;
        // The TextView is child 1 because init adds it after the image, and the unnumbered line
        // below relies on that index.
        this.title = title;
        ((TextView) getChildAt(1)).setText(title);
    }

    private DataView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Gives this view wrap-content LinearLayout params, which a LinearLayout parent keeps when
        // it adds the view without params of its own.
        setLayoutParams(generateDefaultLayoutParams());
        setBackgroundResource(R.drawable.shape_dataview);
        setOrientation(HORIZONTAL);
        setPadding(30, 10, 30, 10); //左右30上下10
        ImageView imageView = new ImageView(getContext());
        TextView textView = new TextView((getContext()));
        LayoutParams params = new LayoutParams(50,50); //宽与高均为50
        params.gravity = Gravity.CENTER_VERTICAL; //居中对齐
        imageView.setLayoutParams(params);
        this.addView(imageView);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL; //居中对齐
        params.leftMargin = 10; //左外边距 10
        textView.setLayoutParams(params);
        // Must be added second: the three-argument constructor finds the title through
        // getChildAt(1).
        this.addView(textView);
        textView.setText(title);
        textView.setTextColor(Color.argb(255, 169, 80, 50));
        textView.setTextSize(18);
        imageView.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the sum of the children's measured widths, and height is the tallest child's
        // height. Then a fixed 100 is added to the width and a fixed 30 to the height. A 50x50
        // image and a 120x40 text give 270 by 80. The text's 10px left margin and the 30/10
        // padding are not counted apart from those fixed amounts.
        int widthSize;
        int heightSize;
        widthSize = 0;
        heightSize = 0;
        for(int i = 0; i < getChildCount(); i++){
            View v = getChildAt(i);
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            widthSize += v.getMeasuredWidth();
            if(heightSize<=v.getMeasuredHeight()){
                heightSize = v.getMeasuredHeight();
            }
        }
        widthSize += 50 * 2;
        heightSize += 30;
        setMeasuredDimension(widthSize, heightSize);
    }
}
