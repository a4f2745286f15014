/*
 * Builds a title bar entirely in code, with no layout resource. It has a left group (arrow icon
 * plus text) pinned to the start edge, a right group (hidden icon plus bordered text) pinned to
 * the right edge, and a title centred in the parent. Tapping either group runs the Runnable stored
 * by setLeftClick or setRightClick, and does nothing while none is stored. The right group starts
 * INVISIBLE; setRightText, setRightTextNoBackground and setRightVisible decide when it shows.
 * Every setter returns this, so calls can be chained.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.StringUtils;

/**
 * 应用头布局
 */
public class TitleLayout extends RelativeLayout {

    /**
     * The views are created once, by the constructor, and the setters below only change their
     * content or visibility.
     */
    private LinearLayout mLayoutLeft;
    private LinearLayout mLayoutRight;
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private TextView mTvLeft;
    private TextView mTvRight;
    private TextView mTvTitle;

    /**
     * Read at click time, not at setup time, so a Runnable swapped in later takes effect on the
     * next tap.
     */
    private Runnable mLeftRunnable;
    private Runnable mRightRunnable;

    /**
     * Exposes the right text view so callers can restyle it beyond what the setters here offer.
     */
    public TextView getmTvRight() {
        return mTvRight;
    }

    public TitleLayout(Context context) {
        this(context, null);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 创建界面
        init();
    }

    /**
     * Children are added in the order left, right, title, so the title is drawn on top where they
     * overlap; the title also gets its id only in initTitle.
     */
    private void init() {
        initLeft();
        initRight();
        initTitle();
    }

    /**
     * 处理隐藏掉右侧布局的标题上有较长标题的情况
     */
    public void dealRightButtonLongText() {
        // Places the right group to the right of the title through the title's id, which is set in
        // initTitle, so this only works after construction; any failure is printed and ignored.
        try {
            RelativeLayout.LayoutParams lLParams = (RelativeLayout.LayoutParams) mLayoutRight.getLayoutParams();
            if (lLParams != null) {
                lLParams.addRule(RelativeLayout.RIGHT_OF, mTvTitle.getId());
                mLayoutRight.setLayoutParams(lLParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 左侧布局
     */
    private void initLeft() {
        // The left group is a horizontal LinearLayout: the arrow icon with a 16dp start margin,
        // then the text 5dp after it.
        mLayoutLeft = new LinearLayout(getContext());

        // LinearLayout.LayoutParams(width, height)
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.setMarginStart((int) DensityUtils.dp2px(getContext(),16));
        mIvLeft = new ImageView(getContext());
        mIvLeft.setImageResource(R.mipmap.ic_left_arrow);
        mLayoutLeft.addView(mIvLeft, ivParams);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.gravity = Gravity.CENTER_VERTICAL;
        tvParams.setMarginStart((int) DensityUtils.dp2px(getContext(), 5.0f));
        mTvLeft = new TextView(getContext());
        mTvLeft.setTextColor(0xFF_FF_FF_FF);
        mTvLeft.setText(R.string.back);
        mTvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mLayoutLeft.addView(mTvLeft, tvParams);

        // Full parent height makes the whole left side of the bar tappable, not just the icon and
        // text.
        android.widget.RelativeLayout.LayoutParams lLParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lLParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        mLayoutLeft.setGravity(Gravity.CENTER_VERTICAL);

        addView(mLayoutLeft, lLParams);

        // The listener sits on the group, not on the icon or text, so a tap anywhere in the group
        // triggers the left action.
        mLayoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLeftRunnable != null) {
                    mLeftRunnable.run();
                }
            }
        });
    }

