/*
 * Shows a one-line hint strip as wide as the screen and as tall as the title dimension, with no
 * touch or focus handling, so touches reach the views under it; setValue replaces its text and
 * returns the window for chaining.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;

public class RelatedUserHintPopupWindow extends PopupWindow {

    private TextView mTvHint;

    public RelatedUserHintPopupWindow(Context context) {
        super(context);

        setWidth(context.getResources().getDisplayMetrics().widthPixels);
        setHeight((int) context.getResources().getDimension(R.dimen.title_height));
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(false);
        setFocusable(false);
        // With touch disabled, taps fall through to the content below the strip.
        setTouchable(false);

        View root = View.inflate(context, R.layout.window_related_user_hint, null);
        mTvHint = root.findViewById(R.id.tv_hint);
        setContentView(root);
    }

    public RelatedUserHintPopupWindow setValue(String value) {
        mTvHint.setText(value);
        return this;
    }
}
