/*
 * Shows a paged list of post-visit advice for the related user whose id is stored in shared
 * preferences. onCreate wires up the views, the adapter and an AdvicePresenter, then requests page
 * 1. The presenter answers a page-1 request with onSuccess, onEmpty or onError, and a later page
 * with onLoadMoreData or onLoadAllMoreData. startPage and consultInfoPage are the shared paging
 * state: onSuccess stores the page whose endPage limits further loads, and onLoadMoreRequested
 * advances startPage. Pull-to-refresh and the empty-view refresh button both reset the list to
 * page 1.
 */
package com.garvefen.hp.app.medical;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.view.DividerItemDecoration;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.RelatedUserHintPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class AdviceActivity extends BaseActivity implements AdviceView, OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener,View.OnClickListener {
    /**
     * 当前关联用户的Id
     */
    private String mCheckUserId;
    private TextView mTvAccountsTip;
    private RelatedUserHintPopupWindow mHintWindow;
    private LinearLayout containercontent;
    private RecyclerView recyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private AdviceAdapter adviceAdapter;
    private AdvicePresenter mPresenter;
    /**
     * 列表
     */
    private List<ConsultInfo> mList = new ArrayList<>();
    /**
     * Page numbers start at 1; the presenter treats a request for page 1 as a fresh load and any
     * higher page as an append.
     */
    private static final int FIRST_PAGE = 1;


    private View mTitle;
    /**
     * Page number of the latest request; onSuccess and onLoadMoreRequested compare it with endPage
     * to decide whether more pages exist.
     */
    int startPage = FIRST_PAGE;
    /**
     * Page metadata kept from the last first-page response; onLoadMoreRequested reads its endPage,
     * so onSuccess must have set it before the adapter asks for more.
     */
    Page<AdviceInfo> consultInfoPage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        title().setTitle(R.string.title_advice);
        // initView must run first, because it reads mCheckUserId and creates mPresenter, and the
        // next two lines use both.
        initView();
        initRelatedUser(mCheckUserId);

        mPresenter.getAdvice(mCheckUserId, startPage);

    }

    private void initView() {
        // Value saved under "related_user"; if it is null, initRelatedUser hides the account tip.
        mCheckUserId = SharedUtils.getString("related_user");
        mTitle = title().setTitle(R.string.title_advice);
        recyclerView = (RecyclerView) findViewById(R.id.mrecycleview);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        mTvAccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);
        containercontent = (LinearLayout) findViewById(R.id.containercontext);

        mPresenter = new AdvicePresenter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new AnimatorTwinkle());
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);
        // Starts with no items; onSuccess supplies the first page through setNewData.
        adviceAdapter = new AdviceAdapter(R.layout.item_advice,null, this);
        adviceAdapter.openLoadAnimation(6);
        // Load more uses the presenter's page size of 15 items.
        adviceAdapter.openLoadMore(AdvicePresenter.PAGE_SIZE, true);
        recyclerView.setAdapter(adviceAdapter);
        // Scrolling to the end of the list fires onLoadMoreRequested, which drives paging; the
        // refresh layout's own load-more callback only ends its animation.
        adviceAdapter.setOnLoadMoreListener(this);
    }
    /**
     * 初始化关联用户信息
     *
     * @param userId 当前用户id
     */
    private void initRelatedUser(String userId) {
        String relatedId = userId;
        // With no related id the tip is hidden; with an id but no locally cached user, the title
        // and tip are left as they are.
        if (relatedId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(relatedId);
            if (userInfo != null) {
                title().setTitle(getString(R.string.current_account, userInfo.name));
                mTvAccountsTip.setVisibility(View.VISIBLE);
                mTvAccountsTip.setText(String.format(getString(R.string.accounts_tip), userInfo.name));
            }
        } else {
            mTvAccountsTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEmpty(boolean isok) {
        //当前用户没有诊后建议
        if (isok ){
            // Only a true flag switches to the empty view, and the presenter passes true in both
            // of its calls.
            hideLoadingDialog();
            finishRefreshAndLoadMore(mRefreshLayout);
            toEmpty("", R.drawable.norecord_doctorenjoin_img, containercontent, mRefreshLayout, false);
        }
    }

    @Override
    public void onError() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        toError(getString(R.string.wlan_connection_abnormal_please_check),R.drawable.nonetwork, containercontent, mRefreshLayout);
    }


    @Override
    public void onLoadMoreRequested() {
        // Example: with endPage 3 and startPage 1 this requests page 2; once startPage reaches 3,
        // nothing more is requested.
        if (startPage < consultInfoPage.pageInfo.endPage) {
            startPage = startPage + 1;
            mPresenter.getAdvice(mCheckUserId, startPage);
        }
    }
    @Override
    public void onRefresh() {
        XJKLog.e("tags","onRefresh");
        // Going back to page 1 makes the presenter route the reply to onSuccess, which replaces
        // the list instead of appending to it.
        startPage = FIRST_PAGE;
        mPresenter.getAdvice(mCheckUserId, startPage);
        finishRefreshAndLoadMore(mRefreshLayout);

    }

    @Override
    public void onFinished(boolean isFrist) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadError() {

    }


    @Override
    public void onSuccess(Result<Page<AdviceInfo>> result	) {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        // Replaces every row, since this path only handles page 1.
        adviceAdapter.setNewData(result.result.dataList);
        consultInfoPage = result.result;

        // If page 1 is also the last page (endPage 1), a no-more-data footer is added; otherwise
        // load more is reopened for page 2.
        if (startPage >= consultInfoPage.pageInfo.endPage) {
            View noView = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) recyclerView.getParent(), false);
            adviceAdapter.addFooterView(noView);
        } else {
            adviceAdapter.openLoadMore(AdvicePresenter.PAGE_SIZE, true);
        }

        showContentView(  getString(R.string.no_advice_for_time_being), R.drawable.norecord_doctorenjoin_img, false, containercontent, mRefreshLayout);
    }

    @Override
    public void onLoadMoreData(Result<Page<AdviceInfo>> result) {
        hideLoadingDialog();
        showContentView(  getString(R.string.no_advice_for_time_being), R.drawable.norecord_doctorenjoin_img, false, containercontent, mRefreshLayout);
        // Appends the page and keeps load more enabled for the next request.
        adviceAdapter.notifyDataChangedAfterLoadMore(result.result.dataList,true);
        finishRefreshAndLoadMore(mRefreshLayout);
    }

    @Override
    public void onLoadAllMoreData(Result<Page<AdviceInfo>> result) {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        adviceAdapter.notifyDataChangedAfterLoadMore(result.result.dataList,true);
        showContentView(  getString(R.string.no_advice_for_time_being), R.drawable.norecord_doctorenjoin_img, false, containercontent, mRefreshLayout);
        try {
            // Turns off further load more before adding the footer; any exception the adapter
            // throws here is printed and then ignored.
            adviceAdapter.notifyDataChangedAfterLoadMore(false);
            View noView = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) recyclerView.getParent(), false);
            adviceAdapter.addFooterView(noView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 所有点击事件都在次处理
     */
    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; only the empty-view refresh button is
        // handled here.
        super.onClick(v);
        if (v.getId() == R.id.tv_title_no_data_click_refresh){
            onRefresh();
        }
    }
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // The adapter drives paging, so this only ends the refresh layout's load animation.
        finishRefreshAndLoadMore(mRefreshLayout);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        // Pull-to-refresh from the layout reuses the same page-1 reload.
        onRefresh();
    }


}
