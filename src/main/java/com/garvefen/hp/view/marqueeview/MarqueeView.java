/*
 * Shows one line of text at a time and cycles through a list, sliding each line up out of view
 * while the next slides up from below. startWithList builds one single-line TextView per item
 * through getMessage. ViewFlipper's own flipping timer and the in and out animations set in the
 * constructor do the switching, and startFlipping is overridden so flipping starts only with at
 * least two lines.
 */
package com.garvefen.hp.view.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvefen.hp.entity.AdInfo;

import java.util.List;

/**
 * 竖向滚动的消息条：每隔 3 秒从下往上切换到下一条文字。
 * 条目可以是 CharSequence、IMarqueeItem 或 AdInfo（显示其描述），其它对象显示 toString()。
 */
public class MarqueeView extends ViewFlipper {

    private static final int INTERVAL = 3000;
    private static final int ANIM_DURATION = 500;
    private static final int TEXT_COLOR = 0xff333333;
    private static final int TEXT_SIZE_SP = 14;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(INTERVAL);
        // The incoming line moves from one full view height below to its resting place.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(ANIM_DURATION);
        // The outgoing line moves from rest to one full height above, in step with the incoming
        // one.
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(ANIM_DURATION);
        setInAnimation(in);
        setOutAnimation(out);
    }

    /**
     * 用新的列表替换当前条目并从第一条开始滚动；只有一条时不切换
     */
    public <T> void startWithList(List<T> messages) {
        // Stops the timer before removing views so it never flips over an empty or half-built
        // list; a null or empty list leaves the view blank.
        stopFlipping();
        removeAllViews();
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (T item : messages) {
            addView(createTextView(getMessage(item)), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setDisplayedChild(0);
        if (messages.size() > 1) {
            startFlipping();
        }
    }

    @Override
    public void startFlipping() {
        // 少于两条时没有可切换的内容
        if (getChildCount() > 1) {
            super.startFlipping();
        }
    }

    private CharSequence getMessage(Object item) {
        // CharSequence is checked first, so a String item shows as-is; null items show an empty
        // line.
        if (item instanceof CharSequence) {
            return (CharSequence) item;
        } else if (item instanceof IMarqueeItem) {
            return ((IMarqueeItem) item).marqueeMessage();
        } else if (item instanceof AdInfo) {
            return ((AdInfo) item).getAdvertDesc();
        }
        return item == null ? "" : item.toString();
    }

    private TextView createTextView(CharSequence text) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Single line with an end ellipsis keeps a long message to one row of the flipper.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        textView.setText(text);
        return textView;
    }
}
