/*
 * Shows a popup with a horizontally paging list of month grids, running from January of START_YEAR
 * to the current month, and reports which month the user settles on. After construction, init must
 * be called before anything else, because it creates the list, adapter and layout manager that the
 * other methods use. ECG day marks passed to updateEcgCalendar are kept in a small cache keyed by
 * month, applied at once to the visible page and reapplied whenever the adapter binds that month
 * again. Page changes from swiping or from the previous, next and current buttons go through the
 * scroll listener, which updates the title, the buttons and the selection listener.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ECGCalendarPopupWindow extends PopupWindow implements View.OnClickListener {
	private static final String TAG = "ECGCalendarPopupWindow";

    private static final int START_YEAR = 2016;
	ViewGroup mRoot;
	TextView mTvDate, mTvNext, mTvPre, mTvCancle;
	RecyclerView mRecyclerView;
	private List<CalendarMonth> mMonths;
	private Adapter mAdapter;
	LinearLayoutManager mManager;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public ECGCalendarPopupWindow setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
		return this;
	}

    public ECGCalendarPopupWindow setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.mOnSelectedListener = onSelectedListener;
        return this;
    }

    private OnSelectedListener mOnSelectedListener;

    public ECGCalendarPopupWindow(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(false);
		mRoot = (ViewGroup) View.inflate(context, R.layout.window_ecg_calendar, null);
		setContentView(mRoot);
	}

	/**
	 * Holds up to 20 months of ECG day lists keyed by CalendarMonth.getMonth(); older months are
	 * evicted, and their marks stay absent until they are supplied again.
	 */
	private final LruCache<Integer, int[]> mCache = new LruCache<>(20);

	/**
	 * Always caches the dates, but only pushes them into a grid when the fully visible page shows
	 * the same month; other months pick them up from the cache when they are bound.
	 */
	public void updateEcgCalendar(CalendarMonth calendarMonth, int... dates) {
        mCache.put(calendarMonth.getMonth(), dates);
		CalendarWrapper wrapper = getWrapper();
		// getWrapper returns null when no page is fully visible, e.g. in the middle of a scroll.
		if (wrapper == null || !wrapper.getMonth().compareTo(calendarMonth)) {
			return;
		}
		wrapper.updateEcgCalendar(dates);
	}

    public void init() {
        initView();
        initData();
    }

    private void initData() {

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;

        // Adds every month of each full year before the current one, then January up to the
        // current month, so the last item is always the current month.
        for (int i = START_YEAR; i < currentYear; i++) {
            for (int j = 1; j <= 12; j++) {
                mMonths.add(new CalendarMonth(i, j));
            }
        }
        for (int i = 1; i <= currentMonth; i++) {
            mMonths.add(new CalendarMonth(currentYear, i));
        }

        // The title starts at the current month, matching the page scrolled to below.
        updateDate(new CalendarMonth(currentYear, currentMonth));

        mAdapter.notifyDataSetChanged();

        // Jumps without animation to the current month, the last item.
        mManager.scrollToPosition(mMonths.size() - 1);
    }

    private void initView() {
        mTvDate = (TextView) mRoot.findViewById(R.id.tv_date);
        mTvNext = (TextView) mRoot.findViewById(R.id.tv_next);
        mTvPre = (TextView) mRoot.findViewById(R.id.tv_pre);
        mTvCancle = (TextView) mRoot.findViewById(R.id.tv_cancle);

        mTvNext.setOnClickListener(this);
        mTvPre.setOnClickListener(this);
        mTvCancle.setOnClickListener(this);
        mRoot.findViewById(R.id.dismiss).setOnClickListener(this);
        mRoot.findViewById(R.id.tv_cut).setOnClickListener(this);

        mRecyclerView = (RecyclerView) mRoot.findViewById(R.id.recycle_views);
        // Makes each swipe settle on a single month page.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        mMonths = new ArrayList<>();
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);
        mManager = new LinearLayoutManager(mRoot.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Last position reported, so settling again on the same page does not fire the
            // listener twice; it starts at -1, which matches no position.
            int lastPos = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns -1 while no page is fully on screen, and that case is skipped.
                    int pos = mManager.findFirstCompletelyVisibleItemPosition();
                    if (pos != -1 && pos != lastPos) {
                        lastPos = pos;
                        CalendarMonth calendarMonth = mMonths.get(pos);
                        updateDate(calendarMonth);
                        updateButton(pos);
                        if (mOnSelectedListener != null) {
                            mOnSelectedListener.onSelected(calendarMonth);
                        }
                    }
                }
            }
        });
    }

    class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            CalendarWrapper calendarWrapper = new CalendarWrapper(parent.getContext());
            return new Holder(calendarWrapper.getView());
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // CalendarWrapper.init set the tag to the wrapper, which lets a recycled view find its
            // wrapper.
            CalendarWrapper calendarWrapper = (CalendarWrapper) holder.itemView.getTag();
            calendarWrapper.setOnItemClickListener(mOnItemClickListener);

            CalendarMonth calendarMonth = mMonths.get(position);
            // Laying out the month resets all marks first, then any cached dates are reapplied; a
            // cache miss passes null, which updateEcgCalendar ignores.
            calendarWrapper.updateCalendar(calendarMonth);
            calendarWrapper.updateEcgCalendar(mCache.get(calendarMonth.getMonth()));
        }

        @Override
        public int getItemCount() {
            return mMonths.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }
        }

    }

    private void updateDate(CalendarMonth calendarMonth) {
        String format = String.format(Locale.getDefault(), mRoot.getContext().getString(R.string.format_year_month), calendarMonth.year, calendarMonth.month);
        mTvDate.setText(format);
    }

    private void updateButton(int pos) {
        // Hides previous on the first month and next on the last month, the current one.
        mTvPre.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
        mTvNext.setVisibility(pos == mMonths.size() - 1 ? View.GONE : View.VISIBLE);
    }

    private CalendarWrapper getWrapper() {
        int pos = mManager.findFirstCompletelyVisibleItemPosition();
        View itemView = mManager.findViewByPosition(pos);
        if (itemView != null) {
            return (CalendarWrapper) itemView.getTag();
        }
        return null;
    }

    private void scrollToPos(int pos) {
        // Out-of-range positions are ignored, so previous on the first page or next on the last
        // page does nothing.
        if (pos <= -1 || pos >= mMonths.size()) {
            return;
        }
        mRecyclerView.smoothScrollToPosition(pos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pre:
                // Steps relative to the fully visible page; if no page is fully visible, e.g.
                // during a scroll, the click is ignored.
                int prePos = mManager.findFirstCompletelyVisibleItemPosition();
                if (prePos != -1) {
                    prePos -= 1;
                    scrollToPos(prePos);
                }
                break;
            case R.id.tv_next:
                int nextPos = mManager.findFirstCompletelyVisibleItemPosition();
                if (nextPos != -1) {
                    nextPos += 1;
                    scrollToPos(nextPos);
                }
                break;
            // Jumps back to the current month, the last item.
            case R.id.tv_cut:
                scrollToPos(mMonths.size() - 1);
                break;
            case R.id.tv_cancle:
            case R.id.dismiss:
                dismiss();
                break;
        }
    }

    /**
     * Notified with the month the pager settles on after a scroll.
     */
    public interface OnSelectedListener {
        void onSelected(CalendarMonth month);
    }
}
