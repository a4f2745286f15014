/*
 * Shows the blood pressure records and doctor advice for the follow-up plan selected in the host
 * DataActivity, in one ListView. queryData derives a date window from the activity's plan list,
 * sends the record and advice requests together, and stores the merged result in datas with every
 * BPInfo ahead of every AdviceInfo, counting the records into bpSize. The adapter adds one row
 * after the records for adding a reading, so list rows map onto datas through bpSize. Opening
 * AddBPActivity from that row with request code 2003 makes onActivityResult reload the list and
 * post a FollowDetailFreshEvent on EventBus.
 */
package com.garvefen.hp.app.followup.datafragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.app.followup.FollowDetailFreshEvent;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPActivity;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BloodPressureListFragment extends Fragment {
    private View view;
    private Handler handler;
    private LinearLayout llEmpty;
    /**
     * Host activity, set in onAttach and cleared in onDetach; queryData and the response callbacks
     * return early while it is null.
     */
    private DataActivity activity;
    private ListView listView;
    /**
     * Merged response, records first and advice after; the adapter reads this same list instance
     * by position.
     */
    private final List<Object> datas = new ArrayList<>();
    private Adapter adapter;
    /**
     * The add-reading row last stored by getView, handed to DataActivity.showGuide once data has
     * loaded.
     */
    private View tagView;

    /**
     * -1 until the first load; after that it is the count of BP records in datas, which the
     * adapter uses to split rows.
     */
    private int bpSize = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_blood_pressure, container, false);
        llEmpty = view.findViewById(R.id.ll_empty);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

            }
        };

        listView = view.findViewById(R.id.listView);
        initView(inflater);
        // The first query waits 500 ms after the view is built; until it answers, bpSize is -1 and
        // the adapter shows only the add row.
        listView.postDelayed(this::queryData, 500);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (datas.size() == 0) {
                    return;
                }
            }
        });
        // The list is shown and the empty layout hidden from the start, whatever the query
        // returns.
        llEmpty.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2003 is the request code the add row uses, so this reloads after AddBPActivity closes,
        // whatever the result code, and tells other subscribers to refresh.
        if (requestCode == 2003) {
            queryData();
            EventBus.getDefault().post(new FollowDetailFreshEvent());
        }
    }

    private void queryData() {
        if (activity == null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // The query window starts at this plan's after-operation time. It ends the day before the
        // next plan, or 179 days after this plan's date for the last plan, the last of the 180 days
        // the follow-up page gives it (counted in long, as 179 days of ms overflow int). A parse failure
        // leaves endTime empty, and the request is still sent.
        String beginTime = activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime();
        String endTime = "";
        if (activity.getPlantPosition() != activity.getDatas().size() - 1) {
            try {
                Date date = sdf.parse(activity.getDatas().get(activity.getPlantPosition() + 1).getAfterOperationTime());
                // One day in ms, 86,400,000, still fits in int; only the 179-day span needs long
                // arithmetic.
                endTime = sdf.format(date.getTime() - (1000 * 3600 * 24));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Date date = null;
                date = sdf.parse(activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime());
                endTime = sdf.format(date.getTime() + 179L * 1000 * 3600 * 24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Only the first page of up to 20 records in the window is requested.
        Observable<Result<Page<BPInfo>>> bpInfoObservable = HttpEngine.api().getBloodPressureByDate(
                SharedUtils.getString("key_user_id"), beginTime,
                endTime, SharedUtils.getString("related_user"), 1, 20);

        // Advice is looked up by follow id, doctor id and the plan's after-operation time, not by
        // the end of the window.
        Observable<Result<List<AdviceInfo>>> adviceObservable = HttpEngine.api().queryCheckAdviceList(
                SharedUtils.getString("key_user_id"),
                activity.getFollowId(),
                activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime(),
                activity.getmDoctorId());

        // zip waits for both responses and combines them once. A source that reports failure or no
        // data is left out; if neither succeeds, the NullPointerException carries the record
        // request's reason to onError. A request that fails outright ends in onError without this
        // function running.
        Observable.zip(bpInfoObservable, adviceObservable,
                new BiFunction<Result<Page<BPInfo>>, Result<List<AdviceInfo>>, List<Object>>() {
                    @Override
                    public List<Object> apply(Result<Page<BPInfo>> bpInfoResult, Result<List<AdviceInfo>> adviceResult) throws Exception {
                        List<Object> result = new ArrayList<>();
                        int count = 0;
                        if (bpInfoResult.isSuccess() && bpInfoResult.result.dataList != null) {
                            result.addAll(bpInfoResult.result.dataList);
                            ++count;
                        }

                        if (adviceResult.isSuccess() && adviceResult.result != null) {
                            result.addAll(adviceResult.result);
                            ++count;
                        }

                        if (count == 0) {
                            throw new NullPointerException(bpInfoResult.reason);
                        }
                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<List<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Object> objects) {
                        // A response that arrives after the fragment was detached or removed is
                        // dropped.
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        datas.clear();
                        datas.addAll(objects);
                        // Records come first in the merged list, so counting them gives bpSize and
                        // indexes 0 to bpSize - 1 are records.
                        int size = 0;
                        for (Object o : objects) {
                            if (o instanceof BPInfo) {
                                size++;
                            }
                        }
                        bpSize = size;
                        adapter.notifyDataSetChanged();

                        // With records, the list scrolls to row datas.size(), the last adapter row
                        // before the footer, then 500 ms later shows the guide on tagView with
                        // true; with none, the guide is shown with false on the next post.
                        if (bpSize > 0) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.smoothScrollToPosition(datas.size());
                                    listView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skipped if the fragment lost its activity during the
                                            // delay.
                                            if (getActivity() != null) {
                                                ((DataActivity) getActivity()).showGuide(tagView, true);
                                            }
                                        }
                                    }, 500);
                                }
                            });
                        } else {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((DataActivity) getActivity()).showGuide(tagView, false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        // The NullPointerException thrown when both sources fail carries the
                        // server's reason as its message; any other error shows the generic
                        // network string.
                        if (e instanceof NullPointerException) {
                            ToastUtils.show(activity, e.getMessage());
                        } else {
                            ToastUtils.show(activity, getString(R.string.wlan_error));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The footer sits after the adapter's rows and is not counted by getCount.
     */
    private void initView(LayoutInflater inflater) {
        adapter = new Adapter(getContext());
        listView.setAdapter(adapter);
        View footerView = View.inflate(getContext(), R.layout.layout_no_data_more, null);
        listView.addFooterView(footerView); // 设置列表底部视图
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DataActivity, or this cast throws.
        activity = (DataActivity) getActivity();
    }

    @Override
    public void onDetach() {
        // Clearing the reference makes late network callbacks and queryData return without
        // touching views.
        activity = null;
        super.onDetach();
    }

    public class Adapter extends BaseAdapter {
        private final Context context;

        public Adapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One more row than datas for the add row: 3 records and 2 advice items give 6 rows,
            // records at 0-2, the add row at 3, advice at 4-5 read from datas 3-4.
            return datas.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object bobj;

            // Before the first load (bpSize -1) the only row is an empty BPInfo at 0. After it,
            // row bpSize is an empty BPInfo marking the add row, rows before it read datas at the
            // same index, and rows after it read position - 1 to skip the add row.
            if (bpSize == -1) {
                bobj = new BPInfo();
            } else {
                if (position == bpSize) {
                    bobj = new BPInfo();
                } else {
                    if (position < bpSize) {
                        bobj = datas.get(position);
                    } else {
                        bobj = datas.get(position - 1);
                    }
                }
            }
            // A new row is inflated on every call and convertView is not used, so no visibility or
            // background carries over from an earlier row.
            View view = View.inflate(context, R.layout.item_follow_blood_pressure, null);
            Holder holder = new Holder(view);
            // Both boxes start hidden and the branches below show the one matching the item.
            holder.boxAdvice.setVisibility(View.GONE);
            holder.boxBp.setVisibility(View.GONE);

            if (bobj instanceof BPInfo) {

                // The records title and header appear only on row 0, including when row 0 is the
                // add row because there are no records.
                if (position == 0) {
                    holder.llBpTitle.setVisibility(View.VISIBLE);
                    holder.clBpHead.setVisibility(View.VISIBLE);
                } else {
                    holder.llBpTitle.setVisibility(View.GONE);
                    holder.clBpHead.setVisibility(View.GONE);
                }

                holder.boxBp.setVisibility(View.VISIBLE);
                holder.bpBottomView.setVisibility(View.GONE);

                //添加血压按钮
                boolean flag = position == bpSize || (position == 0 && bpSize == -1);

                if (flag) {
                    holder.bpBottomView.setVisibility(View.VISIBLE);
                    holder.llAddBp.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        holder.clBpHead.setVisibility(View.VISIBLE);
                        holder.llBpTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.clBpHead.setVisibility(View.GONE);
                        holder.llBpTitle.setVisibility(View.GONE);
                    }
                    holder.mLlBpItem.setVisibility(View.GONE);
                    holder.llAddBp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A non-zero delete flag on the activity blocks adding and shows the
                            // overdue message instead.
                            if (activity.getDeleteFlag() != 0) {
                                ToastUtils.show(getActivity(), getString(R.string.this_follow_is_overdue));
                                return;
                            }
                            Intent intent = new Intent(activity, AddBPActivity.class);
                            startActivityForResult(intent, 2003);
                        }
                    });
                    // Kept so onNext can point the guide at this row.
                    tagView = holder.llAddBp;
                } else {
                    holder.bpBottomView.setVisibility(View.GONE);
                    holder.llAddBp.setVisibility(View.GONE);
                    holder.mLlBpItem.setVisibility(View.VISIBLE);
                    BPInfo bp = (BPInfo) bobj;
                    Date date = DateUtils.parse_yyyyMMddHHmmss(bp.measureTime);
                    // The date and grey background appear only on the first record of a calendar
                    // day; later records that day get a blank date on white.
                    if (showDate(position)) {
                        holder.mTvDate.setText(DateUtils.format_yyyyMMdd(date));
                        view.setBackgroundColor(Color.argb(255, 243, 245, 248));
                    } else {
                        holder.mTvDate.setText("");
                        view.setBackgroundColor(Color.WHITE);
                    }
                    holder.mTvTime.setText(DateUtils.format_HHmm(date));
                    holder.mTvLow.setText(String.valueOf(bp.lowPressure));
                    holder.mTvHigh.setText(String.valueOf(bp.highPressure));
                }
            } else if (bobj instanceof AdviceInfo) {

                // Advice follows the add row, so row bpSize + 1 is the first advice row and
                // carries the advice title.
                if (position == bpSize + 1) {
                    holder.llAdviceTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.llAdviceTitle.setVisibility(View.GONE);
                }

                // Row datas.size() is the last adapter row, so the bottom spacer goes under the
                // last advice item; with 3 records and 2 advice items that is row 5.
                if (position == datas.size()) {
                    holder.adviceBottomView.setVisibility(View.VISIBLE);
                } else {
                    holder.adviceBottomView.setVisibility(View.GONE);
                }

                AdviceInfo adviceInfo = (AdviceInfo) bobj;
                holder.boxAdvice.setVisibility(View.VISIBLE);
                view.setBackgroundColor(Color.WHITE);
                holder.tvDocName.setText(adviceInfo.doctorName);
                holder.tvComment.setText(adviceInfo.context);

                BitmapUtils.loadXjkPic(adviceInfo.doctorPhoto, context, holder.docHead,
                        R.drawable.man_img, R.drawable.man_img, 1, null);
            }

            return view;
        }

        /**
         * Compares the day of this record with the record before it. Only called for rows before
         * bpSize, which read datas at the same index, so both entries are BPInfo; row 0 always
         * shows its date.
         */
        private boolean showDate(int position) {
            if (position == 0) {
                return true;
            }
            Calendar calendar = Calendar.getInstance();
            String current = ((BPInfo) datas.get(position - 1)).measureTime;
            String next = ((BPInfo) datas.get(position)).measureTime;
            Date date = DateUtils.parse_yyyyMMddHHmmss(current);
            calendar.setTime(date);
            int currentDate = getDay(calendar);
            date = DateUtils.parse_yyyyMMddHHmmss(next);
            calendar.setTime(date);
            int nextDate = getDay(calendar);
            if (currentDate == nextDate) {
                return false;
            }
            return true;
        }

        /**
         * Calendar.MONTH counts from 0 and both month and day stay below 100, so each calendar day
         * gets its own key: month index 4 and day 7 give year * 10000 + 407.
         */
        private int getDay(Calendar calendar) {
            return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        }

        class Holder {
            LinearLayout boxBp;
            TextView mTvDate;
            TextView mTvTime;
            TextView mTvLow;
            TextView mTvHigh;
            LinearLayout mLlBpItem;
            LinearLayout llAddBp;
            View bpBottomView;
            LinearLayout llBpTitle;
            ConstraintLayout clBpHead;

            ConstraintLayout boxAdvice;
            LinearLayout llAdviceTitle;
            ImageView docHead;
            TextView tvDocName;
            TextView tvComment;
            View adviceBottomView;

            /**
             * Looks up each part of one inflated row once so getView can toggle them.
             */
            Holder(View view) {
                boxBp = view.findViewById(R.id.box_bp);
                mTvDate = view.findViewById(R.id.tv_date);
                mTvTime = view.findViewById(R.id.tv_time);
                mTvLow = view.findViewById(R.id.tv_low_pressure);
                mTvHigh = view.findViewById(R.id.tv_high_pressure);
                mLlBpItem = view.findViewById(R.id.ll_bp_item);
                llAddBp = view.findViewById(R.id.ll_add_bp);
                bpBottomView = view.findViewById(R.id.view_bp_bottom);
                llBpTitle = view.findViewById(R.id.ll_bp_title);
                clBpHead = view.findViewById(R.id.cl_bp_head);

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
