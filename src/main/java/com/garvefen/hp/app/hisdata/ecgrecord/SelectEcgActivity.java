/*
 * Lets the user pick ECG recordings from a paged, filterable list and returns the picks to the
 * caller as JSON. On create it builds the list, the pull-to-refresh layout and the calendar popup.
 * It then loads any preselected records from the launching intent, and those stay locked as
 * selected. Every query goes through ECGRecordPresenter.refreshEcgList with the shared paging
 * fields nowPage and isLast, plus the current day and mQueryCondition filters. The presenter
 * answers through the ECGRecordView callbacks (setNewData, addData, onEmpty,
 * showLoadCompleteAllData, onEcgNum), which rebuild the flattened datas list that the inner
 * Adapter draws. Popups dim the window through toggleBright, which runs once when a popup shows
 * and once when it is dismissed.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.CalendarMonth;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.CalenderDay;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.ECGCalendarPopupWindow;
import com.garvefen.hp.app.hisdata.ecgrecord.dialog.EcgRecordSelectDialog;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AnimUtil;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.TimeUtils;
import com.garvefen.hp.view.BaseEditAdapterStyle2;
import com.garvefen.hp.view.TitleLayout;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the presenter's view, as the refresh and load-more listener of springView, and as the
 * click listener for the title and filter rows. All these entry points change the same paging
 * state.
 */
public class SelectEcgActivity extends BaseActivity implements ECGRecordView, OnRefreshListener, OnLoadMoreListener, View.OnClickListener {


    /**
     * Rows requested per page. Any refresh or filter change starts again from page 1.
     */
    public static final int PAGE_SIZE = 15;

    /**
     * Intent extra key under which the confirmed selection is returned as a JSON list of ECGInfo.
     */
    public static final String RESULT = "result";
    /**
     * Intent extra key carrying a JSON list of records the caller already chose. Rows matching
     * them start selected and cannot be unticked.
     */
    public static final String SELECTED_ITEM = "isSelected";
    /**
     * Dimming animation settings: the animator runs from START_ALPHA to END_ALPHA over DURATION,
     * so the window alpha moves between 0.7 and 1.
     */
    private static final long DURATION = 500;
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    /**
     * groupDatas holds the day groups as received and is the same list object handed to the
     * presenter in onCreate, so reassigning the field would leave the presenter holding the old
     * list. datas is the same content flattened into rows for the adapter.
     */
    private List<EcgRecordInfo> groupDatas = new ArrayList<>();
    private final List<ECGInfo> datas = new ArrayList<>();
    /**
     * Records supplied by the caller. It is filled once in initData and used to block deselection
     * of those rows.
     */
    private final List<ECGInfo> isSelectedDatas = new ArrayList<>();
    private ListView listView;
    private TextView tvConfirm;
    private SmartRefreshLayout springView;
    private Adapter adapter;
    //当前页数
    private int nowPage = 0;
    //是否是最后一页
    private boolean isLast = false;
    private ECGRecordPresenter ecgRecordPresenter;
    private LinearLayout llOtherHintBox;
    private TextView tvSelectresult;
    private LinearLayout lyResult,lyYisifangzhan,lyAlreadySave,lySelfSave,lyAll,lySelectDate;
    private ECGCalendarPopupWindow mEcgCalendarPopupWindow;
    private EcgRecordSelectDialog mPopupWindowSelect;
    private int popSelectedType =0;
    private int queryType =0;
    /**
     * Filter state that the filter dialog receives as this same object. Its disease, ower,
     * faverate and source fields are passed on every list query.
     */
    ECGRecord1Activity.QueryCondition mQueryCondition = new ECGRecord1Activity.QueryCondition();
    private View mTitle;
    /**
     * Copy of the month last shown in the calendar; onEcgNum compares replies against it.
     */
    private CalendarMonth mCutMonth;
    /**
     * Day text from the calendar that narrows queries. It is null until a day is picked, and the
     * filter dialog resets it to null.
     */
    private String day;
    private DeviceInfo lastDeviceInfo;

