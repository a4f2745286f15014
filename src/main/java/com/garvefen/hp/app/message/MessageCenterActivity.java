/*
 * Shows the signed-in user's notifications in a pull-to-refresh ListView, fetched from
 * MessageCenterPresenter ten per page, and sends taps on an item to a follow-up, expert-read or
 * ECG screen. Every page the presenter returns arrives in onGetInfomsSuccess. That method merges
 * it into mMessages and splits it into system types "0", "4" and "6" and all other types. It then
 * gives the adapter one flat list: system items first, then a blank separator entry, then personal
 * items. onRefresh or onLoadMore sets isRefresh before each request, and the callback uses it to
 * choose between replacing and appending. A follow-up tap stores mCurrentFollowMsgInfo and asks
 * the presenter for the plan, and getFollowDataSuccess reads that field back to build the
 * DataActivity intent.
 */
package com.garvefen.hp.app.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.expertread.ExpertReadActivity;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.app.followup.FollowUpActivity;
import com.garvefen.hp.app.message.dialog.MessageSetDialog;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.entity.FollowMsgInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.ConfirmDialog;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MessageCenterActivity extends BaseActivity implements OnRefreshListener,
        OnLoadMoreListener, MessageCenterView {

    /**
     * Wraps the list while there is data; mRefreshLayoutEmpty wraps the empty view instead. The
     * callbacks switch between the two by visibility, so only one of them shows at a time.
     */
    private SmartRefreshLayout mRefreshLayoutData;
    private SmartRefreshLayout mRefreshLayoutEmpty;
    private ListView mTotallistView;
    private LinearLayout mLlEmpty;
    /**
     * User id read from shared preferences in onCreate and passed to every presenter call.
     */
    private String mCheckId;
    private DateUtils mDateUtils;
    /**
     * Page size sent with each request. It also decides whether more pages exist (a full page
     * means maybe more) and gives the next page number in onLoadMore.
     */
    private int mPageSize = 10;
    /**
     * When true, the next success callback clears mMessages before adding the response. It starts
     * true so the first load from initData replaces rather than appends.
     */
    private boolean isRefresh = true;
    /**
     * Set only by onGetInfomsSuccess, and true only after a full page came back. onLoadMore
     * requests nothing while it is false.
     */
    private boolean isCanLoadMore = false;
    private Adapter mPersonalAdapter;

    private MessageCenterPresenter mMessageCenterPresenter;
    private MessageSetDialog popupWindow;
    /**
     * Every message fetched so far, in server order. mSystemMessages and mPersonalMessages are
     * rebuilt from it by dealDataWithType.
     */
    private ArrayList<JPushMessageInfo> mMessages;
    private ArrayList<JPushMessageInfo> mSystemMessages;
    private ArrayList<JPushMessageInfo> mPersonalMessages;
    /**
     * The same list object the adapter holds after setMessages, so clearing or filling it changes
     * the adapter's data directly.
     */
    private ArrayList<JPushMessageInfo> mAdapterMessages;
    private View footView;
    /**
     * Set by a follow-up item tap before getFollowData is requested. getFollowDataSuccess depends
     * on it being set by then.
     */
    private FollowMsgInfo mCurrentFollowMsgInfo;

    public MessageCenterActivity() {
        mDateUtils = new DateUtils();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        mCheckId = SharedUtils.getString("key_user_id");
        initView();
        initData();

    }

    private void initView() {

        title().setTitle(R.string.message_center);
        title().setRightTextNoBackground(getString(R.string.function));
        // The right-hand title text opens the function menu built in showPop.
        title().setRightClick(this::showPop);


        mRefreshLayoutData = (SmartRefreshLayout) findViewById(R.id.layout_swipe_date);
        mRefreshLayoutEmpty = (SmartRefreshLayout) findViewById(R.id.layout_swipe_empty);
        mTotallistView = (ListView) findViewById(R.id.list_view);
        mLlEmpty = (LinearLayout) findViewById(R.id.empty_view);

        // Both refresh layouts get the same listeners, so pulling on the empty screen also
        // reloads.
        mRefreshLayoutData.setOnRefreshListener(this);
        mRefreshLayoutData.setOnLoadMoreListener(this);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        mRefreshLayoutEmpty.setOnLoadMoreListener(this);
        // The footer is inflated once with the list for layout params but not attached. It is
        // added only when the last page is reached and removed again on refresh.
        footView = getLayoutInflater().inflate(R.layout.layout_no_data_more, mTotallistView, false);
        mTotallistView.removeFooterView(footView);
    
        View view = View.inflate(this, R.layout.head_messagecenter, null);
        // The header row is passed as not selectable. It sits above the adapter rows, but getView
        // still receives adapter positions.
        mTotallistView.addHeaderView(view, null, false);
    }



    private void initData() {
        mMessages = new ArrayList<>();
        mSystemMessages = new ArrayList<>();
        mPersonalMessages = new ArrayList<>();
        mAdapterMessages = new ArrayList<>();
        mPersonalAdapter = new Adapter();
        mTotallistView.setAdapter(mPersonalAdapter);
        mMessageCenterPresenter = applyPresenter(new MessageCenterPresenter(this));
        // Pages are numbered from 1; this first request runs with isRefresh still true.
        mMessageCenterPresenter.getInformList(mCheckId, 1, mPageSize);
        
    }
    
    /**
     * Rebuilds both groups from mMessages on each call, keeping server order within each group.
     * For example, types "1","0","6","2" give system ["0","6"] and personal ["1","2"]. A null
     * informType fails every equals check and goes to personal.
     */
    private void dealDataWithType(){
        mSystemMessages.clear();
        mPersonalMessages.clear();
        if (mMessages != null && mMessages.size() > 0) {
            for (int i = 0; i < mMessages.size(); i++) {
                if ("4".equals(mMessages.get(i).informType)
                    || "0".equals(mMessages.get(i).informType)
                    || "6".equals(mMessages.get(i).informType)
                        ) {
                    mSystemMessages.add(mMessages.get(i));
                } else {
                    mPersonalMessages.add(mMessages.get(i));
                }
            }
        }
    }


    private void showPop() {
        // The dialog and its option callback are built once and reused on later taps.
        if (popupWindow == null) {
            popupWindow = new MessageSetDialog(MessageCenterActivity.this, option -> {
                switch (option) {

                    case 0:
                        // 消息设置
                        startActivity(new Intent(MessageCenterActivity.this, MessageSettingActivity.class));

                        break;
                    case 1:
                        // 清空消息
                        showDeleteDialog();
                        break;
                    case 2:
                        // 全部已读
                        mMessageCenterPresenter.updateReadStatus(mCheckId, null);
                        mPersonalAdapter.allRead();
                        break;
                }
            });
            
        }
        if (!popupWindow.isShowing()) {
            popupWindow.show(title().getmTvRight());
        }

    }

    private void showDeleteDialog() {
        // Offers the confirm dialog only when something is loaded. The list is actually emptied
        // later, in onClearMsg, after the presenter answers.
        if (mMessages == null || mMessages.size() == 0) {
            toast(getString(R.string.have_not_message));
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTxt(getString(R.string.it_will_clean_all_message_is_continue));
            confirmDialog
                    .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void confirm(ConfirmDialog dialog, boolean b) {
                            // b is true when the user confirmed. Either way the dialog is closed.
                            if (b) {
                                mMessageCenterPresenter.clearMessage(mCheckId);
                                dialog.cancel();
                            } else {
                                dialog.cancel();
                            }
                        }
                    }).show();
        }

    }

    @Override
    public void onGetUnreadCountSuccess(UnreadMsgCountInfo responseBody) {

    }

    @Override
    public void onGetUnreadCountFail(String msg) {
        toast(msg);
    }

    @Override
    public void onGetInfomsSuccess(ArrayList<JPushMessageInfo> response) {
        // Both layouts are finished because a request may have been started from either one.
        finishRefreshAndLoadMore(mRefreshLayoutData);
        finishRefreshAndLoadMore(mRefreshLayoutEmpty);
        if (response != null && response.size() > 0) {
            if (isRefresh) {
                mMessages.clear();
            }
            mMessages.addAll(response);
            //如果返回的数据少于一页,继续加载无意义,禁止加载
            if (response.size() == mPageSize) {
                isCanLoadMore = true;
            } else {
                isCanLoadMore = false;
                mTotallistView.addFooterView(footView);
            }
            mRefreshLayoutData.setVisibility(View.VISIBLE);
            mRefreshLayoutEmpty.setVisibility(View.GONE);
        } else {
            //没有更多数据了,禁止继续加载
            if (isRefresh) {
                mMessages.clear();
            }
            if (mMessages != null && mMessages.size() > 0) {
                isCanLoadMore = false;
                mTotallistView.addFooterView(footView);
            }else {
                hideLoadingDialog();
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                mRefreshLayoutData.setVisibility(View.GONE);
            }
           
        }
        dealDataWithType();
        mAdapterMessages.clear();
        // 开始处理数据 分成2组
        if (mSystemMessages != null && mSystemMessages.size()>0) {
            mAdapterMessages.addAll(mSystemMessages);
            // Blank entry placed between the two groups. getView draws any item with an empty id
            // using the empty-item layout instead of a message row.
            JPushMessageInfo info = new JPushMessageInfo();
            mAdapterMessages.add(info);
        }
        mAdapterMessages.addAll(mPersonalMessages);
        // Hands the adapter the shared list, then redraws it.
        mPersonalAdapter.setMessages(mAdapterMessages);
        mPersonalAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetInfomsFailed(String msg) {
        finishRefreshAndLoadMore(mRefreshLayoutData);
        finishRefreshAndLoadMore(mRefreshLayoutEmpty);
        toast(msg);
        // On failure, already loaded messages stay visible. The empty layout appears only when
        // there is nothing to show.
        if (mMessages == null || mMessages.size() <= 0) {
            hideLoadingDialog();
            mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
            mRefreshLayoutData.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClearMsg(boolean success, String msg) {
        if (!success) {
            toast(msg);
        } else {
            // Reuses the empty-response path of onGetInfomsSuccess. With mMessages already empty,
            // it shows the empty layout whatever isRefresh holds.
            mMessages.clear();
            onGetInfomsSuccess(new ArrayList<>());
        }
    }

    @Override
    public void onUpdateReadStatusSuccess(String responseBody) {


    }

    @Override
    public void onQueryAdListSuccess(List<AdInfo> response) {

    }

    /**
     * Finds three indexes in the returned plan. The tapped plan (tagPosition) is matched by
     * vpContentId. The plan whose date window contains today (nowPosition) is found by date. The
     * tapped inspection project inside that plan (projectPosition) is matched by name. A plan's
     * window runs from its afterOperationTime up to, but not including, the next plan's time. The
     * last plan's window runs up to 15552000000 ms later, which is 180 × 86,400,000. For example,
     * plans starting at day 0, 30 and 90 with today at day 45 give nowPosition 1.
     */
    @Override
    public void getFollowDataSuccess(FollowUpDetailInfo info) {
        int nowPosition = 0;
        int tagPosition = 0;
        int projectPosition = 0;
        if (info != null && info.getVisitPlanContent() != null) {
            for (int i = 0; i < info.getVisitPlanContent().size(); i++) {
                VisitPlanContentBean bean = info.getVisitPlanContent().get(i);
                // If several plans match, the last match wins; with no match the index stays 0.
                if (bean.getVpContentId().equals(mCurrentFollowMsgInfo.getVpContentId())) {
                    tagPosition = i;
                }
                VisitPlanContentBean nextBean = null;
                if (i < info.getVisitPlanContent().size() - 1) {
                    nextBean = info.getVisitPlanContent().get(i + 1);
                }
                boolean inTime = false;
                if (nextBean != null) {
                    // Formatting the system time to a date and parsing it back drops the time of
                    // day, so the comparison counts whole days only.
                    inTime = DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(Long.valueOf(info.getCurrentSystemTime()))).getTime()
                            >= DateUtils.parse_yyyyMMdd(bean.getAfterOperationTime()).getTime()
                            && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(Long.valueOf(info.getCurrentSystemTime()))).getTime()
                            < DateUtils.parse_yyyyMMdd(nextBean.getAfterOperationTime()).getTime();
                } else {
                    // 最后一个计划: 180 天内有效
                    inTime = DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(Long.valueOf(info.getCurrentSystemTime()))).getTime()
                            >= DateUtils.parse_yyyyMMdd(bean.getAfterOperationTime()).getTime()
                            && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(Long.valueOf(info.getCurrentSystemTime()))).getTime()
                            <= DateUtils.parse_yyyyMMdd(bean.getAfterOperationTime()).getTime() + 15552000000L;
                }

                // The loop checks every plan so tagPosition can match any of them. nowPosition
                // stays 0 when no plan is current.
                if (inTime) {
                    nowPosition = i;
                }
            }
        }
        // Scans the projects of the tapped plan by name. The last match wins, and 0 is used when
        // none matches.
        for (int i = 0;
             i < info.getVisitPlanContent().get(tagPosition).getInspectionProject().size();
             i++) {
            InspectionProjectBean ipb = info.getVisitPlanContent().get(tagPosition).getInspectionProject().get(i);
            if (mCurrentFollowMsgInfo.getInspectionProjectName().equals(ipb.getInspectionProjectName())) {
                projectPosition = i;
            }
        }

        Intent intent = new Intent(this, DataActivity.class);
        intent.putExtra("plantPosition", tagPosition);
        intent.putExtra("allData", JsonUtils.toJson(info.getVisitPlanContent()));
        intent.putExtra("followId", info.getFlowId());
        // True when the tapped plan comes before the current one. For example, tagPosition 0 with
        // nowPosition 2 marks it as past its time.
        intent.putExtra("ext_over_time_status", tagPosition < nowPosition);
        intent.putExtra("deleteFlag", info.getDeleteFlag());
        intent.putExtra("doctorId",info.getDoctorId());
        intent.putExtra("tagPosition",projectPosition);
        startActivity(intent);

    }

    @Override
    public void dataIsBeDelete() {
        toast(R.string.this_follow_have_delete);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // isCanLoadMore is true only after a full page came back. Otherwise the spinners are
        // simply stopped.
        if (isCanLoadMore) {
            isRefresh = false;
            // Next page number from what is loaded. For example, 20 messages / 10 + 1 = page 3.
            mMessageCenterPresenter.getInformList(mCheckId, mMessages.size() / mPageSize + 1, mPageSize);
        } else {
            finishRefreshAndLoadMore(mRefreshLayoutData);
            finishRefreshAndLoadMore(mRefreshLayoutEmpty);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        isRefresh = true;
        // The footer is removed so it returns only if the reloaded data again ends short of a
        // page.
        mTotallistView.removeFooterView(footView);
        mMessageCenterPresenter.getInformList(mCheckId, 1, mPageSize);
        
    }



    /**
     * Adapter over the flat list built in onGetInfomsSuccess. It draws message rows and the
     * separator row, and handles taps that open a detail screen and mark the row read.
     */
    private class Adapter extends BaseAdapter {

        private ArrayList<JPushMessageInfo> messages;

        public Adapter() {
            messages = new ArrayList<>();
        }

        public void clearData() {
            messages.clear();
            notifyDataSetChanged();
        }

        public void setMessages(ArrayList<JPushMessageInfo> list) {
            // Keeps the caller's list reference rather than a copy, so later changes to
            // mAdapterMessages show up after notifyDataSetChanged.
            this.messages = list;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            final JPushMessageInfo info = (JPushMessageInfo) getItem(i);
            // The separator row is inflated fresh and has no tag. The tag check below therefore
            // never treats it as a recyclable message row.
            if (TextUtils.isEmpty(info.id)) {
                convertView = View.inflate(parent.getContext(), R.layout.list_item_empty_view, null);
                return convertView;
            }
            Holder holder;
            // Reuses the holder only when the recycled view carries one. Otherwise it inflates a
            // message row and tags it.
            if (convertView != null && convertView.getTag() != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = View.inflate(parent.getContext(),
                        R.layout.list_item_message, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }


            // Picks the icon by informType. Types not listed here, including "7", "8" and "12",
            // get the notification icon.
            if ("0".equals(info.informType)) {
                //系统通知
                holder.mIvHeader.setImageResource(R.drawable.message_notification_ico);
            } else if ("1".equals(info.informType)) {
                //设备管理
                holder.mIvHeader.setImageResource(R.drawable.message_reply_ico);
            } else if ("2".equals(info.informType)) {
                //健康管理
                holder.mIvHeader.setImageResource(R.drawable.message_ecgresult_ico);
            } else if ("3".equals(info.informType)) {
                //支付通知
                holder.mIvHeader.setImageResource(R.drawable.message_paysuccess_ico);
            } else if ("4".equals(info.informType)) {
                //更新通知
                holder.mIvHeader.setImageResource(R.drawable.message_update_ico);
            } else if ("5".equals(info.informType)) {
                //回复通知
                holder.mIvHeader.setImageResource(R.drawable.message_reply_ico);
            } else if ("6".equals(info.informType)) {
                //优惠卷到账通知
                holder.mIvHeader.setImageResource(R.drawable.message_coupon_ico);
            }else { // 其他属于系统通知
                holder.mIvHeader.setImageResource(R.drawable.message_notification_ico);
            }
            holder.mTvTitle.setText(info.title);
            holder.mTvContent.setText(info.context);
            holder.mTvDate.setText(DateUtils.getTimeString(info.createTime, 8));
            // Status 1 means read and is shown through the item's selected state; any other value
            // clears it.
            if (info.status == 1) {
                holder.mRlMessageItem.setSelected(true);
            } else {
                holder.mRlMessageItem.setSelected(false);
            }
            Log.e("==============Test","=="+">"+ JsonUtils.toJson(info));
            Log.e("==============Test",info.informType+"=>"+ JsonUtils.toJson(info.getEcgInfo()));
            // A new listener is set on each bind, so a recycled row always acts on the message it
            // currently shows.
            holder.mRlMessageItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //跳转链接
                    if (!TextUtils.isEmpty(info.informType)) {
                        switch (info.informType) {
                        
                            // Types "7" and "8" carry escaped JSON in addressParam. It is
                            // unescaped and parsed into FollowMsgInfo, and its detail string is
                            // parsed again to get the flow id. The presenter then answers through
                            // getFollowDataSuccess or dataIsBeDelete. Any exception along the way
                            // opens the follow-up list screen instead.
                            case "7":
                            case "8":
                                try {
                                    String amount = unescapeJava(info.addressParam);
                                    mCurrentFollowMsgInfo = new Gson().fromJson(amount, FollowMsgInfo.class);

                                    FollowUpDetailInfo followInfo =
                                            new Gson().fromJson(mCurrentFollowMsgInfo.getDetaiDatas(),
                                                    FollowUpDetailInfo.class);
                                    mMessageCenterPresenter.getFollowData(followInfo.getFlowId());
                                } catch (Exception e) {
                                    Intent intent1 = new Intent(MessageCenterActivity.this, FollowUpActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);
                                }
                                break;
                            case "12":
                                Intent intent = new Intent(MessageCenterActivity.this, ExpertReadActivity.class);
                                startActivity(intent);
                                break;
                            case "2":
                                // Serializing and parsing back yields a separate ECGInfo object,
                                // so the time change below leaves the message's own data as it
                                // was.
                                ECGInfo ecgInfo = JsonUtils.fromJson(JsonUtils.toJson(info.getEcgInfo()), ECGInfo.class);
                                Intent intent1 = new Intent();
                                //心电查看需要特殊处理该时间为  -6秒（在副本上改，消息本身不变）
                                DataFormatUtils.frameDataStartTimeSub6Sec(ecgInfo);
                                intent1.putExtra("key_data",JsonUtils.toJson(ecgInfo));
                               // When the type flags derived from the data URL have the 4 bit set,
                               // the TXJ3 viewer opens; otherwise the standard ECG viewer does.
                               if((FileInfo.getTypeByName(ecgInfo.dataUrl)&4) !=0)
                                    intent1.setClass(MessageCenterActivity.this,
                                            TXJ3ECGActivity.class);
                               else
                                   intent1.setClass(MessageCenterActivity.this,
                                           ECGActivity.class);
                                startActivity(intent1);
                                break;
                            default:
                        }

                    }
                    // Only unread items trigger a server update. The row is marked read locally at
                    // once, whether or not a screen was opened.
                    if (info.status == 0) {
                        mMessageCenterPresenter.updateReadStatus(mCheckId, info.id);
                        info.status = 1;
                        holder.mRlMessageItem.setSelected(true);
                    }
                }

            });
            return convertView;
        }

        /**
         * Caches the row's views. The constructor also sets itself as the view's tag.
         */
        class Holder {
            private TextView mTvDate, mTvContent, mTvTitle;
            private ImageView mIvHeader;
            private RelativeLayout mRlMessageItem;

            Holder(View v) {
                mTvDate = (TextView) v.findViewById(R.id.tv_date);
                mTvContent = (TextView) v.findViewById(R.id.tv_content);
                mTvTitle = (TextView) v.findViewById(R.id.tv_title);
                mIvHeader = (ImageView) v.findViewById(R.id.iv_head);
                mRlMessageItem = (RelativeLayout) v.findViewById(R.id.rl_item_message);
                v.setTag(this);
            }
        }

        /**
         * Returns null for null input. An IOException from the writer yields an empty string
         * instead of throwing.
         */
        public String unescapeJava(String str) {
            String retVal = null;
            try {
                if (str == null) {
                    return null;
                }
                StringWriter writer = new StringWriter(str.length());
                unescapeJava(writer, str);
                retVal = writer.toString();
            } catch (IOException e) {
                retVal = "";
                e.printStackTrace();
            }


            return retVal;
        }

        public void unescapeJava(Writer out, String str) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("The Writer must not be null");
            }
            if (str == null) {
                return;
            }
            int sz = str.length();
            StringBuilder unicode = new StringBuilder(4);
            boolean hadSlash = false;
            boolean inUnicode = false;
            for (int i = 0; i < sz; i++) {
                char ch = str.charAt(i);
                if (inUnicode) {
                    // if in unicode, then we're reading unicode
                    // values in somehow
                    unicode.append(ch);
                    // Only once four characters are collected are they parsed as hex into one
                    // UTF-16 char; both flags are then reset.
                    if (unicode.length() == 4) {
                        // unicode now contains the four hex digits
                        // which represents our unicode character
                        try {
                            int value = Integer.parseInt(unicode.toString(), 16);
                            out.write((char) value);
                            unicode.setLength(0);
                            inUnicode = false;
                            hadSlash = false;
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    continue;
                }
                if (hadSlash) {
                    hadSlash = false;
                    switch (ch) {
                        case '\\':
                            out.write('\\');
                            break;
                        case '\'':
                            out.write('\'');
                            break;
                        case '\"':
                            out.write('"');
                            break;
                        case 'r':
                            out.write('\r');
                            break;
                        case 'f':
                            out.write('\f');
                            break;
                        case 't':
                            out.write('\t');
                            break;
                        case 'n':
                            out.write('\n');
                            break;
                        case 'b':
                            out.write('\b');
                            break;
                        case 'u': {
                            // uh-oh, we're in unicode country....
                            inUnicode = true;
                            break;
                        }
                        default:
                            out.write(ch);
                            break;
                    }
                    continue;
                } else if (ch == '\\') {
                    hadSlash = true;
                    continue;
                }
                out.write(ch);
            }
            // A lone backslash at the very end has nothing to escape and is written out as is.
            if (hadSlash) {
                out.write('\\');
            }
        }

        /**
         * Marks every row in the adapter's current list read locally and redraws. It is called
         * alongside the presenter's read update in showPop.
         */
        public void allRead() {
            if (messages != null) {
                for (JPushMessageInfo msg : messages) {
                    msg.status = 1;
                }
            }
            notifyDataSetChanged();
        }
    }
}
