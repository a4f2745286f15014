/*
 * Shows the current user's reports in a paged list with pull-to-refresh and load-more, and acts as
 * the view that ReportListPresenter calls back. Refresh and load-more gestures set mCurrentPage
 * and ask the presenter for that page. The success callback replaces mReportList on page 1 and
 * appends to it on later pages, while a failed load steps the page back. The inner Adapter binds
 * rows straight from mReportList, and its cancel button sends the row's id to the presenter, whose
 * success callback removes the matching row.
 */
package com.garvefen.hp.app.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.CancelReportDialog;

import java.util.ArrayList;
import java.util.List;

public class ReportListActivity extends BaseActivity implements
        OnRefreshListener, OnLoadMoreListener, ReportListView {

    /**
     * Intent extra key under which a row click passes the report's state int to
     * ReportDetailActivity.
     */
    public static final String EXT_REPORT_STATUS = "ext_report_status";

    /**
     * Pages are numbered from 1, and each request asks for PAGE_SIZE rows.
     */
    private static final int PAGE_SIZE = 10;
    private int mCurrentPage = 1;
    /**
     * Backing list for the adapter; it is only changed on the main thread through the presenter
     * callbacks below, followed by a full notify.
     */
    private ArrayList<ReportInfo> mReportList = new ArrayList<>();

    private RecyclerView recyclerView;
    private Adapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;

    private ReportListPresenter mPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(R.string.my_report);
        title().setRightTextNoBackground(getString(R.string.add));
        // The add button opens ReportCenterActivity and finishes this screen, so going back from
        // there does not return to this list.
        title().setRightClick(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ReportListActivity.this, ReportCenterActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // A RecyclerView keeps its own scrolling, and the refresh layout wraps it to supply the
        // refresh and load-more gestures.
        recyclerView = findViewById(R.id.mrecycle);
        mRefreshLayout = findViewById(R.id.layout_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new AnimatorTwinkle());
        recyclerView.setHasFixedSize(true);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);

        mAdapter = new Adapter();
        recyclerView.setAdapter(mAdapter);
    }

    private void initData() {
        mPresenter = new ReportListPresenter(this);
        // The first load always requests page 1, so onQueryReportListSuccess will replace rather
        // than append.
        mPresenter.queryRepotList(mCurrentPage, PAGE_SIZE);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Resetting to 1 makes the success callback clear the list before adding the fresh page.
        mCurrentPage = 1;
        mPresenter.queryRepotList(mCurrentPage, PAGE_SIZE);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // The page is advanced before the request; onQueryReportListFailed undoes this if the load
        // fails.
        mCurrentPage++;
        mPresenter.queryRepotList(mCurrentPage, PAGE_SIZE);
    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> data) {
        // Both gesture indicators are finished on success and on failure alike, whichever gesture
        // started the request.
        finishRefreshAndLoadMore(mRefreshLayout);
        // Example: after a refresh the page is 1, so the old rows are dropped and the new ones
        // added. Loading page 3 appends its rows. A null or empty later page leaves the list as it
        // is, but the page counter stays advanced.
        if (mCurrentPage == 1) {
            mReportList.clear();
            if (data != null && data.size() > 0)
                mReportList.addAll(data);
        } else if (data != null)
            mReportList.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onQueryReportListFailed(String msg) {
        finishRefreshAndLoadMore(mRefreshLayout);
        // Example: a load-more to page 3 fails, so the counter goes back to 2 and the next
        // load-more asks for page 3 again. A failed page-1 load keeps the rows already shown.
        if (mCurrentPage > 1)
            mCurrentPage--;
        toast(msg);
    }

    @Override
    public void onCancelReportSuccess(String id) {
        // Finds the first row whose id equals the cancelled id and removes it. If there is no
        // match, the list is left unchanged, but the confirmation dialog below is still shown.
        if (mReportList != null && mReportList.size() > 0) {
            int index = -1;
            for (int i = 0; i < mReportList.size(); i++) {
                if (mReportList.get(i).getId().equals(id)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                mReportList.remove(index);
                mAdapter.notifyDataSetChanged();
            }
        }
        new CancelReportDialog(this).show();
    }

    @Override
    public void onCancelReportFailed(String msg) {
        // A failed cancel only shows the message; the row stays in the list.
        toast(msg);
    }

    /**
     * Adapter reads mReportList directly, so every change to that list must be followed by a
     * notify call from the activity.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ReportListActivity.this).inflate(R.layout.list_item_report, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            final ReportInfo report = mReportList.get(position);
            // Report types 1, 2 and 3 each map to a label string; any other type value leaves the
            // label text untouched.
            switch (report.getType()) {
                case 1:
                    holder.mTvReportType.setText(R.string.spamming_information);
                    break;
                case 2:
                    holder.mTvReportType.setText(R.string.harassment);
                    break;
                case 3:
                    holder.mTvReportType.setText(R.string.cyber_violence);
                    break;
            }
            // Formats the creation time through DateUtils with format code 2.
            holder.mTvReportTime.setText(DateUtils.getTimeString(report.getCreateTime(), 2));
            // States 1 and 3 show the cancel button, and state 2 hides it. The status icon is
            // chosen by the same value, and other states change neither view.
            switch (report.getState()) {
                case 1:
                    holder.mIvReportStatus.setImageResource(R.drawable.report_statu_check);
                    holder.mTvCancelReport.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.mIvReportStatus.setImageResource(R.drawable.report_statu_succeed);
                    holder.mTvCancelReport.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.mIvReportStatus.setImageResource(R.drawable.report_statu_fail);
                    holder.mTvCancelReport.setVisibility(View.VISIBLE);
                    break;
            }
            // Listeners are set again on every bind so they capture this position's report.
            // Cancelling only asks the presenter; the row is removed later in
            // onCancelReportSuccess.
            holder.mTvCancelReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.cancelReport(report.getId());
                }
            });

            holder.mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReportListActivity.this, ReportDetailActivity.class);
                    // Only the report's state is passed to the detail screen, under
                    // EXT_REPORT_STATUS.
                    intent.putExtra(EXT_REPORT_STATUS, report.getState());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mReportList.size();
        }

        /**
         * Caches the child views of one row so binding does not repeat the findViewById lookups;
         * mItemView is the report_item_view child, not the row root.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View mItemView;
            TextView mTvReportType;
            TextView mTvReportTime;
            ImageView mIvReportStatus;
            TextView mTvCancelReport;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                mItemView = itemView.findViewById(R.id.report_item_view);
                mTvReportType = itemView.findViewById(R.id.tv_report_type);
                mTvReportTime = itemView.findViewById(R.id.tv_report_time);
                mTvCancelReport = itemView.findViewById(R.id.tv_cancel_report);
                mIvReportStatus = itemView.findViewById(R.id.iv_report_status);
            }
        }
    }
}
