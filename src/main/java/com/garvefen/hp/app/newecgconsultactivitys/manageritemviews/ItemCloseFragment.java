/*
 * Shows a single list of consults in a SmartRefreshLayout. The list is fetched with status 9 as
 * one page of up to 9999 items, and the user can open a consult's chat or select and delete
 * consults. onCreateView binds the views, creates a FunctionPresenter with this fragment as its
 * UiInterface, registers on EventBus and schedules an auto refresh. That refresh calls
 * getConsultList, whose result comes back on the main thread in onLoadConsultSuccess or
 * onRecordEmpty. consultInfos is the one list the adapter shows. Edit mode lives in the adapter;
 * isChooseAll and the host ConsultManagerActivity's title text mirror select-all.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.app.newecgconsultactivitys.ConsultManagerActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.adapters.ConsultManagerAdapter;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.CloseConsultUnread;
import com.garvefen.hp.event.RefreshConsultDataEvent;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemCloseFragment extends Fragment implements UiInterface, ConsultManagerAdapter.OnDetailClickListener, OnRefreshListener, OnLoadMoreListener,IBaseFunction {
    public static final String TAG = "ItemConsultingFragment";
    public static final String ARG_KEY_DATA = "ARG_DATA";
    ListView listView;
    SmartRefreshLayout springView;
    RelativeLayout mEmptyView;
    TextView mNodataTips;
    private ConsultManagerAdapter adapter;
    /**
     * Final and filled or cleared in place. It is given to the adapter at construction and again
     * through setData, and passed to the presenter as consultBuffer.
     */
    private final List<ConsultInfo> consultInfos = new ArrayList<>();
    private FunctionPresenter presenter;
    View consultingFootView;
    View footViewBox;
    View emptyView;
    /**
     * Starts true and is set by onLoadConsultSuccess; onLoadMore requests another page only while
     * it is true.
     */
    private boolean isConsultingCanLoadMore = true;
    RelativeLayout mEptAdd;
    /**
     * Taken from the last successful page's pageInfo and sent with load-more requests; a refresh
     * sends "" instead.
     */
    private String queryTime;
    private ConfirmDialog mDelNoticeDialog;
    /**
     * Tracks whether every row is checked. The right-title click and the adapter's checked-change
     * listener both update it.
     */
    private boolean isChooseAll = false;

    private ConsultManagerActivity managerActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getArguments().get(ARG_KEY_DATA);
        View view = inflater.inflate(R.layout.consult_manager_pager_item, container, false);
        listView = view.findViewById(R.id.mrecycle);
        springView = view.findViewById(R.id.layout_swipe);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mNodataTips = view.findViewById(R.id.nodata_tips);
        mEptAdd = view.findViewById(R.id.rl_ept_add);
        // initData needs springView and listView already bound, so it must follow the findViewById
        // calls above.
        initData();
        initActivity();
        showEmpty(false);
        return view;
    }

    private void initActivity() {
        // The host must be a ConsultManagerActivity, or this cast throws ClassCastException.
        managerActivity = (ConsultManagerActivity) getActivity();
    }

    /**
     * Outside edit mode, the first press asks the activity to enter delete mode. Inside edit mode,
     * each press toggles select-all and swaps the title text between choose_all and
     * cancel_choose_all.
     */
    @Override
    public void onActivityRightClick() {
        if (!adapter.isEditing()) {
            managerActivity.toDeleteMode(true);
        } else {
            if(isChooseAll)
            {
                adapter.checkAll(false);
                isChooseAll = false;
                managerActivity.getMmTitle().setRightText(getString(R.string.choose_all));

            }else {
                adapter.checkAll(true);
                isChooseAll = true;
                managerActivity.getMmTitle().setRightText(getString(R.string.cancel_choose_all));
            }
        }
    }

    private void initData() {
        presenter = new FunctionPresenter(this);
        springView.setOnRefreshListener(this);
        springView.setOnLoadMoreListener(this);
        adapter = new ConsultManagerAdapter(R.layout.item_consult_new, consultInfos, getActivity());
        listView.setAdapter(adapter);
        emptyView = View.inflate(getContext(), R.layout.empty_show_hint_view, null);
        adapter.setOnDetailBenClickListener(this);
        // The footer is added once and starts hidden; isAdapterCanLoadMore shows it when no
        // further page exists.
        listView.addFooterView(getFootView(0));
        footViewBox.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only toggles that row's check. Otherwise the position <
                // getCount() test skips the footer row, whose position equals the item count.
                if(adapter.isEditing()) {
                    adapter.itemClicked(view, position);
                }else {
                    if (position < adapter.getCount()) {
                        ConsultInfo counselInfo = (ConsultInfo) adapter.getItem(position);
                        // Clears the unread count locally before opening the chat so the badge
                        // disappears at once.
                        adapter.getData().get(position).counselUnReadNum = 0;
                        adapter.notifyDataSetChanged();
                        onDetailClick(3, counselInfo);
                    }
                }
            }
        });
        // onCreateView can run again for the same fragment instance, and EventBus throws if an
        // object registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The delayed autoRefresh fires onRefresh(RefreshLayout), which loads page 1 about 500 ms
        // after the view is built.
        BaseActivity.mSuperHandler.postDelayed(()->{
            springView.autoRefresh();
        },500);
        adapter.setOnCheckedChangeListener(new ConsultManagerAdapter.OnCheckedChangeListener() {
            @Override
            public void changed(int itemNum) {
                // itemNum is compared with the full list size. With 5 rows, 5 checked turns on the
                // select-all state and the cancel_choose_all title, while 4 checked shows
                // choose_all.
                if(itemNum == consultInfos.size())
                {
                    adapter.setCheckAllStatus(true);
                    isChooseAll = true;
                    managerActivity.getMmTitle().setRightText(getString(R.string.cancel_choose_all));
                }else {
                    adapter.setCheckAllStatus(false);
                    isChooseAll = false;
                    managerActivity.getMmTitle().setRightText(getString(R.string.choose_all));
                }
            }
        });
    }

    /**
     * 请求咨询记录成功
     */
    @Override
    public void onLoadConsultSuccess(Page<ConsultInfo> data, int status, List<ConsultInfo> consultBuffer) {
        springView.finishRefresh();
        springView.finishLoadMore();
        //请求数据成功时，将当前无数据空页面隐藏
        showEmpty(false);

        queryTime = data.pageInfo.queryTime;
        // Page 1 replaces the list and later pages append to it.
        if (data.pageInfo.page == 1) {
            consultInfos.clear();
        }
        if (data.dataList != null && data.dataList.size() > 0) {
            consultInfos.addAll(data.dataList);
            // 9999 is the page size sent from onRefresh and onLoadMore, so only a completely full
            // page leaves load-more on. For example, 120 rows means this was the last page.
            if (data.dataList.size() != 9999) {
                isConsultingCanLoadMore = false;
            } else {
                isConsultingCanLoadMore = true;
            }

            // Posts at most one CloseConsultUnread per page, at the first row with
            // closeUnReadNumFlag 0 and unread messages.
            for (int i = 0; i < data.dataList.size(); i++) {
                if(data.dataList.get(i).closeUnReadNumFlag == 0 && data.dataList.get(i).counselUnReadNum > 0) {
                    EventBus.getDefault().post(new CloseConsultUnread());
                    break;
                }
            }
        } else {
            isConsultingCanLoadMore = false;
        }
        System.out.println("--------------当前数据类型为 咨询中");
        // This call can only switch load-more off; onRefresh is what turns it back on.
        isAdapterCanLoadMore(isConsultingCanLoadMore, 1);
        adapter.setData(consultInfos);
        if(adapter.isEditing()) {
            //如果当前为编辑模式，全选选中的项会被清除状态。所以，要重新进行设置一下
            if(adapter.isCheckAll()) {
                adapter.checkAll(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Left empty because this page only requests consults, never unpaid orders.
     */
    @Override
    public void onLoadNoPayConsultSuccess(int pages,ArrayList<OrderInfo> orders) {

    }

    @Override
    public void onLoadFailed(String reason) {
        if (getActivity() != null) {
            ToastUtils.show(getActivity(), reason);
            XJKLog.d(TAG, reason);
        }
    }

    /**
     * Only the code reaches the host's error dialog; reason is not shown, and the host must be a
     * BaseActivity.
     */
    @Override
    public void onLoadFailed(int code, String reason) {
        if (getActivity() == null)
            return;
        ((BaseActivity) getActivity()).showErrorDialog(code);
    }

    /**
     * Removes rows by counselId, taking the first match for each deleted item; type and orders are
     * ignored. For example, deleting ids 4 and 9 from rows 3, 4, 9 leaves row 3.
     */
    @Override
    public void onDelSuccess(int type, List<ConsultInfo> consultItems, List<OrderInfo> orders) {
        managerActivity.dismissLoading();
        //咨询记录删除成功，更新
        for (int j = 0; j < consultItems.size(); j++) {
            for (int k = 0; k < consultInfos.size(); k++) {
                if (consultInfos.get(k).counselId.equals(consultItems.get(j).counselId)) {
                    consultInfos.remove(k);
                    break;
                }
            }
        }
        adapter.clearCheckItems();
        adapter.notifyDataSetChanged();
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void ondelFailed(String reason) {
        managerActivity.dismissLoading();
        if (getActivity() != null) {
            ToastUtils.show(getActivity(), reason);
            XJKLog.d(TAG, reason);
        }
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    /**
     * 隐藏空页面 或 显示空页面
     */
    void showEmpty(boolean isShow) {
        // Clearing consultInfos before showing the empty view leaves no stale rows behind it, and
        // the add button stays hidden.
        if (isShow) {
            consultInfos.clear();
            springView.finishRefresh();
            springView.finishLoadMore();
            adapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.VISIBLE);
            mEptAdd.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * isGone and type are ignored, and load-more stays off until the next onRefresh.
     */
    @Override
    public void onRecordEmpty(boolean isGone, int type) {
        springView.finishRefresh();
        springView.finishLoadMore();
        springView.setEnableLoadMore(false);
        showEmpty(true);
    }

    @Override
    public void onError() {
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void onLoadConsultFinish() {
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    private void isAdapterCanLoadMore(boolean canload, int currentType) {
        if (!canload) {
            springView.setEnableLoadMore(false);
            footViewBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the footer once and caches it. This also sets footViewBox, which initData hides
     * right after adding the footer.
     */
    private View getFootView(int pageType) {
        if (consultingFootView == null) {
            consultingFootView = View.inflate(getActivity(), R.layout.layout_no_data_more, null);
            footViewBox = consultingFootView.findViewById(R.id.ll_super_box);
        }
        return consultingFootView;
    }

    //详情按钮点击事件回调
    @Override
    public void onDetailClick(int type, ConsultInfo info) {
        // Request code 999 is matched in onActivityResult.
        RYIMManager.getManager().removeConsultId(info.counselId);
        Intent intent = new Intent(getContext(), ConsultChatActivity.class);
        intent.putExtra("key_data", JsonUtils.toJson(info));
        intent.putExtra(ConsultChatActivity.EXT_CLOSE_IN, true);
        startActivityForResult(intent, 999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 201 from the chat makes the host reload its pages 3 and 1.
        if (requestCode == 999 && resultCode == 201) {
            managerActivity.updateData(3);
            managerActivity.updateData(1);
        }
    }

    @Override
    public void onRefresh() {
        springView.setEnableLoadMore(true);
        footViewBox.setVisibility(View.GONE);
        // Load-more and the footer are reset first because an earlier last page had disabled them.
        // The request then asks for page 1, status 9, pageSize 9999 and an empty queryTime.
        presenter.getConsultList(1, 9, 9999, "", consultInfos);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * 删除提示
     */
    private void showDelNotice(final List<ConsultInfo> consultItems, final List<OrderInfo> orders) {
        // The listener captures the list passed in when the dialog is built. Nulling the dialog
        // after confirm or cancel makes the next call rebuild it with the new selection.
        if (mDelNoticeDialog == null) {
            mDelNoticeDialog = new ConfirmDialog(getContext());
            mDelNoticeDialog.setTitle(getString(R.string.are_u_sure_delete));
            mDelNoticeDialog.setTxt(getString(R.string.it_cannot_recovered_are_u_sure_delete));
            mDelNoticeDialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                @Override
                public void confirm(ConfirmDialog dialog, boolean isConfirmed) {
                    if (isConfirmed) {
                        // Type 3 routes to consult deletion in the presenter, so orders may be
                        // null. The loading view stays up until onDelSuccess or ondelFailed
                        // dismisses it.
                        presenter.delOrderOrConsult(3, consultItems, null);
                        managerActivity.toDeleteMode(false);
                        managerActivity.showLoading(getString(R.string.delete_ing_please_wait), false);
                        mDelNoticeDialog.dismiss();
                        mDelNoticeDialog = null;
                    } else {
                        mDelNoticeDialog.dismiss();
                        mDelNoticeDialog = null;
                    }
                }
            });
        }
        mDelNoticeDialog.show();
    }



    @Override
    public boolean isEditing() {
        if(adapter == null) {
            XJKLog.w(TAG, "isEditing adapter == null");
            //adapter尚未初始化时返回true，即视为“正在编辑”
            return true;
        }
        return adapter.isEditing();
    }

    @Override
    public void setEditing(boolean isEditing) {
        if(adapter != null) {
            adapter.setEditing(isEditing);
        }
    }

    @Override
    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public SmartRefreshLayout getSpringView() {
        return springView;
    }

    @Override
    public void deleteClick() {
        // The checked rows come from the adapter; a null or empty selection only shows a toast.
        List<ConsultInfo> checkItems = adapter.getCheckItems();
        if (checkItems == null || checkItems.size() == 0) {
            managerActivity.toast(getString(R.string.hava_not_choose_any_data));
        } else {
            showDelNotice(checkItems, null);
            XJKLog.i(TAG, Arrays.toString(checkItems.toArray()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 收到 RefreshConsultDataEvent 时刷新当前咨询列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(RefreshConsultDataEvent event) {
        // Marks the returned consult in the adapter, then auto-refreshes from page 1.
        adapter.setLastBackConsult(event.consultId);
        springView.autoRefresh();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        if (isConsultingCanLoadMore) {
            // The next page number comes from the row count at 9999 rows per page. For example,
            // 19998 rows gives 19998 / 9999 + 1 = 3.
            presenter.getConsultList(consultInfos.size() / 9999 + 1, 9, 9999, queryTime, consultInfos);
        } else {
            // Nothing left to fetch, so only the spinners are stopped.
            springView.finishRefresh();
            springView.finishLoadMore();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        onRefresh();
    }

    @Override
    public void newMessage(Message message) {

    }
}
