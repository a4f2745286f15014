/*
 * Shows the doctors linked to the current or related account as a paged list, either to browse
 * them or, when started with a key_data extra, to pick one and hand it back. onCreate wires the
 * views and a MyDoctorPresenter, then asks for page 1. The presenter answers through the
 * MyDoctorView callbacks, which fill the adapter, stop the refresh and load-more animations, and
 * switch between content and empty states. Paging state lives in startPage and consultInfoPage:
 * pull-to-refresh resets to page 1, the adapter's load-more request advances one page, and a short
 * page turns off further loading and adds a no-more-data footer.
 */
package com.garvefen.hp.app.medical;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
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
import com.garvefen.hp.app.activity.DoctorQRScannerBaseActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.DividerItemDecoration;
import com.garvefen.hp.widget.AnimatorTwinkle;

import java.util.ArrayList;
import java.util.List;

public class MyDoctorActivity extends BaseActivity implements MyDoctorView, OnRefreshListener,
        OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnRecyclerViewItemClickListener {

    private MyDoctorPresenter mPresenter;
    private MyDoctorAdapter myDoctorAdapter;
    /**
     * Rows asked for per request; a page that returns fewer than this many rows is treated as the
     * last one.
     */
    private final int PAGESIZE = 10;
    /**
     * Page number of the latest request, starting at 1; onRefresh resets it and
     * onLoadMoreRequested raises it by one.
     */
    private int startPage = 1;
    private int totalPages = 1;
    private static final int FIRST_PAGE = 1;
    private boolean mIsSelectMode; // 是否为选择模式（启动时带有key_data）
    /**
     * Request code shared by the add-doctor scanner and the doctor detail screen; a RESULT_OK
     * answer to either reloads the list.
     */
    private static final int CODE_DOC_INFO = 1;
    /**
     * Id stored under related_user and passed with every list request; may be null.
     */
    private String mCheckUserId;

    private final List<DocInfo> mDoctors = new ArrayList<>();

    RecyclerView recyclerView;
    SmartRefreshLayout mRefreshLayout;
    LinearLayout containerRoot;
    LinearLayout containerContext;

    /**
     * 医生列表Page对象
     */
    private Page<DocInfo> consultInfoPage;
    /**
     * No-more-data footer, added to the adapter once a short or final page arrives.
     */
    View footNoMoreDataView;

    ConstraintLayout mAddDocLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_doctor);
        title().setTitle(R.string.title_my_doctor);

        mCheckUserId = SharedUtils.getString("related_user");

        initView();
        // Runs after initView because initView sets the default title again; here that title is
        // replaced with the related account's name when the user is found locally.
        initRelatedUser(mCheckUserId);

        // Any key_data extra turns on select mode, where tapping a doctor returns it to the caller
        // instead of opening its details.
        mIsSelectMode = getIntent().getStringExtra("key_data") != null;

        // The dialog is hidden again in onSuccess, onGetDoctorEmpty or onError, depending on how
        // the presenter answers this first request.
        showLoadingDialog();
        mPresenter.getMyDoctor(startPage, PAGESIZE, mCheckUserId);
    }

    private void initView() {
        title().setTitle(R.string.title_my_doctor);

        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        containerRoot = (LinearLayout) findViewById(R.id.doccontainercontext);
        containerContext = (LinearLayout) findViewById(R.id.layout_content);
        /**
         * 设置页面为空的显示
         */
        toEmpty("", R.drawable.norecord_doctor_img, containerContext, recyclerView, false);


        // Must be set before onCreate issues the first getMyDoctor call.
        mPresenter = applyPresenter(new MyDoctorPresenter(this, mDoctors));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new AnimatorTwinkle());
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);

        // Inflated against the list's parent for its layout params but not attached; it is only
        // added to the adapter when paging ends.
        footNoMoreDataView = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) recyclerView.getParent(), false);

        // Starts with no rows; onSuccess supplies the first page through setNewData.
        myDoctorAdapter = new MyDoctorAdapter(R.layout.item_my_doc, null, this);

        // Further pages are requested through the adapter's load-more callback set below;
        // SmartRefreshLayout's own load-more only ends its animation, as onLoadMore shows.
        myDoctorAdapter.openLoadMore(PAGESIZE, true);
        recyclerView.setAdapter(myDoctorAdapter);
        //设置加载更多监听-----------------
        myDoctorAdapter.setOnLoadMoreListener(this);
        //设置item点击事件-----------------
        myDoctorAdapter.setOnRecyclerViewItemClickListener(this);

        mAddDocLayout = (ConstraintLayout) findViewById(R.id.layout_add_doc);
        // The activity handles this click in onClick by starting the QR scanner.
        mAddDocLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the detail screen with RESULT_OK reloads the list from the first page so
        // changes made there show up.
        if(resultCode==RESULT_OK){
            if(requestCode == CODE_DOC_INFO){
                data.getStringExtra("key_data");
                onRefresh();
            }
        }
    }

    /**
     * Leaves the title unchanged when userId is null or no local UserInfo exists for it.
     */
    private void initRelatedUser(String userId) {
        if (userId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(userId);
            if (userInfo != null) {
                title().setTitle(getString(R.string.current_account, userInfo.name));
            }
        }
    }

    @Override
    public void onRefresh() {

        XJKLog.e(TAG, "onRefresh");
        // Back to page 1, and load-more is switched on again because an earlier short page may
        // have turned it off.
        startPage = FIRST_PAGE;
        mRefreshLayout.setEnableLoadMore(true);
        mPresenter.getMyDoctor(startPage, PAGESIZE, mCheckUserId);
    }

    /**
     * Reached through onGetDoctorEmpty when the first page is empty or its conversion failed;
     * load-more is turned off so an empty list cannot ask for page 2.
     */
    @Override
    public void onEmpty(boolean emptyData) {
        XJKLog.e(TAG, "onEmpty");
        hideLoadingDialog();
        if (emptyData) { //说明是无数据
            finishRefreshAndLoadMore(mRefreshLayout);
            mRefreshLayout.setEnableLoadMore(false);
            toEmpty("", R.drawable.norecord_doctor_img, containerContext, recyclerView,false);
        }
    }

    @Override
    public void onFinished(boolean hasMore) {
        XJKLog.e(TAG, "onFinished");
    }

    /**
     * The presenter reports errors here only for page 1 requests; this hides the dialog and stops
     * both animations.
     */
    @Override
    public void onError() {
        XJKLog.e(TAG, "onError");
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
    }

    @Override
    public void onLoad() {
        XJKLog.e(TAG, "onLoad");

    }

    @Override
    public void onLoadError() {
        //加载错误
        XJKLog.e(TAG, "onLoadError");
    }

    /**
     * Called by the adapter for the next page. Example: after page 1 with endPage 3, startPage
     * becomes 2 and page 2 is requested; once startPage reaches endPage, only the animations are
     * stopped. endPage comes from the first-page response kept by onSuccess.
     */
    @Override
    public void onLoadMoreRequested() {

        XJKLog.e(TAG, "onLoadMoreRequested");
        if (startPage < consultInfoPage.pageInfo.endPage) {
            startPage++;
            totalPages = startPage;
            mPresenter.getMyDoctor(startPage, PAGESIZE, mCheckUserId);
        } else {
            finishRefreshAndLoadMore(mRefreshLayout);
        }
    }

    /**
     * First-page result: replaces all rows and keeps the page for endPage checks and item clicks.
     * A page of 7 rows, fewer than PAGESIZE 10, is the whole list, so load-more is disabled and
     * the footer is added; exactly 10 rows leave it on.
     */
    @Override
    public void onSuccess(Result<Page<DocInfo>> listResult) {
        XJKLog.e(TAG, "onSuccess");
        hideLoadingDialog();
        consultInfoPage = listResult.result;
        finishRefreshAndLoadMore(mRefreshLayout);
        myDoctorAdapter.setNewData(listResult.result.dataList);
        showContentView(getString(R.string.no_doc_time_being), R.drawable.norecord_doctor_img, false, containerContext, recyclerView);
        if (listResult.result.dataList.size() < PAGESIZE) {
            try {
                mRefreshLayout.setEnableLoadMore(false);
                myDoctorAdapter.notifyDataChangedAfterLoadMore(false);
                myDoctorAdapter.addFooterView(footNoMoreDataView);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Middle page, from 2 up to pages minus 1: rows are appended. A short page closes paging with
     * the footer; a full page tells the adapter that more may follow.
     */
    @Override
    public void onLoadMoreData(Result<Page<DocInfo>> listResult) {
        XJKLog.e(TAG, "onLoadMoreData");
        hideLoadingDialog();
        showContentView(getString(R.string.no_doc_time_being), R.drawable.norecord_doctor_img, false, containerContext, recyclerView);
        myDoctorAdapter.addData(listResult.result.dataList);
        finishRefreshAndLoadMore(mRefreshLayout);
        if (listResult.result.dataList.size() < PAGESIZE) {
            try {
                mRefreshLayout.setEnableLoadMore(false);
                myDoctorAdapter.notifyDataChangedAfterLoadMore(false);
                myDoctorAdapter.addFooterView(footNoMoreDataView);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            myDoctorAdapter.notifyDataChangedAfterLoadMore(true);
        }
    }

    /**
     * Last page or beyond: rows go to the adapter through notifyDataChangedAfterLoadMore with
     * false, and load-more ends with the footer whatever the row count.
     */
    @Override
    public void onLoadAllMoreData(Result<Page<DocInfo>> listResult) {
        XJKLog.e(TAG, "onLoadAllMoreData");
        hideLoadingDialog();
        showContentView(getString(R.string.no_doc_time_being), R.drawable.norecord_doctor_img, false, containerContext, recyclerView);
        try {
            finishRefreshAndLoadMore(mRefreshLayout);
            mRefreshLayout.setEnableLoadMore(false);
            myDoctorAdapter.notifyDataChangedAfterLoadMore(listResult.result.dataList, false);
            myDoctorAdapter.addFooterView(footNoMoreDataView);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * opera is 0 for this list and 1 for recommended doctors; both show the same empty state.
     */
    @Override
    public void onGetDoctorEmpty(int opera) {
        hideLoadingDialog();
        onEmpty(true);
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // Shares CODE_DOC_INFO with the detail screen, so a RESULT_OK return from adding a
            // doctor also reloads from page 1.
            case R.id.layout_add_doc://添加医生
                Intent intent = new Intent(this,DoctorQRScannerBaseActivity.class);
                startActivityForResult(intent, CODE_DOC_INFO);
                break;
            // A tap on tv_title_no_data_click_refresh reloads page 1 behind the loading dialog.
            case R.id.tv_title_no_data_click_refresh:
                showLoadingDialog();
                onRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Nothing in this activity calls getRecomedDocs or queryUnFinishConsult, so these callbacks
     * have nothing to handle here.
     */
    @Override
    public void onGetComendDocSuccess(Page<DocInfo> pageList) {

    }

    @Override
    public void onGetCommendDocFail(String netReason) {

    }

    @Override
    public void onQueryUnFinishConsultSuccess(int docUnFinishCount, DocInfo docInfo, boolean isConsultTeam) {

    }

    /**
     * The tapped doctor is sent as JSON under key_data: it is returned to the caller in select
     * mode, or passed to DoctorInfoActivity otherwise.
     */
    @Override
    public void onItemClick(View view, int position) {

        // Indexes the dataList of consultInfoPage, the page kept by onSuccess, by the tapped list
        // position.
        String docInfo = JsonUtils.toJson(consultInfoPage.dataList.get(position));
        if (mIsSelectMode) {
            Intent intent = new Intent();
            intent.putExtra("key_data", docInfo);
            setResult(RESULT_OK, intent);
            finish();
        } else {

            Intent intent = new Intent(this, DoctorInfoActivity.class);
            intent.putExtra("", "");
            intent.putExtra("key_data", docInfo);
            startActivityForResult(intent, CODE_DOC_INFO);
        }
    }

    /**
     * The refresh layout's load-more gesture only stops the animation; paging runs through
     * onLoadMoreRequested instead.
     */
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        XJKLog.e(TAG, "onLoadmore");
        finishRefreshAndLoadMore(mRefreshLayout);
    }

    /**
     * Pull-to-refresh reuses the no-argument onRefresh, which restarts at page 1.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }
}
