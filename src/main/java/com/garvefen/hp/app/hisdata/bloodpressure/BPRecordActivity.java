/*
 * Shows a paged list of blood-pressure readings, newest first, either for the signed-in account or
 * for a related user whose id is read from shared storage. onCreate reads an optional date range
 * from the launching intent and asks the presenter for page 1 with 10 rows. The presenter fills
 * the shared mList that the inner Adapter reads, then reports back through onFinished, onEmpty and
 * onError. Pull-to-refresh reloads from the first page, load-more asks for the next page, and the
 * title's right button switches an edit mode whose selected rows go to the presenter for deletion.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.BaseEditAdapterStyle1;
import com.garvefen.hp.widget.RelatedUserHintPopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BPRecordActivity extends BaseActivity
        implements BPRecordView,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        OnRefreshListener,
        OnLoadMoreListener {
    /**
     * Page number the presenter treats as a fresh load: only a request for page 1 clears mList
     * before adding rows.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Request codes checked in onActivityResult: an add result reloads from the server, while an
     * edit result patches the one reading locally.
     */
    public static final int CODE_ADD = 1;
    public static final int CODE_EDIT = 2;
    /**
     * The same instance is handed to the presenter, which mutates it, while the adapter only reads
     * it, so every presenter change must be followed by notifyDataSetChanged.
     */
    private final List<BPInfo> mList = new ArrayList<>();
    private BPRecordPresenter mPresenter;
    private Adapter mAdapter;
    private View mTitle;
    private TextView mTvAccountsTip;
    private LinearLayout llDeleteBox;
    ListView mlistView;
    /**
     * Optional range from the intent; if either bound is empty or null, the presenter falls back
     * to the undated query.
     */
    private String startDate;
    private String endDate;
    private ConstraintLayout clAdd;
    /**
     * Related user id from SharedUtils "related_user"; when it is non-null, initRelatedUser may
     * show that user's name and hides the add link.
     */
    private String mCheckUserId;
    private Context mContext;
    private DateUtils mDateUtils = new DateUtils();
    private SmartRefreshLayout mRefreshLayout;
    View footView;
    private RelatedUserHintPopupWindow mHintWindow;
    /**
     * startPage is the page last asked for; isLoadMore keeps the argument of the latest
     * onFinished; totalPages follows startPage during load-more and sizes the refresh request.
     */
    int startPage = FIRST_PAGE;
    boolean isLoadMore = false;
    int totalPages = 1;

    /**
     * Error view added by showError; removeView takes it out again, so two are never stacked in
     * containerLayout.
     */
    private View noDataView;
    private LinearLayout containerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        startDate = getIntent().getStringExtra("startDate");
        endDate = getIntent().getStringExtra("endDate");
        setContentView(R.layout.activity_bprecord);


        // Read before initView and initRelatedUser, because both the title text and the request
        // use it.
        mCheckUserId = SharedUtils.getString("related_user");
        initView();
        // Must run after initView, since it writes to mTvAccountsTip, which initView looks up.
        initRelatedUser(mCheckUserId);
        // The presenter needs to exist before the first request; the dialog shown next is hidden
        // by onFinished, onEmpty or onError.
        mPresenter = applyPresenter(new BPRecordPresenter(this, mList));
        showLoadingDialog();
        mPresenter.getBloodPressure(startDate, endDate, mCheckUserId, startPage, 10);
    }


    private void initView() {
        clAdd = (ConstraintLayout) findViewById(R.id.containbottom);
        mTitle = title().setTitle(getString(R.string.title_bprecord));
        // The right title button does two jobs: outside edit mode it enters edit mode, swapping
        // the add bar for the delete box; inside edit mode it toggles select-all, and its label
        // always names the next action.
        title().setRightText(getString(R.string.delete)).setRightClick(new Runnable() {
            @Override
            public void run() {
                if (mAdapter.isEdit()) {
                    boolean b = mAdapter.isAllItemBeSelect();
                    if (b) {
                        mAdapter.clearAllSelect();
                        title().setRightText(getString(R.string.choose_all));
                    } else {
                        mAdapter.selectAllItem();
                        title().setRightText(getString(R.string.cancel_choose_all));
                    }

                } else {
                    clAdd.setVisibility(View.GONE);
                    llDeleteBox.setVisibility(View.VISIBLE);
                    mAdapter.inEdit();
                    title().setRightText(getString(R.string.choose_all));
                }

            }
        });
        llDeleteBox = (LinearLayout) findViewById(R.id.ll_manager_box);
        mlistView = (ListView) findViewById(R.id.list_view);
        mlistView.setOnItemClickListener(this);
        mAdapter = new Adapter(this, mlistView);
        mlistView.setAdapter(mAdapter);
        // A hidden, non-selectable header sits above the rows; onEmpty(false) makes it visible,
        // and every adapter position in the ListView is shifted by one because of it.
        View view = View.inflate(this, R.layout.head_blood_pressure, null);
        view.setVisibility(View.GONE);
        mlistView.addHeaderView(view, null, false);
        findViewById(R.id.tv_add_desc).setOnClickListener(this);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        containerLayout = (LinearLayout) findViewById(R.id.bpcontainercontext);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);
        // "No more data" footer; callers remove it before each reload so that onFinished adds only
        // one copy.
        footView = getLayoutInflater().inflate(R.layout.layout_no_data_more, mlistView, false);
        mTvAccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);
    }

    /**
     * The tip and the name in the title appear only when the id has cached user info, but the add
     * link is hidden whenever an id is set.
     */
    private void initRelatedUser(String userId) {
        if (userId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(userId);
            if (userInfo != null) {
                title().setTitle(getString(R.string.current_account, userInfo.name));
                mTvAccountsTip.setVisibility(View.VISIBLE);
                mTvAccountsTip.setText(String.format(getString(R.string.accounts_tip), userInfo.name));
            }
            findViewById(R.id.tv_add_desc).setVisibility(View.GONE);
        } else {
            mTvAccountsTip.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the add screen and closes this one, so the list is loaded again by onCreate
            // when the screen is reopened.
            case R.id.tv_add_desc:
                Intent intent = new Intent(this, AddBPRecordActivity.class);
                startActivity(intent);
                finish();
                break;
            // Retry button on the error view built with this listener; it repeats the request for
            // the current startPage.
            case R.id.tv_title_no_data_click_refresh:
                showLoadingDialog();
                mPresenter.getBloodPressure(startDate, endDate, mCheckUserId, startPage, 10);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header-wrapping adapter reports id -1 for header and footer rows, so taps on them
        // are ignored.
        if (-1 == id) return;
        if (mAdapter.isEdit()) {
            // In edit mode the tap only toggles selection, and the base adapter receives the raw
            // ListView position, header included.
            mAdapter.itemClicked(position);
        } else {
            BPInfo info = (BPInfo) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, AddBPActivity.class);
            // The reading travels as JSON under key_data, and the edit screen returns the changed
            // reading under the same key.
            intent.putExtra("key_data", JsonUtils.toJson(info));
            intent.putExtra("mCheckUserId", mCheckUserId);
            startActivityForResult(intent, CODE_EDIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_EDIT) {
                // The presenter matches the returned reading by bloodId and updates it in place
                // without a server round trip.
                BPInfo info = JsonUtils.fromJson(data.getStringExtra("key_data"), BPInfo.class);
                mPresenter.updateLocal(info);
            } else if (requestCode == CODE_ADD) {        //tag 专门用来处理添加记录之后的刷新的额，
                showLoadingDialog();
                // The footer is removed first because onFinished may add it again after the
                // reload.
                mlistView.removeFooterView(footView);
                mPresenter.getBloodPressure(startDate, endDate, mCheckUserId, startPage, 10);
            }
        }
    }


    @Override
    public void onRefresh() {
        //获取最新的
        showLoadingDialog();
        // The refresh asks for page 1 with a size of totalPages × 10, so every row loaded so far
        // comes back in one call. startPage then jumps to totalPages so load-more continues after
        // them. Example: after pages 1–3, the request is page 1 with 30 rows, startPage becomes 3,
        // and the next load-more asks for page 4.
        startPage = FIRST_PAGE;
        mlistView.removeFooterView(footView);
        mPresenter.getBloodPressure(startDate, endDate, mCheckUserId, startPage, totalPages * 10);
        startPage = totalPages;
        mlistView.removeFooterView(mlistView);
        // Redraws the rows already in mList at once; the refreshed rows arrive later through the
        // presenter callbacks.
        onDataChanged();
    }

    @Override
    public void onEmpty(boolean isEmpty) {
        if (isEmpty) {
            hideLoadingDialog();
            // Gives containerLayout and the refresh layout to toEmpty with the no-record message
            // and image.
            toEmpty(getString(R.string.no_bprecord), R.drawable.norecord_note_img, containerLayout, mRefreshLayout, true);
        } else {
            // getChildAt(0) is the first visible row view, which is the hidden header while the
            // list is scrolled to the top.
            mlistView.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoad() {
        onDataChanged();
    }

    public void doManager(View v) {

        switch (v.getId()) {
            case R.id.btn_delete:
                // With nothing selected, a toast is shown and edit mode stays on.
                if (0 == mAdapter.getSelectedItem().size()) {
                    toast(getString(R.string.please_choose_del_item));
                    return;
                }
                // These positions already have the header offset taken away, so they index mList
                // directly through getItem.
                List<Integer> selectedPosition = mAdapter.getSelectedItemLoseHeadViewCount();
                ArrayList<BPInfo> deleteList = new ArrayList<>();
                for (Integer index : selectedPosition) {
                    deleteList.add((BPInfo) mAdapter.getItem(index));
                }

                // Deletion is asynchronous: edit mode ends straight away, but the rows leave mList
                // only after the server reports success.
                mPresenter.delete(deleteList);

                clAdd.setVisibility(View.VISIBLE);
                llDeleteBox.setVisibility(View.GONE);
                title().setRightText(getString(R.string.delete));
                mAdapter.outEdit();
                break;
            // Leaves edit mode and puts the add bar and the Delete label back without deleting
            // anything.
            case R.id.btn_cancel:
                clAdd.setVisibility(View.VISIBLE);
                llDeleteBox.setVisibility(View.GONE);
                title().setRightText(getString(R.string.delete));
                mAdapter.outEdit();
                break;
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        XJKLog.e("tags", "onLoadmore");
        // A new page is requested only while the flag stored by the last onFinished is true;
        // otherwise the spinner is simply stopped.
        if (isLoadMore) {
            showLoadingDialog();
            startPage++;
            // totalPages follows the highest page asked for, which onRefresh later uses as the row
            // multiplier.
            totalPages = startPage;
            mPresenter.getBloodPressure(startDate, endDate, mCheckUserId, startPage, 10);
        } else {
            finishRefreshAndLoadMore(mRefreshLayout);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }

    @Override
    public void onFinished(boolean isLoadMore) {
        hideLoadingDialog();
        // Runs after every successful page load and hands containerLayout and the refresh layout
        // to showContentView, so a list that was swapped out for an empty or error view can
        // return.
        showContentView(getString(R.string.have_not_record), R.drawable.norecord_note_img, false, containerLayout, mRefreshLayout);

        // Stops both spinners before the flag is overwritten below.
        finishRefreshAndLoadMore(mRefreshLayout);
        this.isLoadMore = isLoadMore;
        onDataChanged();
        // The footer is added only when the flag is false, which the presenter passes while the
        // requested page is below the server's page count.
        if (!isLoadMore) {
            mlistView.addFooterView(footView);
        }
    }


    /**
     * Reads mList directly; the base class keeps the edit-mode selection and calls getViewEx for
     * each row.
     */
    class Adapter extends BaseEditAdapterStyle1 {

        public Adapter(Context context, ListView listView) {
            super(context, listView);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever rows are removed or re-sorted.
            return position;
        }

        @Override
        public View getViewEx(int position, View convertView, ViewGroup parent) {

            BPInfo info = (BPInfo) getItem(position);
            Holder holder;
            // A new row view gets a Holder, which attaches itself as the tag; recycled views take
            // their Holder back from the tag.
            if (null == convertView) {
                convertView = View.inflate(parent.getContext(), R.layout.item_blood_pressure, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Date date = DateUtils.parse_yyyyMMddHHmmss(info.measureTime);
            // The first reading of each calendar day shows the date on a grey background, and
            // later readings of the same day are white with a blank date. This relies on mList
            // being sorted by time.
            if (showDate(position)) {
                holder.mTvDate.setText(DateUtils.format_yyyyMMdd(date));
                convertView.setBackgroundColor(Color.argb(255, 243, 245, 248));
            } else {
                holder.mTvDate.setText("");
                convertView.setBackgroundColor(Color.WHITE);
            }
            holder.mTvTime.setText(DateUtils.format_HHmm(date));
            holder.mTvLow.setText(String.valueOf(info.lowPressure));
            holder.mTvHigh.setText(String.valueOf(info.highPressure));
            return convertView;
        }

        @Override
        public void itemCheckedChange(int position, boolean checked) {
            if (isAllItemBeSelect()) {
                // Keeps the title label in step with the selection after each check change.
                title().setRightText(getString(R.string.cancel_choose_all));
            } else {
                title().setRightText(getString(R.string.choose_all));
            }
        }

        /**
         * 显示日期标签
         */
        private boolean showDate(int position) {
            if (position == 0) {
                return true;
            }
            // Compares only with the previous row, which is enough because the presenter keeps the
            // list sorted by measureTime.
            Calendar cal = Calendar.getInstance();
            String oldDate = mList.get(position - 1).measureTime;
            String newDate = mList.get(position).measureTime;
            cal.setTime(DateUtils.parse_yyyyMMddHHmmss(oldDate));
            int oldDays = getDay(cal);
            cal.setTime(DateUtils.parse_yyyyMMddHHmmss(newDate));
            int newDays = getDay(cal);
            return oldDays != newDays;
        }

        private int getDay(Calendar param) {
            // Packs year, month and day into one int. Calendar.MONTH is 0–11 and DAY_OF_MONTH is
            // 1–31, so month × 100 + day stays below 10000 and distinct days give distinct keys.
            return param.get(Calendar.YEAR) * 10000 + param.get(Calendar.MONTH) * 100 + param.get(Calendar.DAY_OF_MONTH);
        }

        class Holder {
            TextView mTvDate;
            TextView mTvTime;
            TextView mTvLow;
            TextView mTvHigh;
            LinearLayout mLlBackground;

            Holder(View view) {
                mTvDate = (TextView) view.findViewById(R.id.tv_date);
                mTvTime = (TextView) view.findViewById(R.id.tv_time);
                mTvLow = (TextView) view.findViewById(R.id.tv_low_pressure);
                mTvHigh = (TextView) view.findViewById(R.id.tv_high_pressure);
                mLlBackground = (LinearLayout) view.findViewById(R.id.ll_bp_item);
                // Stored as the view tag so getViewEx can reuse the Holder for recycled views.
                view.setTag(this);
            }
        }
    }

    private void showError() {
        // Clears any earlier error view and the refresh layout from containerLayout first, so only
        // the network error view remains, with its retry click routed to onClick.
        removeView();
        noDataView = getNoDataView(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork, true, this);
        containerLayout.addView(noDataView);
    }

    private void removeView() {
        if (noDataView != null) {
            containerLayout.removeView(noDataView);
        }
        containerLayout.removeView(mRefreshLayout);
    }


    @Override
    public void onError() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        // When rows are already shown, a failed request keeps them on screen and only stops the
        // spinners; the error page replaces the list only when mList is empty.
        if (mList.size() == 0) {
            toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork, containerLayout, mRefreshLayout);
        }
    }

    @Override
    public void onLoadError() {
    }
}
