/*
 * Shows one follow-up's doctor header and its list of visit plans, identified by the "followId"
 * intent extra. The presenter loads the data and answers through the FollowUpDetailView callbacks:
 * updateTitleAndDate fills the header, updateData fills the list, and dataIsBeDelete closes the
 * screen. The activity is registered on EventBus from onCreate to onDestroy, so a
 * FollowDetailFreshEvent triggers a reload. Tapping a plan or an inspection item opens another
 * screen for a result. Request 1000 results replace the whole list, and request 1001 results mark
 * a single inspection item as uploaded.
 */
package com.garvefen.hp.app.followup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.app.followup.detail.FollowUpDetailPresenter;
import com.garvefen.hp.app.followup.detail.FollowUpDetailView;
import com.garvefen.hp.app.record.AddRecordActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 功能介绍：随访检查详情界面
 */
public class FollowUpDetailActivity extends BaseActivity implements FollowUpDetailView, OnRefreshListener, OnLoadMoreListener {

    /**
     * Callers put the follow id under this key; the same literal "followId" is used when passing
     * the id on to DataActivity.
     */
    public static final String KEY_FOLLOW_ID = "followId";
    /**
     * The adapter attached to the list; onRefresh and onActivityResult read and edit its live
     * list.
     */
    private MyAdapter adapter;

