/*
 * Lets the user pick an ECG walk speed and, optionally, a page count from two grids of options,
 * then hands the choice to an OnSelect callback. The constructor turns the incoming speed and page
 * into indexes into the ECGConfig arrays. onStart builds both grids, and tapping a cell moves the
 * stored index and redraws its grid. Only the confirm button passes the values out; cancel just
 * dismisses.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.mivatec.lororutil.convert.DpPxUtil;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ECGConfig;
import com.garvefen.hp.base.BaseDialog;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.SingleAdapter;

public class MultiECGSettingDialog extends BaseDialog {

    @Find
    View cancel, sure;
    @Find
    NestedScrollView scroll;
    @Find
    TextView tvPage;
    @Find
    GridView listSpeed, listPage;

    private final float[] gains = ECGConfig.SUPPORT_GAINS;
    final float[] speeds = ECGConfig.SUPPORT_WALK_SPEEDS;
    final int[] pages = ECGConfig.SUPPORT_PAGES;

    /**
     * Indexes into speeds and pages of the highlighted cells. They start from the constructor's
     * search results, change on each tap, and are read when the dialog is confirmed.
     */
    int speedPosition;
    int pagePosition;
    private OnSelect onSelect;

    public MultiECGSettingDialog(@NonNull Context context, float speed, int page, OnSelect onSelect) {
        super(context);
        speedPosition = ArrayUtils.search(speeds, speed);
        pagePosition = ArrayUtils.search(pages, page);
        this.onSelect = onSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_multi_ecg_setting);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    private void initView() {
        // Binds the @Find view fields, so it must run before any of them is touched below.
        ViewUtil.find(MultiECGSettingDialog.this);
        // A page position of -1 means no page option is offered. The page label and grid are
        // hidden, and the scroll area is fixed at 200dp tall so the dialog shrinks to the speed
        // grid alone.
        if (pagePosition == -1) {
            tvPage.setVisibility(View.GONE);
            listPage.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = scroll.getLayoutParams();
            layoutParams.height = DpPxUtil.dp2Px(getContext(), 200);
            scroll.setLayoutParams(layoutParams);
        }
        // The adapter is given null data and overrides getCount, so the cell count comes from
        // speeds and each cell reads speeds[position] directly. For example, a speed of 25 shows
        // as "25.0 mm/s", because a float concatenates with one decimal.
        listSpeed.setAdapter(new SingleAdapter<Void>(getContext(), R.layout.item_ecg_change_setting, null) {
            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int position) {
                // The cell at speedPosition gets the blue background and white text; every other
                // cell gets the light gray look.
                holder.view(R.id.text).setBackgroundResource(position == speedPosition ? R.drawable.bg_bt_blue : R.drawable.bg_conner_light_gray);
                holder.view(R.id.text, TextView.class).setTextColor(ContextCompat.getColor(getContext(), position == speedPosition ? R.color.white : R.color.c565656));
                holder.view(R.id.text, TextView.class).setText(speeds[position] + " mm/s");
                // A tap records the position and calls notifyDataSetChanged, so every cell is
                // rebound and the highlight moves. The choice is not reported until sure is
                // pressed.
                holder.itemView.setOnClickListener(v -> {
                    speedPosition = position;
                    notifyDataSetChanged();
                });
            }

            @Override
            public int getCount() {
                return speeds.length;
            }
        });
        // Follows the same pattern for pages, but each cell is forced to 70dp wide and shows the
        // bare integer.
        listPage.setAdapter(new SingleAdapter<Void>(getContext(), R.layout.item_ecg_change_setting, null) {
            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int position) {
                holder.view(R.id.text).setBackgroundResource(position == pagePosition ? R.drawable.bg_bt_blue : R.drawable.bg_conner_light_gray);
                holder.view(R.id.text, TextView.class).setTextColor(ContextCompat.getColor(getContext(), position == pagePosition ? R.color.white : R.color.c565656));
                holder.view(R.id.text, TextView.class).setText(pages[position] + "");
                ViewGroup.LayoutParams layoutParams = holder.view(R.id.text).getLayoutParams();
                layoutParams.width = (int) DensityUtils.dp2px(getContext(), 70);
                holder.view(R.id.text).setLayoutParams(layoutParams);
                holder.itemView.setOnClickListener(v -> {
                    pagePosition = position;
                    notifyDataSetChanged();
                });
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        cancel.setOnClickListener(v -> {
            dismiss();
        });
        // Dismisses first, then reports speeds[speedPosition] together with either the chosen page
        // or -1 when the page grid was hidden. Callers must therefore treat a page of -1 as no
        // page.
        sure.setOnClickListener(v -> {
            dismiss();
            if (onSelect != null) {
                onSelect.onSelect(speeds[speedPosition], pagePosition != -1 ? pages[pagePosition] : -1);
            }
        });
    }

    @Override
    public void show() {
        // Calls showAtCenter with 0.8f after the base show.
        super.show();
        showAtCenter(0.8f);
    }

    /**
     * Receives the confirmed selection; page is -1 when no page option was offered.
     */
    public interface OnSelect {
        void onSelect(float speed, int page);
    }
}
