/*
 * Shows a paged list of PPG recording sessions in a pull-to-refresh RecyclerView and opens a
 * tapped session in PPGActivity. onCreate reads the choose-mode flags, builds the
 * PPGRecordPresenter and posts a delayed auto-refresh; the refresh calls refreshPpgList(1, 10),
 * and further pages are requested from the adapter's load-more callback. The presenter answers
 * through setNewData, addData, onEmpty, showNetRequestFail and showLoadCompleteAllData, which end
 * the refresh indicators, rebuild the rows and set the footer. Sessions without an image URL are
 * queued to PPGPreloadWorker, and a RefreshPPGInfo event redraws the matching row later. Many view
 * and ECG callbacks are implemented with empty bodies.
 */
package com.garvefen.hp.app.ppg;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.BaseECGPresenter;
import com.garvefen.hp.app.ecg.ECGPresenter;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.app.hisdata.ecgrecord.EcgLongClickPopupWindow;
import com.garvefen.hp.app.hisdata.ecgrecord.JsonData;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.ECGCalendarPopupWindow;
import com.garvefen.hp.app.ppg.worker.PPGPreloadWorker;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.RefreshPPGInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.MyPPGSession;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.worker.ECGUploadWorker;
import com.garvefen.hp.utils.AnimUtil;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * PPG record list.
 */