    private SmartRefreshLayout springView;
    private String followId;
    private FollowUpDetailPresenter presenter;
    /**
     * Set only by updateTitleAndDate; every click handler below reads its delete flag and doctor
     * id, so clicks rely on that callback having run first.
     */
    private FollowUpDetailInfo mFollowUpDetailInfo;
    private TextView mTvDocName;
    private TextView mTvDocHospital;
    private ImageView mIvDocPhoto;
    private ListView listView;
    private TextView mTvOperationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up_detail);
        // Registration is paired with the unregister in onDestroy, which also runs when initData
        // returns early.
        EventBus.getDefault().register(this);
        title().setTitle(R.string.detail).setLeftClick(() -> this.finish());
        presenter = new FollowUpDetailPresenter(this);
        // Views and the adapter must exist before initData starts a load, since the presenter
        // callbacks write into them.
        initView();
        initData();
    }

    private void initData() {
        followId = getIntent().getStringExtra(KEY_FOLLOW_ID);
        // With no id, the screen only toasts and stays empty; followId is left null or empty, and
        // a later pull-to-refresh on the empty list passes that value to the presenter.
        if (TextUtils.isEmpty(followId)) {
            ToastUtils.show(this, getString(R.string.data_error));
            return;
        }
        presenter.getData(followId);
        presenter.updateFollowUnreadFlag(followId);
    }

    private void initView() {

        mTvDocName = (TextView) findViewById(R.id.tv_doc_name);
        mTvDocHospital = (TextView) findViewById(R.id.tv_doc_hospital);
        mTvOperationName = (TextView) findViewById(R.id.tv_operation_name);
        mIvDocPhoto = (ImageView) findViewById(R.id.iv_doc_avatar);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        springView = (SmartRefreshLayout) findViewById(R.id.springView);
        springView.setOnRefreshListener(this);
        springView.setOnLoadMoreListener(this);
    }

    @Override
    public void updateTitleAndDate(String title, String date, FollowUpDetailInfo bean) {
        // Kept for the click handlers, which forward its delete flag and doctor id.
        mFollowUpDetailInfo = bean;
        mTvDocName.setText(bean.getDoctorName());
        mTvDocHospital.setText(bean.getDoctorWork());
        // man_img is passed as both the placeholder and the error image.
        BitmapUtils.loadXjkPic(bean.getDoctorPhoto(), this, mIvDocPhoto, R.drawable.man_img, R.drawable.man_img, 2, null);
        mTvOperationName.setText(bean.getOperationType());
    }

    @Override
    public void updateData(List<VisitPlanContentBean> datas) {
        // Stops any running refresh or load-more animation first; setDatas then copies the
        // elements into the adapter's own list.
        finishRefreshAndLoadMore(springView);
        adapter.setDatas(datas);
    }


    @Override
    public void dataIsBeDelete() {
        // Receivers get the id read from the intent in initData.
        EventBus.getDefault().post(new FollowBeDeleteEvent(this.followId));
        toast(getString(R.string.this_follow_have_delete));
        finish();
    }

    /**
     * Uses EventBus's default posting thread mode, so this runs on the thread that posted the
     * event and reloads with the stored followId.
     */
    @Subscribe
    public void doFresh(FollowDetailFreshEvent fresh) {
        presenter.getData(followId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 comes from the DataActivity launches. Only result code 200 (not RESULT_OK)
        // is accepted, and the "datas" JSON then replaces the whole plan list.
        if (requestCode == 1000) {
            if (resultCode != 200) return;
            List<VisitPlanContentBean> list = JsonUtils.fromJson(data.getStringExtra("datas"), new TypeToken<List<VisitPlanContentBean>>() {
            }.getType());
            adapter.setDatas(list);
        } else if (requestCode == 1001) {
            if (resultCode != RESULT_OK) return;
            String record = data.getStringExtra("key_data");
            RecordInfo info = JsonUtils.fromJson(record, RecordInfo.class);
            // Missing positions default to 0, which means the first plan and its first item.
            int plantPosition = data.getIntExtra("plantPosition", 0);
            int tagPosition = data.getIntExtra("tagPosition", 0);
            List<VisitPlanContentBean> datas = adapter.getDatas();
            // This guards only against an empty list; the two positions are not checked against
            // the list sizes.
            if (datas == null || datas.size() <= 0) return;
            InspectionProjectBean bean = datas.get(plantPosition).getInspectionProject().get(tagPosition);
            // Example: plantPosition 2 and tagPosition 1 update the third plan's second item. With
            // an archive id and upload status 1, a type 0 item then binds with the blue background
            // in ObjectAdapter.
            bean.setArchiveId(info.archiveId);
            bean.setUploadStatus(1);
            adapter.notifyDataSetChanged();
            updateDatas(true);
            XJKLog.i(TAG, info.toString());
        }
    }
    public void updateDatas(boolean allData) {
        showLoading(getString(R.string.uploading));
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Nothing is paged, so load-more ends at once.
        refreshLayout.finishLoadMore();
    }

    @Override
    public void onRefresh(@android.support.annotation.NonNull RefreshLayout refreshLayout) {
        // A pull reloads only when the list is empty; with data shown, it just stops the
        // animation, and reloading then comes from FollowDetailFreshEvent.
        if (adapter.getDatas().size() == 0) {
            presenter.getData(followId);
        } else {
            finishRefreshAndLoadMore(springView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 计划/内容
     */
    private class PlanModelAdapter extends BaseAdapter {
        /**
         * Final, so getDatas always returns this same list; setDatas only replaces its contents.
         */
        private final List<VisitPlanContentBean> datas = new ArrayList<>();

        public void setDatas(List<VisitPlanContentBean> datas) {
            this.datas.clear();
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }

        public List<VisitPlanContentBean> getDatas() {
            return datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public VisitPlanContentBean getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final VisitPlanContentBean item = datas.get(position);
            Holder holder;
            if (null == convertView) {
                convertView = View.inflate(parent.getContext(), R.layout.list_item_model, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A new layout manager and ObjectAdapter are made on every bind, so a recycled row
            // never keeps the grid of the plan it showed before.
            holder.mRvObjects.setLayoutManager(new GridLayoutManager(parent.getContext(), 2));
            final ArrayList<InspectionProjectBean> list = new ArrayList<>();
            ObjectAdapter objectAdapter = new ObjectAdapter(list, position, datas);
            // The adapter holds the same list object, so the addAll below shows up once
            // notifyDataSetChanged is called.
            holder.mRvObjects.setAdapter(objectAdapter);
            holder.mRvObjects.setNestedScrollingEnabled(false);
            if (TextUtils.isEmpty(item.getAfterOperationDesc())) {
                holder.mTvDateDesc.setText(R.string.custom_date);
            } else {
                holder.mTvDateDesc.setText(item.getAfterOperationDesc());
            }

            // The first plan shows no date; later plans show their time after the operation.
            if (position == 0) {
                holder.mTvDate.setText("");
            } else {
                holder.mTvDate.setText(item.getAfterOperationTime());
            }
            // Visibility is reset on every bind because rows are recycled; the delete icon is
            // always hidden.
            holder.mIvBlueCircle.setVisibility(View.VISIBLE);
            holder.mRvObjects.setVisibility(View.VISIBLE);
            holder.mIvTriangle.setVisibility(View.VISIBLE);
            holder.mIvDel.setVisibility(View.GONE);
            holder.mIvYellowCircle.setVisibility(View.VISIBLE);
            holder.mIvBlueCircle.setVisibility(View.VISIBLE);
            holder.mRvObjects.setVisibility(View.VISIBLE);
            list.addAll(item.getInspectionProject());
            objectAdapter.notifyDataSetChanged();
            return convertView;
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        class Holder {
            LinearLayout mLlTime;
            LinearLayout mLlObjects;
            ImageView mIvDel;
            ImageView mIvYellowCircle;
            ImageView mIvBlueCircle;
            TextView mTvDateDesc;
            TextView mTvDate;
            RecyclerView mRvObjects;
            ImageView mIvTriangle;

            Holder(View convertView) {
                mLlTime = (LinearLayout) convertView.findViewById(R.id.ll_time);
                mLlObjects = (LinearLayout) convertView.findViewById(R.id.ll_objects);
                mIvDel = (ImageView) convertView.findViewById(R.id.iv_del);
                mIvYellowCircle = (ImageView) convertView.findViewById(R.id.iv_yellow_circle);
                mIvBlueCircle = (ImageView) convertView.findViewById(R.id.iv_blue_circle);
                mTvDateDesc = (TextView) convertView.findViewById(R.id.tv_date_desc);
                mTvDate = (TextView) convertView.findViewById(R.id.tv_date);
                mRvObjects = (RecyclerView) convertView.findViewById(R.id.rv_objects);
                mIvTriangle = (ImageView) convertView.findViewById(R.id.iv_triangle);
                // Stores itself as the view's tag so recycled rows skip the view lookups.
                convertView.setTag(this);
            }
        }
    }

    /**
     * Shows the inspection items of one plan. currentItem is that plan's index in datas, and datas
     * is the full plan list serialized into DataActivity.
     */
    private class ObjectAdapter extends RecyclerView.Adapter<ObjectAdapter.Holder> {
        private ArrayList<InspectionProjectBean> mInfos;
        private int currentItem;
        private List<VisitPlanContentBean> datas;

        ObjectAdapter(ArrayList<InspectionProjectBean> information, int currentItem, List<VisitPlanContentBean> datas) {
            mInfos = information;
            this.datas = datas;
            this.currentItem = currentItem;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = View.inflate(parent.getContext(), R.layout.list_item_object, null);
            return new Holder(item);
        }

        @Override
        public void onBindViewHolder(ObjectAdapter.Holder holder, int position) {
            // The bound position is sent as tagPosition, and for request 1001 it comes back to
            // locate this item.
            final int position1 = holder.getAdapterPosition();
            final InspectionProjectBean info = mInfos.get(position1);
            // The add icon is always hidden in this grid.
            holder.mIvAdd.setVisibility(View.GONE);
            holder.mTvObjsect.setText(info.getInspectionProjectName());
            holder.mLlObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item that is empty on a follow-up with delete flag 1 only shows the
                    // overdue toast and opens nothing.
                    if (mFollowUpDetailInfo.getDeleteFlag() == 1 && info.isEmpty()) {
                        toast(R.string.this_follow_is_overdue);
                        return;
                    }
                    //跳到数据采集界面
                    if (info.getType() == 2) {
                        Intent intent = new Intent(FollowUpDetailActivity.this, DataActivity.class);
                        intent.putExtra("plantPosition", currentItem);
                        intent.putExtra("tagPosition", position1);
                        intent.putExtra("allData", JsonUtils.toJson(datas));
                        intent.putExtra("followId", followId);
                        intent.putExtra("deleteFlag", mFollowUpDetailInfo.getDeleteFlag());
                        intent.putExtra("doctorId", mFollowUpDetailInfo.getDoctorId());

                        startActivityForResult(intent, 1000);
                        return;
                    }
                    try {
                        // A type 0 item with no archive id opens AddRecordActivity for a new
                        // record under request 1001; every other case opens DataActivity under
                        // request 1000.
                        if (info.getType() == 0 && TextUtils.isEmpty(info.getArchiveId())) {
                            Intent intent = new Intent(FollowUpDetailActivity.this, AddRecordActivity.class);
                            intent.putExtra("startType", 1);
                            intent.putExtra("tagId", info.getInspectionProjectId());
                            intent.putExtra("tagName", info.getInspectionProjectName());
                            intent.putExtra("plantPosition", currentItem);
                            intent.putExtra("tagPosition", position1);
                            intent.putExtra("deleteFlag", mFollowUpDetailInfo.getDeleteFlag());
                            startActivityForResult(intent, 1001);
                        } else {
                            Intent intent = new Intent(FollowUpDetailActivity.this, DataActivity.class);
                            intent.putExtra("plantPosition", currentItem);
                            intent.putExtra("tagPosition", position1);
                            intent.putExtra("allData", JsonUtils.toJson(datas));
                            intent.putExtra("followId", followId);
                            intent.putExtra("deleteFlag", mFollowUpDetailInfo.getDeleteFlag());
                            intent.putExtra("doctorId", mFollowUpDetailInfo.getDoctorId());
                            startActivityForResult(intent, 1000);
                        }
                    } catch (Exception e) {
                        XJKLog.i(TAG, "dev,数据不正确");
                    }
                }
            });
            // Uploaded items are blue with white text; type 0 items also need an archive id.
            // Example: type 1 with status 1 is blue, while type 0 with status 1 and no archive id
            // falls through to the gray stroke style.
            if (info.getType() == 0 && info.getUploadStatus() == 1 && !TextUtils.isEmpty(info.getArchiveId())) {
                holder.mLlObject.setBackgroundResource(R.drawable.bg_project_blue_circle);
                holder.mTvObjsect.setTextColor(Color.WHITE);
            } else if (info.getType() != 0 && info.getUploadStatus() == 1) {
                holder.mLlObject.setBackgroundResource(R.drawable.bg_project_blue_circle);
                holder.mTvObjsect.setTextColor(Color.WHITE);
            } else {
                holder.mLlObject.setBackgroundResource(R.drawable.bg_bt_gray_circle_stroke);
                holder.mTvObjsect.setTextColor(0xff565656);
            }
        }

        @Override
        public int getItemCount() {
            return mInfos.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            private TextView mTvObjsect;
            private ImageView mIvAdd;
            private LinearLayout mLlObject;
            private ImageView mIvRadNewMessage;

            Holder(View itemView) {
                super(itemView);
                mTvObjsect = (TextView) itemView.findViewById(R.id.tv_object);
                mIvAdd = (ImageView) itemView.findViewById(R.id.iv_add);
                mLlObject = (LinearLayout) itemView.findViewById(R.id.ll_object);
                mIvRadNewMessage = (ImageView) itemView.findViewById(R.id.iv_rad_new_message);
            }
        }
    }

    /**
     * Views of one item_followup_detail row, used by MyAdapter.
     */
    public class Holder {
        View mIvLineShort;
        ImageView mIvCircle;
        View mIvLineLong;
        ImageView mIvCheckFileArrow;
        ImageView mIvDocReaded;
        ConstraintLayout mClTop;
        TextView mTvFollowName;
        TextView mTvFollowDate;
        TextView mTvCheckFile;
        TextView mTvUploadFile;
        TextView mTvYetToBeDo;
        TextView mTvNewMessageNotice;
        TextView mTvCheckObject;
        LinearLayout mLlItemContent;

        public Holder(View convertView) {
            mIvLineShort = convertView.findViewById(R.id.view_line_short);
            mIvCircle = (ImageView)convertView.findViewById(R.id.iv_circle);
            mIvLineLong = convertView.findViewById(R.id.view_line_long);
            mIvCheckFileArrow = (ImageView) convertView.findViewById(R.id.iv_check_file_arror);
            mIvDocReaded = (ImageView) convertView.findViewById(R.id.iv_doc_readed);
            mClTop = (ConstraintLayout) convertView.findViewById(R.id.cl_top);
            mTvFollowName = (TextView) convertView.findViewById(R.id.tv_follow_name);
            mTvFollowDate = (TextView) convertView.findViewById(R.id.tv_follow_date);
            mTvCheckFile = (TextView) convertView.findViewById(R.id.tv_check_file);
            mTvUploadFile = (TextView) convertView.findViewById(R.id.tv_upload_file);
            mTvYetToBeDo = (TextView) convertView.findViewById(R.id.tv_yet_to_be_do);
            mTvNewMessageNotice = (TextView) convertView.findViewById(R.id.tv_new_message_notice);
            mTvCheckObject = (TextView) convertView.findViewById(R.id.tv_check_object);
            mLlItemContent = (LinearLayout) convertView.findViewById(R.id.item_content);
        }
    }

    /**
     * The adapter actually set on listView: one row per plan, with its name, date and joined item
     * names.
     */
    public class MyAdapter extends BaseAdapter {
        private final List<VisitPlanContentBean> datas;

        public MyAdapter() {
            datas = new ArrayList<>();
        }

        /**
         * Clears and refills the owned list, so the caller's list can change afterwards without
         * affecting the rows.
         */
        public void setDatas(List<VisitPlanContentBean> mHttpDatas) {
            datas.clear();
            datas.addAll(mHttpDatas);
            notifyDataSetChanged();
        }

        public List<VisitPlanContentBean> getDatas() {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final VisitPlanContentBean item = datas.get(position);
            Holder holder = null;
            // A new row gets a holder stored as its tag; a recycled row takes the holder back from
            // the tag in the next step.
            if (null == convertView) {
                convertView = View.inflate(FollowUpDetailActivity.this, R.layout.item_followup_detail, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            if (holder == null) holder = (Holder) convertView.getTag();
            String afterOperationDesc = item.getAfterOperationDesc();
            if (TextUtils.isEmpty(afterOperationDesc)) {
                afterOperationDesc = getString(R.string.custom_date);
            }
            holder.mTvFollowName.setText(afterOperationDesc);
            holder.mTvFollowDate.setText(item.getAfterOperationTime());
            // The first row's short line gets color 0, which is fully transparent; every other row
            // gets the fixed color.
            if (position == 0) {
                holder.mIvLineShort.setBackgroundColor(0);
            } else {
                holder.mIvLineShort.setBackgroundColor(0xFFFFB521);
            }
            // Names are joined with "、" and no separator after the last one. Example: items A, B,
            // C give "随访项目：A、B、C", and an empty list leaves only the prefix.
            StringBuilder sb = new StringBuilder("随访项目：");
            for (int i = 0; i < item.getInspectionProject().size(); i++) {
                if (i < item.getInspectionProject().size() - 1) {
                    sb.append(item.getInspectionProject().get(i).getInspectionProjectName()).append("、");
                } else {
                    sb.append(item.getInspectionProject().get(i).getInspectionProjectName());
                }
            }
            holder.mTvCheckObject.setText(sb.toString());
            // Tapping a row opens DataActivity for that plan under request 1000, with no
            // tagPosition; the result replaces the list in onActivityResult.
            holder.mLlItemContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FollowUpDetailActivity.this, DataActivity.class);
                    intent.putExtra("plantPosition", position);
                    intent.putExtra("allData", JsonUtils.toJson(datas));
                    intent.putExtra("followId", followId);
                    intent.putExtra("deleteFlag", mFollowUpDetailInfo.getDeleteFlag());
                    intent.putExtra("doctorId", mFollowUpDetailInfo.getDoctorId());
                    startActivityForResult(intent, 1000);
                }
            });
            return convertView;
        }
    }

}
