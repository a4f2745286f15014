/*
 * Fills a frame layout with one centred grey label showing the in_the_end string, padded on every
 * side.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

public class LoadFinishedView extends FrameLayout {

    public LoadFinishedView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        TextView view = new TextView(getContext());
        view.setText(R.string.in_the_end);
        view.setTextColor(Color.parseColor("#aaaaaa"));
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        // 10dp is converted to pixels so the padding scales with screen density.
        int padding = (int) DensityUtils.dp2px(getContext(),10);
        view.setPadding(padding,padding,padding,padding);
        addView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }
}
