/*
 * Shows the user's unpaid consultation orders in a pull-to-refresh list and lets them open, pay
 * for or delete them. A refresh, started by the user's pull or automatically 500 ms after the view
 * is built, asks FunctionPresenter for page 1 with a page size of 9999. The presenter answers
 * through the UiInterface callbacks, which fill the shared consultInfos list, switch load-more and
 * the "no more data" footer, and stop the refresh animations. The hosting ConsultManagerActivity
 * drives edit mode through onActivityRightClick and deleteClick. A row tap outside edit mode opens
 * ConsultQuestionsActivity, and the adapter's pay callback opens ConfirmPayActivity.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import android.content.Context;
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

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.consult.ConsultQuestionsActivity;
import com.garvefen.hp.app.newecgconsultactivitys.ConsultManagerActivity;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.adapters.ConsultNoPayAdapter;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//未支付
public class ItemNoPayFragment extends Fragment implements UiInterface, OnRefreshListener, OnLoadMoreListener,
        ConsultNoPayAdapter.OnDetailClickListener, IBaseFunction {

    public static final String ARG_KEY_DATA = "ARG_DATA";
    public static final String TAG = "ItemConsultingFragment";
    ListView listView;
    String queryTime;
    RelativeLayout mEmptyView;
    RelativeLayout mEptAdd;
    TextView mNodataTips;
    View emptyView;
    View footViewBox;
    View consultingFootView;
    /**
     * Backing list shared with the adapter; callbacks change it in place and then notify the
     * adapter.
     */
    private final List<OrderInfo> consultInfos = new ArrayList<>();
    private ConsultNoPayAdapter adapter;
    SmartRefreshLayout springView;
    /**
     * Becomes false once a page comes back with fewer than 9999 rows or empty, so onLoadMore stops
     * asking for more.
     */
    private boolean isCanLoadMore = true;
    private ConfirmDialog mDelNoticeDialog;
    private FunctionPresenter presenter;
    private ConsultManagerActivity managerActivity;
    /**
     * Mirrors the adapter's select-all state so the next right-title click can flip it and swap
     * the title text to match.
     */
    private boolean isChooseAll = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getArguments().get(ARG_KEY_DATA);
        View recyclerView = inflater.inflate(R.layout.consult_manager_pager_item, container, false);
        listView = (ListView) recyclerView.findViewById(R.id.mrecycle);
        springView = (SmartRefreshLayout) recyclerView.findViewById(R.id.layout_swipe);
        mEmptyView = (RelativeLayout) recyclerView.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mNodataTips = (TextView) recyclerView.findViewById(R.id.nodata_tips);
        mEptAdd = (RelativeLayout) recyclerView.findViewById(R.id.rl_ept_add);
        // initData must run after the views are found, because it wires listeners onto springView
        // and listView.
        initData();
        // The cast requires the fragment to be hosted by ConsultManagerActivity; its title bar and
        // loading dialogs are used later.
        initActivity();
        showEmpty(false);
        return recyclerView;
    }

    private void initActivity() {
        managerActivity = (ConsultManagerActivity) getActivity();
    }

    /**
     * Outside edit mode, asks the activity to enter delete mode. Inside it, flips between
     * selecting all rows and none, and sets the title's right text to the action the next click
     * will do.
     */
    @Override
    public void onActivityRightClick() {
        if (!adapter.isEdit()) {
            managerActivity.toDeleteMode(true);
        } else {
            if (isChooseAll) {
                adapter.checkAll(false);
                isChooseAll = false;
                managerActivity.getMmTitle().setRightText(getString(R.string.choose_all));
            } else {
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
        // Type 2 marks the adapter as the unpaid list; deleteClick later passes adapter.getType()
        // to the presenter.
        adapter = new ConsultNoPayAdapter(R.layout.item_consult_new, consultInfos, getContext());
        adapter.setType(2);
        listView.setAdapter(adapter);
        emptyView = View.inflate(getContext(), R.layout.empty_show_hint_view, null);
        adapter.setOnDetailBenClickListener(this);

        // getFootView also caches footViewBox, which the next line hides until the end of the data
        // is reached.
        listView.addFooterView(getFootView(0));
        footViewBox.setVisibility(View.GONE);
        // The delayed autoRefresh fires onRefresh(RefreshLayout), which loads page 1.
        BaseActivity.mSuperHandler.postDelayed(() -> springView.autoRefresh(), 500);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isEdit()) {
                    adapter.itemClicked(view, position);
                } else {
                    // The footer row's position equals getCount(), so this guard keeps a footer
                    // tap from reaching getItem.
                    if (position < adapter.getCount()) {
                        OrderInfo orderInfo = (OrderInfo) adapter.getItem(position);
                        onDetailClick(2, orderInfo);
                    }
                }
            }
        });

        // The listener receives the number of checked rows. When it equals the list size (for
        // example 3 of 3), the list counts as all selected and the title offers to cancel. Any
        // smaller count resets it to "choose all".
        adapter.setOnCheckedChangeListener((checked) -> {
            if (checked == consultInfos.size()) {
                adapter.setCheckAllStatus(true);
                isChooseAll = true;
                managerActivity.getMmTitle().setRightText(getString(R.string.cancel_choose_all));
            } else {
                adapter.setCheckAllStatus(false);
                isChooseAll = false;
                managerActivity.getMmTitle().setRightText(getString(R.string.choose_all));
            }
        });
    }

    /**
     * Passing true clears the list, ends both animations and shows the empty view with its add
     * button hidden. Passing false only hides the empty view.
     */
    void showEmpty(boolean show) {
        if (show) {
            consultInfos.clear();
            springView.finishRefresh();
            springView.finishLoadMore();
            adapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.VISIBLE);
            mEptAdd.setVisibility(View.GONE);
        } else
            mEmptyView.setVisibility(View.GONE);
    }


    @Override
    public void newMessage(Message message) {

    }

    @Override
    public void onLoadConsultSuccess(Page<ConsultInfo> page, int currentPager, List<ConsultInfo> consultInfos) {
    }

    /**
     * Returns early once the fragment is detached, so the toast never gets a null context.
     */
    @Override
    public void onLoadFailed(String errorMsg) {
        if (getActivity() == null)
            return;
        ToastUtils.show(getActivity(), errorMsg);
        XJKLog.d(TAG, errorMsg);
    }

    @Override
    public void onLoadFailed(int code, String message) {
        if (getActivity() == null)
            return;
        ((BaseActivity) getActivity()).showErrorDialog(code);
    }


    /**
     * Page 1 replaces the list and later pages append to it. A page of exactly 9999 rows is taken
     * to mean more may follow. A shorter page, an empty list or null turns load-more off and shows
     * the footer.
     */
    @Override
    public void onLoadNoPayConsultSuccess(int page, ArrayList<OrderInfo> consultInfos) {
        if (consultInfos != null && consultInfos.size() > 0) {
            showEmpty(false);
            if (page == 1) {
                this.consultInfos.clear();
            }
            this.consultInfos.addAll(consultInfos);
            if (consultInfos.size() == 9999) {
                isAdapterCanLoadMore(true);
                isCanLoadMore = true;
            } else {
                isAdapterCanLoadMore(false);
                isCanLoadMore = false;
            }

        } else {
            isAdapterCanLoadMore(false);
            isCanLoadMore = false;
        }
        adapter.notifyDataSetChanged();
        // The adapter is handed the fragment's own list, so both keep referring to the same data.
        adapter.setData(this.consultInfos);
        springView.finishRefresh();
        springView.finishLoadMore();
    }

    @Override
    public void onDelSuccess(int orderType, List<ConsultInfo> selectedConsult, List<OrderInfo> selectedExam) {
        managerActivity.dismissLoading();
        if (getActivity() != null) {
            ToastUtils.show(getActivity(), getString(R.string.delete_success));
        }

        // Drops each deleted order from the backing list locally instead of reloading from the
        // server.
        for (int i = 0; i < selectedExam.size(); i++) {
            consultInfos.remove(selectedExam.get(i));
        }
        // Clears the checked set so stale selections do not carry into the next delete.
        adapter.clearCheckItems();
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


    /**
     * Load-more is turned off before showEmpty clears the list, so an empty result cannot trigger
     * further page requests.
     */
    @Override
    public void onRecordEmpty(boolean isNoPayConsult, int page) {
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

    /**
     * Only ever disables load-more and shows the footer. Re-enabling happens at the start of
     * onRefresh.
     */
    private void isAdapterCanLoadMore(boolean canLoadMore) {
        if (!canLoadMore) {
            springView.setEnableLoadMore(false);
            footViewBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The footer view is inflated once and cached, so later calls return the same view and
     * footViewBox.
     */
    private View getFootView(int dataSize) {
        if (consultingFootView == null) {
            consultingFootView = View.inflate(getActivity(), R.layout.layout_no_data_more, null);
            footViewBox = consultingFootView.findViewById(R.id.ll_super_box);
        }
        return consultingFootView;
    }

    /**
     * Resets the end-of-data state, then reloads from page 1 with an empty query time and a page
     * size of 9999.
     */
    @Override
    public void onRefresh() {
        springView.setEnableLoadMore(true);
        footViewBox.setVisibility(View.GONE);
        presenter.getNoPayConsultList("", 1, 9999);
    }

    @Override
    public void onDetailClick(int position, OrderInfo orderInfo) {
        Intent intentCon = new Intent(getContext(), ConsultQuestionsActivity.class);
        intentCon.putExtra("ext_order_id", orderInfo.outTradeNo);
        intentCon.putExtra("ext_is_modify", true);
        startActivity(intentCon);
    }

    /**
     * Builds a GeneratorOrderInfo from the order's trade number and amount, sends it to
     * ConfirmPayActivity as Gson JSON, and stores the order's question in a static field of
     * WXPayEntryActivity.
     */
    @Override
    public void onPayClick(int position, OrderInfo orderInfo) {
        Intent intentPay = new Intent(getContext(), ConfirmPayActivity.class);
        GeneratorOrderInfo generatorOrderInfo = new GeneratorOrderInfo();
        WXPayEntryActivity.question = orderInfo.question;
        generatorOrderInfo.outTradeNo = orderInfo.outTradeNo;
        generatorOrderInfo.totalAmount = orderInfo.amount;
        intentPay.putExtra("ext_order_info", new Gson().toJson(generatorOrderInfo));
        intentPay.putExtra("ext_operation_type", String.valueOf(1));
        intentPay.putExtra("ext_is_from_no_pay_item", true);
        startActivity(intentPay);
    }

    @Override
    public boolean isEditing() {
        return adapter.isEdit();
    }

    @Override
    public void setEditing(boolean toEdit) {
        adapter.setEdit(toEdit);
    }

    @Override
    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public SmartRefreshLayout getSpringView() {
        return springView;
    }

    /**
     * With nothing checked, only a toast is shown. Otherwise a confirmation dialog is shown before
     * anything is deleted.
     */
    @Override
    public void deleteClick() {
        List<OrderInfo> delConsultsList = adapter.getCheckItems();
        if (delConsultsList == null || delConsultsList.size() == 0) {
            managerActivity.toast(getString(R.string.hava_not_choose_any_data));
            return;
        }
        showDelNotice(delConsultsList);
        XJKLog.i(TAG, Arrays.toString(delConsultsList.toArray()));
    }

    private void showDelNotice(List<OrderInfo> delConsultsList) {
        Context context = getContext();
        if (context == null) return;
        // The dialog is created only when none exists. Its listener captures the list passed in
        // this call.
        if (mDelNoticeDialog == null) {
            mDelNoticeDialog = new ConfirmDialog(context);
            mDelNoticeDialog.setTitle(getString(R.string.are_u_sure_delete));
            mDelNoticeDialog.setTxt(getString(R.string.it_cannot_recovered_are_u_sure_delete));
            mDelNoticeDialog.setOnConfirmListener((dialog, confirmed) -> {
                if (confirmed) {
                    // The same adapter type and the checked orders are passed as the exam list.
                    // The consult list is null, and onDelSuccess later removes the exam list
                    // entries.
                    presenter.delOrderOrConsult(adapter.getType(), null, delConsultsList);
                    managerActivity.toDeleteMode(false);
                    managerActivity.showLoading(getString(R.string.delete_ing_please_wait), false);
                }
                mDelNoticeDialog.dismiss();
                // Nulling the dialog after every answer makes the next delete build a new one
                // whose listener captures the current selection.
                mDelNoticeDialog = null;
            });
        }
        mDelNoticeDialog.show();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        if (isCanLoadMore) {
            // The next page number is derived from the rows already loaded. For example, 9999 rows
            // gives 9999 / 9999 + 1 = 2, and 19998 rows gives page 3.
            presenter.getNoPayConsultList(queryTime, (consultInfos.size() / 9999) + 1, 9999);
        } else {
            // When no more pages exist, the load-more animation is still ended so the spinner does
            // not stay visible.
            springView.finishRefresh();
            springView.finishLoadMore();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }
}
