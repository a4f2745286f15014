/*
 * Shows the ECG records attached to one inspection item of a follow-up, followed by the doctors'
 * advice for it, in a single ListView, and lets the user change which ECGs are attached. The
 * hosting DataActivity supplies the follow id, doctor id and the item (getMinBean), so onAttach
 * must have run before onCreateView reads them. onCreateView copies the item's ECGs into
 * subTimeDate and shows them, then queryAdvice appends AdviceInfo entries behind them. Adding goes
 * through SelectEcgActivity and onActivityResult, and removing goes through removeEcg; both end in
 * updateDatas, which sends the full id list to the server and replaces the local lists and the
 * activity's item only on success. The adapter keeps one extra row, the add slot, between the ECGs
 * and the advice.
 */
package com.garvefen.hp.app.followup.datafragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.SelectEcgActivity;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.EcgBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EcgListFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the network callbacks check it for
     * null so they stop touching the UI once the fragment is detached.
     */
    private DataActivity activity;
    private View view;
    private ListView lvView;
    private MyAdapter adapter;
    /**
     * Backing list for the adapter, mixing types: every rebuild puts the EcgBean entries of the
     * current selection first and any AdviceInfo entries after them, which is the order
     * MyAdapter.getView relies on.
     */
    private final List<Object> datas = new ArrayList<>();
    private LinearLayout llEmpty;
    /**
     * Add-slot view, captured in getView when that row is bound, and passed to
     * DataActivity.showGuide.
     */
    private View tagView;
    /**
     * Last advice list received; updateDatas re-appends it so the advice rows survive a change of
     * ECG selection.
     */
    private List<AdviceInfo> adviceInfos = null;

    /**
     * JSON snapshot of the item's ECG list taken when the view is built, or an empty string when
     * the item has none.
     */
    private String mEcgBeanStr;
    private String mFlowId;
    private String mDoctorId;
    private InspectionProjectBean minBean;
    /**
     * ECGs currently saved for the item; the adapter uses its size to find the add slot. It
     * changes only in onCreateView and after the server accepts an update.
     */
    private ArrayList<EcgBean> subTimeDate = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_follow_ecglist, container, false);
        lvView = view.findViewById(R.id.listView);
        llEmpty = view.findViewById(R.id.ll_empty);
        initView();
        initData();
        subTimeDate.clear();
        if (activity.getMinBean().getEcg() != null) {
            for (EcgBean bean : activity.getMinBean().getEcg()) {
                // A JSON round trip gives subTimeDate its own EcgBean objects, separate from the
                // ones in the activity's item.
                EcgBean subEcgBean = JsonUtils.fromJson(JsonUtils.toJson(bean), EcgBean.class);
                subTimeDate.add(subEcgBean);
            }
        }
        if (activity.getMinBean().getEcg() != null) {
            mEcgBeanStr = new Gson().toJson(activity.getMinBean().getEcg());
        } else {
            mEcgBeanStr = "";
        }
        datas.clear();
        datas.addAll(subTimeDate);
        // The list is always shown here; the add slot row means it is never empty even with no
        // ECGs.
        llEmpty.setVisibility(View.GONE);
        lvView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        if (datas != null && datas.size() > 0) {
            datas.size();
            lvView.post(new Runnable() {
                @Override
                public void run() {
                    // At this point datas holds only ECGs, so index datas.size() is the add slot;
                    // with 3 ECGs it scrolls to position 3.
                    lvView.smoothScrollToPosition(datas.size());
                    // tagView is only set when getView binds the add slot, so the guide is shown
                    // after the scroll has been posted and the list given 500 ms to lay out.
                    lvView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((DataActivity) getActivity()).showGuide(tagView, true);
                            }
                        }
                    }, 500);
                }
            });
        } else {
            // With no ECGs the guide is shown with false as its second argument and without the
            // scroll.
            lvView.post(new Runnable() {
                @Override
                public void run() {
                    ((DataActivity) getActivity()).showGuide(tagView, false);
                }
            });
        }
        // Advice is requested here and again from the delayed call in initView, about 500 ms
        // later, if the fragment is still attached.
        queryAdvice();
        return view;
    }

    /**
     * Caches the follow id, doctor id and item from the host; updateDatas and removeEcg read these
     * cached values.
     */
    private void initData() {
        mFlowId = activity.getFollowId();
        mDoctorId = activity.getmDoctorId();
        minBean = activity.getMinBean();
    }

    /**
     * Fetches the advice list for the signed-in user, this follow-up, the operation time of the
     * plan at the activity's current plan position and the doctor. The request runs on the io
     * scheduler and results arrive on the main thread.
     */
    private void queryAdvice() {
        HttpEngine
                .api()
                .queryCheckAdviceList(SharedUtils.getString("key_user_id"),
                        activity.getFollowId(),
                        activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime(),
                        activity.getmDoctorId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ResourceObserver<Result<List<AdviceInfo>>>() {
                    @Override
                    public void onNext(Result<List<AdviceInfo>> result) {
                        // The response can arrive after the fragment is detached; activity is then
                        // null and the result is dropped.
                        if (null == activity || !isAdded()) {
                            return;
                        }
                        if (result.isSuccess()) {
                            // A successful response with a null result leaves datas and
                            // adviceInfos as they were.
                            if (result.result != null) {
                                adviceInfos = result.result;
                                // Rebuilt as ECGs then advice; with 2 ECGs and 3 advice entries
                                // datas has 5 items and the adapter shows 6 rows.
                                datas.clear();
                                datas.addAll(subTimeDate);
                                datas.addAll(result.result);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // On a failed response the advice rows are removed from the list,
                            // while adviceInfos keeps its earlier value.
                            datas.clear();
                            datas.addAll(subTimeDate);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null == activity || !isAdded()) {
                            return;
                        }
                        // A network error has the same effect as a failed response: only the ECG
                        // rows remain.
                        datas.clear();
                        datas.addAll(subTimeDate);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is not a DataActivity.
        activity = (DataActivity) getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    /**
     * Converts the item's EcgBean into the ECGInfo form used by SelectEcgActivity and the ECG
     * viewers, copying field by field. EcgBean keeps disease as a JSON string, which is parsed
     * into a List of Disease; a null or empty string gives a null list.
     */
    private ECGInfo transition(EcgBean bean) {
        ECGInfo info = new ECGInfo();
        info.analysis = bean.analysis;
        info.counselId = bean.counselId;
        info.counselStatus = bean.counselStatus;
        info.createDay = bean.createDay;
        info.dataRemark = bean.dataRemark;
        info.dataUrl = bean.dataUrl;
        info.day = bean.day;
        if (!TextUtils.isEmpty(bean.disease)) {
            Type listType = new TypeToken<List<Disease>>() {}.getType();
            info.disease = JsonUtils.fromJson(bean.disease, listType);
        } else {
            info.disease = null;
        }
        info.endTime = bean.endTime;
        info.id = bean.id;
        info.imgUrl = bean.imgUrl;
        info.isCollect = bean.isCollect;
        info.isOwn = bean.isOwn;
        info.md5 = bean.md5;
        info.month = bean.month;
        info.size = bean.size;
        info.startTime = bean.startTime;
        XJKLog.i("定位ECG时间异常", "定位ECG时间异常8：" + info.startTime);
        info.type = bean.type;
        info.updateImg = bean.updateImg;
        info.url = bean.url;
        info.userId = bean.userId;
        info.year = bean.year;
        return info;
    }

    /**
     * Reverse of the conversion above, used for the ECGs returned by the selector. The disease
     * list is serialized back to a JSON string, and the EcgBean fields ECGInfo lacks (dataName,
     * imgName, queryTime, timelen) are set to empty strings.
     */
    private EcgBean transition(ECGInfo info) {
        EcgBean bean = new EcgBean();
        bean.analysis = info.analysis;
        bean.counselId = info.counselId;
        bean.counselStatus = info.counselStatus;
        bean.createDay = info.createDay;
        bean.dataName = "";
        bean.dataRemark = info.dataRemark;
        bean.dataUrl = info.dataUrl;
        bean.day = info.day;
        if (info.disease != null) {
            bean.disease = JsonUtils.toJson(info.disease);
        } else {
            bean.disease = null;
        }
        bean.endTime = info.endTime;
        bean.id = info.id;
        bean.imgName = "";
        bean.imgUrl = info.imgUrl;
        bean.isCollect = info.isCollect;
        bean.isOwn = info.isOwn;
        bean.md5 = info.md5;
        bean.month = info.month;
        bean.queryTime = "";
        bean.size = info.size;
        bean.startTime = info.startTime;
        bean.timelen = "";
        bean.type = info.type;
        bean.updateImg = info.updateImg;
        bean.url = info.url;
        bean.userId = info.userId;
        bean.year = info.year;
        return bean;
    }

    /**
     * Creates the adapter before onCreateView fills datas, adds a footer row below all adapter
     * rows, and schedules the second advice query.
     */
    private void initView() {
        adapter = new MyAdapter(getContext());
        lvView.setAdapter(adapter);
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_no_data_more, null);
        lvView.addFooterView(footerView);
        lvView.postDelayed(() -> {
            if (activity != null) {
                queryAdvice();
            }
        }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 is the one the add slot uses when it starts SelectEcgActivity; result
        // code 200 is the selector's accept code.
        if (requestCode == 1000 && resultCode == 200) {
            String result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                Type listType = new TypeToken<List<ECGInfo>>() {
                }.getType();
                List<ECGInfo> selectEcg = JsonUtils.fromJson(result, listType);
                List<EcgBean> selectEcgBean = new ArrayList<>();

                // Comma-joined ids of the new selection; ids a and b give "a,b". An empty
                // selection leaves it empty, which clears the item's ECGs on the server.
                String ecgIds = "";

                // The selector returns the complete new selection. The activity's item and the
                // lists here take it only once the server has saved it, in updateDatas.
                for (ECGInfo info : selectEcg) {
                    EcgBean bean = transition(info);
                    selectEcgBean.add(bean);
                    if (TextUtils.isEmpty(ecgIds)) {
                        ecgIds = bean.getId();
                    } else {
                        ecgIds = ecgIds + "," + bean.getId();
                    }
                }
                new Gson().toJson(activity.getMinBean().getEcg()).equals(mEcgBeanStr);
                // The item's type is sent as createrType, with followStatus 0.
                updateDatas(minBean.getType(), 0, ecgIds, selectEcgBean);
            }
            return;
        }
    }


    /**
     * Saves a new ECG selection for the item: entityId is the comma-joined id list and
     * selectEcgBean the same ECGs as beans, and both must describe the same selection. A loading
     * dialog stays up until a callback dismisses it.
     */
    public void updateDatas(int createrType, int followStatus, String entityId, List<EcgBean> selectEcgBean) {
        activity.showLoading(getString(R.string.uploading));
        HttpEngine
                .api()
                .updateFollowDetails(mFlowId, mDoctorId, minBean.getVpcInspectionId(), createrType, followStatus, entityId,
                        "", 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<String>>() {

                    @Override
                    public void onNext(Result<String> result) {
                        if (null == activity || !isAdded()) {
                            return;
                        }
                        // Only a successful response rebuilds the lists from selectEcgBean.
                        activity.dismissLoading();
                        if (!result.isSuccess()) {
                            ToastUtils.show(activity, getString(R.string.operation_failed));
                            return;
                        }
                        // subTimeDate takes the saved selection, which moves the add slot to index
                        // selectEcgBean.size().
                        subTimeDate.clear();
                        subTimeDate.addAll(selectEcgBean);
                        datas.clear();
                        if (adviceInfos != null) {
                            datas.addAll(adviceInfos);
                        }
                        // Inserting at index 0 puts the ECGs ahead of the advice, keeping the
                        // order the adapter expects.
                        datas.addAll(0, selectEcgBean);
                        // The activity's item takes the saved selection; uploadStatus follows the
                        // selected ECGs only, advice entries are not counted.
                        activity.getMinBean().setEcg(new ArrayList<>(selectEcgBean));
                        activity.getMinBean().setUploadStatus(selectEcgBean.size() > 0 ? 1 : 0);

                        // Tells the activity that the item at its tag position now has ECGs or
                        // none, passing the new list.
                        activity.notifyInspectProject(activity.getTagPosition(), selectEcgBean.size() > 0, selectEcgBean);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity != null) {
                            activity.dismissLoading();
                            ToastUtils.show(activity, getString(R.string.operation_failed));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // onComplete follows onNext, so the dialog is dismissed here again after a
                        // successful response.
                        if (activity != null) {
                            activity.dismissLoading();
                        }
                    }
                });
    }

    /**
     * Builds the selection without this ECG and saves it through updateDatas; the entry disappears
     * from the list only after the server accepts it. Every entry with the same id is left out;
     * with ids a, b, c removing b sends "a,c", and removing the only ECG sends an empty id list.
     */
    private void removeEcg(EcgBean bean) {
        ArrayList<EcgBean> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < subTimeDate.size(); i++) {
            if (!subTimeDate.get(i).getId().equals(bean.getId())) {
                list.add(subTimeDate.get(i));
                if (builder.length() == 0) {
                    builder = new StringBuilder(subTimeDate.get(i).getId());
                } else {
                    builder.append(",");
                    builder.append(subTimeDate.get(i).getId());
                }
            }
        }
        updateDatas(minBean.getType(), 0, builder.toString(), list);
    }

    /**
     * Adapter over datas plus one add-slot row. Rows 0 to n-1 are the n saved ECGs, row n is the
     * add slot, and each later row shows datas at position - 1.
     */
    public class MyAdapter extends BaseAdapter {
        private final Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The extra row is the add slot; it has no entry in datas.
            return datas.size() + 1;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view and holder are inflated for each call; convertView is not reused.
            View view = View.inflate(context, R.layout.list_item_followup_ecgdetail, null);
            Holder holder = new Holder(view);

            Object object;
            // Maps a row to its data: with 2 ECGs and 3 advice entries, rows 0 and 1 are datas 0
            // and 1, row 2 is the add slot backed by a blank EcgBean, and rows 3 to 5 are datas 2
            // to 4.
            if (position == subTimeDate.size()) {
                object = new EcgBean();
            } else if (position < subTimeDate.size()) {
                object = datas.get(position);
            } else {
                object = datas.get(position - 1);
            }

            if (object instanceof EcgBean) {
                holder.boxAdvice.setVisibility(View.GONE);
                holder.boxEcg.setVisibility(View.VISIBLE);
                final EcgBean bean = (EcgBean) object;

                StringBuilder strSb = new StringBuilder();
                // Local copy of the ECG image, found from the sensor folder for the record's start
                // time plus the md5; the remote imgUrl is loaded only when that file does not
                // exist.
                strSb.append(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(bean.startTime).getTime()));
                strSb.append(File.separator);
                strSb.append(bean.md5);

                File imgFile = new File(strSb.toString());
                if (imgFile.exists()) {
                    BitmapUtils.loadXjkPic(imgFile.getAbsolutePath(), getContext(), holder.ivEcgImg,
                            R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
                } else {
                    BitmapUtils.loadXjkPic(bean.imgUrl, getContext(), holder.ivEcgImg,
                            R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
                }
                holder.progressLoading.setVisibility(View.GONE);
                holder.llEcgTitle.setVisibility(View.GONE);

                boolean isFirst = false;
                // The section title goes on the first saved ECG, matched by id, or on row 0 when
                // there are no ECGs, which is then the add slot.
                if ((subTimeDate.size() > 0 && subTimeDate.get(0).getId().equals(bean.getId())) ||
                        (subTimeDate.size() <= 0 && position == 0)) {
                    isFirst = true;
                }
                if (isFirst) {
                    holder.llEcgTitle.setVisibility(View.VISIBLE);
                    XJKLog.d("EcgListFragment = ", "currentPositionEid = " + bean.getId());
                }
                if (position == subTimeDate.size()) {
                    holder.llAddPic.setVisibility(View.VISIBLE);
                    holder.ecgBottomView.setVisibility(View.VISIBLE);
                    holder.llAddPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A non-zero delete flag on the follow-up blocks adding and shows the
                            // overdue message.
                            if (activity.getDeleteFlag() != 0) {
                                ToastUtils.show(getActivity(),
                                        getString(R.string.this_follow_is_overdue));
                                return;
                            }
                            Intent intent = new Intent(getContext(), SelectEcgActivity.class);
                            List<ECGInfo> selectedList = new ArrayList<>();
                            for (EcgBean bean : subTimeDate) {
                                selectedList.add(EcgListFragment.this.transition(bean));
                            }
                            // The current selection goes to the selector as ECGInfo JSON under
                            // isSelected, and its reply is handled in onActivityResult under
                            // request code 1000.
                            intent.putExtra("isSelected", JsonUtils.toJson(selectedList));
                            startActivityForResult(intent, 1000);
                        }
                    });
                    tagView = holder.llAddPic;
                } else {
                    holder.llAddPic.setVisibility(View.GONE);
                    holder.ecgBottomView.setVisibility(View.GONE);
                    // Deletion sends the reduced selection to the server through removeEcg.
                    holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeEcg(bean);
                        }
                    });
                }

                // A non-zero delete flag also disables deleting.
                if (activity.getDeleteFlag() != 0) {
                    holder.tvDelete.setEnabled(false);
                }

                if (!StringUtils.isEmpty(bean.getStartTime())) {
                    holder.tvEcgDate.setText(DataFormatUtils.frameDataStartTimeSub6Sec(bean.getStartTime()));
                }

                holder.ivEcgImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ECGInfo info = transition(bean);
                        Intent intent = new Intent();
                        // Bit 4 of the type derived from the data file name chooses
                        // TXJ3ECGActivity; otherwise ECGActivity opens the record.
                        if ((FileInfo.getTypeByName(info.dataUrl) & 4) != 0) {
                            intent.setClass(v.getContext(), TXJ3ECGActivity.class);
                        } else {
                            intent.setClass(v.getContext(), ECGActivity.class);
                        }

                        // The viewer gets the ECGInfo, as returned by
                        // DataFormatUtils.frameDataStartTimeSub6Sec, as JSON under key_data.
                        intent.putExtra("key_data", JsonUtils.toJson(DataFormatUtils.frameDataStartTimeSub6Sec(info)));
                        startActivity(intent);
                    }
                });
            } else if (object instanceof AdviceInfo) {
                // The advice title goes on the first advice row, just after the add slot; with 2
                // ECGs that is row 3.
                if (position == (subTimeDate.size() + 1)) {
                    holder.llAdviceTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.llAdviceTitle.setVisibility(View.GONE);
                }
                // The last row index is datas.size(), since the count is datas.size() + 1; with 5
                // entries in datas the bottom view shows on row 5.
                if (position == datas.size()) {
                    holder.adviceBottomView.setVisibility(View.VISIBLE);
                } else {
                    holder.adviceBottomView.setVisibility(View.GONE);
                }


                AdviceInfo adviceInfo = (AdviceInfo) object;
                holder.boxAdvice.setVisibility(View.VISIBLE);
                holder.boxEcg.setVisibility(View.GONE);

                holder.tvDocName.setText(adviceInfo.doctorName);
                holder.tvComment.setText(adviceInfo.context);
                BitmapUtils.loadXjkPic(adviceInfo.doctorPhoto, getContext(), holder.docHead,
                        R.drawable.man_img, R.drawable.man_img, 2, null);
            }
            return view;
        }


        /**
         * Looks up every view of a row once, both the ECG box and the advice box, since getView
         * shows one box and hides the other.
         */
        public class Holder {
            ConstraintLayout boxEcg;
            LinearLayout llEcgTitle;
            ImageView ivEcgImg;
            TextView tvDelete;
            ProgressBar progressLoading;
            TextView tvEcgDate;
            LinearLayout llAddPic;
            View ecgBottomView;
            ConstraintLayout boxAdvice;
            LinearLayout llAdviceTitle;
            ImageView docHead;
            TextView tvDocName;
            TextView tvComment;
            View adviceBottomView;

            public Holder(View view) {
                boxEcg = view.findViewById(R.id.box_ecg);
                llEcgTitle = view.findViewById(R.id.ll_ecg_title);
                ivEcgImg = view.findViewById(R.id.iv_view);
                tvDelete = view.findViewById(R.id.tv_delete);
                progressLoading = view.findViewById(R.id.progress_loading);
                tvEcgDate = view.findViewById(R.id.tv_ecg_date);
                llAddPic = view.findViewById(R.id.ll_add_pic);
                ecgBottomView = view.findViewById(R.id.view_ecg_bottom);
                boxAdvice = view.findViewById(R.id.box_advice);
                llAdviceTitle = view.findViewById(R.id.ll_advice_title);
                docHead = view.findViewById(R.id.iv_doctor_head);
                tvDocName = view.findViewById(R.id.tv_doctor_name);
                tvComment = view.findViewById(R.id.tv_comment);
                adviceBottomView = view.findViewById(R.id.view_advice_bottom);
                view.setTag(this);
            }
        }
    }

}
