/*
 * Renders the follow-up plan list: one card per FollowListInfo, each holding a nested ListView of
 * the plan's stages. The outer getView binds the doctor header, badges and an expired look, then
 * gives every card its own MyAdapter. Tapping the operation row expands or collapses that nested
 * list, and the stages are loaded only on expand, or at once when the outer list holds a single
 * card. MyAdapter works out which stage is current by comparing the server's current time with
 * each stage's date. Row styling and the click gate both depend on that index. Opening a started
 * stage launches DataActivity for a result.
 */
package com.garvefen.hp.app.followup.mainfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.FollowListInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FollowMainFollowAdapter extends BaseAdapter {

    /**
     * Used to inflate both row layouts, to read string resources and, in the stage click handler,
     * to start DataActivity, where it is cast to BaseActivity. A context of any other type throws
     * ClassCastException on that click.
     */
    private final Context context;

    /**
     * Backs the outer list. Starts empty, so getCount is 0 until setDatas or addDatas supplies
     * rows.
     */
    private ArrayList<FollowListInfo> datas = new ArrayList<>();
    private DateUtils mDateUtils = new DateUtils();

    public FollowMainFollowAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty argument is ignored, so the previous rows stay on screen rather than being
     * cleared. A non-empty list replaces the reference itself and is not copied, so a later
     * addDatas appends into the caller's list.
     */
    public void setDatas(ArrayList<FollowListInfo> datas) {
        if (datas != null && datas.size() > 0) {
            this.datas = datas;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a further page to the current list and refreshes. Null or empty input changes
     * nothing and triggers no redraw.
     */
    public void addDatas(ArrayList<FollowListInfo> datas) {
        if (datas != null && datas.size() > 0) {
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live backing list, so changes made by the caller show up only after the next
     * notifyDataSetChanged.
     */
    public ArrayList<FollowListInfo> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across setDatas or addDatas.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FollowListInfo followListInfo = datas.get(position);
        View view = convertView;
        Holder holder = null;
        // A new view is inflated only when there is nothing to recycle. Otherwise the Holder
        // stored in the tag is reused, which avoids repeated findViewById lookups.
        if (view == null) {
            view = View.inflate(context, R.layout.item_follow_list, null);
            holder = new Holder(view);
            view.setTag(holder);
        }
        if (holder == null) {
            holder = (Holder) view.getTag();
        }

        BitmapUtils.loadXjkPic(followListInfo.getDoctorPhoto(), context, holder.mIvDocPhoto, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        holder.mTvDocName.setText(followListInfo.getDoctorName());
        holder.mTvDocHospital.setText(followListInfo.getDoctorWork());
        holder.mTvOperationName.setText(followListInfo.getOperationType());

        // Profession and department rows collapse with GONE when empty, so no blank gap is left in
        // the header.
        if(TextUtils.isEmpty(followListInfo.getDoctorProfession())){
            holder.mTvProfession.setVisibility(View.GONE);
        } else {
            holder.mTvProfession.setVisibility(View.VISIBLE);
            holder.mTvProfession.setText(followListInfo.getDoctorProfession());
        }

        if(TextUtils.isEmpty(followListInfo.getDoctorDepartment())){
            holder.mTvDepartment.setVisibility(View.GONE);
        }else {
            holder.mTvDepartment.setVisibility(View.VISIBLE);
            holder.mTvDepartment.setText(followListInfo.getDoctorDepartment());
        }

        // The unread badge shows the count only when it is positive. Zero or a negative value
        // hides it.
        if (followListInfo.getPatientUnReadMsgNum() > 0) {
            holder.mTvRadMessage.setText(String.valueOf(followListInfo.getPatientUnReadMsgNum()));
            holder.mTvRadMessage.setVisibility(View.VISIBLE);
        } else {
            holder.mTvRadMessage.setVisibility(View.GONE);
        }

        // Any non-zero deleteFlag marks the plan as ended: the overtime icon shows and the header
        // gets the disabled background. The same flag is passed to DataActivity from the stage
        // click.
        if (followListInfo.getDeleteFlag() != 0) {
            holder.mIvOverTime.setVisibility(View.VISIBLE);
            holder.mClDocInfo.setBackgroundResource(R.drawable.visi_list_title_bg_disable);
        } else {
            holder.mClDocInfo.setBackgroundResource(R.drawable.visi_list_title_bg);
            holder.mIvOverTime.setVisibility(View.GONE);
        }

        // A fresh nested adapter is created on every bind, so expansion state is not remembered
        // when a card scrolls away. It is rebuilt from the single-row rule below each time the
        // card is bound.
        final MyAdapter myAdapter = new MyAdapter();
        holder.listView.setAdapter(myAdapter);
        // With one card the stages are loaded straight away. setDetailDatas runs before
        // setFollowUpDetailInfo, so its own window search is skipped (no info yet), and the second
        // call computes mCurrentItem.
        if (datas.size() == 1) {//如果列表只有一条数据，则默认展开列表。
            holder.listView.setVisibility(View.VISIBLE);
            holder.mTvFollowUpProgress.setVisibility(View.VISIBLE);
            myAdapter.setDetailDatas(followListInfo.getVisitPlanContent());
            myAdapter.setFollowUpDetailInfo(followListInfo);
            holder.mIvDetailArrow.setImageResource(R.drawable.visit_arrow_ico);
        } else {
            holder.listView.setVisibility(View.GONE);
            holder.mTvFollowUpProgress.setVisibility(View.GONE);
            holder.mIvDetailArrow.setImageResource(R.drawable.visit_arrow_right_ico);

        }
        // The anonymous listener needs a final reference. It captures this card's holder, adapter
        // and data, so a later rebind installs a new listener instead of reusing a stale one.
        final Holder finalHolder = holder;
        holder.mLlOperationInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing only hides the views and leaves the nested adapter's data in place.
                if (finalHolder.listView.getVisibility() == View.VISIBLE) {
                    finalHolder.listView.setVisibility(View.GONE);
                    finalHolder.mTvFollowUpProgress.setVisibility(View.GONE);
                    finalHolder.mIvDetailArrow.setImageResource(R.drawable.visit_arrow_right_ico);
                } else {
                    finalHolder.listView.setVisibility(View.VISIBLE);
                    // Each expand reloads the stages. From the second expand on,
                    // mFollowUpDetailInfo is already set, so setDetailDatas also runs its own
                    // window search before setFollowUpDetailInfo recomputes the index.
                    myAdapter.setDetailDatas(followListInfo.getVisitPlanContent());
                    myAdapter.setFollowUpDetailInfo(followListInfo);
                    finalHolder.mTvFollowUpProgress.setVisibility(View.VISIBLE);
                    finalHolder.mIvDetailArrow.setImageResource(R.drawable.visit_arrow_ico);
                }
            }
        });
        return view;
    }

    /**
     * View cache for one stage row of item_followup_detail. It is filled once per inflated view
     * and read back from the tag when the row is recycled.
     */
    public class FollowDetailHolder {

        View mIvLineShort;
        ImageView mIvCircle;
        View mIvLineLong;
        TextView mTvFollowName;
        TextView mTvFollowDate;
        TextView mTvCheckFile;
        TextView mTvUploadFile;
        TextView mTvYetToBeDo;
        ImageView mIvCheckFileArrow;
        ImageView mIvDocReaded;
        TextView mTvCheckObject;
        ConstraintLayout mClTop;
        LinearLayout mLlItemContent;
        TextView mTvNewMessageNotice;

        public FollowDetailHolder(View view) {
            mIvLineShort = view.findViewById(R.id.view_line_short);
            mIvCircle = (ImageView) view.findViewById(R.id.iv_circle);
            mIvLineLong = view.findViewById(R.id.view_line_long);

            mIvCheckFileArrow = (ImageView) view.findViewById(R.id.iv_check_file_arror);
            mIvDocReaded = (ImageView) view.findViewById(R.id.iv_doc_readed);
            mClTop = (ConstraintLayout) view.findViewById(R.id.cl_top);
            mTvFollowName = (TextView) view.findViewById(R.id.tv_follow_name);
            mTvFollowDate = (TextView) view.findViewById(R.id.tv_follow_date);
            mTvCheckFile = (TextView) view.findViewById(R.id.tv_check_file);
            mTvUploadFile = (TextView) view.findViewById(R.id.tv_upload_file);
            mTvYetToBeDo = (TextView) view.findViewById(R.id.tv_yet_to_be_do);
            mTvNewMessageNotice = (TextView) view.findViewById(R.id.tv_new_message_notice);

            mTvCheckObject = (TextView) view.findViewById(R.id.tv_check_object);
            mLlItemContent = (LinearLayout) view.findViewById(R.id.item_content);
        }
    }

    /**
     * Nested adapter for one plan's stages. It keeps its own copy of the stage list plus the plan
     * info that supplies the current time, the flow id, the delete flag and the doctor id used by
     * the click handler.
     */
    class MyAdapter extends BaseAdapter {

        /**
         * Copied from the plan in setFollowUpDetailInfo and sent to DataActivity as the followId
         * extra.
         */
        private String followId;
        private final List<VisitPlanContentBean> detailDatas = new ArrayList<>();
        /**
         * Index of the stage whose date window holds today. It is -1 until computed or while
         * today is before the first stage, and detailDatas.size() when setFollowUpDetailInfo finds
         * no window after that. Row styling and the click handler both compare positions against it.
         */
        private int mCurrentItem = -1;

        private FollowListInfo mFollowUpDetailInfo;

        /**
         * Copies the given stages into the adapter's own list, so later changes to the caller's
         * list do not affect the rows. It writes mCurrentItem only when a window matches, so on no
         * match the earlier value stays until setFollowUpDetailInfo runs.
         */
        public void setDetailDatas(List<VisitPlanContentBean> detailDatas) {
            this.detailDatas.clear();
            this.detailDatas.addAll(detailDatas);
            if (mFollowUpDetailInfo != null) {
                for (int i = 0; i < detailDatas.size(); i++) {
                    VisitPlanContentBean visitPlanContentBean = detailDatas.get(i);
                    VisitPlanContentBean visitPlanContentBean2 = null;
                    if (i < detailDatas.size() - 1) {
                        visitPlanContentBean2 = detailDatas.get(i + 1);
                    }
                    if (visitPlanContentBean2 != null) {
                        // A stage owns the half-open range from its date up to the next stage's
                        // date. Example with stages on day 0, 30 and 90 and today on day 45: stage
                        // 0 fails (45 is not before 30), stage 1 matches (45 is from 30 up to
                        // before 90), so mCurrentItem becomes 1.
                        if (DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() >= DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() < DateUtils.parse_yyyyMMdd(visitPlanContentBean2.getAfterOperationTime()).getTime()) {
                            mCurrentItem = i;
                            break;
                        }
                    } else {
                        // The last stage has no successor, so its window closes 180 days after its
                        // date, inclusive. 180*24*60*60 is 15,552,000 and fits in an int;
                        // multiplying by 1000L turns it into the long 15,552,000,000 ms before it
                        // is added to getTime().
                        if (DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() >= DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() <= (DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() + 180 * 24 * 60 * 60 * 1000L)) {
                            mCurrentItem = i;
                            break;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Stores the plan and recomputes mCurrentItem from scratch. If the stage list is empty,
         * mCurrentItem keeps whatever value it had before.
         */
        public void setFollowUpDetailInfo(FollowListInfo followUpDetailInfo) {
            this.mFollowUpDetailInfo = followUpDetailInfo;
            followId = followUpDetailInfo.getFlowId();
            if (detailDatas != null && detailDatas.size() > 0) {
                // Starting at size() means that when today falls in no window every row counts as
                // earlier than the current one. That happens more than 180 days after the last
                // date. All rows then show as past and all open on click. Before the first date it
                // is -1 instead, so no stage has started. This method does not notify, so callers
                // fill the list with setDetailDatas first, and that call notifies.
                mCurrentItem = detailDatas.size();
                // Today and each stage date both pass through parse_yyyyMMdd before their
                // getTime() values are compared. Example: first stage on day 10 and today on day 5
                // gives -1, which leaves no row earlier than or equal to the current one.
                if (DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() < DateUtils.parse_yyyyMMdd(detailDatas.get(0).getAfterOperationTime()).getTime()) {
                    mCurrentItem = -1;
                    return;
                }
                // Same search as in setDetailDatas, but it returns on the first match. Example
                // with stages on day 0, 30 and 90: today on day 270 matches the last stage (90 +
                // 180 = 270, and the end is inclusive). Today on day 271 matches nothing, so the
                // result stays at size 3.
                for (int i = 0; i < detailDatas.size(); i++) {
                    VisitPlanContentBean visitPlanContentBean = detailDatas.get(i);
                    VisitPlanContentBean visitPlanContentBean2 = null;
                    if (i < detailDatas.size() - 1) {
                        visitPlanContentBean2 = detailDatas.get(i + 1);
                    }
                    if (visitPlanContentBean2 != null) {
                        if (DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() >= DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() < DateUtils.parse_yyyyMMdd(visitPlanContentBean2.getAfterOperationTime()).getTime()) {
                            mCurrentItem = i;
                            return;
                        }
                    } else {
                        if (DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() >= DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() && DateUtils.parse_yyyyMMdd(DateUtils.format_yyyyMMdd(mFollowUpDetailInfo.getCurrentSystemTime())).getTime() <= (DateUtils.parse_yyyyMMdd(visitPlanContentBean.getAfterOperationTime()).getTime() + 180 * 24 * 60 * 60 * 1000L)) {
                            mCurrentItem = i;
                            return;
                        }
                    }
                }
            }

        }

        /**
         * Exposes the adapter's internal list itself. The click handler serialises this same list
         * to JSON.
         */
        public List<VisitPlanContentBean> getDetailDatas() {
            return detailDatas;
        }

        @Override
        public int getCount() {
            return detailDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return detailDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Stage rows reuse views the same way the outer adapter does, so every style below
            // sets each state explicitly.
            final VisitPlanContentBean visitPlanContentBean = detailDatas.get(position);
            View view = convertView;
            FollowDetailHolder holder = null;
            if (view == null) {
                view = View.inflate(FollowMainFollowAdapter.this.context, R.layout.item_followup_detail, null);
                holder = new FollowDetailHolder(view);
                view.setTag(holder);
            }
            if (holder == null) {
                holder = (FollowDetailHolder) view.getTag();
            }

            // Stages with no description get the custom_date label instead of an empty title.
            String afterOperationDesc = visitPlanContentBean.getAfterOperationDesc();
            if (TextUtils.isEmpty(afterOperationDesc)) {
                afterOperationDesc = context.getString(R.string.custom_date);
            }

            // Builds the label followed by all inspection project names joined by "、". The span
            // pass further down rebuilds the same offsets with the same joining rule, so the two
            // must stay in step.
            final StringBuilder mTvCheckObjectText = new StringBuilder(context.getString(R.string.follow_up_object) + ":");
            boolean isUploadFlag = false;
            boolean isDocReadFlag = false;
            for (int k = 0; k < visitPlanContentBean.getInspectionProject().size(); k++) {
                if (k < visitPlanContentBean.getInspectionProject().size() - 1) {
                    mTvCheckObjectText.append(visitPlanContentBean.getInspectionProject().get(k).getInspectionProjectName()).append("、");
                } else {
                    mTvCheckObjectText.append(visitPlanContentBean.getInspectionProject().get(k).getInspectionProjectName());
                }
                // isUploadFlag becomes true when at least one project has uploadStatus 1.
                if (visitPlanContentBean.getInspectionProject().get(k).getUploadStatus() == 1) {
                    isUploadFlag = true;
                }
                // isDocReadFlag becomes true when at least one project has
                // doctorInspectionReadFlag 0.
                if (visitPlanContentBean.getInspectionProject().get(k).getDoctorInspectionReadFlag() == 0){
                    isDocReadFlag = true;
                }
            }

            if (visitPlanContentBean.getPatientContentUnReadMessageCount() != 0) {
                holder.mTvNewMessageNotice.setVisibility(View.VISIBLE);
            } else {
                holder.mTvNewMessageNotice.setVisibility(View.GONE);
            }

            // The read icon shows only when something was uploaded and no project has read flag 0.
            // The two non-started branches below hide it again whatever these flags say.
            if(isUploadFlag && !isDocReadFlag){
                holder.mIvDocReaded.setVisibility(View.VISIBLE);
            }else {
                holder.mIvDocReaded.setVisibility(View.GONE);
            }
            final FollowDetailHolder finalHolder = holder;

            holder.mTvFollowName.setText(afterOperationDesc);
            holder.mTvFollowDate.setText(visitPlanContentBean.getAfterOperationTime());

            // Earlier rows are those before mCurrentItem. When mCurrentItem is -1 none qualify,
            // and when it equals the stage count all rows do. These rows get grey text, a grey
            // timeline, the finished circle and the check-file link.
            if (mCurrentItem >= 0 && position < mCurrentItem) {

                holder.mIvLineShort.setVisibility(View.VISIBLE);
                holder.mIvCircle.setVisibility(View.VISIBLE);
                holder.mIvLineLong.setVisibility(View.VISIBLE);

                // The first row's upper line is transparent, so the timeline starts at the first
                // circle.
                if (position == 0) {
                    finalHolder.mIvLineShort.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    finalHolder.mIvLineShort.setBackgroundColor(0xffdfdfdf);
                }

                // The last row hides its lower line, so the timeline ends at the last circle. The
                // same rule repeats in every branch.
                if (position != detailDatas.size() - 1) {
                    holder.mIvLineLong.setBackgroundColor(0xffdfdfdf);
                    holder.mIvLineLong.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvLineLong.setVisibility(View.GONE);
                }
                holder.mIvLineLong.setBackgroundColor(0xffdfdfdf);
                holder.mIvCircle.setImageResource(R.drawable.followup_item_circle_over);

                holder.mTvCheckFile.setVisibility(View.VISIBLE);
                holder.mTvUploadFile.setVisibility(View.GONE);
                holder.mTvYetToBeDo.setVisibility(View.GONE);
                holder.mIvCheckFileArrow.setVisibility(View.VISIBLE);
                holder.mClTop.setBackgroundResource(R.drawable.bg_follow_item_top_white);
                holder.mTvFollowName.setTextColor(0xffb4b4b4);
                holder.mTvFollowDate.setTextColor(0xffb4b4b4);

            } else if (position == mCurrentItem) {

                // The current stage gets the light-blue header, the orange lower line and the
                // upload action.
                holder.mIvLineShort.setVisibility(View.VISIBLE);
                holder.mIvCircle.setVisibility(View.VISIBLE);
                holder.mIvLineLong.setVisibility(View.VISIBLE);
                if (position == 0) {
                    finalHolder.mIvLineShort.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    finalHolder.mIvLineShort.setBackgroundColor(0xffdfdfdf);
                }
                if (position != detailDatas.size() - 1) {
                    holder.mIvLineLong.setBackgroundColor(0xffffb521);
                    holder.mIvLineLong.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvLineLong.setVisibility(View.GONE);
                }
                holder.mIvLineLong.setBackgroundColor(0xffffb521);
                holder.mIvCircle.setImageResource(R.drawable.followup_item_circle);

                holder.mTvCheckFile.setVisibility(View.GONE);
                holder.mTvUploadFile.setVisibility(View.VISIBLE);
                holder.mTvYetToBeDo.setVisibility(View.GONE);
                holder.mIvCheckFileArrow.setVisibility(View.GONE);
                holder.mClTop.setBackgroundResource(R.drawable.bg_follow_item_top_light_blue);
                holder.mTvFollowName.setTextColor(0xff050505);
                holder.mTvFollowDate.setTextColor(0xff565656);

            } else if (position - mCurrentItem == 1) {

                // The stage right after the current one is marked as yet to be done. With
                // mCurrentItem at -1, position 0 lands here because 0 - (-1) is 1, so the first
                // stage looks upcoming before any stage has started.
                holder.mIvLineShort.setVisibility(View.VISIBLE);
                holder.mIvCircle.setVisibility(View.VISIBLE);
                holder.mIvLineShort.setBackgroundColor(0xffffb521);
                holder.mIvCircle.setImageResource(R.drawable.followup_item_circle);

                finalHolder.mIvLineShort.setVisibility(View.VISIBLE);
                finalHolder.mIvLineShort.setBackgroundColor(0xffffb521);
                finalHolder.mIvCircle.setVisibility(View.VISIBLE);
                finalHolder.mIvCircle.setImageResource(R.drawable.followup_item_circle);
                if (position != detailDatas.size() - 1) {
                    finalHolder.mIvLineLong.setBackgroundColor(0xffffb521);
                    finalHolder.mIvLineLong.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.mIvLineLong.setVisibility(View.GONE);
                }
                finalHolder.mTvCheckFile.setVisibility(View.GONE);
                holder.mTvUploadFile.setVisibility(View.GONE);
                holder.mTvYetToBeDo.setVisibility(View.VISIBLE);
                finalHolder.mIvCheckFileArrow.setVisibility(View.GONE);
                finalHolder.mIvDocReaded.setVisibility(View.GONE);
                holder.mClTop.setBackgroundResource(R.drawable.bg_follow_item_top_white);
                holder.mTvFollowName.setTextColor(0xff050505);
                holder.mTvFollowDate.setTextColor(0xff565656);

            } else {

                // Later stages: the short line and circle are first set invisible and then made
                // visible again just below. The row ends with orange lines, the upcoming circle
                // and the yet-to-be-done tag.
                holder.mIvLineShort.setVisibility(View.INVISIBLE);
                holder.mIvCircle.setVisibility(View.INVISIBLE);

                finalHolder.mIvLineShort.setVisibility(View.VISIBLE);
                finalHolder.mIvLineShort.setBackgroundColor(0xffffb521);
                finalHolder.mIvCircle.setVisibility(View.VISIBLE);
                finalHolder.mIvCircle.setImageResource(R.drawable.followup_item_circle);
                if (position != detailDatas.size() - 1) {
                    finalHolder.mIvLineLong.setBackgroundColor(0xffffb521);
                    finalHolder.mIvLineLong.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.mIvLineLong.setVisibility(View.GONE);
                }
                holder.mTvCheckFile.setVisibility(View.GONE);
                holder.mTvUploadFile.setVisibility(View.GONE);
                holder.mTvYetToBeDo.setVisibility(View.VISIBLE);
                finalHolder.mIvCheckFileArrow.setVisibility(View.GONE);
                finalHolder.mIvDocReaded.setVisibility(View.GONE);
                holder.mClTop.setBackgroundResource(R.drawable.bg_follow_item_top_white);
                holder.mTvFollowName.setTextColor(0xff050505);
                holder.mTvFollowDate.setTextColor(0xff565656);
            }
            // Highlight the uploaded inspection projects in the check object text
            SpannableStringBuilder spanText = new SpannableStringBuilder(mTvCheckObjectText.toString());
            // tempText tracks how much of the label text is already consumed, so its length is the
            // start offset of the next name. Example: a 5-character prefix and a first name of 3
            // characters plus "、" colour the range from 5 to 9 when that project is uploaded.
            // tempText then grows to 9 characters.
            String tempText = context.getString(R.string.follow_up_object) + ":";
            for (int k = 0; k < visitPlanContentBean.getInspectionProject().size(); k++) {
                String ss;
                if (k < visitPlanContentBean.getInspectionProject().size() - 1) {
                    ss = visitPlanContentBean.getInspectionProject().get(k).getInspectionProjectName() + "、";
                } else {
                    ss = visitPlanContentBean.getInspectionProject().get(k).getInspectionProjectName();
                }
                if (visitPlanContentBean.getInspectionProject().get(k).getUploadStatus() == 1) {
                    // Only projects with uploadStatus 1 are coloured, and the range includes the
                    // trailing "、" for every name except the last.
                    spanText.setSpan(new ForegroundColorSpan(0xff12b8f6), tempText.length(), tempText.length() + ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tempText += ss;
            }
            holder.mTvCheckObject.setText(spanText);

            // The click rule uses mCurrentItem as it is when the tap happens, not as it was when
            // the row was bound.
            holder.mLlItemContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stages after the current one only show the not-started toast. With
                    // mCurrentItem at -1 every stage is blocked, and at the stage count every
                    // stage opens.
                    if (position > mCurrentItem) {
                        ToastUtils.show(context, context.getString(R.string.followup_un_start_notice));
                    } else {
                        Intent intent = new Intent(context, DataActivity.class);
                        // DataActivity receives the whole stage list as JSON plus the tapped
                        // index, so it can show neighbouring stages without another adapter call.
                        intent.putExtra("plantPosition", position);
                        intent.putExtra("allData", JsonUtils.toJson(detailDatas));
                        intent.putExtra("followId", followId);
                        // True only for stages before the current one, so the current stage opens
                        // as not overdue.
                        intent.putExtra("ext_over_time_status", position < mCurrentItem);
                        intent.putExtra("deleteFlag", mFollowUpDetailInfo.getDeleteFlag());
                        intent.putExtra("doctorId", mFollowUpDetailInfo.getDoctorId());
                        ((BaseActivity) context).startActivityForResult(intent, 1000);
                    }
                }
            });
            return view;
        }
    }

    /**
     * View cache for one plan card of item_follow_list, stored in the view tag by the outer
     * getView.
     */
    private class Holder {
        TextView mTvDocName;
        TextView mTvDocHospital;
        TextView mTvOperationName;
        ImageView mIvDocPhoto;
        ListView listView;
        TextView mTvCheckDetail;
        TextView mTvFollowUpProgress;
        TextView mTvRadMessage;
        TextView mTvDepartment;
        TextView mTvProfession;
        ImageView mIvDetailArrow;
        ImageView mIvOverTime;
        ConstraintLayout mClDocInfo;
        LinearLayout mLlOperationInfo;


        public Holder(View view) {
            mTvDocName = (TextView) view.findViewById(R.id.tv_doc_name);
            mTvDocHospital = (TextView) view.findViewById(R.id.tv_doc_hospital);
            mTvOperationName = (TextView) view.findViewById(R.id.tv_operation_name);
            mIvDocPhoto = (ImageView) view.findViewById(R.id.iv_doc_avatar);
            listView = (ListView) view.findViewById(R.id.listView);
            mTvCheckDetail = (TextView) view.findViewById(R.id.tv_check_detail);
            mTvFollowUpProgress = (TextView) view.findViewById(R.id.tv_follow_progress);
            mTvRadMessage = (TextView) view.findViewById(R.id.tv_rad_message);
            mTvDepartment = (TextView) view.findViewById(R.id.tv_department);
            mTvProfession = (TextView) view.findViewById(R.id.tv_profession);
            mIvDetailArrow = (ImageView) view.findViewById(R.id.iv_detail_arrow);
            mIvOverTime = (ImageView) view.findViewById(R.id.iv_overtime);
            mClDocInfo = (ConstraintLayout) view.findViewById(R.id.cl_doc_info);
            mLlOperationInfo = (LinearLayout) view.findViewById(R.id.ll_operation_info);
        }

    }

}
