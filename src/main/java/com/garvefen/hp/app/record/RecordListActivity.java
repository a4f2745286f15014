/*
 * Shows the user's records as an expandable list of groups, each group a label paired with its
 * records, stored in mList. RecordPresenter gets the same mList, fills it page by page and reports
 * back through the RecordView callbacks (onFinished, onEmpty, onError, onLoad, onDataChanged),
 * which redraw the adapter and settle the refresh layout. Every fetch passes the related-user id
 * read from shared preferences and the current page number. A title-bar button switches on an
 * editing mode in which child taps toggle entries in a map keyed by archiveId, and the delete
 * button hands the checked records to the presenter. Outside editing, tapping a record opens its
 * details for result, and a two-step guide is shown on first visit until it is dismissed.
 */
package com.garvefen.hp.app.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.common.AbstractSimpleExpandableListAdapter;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordDelNewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordListNewGuideComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements both the SmartRefreshLayout listeners and the RecordView callbacks, so fetches start
 * here and their results come back here.
 */
public class RecordListActivity extends BaseActivity implements RecordView, View.OnClickListener, ExpandableListView.OnChildClickListener, OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Paging starts at 1: onRefresh resets startPage to this value and onLoadMore increments from
     * it.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * onActivityResult treats any request code other than REQUEST_CODE_EDIT as an add, so this
     * value is only compared indirectly.
     */
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_EDIT = 2;
    LinearLayout containerContent;
    SmartRefreshLayout mRefreshLayout;
    TextView mTvAdd, mTvAccountsTip;
    ExpandableListView mListView;
    View footView;
    /**
     * Page most recently requested; after an add, onActivityResult refetches this page rather than
     * the first.
     */
    int startPage = FIRST_PAGE;
    private RecordPresenter mPresenter;
    private Adapter mAdapter;
    /**
     * Final because the presenter holds the same list reference; the adapter reads it directly, so
     * every change needs notifyDataSetChanged to show.
     */
    private final List<Pair<String, List<RecordInfo>>> mList = new ArrayList<>();
    /**
     * When null, initRelatedUser hides the accounts tip and leaves the add button visible.
     */
    private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        // The right button cycles the mode. When not editing, it enters editing and offers "choose
        // all". When editing with everything selected, it clears the selection. When editing
        // otherwise, it selects every loaded record.
        title().setRightText(getString(R.string.delete)).setRightClick(() -> {
            if (isEditing) {
                if (isAllSelected) {
                    title().setRightText(getString(R.string.choose_all));
                    isAllSelected = false;
                    selected.clear();
                } else {
                    title().setRightText(getString(R.string.cancel_choose_all));
                    isAllSelected = true;
                    selectedAll();
                }
            } else {
                // Reveals the manager box whose delete and cancel buttons reach doManager, and
                // hides the normal bottom bar while editing.
                findViewById(R.id.ll_manager_box).setVisibility(View.VISIBLE);
                findViewById(R.id.content_bottom).setVisibility(View.GONE);
                isEditing = true;
                title().setRightText(getString(R.string.choose_all));
            }
            // Redraws every row so checkbox visibility and checked state follow the new flags.
            mAdapter.notifyDataSetChanged();
        });
        // Order matters: initView finds mTvAccountsTip and the adapter, and initData reads
        // mCheckUserId before initRelatedUser and the first fetch use it.
        initView();
        initData();
        initRelatedUser(mCheckUserId);
        // Inflated against mListView so it gets list layout params, but not attached; onFinished
        // adds it only when no more pages exist.
        footView = getLayoutInflater().inflate(R.layout.layout_no_data_more, mListView, false);
        // The presenter receives mList itself and fills it in place.
        mPresenter = applyPresenter(new RecordPresenter(this, mList));
        showLoadingDialog();
        mPresenter.getRecord(mCheckUserId, startPage);

        // Posted so the guide runs after layout, when mTvAdd has a size and a position on screen.
        mTvAdd.post(new Runnable() {
            @Override
            public void run() {
                showNewGuide();
            }
        });
    }

    private boolean isEditing = false;
    private boolean isAllSelected = false;
    /**
     * Maps archiveId to checked state. Unchecking stores false rather than removing the key, so
     * readers must test the value, not just key presence.
     */
    private final Map<String, Boolean> selected = new HashMap<>();

    /**
     * Marks every archiveId currently in mList. Records from later pages get no entry, but
     * getChildView still checks them while isAllSelected is true.
     */
    private void selectedAll() {
        for (Pair<String, List<RecordInfo>> item : mList) {
            List<RecordInfo> recordInfos = item.second;
            for (RecordInfo recordInfo : recordInfos) {
                selected.put(recordInfo.archiveId, true);
            }
        }
    }

    private void initData() {
        mCheckUserId = SharedUtils.getString("related_user");
    }

    private void initView() {
        title().setTitle(R.string.title_record);
        findViewById(R.id.tv_add_desc).setOnClickListener(this);
        containerContent = (LinearLayout) findViewById(R.id.Containcontext);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        mTvAccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);
        mListView = (ExpandableListView) findViewById(R.id.list_view);
        mTvAdd = (TextView) findViewById(R.id.tv_add_desc);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);
        mListView.setOnChildClickListener(this);
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * With a related user, the title and tip show that user's name when local info exists. The add
     * button is hidden even when no local info is found.
     */
    private void initRelatedUser(String checkUserId) {
        if (checkUserId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(checkUserId);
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

    /**
     * Expands each group so rows stay visible after any reload that may have rebuilt the groups.
     */
    public void expandAll() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_desc:
                // A missing key reads as 0, which shows the VIP dialog instead of opening the add
                // screen.
                int type = SharedUtils.getInt("key_vip_type", 0);
                if (type == 0) {
                    showUserDialog();
                } else {
                    startActivityForResult(new Intent(RecordListActivity.this, AddRecordActivity.class), REQUEST_CODE_ADD);
                }
                break;
            case R.id.tv_title_no_data_click_refresh:
                // Shows the loading dialog, then reloads from the first page through onRefresh.
                showLoadingDialog();
                onRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Picks a watch: first the local info of the current Bluetooth device, otherwise the first
     * bound watch whose type is 0. If a watch is found and its activateVipStatus is 0, this offers
     * activation for that watch; otherwise it offers the VIP center.
     */
    private void showUserDialog() {
        WatchInfoPacket watchInfoPacket = BTController.getInstance().getCurrentDevice();
        BTInfo btInfo = null;
        if (watchInfoPacket != null) {
            btInfo = LocalModel.getLocalInfo(watchInfoPacket.name);
        }
        if (btInfo == null) {
            List<BTInfo> infoList = LocalModel.getAllBoundWatches();
            if (infoList != null && infoList.size() > 0) {
                // Only the first watch with type 0 is taken; the break stops the scan there.
                for (int i = 0; i < infoList.size(); i++) {
                    int type = infoList.get(i).type;
                    if (type == 0) {
                        btInfo = infoList.get(i);
                        break;
                    }
                }
            }
        }
        if (btInfo != null && btInfo.activateVipStatus == 0) {
            VIPActivationTipDialog vipActivationTipDialog = new VIPActivationTipDialog(RecordListActivity.this);
            Intent intent = new Intent(RecordListActivity.this, ActivationCardActivity.class);
            // The whole BTInfo travels to the activation screen as a JSON string under
            // ext_watch_info.
            String btInfoStr = new Gson().toJson(btInfo);
            intent.putExtra("ext_watch_info", btInfoStr);
            vipActivationTipDialog.setIntent(intent);
            vipActivationTipDialog.show();
        } else {
            NoticeDialog dialog = new NoticeDialog(this);
            dialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
                @Override
                public void confirm(NoticeDialog dialog, boolean isConfirm) {
                    // Both answers dismiss the dialog; only a confirm also opens the VIP center.
                    if (isConfirm) {
                        startActivity(new Intent(RecordListActivity.this, VipCenterActivity.class));
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }

    public void doManager(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                List<RecordInfo> allInfos = getAllSelectedItem();
                // An empty selection only shows a toast and stays in editing mode, so the user can
                // still pick items.
                if (allInfos.size() == 0) {
                    toast(R.string.please_choose_del_item);
                    return;
                }
                deleteDialog(allInfos);
                break;
            case R.id.btn_cancel:
                // Cancel restores the same non-editing state that delete() sets after a deletion.
                title().setRightText(getString(R.string.delete));
                isAllSelected = false;
                isEditing = false;
                selected.clear();
                mAdapter.notifyDataSetChanged();
                findViewById(R.id.ll_manager_box).setVisibility(View.GONE);
                findViewById(R.id.content_bottom).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Deletion happens only from the second (OK) button; the first button just closes the dialog.
     */
    private void deleteDialog(List<RecordInfo> list) {
        CustomDialog dialog = new CustomDialog(RecordListActivity.this);
        dialog.setTitle(getString(R.string.reminder)).setContent(getString(R.string.are_u_sure_del_data)).setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setSecondButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                delete(list);
            }
        }).show();
    }

    /**
     * The list holds RecordInfo references already collected, so clearing selected afterwards does
     * not change what the presenter deletes.
     */
    private void delete(List<RecordInfo> list) {
        mPresenter.delete(list);
        title().setRightText(getString(R.string.delete));
        isAllSelected = false;
        isEditing = false;
        selected.clear();
        mAdapter.notifyDataSetChanged();
        findViewById(R.id.ll_manager_box).setVisibility(View.GONE);
        findViewById(R.id.content_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * For each key whose value is true, this scans every group for a matching record. The break
     * leaves only the inner loop, so an archiveId present in two groups yields two entries. The
     * cost is the number of keys times the number of records.
     */
    private List<RecordInfo> getAllSelectedItem() {
        List<RecordInfo> recordInfoArrayList = new ArrayList<>();
        for (String key : selected.keySet()) {
            // Values are only ever true or false, so the unboxing here never sees null.
            if (selected.get(key)) {
                for (Pair<String, List<RecordInfo>> pair : mList) {
                    for (RecordInfo recordInfo : pair.second) {
                        if (recordInfo.archiveId.equals(key)) {
                            recordInfoArrayList.add(recordInfo);
                            break;
                        }
                    }
                }
            }
        }
        return recordInfoArrayList;
    }

    /**
     * In editing mode, a tap toggles that record. Unchecking while all are selected drops the
     * all-selected flag and restores "choose all". Checking the last unchecked record does not set
     * isAllSelected again.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (isEditing) {
            String archiveId = mList.get(groupPosition).second.get(childPosition).archiveId;
            Boolean checked = selected.get(archiveId);
            if (checked != null && checked) {
                if (isAllSelected) {
                    isAllSelected = false;
                    title().setRightText(getString(R.string.choose_all));
                }
                selected.put(archiveId, false);
            } else {
                selected.put(archiveId, true);
            }
            // Updates only the tapped row through the Holder stored as its tag, instead of
            // redrawing the whole list.
            Adapter.Holder holder = (Adapter.Holder) v.getTag();
            holder.cbBox.setChecked(selected.get(archiveId));
        } else {
            // Outside editing, the record travels as JSON under key_data. Returning true marks the
            // click as handled in both branches.
            RecordInfo recordInfo = (RecordInfo) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            Intent intent = new Intent(this, RecordInfoActivity.class);
            intent.putExtra("key_data", JsonUtils.toJson(recordInfo));
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Expects a data intent carrying key_data whenever the result is RESULT_OK, for both the
        // add and the edit case.
        if (resultCode == RESULT_OK) {
            RecordInfo recordInfo = JsonUtils.fromJson(data.getStringExtra("key_data"), RecordInfo.class);
            if (requestCode == REQUEST_CODE_EDIT) {
                // Edits are applied through the presenter's local update; an add instead
                // re-enables paging, removes the end footer and refetches the current page.
                mPresenter.updateLocal(recordInfo);
            } else {
                mRefreshLayout.setEnableLoadMore(true);
                mListView.removeFooterView(footView);
                mPresenter.getRecord(mCheckUserId, startPage);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Starts again at page 1 and undoes the end-of-data state that onFinished sets: load-more
        // is enabled again and the footer is removed.
        startPage = FIRST_PAGE;
        mRefreshLayout.setEnableLoadMore(true);
        mListView.removeFooterView(footView);
        mPresenter.getRecord(mCheckUserId, startPage);
        mListView.removeFooterView(mListView);
        onDataChanged();
        expandAll();
    }

    @Override
    public void onLoadMoreRequested() {

    }

    @Override
    public void onError() {
        // Shows the network-error view in containerContent in place of mListView and stops both
        // refresh animations.
        hideLoadingDialog();
        finishRefreshAndLoadMore(mRefreshLayout);
        toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork, containerContent, mListView);
    }

    @Override
    public void onLoad() {
        onDataChanged();
    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onEmpty(boolean isVisible) {
        // The loading dialog is hidden either way, but refresh is finished and the empty view
        // shown only when isVisible is true.
        hideLoadingDialog();
        if (isVisible) {
            finishRefreshAndLoadMore(mRefreshLayout);
            toEmpty(getString(R.string.norecordlist_tip), R.drawable.record_file_img, containerContent, mListView, true);
        }
    }

    @Override
    public void onLoadMore(boolean isMore) {

    }

    /**
     * Set from the presenter's isMoreData in onFinished; gates whether onLoadMore requests another
     * page.
     */
    private boolean isLoadMore = false;

    @Override
    public void onFinished(boolean isMoreData) {
        // Any reload while editing drops the selection and the all-selected flag, since the list's
        // records may have changed.
        if (isEditing) {
            isAllSelected = false;
            title().setRightText(getString(R.string.choose_all));
            selected.clear();
        }
        // Switches containerContent back to the list, then redraws and re-expands the groups with
        // the new data.
        showContentView(getString(R.string.have_not_add_record_time_being), R.drawable.record_file_img, false, containerContent, mListView);
        isLoadMore = isMoreData;
        mAdapter.notifyDataSetChanged();
        finishRefreshAndLoadMore(mRefreshLayout);
        expandAll();
        // With no further pages, pull-to-load is disabled and the "no more data" footer is shown
        // until the next refresh or add.
        if (!isMoreData) {
            mRefreshLayout.setEnableLoadMore(false);
            mListView.addFooterView(footView);
        }
    }

    @Override
    public void onDataChanged() {
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Logged at error level under the tag "tags" on every load-more pull.
        XJKLog.e("tags", "onLoadmore");
        // With more data, the page advances before fetching, for example from 1 to 2. Otherwise
        // only the load animation is stopped.
        if (isLoadMore) {
            startPage++;
            mPresenter.getRecord(mCheckUserId, startPage);
        } else {
            finishRefreshAndLoadMore(mRefreshLayout);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Both refresh entry points share one path, so a pull and a no-data click behave the same.
        onRefresh();
    }

    /**
     * Reads mList directly: each group is a Pair whose first is the header text and whose second
     * holds that group's records.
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
        public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
            Pair<String, List<RecordInfo>> pair = mList.get(groupPosition);
            // Reuses the recycled view when given; only the text and arrow are rebound on each
            // call.
            if (v == null) {
                v = View.inflate(parent.getContext(), R.layout.group_record_item, null);
            }
            ((TextView) v.findViewById(R.id.tv_title)).setText(pair.first);
            // The status label and arrow image follow isExpanded, and the arrow bitmap is decoded
            // from resources on each bind.
            if (isExpanded) {
                ((TextView) v.findViewById(R.id.tv_status)).setText("收起↑");
                ((ImageView) v.findViewById(R.id.iv_temp)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dropdownarrow_ico));
            } else {
                ((TextView) v.findViewById(R.id.tv_status)).setText("展开↓");
                ((ImageView) v.findViewById(R.id.iv_temp)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rightarrows_ico));
            }
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
            // Rows are recycled through Holder; a new view gets its Holder attached as the tag by
            // the Holder constructor.
            RecordInfo info = mList.get(groupPosition).second.get(childPosition);
            Holder holder;
            if (v == null) {
                v = View.inflate(parent.getContext(), R.layout.item_record, null);
                holder = new Holder(v);
            } else {
                holder = (Holder) v.getTag();
            }
            // cureTime is parsed and re-formatted through DateUtils into the shorter date shown in
            // the row.
            Date date = DateUtils.parse_yyyyMMdd(info.cureTime);
            holder.mTvDate.setText(DateUtils.format_MMdd(date));
            holder.mTvHospital.setText(info.hospital);
            if (isEditing) {
                holder.cbBox.setVisibility(View.VISIBLE);
            } else {
                holder.cbBox.setVisibility(View.GONE);
            }
            // isAllSelected overrides the map, so rows with no map entry still show checked while
            // all are selected.
            if (isAllSelected) {
                holder.cbBox.setChecked(true);
            } else {
                Boolean checked = selected.get(info.archiveId);
                holder.cbBox.setChecked((checked != null && checked) ? true : false);
            }
            return v;
        }

        /**
         * Stores itself as the view tag so both getChildView and onChildClick can reach the
         * checkbox.
         */
        class Holder {
            TextView mTvDate, mTvHospital;
            CheckBox cbBox;

            Holder(View v) {
                mTvDate = (TextView) v.findViewById(R.id.tv_date);
                mTvHospital = (TextView) v.findViewById(R.id.tv_hospital);
                cbBox = (CheckBox) v.findViewById(R.id.cb_box);
                v.setTag(this);
            }
        }
    }

    private void showNewGuide() {
        // Returns at once when guide status 4 is already recorded; dismissNewGuide is what sets
        // it.
        if (SharedUtils.getNewGuideStatus(4))
            return;

        // Step one highlights the add button with a translucent overlay and rounded, padded
        // highlight. Its next button leads to step two, and its skip button ends the guide.
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mTvAdd)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide2();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }

        }).setNextButtonText(getString(R.string.next_step) + "1/2"));

        // Kept in a field so dismissNewGuide can close whichever step is currently showing.
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    /**
     * Step two highlights the title bar's right button, the one that enters delete mode. Skip is
     * hidden, so the single button always ends the guide.
     */
    private void showNewGuide2() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(title().getmTvRight())
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        builder.addComponent(new RecordDelNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }

        }, getString(R.string.click_here_delete_record)).setSkipVisiblity(View.GONE).setNextButtonText(getString(R.string.i_know)));

        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private Guide mGuide;

    /**
     * Records status 4 only when a guide exists, which keeps showNewGuide from showing it again on
     * later visits.
     */
    private void dismissNewGuide() {
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 4);
        }
    }
}
