/*
 * Lets the user pick a doctor to consult from two tabs: the user's own doctors and recommended
 * doctors. Both lists are loaded through MyDoctorPresenter, which reports back through the
 * MyDoctorView callbacks implemented here. Each callback caches its list in mDoctorList or
 * mRecommendDocList, and it redraws the adapter only while nowTag still names the tab the data
 * belongs to, so switching tabs just swaps in the cached list. Pull-to-refresh reloads the visible
 * tab. Further pages of my doctors come from the adapter's load-more hook, bounded by the page
 * info of the last first-page result. Choosing a doctor first checks for an unfinished
 * consultation and opens ConsultQuestionsActivity only when there is none.
 */
package com.garvefen.hp.app.medical;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.ConsultQuestionsActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.user.UserPresenter;
import com.garvefen.hp.app.user.UserView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UserConfigInfoBean;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.widget.FindDocDialog;
import com.garvefen.hp.widget.RelatedUserHintPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生选择
 */
public class ChooseDoctorActivity extends BaseActivity implements MyDoctorView, OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener, ChooseDoctorAdapter.OnChooseCickListener {

    /**
     * Page numbers start at 1, and both startPage and totalPages reset to this value.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Tab ids compared against nowTag and passed to onGetDoctorEmpty; nowTag starts at 0, so the
     * my-doctor tab is current when the screen opens.
     */
    public static final int TAG_MY = 0;
    public static final int TAG_SYS = 1;

