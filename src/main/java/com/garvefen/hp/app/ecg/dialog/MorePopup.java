/*
 * Fixed-size dropdown popup with consult, remark and collect entries, which report 1, 2 and 3
 * through the callback. The popup is not closed here on a click. setDisableConsult and
 * setCollected only store flags; onStart reads them to hide or show the consult entry with its
 * divider and to choose the filled or plain collect icon. So set the flags before showing the
 * popup.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BasePopup;
import com.garvefen.hp.commonbean.SingleCallBack;
import com.garvefen.hp.utils.DensityUtils;

/**
 * 更多操作弹窗（咨询、备注、收藏）
 */
public class MorePopup extends BasePopup implements View.OnClickListener {
    private Context context;
    @Find
    TextView consult, remark, collect;
    @Find
    View consultLine;

    private boolean disableConsult;
    private boolean collected;
    private SingleCallBack<Integer> singleCallBack;

    public MorePopup(Context context, SingleCallBack<Integer> singleCallBack) {
        super(context);
        this.context = context;
        this.singleCallBack = singleCallBack;
    }

    public void setDisableConsult(boolean disableConsult) {
        this.disableConsult = disableConsult;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public void onCreate() {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_ecg_more, null);
        setContentView(view);
        ViewUtil.find(this, view);
        bindClick(consult, remark, collect);
        // The popup size is fixed at 120 by 150 dp whatever the content.
        setWidth((int) DensityUtils.dp2px(context, 120));
        setHeight((int) DensityUtils.dp2px(context, 150));
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
    }

    @Override
    protected void onStart() {
        // Both branches set visibility outright, so a popup shown again after a flag change does
        // not keep the old state.
        if (disableConsult) {
            consult.setVisibility(View.GONE);
            consultLine.setVisibility(View.GONE);
        } else {
            consult.setVisibility(View.VISIBLE);
            consultLine.setVisibility(View.VISIBLE);
        }
        if (collected) {
            // The enabled icon marks a collected item; the icon goes on the left side of the text.
            collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ecg_collect_ico_small_enabled, 0, 0, 0);
        } else {
            collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ecg_collect_ico_small, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Codes 1, 2 and 3 match consult, remark and collect; with no callback, clicks have no
        // effect.
        if (v == consult) {
            if (singleCallBack != null) {
                singleCallBack.onCallBack(1);
            }
        } else if (v == remark) {
            if (singleCallBack != null) {
                singleCallBack.onCallBack(2);
            }
        } else if (v == collect) {
            if (singleCallBack != null) {
                singleCallBack.onCallBack(3);
            }
        }
    }

    @Override
    public void show(View v) {
        super.show(v);
        // The negative 85dp x-offset moves the 120dp popup left of the anchor's left edge, so most
        // of it sits beside the anchor.
        super.showAsDropDown(v, -(int) DensityUtils.dp2px(v.getContext(), 85), 0);
    }
}