    /**
     * bright flips at the end of each dimming animation and decides the direction of the next one.
     * bgAlpha holds the last alpha applied.
     */
    private boolean bright = false;
    private float bgAlpha = END_ALPHA;

    private AnimUtil animUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData because initData passes the preselected records to the
        // adapter created in initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ecg);
        title().setTitle(getString(R.string.title_ecgrecord))
                .setRightText(getString(R.string.screen))
                .setRightClick(() -> showPopEx());
        animUtil = new AnimUtil();
        initView();
        initData();
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        ecgRecordPresenter = new ECGRecordPresenter(this, groupDatas,true,false);
    }

    private void initData() {
        String jsonResult = getIntent().getStringExtra(SELECTED_ITEM);
        if (!TextUtils.isEmpty(jsonResult)){
            // The TypeToken keeps the generic element type so the JSON decodes to a list of
            // ECGInfo. When the extra is absent or empty, nothing is preselected.
            Type type = new TypeToken<List<ECGInfo>>(){}.getType();

            isSelectedDatas.addAll((Collection<? extends ECGInfo>) JsonUtils.fromJson(jsonResult,type));

            adapter.setDefaultSelectedItem(isSelectedDatas);
        }
    }

    private void initView() {
        springView = (SmartRefreshLayout) findViewById(R.id.springView);
        springView.setOnRefreshListener(this);
        springView.setOnLoadMoreListener(this);
        listView = (ListView) findViewById(R.id.listview);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        llOtherHintBox = (LinearLayout) findViewById(R.id.ly_result);
        tvSelectresult = (TextView) findViewById(R.id.tv_selectresult);
        lyResult = (LinearLayout) findViewById(R.id.ly_result);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 200 with the selected rows as JSON only when at least one
                // row is selected. With none selected the screen closes without setting a result,
                // so the caller receives the default canceled result.
                ArrayList<ECGInfo> selectedItems = adapter.getSelectedItems();

                if (selectedItems != null && selectedItems.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra(RESULT, JsonUtils.toJson(selectedItems));
                    setResult(200, intent);
                }
                finish();
            }
        });


        adapter = new Adapter(this, listView);
        listView.setAdapter(adapter);
        // Edit mode is switched on at once, so rows act as checkboxes from the start. The click
        // handler below only toggles rows while in edit mode.
        adapter.inEdit();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isEdit()) {
                    // Rows matching a caller-supplied record are locked: clicking one shows a
                    // toast instead of toggling it.
                    boolean isOwnedSelection = adapter.isEcgSelect(isSelectedDatas, position);
                    if (!isOwnedSelection) {
                        adapter.itemClicked(position);
                    } else {
                        toast(R.string.ecg_is_selected_cannot_delete);
                    }
                }
            }
        });


        // Starts the first load through onRefresh, which requests page 1 with the current filters.
        springView.autoRefresh();

        initCalendar();
    }

    private void initCalendar() {
        Calendar calendar = Calendar.getInstance();

        //value show title
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads 2 and is shown as 3.
        int month = calendar.get(Calendar.MONTH) + 1;

        String s = " ";
        String s1 = String.format(Locale.getDefault(), getString(R.string.format_year_month_2), year, month) + s;
        mTitle = title().setTitle(s1);
        Drawable drawablea = ContextCompat.getDrawable(this, R.drawable.ecg_pulldownarrow_ico);
        ((TitleLayout) mTitle).getTvTitle().setCompoundDrawablesWithIntrinsicBounds(null, null, drawablea, null);
        mTitle.setOnClickListener(this);


        mEcgCalendarPopupWindow = new ECGCalendarPopupWindow(this)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a day stores it as text, restarts paging at page 1 and hides the
                        // summary row before querying. The popup then closes, and its dismiss
                        // listener brightens the window.
                        CalenderDay calendarDay = (CalenderDay) parent.getItemAtPosition(position);
                        day = calendarDay.getDay() + "";

                        popSelectedType =3;
                        queryType =0;
                        nowPage = 1;
                        isLast = false;
                        lyResult.setVisibility(View.GONE);
                        ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);

                        mEcgCalendarPopupWindow.dismiss();
                    }
                })
                .setOnSelectedListener(new ECGCalendarPopupWindow.OnSelectedListener() {
                    @Override
                    public void onSelected(CalendarMonth calendarMonth) {
                        // A copy of the month is kept so that onEcgNum can check the reply's month
                        // against the one being viewed.
                        mCutMonth = calendarMonth.copy();
                        ecgRecordPresenter.getEcgNum(calendarMonth.getMonth(), SharedUtils.getString("key_user_id"));
                    }
                });
        mEcgCalendarPopupWindow.init();

        // Every dismissal of the calendar runs toggleBright once.
        mEcgCalendarPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleBright();
            }
        });

    }

    /**
     * 扩展筛选对话框
     */
    private void showPopEx() {
        // The dialog is built on first use and then reused. Its callback runs when the user
        // applies filters.
        if (mPopupWindowSelect == null) {
            mPopupWindowSelect = new EcgRecordSelectDialog(this, lastDeviceInfo, mQueryCondition, number -> {
                // Applying dialog filters clears any calendar day and restarts paging at page 1
                // before the reload.
                day = null;
                nowPage = 1;
                isLast = false;
                // In this mode the callback also records the number, which this screen's query
                // does not take; the list reloads with the other filters in every mode.
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    if (!TextUtils.isEmpty(number)) {
                        mQueryCondition.number = number;
                    } else {
                        mQueryCondition.number = null;
                    }
                }
                ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1, false, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
                lyResult.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                // Builds the summary text from the filters. When all are zero and no number is
                // set, it shows the "all" text. Otherwise one string is added per non-zero field;
                // for example, disease 1, ower 0, faverate 2 and source 3 give dot_like_af, then
                // dot_not_collect, then dot_txj.
                if (mQueryCondition.disease == 0 && mQueryCondition.ower == 0 && mQueryCondition.faverate == 0 && mQueryCondition.source == 0 && TextUtils.isEmpty(mQueryCondition.number) && TextUtils.isEmpty(day)) {
                    stringBuilder.append(getResources().getString(R.string.dot_all));
                } else {
                    if (!TextUtils.isEmpty(day)) {
                        stringBuilder.append(" ");
                        stringBuilder.append(day);
                    }
                    if (mQueryCondition.disease == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_like_af));
                    } else if (mQueryCondition.disease != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_not_af));
                    }
                    if (mQueryCondition.ower == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_self_data));
                    } else if (mQueryCondition.ower != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_other_data));
                    }
                    if (mQueryCondition.faverate == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_collected));
                    } else if (mQueryCondition.faverate != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_not_collect));
                    }
                    if (mQueryCondition.source == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_jkware));
                    } else if (mQueryCondition.source == 2) {
                        stringBuilder.append(getResources().getString(R.string.dot_jkcare));
                    } else if (mQueryCondition.source == 3) {
                        stringBuilder.append(getResources().getString(R.string.dot_txj));
                    } else if (mQueryCondition.source == 4) {
                        stringBuilder.append(getResources().getString(R.string.dot_txj3));
                    }
                    if (!TextUtils.isEmpty(mQueryCondition.number)) {
                        stringBuilder.append(mQueryCondition.number);
                    }
                }
                // A leading "、" separator is dropped so the summary does not start with it.
                String s = stringBuilder.toString();
                if (!TextUtils.isEmpty(s)) {
                    if (s.startsWith("、")) {
                        s = s.substring(1);
                    }
                }
                tvSelectresult.setText(s);

            });
        }
        // Returning early keeps toggleBright from running twice for one showing, which would put
        // the dim state out of step.
        if (mPopupWindowSelect.isShowing()) {
            return;
        }
        toggleBright();
        mPopupWindowSelect.setOnDismissListener(() -> toggleBright());
        mPopupWindowSelect.show(listView);
    }

    /**
     * Styles a filter chip: a blue stroke and blue text when selected, a gray stroke and gray text
     * otherwise.
     */
    private void setSelected(TextView v, boolean isSelected) {
        if (isSelected) {
            v.setBackgroundResource(R.drawable.shape_btn_blue_stroke_corner_2);
            v.setTextColor(ContextCompat.getColor(this, R.color.c1476d9));
        } else {
            v.setBackgroundResource(R.drawable.shape_stroke_gray);
            v.setTextColor(ContextCompat.getColor(this, R.color.ca0a0a0));

        }
    }



    /**
     * 添加点击背景变暗效果
     */

    private void toggleBright() {
        //三个参数分别为起始值 结束值 时长，那么整个动画回调过来的值就是从0.7f--1f的
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);
        // Each progress value p between 0.7 and 1 maps to alpha p when bright is true, and to 1.7
        // − p otherwise. With bright false, p = 0.7 gives 1.0 and p = 1 gives 0.7, so the window
        // darkens; the next call brightens it back.
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {
                //根据由0.7f--1f的回调的值来设置背景的透明度
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA - progress);
                backgroundAlpha(bgAlpha);
            }
        });
        // Because bright flips only when an animation ends, calls must pair up, one when a popup
        // shows and one when it hides, or later animations run the wrong way.
        animUtil.addEndListener(new AnimUtil.EndLintener() {
            @Override
            public void endUpdate(Animator animator) {
                //在一次动画结束的时候，翻转状态
                bright = !bright;

            }
        });
        animUtil.startAnimator();
    }

    private void showCalendar() {
        // Shows the calendar under the title and dims the window; the popup's dismiss listener
        // undoes the dim.
        mEcgCalendarPopupWindow.showAsDropDown(mTitle);
        toggleBright();
    }

    @Override
    public void onClick(View v) {

        // Each filter row below sets page 1 and clears isLast before querying, so load-more then
        // pages through the new result set.
        switch (v.getId()) {
            case R.id.title:
                // Clicking the title while the calendar is open only closes it, and the dismiss
                // listener brightens the window.
                if(mEcgCalendarPopupWindow.isShowing()){
                    mEcgCalendarPopupWindow.dismiss();
                    return;
                }
                showCalendar();
                break;
            case R.id.btn_select:
                showPopEx();
                break;
            case R.id.ly_alreadysave:
                popSelectedType =4;
                queryType =3;
                nowPage = 1;
                isLast = false;
                lyResult.setVisibility(View.VISIBLE);
                ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
                tvSelectresult.setText(R.string.hava_collected);
                mPopupWindowSelect.dismiss();
                break;
            case R.id.ly_all:
                popSelectedType =1;
                queryType =0;
                nowPage = 1;
                isLast = false;
                lyResult.setVisibility(View.GONE);
                ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
                mPopupWindowSelect.dismiss();
                break;
            case R.id.ly_selectdate:
                // Toggles the calendar anchored to the title bar, then closes the filter dialog.
                if(mEcgCalendarPopupWindow.isShowing()){
                    mEcgCalendarPopupWindow.dismiss();
                }else{
                    mEcgCalendarPopupWindow.showAsDropDown(title());
                }
                mPopupWindowSelect.dismiss();
                break;

            case R.id.ly_selfsave:
                popSelectedType =5;
                queryType =2;
                lyResult.setVisibility(View.VISIBLE);
                tvSelectresult.setText(R.string.self_data);
                nowPage = 1;
                isLast = false;
                ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
                mPopupWindowSelect.dismiss();
                break;

            case R.id.ly_yisifangzhan:
                popSelectedType =2;
                queryType =1;
                nowPage = 1;
                isLast = false;
                lyResult.setVisibility(View.VISIBLE);
                ecgRecordPresenter.refreshEcgList(nowPage, SelectEcgActivity.PAGE_SIZE, day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
                tvSelectresult.setText(getResources().getString(R.string.ecg_af));
                mPopupWindowSelect.dismiss();
                break;
        }
    }

    @Override
    public void onEmpty() {
        // Setting nowPage to 0 makes onLoadMore refuse to fetch until a refresh loads page 1
        // again.
        groupDatas.clear();
        datas.clear();
        nowPage = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void queryNext() {
        // Advances to the following page with the same day and filters. It is used by addData when
        // too few rows are on screen.
        nowPage++;
        ecgRecordPresenter.refreshEcgList(nowPage, PAGE_SIZE, day, SharedUtils.getString("key_user_id"),1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
    }

    @Override
    public void onEcgNum(int[] ecgNum, int month) {
        // A reply for a month other than the one last selected is ignored, so a slow answer cannot
        // paint counts onto the wrong month.
        if (mCutMonth.getMonth() == month) {
            mEcgCalendarPopupWindow.updateEcgCalendar(mCutMonth, ecgNum);
        }
    }


    @Override
    public void onGeneratorOrderSuccess(String orderNo, String priceStr) {

    }

    @Override
    public void deleteSuccess() {

    }
    @Override
    public void deleteFailure(String msg) {

    }

    @Override
    public void onSendMessageSuccess() {

    }

    @Override
    public void onDateChanged(boolean isAdd) {

    }

    @Override
    public void setNewData(List<EcgRecordInfo> ecgRecordInfos, boolean isBlueToothGet) {
        // Replaces both lists in place for page 1 results, then stops any refresh or load-more
        // indicator.
        groupDatas.clear();
        datas.clear();
        groupDatas.addAll(ecgRecordInfos);
        datas.addAll(mergeData(ecgRecordInfos));
        adapter.notifyDataSetChanged();
        finishRefreshAndLoadMore(springView);

    }

    /**
     * Returns a new list rather than filling datas directly, so setNewData can replace rows and
     * addData can append them.
     */
    private List<ECGInfo> mergeData(List<EcgRecordInfo> groupDatas) {
        List<ECGInfo> ecgInfos = new ArrayList<>();
        for (EcgRecordInfo e : groupDatas) {
            // Flattens each day group into one row list for the adapter. A group whose list is
            // null adds no rows.
            if (e.list == null) continue;
            ecgInfos.addAll(e.list);
        }
        return ecgInfos;
    }

    @Override
    public void addData(List<EcgRecordInfo> ecgRecordInfos) {
        // Appends a later page to both lists, keeping groupDatas and datas in the same order.
        groupDatas.addAll(ecgRecordInfos);
        datas.addAll(mergeData(ecgRecordInfos));
        adapter.notifyDataSetChanged();
        finishRefreshAndLoadMore(springView);

        // When fewer than 10 rows exist in total, the next page is requested at once. For example,
        // a page giving two groups of 3 rows (6 rows) triggers the next page, and each further
        // addData still under 10 rows requests another.
        if(datas.size()<10){
            queryNext();
        }

    }


    @Override
    public void showLoadCompleteAllData() {
        // Marks the end of the data so onLoadMore stops requesting pages until a refresh clears
        // the flag.
        isLast = true;
        finishRefreshAndLoadMore(springView);
    }

    @Override
    public void showNetRequestFail() {

    }



    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // nowPage 0 means nothing is loaded (or onEmpty ran), and isLast means the end was
        // reported. In both cases the indicator is closed without a request.
        if (nowPage == 0 || isLast) {
            finishRefreshAndLoadMore(springView);
            return;
        }
        //累加
        nowPage++;
        ecgRecordPresenter.refreshEcgList(nowPage, PAGE_SIZE,day, SharedUtils.getString("key_user_id"), 1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        // A pull-down always restarts at page 1 with the current day and filters.
        nowPage = 1;
        isLast = false;
        ecgRecordPresenter.refreshEcgList(nowPage, PAGE_SIZE, day, SharedUtils.getString("key_user_id"),1,false,mQueryCondition.disease, mQueryCondition.ower,mQueryCondition.faverate, mQueryCondition.source);
    }



    /**
     * Draws rows from the activity's datas list. Selection handling comes from
     * BaseEditAdapterStyle2, and isTheSameObj below defines when two records count as the same
     * item.
     */
    public class Adapter extends BaseEditAdapterStyle2<ECGInfo> {


        public Adapter(Context mContext, ListView listView) {
            super(mContext, listView);
            setDisableSelecAll();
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
            // Row ids are plain positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getViewEx(int position, View convertView, ViewGroup parent) {
            ECGInfo e = datas.get(position);
            // Reuses the Holder stored in a recycled view's tag, and creates and tags one only for
            // a newly inflated row.
            Holder holder = null;
            if (null == convertView) {
                convertView = View.inflate(getContext(), R.layout.item_follow_ecg, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            if (null == holder) {
                holder = (Holder) convertView.getTag();
            }

            String path;

            // Uses the local path, and falls back to filterPath when path is null.
            path = null == e.path ? e.filterPath : e.path;

            // Swaps the file extension for ".xjkpic"; for example, "/data/rec.ecg" becomes
            // "/data/rec.xjkpic". Without a suffix, pathDst is a single space.
            String pathDst = FileDirUtils.haveSuffixName(path) ? path.substring(0, path.lastIndexOf(".")) + ".xjkpic" : " ";

            File file = new File(pathDst);
            // A local thumbnail file is preferred. Whenever no file exists at pathDst, the image
            // is loaded from e.imgUrl instead, with the same placeholder and failure drawables.
            if (file.exists()) {
                BitmapUtils.loadXjkPic(file.getAbsolutePath(), getContext(), holder.ivEcg, R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
                XJKLog.d(TAG, "选择ECG 缩略图加载 path  = " + file.getAbsolutePath() + " ecg StartTime = " + e.startTime);
            } else {
                String imgDataUrl = e.imgUrl;
                BitmapUtils.loadXjkPic(imgDataUrl, getContext(), holder.ivEcg, R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
                XJKLog.d(TAG, "选择ECG 缩略图加载 path  = " + imgDataUrl + " ecg StartTime = " + e.startTime);
            }



            //如果分析结果开关关闭
            if (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
                // The badge is hidden in register mode, or when key_is_show_analysis_result reads
                // 1; 1 is also the value used when the key was never stored.
                holder.tvState.setVisibility(View.GONE);
            } else {
                if (e.analysis == 0) {//没有做分析
                    holder.tvState.setVisibility(View.GONE);
                } else {
                    //显示分析状态

                    holder.tvState.setVisibility(View.VISIBLE);
                    // Disease.hasAf chooses between the AF badge and the normal badge, each with
                    // its own color and text.
                    if (Disease.hasAf(e.disease)) {
                        holder.tvState.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c99ff6664));
                        holder.tvState.setText(getContext().getResources().getString(R.string.ecg_af));
                    } else {//正常
                        holder.tvState.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c9945ad86));
                        holder.tvState.setText(getContext().getResources().getString(R.string.ecg_normal));
                    }
                }
            }


            // Duration and date are set only when startTime is non-empty. TimeUtils.getFitTimeSpan
            // receives the end time, the start time and 5, as given.
            if (!StringUtils.isEmpty(e.startTime)) {
                //时长
                String duration = TimeUtils.getFitTimeSpan(e.endTime, e.startTime, 5);
                holder.tvDuration.setText(duration);
                holder.tvDate.setText(e.startTime);
            }

            return convertView;
        }

        @Override
        public void itemCheckedChange(int position, boolean checked) {

        }

        @Override
        public boolean isTheSameObj(ECGInfo obj1, ECGInfo obj2) {
            // Returns true when the two records match. obj1 needs a
            // non-empty md5 equal to obj2's, or a non-empty id equal to obj2's. Only obj1's fields
            // are checked for emptiness, and an empty md5 and empty id never match.
            boolean b = !TextUtils.isEmpty(obj1.md5) && obj1.md5.equals(obj2.md5);
            b = b || !TextUtils.isEmpty(obj1.id) && obj1.id.equals(obj2.id);
            return b;
        }

        /**
         * Caches the four row views so that getViewEx does not look them up again for recycled
         * rows.
         */
        public class Holder {
            TextView tvDate;
            TextView tvDuration;
            TextView tvState;
            ImageView ivEcg;

            public Holder(View convertView) {
                tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
                tvState = (TextView) convertView.findViewById(R.id.tv_state);
                ivEcg = (ImageView) convertView.findViewById(R.id.iv_ecg_img);
            }

        }
    }
}