public class PPGRecordActivity extends BaseActivity implements View.OnClickListener, PPGRecordView, PPGRecordDataAdapter.OnClickListener, ECGView,
        OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener, EcgLongClickPopupWindow.EcgLongClickListener {

    /** if is choose mode and show confirm view */
    public static final String EXT_IS_CHOOSE_MODE = "ext_is_choose_mode";

    /**
     * Intent extra read by initData; it is passed on to the adapter's single-choose flag.
     */
    public static final String EXT_IS_SINGLE_CHOOSE_MODEL = "ext_is_single_choose_model";

    /**
     * Request code used when a tapped session is opened in PPGActivity with
     * startActivityForResult.
     */
    public static final int REQUEST_CODE = 1000;
    private TitleLayout mTitle;
    private LinearLayout containercontent;
    private TextView btnSelect;
    private SmartRefreshLayout layoutSwipe;
    private RecyclerView mRecyclerViews;
    private PPGRecordDataAdapter ecgRecordDataAdapter;
    private PPGRecordPresenter mPresenter;
    private boolean isChooseMode;
    private boolean isSingleChooseMode;
    private AnimUtil animUtil;
    /**
     * Direction flag for toggleBright: false means the next animation dims the window, true means
     * it brightens it. It is flipped at the end of each animation.
     */
    private boolean bright = false;
    /**
     * Last window background alpha set by toggleBright, between START_ALPHA and END_ALPHA.
     */
    private float bgAlpha = 1f;
    private int status = -1;
    /**
     * Holds only the page most recently delivered by the presenter. Both setNewData and addData
     * clear it before adding the new items.
     */
    private List<PPGListItem> loadList = new ArrayList<>();
    /**
     * Set by showNetRequestFail and cleared before each list request. showLoadCompleteAllData
     * reads it to pick the footer text.
     */
    private boolean mNetError = false;
    private static final long DURATION = 500;
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    /**
     * 1-based page index sent to refreshPpgList. handleRefresh resets it to 1, and each load-more
     * request increments it first.
     */
    private int startPage = 1;
    private int pageSize = 10;
    /**
     * Item count of the last delivered page, recomputed from zero in setNewData and addData. A
     * value below 10 triggers queryNext.
     */
    private int totalSize = 0;
    private EcgLongClickPopupWindow mEcgLongClickPopupWindow;
    private ECGCalendarPopupWindow mEcgCalendarPopupWindow;
    /**
     * Raw screen X and Y of the latest touch on the list, written by the item touch listener and
     * read by the long-click handler.
     */
    private final float[] mLocation = new float[2];
    private ECGPresenter ecgPresenter;
    ECGRecord1Activity.QueryCondition mQueryCondition = new ECGRecord1Activity.QueryCondition();
    private SmartRefreshLayout mEmptySpringView;
    /**
     * Confirm button, shown only in choose mode.
     */
    private TextView mTvConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppg_record);
        title().setTitle(R.string.title_ppglist);
        // initData must run before initView, because initView reads isChooseMode and
        // isSingleChooseMode. initView must run before initEvent, which attaches listeners to
        // btnSelect and the adapter.
        initData();
        initView();
        initEvent();
        // The long-click listener set up in initEvent reads this popup only when it fires, so
        // creating the popup afterwards is enough.
        mEcgLongClickPopupWindow = new EcgLongClickPopupWindow(this, this);
        // Dismissing the popup runs toggleBright to animate the window background alpha again.
        mEcgLongClickPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleBright();
            }
        });
    }

    private void initView() {
        containercontent = (LinearLayout) findViewById(R.id.containter);
        btnSelect = (TextView) findViewById(R.id.btn_select);
        layoutSwipe = (SmartRefreshLayout) findViewById(R.id.layout_swipes);
        mRecyclerViews = (RecyclerView) findViewById(R.id.rv_list);
        mTvConfirm = (TextView) findViewById(R.id.tv_confirm);
        mTvConfirm.setOnClickListener(this);
        if (isChooseMode) {
            mTvConfirm.setVisibility(View.VISIBLE);
        } else {
            mTvConfirm.setVisibility(View.GONE);
        }
        mRecyclerViews.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViews.setItemAnimator(new AnimatorTwinkle());
        mRecyclerViews.setHasFixedSize(true);
        layoutSwipe.setOnRefreshListener(this);
        layoutSwipe.setOnLoadMoreListener(this);
        // The adapter starts with no data; rows arrive later through setNewData and
        // notifyDataChangedAfterLoadMore.
        ecgRecordDataAdapter = new PPGRecordDataAdapter(R.layout.item_ppg_layout, R.layout.item_head_layout, null, this);
        ecgRecordDataAdapter.setIsChoose(isChooseMode);
        ecgRecordDataAdapter.setIsSingleChoose(isSingleChooseMode);
        ecgRecordDataAdapter.setHasStableIds(true);
        mRecyclerViews.setAdapter(ecgRecordDataAdapter);
        mRecyclerViews.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The adapter is told every scroll state change, so it can act on whether the list
                // is idle, dragging or settling.
                ecgRecordDataAdapter.setScrollState(newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManagers = mRecyclerViews.getLayoutManager();
                    if (layoutManagers instanceof LinearLayoutManager) {
                        LinearLayoutManager manager = (LinearLayoutManager) layoutManagers;
                        int firstCompletelyVisiblePos = manager.findFirstVisibleItemPosition();
                        int lastCompletelyVisiblePos = manager.findLastVisibleItemPosition();
                        for (int i = firstCompletelyVisiblePos; i < lastCompletelyVisiblePos; i++) {
                            MyPPGSession ecgInfos = ecgRecordDataAdapter.getItem(i);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The adapter's load-more page size is 10, the same as pageSize. When it triggers,
        // onLoadMoreRequested is called.
        ecgRecordDataAdapter.openLoadMore(10, true);
        ecgRecordDataAdapter.setOnLoadMoreListener(this);
    }

    private void initData() {
        isChooseMode = getIntent().getBooleanExtra(EXT_IS_CHOOSE_MODE, false);
        isSingleChooseMode = getIntent().getBooleanExtra(EXT_IS_SINGLE_CHOOSE_MODEL, false);
        mPresenter = applyPresenter(new PPGRecordPresenter(this));
        // The refresh is posted 500 ms later on the main looper, so it runs after onCreate has
        // finished and initView has assigned layoutSwipe. autoRefresh starts the pull-to-refresh
        // animation and calls onRefresh, which fetches page 1.
        new Handler(Looper.getMainLooper()).postDelayed(() -> layoutSwipe.autoRefresh(), 500);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initEvent() {
        btnSelect.setOnClickListener(this);
        ecgRecordDataAdapter.setOnClickListener(this);
        ecgRecordDataAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Positions index the adapter's session list, which can hold header rows. Only
                    // non-header rows open a session, and any failure is printed instead of
                    // crashing the click.
                    MyPPGSession ecgInfo = ecgRecordDataAdapter.getData().get(position);
                    if (!ecgInfo.isHeader) {
                        PPGListItem mEcgInfo = ecgInfo.t;
                        XJKLog.i(TAG, "点击位置:" + position + " " + mEcgInfo.startTime + " " + mEcgInfo.endTime);
                        Intent intent = new Intent(PPGRecordActivity.this, PPGActivity.class);
                        // The whole PPGListItem is sent to PPGActivity as JSON under the extra
                        // "key_data".
                        intent.putExtra("key_data", JsonUtils.toJson(mEcgInfo));
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mRecyclerViews.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                //记录触碰点的坐标
                mLocation[0] = e.getRawX();
                mLocation[1] = e.getRawY();
                // Returning false means the listener only records coordinates. Scrolling and item
                // clicks still reach the RecyclerView as usual.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        ecgRecordDataAdapter.setOnRecyclerViewItemLongClickListener(new BaseQuickAdapter.OnRecyclerViewItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Header rows are ignored, and the long click is always reported as consumed by
                // returning true.
                MyPPGSession ecgInfo = ecgRecordDataAdapter.getData().get(position);
                if (!ecgInfo.isHeader) {
                    // x holds the raw Y coordinate of the last touch, taken from mLocation[1].
                    final int x = (int) mLocation[1];
                    final View contentView = mEcgLongClickPopupWindow.getContentView();
                    int contentViewHeight = contentView.getMeasuredHeight();
                    // Before the popup content has been laid out, its measured height is 0.
                    // measure(0, 0) uses unspecified specs, so the content reports its wrapped
                    // height.
                    if (contentViewHeight == 0) {
                        contentView.measure(0, 0);
                        contentViewHeight = contentView.getMeasuredHeight();
                    }
                    final int bottom = getWindow().getDecorView().getBottom();
                    // If the popup would reach the window bottom from the touch point, the Y is
                    // moved up so its bottom edge meets the window bottom. For example, with
                    // bottom 1920, height 300 and touch Y 1800, popupY is 1620.
                    if (x + contentViewHeight >= bottom) {
                        int popupY = bottom - contentViewHeight;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each call animates progress from 0.7 to 1 over 500 ms and passes an alpha to
     * backgroundAlpha. When dimming, the alpha is 1.7 - progress, so it falls from 1 to 0.7; for
     * example, progress 0.8 gives 0.9. When brightening, the alpha follows progress from 0.7 up to
     * 1.
     */
    private void toggleBright() {
        if (animUtil == null) {
            animUtil = new AnimUtil();
        }
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA) - progress;
                backgroundAlpha(bgAlpha);
            }
        });
        animUtil.addEndListener(new AnimUtil.EndLintener() {
            @Override
            public void endUpdate(Animator animator) {
                // Flipping at the end means the next call runs the opposite direction.
                bright = !bright;
            }
        });
        animUtil.startAnimator();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onLongClick(int position, int index) {

    }

    @Override
    public void saveClick(ECGInfo ecgInfo, ImageView ivSave, int position) {

    }

    @Override
    public void deleteClick(ECGInfo ecgInfo, int position) {

    }

    /**
     * Asks for confirmation before deleting. Only the second (delete) button calls the presenter.
     */
    private void deleteDialog(ECGInfo ecgInfo) {
        new CustomDialog(this)
                .setTitle(getString(R.string.notice))
                .setContent(getString(R.string.are_u_sure_del_data))
                .setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSecondButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The record id is passed with a comma after it, together with the owner
                        // id and the record itself.
                        mPresenter.deleteEcgList(ecgInfo.id + ",", ecgInfo.userId, ecgInfo);
                    }
                })
                .show();
    }

    @Override
    public void persionClick(ECGInfo ecgInfo) {

    }

    @Override
    public void writeClick(ECGInfo ecgInfo) {

    }

    @Override
    public void deleteFailure(String id) {

    }

    @Override
    public void deleteSuccess() {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // SmartRefreshLayout's own load-more only stops the indicators. Fetching the next page is
        // driven by the adapter's onLoadMoreRequested.
        finishRefreshAndLoadMore(layoutSwipe);
        if (mEmptySpringView != null) {
            finishRefreshAndLoadMore(mEmptySpringView);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        handleRefresh();
    }

    @Override
    public void onLoadMoreRequested() {
        XJKLog.e("onLoadMoreRequested", "onLoadMoreRequested");
        if (loadList == null) {
            finishRefreshAndLoadMore(layoutSwipe);
            if (mEmptySpringView != null) {
                finishRefreshAndLoadMore(mEmptySpringView);
            }
        } else {
            // The page index is incremented before the request, so after the first refresh the
            // first load-more asks for page 2.
            startPage++;
            mNetError = false;
            mPresenter.refreshPpgList(startPage, pageSize);
        }
    }

    private void handleRefresh() {
        // Pull-to-refresh always restarts at page 1 and clears the previous network-error state.
        startPage = 1;
        mNetError = false;
        mPresenter.refreshPpgList(startPage, pageSize);
    }

    @Override
    public void setNewData(List<PPGListItem> data, boolean showProgress) {
        // data must not be null, because addAll and data.size() both run on it.
        loadList.clear();
        hideLoadingDialog();
        totalSize = 0;
        // Both refresh layouts are finished, so the indicator stops whether the list view or the
        // empty view was pulled.
        finishRefreshAndLoadMore(layoutSwipe);
        if (mEmptySpringView != null) {
            finishRefreshAndLoadMore(mEmptySpringView);
        }
        loadList.addAll(data);
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (TextUtils.isEmpty(data.get(i).imgUrl)) {
                    // Items without an image URL are queued for preloading only if the worker has
                    // no entry for their fileId. Each item is queued with its index within this
                    // page.
                    if (PPGPreloadWorker.getInstance(this).updatePpgList.get(data.get(i).fileId) == null) {
                        PPGPreloadWorker.getInstance(this).put(new PPGPreloadWorker.PreloadInfo(data.get(i), i));
                    }
                }
            }
        }
        XJKLog.i(TAG, "setNewData,loadList:" + new Gson().toJson(loadList));
        // The adapter receives the list that JsonData builds from the PPG items, not the items
        // themselves.
        ecgRecordDataAdapter.setNewData(JsonData.getSamplePpgDataForAfApp(loadList));
        if (data.size() > 0) {
            totalSize += data.size();
        }
        // totalSize starts at 0 in this method, so it equals this page's size. With showProgress
        // true and, for example, 4 items, 4 < 10 and queryNext is called.
        if (showProgress) {
            if (totalSize < 10)
                queryNext();
        }
        // Switches the screen from the empty or error state back to the list content.
        showContentView("", R.drawable.norecord_doctorenjoin_img, false, containercontent, layoutSwipe);
    }

    /**
     * Handles a later page the same way as setNewData, but hands the rows to the adapter as a
     * load-more result. queryNext is called here whenever the page has fewer than 10 items, with
     * no showProgress check.
     */
    @Override
    public void addData(List<PPGListItem> data) {
        loadList.clear();
        totalSize = 0;
        hideLoadingDialog();
        loadList.addAll(data);
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (TextUtils.isEmpty(data.get(i).imgUrl)) {
                    if (PPGPreloadWorker.getInstance(this).updatePpgList.get(data.get(i).fileId) == null) {
                        PPGPreloadWorker.getInstance(this).put(new PPGPreloadWorker.PreloadInfo(data.get(i), i));
                    }
                }
            }
        }
        XJKLog.i(TAG, "addData,loadList:" + new Gson().toJson(loadList));
        // The second argument true tells the adapter that more pages may still follow.
        ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(JsonData.getSamplePpgDataForAfApp(loadList), true);
        if (data.size() > 0) {
            totalSize += data.size();
        }
        finishRefreshAndLoadMore(layoutSwipe);
        if (mEmptySpringView != null) {
            finishRefreshAndLoadMore(mEmptySpringView);
        }
        if (totalSize < 10)
            queryNext();
        showContentView("", R.drawable.norecord_doctorenjoin_img, false, containercontent, layoutSwipe);
    }

    /**
     * The ECGPresenter is created once, with the record from the first call, and reused
     * afterwards. Analysis starts only when the record's analysis value is 0.
     */
    @Override
    public void analyseClick(ECGInfo ecgInfo, int index) {
        if (ecgPresenter == null) {
            ecgPresenter = applyPresenter(new ECGPresenter(this, ecgInfo));
        }
        if (ecgInfo.analysis == 0) {
            // A record with a server id is analysed directly. Otherwise its file is uploaded
            // first, and analysis starts only if the upload reports success.
            if (!TextUtils.isEmpty(ecgInfo.id)) {
                ecgPresenter.analyseEcg(ecgInfo);
            } else {
                ECGUploadWorker ecgUploadWorker = new ECGUploadWorker(new ECGUploadWorker.OnUploadListener() {
                    @Override
                    public void onFinished(ECGInfo info, boolean success) {
                        if (success) {
                            ecgPresenter.analyseEcg(ecgInfo);
                        } else {
                            toast(R.string.upload_file_failed);
                        }
                    }
                });
                ecgUploadWorker.put(ecgInfo);
            }
        }
    }

    public SmartRefreshLayout getEmptySpringView() {
        return mEmptySpringView;
    }

    /**
     * Called when the presenter has no records to show. It stops both indicators and replaces the
     * list with the empty view.
     */
    @Override
    public void onEmpty() {
        finishRefreshAndLoadMore(layoutSwipe);
        if (mEmptySpringView != null) {
            finishRefreshAndLoadMore(mEmptySpringView);
        }
        toEmpty("", R.drawable.norecord_doctorenjoin_img, containercontent, layoutSwipe, false);
        mEmptySpringView = getEmptySpringView();
        // When an empty-view refresh layout exists, it gets this activity as its refresh and
        // load-more listener, so pulling on the empty screen also reloads.
        if (mEmptySpringView != null) {
            mEmptySpringView.setOnRefreshListener(this);
            mEmptySpringView.setOnLoadMoreListener(this);
        }
    }

    @Override
    public void showLoading(String message) {

    }

    @Override
    public void showLoading(String message, boolean cancellable) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showLoading(boolean cancellable) {

    }

    @Override
    public void dismissLoading() {

    }

    @Override
    public void toast(int strId) {

    }

    @Override
    public void toast(String toast) {

    }

    @Override
    public void showToastDialog(String content, DialogInterface.OnClickListener confirmCallback) {

    }

    @Override
    public void showErrorDialog(int code) {

    }

    @Override
    public void showErrorDialog(int code, String msg) {

    }

    @Override
    public void unPay() {

    }

    /**
     * Only records the error; the message is shown by showLoadCompleteAllData when it builds the
     * footer.
     */
    @Override
    public void showNetRequestFail() {
        mNetError = true;
    }

    /**
     * Called when no more pages are available. It stops load-more in the adapter, then adds a
     * footer saying either that the network is abnormal or that all data is shown.
     */
    @Override
    public void showLoadCompleteAllData() {
        finishRefreshAndLoadMore(layoutSwipe);
        if (mEmptySpringView != null) {
            finishRefreshAndLoadMore(mEmptySpringView);
        }
        XJKLog.e(TAG, "showLoadCompleteAllData");
        try {
            ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(false);
            // The footer is inflated against the RecyclerView's parent to get layout params, but
            // it is not attached there. It is added to the adapter as a footer instead.
            View view = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) mRecyclerViews.getParent(), false);
            TextView textView = (TextView) view.findViewById(R.id.tv_center_no_data);
            if (mNetError) {
                textView.setText(R.string.network_abnormal);
            } else {
                textView.setText(R.string.is_all_over);
            }
            ecgRecordDataAdapter.addFooterView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {
        // Empty or null messages are ignored; any other message is shown as a toast.
        if (!StringUtils.isEmpty(message)) {
            ToastUtils.show(PPGRecordActivity.this, message);
        }
    }

    @Override
    public void onDecodeBig(long durtion, long position, float[] ecgDataBuf) {

    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {

    }

    @Override
    public void onDecodeError() {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> diagnostic) {

    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String targetECGId) {

    }

    @Override
    public void notifySample(int request) {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void onSendMessageSuccess() {

    }

    @Override
    public void onCollectError(String error) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean collect) {

    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String oldRemark) {

    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {

    }

    @Override
    public void onEcgNum(int ecgNum[], int position) {

    }

    @Override
    public void confirmAfFailure(String errorMessage) {

    }

    @Override
    public void confirmAfSuccess(String message) {

    }

    @Override
    public void confirmAfSuccess() {

    }

    @Override
    public void onAiDataPrepared(AIDataInfo aiDataInfo) {

    }

    @Subscribe
    public void refreshEcgInfo(RefreshPPGInfo event) {
        PPGListItem refreshEcgInfo = event.ecgInfo;
        // All adapter positions are searched, skipping header rows. The first row whose fileId
        // matches is redrawn.
        for (int i = 0; i < ecgRecordDataAdapter.getData().size(); i++) {
            MyPPGSession session = ecgRecordDataAdapter.getItem(i);
            if (session.isHeader) continue;
            PPGListItem ecgInfo = session.t;
            // TextUtils.equals treats two null fileIds as equal, so a null-id event matches the
            // first non-header row that also has a null fileId.
            if (TextUtils.equals(ecgInfo.fileId, refreshEcgInfo.fileId)) {
                // Only the changed row is rebound; the rest of the list is not reloaded.
                ecgRecordDataAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onDateChanged(boolean selected) {

    }

    @Override
    public void queryNext() {

    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo) {

    }

    @Override
    public void onGeneratrOrderFailed(String message) {

    }

    @Override
    public void onGeneratorOrderSuccess(String orderNo, String paymentUrl) {

    }
}
