/*
 * Popup, anchored below a view, that offers save and share. Each choice closes the popup and
 * reports 0 for save or 1 for share through the callback, when one was given. When
 * Config.isRegister() is true, the ly_set entry is hidden and its parent gets a different
 * background.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BasePopup;
import com.garvefen.hp.commonbean.SingleCallBack;

/**
 * 报告保存、分享弹窗
 */
public class EECReportDialog extends BasePopup {
    private final Context context;
    private final SingleCallBack<Integer> callBack;


    public EECReportDialog(Context context, SingleCallBack<Integer> callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    protected void onCreate() {
        View view = View.inflate(context, R.layout.pop_ecg_report_layout, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 0 color gives the popup a transparent background, so only the inflated layout is
        // visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
        EECReportDialog dialog = this;
        view.findViewById(R.id.ly_save).setOnClickListener(view1 -> {
            dialog.dismiss();
            if (callBack != null) {
                callBack.onCallBack(0);
            }
        });
        view.findViewById(R.id.ly_share).setOnClickListener(view1 -> {
            dialog.dismiss();
            if (callBack != null) {
                callBack.onCallBack(1);
            }
        });
        if (Config.isRegister()) {
            // The ly_set entry is hidden, and its parent's background is swapped to match the
            // shorter layout.
            view.findViewById(R.id.ly_set).setVisibility(View.GONE);
            ((View) view.findViewById(R.id.ly_set).getParent()).setBackgroundResource(R.drawable.messagecenter_bg1);
        }
    }

    @Override
    public void show(View v) {
        super.show(v);
        // Drops the popup from the anchor with no offset, aligned by END | TOP gravity.
        showAsDropDown(v, 0, 0, Gravity.END | Gravity.TOP);
    }
}
