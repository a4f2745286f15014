/*
 * Shows the consultations still in progress in a pull-to-refresh ListView and keeps that list
 * current with data from FunctionPresenter, IM messages, EventBus refresh events and results from
 * the chat screen. Setup must run in order: onCreateView finds the views, initData wires listeners
 * and the adapter, and a delayed autoRefresh triggers onRefresh. onRefresh asks the presenter for
 * page 1, and the answer comes back through onLoadConsultSuccess or onRecordEmpty. consultInfos is
 * the adapter's backing list and is changed in place by every callback. queryTime and
 * isConsultingCanLoadMore carry paging state from one load to the next.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.garvefen.hp.event.RefreshConsultDataEvent;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemConsultingFragment extends Fragment
        implements UiInterface,ConsultManagerAdapter.OnDetailClickListener, OnRefreshListener, OnLoadMoreListener, IBaseFunction {
    public static final String ARG_KEY_DATA = "ARG_DATA";
    public static final String TAG = "ItemConsultingFragment";

    /**
     * Pull-to-refresh container; every load path ends by calling finishRefresh and finishLoadMore
     * on it so its spinners stop.
     */
    SmartRefreshLayout springView;
    ListView listView;
    RelativeLayout mEmptyView;
    TextView mNodataTips;
RelativeLayout emptyView;
    private FunctionPresenter presenter;
    /**
     * Final so that the adapter and the presenter keep the same list instance; callbacks only
     * clear, add to or remove from it.
     */
    private final List<ConsultInfo> consultInfos = new ArrayList<>();

    private ConsultManagerAdapter adapter;

    /**
     * 在 onCreateView 方法中获取传入的数据
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        getArguments().get(ARG_KEY_DATA);

        View view = inflater.inflate(R.layout.consult_manager_pager_item, container, false);
        listView = (ListView) view.findViewById(R.id.mrecycle);
        springView = (SmartRefreshLayout) view.findViewById(R.id.layout_swipe);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mNodataTips = (TextView) view.findViewById(R.id.nodata_tips);
        initData();
        initActivity();
        return view;
    }

    private ConsultManagerActivity managerActivity;
    private void initActivity() {
        managerActivity = (ConsultManagerActivity) getActivity();
    }

    private void initData() {
        presenter = new FunctionPresenter(this);

        springView.setOnRefreshListener(this);
        springView.setOnLoadMoreListener(this);

        // The adapter is built on consultInfos itself, so changes to the field show up after
        // notifyDataSetChanged.
        adapter = new ConsultManagerAdapter(R.layout.item_consult_new, consultInfos,getActivity());
        listView.setAdapter(adapter);
        adapter.setOnDetailBenClickListener(this);

        // getFootView also sets footViewBox, so it must run before the next line hides it; the
        // footer stays hidden until loading more is turned off.
        listView.addFooterView(getFootView(0));
        footViewBox.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is an extra row at position getCount(), so this check stops a footer
                // tap from reading past the data.
                if (position < adapter.getCount()) {
                    ConsultInfo consultInfo = (ConsultInfo) adapter.getItem(position);
                    adapter.getData().get(position).counselUnReadNum = 0;
                    adapter.notifyDataSetChanged();
                    onDetailClick(1, consultInfo);
                }
            }
        });
        // onCreateView can run again on the same fragment instance, so the check avoids
        // registering twice; onDestroy removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        XJKLog.d("queryCounselList = ", "启动时间" + System.currentTimeMillis());
        // Starts the first refresh half a second after setup through the shared handler;
        // autoRefresh ends up in onRefresh.
        BaseActivity.mSuperHandler.postDelayed(() -> springView.autoRefresh(), 500);
    }

    /**
     * With true it drops all items, stops both spinners and shows the empty view; with false it
     * only hides the empty view.
     */
    void showEmpty(boolean empty) {
        if (empty) {
            consultInfos.clear();
            //关闭下拉刷新和加载
            springView.finishRefresh();
            springView.finishLoadMore();
            adapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.VISIBLE);
            // getResources needs the fragment attached to an activity, so a detached fragment
            // shows an empty tip instead.
            if (isAdded()) {
                mNodataTips.setText(getResources().getString(R.string.noconsult_tips));
            } else {
                mNodataTips.setText("");
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private String queryTime;

    @Override
    public void onLoadConsultSuccess(Page<ConsultInfo> feildInfoPage, int valueData, List<ConsultInfo> infoList) {
        showEmpty(false);
        // Kept for onLoadMore, which sends it back with later page requests.
        queryTime = feildInfoPage.pageInfo.queryTime;
        // Page 1 replaces the list and later pages append to it.
        if (feildInfoPage.pageInfo.page == 1) {
            consultInfos.clear();
        }
        if (feildInfoPage.dataList != null && feildInfoPage.dataList.size() > 0) {
            consultInfos.addAll(feildInfoPage.dataList);

            // A page counts as full only at exactly 9999 items, the same page size onRefresh and
            // onLoadMore ask for. For example, 9999 items leave loading more on, while 40 items
            // turn it off.
            if (feildInfoPage.dataList.size() != 9999) {
                isConsultingCanLoadMore = false;
            } else {
                isConsultingCanLoadMore = true;
            }
        } else {
            isConsultingCanLoadMore = false;
        }
        System.out.println("--------------当前数据类型为 咨询中");
        // This only turns loading more off and shows the footer; onRefresh is the only place that
        // turns it back on.
        isAdapterCanLoadMore(isConsultingCanLoadMore, 1);
        adapter.setData(consultInfos);
        adapter.notifyDataSetChanged();
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void onLoadNoPayConsultSuccess(int valueData, ArrayList<OrderInfo> orderInfoList) {

    }

    @Override
    public void onLoadFailed(String msg) {
        if (getActivity() != null) {
            ToastUtils.show(getActivity(), msg);
            XJKLog.d(TAG, msg);
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        if (getActivity() == null)
            return;
        ((BaseActivity) getActivity()).showErrorDialog(errorCode);
    }

    @Override
    public void onDelSuccess(int type, List<ConsultInfo> consultInfos, List<OrderInfo> contactInfoList) {

        if (getActivity() != null) {
            ToastUtils.show(getActivity(), getString(R.string.delete_success));
        }
        // The parameter hides the field of the same name, so "this." is needed here; each deleted
        // item is removed from the shown list by equals.
        for (int i = 0; i < consultInfos.size(); i++) {
            this.consultInfos.remove(consultInfos.get(i));
        }
        adapter.notifyDataSetChanged();
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void ondelFailed(String errorMsg) {
        if (getActivity() != null) {
            ToastUtils.show(getActivity(), errorMsg);
            XJKLog.d(TAG, errorMsg);
        }
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void onRecordEmpty(boolean empty, int type) {
        // 清空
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

    private boolean isConsultingCanLoadMore = true;

    /**
     * Shows the "no more data" footer whenever loading more stops, whatever the type argument.
     */
    private void isAdapterCanLoadMore(boolean isLoadMore, int type) {
        if (!isLoadMore) {
            springView.setEnableLoadMore(false);
            footViewBox.setVisibility(View.VISIBLE);
        }

    }
    View footViewBox;
    View consultingFootView;
    /**
     * Inflates the footer once and reuses it, so footViewBox always refers to the row added to the
     * list.
     */
    private View getFootView(int type) {
        if (consultingFootView == null) {
            consultingFootView = View.inflate(getActivity(), R.layout.layout_no_data_more, null);
            footViewBox = consultingFootView.findViewById(R.id.ll_super_box);
        }
        return consultingFootView;
    }

    @Override
    public void onDetailClick(int type, ConsultInfo data) {
        // Clears this consultation from the IM manager before its chat screen opens.
        RYIMManager.getManager().removeConsultId(data.counselId);

        Intent intent = new Intent(getActivity(), ConsultChatActivity.class);
        // The item goes to the chat screen as JSON under "key_data"; request code 999 is matched
        // in onActivityResult.
        intent.putExtra("key_data", JsonUtils.toJson(data));
        startActivityForResult(intent, 999);
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        springView.setEnableLoadMore(true);
        // Resets what isAdapterCanLoadMore turned off so a new first page can be paged again.
        footViewBox.setVisibility(View.GONE);
        XJKLog.d("queryCounselList = ", "当前时间" + System.currentTimeMillis());
        // Requests page 1 with page size 9999 and an empty query time; onLoadConsultSuccess clears
        // the list when that page arrives.
        presenter.getConsultList(1, 0, 9999, "", consultInfos);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void newMessage(Message message) {
        switch (message.getObjectName()) {
            case "app:msg": {
                DefualtMessage mDefualtMessage = (DefualtMessage) message.getContent();
                // A message for a consultation not in the list means the list is out of date, so
                // it is reloaded instead of patched.
                boolean isConsultExit = checkConsualtExit(mDefualtMessage.getCid());

                if (!isConsultExit) {
                    XJKLog.i(TAG, "在咨询列表收到一条消息：刷新列表2");
                    springView.autoRefresh();
                } else {
                    // A message for the consultation last returned from clears that mark in the
                    // adapter.
                    if (!TextUtils.isEmpty(adapter.getLastBackConsultId()) && (mDefualtMessage.getCid().equals(adapter.getLastBackConsultId()))) {
                        adapter.setLastBackConsult("");
                    }

                    ConsultInfo item = getOneInfo(mDefualtMessage.getCid());
                    if (item != null) {
                        // Patches the item in place: it marks a reply and adds one to its unread
                        // count without reloading.
                        item.replyStatus = 1;
                        item.counselUnReadNum++;
                        XJKLog.i(TAG, "在咨询列表收到一条消息：更新UI");
                        // The list is redrawn only while the activity's current type is 1;
                        // otherwise the changed item shows on the next notify, for example in
                        // onResume.
                        if (managerActivity.getNowType() == 1) {
                            adapter.notifyDataSetChanged();
                            XJKLog.i(TAG, "在咨询列表收到一条消息：更新");
                        }
                    } else {
                        XJKLog.i(TAG, "在咨询列表收到一条消息：刷新列表1");
                        springView.autoRefresh();
                    }
                }

            }
            break;
            case "app:update_atta":
                break;
            case "app:exception_end": {
                XJKLog.i(TAG, "在咨询列表收到一条消息：刷新列表4");
                springView.autoRefresh();
                // Both end messages reload this list and ask the activity to update type 3 as
                // well.
                managerActivity.updateData(3);
            }
            break;
            case "app:user_close":
                break;
            case "app:default_end": {
                XJKLog.i(TAG, "在咨询列表收到一条消息：刷新列表3");
                springView.autoRefresh();
                managerActivity.updateData(3);
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the chat screen (request 999) with result 200 or 201 counts as a
        // change; any other result leaves the list alone.
        boolean isChange = requestCode == 999 ? (resultCode == 200 || resultCode == 201) : false;
        if (isChange) {
            springView.autoRefresh();
            managerActivity.updateData(3);
        }
    }

    @Override
    public void deleteClick() {
    }

    @Override
    public boolean isEditing() {
        // Edit mode lives in the adapter; these methods let the activity read and switch it.
        return adapter.isEditing();
    }

    @Override
    public void setEditing(boolean isEditing) {
        adapter.setEditing(isEditing);
    }

    @Override
    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public SmartRefreshLayout getSpringView() {
        return springView;
    }

    /**
     * Linear scan by counselId; every item's counselId must be non-null, or equals throws.
     */
    private boolean checkConsualtExit(String id) {
        for (ConsultInfo item : consultInfos
                ) {
            if (item.counselId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as checkConsualtExit but returns the item itself so newMessage can change it in
     * place; returns null when none matches.
     */
    private ConsultInfo getOneInfo(String id) {
        for (int i = 0; i < consultInfos.size(); i++) {
            ConsultInfo item = consultInfos.get(i);
            if (item.counselId.equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData, so refresh events stop once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(RefreshConsultDataEvent refreshDataEvent) {
        // Marks the consultation named by the event in the adapter, then reloads the list.
        adapter.setLastBackConsult(refreshDataEvent.consultId);
        springView.autoRefresh();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        if (isConsultingCanLoadMore) {
            // The next page number comes from how many items are loaded. For example, 9999 items
            // give 9999/9999 + 1 = page 2, and the queryTime from the last load is sent with it.
            presenter.getConsultList((consultInfos.size() / 9999) + 1, 0,
                    9999, queryTime, consultInfos);
        } else {
            //完全加载完成
            //关闭下拉刷新和加载
            springView.finishRefresh();
            springView.finishLoadMore();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        // Both pull-down refresh and autoRefresh come through here, so they share the reset logic
        // in onRefresh().
        onRefresh();
    }
}
