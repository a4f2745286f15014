/*
 * Paged list of doctor consultations for the current or related account, with pull-to-refresh and
 * load-more. onCreate requests the first page through ConsultListPresenter, which reports back
 * through the ConsultListView callbacks: onSuccess for a first page, onLoadMoreData or
 * onLoadAllMoreData for later ones, onEmpty, onError and onLoadError. startPage and
 * consultInfoPage are shared between the request side (onRefresh, onLoadMoreRequested) and these
 * callbacks to track which page to ask for next. Tapping an item opens ConsultDetailActivity with
 * that consultation as JSON.
 */
package com.garvefen.hp.app.consult;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.DividerItemDecoration;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.RelatedUserHintPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 咨询列表
 */
@Deprecated
public class ConsultListActivity extends BaseActivity implements ConsultListView, OnRefreshListener, OnLoadMoreListener,
        BaseQuickAdapter.RequestLoadMoreListener, View.OnClickListener, ConsultListAdapter.OnCliclLookListenter {

    private static final int FIRST_PAGE = 1;
    /**
     * Request code for opening ConsultDetailActivity from checkDetails.
     */
    private static final int CODE_DETAIL = 1;
    /**
     * Final and never filled here; the adapter starts with null data and gets its rows from
     * setNewData and notifyDataChangedAfterLoadMore.
     */
    private final List<ConsultInfo> mList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ConsultListAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private ConsultListPresenter mPresenter;
    /**
     * Assigned only when a page returns a full 8 items and is not the last; onLoadMoreRequested reads
     * its page count.
     */
    Page<ConsultInfo> consultInfoPage;
    /**
     * Page last requested; reset to FIRST_PAGE on refresh, stepped back when a later page fails.
     */
    int startPage = 1;
    private View mTitle;
    private LinearLayout containercontext;
    private RelatedUserHintPopupWindow mHintWindow;

    //账号，默认空，用于绑定查看其他成员报告
    private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_list);
        mTitle = title().setTitle(R.string.title_consult_list);
        mCheckUserId = SharedUtils.getString("related_user");
        initView();
        initRelatedUser(mCheckUserId);

        // The presenter gets the related id, if any, so the list is for that account.
        mPresenter = applyPresenter(new ConsultListPresenter(this, null));
        showLoadingDialog();
        mPresenter.getConsultList(mCheckUserId, startPage);
    }

    @Override
    protected void onDestroy() {
        // Closes the hint popup if it is still showing before the activity is destroyed.
        if (mHintWindow != null && mHintWindow.isShowing()) {
            mHintWindow.dismiss();
        }
        super.onDestroy();
    }

    private void initRelatedUser(String id) {
        // With no related account, or no local record for it, the default title set in onCreate
        // stays.
        if (id != null) {
            UserInfo relatedUserInfo = UserModel.getLocalUserInfo(id);
            if (relatedUserInfo != null) {
                title().setTitle(getString(R.string.current_account, relatedUserInfo.name));
            }
        }
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.mrecycle);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        containercontext = (LinearLayout) findViewById(R.id.containercontext);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new AnimatorTwinkle());
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);

        mAdapter = new ConsultListAdapter(R.layout.item_consult, null, this);
        mAdapter.openLoadAnimation(BaseQuickAdapter.SCALEIN);
        // Pages of 8 match the server page size assumed in onSuccess.
        mAdapter.openLoadMore(8, true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.setOnCliclLookListenter(this);

    }


    @Override
    public void onError() {
        hideLoadingDialog();

        finishRefreshAndLoadMore(mRefreshLayout);
        // Swaps the content for a network-error view and hides the refresh layout.
        toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork,
                containercontext, mRefreshLayout);
    }

    @Override
    public void onLoadMoreRequested() {
        showLoadingDialog();
        // Advances only while below the page count. With 3 pages, startPage 2 moves to 3; at 3 it
        // stays, and page 3 is requested again.
        if (startPage < consultInfoPage.pageInfo.pages) {
            startPage++;
        }
        mPresenter.getConsultList(mCheckUserId, startPage);
    }

    /**
     * Resets to page 1 and finishes the pull indicator right away, without waiting for the reply.
     */
    @Override
    public void onRefresh() {
        XJKLog.e("tags", "onRefresh");
        startPage = FIRST_PAGE;
        mPresenter.getConsultList(mCheckUserId, startPage);
        finishRefreshAndLoadMore(mRefreshLayout);
    }

    @Override
    public void onEmpty(boolean live) {
        // With live false, nothing changes on screen and the loading dialog stays up.
        if (live) {
            hideLoadingDialog();
            finishRefreshAndLoadMore(mRefreshLayout);
            toEmpty("", R.drawable.norecord_consult_img,
                    containercontext, mRefreshLayout, false);
        }
    }

    @Override
    public void onSuccess(Result<Page<ConsultInfo>> listResult) {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        // Replaces all rows, so a refresh discards pages loaded earlier.
        mAdapter.setNewData(listResult.result.dataList);
        // A full page that is also the last one ends the list too; loading more there would ask
        // for it again and again.
        if (listResult.result.dataList.size() < 8 || listResult.result.pageInfo.isFinished()) {//因为每次8条，查到不足8条完毕
            View view = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) recyclerView.getParent(), false);
            mAdapter.addFooterView(view);
        } else {
            consultInfoPage = listResult.result;
            mAdapter.openLoadMore(8, true);
        }
        showContentView(getString(R.string.no_consult_record_at_present), R.drawable.norecord_consult_img,
                false, containercontext, mRefreshLayout);

    }

    @Override
    public void onLoadMoreData(Result<Page<ConsultInfo>> listResult) {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        showContentView(getString(R.string.no_consult_record_at_present), R.drawable.norecord_consult_img,
                false, containercontext, mRefreshLayout);
        // Appends the page and keeps load-more open for the next one.
        mAdapter.notifyDataChangedAfterLoadMore(listResult.result.dataList, true);
    }

    @Override
    public void onLoadAllMoreData(Result<Page<ConsultInfo>> listResult) {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        mAdapter.notifyDataChangedAfterLoadMore(listResult.result.dataList, true);
        showContentView(getString(R.string.no_consult_record_at_present), R.drawable.norecord_consult_img,
                false, containercontext, mRefreshLayout);
        try {
            //当数据全部加载完毕
            mAdapter.notifyDataChangedAfterLoadMore(false);
            View view = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) recyclerView.getParent(), false);
            mAdapter.addFooterView(view);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The retry button on the empty or error view reloads from page 1.
            case R.id.tv_title_no_data_click_refresh:
                showLoadingDialog();
                onRefresh();
                break;
        }
    }

    @Override
    public void checkDetails(ConsultInfo consultInfo) {
        Intent intent = new Intent(this, ConsultDetailActivity.class);
        intent.putExtra("key_data", JsonUtils.toJson(consultInfo));
        startActivityForResult(intent, CODE_DETAIL);

    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

        finishRefreshAndLoadMore(mRefreshLayout);

    }

    /**
     * Both refresh sources end in the same page-1 reload.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }

    @Override
    public void onFinished(boolean finished) {

    }

    @Override
    public void onLoad() {

    }

    /**
     * A later page failed: the rows shown stay, and the page counter goes back to the last page
     * loaded, which onLoadMoreRequested advanced before asking.
     */
    @Override
    public void onLoadError() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        startPage--;
    }
}