    /**
     * 右侧布局
     */
    private void initRight() {
        mLayoutRight = new LinearLayout(getContext());

        // The right icon is a fixed 20dp square stretched with FIT_XY, so any icon set later is
        // forced to that size.
        int width = (int) DensityUtils.dp2px(getContext(),20);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(width, width);
        ivParams.setMarginEnd((int) DensityUtils.dp2px(getContext(),16));
        mIvRight = new ImageView(getContext());
        mIvRight.setScaleType(ImageView.ScaleType.FIT_XY);
        mIvRight.setAdjustViewBounds(true);
        // Starts with the left arrow and GONE; setRightIcon replaces the image and shows it.
        mIvRight.setImageResource(R.mipmap.ic_left_arrow);
        mIvRight.setVisibility(GONE);
        mLayoutRight.addView(mIvRight, ivParams);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tvParams.setMarginEnd((int) DensityUtils.dp2px(getContext(),16));
        tvParams.setMarginStart((int) DensityUtils.dp2px(getContext(),16));
        mTvRight = new TextView(getContext());
        // The 5dp padding on every side keeps the text clear of the edge of the white rounded
        // background.
        mTvRight.setPadding((int) DensityUtils.dp2px(getContext(),5),
                (int) DensityUtils.dp2px(getContext(),5),
                (int) DensityUtils.dp2px(getContext(),5),
                (int) DensityUtils.dp2px(getContext(),5));
        mTvRight.setTextColor(0xFF_FF_FF_FF);
        mTvRight.setText(R.string.back);
        mTvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Single line with an end ellipsis, so a long label is cut with "…" instead of pushing the
        // bar taller.
        mTvRight.setEllipsize(TextUtils.TruncateAt.END);
        mTvRight.setSingleLine();
        mTvRight.setBackgroundResource(R.drawable.shape_c5_white);
        mLayoutRight.addView(mTvRight, tvParams);

        android.widget.RelativeLayout.LayoutParams lLParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Aligned to the physical right edge, while the left group uses the start edge.
        lLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mLayoutRight.setGravity(Gravity.CENTER_VERTICAL);
        addView(mLayoutRight, lLParams);
        // INVISIBLE rather than GONE, so the group still takes up its space until a setter shows
        // it or sets it GONE.
        mLayoutRight.setVisibility(INVISIBLE);

        mLayoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightRunnable != null) {
                    mRightRunnable.run();
                }
            }
        });
    }

    /**
     * 标题布局
     */
    private void initTitle() {
        android.widget.RelativeLayout.LayoutParams lLParams = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lLParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTvTitle = new TextView(getContext());
        // This id is what dealRightButtonLongText refers to.
        mTvTitle.setId(R.id.common_id_title);
        mTvTitle.setTextColor(0xFF_FF_FF_FF);
        mTvTitle.setText(R.string.app_name);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(mTvTitle, lLParams);
    }

    public TitleLayout setLeftClick(Runnable runnable) {
        this.mLeftRunnable = runnable;
        return this;
    }

    public TitleLayout setRightClick(Runnable runnable) {
        this.mRightRunnable = runnable;
        return this;
    }

    public TitleLayout setTitle(CharSequence title) {
        mTvTitle.setText(title);
        return this;
    }

    /**
     * Resolves the string resource and passes it to the CharSequence overload.
     */
    public TitleLayout setTitle(int resId) {
        return setTitle(getContext().getString(resId));
    }

    public TitleLayout setLeftIcon(int icon) {
        mIvLeft.setImageResource(icon);
        return this;
    }

    /**
     * Swaps the right side to icon mode: the text is cleared and GONE and the icon is shown, but
     * the right group's own visibility is left as it was.
     */
    public TitleLayout setRightIcon(int icon) {
        mIvRight.setImageResource(icon);
        mTvRight.setText("");
        mIvRight.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        return this;
    }

    public TitleLayout setLeftText(CharSequence text) {
        mTvLeft.setText(text);
        return this;
    }

    public TitleLayout setLeftVisible(int visible) {
        mLayoutLeft.setVisibility(visible);
        return this;
    }

    /**
     * Swaps the right side to text mode, hiding the icon.
     */
    public TitleLayout setRightText(CharSequence text) {
        mTvRight.setText(text);
        mIvRight.setVisibility(GONE);
        mTvRight.setVisibility(VISIBLE);
        // Empty text hides the whole right group with GONE, so it takes no space; any other text
        // shows it.
        if (StringUtils.isEmpty(text.toString())) {
            mLayoutRight.setVisibility(GONE);
        } else {
            mLayoutRight.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * Unlike setRightText, this leaves the icon's visibility alone and always shows the group,
     * even for empty text.
     */
    public TitleLayout setRightTextNoBackground(CharSequence text) {
        mTvRight.setText(text);
        // Resource id 0 removes the rounded background set in initRight.
        mTvRight.setBackgroundResource(0);
        mLayoutRight.setVisibility(VISIBLE);
        return this;
    }

    public TitleLayout setRightVisible(int visible) {
        mLayoutRight.setVisibility(visible);
        return this;
    }

    public TextView getTvTitle() {
        return mTvTitle;
    }
}
