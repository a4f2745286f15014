/*
 * Shows a user's blood pressure history as a list and a day/week/month chart pager, and lets the
 * user add, edit and delete readings on the same screen. BPRecordPresenter fills the shared mList
 * from paged requests and calls back through BPRecordView (onFinished, onDataChanged, onEmpty,
 * onError). Each callback rebuilds mShowList for the list adapter and pushes mList as JSON into
 * the current BloodTableFragment. New readings go through AddBPPresenter, and edited readings come
 * back from AddBPActivity; both are merged with updateLocal. Scrolling past 100 px switches the
 * title bar into delete mode, and a first-run guide walks through four highlighted views.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.BloodTableFragment;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.Utils;
import com.garvefen.hp.view.BaseEditAdapterStyle1;
import com.garvefen.hp.view.ViewPager;
import com.garvefen.hp.widget.BloodPresureNestedScrollView2;
import com.garvefen.hp.widget.NestedListView;
import com.garvefen.hp.widget.PinnedHeaderListView;
import com.garvefen.hp.widget.SelectTimeDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.MainScanGuideComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordListNewGuideComponent;
import com.garvefen.hp.widget.guide.component.TopCenterNewGuideComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the view for two presenters: BPRecordView callbacks come from the record list presenter
 * and AddBPView callbacks come from the add presenter. It also handles the clicks on its own
 * buttons and on list rows.
 */
public class AddBPRecordActivity extends BaseActivity implements BPRecordView, View.OnClickListener, AdapterView.OnItemClickListener, AddBPView {
    public static final int CODE_EDIT = 2;

    public void onAnimationEnd() {
    }
    /**
     * Full record list. BPRecordPresenter gets this same instance in its constructor and fills it,
     * so it must be final and must never be reassigned here.
     */
    private final List<BPInfo> mList = new ArrayList<>();
    /**
     * Rows the list adapter actually shows. getShowData rebuilds it from mList each time the data
     * or the chart tab changes.
     */
    private final List<BPInfo> mShowList = new ArrayList<>();
    NestedListView mListView;
    private RelativeLayout mRlMeasureTime;
    private BPRecordPresenter mPresenter;
    private Adapter mAdapter;
    private ViewPager vpBloodPressure;
    private LinearLayout llDeleteBox;
    private TextView mCommit;
    private TextView mCreateNew;
    private TextView mTvNotice3;
    private RelativeLayout mLlAddBp;
    private RelativeLayout rlTable;
    Dialog mDialog;
    ConstraintLayout containbottom;
    private EditText mEtHighPressure;
    private EditText mEtLowPressure;
    private TextView tvTitleSub;
    private String startDate;
    private String endDate;
    /**
     * Measurement time picked in SelectTimeDialog, in epoch milliseconds. It keeps its default of
     * 0 until the user picks a time, and the save check reads it.
     */
    private long time;
    /**
     * Rows asked for per page. onRefresh multiplies it by totalPages so that one request reloads
     * everything already paged in.
     */
    int pageSize = 200;
    int startPage = 1;
    boolean isLoadMore = false;
    /**
     * Set from onFinished. Once true, onLoadmore sends no more requests.
     */
    boolean isFinish = false;
    /**
     * Highest page loaded so far. onLoadmore keeps it equal to startPage.
     */
    int totalPages=1;
    BloodTableFragment mFragmentDay;
    BloodTableFragment mFragmentWeek;
    BloodTableFragment mFragmentMonth;
    private TextView tvTableDay;
    private TextView tvTableWeek;
    private TextView tvTableMonth;
    private BloodAdapter mViewPagerAdapter;
    private ImageView ivBefore;
    private ImageView ivAfter;
    private TextView tvChartTitle;
    private ProgressBar loadProgress;
     private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date range comes from the launching intent and is reused unchanged for every request
        // made by this screen.
        startDate = getIntent().getStringExtra("startDate");
        endDate = getIntent().getStringExtra("endDate");
        setContentView(R.layout.activity_add_bprecord_a);

