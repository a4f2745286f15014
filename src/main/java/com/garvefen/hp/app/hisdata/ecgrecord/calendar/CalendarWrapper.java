/*
 * Renders one month as a 7-column GridView of 42 cells. updateCalendar must run first: it lays out
 * the month, records where day 1 falls and resets every ECG mark, and only then can
 * updateEcgCalendar flag individual days. The wrapper is stored as the grid's tag so that a
 * recycled view can be mapped back to it.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.Calendar;
import java.util.Locale;

public class CalendarWrapper {

	/**
	 * Six weeks of seven days; the largest case, 6 leading blanks plus 31 days, needs 37 cells.
	 */
	private static final int SIZE = 42;
	/**
	 * Cell contents in grid order; null entries are blank cells before day 1 or after the last
	 * day.
	 */
	private CalenderDay[] mList;

	private CalendarMonth mCutMonth;
	private GridView mGridView;

	CalendarWrapper(Context context) {
		init(context);
	}

	private void init(Context context) {
		mAdapter = new Adapter();
		mGridView = new GridView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
		mGridView.setLayoutParams(lp);
		mGridView.setNumColumns(7);
		mGridView.setAdapter(mAdapter);
		mGridView.setTag(this);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mGridView.setOnItemClickListener(listener);
	}

	public GridView getView() {
		return mGridView;
	}

	public CalendarMonth getMonth() {
		return mCutMonth;
	}

	/**
	 * Array index of day 1, so day d sits at mCutStartIndex + d - 1.
	 */
	private int mCutStartIndex;
	private Adapter mAdapter;

	/**
	 * Dates are day-of-month numbers; this only adds marks, and clearing happens in
	 * refreshCalendar.
	 */
	void updateEcgCalendar(int... dates) {
		if (dates == null || dates.length == 0) {
			return;
		}
		for (int date : dates) {
			mList[mCutStartIndex + date - 1].hasEcg = true;
		}
		mAdapter.notifyDataSetChanged();
	}

	void updateCalendar(CalendarMonth month) {
		this.mCutMonth = month;
		Calendar calendar = Calendar.getInstance();

		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Today is highlighted only when the displayed month is the current month; -1 matches no
		// day.
		int todayDay = currentMonth == mCutMonth.month && currentYear == mCutMonth.year ? currentDay : -1;

		calendar.set(Calendar.YEAR, mCutMonth.year);
		calendar.set(Calendar.MONTH, mCutMonth.month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 below gives day 1's Sunday-first column; a
		// month starting on Wednesday (4) gets 3 leading blanks.
		int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int maxMonthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		refreshCalendar(firstDayOfWeek - 1, maxMonthDay, todayDay);
	}

	private void refreshCalendar(int firstDayOfWeek, int maxMonthDay, int todayDay) {
		if (mList == null) {
			mList = new CalenderDay[SIZE];
		}
		mCutStartIndex = firstDayOfWeek;
		int index = 0;
		for (int i = 0; i < firstDayOfWeek; i++) {
			mList[index] = null;
			index++;
		}
		for (int i = 1; i <= maxMonthDay; i++) {
			// Existing objects are reused and every field is overwritten, including hasEcg, so
			// marks from a previously shown month do not carry over.
			if (mList[index] == null) {
				mList[index] = new CalenderDay();
			}
			mList[index].year = mCutMonth.year;
			mList[index].month = mCutMonth.month;
			mList[index].day = i;
			mList[index].isToday = todayDay == i;
			mList[index].hasEcg = false;
			index++;
		}
		for (int i = index; i < SIZE; i++) {
			mList[i] = null;
		}
		mAdapter.notifyDataSetChanged();
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SIZE;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalenderDay calenderDay = mList[position];

			ItemCalendar itemView;
			if (convertView == null) {
				itemView = new ItemCalendar(parent.getContext());
			} else {
				itemView = (ItemCalendar) convertView;
			}
			if (calenderDay != null) {
				itemView.setValue(String.format(Locale.getDefault(), "%d", calenderDay.day));
				itemView.setToday(calenderDay.isToday);
				itemView.setHasEcg(calenderDay.hasEcg);
			} else {
				itemView.setValue("");
				itemView.setToday(false);
				itemView.setHasEcg(false);
			}
			return itemView;
		}
	}

}