    private RecyclerView mRecycleview;
    private ChooseDoctorAdapter chooseDoctorAdapter;
    private TextView mTvMyDoc;
    private TextView mTvRecommendDoc;
    private MyDoctorPresenter mPresenter;
    private List<DocInfo> mDoctors = new ArrayList<>();
    /**
     * Last first-page result stored by onSuccess; its pageInfo.endPage caps how far
     * onLoadMoreRequested will page.
     */
    Page<DocInfo> consultInfoPage;
    //开始页
    int startPage = FIRST_PAGE;
    //总页数
    int totalPages = FIRST_PAGE;
    private TextView mTvExplainContent;
    /**
     * Cached my-doctor list, put back into the adapter when that tab is selected again; it is
     * filled by onSuccess and the load-more callbacks.
     */
    private ArrayList<DocInfo> mDoctorList;
    private String mCheckUserId;
    private RelatedUserHintPopupWindow mHintWindow;
    /**
     * Limits the recommendation opt-in dialog to one showing per activity instance.
     */
    private boolean isFirstOpenFindDoc = true;
    /**
     * springView and mRefreshLayout are both looked up from R.id.springView, so they name the same
     * layout.
     */
    private SmartRefreshLayout springView;
    private LinearLayout llContainer;
    private SmartRefreshLayout mRefreshLayout;
    private DocInfo mChooseDocInfo;
    private boolean hasData = false;
    private boolean isOutLine = false;
    private String data = null;
    /**
     * Cached recommended list; it is replaced only when a response brings at least one doctor.
     */
    private ArrayList<DocInfo> mRecommendDocList;
    private int nowTag = 0;
    private TextView mTvRecommendHint;
    private UserPresenter userPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_doctor);
        title().setTitle(R.string.title_choose_doctor);
        // Doctor already chosen, passed as JSON under "key_data", whose id lets the adapter mark
        // the current choice; a missing extra gives null, which initView checks.
        mChooseDocInfo = new Gson().fromJson(getIntent().getStringExtra("key_data"), DocInfo.class);
        // Id of the related user whose doctors are listed; it is also used to retitle the screen.
        mCheckUserId = SharedUtils.getString("related_user");
        DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        // If the config treats the last-used device as a hospital watch, the feature is reported
        // as in development and the activity is finished.
        if (lastDeviceInfo != null && DiseaseDetectConfig.getInstance().isHospitolWatch(lastDeviceInfo.number)) {
            toast(R.string.func_development);
            finish();
        }
        // initView must run before initData, because initData configures the adapter that initView
        // creates.
        initView();
        initData();
        initRelatedUser(mCheckUserId);
        // The caches are created before any request is sent, so callbacks from these requests find
        // them in place.
        mDoctorList = new ArrayList<>();
        mRecommendDocList=new ArrayList<>();

        //请求数据
        mPresenter.getMyDoctor(startPage, 999, mCheckUserId);
        // Both tabs are requested at once, each asking for up to 999 doctors in a single page.
        mPresenter.getRecomedDocs(startPage, 999);
        // autoRefresh fires the refresh listener set in initView, which requests the current tab
        // again.
        springView.autoRefresh();
        showLoading(getString(R.string.requesting_doctor));
        ActivityTaskManager.createNewTaskAndAdd("pay", ChooseDoctorActivity.this);
    }

    private void initData() {
        // When "hasData" is set, all of this activity's extras are handed to the adapter;
        // otherwise the adapter keeps no bundle.
        hasData = getIntent().getBooleanExtra("hasData", false);
        if (hasData) {
            chooseDoctorAdapter.setMode(getIntent().getExtras());
        }
    }

    private void initRelatedUser(String userId) {
        // Replaces the title set in onCreate with the related user's name, but only when that user
        // is stored locally; otherwise the default title stays.
        if (userId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(userId);
            if (userInfo != null)
                title().setTitle(getString(R.string.current_account, userInfo.name));
        }
    }


    private void initView() {
        mRecycleview = findViewById(R.id.choose_doctor_list_view);
        mRefreshLayout = findViewById(R.id.springView);
        this.llContainer = findViewById(R.id.ll_container);
        mTvRecommendHint = findViewById(R.id.tv_recommend_hint);
        mTvRecommendHint.setVisibility(View.GONE);
        // The presenter gets mDoctors and this activity as its view, so its results arrive in the
        // MyDoctorView methods below.
        this.mPresenter = this.applyPresenter(new MyDoctorPresenter(this, mDoctors));
        // UserPresenter is used here only to save the recommendation opt-in; its view ignores
        // every callback, so that update shows no loading, error or toast.
        this.userPresenter=applyPresenter(new UserPresenter(new UserView() {

            @Override
            public void showLoading() {

            }

            @Override
            public void showLoading(boolean cancelable) {

            }

            @Override
            public void showLoading(String message) {

            }

            @Override
            public void showLoading(String message, boolean cancelable) {

            }

            @Override
            public void dismissLoading() {

            }

            @Override
            public void showErrorDialog(int titltResId) {

            }

            @Override
            public void showErrorDialog(int titltResId, String msg) {

            }

            @Override
            public void showToastDialog(String msg, DialogInterface.OnClickListener listener) {

            }

            @Override
            public void onData(int what, Object data) {

            }

            @Override
            public void finish() {

            }

            @Override
            public void toast(int resId) {

            }

            @Override
            public void toast(String mag) {

            }
        }));
        mRecycleview.setLayoutManager(new LinearLayoutManager(this));
        mRecycleview.setHasFixedSize(true);
        // Starts with no data; the presenter callbacks and tab switches fill it through
        // setNewData.
        chooseDoctorAdapter = new ChooseDoctorAdapter(R.layout.list_item_choose_doc, null, this);
        chooseDoctorAdapter.setEmptyView(false, false, null);
        // Marks the doctor passed in through "key_data" as the current choice, when one was given.
        if (mChooseDocInfo != null)
            chooseDoctorAdapter.setCurrentChooseDoctor(mChooseDocInfo.docId);
        mRecycleview.setAdapter(chooseDoctorAdapter);
        // Load-more for my doctors runs through onLoadMoreRequested, not through the refresh
        // layout.
        chooseDoctorAdapter.setOnLoadMoreListener(this);
        chooseDoctorAdapter.setOnChooseCickListener(this);

        mTvMyDoc = findViewById(R.id.tv_my_doc);
        mTvRecommendDoc = findViewById(R.id.tv_recommend_doc);
        mTvExplainContent = findViewById(R.id.tv_explain_content);
        mTvMyDoc.setOnClickListener(this);
        mTvRecommendDoc.setOnClickListener(this);
        findViewById(R.id.tv_server_explain).setOnClickListener(this);

        springView = this.findViewById(R.id.springView);

        springView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resets to the first page and reloads only the tab being shown, again in one page
                // of up to 999.
                startPage = FIRST_PAGE;
                if (nowTag == TAG_MY)
                    mPresenter.getMyDoctor(startPage, 999, mCheckUserId);
                else
                    mPresenter.getRecomedDocs(startPage, 999);
            }
        });
        springView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Pull-up load is closed at once, because paging is done by the adapter instead.
                refreshLayout.finishLoadMore();
            }
        });

        mRecycleview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
    }

    @Override
    public void onRefresh() {
        XJKLog.e("tags", "onRefresh");
        // Reloads my doctors from page 1 with room for every page loaded so far, whatever the
        // current tab: after paging to page 3, totalPages is 3 and the request asks for 30 items,
        // so the list is rebuilt in one call.
        startPage = FIRST_PAGE;
        mPresenter.getMyDoctor(startPage, totalPages * 10, mCheckUserId);
    }

    @Override
    public void onEmpty(boolean empty) {
        XJKLog.e("tags", "onEmpty");
        // Indicators close only for an empty result, and the placeholder appears only if the
        // current tab has no cached doctors, so an empty reply does not wipe a list already shown.
        if (empty) {
            hideLoadingDialog();
            dismissLoading();
            finishRefreshAndLoadMore(springView);
            boolean noData = false;
            if (nowTag == TAG_MY && (mDoctorList == null || mDoctorList.size() < 1))
                noData = true;
            else if (nowTag == TAG_SYS && (mRecommendDocList == null || mRecommendDocList.size() < 1))
                noData = true;
            if (noData) {
                mRecycleview.setVisibility(View.GONE);
                toEmpty("", R.drawable.norecord_doctor_img, llContainer, mRefreshLayout, false);
            }
        }
    }

    @Override
    public void onError() {
        finishRefreshAndLoadMore(springView);
        XJKLog.e("tags", "onError");
        hideLoadingDialog();
        dismissLoading();
        // Falls back to the empty view only when no my-doctor data is cached; onGetDoctorEmpty
        // shows it only if that tab is current.
        if (mDoctorList == null || mDoctorList.size() < 1)
            onGetDoctorEmpty(TAG_MY);
    }


    @Override
    public void onSuccess(Result<Page<DocInfo>> result) {
        hideLoadingDialog();
        dismissLoading();
        // Loading dialogs close in every case, but the adapter, the cache and the refresh
        // indicator are touched only while the my-doctor tab is current.
        if (nowTag != TAG_MY)
            return;
        finishRefreshAndLoadMore(springView);
        XJKLog.e("tags", "onSuccess");
        chooseDoctorAdapter.setNewData(result.result.dataList);
        consultInfoPage = result.result;
        // Fewer than 10 doctors counts as the last page, so load-more is switched off; any
        // exception from that call is printed and skipped so the rest of the update still runs.
        if (result.result.dataList.size() < 10) {
            try {
                chooseDoctorAdapter.notifyDataChangedAfterLoadMore(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chooseDoctorAdapter.getItemCount() > 2)
            mTvExplainContent.setVisibility(View.GONE);
        // The cache is replaced rather than appended, since this is a first-page result.
        mDoctorList.clear();
        mDoctorList.addAll(result.result.dataList);
        mRecycleview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadMoreData(Result<Page<DocInfo>> result) {
        finishRefreshAndLoadMore(springView);
        XJKLog.e("tags", "onLoadMoreData");
        hideLoadingDialog();
        dismissLoading();
        // Off the my-doctor tab, the page only goes into the cache, which a later tab switch
        // shows.
        if (nowTag != TAG_MY) {
            mDoctorList.addAll(result.result.dataList);
            return;
        }
        // Appends the page and leaves load-more on for the next page.
        chooseDoctorAdapter.notifyDataChangedAfterLoadMore(result.result.dataList, true);
        if (chooseDoctorAdapter.getItemCount() > 3)
            mTvExplainContent.setVisibility(View.GONE);
        mRecycleview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadAllMoreData(Result<Page<DocInfo>> result) {
        finishRefreshAndLoadMore(springView);
        XJKLog.e("tags", "onLoadAllMoreData");
        hideLoadingDialog();
        dismissLoading();
        if (nowTag != TAG_MY) {
            mDoctorList.addAll(result.result.dataList);
            return;
        }
        // Same as onLoadMoreData, but this is the final page, so load-more is turned off after
        // appending.
        chooseDoctorAdapter.notifyDataChangedAfterLoadMore(result.result.dataList, true);
        try {
            chooseDoctorAdapter.notifyDataChangedAfterLoadMore(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chooseDoctorAdapter.getItemCount() > 3)
            mTvExplainContent.setVisibility(View.GONE);
        mRecycleview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetComendDocSuccess(Page<DocInfo> docInfoPage) {
        hideLoadingDialog();
        dismissLoading();
        finishRefreshAndLoadMore(springView);
        // An empty or null list leaves the previous recommendations cached.
        if(docInfoPage.dataList!=null&&docInfoPage.dataList.size()>0){
            mRecommendDocList.clear();
            mRecommendDocList.addAll(docInfoPage.dataList);
        }
        if (nowTag != TAG_SYS)
            return;
        chooseDoctorAdapter.setNewData(docInfoPage.dataList);
        // A null list or fewer than 10 doctors ends paging for this tab.
        if (docInfoPage.dataList == null || docInfoPage.dataList.size() < 10) {
            try {
                chooseDoctorAdapter.notifyDataChangedAfterLoadMore(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chooseDoctorAdapter.getItemCount() > 2)
            mTvExplainContent.setVisibility(View.GONE);
    }

    @Override
    public void onGetCommendDocFail(String msg) {
        toast(msg);
        hideLoadingDialog();
        dismissLoading();
        finishRefreshAndLoadMore(springView);
    }

    @Override
    public void onGetDoctorEmpty(int tag) {
        hideLoadingDialog();
        dismissLoading();
        finishRefreshAndLoadMore(springView);
        // A callback for the other tab is ignored so its empty state does not cover the visible
        // list.
        if (nowTag != tag)
            return;
        toEmpty("", R.drawable.norecord_doctor_img, llContainer, mRefreshLayout, false);
    }


    @Override
    public void onQueryUnFinishConsultSuccess(int count, DocInfo docInfo, boolean isTeamConsult) {
        // The question screen opens only when there is no unfinished consultation; it gets this
        // activity's extras plus the doctor as JSON and whether the team consultation was picked.
        if (count <= 0) {
            Intent intent = new Intent(this, ConsultQuestionsActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                intent.putExtras(bundle);
            intent.putExtra("ext_doc_info", new Gson().toJson(docInfo));
            intent.putExtra("ext_is_consult_team", isTeamConsult);
            startActivity(intent);

        } else {
            toast(R.string.you_have_unclose_consult);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        XJKLog.e("tags", "onLoadMoreRequested");
        // Paging needs page info from a first-page result; until onSuccess has stored one,
        // requests are ignored.
        if (consultInfoPage == null || consultInfoPage.pageInfo == null) {
            return;
        }
        // Requests the next page while below endPage and records it in totalPages for onRefresh:
        // with endPage 3, calls ask for pages 2 and 3, then stop.
        if (startPage < consultInfoPage.pageInfo.endPage) {
            startPage++;
            totalPages = startPage;
            mPresenter.getMyDoctor(startPage, 10, mCheckUserId);
        }

    }

    @Override
    protected void onDestroy() {
        // A popup still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (mHintWindow != null && mHintWindow.isShowing())
            mHintWindow.dismiss();
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_my_doc:
                // Tapping the tab already shown does nothing; switching restores the cached list
                // without a request.
                if (nowTag != TAG_MY) {
                    nowTag = TAG_MY;
                    mTvMyDoc.setBackgroundResource(R.drawable.bg_bt_blue_small);
                    mTvRecommendDoc.setBackgroundResource(0);
                    mTvMyDoc.setTextColor(0xFFFFFFFF);
                    mTvRecommendDoc.setTextColor(0xFF252525);
                    chooseDoctorAdapter.setNewData(mDoctorList);
                    chooseDoctorAdapter.notifyDataSetChanged();
                    // The explanation is shown when fewer than three doctors are listed.
                    mTvExplainContent.setVisibility(mDoctorList.size() < 3 ? View.VISIBLE : View.GONE);
                    if (mDoctorList != null && mDoctorList.size() > 0)
                        showContentView("", R.drawable.norecord_doctor_img, false, llContainer, mRefreshLayout);
                    else
                        toEmpty("", R.drawable.norecord_doctor_img, llContainer, mRefreshLayout, false);
                }
                break;
            case R.id.tv_recommend_doc:
                if (nowTag != TAG_SYS) {
                    nowTag = TAG_SYS;
                    mTvMyDoc.setBackgroundResource(0);
                    mTvRecommendDoc.setBackgroundResource(R.drawable.bg_bt_blue_small);
                    mTvMyDoc.setTextColor(0xFF252525);
                    mTvRecommendDoc.setTextColor(0xFFFFFFFF);
                    mRecycleview.setVisibility(View.VISIBLE);
                    // The recommendation preference defaults to on; when it is off, the list is
                    // emptied and the opt-in dialog is offered once per activity instance.
                    boolean isRecomendOpen = SharedUtils.getBoolean("key_personal_propose", true);
                    if (isRecomendOpen) {
                        showFindDocList(mRecommendDocList);
                    } else {
                        //弹框的时候列表设置为空
                        showFindDocList(null);
                        if (isFirstOpenFindDoc) {
                            isFirstOpenFindDoc = false;
                            ChooseDoctorActivity self=this;
                            new FindDocDialog(ChooseDoctorActivity.this)
                                    .setBtnClickListen((boolean isOpen) -> {
                                        // Opting in saves the preference locally, passes config
                                        // value 1 through userPresenter and shows the cached
                                        // recommendations.
                                        if (isOpen) {
                                            SharedUtils.putBoolean("key_personal_propose", true);
                                            self.userPresenter.updateUserConfigInfo(new UserConfigInfoBean(1));
                                            showFindDocList((mRecommendDocList));
                                        }

                                    }).show();
                        }
                    }
                }
                break;
            case R.id.tv_server_explain:
                mTvExplainContent.setVisibility(mTvExplainContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_title_no_data_click_refresh:
                // onRefresh reloads my doctors, and autoRefresh then triggers the listener that
                // reloads the current tab.
                onRefresh();
                springView.autoRefresh();
                break;
            default:
                break;
        }
    }

    private void showFindDocList(ArrayList<DocInfo> recommendDocList) {
        // A null list is swapped for an empty one so the adapter and size checks never see null;
        // fewer than three entries show the explanation, and an empty list shows the placeholder.
        if(recommendDocList==null)
            recommendDocList=new ArrayList<>();
        chooseDoctorAdapter.setNewData(recommendDocList);
        chooseDoctorAdapter.notifyDataSetChanged();
        mTvExplainContent.setVisibility(recommendDocList.size() < 3 ? View.VISIBLE : View.GONE);
        if (recommendDocList.size() > 0)
            showContentView("", R.drawable.norecord_doctor_img, false, llContainer, mRefreshLayout);
        else
            toEmpty("", R.drawable.norecord_doctor_img, llContainer, mRefreshLayout, false);
    }

    @Override
    public void onChooseDoctor(DocInfo docInfo, boolean isTeamConsult) {
        // Checks for an unfinished consultation first; the answer arrives in
        // onQueryUnFinishConsultSuccess.
        mPresenter.queryUnFinishConsult(docInfo.docId, docInfo, isTeamConsult);
    }

    @Override
    public void onDocInfo(DocInfo docInfo) {
        // Passes the doctor under "key_data", the same key this activity reads, with "choose" set
        // to true.
        Intent intent = new Intent(this, DoctorInfoActivity.class);
        intent.putExtra("choose", true);
        intent.putExtra("key_data", new Gson().toJson(docInfo));
        startActivity(intent);
    }

    @Override
    public void onFinished(boolean finished) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Delegates to onRefresh(), which reloads my doctors whichever tab is shown.
        onRefresh();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        refreshLayout.finishLoadMore();
    }

}