        // initView must run first, because mAdapter and the other views it creates are used by the
        // presenter callbacks that the request below triggers.
        initView();
        EventBus.getDefault().register(this);
        // The presenter receives mList by reference. Later callbacks read the data from that list
        // rather than from a return value.
        mPresenter = applyPresenter(new BPRecordPresenter(this, mList));
        mPresenter.getBloodPressure(startDate, endDate,mCheckUserId,startPage,pageSize);

    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus before the activity is destroyed, which stops onSetChartTitle
        // from being delivered to a finished activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    private TextView tvAddDesc;
    private TextView tvYear;
    private TextView tvTime;
    /**
     * Looks up every view, wires the click listeners and the scroll behaviour, creates the add
     * presenter, and starts on the day tab. The guide is queued to run after the first layout.
     */
    private void initView() {
        tvAddDesc = findViewById(R.id.tv_add_desc);
        title().getTvTitle().setText(R.string.blood_pressure_manager);
        title().getTvTitle().setVisibility(View.GONE);
        title().getmTvRight().setVisibility(View.GONE);
        mLlAddBp= findViewById(R.id.ll_temp2);
        mTvNotice3= findViewById(R.id.tv_notes_3);
        llDeleteBox= findViewById(R.id.ll_manager_box);
        mListView = findViewById(R.id.list_view);
        mRlMeasureTime = findViewById(R.id.ll_measure_time);
        mListView.setOnItemClickListener(this);
        // The adapter reads mShowList, not mList. Rows appear only after getShowData has run.
        mAdapter = new Adapter(this, mListView);
        mListView.setAdapter(mAdapter);

        tvYear = findViewById(R.id.tv_year);
        tvTime = findViewById(R.id.tv_time);
        // Pre-fills the date and time fields with the current moment. Saving parses these two
        // texts back into a date, so they must stay in the yyyyMMdd and HHmm formats.
        long currentTimeMillis = System.currentTimeMillis();
        String format_yyyyMMdd = DateUtils.format_yyyyMMdd(currentTimeMillis);
        String format_HHmm = DateUtils.format_HHmm(currentTimeMillis);
        tvYear.setText(format_yyyyMMdd);
        tvTime.setText(format_HHmm);
        tvYear.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        mEtHighPressure = findViewById(R.id.et_high_pressure);
        mEtLowPressure = findViewById(R.id.et_low_pressure);
        mEtHighPressure.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEtLowPressure.setInputType(InputType.TYPE_CLASS_NUMBER);
        containbottom = findViewById(R.id.containbottom);
        mCreateNew = findViewById(R.id.tv_add_new);
        mCreateNew.setOnClickListener(this);
        mCommit = findViewById(R.id.tv_add_desc);
        mCommit.setOnClickListener(this);
        tvTableDay = findViewById(R.id.tv_table_day);
        tvTableDay.setOnClickListener(this);
        tvTableWeek = findViewById(R.id.tv_table_week);
        tvTableWeek.setOnClickListener(this);
        tvTableMonth = findViewById(R.id.tv_table_month);
        tvTableMonth.setOnClickListener(this);
        ivBefore = findViewById(R.id.iv_before);
        ivBefore.setOnClickListener(this);
        ivAfter = findViewById(R.id.iv_after);
        ivAfter.setOnClickListener(this);
        tvChartTitle = findViewById(R.id.tv_chart_title);
        rlTable = findViewById(R.id.rl_table);
        vpBloodPressure = findViewById(R.id.vp_blood_pressure);
        vpBloodPressure.setOffscreenPageLimit(2);
        loadProgress = findViewById(R.id.load_progress);
        tvTitleSub=findViewById(R.id.tv_title_sub);
        footView = getLayoutInflater().inflate(R.layout.layout_no_data_more, mListView, false);
        mNestedScrollView = (BloodPresureNestedScrollView2) findViewById(R.id.scroll_view);
        mNestedScrollView.setStickyListener(new BloodPresureNestedScrollView2.StickyListenser() {
            @Override
            public boolean onSticky(boolean isSticky) {

                return false;
            }
        });

        // Drives both the title bar and the floating bottom bar from the scroll offset.
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {


                // Past 100 px of scroll, the compact title and its right button appear and delete
                // mode is armed. Scrolling back above that point disarms it, except in the case
                // handled just below.
                if (scrollY > 100) {
                    tvTitleSub.setVisibility(View.INVISIBLE);
                    title().getTvTitle().setVisibility(View.VISIBLE);
                    title().getmTvRight().setVisibility(View.VISIBLE);
                    enterDeleteMode();

                } else {
                    tvTitleSub.setVisibility(View.VISIBLE);
                    title().getTvTitle().setVisibility(View.GONE);
                    // 如果是删除模式,且当前 右边是全选
                    if(mDeleteMode && title().getmTvRight().getText().toString().contains("全选")){
                        return;
                    }else{
                        title().getmTvRight().setVisibility(View.GONE);
                        exitDeleteMode();
                    }

                }

                // Uses the screen position of a list child to decide whether the bottom bar
                // containbottom should be shown.
                View childAt = mListView.getChildAt(mListView.getFirstVisiblePosition());

                if (childAt != null) {

                    Rect scrollBounds = new Rect();

                    mListView.getGlobalVisibleRect(scrollBounds);



                    int[] pos = new int[2];


                    childAt.getLocationInWindow(pos);



                    // This call overwrites the window coordinates from the line above, so pos ends
                    // up holding screen coordinates.
                    childAt.getLocationOnScreen(pos);



                    int[] pos1 = new int[2];


                    title().getLocationInWindow(pos1);


                    title().getLocationOnScreen(pos1);



                    // When the child's top is within the title height plus 30 px, the bar is
                    // shown. For example, with a 140 px title, any top at or above 170 px shows
                    // it.
                    if (pos[1] <= title().getHeight() + 30) {


                        containbottom.setVisibility(View.VISIBLE);



                    } else {
                        if (containbottom.getVisibility() == View.GONE) {
                        } else {
                            containbottom.setVisibility(View.GONE);
                        }
                    }

                }
            }
        });

        // A separate presenter handles adding a reading. Its result arrives in onAddSuccess.
        mAddBpPresenter = applyPresenter(new AddBPPresenter(this));
        mEtHighPressure.clearFocus();
        // The guide is posted so that it runs after layout, when the target view has a real size
        // and position to highlight.
        mRlMeasureTime.post(new Runnable() {
            @Override
            public void run() {
                showNewGuide();
            }
        });
        // Starts on the day chart and marks only the day tab as selected. This matches the
        // day-only case in getShowData.
        vpBloodPressure.setCurrentItem(0);
        setSelected(tvTableDay, true);
        setSelected(tvTableWeek, false);
        setSelected(tvTableMonth, false);
    }

    private BloodPresureNestedScrollView2 mNestedScrollView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_before:
                // mViewPagerAdapter exists only after the first onFinished. Until then these
                // buttons do nothing. Otherwise the current page's fragment is refreshed with mode
                // 1 here, or mode 2 for the next case.
                if (mViewPagerAdapter == null) break;
                BloodTableFragment item1 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
                item1.refresh(1);
                break;
            case R.id.iv_after:
                if (mViewPagerAdapter == null) break;
                BloodTableFragment item2 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
                item2.refresh(2);
                break;
            case R.id.tv_add_new:
                // Scrolls back to the top, where the entry form is.
                mNestedScrollView.scrollTo(0,0);
                break;
            // The three tab cases differ only in the page index. Each one switches the pager,
            // restyles the tabs, takes the chart title from the fragment, and rebuilds the list
            // rows for the new tab.
            case R.id.tv_table_day:
                vpBloodPressure.setCurrentItem(0);
                setSelected(tvTableDay, true);
                setSelected(tvTableWeek, false);
                setSelected(tvTableMonth, false);
                if (mViewPagerAdapter != null) {
                    BloodTableFragment item = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
                    tvChartTitle.setText(item.getChartTitle());
                }
                getShowData();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_table_week:
                vpBloodPressure.setCurrentItem(1);
                setSelected(tvTableDay, false);
                setSelected(tvTableWeek, true);
                setSelected(tvTableMonth, false);
                if (mViewPagerAdapter != null) {
                    BloodTableFragment item3 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
                    tvChartTitle.setText(item3.getChartTitle());
                }
                getShowData();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_table_month:
                vpBloodPressure.setCurrentItem(2);
                setSelected(tvTableDay, false);
                setSelected(tvTableWeek, false);
                setSelected(tvTableMonth, true);
                if (mViewPagerAdapter != null) {
                    BloodTableFragment item4 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
                    tvChartTitle.setText(item4.getChartTitle());
                }
                getShowData();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_time:
            case R.id.tv_year:
                // Reopens the picker at the moment currently shown in the two text fields. The
                // chosen time is written back to both fields and to the time field.
                Date mEffectiveYear= DateUtils.parse_yyyyMMddHHmm(tvYear.getText().toString()+" "+tvTime.getText().toString());
                SelectTimeDialog dialog = new SelectTimeDialog(this)//
                        .setTime(mEffectiveYear.getTime())//
                        .setListener(new SelectTimeDialog.OnSelectValueListener() {

                            @Override
                            public void selected(SelectTimeDialog dialog, long time) {
                                dialog.dismiss();
                                AddBPRecordActivity.this.time=time;
                                tvYear.setText(DateUtils.format_yyyyMMdd(Long.valueOf(time)));
                                tvTime.setText(DateUtils.format_HHmm(Long.valueOf(time)));
                            }
                        });
                dialog.show();
                break;
            // Retries the first request after a load with no data.
            case R.id.tv_title_no_data_click_refresh:
                showLoadingDialog();
                mPresenter.getBloodPressure(startDate, endDate,mCheckUserId,startPage,pageSize);
                break;
            case R.id.tv_add_desc:
                // 添加记录
                if(StringUtils.equals(mCommit.getText().toString(),"保存")){
                    // Rebuilds the measurement time from the visible text, for example yyyyMMdd
                    // and HHmm joined by a space, and reformats it to yyyyMMddHHmmss for the
                    // request.
                    String  measureDate  =DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmm(tvYear.getText().toString()+" "+tvTime.getText().toString()));
                    String highPressureText = mEtHighPressure.getText().toString();
                    String lowPressureText = mEtLowPressure.getText().toString();
                    if(!TextUtils.isEmpty(highPressureText) && !TextUtils.isEmpty(lowPressureText)
                            ){
                        int lowPressure = Integer.parseInt(lowPressureText);
                        int highPressure = Integer.parseInt(highPressureText);
                        // A zero in either field clears that field and shows an inline error, and
                        // nothing is sent. The low value is checked before the high one.
                        if(lowPressure==0){
                            mEtLowPressure.setText("");
                            mEtLowPressure.setError(getString(R.string.low_pressure_inputerror));
                            return;
                        }else if(highPressure==0){
                            mEtHighPressure.setText("");
                            mEtHighPressure.setError(getString(R.string.hight_pressure_input_error));
                            return;
                        }


                        // Sending is blocked whenever DateUtils.isGreaterCurrent(time) returns
                        // false for the stored picker time.
                        boolean greaterCurrent = DateUtils.isGreaterCurrent(time);
                        if(!greaterCurrent){
                            toast(getString(R.string.choose_date_cannot_morethan_current));
                            return;
                        }

                        // Success comes back through onAddSuccess, which clears both inputs and
                        // merges the new record.
                        mAddBpPresenter.addBloodPressure(measureDate, lowPressure, highPressure);
                    }else{
                        toast(getString(R.string.please_pefect_bp_data));
                        return;
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Styles one tab as selected (blue stroke and text) or unselected (gray). Callers set all
     * three tabs each time so that exactly one is highlighted.
     */
    private void setSelected(TextView textView, boolean isSelected) {
        if (isSelected) {
            textView.setBackgroundResource(R.drawable.shape_btn_blue_stroke_corner_2);
            textView.setTextColor(ContextCompat.getColor(this, R.color.c1476d9));
        } else {
            textView.setBackgroundResource(R.drawable.shape_stroke_gray);
            textView.setTextColor(ContextCompat.getColor(this, R.color.ca0a0a0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code CODE_EDIT matches the startActivityForResult call in onItemClick. The
        // edited record comes back as JSON under "key_data".
        if (resultCode == RESULT_OK && requestCode == CODE_EDIT) {
            String json = data.getStringExtra("key_data");
            BPInfo bloodPressure = JsonUtils.fromJson(json, BPInfo.class);
            // The presenter merges the edited record into mList. Its change callbacks then refresh
            // the list and the chart.
            mPresenter.updateLocal(bloodPressure);
        }

    }
    /**
     * List adapter backed by mShowList. BaseEditAdapterStyle1 supplies the edit mode and selection
     * state used by delete mode, and positions passed to getItem index mShowList.
     */
    class Adapter extends BaseEditAdapterStyle1 implements PinnedHeaderListView.PinnedHeaderAdapter {

        public Adapter(Context context, ListView listView) {
            super(context, listView);
        }

        @Override
        public int getCount() {
            return mShowList.size();
        }

        @Override
        public BPInfo getItem(int position) {
            return mShowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getViewEx(int position, View convertView, ViewGroup parent) {

            // Reuses the Holder stored in the view tag when a recycled view is passed in, so
            // findViewById runs only once per inflated row.
            BPInfo item = getItem(position);
            Holder holder = null;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_blood_pressure_a, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Date date = DateUtils.parse_yyyyMMddHHmmss(item.measureTime);
            int sys = item.highPressure;
            int map = item.lowPressure;
            // The value shown as dia is two-thirds of lowPressure plus one-third of highPressure,
            // truncated. For example, high 120 and low 80 give 53.33 + 40 = 93.
            int dia = (int) ((map * 2) / 3.0f + sys / 3.0f);
            holder.tvTime.setText(DateUtils.format_yyyMMddHHmm(date));
            holder.tvSysPressure.setText(String.valueOf(sys));
            holder.tvDiaPressure.setText(String.valueOf(dia));
            holder.tvMapPressure.setText(String.valueOf(map));
            // Picks the row background, label and colours from the level returned by getLevel. Any
            // value outside 0 to 3, in practice -1, uses the normal style.
            int level = getLevel(sys, map);
            switch (level) {
                case 0:
                    holder.clBpVlue.setBackgroundColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cffffff));
                    holder.clRoot.setBackgroundResource(R.drawable.bg_blood_pressure_high_nomal);
                    holder.tvLevel.setText(getString(R.string.blood_pressure_high_nomal));
                    holder.tvLevel.setTextColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.c043226));

                    break;
                case 1:
                    holder.clBpVlue.setBackgroundColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cffffff));
                    holder.clRoot.setBackgroundResource(R.drawable.bg_blood_pressure_high_1);
                    holder.tvLevel.setText(getString(R.string.blood_pressure_high_1));
                    holder.tvLevel.setTextColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.c402a05));

                    break;
                case 2:
                    holder.clBpVlue.setBackgroundColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cffffff));
                    holder.clRoot.setBackgroundResource(R.drawable.bg_blood_pressure_high_2);
                    holder.tvLevel.setText(getString(R.string.blood_pressure_high_2));
                    holder.tvLevel.setTextColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.c480606));

                    break;
                case 3:
                    holder.clBpVlue.setBackgroundColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cf9ecec));
                    holder.clRoot.setBackgroundResource(R.drawable.bg_blood_pressure_high_3);
                    holder.tvLevel.setText(getString(R.string.blood_pressure_high_3));
                    holder.tvLevel.setTextColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cffffff));

                    break;
                default:
                    holder.clBpVlue.setBackgroundColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.cffffff));
                    holder.clRoot.setBackgroundResource(R.drawable.bg_blood_pressure_nomal);
                    holder.tvLevel.setText(getString(R.string.blood_pressure_nomal));
                    holder.tvLevel.setTextColor(ContextCompat.getColor(AddBPRecordActivity.this, R.color.c06422b));

                    break;
            }
            // The level label opens BloodHelperActivity. The listener is set again on every bind,
            // so recycled rows never keep a stale listener.
            holder.tvLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(AddBPRecordActivity.this, BloodHelperActivity.class));
                }
            });
            return convertView;
        }

        @Override
        public int getPinnedHeaderState(int position) {
            // Returns 0 for every position, and configurePinnedHeader below does nothing.
            return 0;
        }

        /**
         * Caches the row's subviews. The constructor stores itself in the view tag, which
         * getViewEx relies on for recycled rows.
         */
        class Holder {
            ConstraintLayout clRoot;
            ConstraintLayout clBpVlue;
            TextView tvTime;
            TextView tvSysPressure;
            TextView tvDiaPressure;
            TextView tvMapPressure;
            TextView tvLevel;


            Holder(View view) {

                clRoot = view.findViewById(R.id.cl_root);
                clBpVlue = view.findViewById(R.id.cl_bp_vlue);
                tvTime = view.findViewById(R.id.tv_time);
                tvSysPressure = view.findViewById(R.id.tv_sys_pressure);
                tvDiaPressure = view.findViewById(R.id.tv_dia_pressure);
                tvMapPressure = view.findViewById(R.id.tv_map_pressure);
                tvLevel = view.findViewById(R.id.tv_level);
                view.setTag(this);
            }
        }

        @Override
        public void configurePinnedHeader(View v, int position, int alpha) {

        }

        @Override
        public void itemCheckedChange(int itemNum, boolean isBeSelected) {
            // Keeps the title's right button label in step with the selection. It reads
            // cancel-select-all once every row is checked and select-all otherwise.
            if (isAllItemBeSelect()) {
                title().setRightText(getString(R.string.cancel_choose_all));
            } else {
                title().setRightText(getString(R.string.choose_all));
            }
        }

        /**
         * 检查当前position数据的时间和previous的时间是否相同
         * 如果时间相同则不显示head
         */
        private boolean showDate(int position) {


            if (position == 0) {
                return true;
            }
            Calendar c = Calendar.getInstance();
            String previous = mList.get(position - 1).measureTime;
            String current = mList.get(position).measureTime;
            c.setTime(DateUtils.parse_yyyyMMddHHmmss(previous));
            int yearDay = getDay(c);
            c.setTime(DateUtils.parse_yyyyMMddHHmmss(current));
            int yearDay1 = getDay(c);
            return yearDay != yearDay1;
        }

        /**
         * Calendar类获取具体时间的日期
         */
        private int getDay(Calendar c) {
            return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
        }

    }

    private static final int FIRST_PAGE = 1;
    View footView;

    /**
     * Reloads from page 1 while asking for pageSize times totalPages rows, so everything already
     * paged in is fetched again in one request. For example, after two load-mores totalPages is 3,
     * and the request asks for 600 rows.
     */
    @Override
    public void onRefresh() {
        showLoadingDialog();
        startPage = FIRST_PAGE;
        mListView.removeFooterView(footView);
        mPresenter.getBloodPressure(startDate,endDate,mCheckUserId,startPage,pageSize*totalPages);
        mListView.removeFooterView(mListView);
        onDataChanged();
    }

    private boolean loading = false;

    Handler mHandler = new Handler();

    /**
     * Requests the next page unless the presenter has reported the end. totalPages follows
     * startPage so that a later refresh covers every loaded page.
     */
    public void onLoadmore() {
       XJKLog.e("tags","onLoadmore");
        if (!isFinish) {
            showLoadingDialog();
            ++startPage;
            totalPages=startPage;
            mPresenter.getBloodPressure(startDate,endDate,mCheckUserId,startPage,pageSize);
        }
    }

    @Override
    public void onEmpty(boolean isDataChanged) {
        dismissloading();
        loading = false;
        if (isDataChanged) {
            hideLoadingDialog();
        }
        // The chart area is shown only when mList has at least one record.
        if (mList.size() > 0) {
            rlTable.setVisibility(View.VISIBLE);
        } else {
            rlTable.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDataChanged() {
        // Rebuilds the list rows for the current tab, then pushes mList into the current chart
        // fragment. This happens only once the pager adapter exists.
        getShowData();
        mAdapter.notifyDataSetChanged();
        if(mViewPagerAdapter!=null){
            int index=0;
            if(vpBloodPressure.getCurrentItem()==0){
                index=0;
            }else if(vpBloodPressure.getCurrentItem()==1){
                index=1;
            }else{
                index=2;
            }
            // tableType mirrors the pager index: 0 for day, 1 for week, 2 for month.
            Bundle bundle = new Bundle();
            bundle.putInt("tableType", index);
            BloodTableFragment item1 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
            // When mList is empty, the fragment keeps its previous arguments, and refresh(0)
            // redraws from those.
            if(mList.size()>0){
                String json = new Gson().toJson(mList);
                bundle.putString("datas", json);
                item1.setArguments(bundle);
            }
            item1.refresh(0);
        }
    }

    /**
     * On the day tab every record is listed. On the other tabs a record is kept only when its
     * calendar day differs from the record before it in mList, so each run of same-day records
     * keeps its first entry.
     */
    private void getShowData() {
        mShowList.clear();
        for (int i = 0; i < mList.size(); i++) {
            if ( vpBloodPressure.getCurrentItem() == 0 || i == 0) {
                mShowList.add(mList.get(i));
            } else {
                String start = mList.get(i).measureTime;
                Date measureDate = DateUtils.parse_yyyyMMddHHmmss(start);
                String dateNew = DateUtils.format_yyyyMMdd(measureDate);
                String start1 = mList.get(i - 1).measureTime;
                Date measureDate1 = DateUtils.parse_yyyyMMddHHmmss(start1);
                String dateOld = DateUtils.format_yyyyMMdd(measureDate1);
                // For example, records from day A at 09:00, day A at 08:00 and day B give two rows
                // on the week tab: A at 09:00 and B.
                if (!dateNew.equals(dateOld)) {
                    mShowList.add(mList.get(i));
                }
            }
        }
    }

    /**
     * Called when a page has loaded. It resizes the nested list to its rows, refreshes the data,
     * adds the end footer once the last page is reached, and then builds a fresh three-page chart
     * adapter.
     */
    @Override
    public void onFinished(boolean isFinish) {
        hideLoadingDialog();
        dismissloading();
        loading = false;
        // The list sits inside a scroll view, so its height is set explicitly from its children.
        // The save button's height is passed in as well.
        Utils.setListViewHeightBasedOnChildren(mListView,pageSize,mCommit.getHeight());
        onDataChanged();
        if (isFinish) {
            mListView.addFooterView(footView);
        }
        this.isFinish = isFinish;
        isLoadMore = false;
        rlTable.setVisibility(View.GONE);
        // A new adapter is created on every finished load. BloodAdapter reuses the cached
        // fragments and gives them the current mList. Swiping is turned off, so only the tab
        // buttons change pages.
        mViewPagerAdapter = new BloodAdapter(getSupportFragmentManager());
        vpBloodPressure.setCanScroll(false);
        vpBloodPressure.setAdapter(mViewPagerAdapter);
    }

    @Override
    public void onError() {
    // Clears the loading indicators and leaves the data unchanged.
    loading=false;
        dismissloading();
        hideLoadingDialog();
        mList.size();
    }

    private void dismissloading(){
        // A zero delay still posts to the main queue, so the progress bar is hidden after the
        // current message has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgress.setVisibility(View.GONE);
            }
        }, 0);

    }

    @Override
    public void onLoadError() {

    }

    /**
     * Rebuilds the list and the chart from the current mList.
     */
    @Override
    public void onLoad() {
        onDataChanged();
    }


    /**
     * Maps the high (sys) and low (map) values to a level: -1 normal, 0 high-normal, 1 to 3
     * hypertension grades. The outer checks run first, so the highest bracket hit by either value
     * wins.
     */
    private int getLevel(int sys, int map) {
        // -1 正常，0 正常高值，1 1级高血压，2 2级高血压，3 3级高血压
        int level = -1;

        // For example: 185/70 gives 3; 150/85 gives 2; 135/85 gives 1; 125/75 gives 0; and 110/70
        // stays at -1.
        if (sys < 180 && map < 120) {
            if (sys < 140 && map < 90) {
                if (sys < 130 && map < 80) {

                    if (sys >= 120) {
                        // 如果收缩压>=120属于正常高值
                        level = 0;
                    }
                } else {
                    // 属于1级高血压
                    level = 1;
                }
            } else {
                // 属于2级高血压
                level = 2;
            }
        } else {
            // 超过180 或120则属于3级高血压（重度）
            level = 3;
        }
        return level;
    }

    /**
     * Click handler for the cancel and delete buttons in the delete box shown during edit mode.
     */
    public void doManager(View view) {

        switch (view.getId()) {
            case R.id.btn_cancel: {
                exitDeleteMode();
            }
            break;
            case R.id.btn_delete: {
                List<Integer> selectedItem = mAdapter.getSelectedItem();
                // Refuses an empty selection with a toast. Otherwise the positions are re-read
                // with the header count removed, so they index the adapter's items.
                if (selectedItem.size() == 0) {
                    toast(getString(R.string.please_choose_del_item));
                    return;
                }
                selectedItem = mAdapter.getSelectedItemLoseHeadViewCount();
                ArrayList<BPInfo> mListTotalDelete = new ArrayList<>();
                Iterator<Integer> iterator = selectedItem.iterator();
                while (iterator.hasNext()) {
                    Integer next = iterator.next();
                    BPInfo item = mAdapter.getItem(next);
                    mListTotalDelete.add(item);
                }

                // Sends the chosen records to the presenter and leaves delete mode straight away,
                // without waiting for the result.
                mPresenter.delete(mListTotalDelete);
                exitDeleteMode();
            }
            break;
        }
    }

    boolean mSticky = false;
    /**
     * True once the title's right button has been set up for deleting. The scroll listener reads
     * it to decide whether to stay in that mode.
     */
    boolean mDeleteMode;

    /**
     * Installs the right-button handler only on the first entry; later calls only keep the flag
     * set. The first tap on the button enters edit mode, and later taps toggle select-all.
     */
    private void enterDeleteMode() {
        XJKLog.i(TAG,"enterDeleteMode:"+title().getmTvRight().getText().toString());
        if (!mDeleteMode) {
            String rightText = getString(R.string.delete);//删除
            title().setRightText(rightText).setRightClick(new Runnable() {
                @Override
                public void run() {
                    XJKLog.i(TAG,"Right button click 2:"+title().getmTvRight().getText().toString());

                    title().setRightText(getString(R.string.choose_all));

                    // In edit mode the tap toggles between selecting every row and clearing the
                    // selection. Outside edit mode it hides the save button, shows the delete box
                    // and turns on edit mode.
                    if (mAdapter.
                            isEdit()) {
                        if (mAdapter.isAllItemBeSelect()) {
                            mAdapter.clearAllSelect();
                            title().setRightText(getString(R.string.choose_all));
                        } else {
                            mAdapter.selectAllItem();
                            title().setRightText(getString(R.string.cancel_choose_all));
                        }
                    } else {
                        tvAddDesc.setVisibility(View.GONE);
                        llDeleteBox.setVisibility(View.VISIBLE);
                        mAdapter.inEdit();
                        title().setRightText(getString(R.string.choose_all));
                    }
                    XJKLog.i(TAG,"Right button click 2 end:");

                }
            });
        }
            mDeleteMode = true;

    }

    /**
     * Restores the normal screen: save button visible, delete box hidden, label back to delete,
     * and the adapter out of edit mode.
     */
    private void exitDeleteMode() {
        XJKLog.i(TAG,"exitDeleteMode:"+title().getmTvRight().getText().toString());
        mDeleteMode = false;
        tvAddDesc.setVisibility(View.VISIBLE);
        llDeleteBox.setVisibility(View.GONE);
        title().setRightText(getString(R.string.delete));
        mAdapter.outEdit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // ListView reports an id of -1 for header and footer rows, such as the end footer added in
        // onFinished. Those taps are ignored.
        if (-1 == id) {
            return;
        }
        // In edit mode a tap toggles the row's selection. Otherwise the record is sent as JSON to
        // AddBPActivity for editing, and the result arrives in onActivityResult under CODE_EDIT.
        if (mAdapter.isEdit()) {
            mAdapter.itemClicked(position);
        } else {
            BPInfo item = (BPInfo) parent.getItemAtPosition(position);
            String json = JsonUtils.toJson(item);
            Intent intent = new Intent(this, AddBPActivity.class);
            intent.putExtra("key_data", json);
            intent.putExtra("mCheckUserId",mCheckUserId);
            startActivityForResult(intent, CODE_EDIT);
        }


    }

    private AddBPPresenter mAddBpPresenter;

    @Override
    public void onAddSuccess(BPInfo info) {
        mEtLowPressure.setText("");
        mEtLowPressure.clearFocus();
        mEtHighPressure.setText("");
        mEtHighPressure.clearFocus();
        // Merges the saved record into mList. The first record also makes the hidden chart area
        // visible and forces a full data refresh.
        mPresenter.updateLocal(info);
        if(rlTable.getVisibility()==View.GONE){
            rlTable.setVisibility(View.VISIBLE);
            onDataChanged();
        }
        // Redraws the current chart once the pager adapter exists.
        if(mViewPagerAdapter!=null){
            BloodTableFragment item1 = (BloodTableFragment) mViewPagerAdapter.getItem(vpBloodPressure.getCurrentItem());
            item1.refresh(0);
        }
        }

    @Override
    public void onUpdateSuccess(BPInfo info) {
    }
    /**
     * Three-page adapter for the day, week and month charts. Each fragment is created once and
     * kept in a field, and every getItem call gives it a new argument bundle.
     */
    class BloodAdapter extends FragmentPagerAdapter {
       public BloodAdapter(FragmentManager fm) {
            super(fm);
        }

       @Override
        public Fragment getItem(int position) {
             // Each page gets its tableType, plus a JSON copy of mList when the list is not empty.
             // Indexes outside 0 to 2 return null.
             if (position == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("tableType", 0);
                if (null == mFragmentDay) {
                    mFragmentDay = new BloodTableFragment();
                }
                if(mList.size()>0){
                    String json = new Gson().toJson(mList);
                    bundle.putString("datas", json);
                }
                mFragmentDay.setArguments(bundle);
                 return mFragmentDay;
            } else if (position == 1) {
                Bundle bundle = new Bundle();
                bundle.putInt("tableType", 1);
                if (null == mFragmentWeek) {
                    mFragmentWeek = new BloodTableFragment();
                }
                if(mList.size()>0){
                    String json = new Gson().toJson(mList);
                    bundle.putString("datas", json);
                }
                mFragmentWeek.setArguments(bundle);
                return mFragmentWeek;
            } else if (position == 2) {
                Bundle bundle = new Bundle();
                bundle.putInt("tableType", 2);
                if (null == mFragmentMonth) {
                    mFragmentMonth = new BloodTableFragment();
                }
                if(mList.size()>0){
                    String json = new Gson().toJson(mList);
                    bundle.putString("datas", json);
                }

                mFragmentMonth.setArguments(bundle);
                return mFragmentMonth;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /*************************************新手指导*************************************/
    private Guide mGuide;

    private void showNewGuide() {
        // 如果已经阅读过，则直接返回
        if(SharedUtils.getNewGuideStatus(6)){
            return;
        }
        // First guide step. It highlights the measure-time row, and its next button opens step two
        // while skip ends the guide.
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mRlMeasureTime)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        MainScanGuideComponent mainScanGuideComponent = new MainScanGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide2();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        },getString(R.string.choose_measure_time));

        // The step counter text is added here. Steps two and three do the same with 2/4 and 3/4.
        mainScanGuideComponent.setNextButtonText(getString(R.string.next_step) + "1/4");

        builder.addComponent(mainScanGuideComponent);
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    /**
     * Second step. It highlights the reading input block, and next opens step three.
     */
    private void showNewGuide2() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mLlAddBp)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        TopCenterNewGuideComponent newGuideComponent2 = new TopCenterNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide3();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        },getString(R.string.input_bp_value
        ));
        newGuideComponent2.setNextButtonText(getString(R.string.next_step) + "2/4");
        builder.addComponent(newGuideComponent2);
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }
    /**
     * Third step. It highlights the save button, and next opens step four.
     */
    private void showNewGuide3() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(tvAddDesc)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        TopCenterNewGuideComponent newGuideComponent3 = new TopCenterNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
                showNewGuide4();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        },getString(R.string.click_here_save_bp_value),-50);
        newGuideComponent3.setNoticeTextWidth(200).setNextButtonText(getString(R.string.next_step) + "3/4");
        builder.addComponent(newGuideComponent3);
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    /**
     * Last step. It highlights the notes text, hides the skip button, and labels its button as an
     * acknowledgement. Either button ends the guide.
     */
    private void showNewGuide4() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mTvNotice3)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        RecordListNewGuideComponent component4 = new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();

            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        },getString(R.string.pull_up_check_history
        ));
        component4.setSkipVisiblity(View.GONE).setNextButtonText(getString(R.string.i_know));
        builder.addComponent(component4);
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }
    private void dismissNewGuide() {
        if (mGuide != null) {
            mGuide.dismiss();
            // Dismissing at any step marks guide 6 as read, so showNewGuide returns early on later
            // visits.
            SharedUtils.setNewGuideStatus(true,6);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event goes to each registered listener before normal dispatch. Their return
        // values are ignored, so a listener cannot consume an event.
        for (final MyOnTouchListener listener : onTouchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Listeners added through registerMyOnTouchListener. The initial capacity of 10 is not a
     * limit.
     */
    private final ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>(
            10);

    public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.add(myOnTouchListener);
    }

    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.remove(myOnTouchListener);
    }

    /**
     * Callback type used by registerMyOnTouchListener. The boolean it returns is not read by
     * dispatchTouchEvent.
     */
    public interface MyOnTouchListener {
        public boolean onTouch(MotionEvent ev);
    }

    /**
     * Delivered on the main thread by EventBus. Its title is applied only if the event's chartType
     * matches the page currently shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetChartTitle(BloodSetTitleEvent event) {
        if (tvChartTitle == null) {
            return;
        }
        int chartType = 0;
        if (vpBloodPressure.getCurrentItem() == 0) {
            chartType = 0;
        } else if (vpBloodPressure.getCurrentItem() == 1) {
            chartType = 1;
        } else {
            chartType = 2;
        }
        if (chartType == event.chartType) {
            tvChartTitle.setText(event.title);
        }
        // The list rows are rebuilt on every event, including one whose title was ignored.
        getShowData();
        mAdapter.notifyDataSetChanged();
    }

}
