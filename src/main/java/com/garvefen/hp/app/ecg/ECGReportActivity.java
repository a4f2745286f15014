/*
 * Shows a paged list of ECG reports with pull-to-refresh and load-more. Refresh and load-more
 * callbacks ask ECGReportPresenter for the page held in page. The answer comes back under
 * CODE_FILTER_ECG_REPORT, which matches the filter on onEcgReportList; that method replaces or
 * extends the list and stores the next page. Failures end in onError.
 */
package com.garvefen.hp.app.ecg;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.base.PresenterData;
import com.garvefen.hp.http.bean.response.ECGReportInfo;

import java.util.ArrayList;
import java.util.List;

public class ECGReportActivity extends BaseActivity implements BaseLoadView, OnLoadMoreListener, OnRefreshListener {
    /**
     * Tags this screen's results; ECGReportPresenter passes this same value to onData.
     */
    public static final int CODE_FILTER_ECG_REPORT = 1;
    @Find
    LinearLayout ecgEmpty;
    @Find
    RecyclerView ecgList;
    @Find
    SmartRefreshLayout ecgRefresh;
    /**
     * Shared by reference with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private final List<ECGReportInfo.ECGReportItem> ecgReports = new ArrayList<>();
    private RecyclerView.Adapter<?> adapter;
    private ECGReportPresenter mEcgReportPresenter;
    /**
     * Page to request next: reset to 1 on refresh and replaced by the server's next page after
     * each response.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecgreport);
        mEcgReportPresenter = applyPresenter(new ECGReportPresenter(this));

        initView();
    }

    private void initView() {
        ViewUtil.find(this);

        title().setTitle(getString(R.string.function_title_ecg_report_list));

        adapter = new ECGReportAdapter(this, this, R.layout.item_ecg_report, ecgReports);

        ecgList.setAdapter(adapter);

        ecgRefresh.setOnRefreshListener(this);
        ecgRefresh.setOnLoadMoreListener(this);
        // Fires onRefresh(RefreshLayout), which requests page 1.
        ecgRefresh.autoRefresh();
    }

    @PresenterData(filter = ECGReportActivity.CODE_FILTER_ECG_REPORT, thread = 1)
    public void onEcgReportList(ECGReportInfo ecgReportInfo) {
        ecgRefresh.finishRefresh();

        // Compares the page just requested, so it must run before page is overwritten below; with
        // endPage 3, a response to page 3 turns off further load-more.
        if (page >= ecgReportInfo.getPageInfo().getEndPage()) {
            ecgRefresh.finishLoadMoreWithNoMoreData();
        } else {
            ecgRefresh.finishLoadMore();
        }

        // A first-page response replaces the list instead of appending, so old rows stay visible
        // until fresh data arrives.
        if (page == 1) {
            ecgReports.clear();
        }

        page = ecgReportInfo.getPageInfo().getNextPage();

        ecgReports.addAll(ecgReportInfo.getDataList());
        adapter.notifyDataSetChanged();
        ecgEmpty.setVisibility(ecgReports.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onEmpty(boolean is) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onFinished(boolean success) {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onError() {
        // Both indicators are stopped because the failed request may have come from a refresh or a
        // load-more.
        ecgRefresh.finishRefresh();
        ecgRefresh.finishLoadMore();
        toast(R.string.data_load_failed_please_retry);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        page = 1;
        mEcgReportPresenter.ecgReportList(page);
        // Clears the no-more-data state set in onEcgReportList so load-more works again after a
        // refresh.
        refreshLayout.resetNoMoreData();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        mEcgReportPresenter.ecgReportList(page);
    }
}
