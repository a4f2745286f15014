/*
 * Lists the user's transaction records in an expandable list, with pull-to-refresh and paged
 * load-more. mList is handed to TransactionRecordPresenter at construction and is the only data
 * the Adapter reads; each Pair holds a group title and that group's records. The presenter reports
 * back through onFinished, onEmpty or onError, and onFinished redraws the list and records in
 * isLoadMore whether another page may be requested. Tapping a record serializes it to JSON and
 * opens TransactionConsultdetailActivity.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.AbstractSimpleExpandableListAdapter;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TransactionRecordActivity extends BaseActivity implements OnRefreshListener,
        OnLoadMoreListener, ExpandableListView.OnChildClickListener, TransactionRecordView, View
                .OnClickListener {

    private LinearLayout containercontent;
    private SmartRefreshLayout mRefreshLayout;
    private ExpandableListView mListView;
    private Adapter mAdapter;
    private View mNoMoreDataView;
    private String mCheckUserId;
    private TransactionRecordPresenter mPresenter;
    /**
     * Starts false, so load-more does nothing until onFinished reports that more pages exist.
     */
    private boolean isLoadMore = false;
    private TextView mTvAccountsTip;

    private DateUtils mDateUtils = new DateUtils();
    /**
     * Shared by reference with the presenter, so the adapter sees whatever the presenter puts in
     * it after notifyDataSetChanged.
     */
    private List<Pair<String, List<TransactionRecordInfo>>> mList = new
            ArrayList<Pair<String, List<TransactionRecordInfo>>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_record);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(getString(R.string.detail_query));
        containercontent = (LinearLayout) findViewById(R.id.Containcontext);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        mTvAccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);
        mListView = (ExpandableListView) findViewById(R.id.list_view);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);

        mListView.setOnChildClickListener(this);
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
        mNoMoreDataView = getLayoutInflater().inflate(R.layout.layout_no_data_more,
                mListView, false);

    }

    private void initData() {
        mCheckUserId = SharedUtils.getString("key_user_id");
        // The first request is for page 1 of the stored user's records.
        mPresenter = new TransactionRecordPresenter(mList, this);
        mPresenter.getTransactionRecord(mCheckUserId, 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_title_no_data_click_refresh:
                // The loading dialog is shown before a full refresh; the presenter callbacks are
                // what hide it.
                showLoadingDialog();
                onRefresh();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 and removing the no-more footer keeps onFinished from adding that
        // footer a second time.
        startPage = 1;
        mListView.removeFooterView(mNoMoreDataView);
        mPresenter.getTransactionRecord(mCheckUserId, startPage);
        mListView.removeFooterView(mListView);

        // Groups are expanded right away, on whatever mList holds before the new page arrives;
        // onFinished expands them again.
        expandAll();
    }

    /**
     * Page counter shared by refresh and load-more.
     */
    int startPage = 1;

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // For example, after page 1 reports more data, the next load-more asks for page 2. Without
        // more data, only the loading indicator is stopped.
        if (isLoadMore) {
            startPage++;
            mPresenter.getTransactionRecord(mCheckUserId, startPage);
        } else {
            finishRefreshAndLoadMore(mRefreshLayout);
        }
    }


    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // The record is taken from the adapter by group and child position and passed on as Gson
        // JSON.
        TransactionRecordInfo recordInfo = (TransactionRecordInfo) (parent
                .getExpandableListAdapter().getChild(groupPosition, childPosition));
        String text = new Gson().toJson(recordInfo);
        Intent intent = new Intent();
        intent.setClass(this, TransactionConsultdetailActivity.class);
        intent.putExtra(TransactionConsultdetailActivity.KEY_TRANSACTION_RECORD_DETAIL, text);
        startActivity(intent);
        // Returning false leaves the event unconsumed by this listener.
        return false;
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onError() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        // The network-error view replaces the content inside containercontent and the refresh
        // layout.
        toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork,
                containercontent, mRefreshLayout);
    }

    @Override
    public void onEmpty(boolean isEmptyRecent) {
        hideLoadingDialog();
        // Only when isEmptyRecent is true are the indicators stopped and the no-data view shown;
        // otherwise this call only hides the dialog.
        if (isEmptyRecent) {
            finishRefreshAndLoadMore(mRefreshLayout);
            toError(getString(R.string.no_data), R.drawable.record_file_img,
                    containercontent, mRefreshLayout);
        }
    }

    @Override
    public void onFinished(boolean isLoadMore) {
        // Switches back from any error or empty view to the list content.
        showContentView(getString(R.string.no_data), R.drawable.record_file_img, false, containercontent, mRefreshLayout);
        this.isLoadMore = isLoadMore;
        mAdapter.notifyDataSetChanged();
        finishRefreshAndLoadMore(mRefreshLayout);
        expandAll();
        // Without another page, the no-more footer is added; onRefresh removes it before the next
        // first-page request.
        if (!isLoadMore) {
            mListView.addFooterView(mNoMoreDataView);
        }
    }

    /**
     * Every group is expanded so its records show without tapping the headers.
     */
    public void expandAll() {
        int count = mAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            mListView.expandGroup(i);
        }
    }

    /**
     * Groups are the entries of mList, and each group's children are that Pair's record list.
     */
    class Adapter extends AbstractSimpleExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return mList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mList.get(groupPosition).second.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mList.get(groupPosition).second.get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Pair<String, List<TransactionRecordInfo>> pair = mList.get(groupPosition);
            View view = convertView;
            if (view == null) {
                view = View.inflate(parent.getContext(), R.layout.list_item_year, null);
            }
            ((TextView) view.findViewById(R.id.tv_title)).setText(pair.first);
            // The arrow image follows the group's current expanded state.
            if (isExpanded) {
                ((ImageView) view.findViewById(R.id.iv_temp)).setImageResource(R.drawable.dropdownarrow_ico);
            } else {
                ((ImageView) view.findViewById(R.id.iv_temp)).setImageResource(R.mipmap.ic_right_arrows);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final TransactionRecordInfo info = mList.get(groupPosition).second.get(childPosition);
            Holder holder;
            // Holder stores itself as the view's tag in its constructor, so a recycled row reuses
            // its looked-up views.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.list_item_transaction_record, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // createTime is a string of epoch milliseconds, shown as month and day.
            holder.mTvDate.setText(DateUtils.format_MMdd(Long.valueOf(info.getCreateTime())));
            holder.mTvName.setText(info.getOrderTypeName(info.getFlowType()));
            // Flow types 1, 3, 4 and 7 show the amount as given in orange; every other type gets a
            // "+" prefix in green.
            if (info.getFlowType() == 1 || info.getFlowType() == 3 ||
                    info.getFlowType() == 4 || info.getFlowType() == 7) {
                holder.mTvMoney.setText(info.getAmount());
                holder.mTvMoney.setTextColor(0xFFFC974B);
            } else {

                holder.mTvMoney.setText("+" + info.getAmount());
                holder.mTvMoney.setTextColor(0xFF87C526);
            }
            // The listener is replaced on every bind so a recycled row opens the record it
            // currently shows.
            holder.mRlRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = new Gson().toJson(info);
                    Intent intent = new Intent();
                    intent.setClass(TransactionRecordActivity.this, TransactionConsultdetailActivity.class);
                    intent.putExtra(TransactionConsultdetailActivity.KEY_TRANSACTION_RECORD_DETAIL, text);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder {
            private TextView mTvDate;
            private TextView mTvName;
            private TextView mTvMoney;
            private RelativeLayout mRlRecord;

            /**
             * Looks up the row's views once and sets itself as the tag that getChildView reads
             * back.
             */
            Holder(View v) {
                this.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                this.mTvName = (TextView) v.findViewById(R.id.tv_name);
                this.mTvMoney = (TextView) v.findViewById(R.id.tv_money);
                this.mRlRecord = (RelativeLayout) v.findViewById(R.id.rl_record);
                v.setTag(this);
            }
        }
    }
}
