/*
 * Lets the user pick a start and end time, then queries 24-hour ECG files for the stored user id
 * through BigFileEcgPresenter. Results come back on onQuery24FileSuccess, are converted to
 * ECGInfo, sorted by start time and shown in a RecyclerView. Tapping a row opens
 * TXJ3BigEcgActivity with the whole list. mStartTime and mEndTime are shared between the time
 * dialog's callback and the search click, with -1 meaning "not chosen".
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.Txj324HourInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.widget.ChooseTime24hDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p> 描述： 设备大文件文件夹
 */
public class BigFileListActivity extends BaseActivity implements BigFileEcgView {


    private TextView mTvStartTime;
    private TextView mTvEndTime;
    private RecyclerView mRvEcgList;
    private EcgAdapter mAdapter;
    private BigFileEcgPresenter mPresenter;
    /**
     * Backing list for EcgAdapter; being an ArrayList it can go into an Intent extra as a
     * Serializable.
     */
    private ArrayList<ECGInfo> mEcgs;
    /**
     * Milliseconds chosen in the dialog; -1 until a time is confirmed.
     */
    private long mStartTime = -1;
    private long mEndTime = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_file_list);
        initView();
        initData();

    }

    private void initView() {
        title().setTitle(R.string.big_file_list);
        mTvStartTime = findViewById(R.id.tv_start_time);
        mTvEndTime = findViewById(R.id.tv_end_time);
        mRvEcgList = findViewById(R.id.rv_ecg);


        // The activity itself is the click listener; onClick dispatches on the view id after the
        // base class handles its own ids.
        findViewById(R.id.ll_start_time).setOnClickListener(this);
        findViewById(R.id.ll_end_time).setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.ll_start_time:
                showEditTimeDialog(mTvStartTime);
                break;
            case R.id.ll_end_time:
                // The end picker opens only once a start time is shown.
                if (!TextUtils.isEmpty(mTvStartTime.getText().toString())) {
                    showEditTimeDialog(mTvEndTime);
                } else {
                    toast("请先选择开始时间");
                }
                break;
            case R.id.tv_search:
                // Fallback when no dialog value was stored but text is shown: both texts are
                // parsed with the yyyyMMddHHmm pattern into milliseconds. When the dialog already
                // set mStartTime, this is skipped.
                if (mStartTime == -1 && !TextUtils.isEmpty(mTvStartTime.getText().toString())) {
                    mStartTime = DateUtils.parse_yyyyMMddHHmm(mTvStartTime.getText().toString()).getTime();
                    mEndTime = DateUtils.parse_yyyyMMddHHmm(mTvEndTime.getText().toString()).getTime();
                }
                mPresenter.multi24File(SharedUtils.getString("key_user_id"), mStartTime, mEndTime);
                break;
        }
    }

    private void initData() {
        mPresenter = new BigFileEcgPresenter(this);
        mEcgs = new ArrayList<>();
        mAdapter = new EcgAdapter();
        mRvEcgList.setLayoutManager(new LinearLayoutManager(BigFileListActivity.this));
        mRvEcgList.setAdapter(mAdapter);
    }



    @Override
    public void onQuery24FileSuccess(List<Txj324HourInfo> datas) {
        // The list is rebuilt from scratch each time, so an empty or null result clears the
        // screen.
        mEcgs.clear();
        if (datas != null && datas.size() > 0) {
            for (Txj324HourInfo data : datas) {
                mEcgs.add(Txj324HourInfo.getEcgInfo(data));
            }
        }

        // Ascending by parsed startTime; for example, starts of 2000 ms and 1000 ms end up as 1000
        // then 2000, and equal starts keep their relative order because the sort is stable.
        Collections.sort(mEcgs, new Comparator<ECGInfo>() {
            @Override
            public int compare(ECGInfo o1, ECGInfo o2) {
                if (DateUtils.parse_yyyyMMddHHmmss(o1.startTime).getTime() >
                        DateUtils.parse_yyyyMMddHHmmss(o2.startTime).getTime()) {
                    return 1;
                } else if (DateUtils.parse_yyyyMMddHHmmss(o1.startTime).getTime() <
                        DateUtils.parse_yyyyMMddHHmmss(o2.startTime).getTime()) {
                    return -1;
                }
                return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A failure leaves the current list untouched.
     */
    @Override
    public void onQuery24FileFailed(String reason) {

    }


    /**
     * 设置日期的时间
     *
     * @param view 需要设置时间的控件
     */
    private void showEditTimeDialog(TextView view) {

        // On confirm (p true), the chosen value is shown formatted by DateUtils.getTimeString with
        // style 4 and stored in the field matching the view's id, so anything other than the start
        // view updates mEndTime.
        ChooseTime24hDialog dialog = new ChooseTime24hDialog(this);
        dialog.setConfirmClickListen((p, calendar) -> {
            if (p) {

                view.setText(DateUtils.getTimeString(calendar, 4));
                if (view.getId() == mTvStartTime.getId()) {
                    mStartTime = calendar;
                } else {
                    mEndTime = calendar;
                }
            }
        });

        // Reopening preselects the current text; for the end picker, the start text is also handed
        // to the dialog.
        if (view != null && !TextUtils.isEmpty(view.getText().toString())) {
            String selTime = view.getText().toString();
            if (view.getId() == mTvEndTime.getId()) {
                dialog.setStartTime(mTvStartTime.getText().toString());
            }
            dialog.setSelectTime(selTime);
        }
        dialog.show();
    }



    class EcgAdapter extends RecyclerView.Adapter<EcgAdapter.ViewHolder> {

        @android.support.annotation.NonNull
        @Override
        public EcgAdapter.ViewHolder onCreateViewHolder(@android.support.annotation.NonNull ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(BigFileListActivity.this).inflate(R.layout.list_item_big_file,
                     parent, false);
            return  new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@android.support.annotation.NonNull ViewHolder holder, int position) {
            ECGInfo info = mEcgs.get(position);
            holder.tvStartTime.setText(info.startTime);
            holder.tvEndTime.setText(info.endTime);
            // Every row sends the whole mEcgs list, not only the tapped item's position.
            holder.clAllItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BigFileListActivity.this,TXJ3BigEcgActivity.class);
                    intent.putExtra("ext_ecg_infos",mEcgs);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return mEcgs.size();
        }


        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvStartTime;
            TextView tvEndTime;
            ConstraintLayout clAllItem;

            public ViewHolder(View itemView) {
                super(itemView);

                tvStartTime = itemView.findViewById(R.id.tv_start_Time);
                tvEndTime = itemView.findViewById(R.id.tv_end_time);
                clAllItem = itemView.findViewById(R.id.cl_all_item);


            }
        }
    }
}
