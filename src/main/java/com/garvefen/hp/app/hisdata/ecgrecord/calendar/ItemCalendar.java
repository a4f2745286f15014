/*
 * Builds one calendar cell in code: a centred 32dp day label, a 5dp dot near the bottom for days
 * with ECG data and a 1dp bottom divider, stacked in a FrameLayout 50dp high. The setters restyle
 * these same views, so the grid adapter can reuse a cell for any day or for a blank.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.calendar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

public class ItemCalendar extends FrameLayout {

	private TextView mTvDay;
	private View mBottomLine, mPoint;

	public ItemCalendar(Context context) {
		this(context, null);
	}

	public ItemCalendar(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ItemCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutParams lp;
		int w = (int) DensityUtils.dp2px(getContext(), 32);
		lp = new LayoutParams(w, w);
		lp.gravity = Gravity.CENTER;
		mTvDay = new TextView(getContext());
		mTvDay.setGravity(Gravity.CENTER);
		mTvDay.setTextSize(24);
		mTvDay.setTextColor(ContextCompat.getColor(getContext(), R.color.c4d4d4d));
		addView(mTvDay, lp);

		w = (int) DensityUtils.dp2px(getContext(), 5);
		lp = new LayoutParams(w, w);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		lp.setMargins(0, 0, 0, (int) DensityUtils.dp2px(getContext(), 2));
		mPoint = new View(getContext());
		mPoint.setBackgroundResource(R.drawable.circle_5_f39800);
		mPoint.setVisibility(GONE);
		addView(mPoint, lp);

		lp = new LayoutParams(-1, (int) DensityUtils.dp2px(getContext(), 1));
		lp.gravity = Gravity.BOTTOM;
		mBottomLine = new View(getContext());
		mBottomLine.setBackgroundResource(R.color.default_bg);
		addView(mBottomLine, lp);

		int h = (int) DensityUtils.dp2px(getContext(), 50);
		// Uses AbsListView.LayoutParams because the cell is a direct child of the GridView.
		AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(-1, h);
		setLayoutParams(lp1);
	}

	public void setValue(String value) {
		mTvDay.setText(value);
		// Blank cells get an empty string, which also hides the divider.
		mBottomLine.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
	}

	public void setHasEcg(boolean hasEcg) {
		mPoint.setVisibility(hasEcg ? VISIBLE : GONE);
		// A clickable child consumes its own taps in a GridView, so only cells with ECG data reach
		// the grid's item click listener; blank cells and cells without ECG data swallow the tap.
		setClickable(!hasEcg);
	}

	public void setToday(boolean isToday) {
		// Today gets the highlight background and white text; other days go back to a transparent
		// background and the default colour, which is needed because cells are reused.
		mTvDay.setBackgroundResource(isToday ? R.drawable.shape_c32_328fde : R.color.transparent);
		mTvDay.setTextColor(ContextCompat.getColor(getContext(), isToday ? R.color.white : R.color.c4d4d4d));
	}
}
