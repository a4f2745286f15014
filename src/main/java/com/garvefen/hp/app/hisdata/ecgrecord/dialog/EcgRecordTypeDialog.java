/*
 * Shows a drop-down popup with five rows, and on each display highlights the row matching the
 * status given to setStatus. show() builds the views once, then onStart restores each row's
 * original background and paints the chosen row orange before the popup drops down from the
 * anchor.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garvefen.hp.R;

@Deprecated
public class EcgRecordTypeDialog extends PopupWindow implements View.OnClickListener {
    private Context context;
    private boolean created;

    /**
     * Values 1 to 5 map in order to lyAll, lyYisifangzhan, lySelectDate, lyAlreadySave and
     * lySelfSave; any other value highlights no row.
     */
    private int status;

    private LinearLayout lyAll;
    private LinearLayout lyYisifangzhan;
    private LinearLayout lySelectDate;
    private LinearLayout lyAlreadySave;
    private LinearLayout lySelfSave;
    private LinearLayout lyResult;

    /**
     * Parallel arrays: rowBackgrounds[i] holds the background rows[i] had when it was inflated.
     */
    private LinearLayout[] rows;
    private Drawable[] rowBackgrounds;

    public EcgRecordTypeDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void onCreate() {
        View conentView = LayoutInflater.from(context).inflate(R.layout.pop_ecglist_layout, null);
        setContentView(conentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.pop_add);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);

        lyAll = (LinearLayout) getContentView().findViewById(R.id.ly_all);
        lyYisifangzhan = (LinearLayout) getContentView().findViewById(R.id.ly_yisifangzhan);
        lySelectDate = (LinearLayout) getContentView().findViewById(R.id.ly_selectdate);
        lyAlreadySave = (LinearLayout) getContentView().findViewById(R.id.ly_alreadysave);
        lySelfSave = (LinearLayout) getContentView().findViewById(R.id.ly_selfsave);

        rows = new LinearLayout[]{lyAll, lyYisifangzhan, lySelectDate, lyAlreadySave, lySelfSave};
        rowBackgrounds = new Drawable[rows.length];
        // The originals are captured before any highlight is applied, so onStart can undo a
        // previous orange fill.
        for (int i = 0; i < rows.length; i++) {
            rowBackgrounds[i] = rows[i].getBackground();
        }

        lyAll.setOnClickListener(this);
        lyYisifangzhan.setOnClickListener(this);
        lySelectDate.setOnClickListener(this);
        lyAlreadySave.setOnClickListener(this);
        lySelfSave.setOnClickListener(this);
    }


    private void onStart() {
        // Each row gets a fresh copy of its original drawable from its ConstantState, so no two
        // rows share one drawable instance. A null background, or one without a constant state, is
        // put back as is.
        for (int i = 0; i < rows.length; i++) {
            Drawable bg = rowBackgrounds[i];
            rows[i].setBackground(bg == null || bg.getConstantState() == null
                    ? bg : bg.getConstantState().newDrawable(getResources()));
        }
        // highlight the entry for the current query type
        switch (status) {
            case 1:
                lyAll.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
            case 2:
                lyYisifangzhan.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
            case 3:
                lySelectDate.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
            case 4:
                lyAlreadySave.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
            case 5:
                lySelfSave.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
        }
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * The new status takes effect the next time show() runs onStart.
     */
    public void setStatus(int s) {
        status = s;
    }

    public void show(View parent) {
        if (!created) {
            created = true;
            onCreate();
        }

        onStart();
        // The popup drops down from the anchor, offset 20 px horizontally and -8 px vertically,
        // aligned by TOP | END gravity.
        showAsDropDown(parent, 20, -8, Gravity.TOP | Gravity.END);
    }

    @Override
    public void onClick(View v) {
    }
}
