/*
 * Shows the user's notes as an expandable list grouped by year, with pull-to-refresh, paged
 * load-more, and an edit mode for selecting and deleting notes. NotepadPresenter fills the shared
 * mList that the inner Adapter reads, then calls back onFinished, onEmpty, onError or
 * onDateChanged so the screen redraws. Paging state lives in startPage, totalPages and isLoadMore,
 * which onRefresh, onLoadMore, onFinished and onError keep in step. Selection state lives in
 * isEditing, isAllSelected and selecteds, and is reset whenever a reply reloads the list. Adding
 * or editing a note goes through NoteEditActivity and comes back through onActivityResult.
 */
package com.garvefen.hp.app.hisdata.notepad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.AbstractSimpleExpandableListAdapter;
import com.garvefen.hp.http.bean.response.NoteInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.RelatedUserHintPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotepadActivity extends BaseActivity implements View.OnClickListener, NotepadView
        , OnRefreshListener, OnLoadMoreListener {
    LinearLayout containerLayout;
    /**
     * Footer shown under the list when the last reply reported no further pages; it is removed
     * before each full reload.
     */
    View footerView;
    /**
     * The page asked for last. A refresh resets it to FIRST_PAGE, and each load-more sets it to
     * the page after totalPages.
     */
    int startPage = 1;//保存分页的开头页
    /**
     * Set from each onFinished call; true means the last reply reported more pages, and onLoadMore
     * only requests another page while it is true.
     */
    boolean isLoadMore = false;//是否需要换页
    /**
     * Number of 10-note pages loaded so far; a refresh asks for totalPages * 10 notes as one page
     * so the list keeps its length, e.g. after three pages it asks for 30.
     */
    int totalPages = 1;
    private static final int FIRST_PAGE = 1;


    /**
     * Request codes passed to NoteEditActivity and matched in onActivityResult.
     */
    private static final int CODE_ADD  = 1;
    private static final int CODE_EDIT = 2;
    private SmartRefreshLayout mRefreshLayout;
    private ExpandableListView mListView;
    private View               mTitle;
    private NotepadPresenter mPresenter;
    /**
     * Each entry pairs a year label with that year's notes; the presenter holds this same list and
     * edits it in place, so the adapter sees its changes after notifyDataSetChanged.
     */
    private ArrayList<Pair<String, List<NoteInfo>>> mList = new ArrayList<>();
    private Adapter mAdapter;
    private String mCheckUserId;//当前关联用户ID
    private TextView mtvaccountsTip;//关联用户提示


    // 当前是否在编辑的状态
    private       boolean              isEditing   = false;
    // 当前是否全选的状态
    private       boolean              isAllSelected = false;
    /**
     * Note id to checked state for edit mode; ids unchecked by a click stay in the map as false,
     * so readers must check the value, not just the key.
     */
    private final Map<String, Boolean> selecteds   = new HashMap<>();

    private View noDataView;//没有数据时的view

    private DateUtils mDateUtils = new DateUtils();

    //关联用户弹窗
    private RelatedUserHintPopupWindow mHintWindow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_pad);

        // initView must run first, since initRelatedUser writes to mtvaccountsTip, which initView
        // looks up.
        initView();

        //从本地获关联用户ID
        mCheckUserId = SharedUtils.getString("related_user");
        initRelatedUser(mCheckUserId);


        // The presenter is handed mList itself, and is told the related user id before the first
        // request so notes are fetched for that user.
        mPresenter = applyPresenter(new NotepadPresenter(this, mList));
        mPresenter.setSonId(mCheckUserId);

        showLoadingDialog();
        // First page of 10 notes; the reply arrives in onFinished or onError.
        mPresenter.getNote(startPage, 10);

        // The right title button first enters edit mode; once editing, each press toggles
        // select-all. The label is chosen from the old isAllSelected value: coming from
        // all-selected it shows choose-all and clears the map, otherwise it shows cancel and marks
        // every note.
        title().setRightText(getString(R.string.delete)).setRightClick(() -> {
           if (isEditing){
               title().setRightText(isAllSelected ? getString(R.string.choose_all) :
                       getString(R.string.cancel_choose_all));
               if (isAllSelected) {
                   isAllSelected = false;
                   selecteds.clear();
               } else {
                   isAllSelected = true;
                   selectedAll();
               }
           }else {
               findViewById(R.id.ll_manager_box).setVisibility(View.VISIBLE);//管理按钮显示
               findViewById(R.id.constaint_bottom).setVisibility(View.GONE);//添加备注隐藏
               isEditing = true;
               title().setRightText(getString(R.string.choose_all));
           }
            //notifyDataSetChanged将会重新调用所有的getView()
            mAdapter.notifyDataSetChanged();
        });
    }

    //全选
    private void selectedAll() {
        // Marks every loaded note checked so getAllSelectedItem returns all of them; getChildView
        // also draws them checked through isAllSelected.
        for (Pair<String, List<NoteInfo>> item : mList) {
            for (NoteInfo entry : item.second) {
                selecteds.put(entry.notepadId, true);
            }
        }
    }

    /**
     * Handles the manager bar's cancel and delete buttons; both leave edit mode and restore the
     * add bar, and delete first needs at least one checked note.
     */
    public void doManager(View view){
        switch (view.getId()){
            case R.id.btn_cancel:
                // 停止当前的编辑状态
                title().setRightText(getString(R.string.delete));
                isAllSelected = false;
                isEditing = false;
                selecteds.clear();
                mAdapter.notifyDataSetChanged();
                findViewById(R.id.ll_manager_box).setVisibility(View.GONE);
                findViewById(R.id.constaint_bottom).setVisibility(View.VISIBLE);

                break;
            case R.id.btn_delete:
                List<NoteInfo> selectedItemList = getAllSelectedItem();
                // With nothing checked, a toast is shown and edit mode stays on.
                if (selectedItemList==null || selectedItemList.size()==0){
                    toast(R.string.please_choose_del_item);
                    return;
                }

                // 服务器删除记录
                mPresenter.delete(selectedItemList);

                // 取消当前的编辑状态
                title().setRightText(getString(R.string.delete));
                // Edit mode ends right after the request is sent, before the server replies; the
                // list itself only changes when the presenter's success callback removes the
                // notes.
                isAllSelected = false;
                isEditing = false;
                selecteds.clear();
                mAdapter.notifyDataSetChanged();
                findViewById(R.id.ll_manager_box).setVisibility(View.GONE);
                findViewById(R.id.constaint_bottom).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Collects the notes whose id maps to true, in map order rather than list order; the break
     * only leaves the current year group, so every group is searched for each id.
     */
    private List<NoteInfo> getAllSelectedItem() {
        List<NoteInfo> deleteInfoList = new ArrayList<>();
        // 获取当前选中的item项
        for (String key : selecteds.keySet()) {
            if (selecteds.get(key)){
                for (Pair<String, List<NoteInfo>> item : mList) {
                    for (NoteInfo entry : item.second) {
                        if (entry.notepadId.equals(key)){
                            deleteInfoList.add(entry);
                            break;
                        }
                    }
                }
            }
        }
        return deleteInfoList;
    }

    //初始化用户关联用户
    private void initRelatedUser(String mCheckUserId) {
        // With no stored related user the tip is hidden; with one whose local info exists, the
        // title names that user, the tip appears and the add button is hidden.
        if (mCheckUserId != null) {
            UserInfo relatedInfo = UserModel.getLocalUserInfo(mCheckUserId);
            if (relatedInfo != null) {
                title().setTitle(getString(R.string.current_account, relatedInfo.name));
                mtvaccountsTip.setVisibility(View.VISIBLE);
                mtvaccountsTip.setText(String.format(getString(R.string.accounts_tip), relatedInfo.name));//显示提示信息
                findViewById(R.id.tv_add_desc).setVisibility(View.GONE);
            }
        } else {
            mtvaccountsTip.setVisibility(View.GONE);
        }
    }


    private void initView() {
        // Inflated once and reused, because the footer is removed and added again on later loads.
        footerView = getLayoutInflater().inflate(R.layout.layout_no_data_more, mListView, false);
        mTitle = title().setTitle(getString(R.string.title_notepad));
        findViewById(R.id.tv_add_desc).setOnClickListener(this);

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
        containerLayout = (LinearLayout) findViewById(R.id.container_layout);
        mListView = (ExpandableListView) findViewById(R.id.list_view);
        mtvaccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);



        // Both gestures are answered by this activity, through onRefresh(RefreshLayout) and
        // onLoadMore.
        mRefreshLayout.setOnRefreshListener(this);//刷新设置
        mRefreshLayout.setOnLoadMoreListener(this);


        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
                    childPosition, long id) {

                // In edit mode a tap toggles that note's check state instead of opening it;
                // unchecking while all are selected drops the select-all state and resets its
                // label.
                if (isEditing) {

                    String notepadId = mList.get(groupPosition).second.get(childPosition).notepadId;
                    Boolean checkEd  = selecteds.get(notepadId);
                    if (checkEd!= null && checkEd) {
                        if (isAllSelected) {
                            isAllSelected = false;
                            title().setRightText(getString(R.string.choose_all));
                        }
                        selecteds.put(notepadId, false);
                    } else {
                        selecteds.put(notepadId, true);
                    }

                    // The holder stored as the row's tag by Adapter.Holder lets the checkbox
                    // update at once without a full redraw.
                    Adapter.Holder holder = (Adapter.Holder) v.getTag();
                    holder.cbBox.setChecked(selecteds.get(notepadId));
                    return true;
                }


                // Outside edit mode the note is sent to NoteEditActivity as JSON with a modify
                // flag and the related user id; the edited note comes back in onActivityResult
                // under CODE_EDIT.
                NoteInfo val = (NoteInfo) parent.getExpandableListAdapter().getChild
                        (groupPosition, childPosition);
                Intent intent = new Intent(getBaseContext(), NoteEditActivity.class);
                intent.putExtra("modify", "modify");
                intent.putExtra("key_data", JsonUtils.toJson(val));//Json传值
                intent.putExtra("mCheckUserId", mCheckUserId);
                startActivityForResult(intent, CODE_EDIT);
                return true;

            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return is handled; the returned note arrives as JSON under key_data.
        if (resultCode == RESULT_OK) {


            NoteInfo noteInfo = JsonUtils.fromJson(data.getStringExtra("key_data"), NoteInfo.class);
            switch (requestCode) {
                // A new note can land in any year group and position, so the whole loaded range is
                // fetched again like a refresh rather than inserted locally.
                case CODE_ADD:
                    showLoadingDialog();
                    mListView.removeFooterView(footerView);
                    startPage = FIRST_PAGE;
                    mPresenter.getNote(startPage, totalPages * 10);
                    break;
                // An edit only changes content, so the presenter patches the matching note in
                // place without a request.
                case CODE_EDIT:
                    showLoadingDialog();
                    mPresenter.updateLocal(noteInfo);
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_desc://添加备注
                startActivityForResult(new Intent(this, NoteEditActivity.class), CODE_ADD);

                break;
            // Retry control of the error view; it asks again for the current startPage.
            case R.id.tv_title_no_data_click_refresh:
                showLoadingDialog();
                mPresenter.getNote(startPage, 10);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is dismissed here so it is not left showing after the activity is gone.
        if (mHintWindow != null && mHintWindow.isShowing()) {
            mHintWindow.dismiss();
        }
    }

    @Override
    public void onEmpty(boolean isEmpty) {
        // A false value does nothing, so the content shown by onFinished stays.
        if (isEmpty) {
            hideLoadingDialog();
            toEmpty(getString(R.string.no_notepadtips), R.drawable.norecord_note_img, containerLayout,
                    mRefreshLayout, true);
        }
    }

    @Override
    public void onError() {
        hideLoadingDialog();
        // A failed load-more has already moved startPage past totalPages; stepping it back, e.g.
        // from 3 to 2 when two pages are loaded, keeps the next attempt on the same page.
        if (startPage > totalPages) {
            startPage--;
        }
        finishRefreshAndLoadMore(mRefreshLayout);
        // The error view replaces the list only when nothing is loaded; otherwise the current
        // notes stay on screen.
        if (mList.size() == 0) {
            toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable
                    .nonetwork, containerLayout, mRefreshLayout);
        }
    }

    private void showError() {
        removeView();
        toError(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork,
                containerLayout, mRefreshLayout);
    }

    private void removeView() {
        if (noDataView != null) {
            containerLayout.removeView(noDataView);
        }
        containerLayout.removeView(mRefreshLayout);
    }

    @Override
    public void onFinished(boolean isLoadMore) {
        // A reload may drop or replace notes, so any selection is cleared while edit mode itself
        // stays on.
        if (isEditing) {
            isAllSelected = false;
            title().setRightText(getString(R.string.choose_all));
            selecteds.clear();
        }
        hideLoadingDialog();
        showContentView(getString(R.string.have_not_record), R.drawable.norecord_note_img, false,
                containerLayout, mRefreshLayout);


        // Every reply ends the refresh or load-more indicator.
        finishRefreshAndLoadMore(mRefreshLayout);
        this.isLoadMore = isLoadMore;
        // A load-more page is remembered once its reply arrives, so a later refresh can reload
        // this many pages at once.
        totalPages = Math.max(totalPages, startPage);

        // Groups are expanded after every reload, since new year groups start collapsed.
        onDataChanged();
        expandAll();

        // When no pages remain, the end-of-data footer is added below the last group.
        if (!isLoadMore) {
            mListView.addFooterView(footerView);//添加页脚
        }
    }


    @Override
    public void onRefresh() {
        showLoadingDialog();//显示等待动画
        // Restarts from page 1 but asks for totalPages * 10 notes, so one request reloads
        // everything shown; the presenter clears mList because the page is 1.
        startPage = FIRST_PAGE;
        mListView.removeFooterView(footerView);//刷新取消页尾
        mPresenter.getNote(startPage, totalPages * 10);//默认页就刷新当前页+第一页

        mListView.removeFooterView(mListView);//取消页尾
        // Redraws the current data right away; the reloaded notes are drawn again when onFinished
        // runs.
        onDataChanged();
        expandAll();
    }


    private void onDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void expandAll() {
        for (int i = 0; i < mList.size(); i++) {
            mListView.expandGroup(i);
        }
    }

    @Override
    public void onDateChanged() {
        // Called by the presenter after a local delete or edit, which change mList without a page
        // reply.
        hideLoadingDialog();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        XJKLog.e("tags", "onLoadmore");
        // isLoadMore comes from the last reply; when no pages remain the indicator is simply
        // stopped.
        if (isLoadMore) {//满足多少条就具备加载更多
            showLoadingDialog();
            // Asks for the page after those loaded; totalPages only moves up when onFinished
            // confirms it, and onError steps startPage back on failure.
            startPage = totalPages + 1;
            mPresenter.getNote(startPage, 10);//加载更多
        } else {
            finishRefreshAndLoadMore(mRefreshLayout);
        }

    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        onRefresh();
    }

    /**
     * The presenter's load path calls onLoad and onLoadError, while this screen pages through
     * getNote, so both have no body.
     */
    @Override
    public void onLoad() {
    }

    @Override
    public void onLoadError() {
    }


    /**
     * Each group is a year label and each child a note of that year; counts and items are read
     * live from mList, so the adapter must be notified after every change.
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
            Pair<String, List<NoteInfo>> pair = mList.get(groupPosition);
            // Group headers are built in code on first use, and only their text is set when a view
            // is reused.
            if (convertView == null) {
                Context      context = parent.getContext();
                TextView     txtView = new TextView(context);
                Resources    res     = context.getResources();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, (int) res.getDimension(R.dimen.txt_height));
                txtView.setLayoutParams(params);
                txtView.setTextSize(20);
                txtView.setBackgroundResource(R.drawable.selector_label_click_default);
                txtView.setTextColor(ContextCompat.getColor(context, R.color.c1a75cf));
                txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                txtView.setPadding((int) DensityUtils.dp2px(context, 16), 0, 0, 0);
                convertView = txtView;
            }
            TextView txtView = (TextView) convertView;
            txtView.setText(pair.first);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            NoteInfo val = mList.get(groupPosition).second.get(childPosition);

            Adapter.Holder holder = null;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_note, null);
                holder = new Adapter.Holder(convertView);


            } else {
                holder = (Adapter.Holder) convertView.getTag();
            }

            // createTime is parsed and shown as month and day only, since the year is already the
            // group header.
            String time = DateUtils.format_MMdd(DateUtils.parse_yyyyMMddHHmmss(val.createTime));//月日
            holder.mTvDate.setText(time);
            holder.mTvContent.setText(val.content);

            if(isEditing){
                holder.cbBox.setVisibility(View.VISIBLE);
            }else {
                holder.cbBox.setVisibility(View.GONE);
            }


            // isAllSelected forces every box on; otherwise the map decides, and a missing id
            // counts as unchecked.
            if (isAllSelected) {
                holder.cbBox.setChecked(true);
            } else {
                Boolean check = selecteds.get(val.notepadId);
                holder.cbBox.setChecked(check != null && check);
            }

            return convertView;
        }


        class Holder {
            TextView mTvDate, mTvContent;
            CheckBox cbBox;

            Holder(View view) {
                mTvDate = view.findViewById(R.id.tv_date);
                mTvContent = view.findViewById(R.id.tv_content);
                cbBox = view.findViewById(R.id.cb_box);

                // Storing the holder as the tag lets getChildView and the child click listener
                // reach these views from a recycled row.
                view.setTag(this);


            }

        }
    }

}
