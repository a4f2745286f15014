/*
 * Builds a horizontal label row in code. It holds a caption on the left, a single-line value that
 * takes the remaining width and ends in an ellipsis, and an arrow image on the right. The caption
 * text, value colour and arrow visibility come from styled attributes, read in the constructor
 * before the children are created. Only the value can change afterwards, through setValue.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

public class LabelLayout extends LinearLayout {

    private String mCaptionValue;

    private TextView mTvCaption;
    private TextView mTvValue;

    /**
     * Passed unchanged to setVisibility, so the attribute must hold a View visibility constant;
     * the default of 0 shows the arrow.
     */
    private int mArrowsVisible;
    private int mValueColor;

    public LabelLayout(@NonNull Context context) {
        this(context, null);
    }

    public LabelLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelLayout);
        mCaptionValue = a.getString(1);
        mArrowsVisible = a.getInt(0, 0);
        // Read before init because initView applies it to the value text as it creates it; when
        // the attribute is absent, the value text uses R.color.c368ce1.
        mValueColor = a.getColor(2,
                ContextCompat.getColor(context, R.color.c368ce1));
        a.recycle();

        init();
    }

    private void init() {
        initView();
        // Must run after initView, which creates mTvCaption.
        initValue();
    }

    private void initView() {
        Resources res = getResources();
        setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);

        mTvCaption = new TextView(getContext());
        // setTextSize with a plain number uses sp units.
        mTvCaption.setTextSize(20);
        mTvCaption.setTextColor(ContextCompat.getColor(getContext(), R.color.c444444));
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.setMarginStart(((int) res.getDimension(R.dimen.margin_edge)));
        params1.setMarginEnd(((int) res.getDimension(R.dimen.margin_edge)));
        addView(mTvCaption, params1);

        mTvValue = new TextView(getContext());
        mTvValue.setGravity(GravityCompat.END);
        mTvValue.setMaxLines(1);
        mTvValue.setEllipsize(TextUtils.TruncateAt.END);
        mTvValue.setTextSize(16);
        mTvValue.setTextColor(mValueColor);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.setMarginStart(((int) res.getDimension(R.dimen.margin_edge_large)));
        params2.setMarginEnd(((int) DensityUtils.dp2px(getContext(),20)));
        // Weight 1 lets the value take whatever width the caption and arrow leave, so a long value
        // is cut short by the ellipsis rather than pushing the arrow out.
        params2.weight = 1f;
        addView(mTvValue, params2);

        ImageView imgArrows = new ImageView(getContext());
        imgArrows.setVisibility(mArrowsVisible);
        imgArrows.setImageResource(R.mipmap.ic_right_arrows);
        LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.setMarginEnd((int) DensityUtils.dp2px(getContext(),20));
        addView(imgArrows, params3);
    }

    private void initValue() {
        mTvCaption.setText(mCaptionValue);
    }

    public void setValue(String value) {
        // Null or empty input shows an empty value.
        mTvValue.setText(TextUtils.isEmpty(value) ? "" : value);
    }

}
