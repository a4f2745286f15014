/*
 * Draws a blood pressure chart for one day, a seven-day span or a thirty-day span from readings
 * passed in as JSON, and lets the host page step that span backward or forward. The arguments
 * bundle carries the span type and the readings; onCreateView and refresh parse them,
 * configureAaPlotLinesForChart builds one shared options object with dashed reference lines at 80
 * and 120, and setData fills it with categories and high and low series before redrawing. Each
 * successful redraw posts an event carrying the span title and type. Paging never moves the anchor
 * date past today, and each scan of the readings stops at the first one older than the target day,
 * so the list is expected newest first.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AAChartModel;
import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AAChartView;
import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AAMoveOverEventMessageModel;
import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AAOptionsConstructor;
import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AASeriesElement;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AALabel;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAOptions;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAPlotLinesElement;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAScrollablePlotArea;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAStyle;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AATitle;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAXAxis;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAYAxis;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPRecordActivity;
import com.garvefen.hp.app.hisdata.bloodpressure.BloodSetTitleEvent;
import com.garvefen.hp.commonbean.SingleBean2;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 血压
 */
public class BloodTableFragment extends Fragment implements AAChartView.AAChartViewCallBack {

    /**
     * 0: 刷新初始数据, 1：刷新前一天的数据，2：刷新后一天的数据
     */
    public final static int REFRESH_DATA = 0;
    /**
     * Direction codes passed to setData and refresh; any value other than BEFORE or REFRESH_DATA
     * is treated as a step forward.
     */
    public final static int BEFORE = 1;
    public final static int NEXT = 2;

    /**
     * Span types read from the KEY_TYPE argument; the chart width, the number of columns and the
     * paging step all depend on this value.
     */
    public final static int TYPE_DAY = 0;
    public final static int TYPE_WEEK = 1;
    public final static int TYPE_MONTH = 2;
    public final static String KEY_TYPE = "tableType";
    /**
     * Bundle key whose value is a JSON array of BPInfo readings, parsed with Gson wherever
     * arguments are read.
     */
    public final static String KEY_DATAS = "datas";

    /**
     * Chart view from the inflated layout; it stays null until onCreateView runs, so setData must
     * not be called before then.
     */
    private AAChartView mChartView1;

    private int tableType = TYPE_DAY;

    private String mChartType = "column";
    /**
     * Built once by configureAaPlotLinesForChart and then changed in place by setData before every
     * refresh, so the axis and plot-line setup carries over between spans.
     */
    private AAOptions mOptions;
    private List<BPInfo> mList = new ArrayList<>();
    /**
     * Anchor of the shown span: the single day in day mode, or the last, rightmost day in week and
     * month mode.
     */
    Date mCurrentDate = new Date();


    private GestureDetector mGestureDetector;
    /**
     * Handed to the host activity so that raw touch events reach this fragment.
     */
    AddBPRecordActivity.MyOnTouchListener myOnTouchListener;

    /**
     * Last point the chart reported under the finger, kept so ACTION_DOWN can record its index in
     * mIndex.
     */
    AAMoveOverEventMessageModel mLastMessageModel;

    /**
     * Horizontal position of the last down or up event, used to measure a swipe of more than 100
     * pixels either way.
     */
    float mLastX = 0;
    int mIndex=-1;



    String chartTitle = "";

    public static final String TAG = "BloodTableFragment";

    /**
     * Year and zero-based Calendar month of the anchor, updated on every successful setData.
     */
    int mCurrentYear;
    int mCurrentMonth;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are read here for the first draw; setArguments and refresh read them again
        // when new data arrives.
        Bundle bundle = getArguments();
        if(bundle != null) {
            tableType = bundle.getInt(KEY_TYPE);
            String datasStr = bundle.getString(KEY_DATAS);
            if(!TextUtils.isEmpty(datasStr)) {
                // The TypeToken keeps the generic element type, so Gson builds BPInfo objects
                // instead of plain maps.
                mList = new Gson().fromJson(datasStr, new TypeToken<ArrayList<BPInfo>>(){}.getType());
            }
        }

        View view = inflater.inflate(R.layout.blood_fragment, container, false);
        mChartView1 = (AAChartView) view.findViewById(R.id.table);

        // Has to run before drawing and before initData, because both read mOptions, which is null
        // until this call sets it.
        configureAaPlotLinesForChart();
        // Registers this fragment for the load-finished and hover callbacks further down.
        mChartView1.callBack = this;
        mChartView1.aa_drawChartWithChartOptions(mOptions);

        // The listener is the empty base class, so the detector only supplies the value returned
        // for events other than down and move.
        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener());
        myOnTouchListener = new AddBPRecordActivity.MyOnTouchListener() {
            @Override
            public boolean onTouch(MotionEvent ev) {

                boolean DoubleTap = mGestureDetector.onTouchEvent(ev);
                // Down and move always return false; on up and any other action the detector's
                // result is returned.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = ev.getX();
                        if(mLastMessageModel!=null)
                        mIndex=mLastMessageModel.index;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                    case MotionEvent.ACTION_UP:
                        if (ev.getX() - mLastX > 100) {
                            mChartView1.getScrollX();
                        }
                        if (ev.getX() - mLastX < -100) {
                            mChartView1.getScrollX();
                            mChartView1.getWidth();
                        }
                        mLastX = ev.getX();


                        break;
                }


                return DoubleTap;
            }
        };
        ((AddBPRecordActivity) getActivity()).registerMyOnTouchListener(myOnTouchListener);

        // Called last, once the chart and listener exist, to draw the span ending today.
        initData();

        return view;
    }

    private void configureAaPlotLinesForChart(){

        /*一、创建基础图表数据模型对象 (Create  AAChartModel  instance）*/
        AAChartModel aaChartModel= new AAChartModel()
                .chartType(mChartType)
                .title("") //图表主标题
                .titleFontSize(0f)
                .dataLabelsEnabled(true)
                .legendEnabled(true)
                .touchEventEnabled(true)
                .markerRadius(5f)
                .markerSymbolStyle("normal")
                .dataLabelsFontSize(16f)
                ;
        // Sets a wider scrollable plot area for longer spans (180, 200 or 500 dp) and starts
        // scrolled to the left; a type outside 0 to 2 gets no scrollable area.
        switch (tableType) {
            case 0: {
                aaChartModel.scrollablePlotArea(new AAScrollablePlotArea().minWidth((int)DensityUtils.dp2px(getActivity(), 180)).scrollPositionX(0f));
                break;
            }
            case 1: {
                aaChartModel.scrollablePlotArea(new AAScrollablePlotArea().minWidth((int)DensityUtils.dp2px(getActivity(), 200)).scrollPositionX(0f));
                break;
            }
            case 2: {
                aaChartModel.scrollablePlotArea(new AAScrollablePlotArea().minWidth((int)DensityUtils.dp2px(getActivity(), 500)).scrollPositionX(0f));
                break;
            }
        }
        aaChartModel.yAxisVisible(true);
        aaChartModel.yAxisLineWidth(1f);
        aaChartModel.yAxisGridLineWidth(1f);
        aaChartModel.xAxisTickInterval(1);

        // Allows zooming along the x axis only.
        aaChartModel.zoomType("x");
        /*二、通过 AAChartModel 创建AAOptions 对象 (Creating an  AAOptions  Object)*/
        mOptions = AAOptionsConstructor.configureChartOptions(aaChartModel);
        /*三、更多高级个性化设置可配置 AAOptions 中的各个属性 (Advanced custom setting...)*/
        AAPlotLinesElement elementHigh = new AAPlotLinesElement()
                .color("#fc2a28")//线颜色
                .dashStyle("Dash")
                .width(2f)//线宽
                .value(120f)//y值确定预警线位置
                .zIndex(1)
                .label(new AALabel()
                        .text("高压参考值")
                        .style(new AAStyle()
                                .color("#fc2a28")
                                .fontWeight("bold")
                        )

                );
        AAPlotLinesElement elementLow = new AAPlotLinesElement()
                .color("#fc2a28")//线颜色
                .dashStyle("Dash")
                .width(2f)//线宽
                .value(80f)//y值确定预警线位置
                .zIndex(1)
                .label(new AALabel()
                        .text("低压参考值")
                        .style(new AAStyle()
                                .color("#fc2a28")
                                .fontWeight("bold")
                        )

                );

        /*1.配置绘图 PlotLines 组件处于折线图最顶层，折线图 Line 处于 PlotLines 的底层*/
        AAYAxis yAxis = mOptions.yAxis;
        // Dashed red lines at 120 (high) and 80 (low) with bold labels, drawn with zIndex 1.
        yAxis.plotLines(new AAPlotLinesElement[]{elementHigh, elementLow});
        // Fixed y ticks from 0 to 200, so the axis scale stays the same whatever the readings are.
        yAxis.tickPositions(new Object[] { 0, 40, 50,  60, 80, 100, 120, 140, 160, 180, 200 });
        AATitle title =new AATitle();
        title.text("");
        yAxis.title(title);


        yAxis.labels.style(new AAStyle().fontSize(16f).fontWeight("regular").color("#252525"));
        /*2.配置坐标轴label*/
        AAXAxis xAxis = mOptions.xAxis;
        xAxis.tickWidth(1f);
        xAxis.labels.style(new AAStyle().fontSize(14f).fontWeight("regular").color("#252525"));
    }

    /**
     * Moves mCurrentDate by one step of the current span, rebuilds categories and series, redraws
     * the chart and posts the new title. If the step would land after today it returns early,
     * leaving the chart, date and title unchanged and posting no event.
     */
    private void setData(int what) {
        XJKLog.i(TAG, "setData");
        // Empty defaults, so a tableType matching no case redraws an empty chart.
        String []categories = new String[]{};
        AASeriesElement[] series = new AASeriesElement[]{};
        int offset = -1;
        switch (tableType) {
            case TYPE_DAY: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mCurrentDate);

                // Day mode steps one day at a time; REFRESH_DATA keeps the current date.
                if(what == BEFORE) {
                    offset = -1;
                } else if(what == REFRESH_DATA) {
                    offset = 0;
                } else {
                    offset = 1;
                }

                // Checked before anything is changed, so a refused step has no side effects.
                if(!checkDateValid(TYPE_DAY, offset)) {
                    return;
                }

                calendar.add(Calendar.DAY_OF_MONTH, offset);
                mCurrentDate = new Date(calendar.getTimeInMillis());
                mCurrentYear = calendar.get(Calendar.YEAR);
                mCurrentMonth = calendar.get(Calendar.MONTH);


                // Day mode uses time-of-day slots merged with the actual reading times, so the
                // number of columns can vary.
                SingleBean2<String[], Object[][]> singleBean2 = pickBloodPressure(calendar.getTimeInMillis());

                Object[][] series1 = singleBean2.getValue2();

                // Row 0 holds high pressure and row 2 low pressure; row 1, the derived mean, is
                // computed but not drawn.
                AASeriesElement serie0 = new AASeriesElement().name("高压").color("#ffa3a2").lineWidth(1f).data(series1[0]);
                AASeriesElement serie1 = new AASeriesElement().name("低压").color("#ffda9d").lineWidth(1f).data(series1[2]);
                series =  new AASeriesElement[]{serie0,serie1};

                mOptions.series = series;
                // The title for a day is just that date.
                chartTitle  = DateUtils.format_yyyyMMdd(mCurrentDate);
                categories = singleBean2.getValue1();

                mOptions.xAxis.tickInterval(1);

                break;
            }
            case TYPE_WEEK: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mCurrentDate);

                // Week mode steps seven days at a time.
                if(what == BEFORE) {
                    offset = -7;
                } else if(what == REFRESH_DATA) {
                    offset = 0;
                } else {
                    offset = 7;
                }

                if(!checkDateValid(TYPE_WEEK, offset)) {
                    return;
                }

                calendar.add(Calendar.DAY_OF_MONTH, offset);
                mCurrentDate = new Date(calendar.getTimeInMillis());
                mCurrentYear = calendar.get(Calendar.YEAR);
                mCurrentMonth = calendar.get(Calendar.MONTH);

                // Seven columns ending at the anchor date.
                categories = new String[7];
                Object[][] serie_1 = new Object[3][7];
                // Walks backward from the anchor and fills slots from index 6 down to 0, so the
                // anchor day ends up in the rightmost column and the oldest day in column 0.
                for (int i=0; i<7; i++) {
                    long time = calendar.getTimeInMillis();
                    categories[6-i] = DateUtils.format_MMdd(time);

                    // The first pass stores the end date; the last pass puts the start date in
                    // front, giving "start - end".
                    if (i == 0) {
                        chartTitle = DateUtils.format_yyyyMMdd(time);
                    } else if (i ==  6){
                        chartTitle = DateUtils.format_yyyyMMdd(time) + " - " + chartTitle;
                    }


                    // One value per day per row; a day without readings leaves nulls, which appear
                    // as gaps.
                    Object[] objects = pickBloodPressureOneDayLatest(time);
                    serie_1[0][6-i] = objects[0];
                    serie_1[1][6-i] = objects[1];
                    serie_1[2][6-i] = objects[2];

                    calendar.add(Calendar.DAY_OF_MONTH, -1);

                }
                AASeriesElement serie0 = new AASeriesElement().name("高压").color("#ffa3a2").lineWidth(1f).data(serie_1[0]);
                AASeriesElement serie1 = new AASeriesElement().name("低压").color("#ffda9d").lineWidth(1f).data(serie_1[2]);
                series =  new AASeriesElement[]{serie0,serie1};
                mOptions.xAxis.tickInterval(1);
                break;
            }
            case TYPE_MONTH: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mCurrentDate);

                // Month mode is a fixed 30-day window stepped 30 days at a time, not a calendar
                // month.
                if(what == BEFORE) {
                    offset = -30;
                } else if(what == REFRESH_DATA) {
                    offset = 0;
                } else {
                    offset = 30;
                }

                // The 30-day offset is checked as a shift in days.
                if(!checkDateValid(TYPE_WEEK, offset)) {
                    return;
                }

                calendar.add(Calendar.DAY_OF_MONTH, offset);
                mCurrentDate = new Date(calendar.getTimeInMillis());
                mCurrentYear = calendar.get(Calendar.YEAR);
                mCurrentMonth = calendar.get(Calendar.MONTH);

                // Thirty columns filled from index 29 down to 0, the same way as the week case.
                categories = new String[30];
                Object[][] serie_1 = new Object[3][30];
                for (int i=0; i<30; i++) {
                    long time = calendar.getTimeInMillis();
                    categories[29-i] = DateUtils.format_MMdd(time);

                    if (i == 0) {
                        chartTitle = DateUtils.format_yyyyMMdd(time);
                    } else if (i ==  29){
                        chartTitle = DateUtils.format_yyyyMMdd(time) + " - " + chartTitle;
                    }


                    Object[] objects = pickBloodPressureOneDayLatest(time);
                    serie_1[0][29-i] = objects[0];
                    serie_1[1][29-i] = objects[1];
                    serie_1[2][29-i] = objects[2];

                    calendar.add(Calendar.DAY_OF_MONTH, -1);

                }
                AASeriesElement serie0 = new AASeriesElement().name("高压").color("#ffa3a2").lineWidth(1f).data(serie_1[0]);
                AASeriesElement serie1 = new AASeriesElement().name("低压").color("#ffda9d").lineWidth(1f).data(serie_1[2]);
                series =  new AASeriesElement[]{serie0,serie1};
                mOptions.xAxis.tickInterval(1);

                break;
            }
        }

        // Categories and series are set together so that the column labels line up with the data
        // points.
        mOptions.series = series;
        mOptions.xAxis.categories = categories;
        mChartView1.aa_refreshChartWithChartOptions(mOptions);

        // Posts the title and span type on the default EventBus each time the chart is redrawn.
        BloodSetTitleEvent bloodSetTitleEvent = new BloodSetTitleEvent();
        bloodSetTitleEvent.title = chartTitle;
        bloodSetTitleEvent.chartType = tableType;
        EventBus.getDefault().post(bloodSetTitleEvent);
    }

    /**
     * Returns {high, mean, low} for the calendar day of the given time, or three nulls if no
     * reading falls on that day. Each matching reading overwrites the result, so the last match in
     * list order wins, and the scan stops at the first reading from an earlier day.
     */
    private Object[] pickBloodPressureOneDayLatest(long time) {

        Object[] ret = new Object[3];
        boolean hasData = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int countDay = getDay(calendar);

        for (int i=0; i<mList.size();i++) {
            BPInfo bpInfo = mList.get(i);
            calendar.setTime(DateUtils.parse_yyyyMMddHHmmss(bpInfo.measureTime));
            int day = getDay(calendar);
            if(day == countDay) {
                int hp = bpInfo.highPressure;
                int lp = bpInfo.lowPressure;
                ret[0] = hp;
                // The mean is one third high plus two thirds low, cut to an int: 120/80 gives 40 +
                // 53.33 = 93.
                ret[1] = (int)(hp/3.0f+lp*2/3.0f);
                ret[2] = lp;
                hasData = true;
            } else if(day < countDay) {
                break;
            }
        }
        if(!hasData) {
            ret[0] = null;
            ret[1] = null;
            ret[2] = null;
        }
        return ret;
    }

    /**
     * Encodes a date as the integer yyyymmdd (year * 10000 + month * 100 + day, with the month
     * made 1-based), so numeric order matches calendar order; the 5th of March in year Y becomes Y
     * * 10000 + 305.
     */
    private int getDay(Calendar calendar){
        int ret = 0;

        // year
        ret += calendar.get(Calendar.YEAR) * 10000;
        // month
        ret += (calendar.get(Calendar.MONTH) + 1)*100;
        // day
        ret += (calendar.get(Calendar.DAY_OF_MONTH));

        return ret;
    }


    /**
     * Builds x labels and a 3-row data matrix for one day by merging the fixed slots 06:00 to
     * 24:00 with the HH:mm times of that day's readings in time order. A slot before a reading
     * becomes an empty column, a slot exactly equal to a reading's time is replaced by that
     * reading, and a slot after it waits for the next reading. With no readings, the seven slots
     * are returned with all-null data.
     */
    private SingleBean2<String[], Object[][]> pickBloodPressure(long time) {
        SingleBean2<String[], Object[][]> singleBean2 = new SingleBean2<>();
        // Plain string comparison of these zero-padded HH:mm labels matches time order, and
        // "24:00" sorts after any time within the day.
        String[] categories = new String[]{"06:00", "09:00", "12:00", "15:00", "18:00","21:00","24:00"};

        singleBean2.setValue1(categories);

        Calendar calendarKey = Calendar.getInstance();
        calendarKey.setTime(new Date(time));
        int countDay = getDay(calendarKey);


        List<String> todayDate = new ArrayList<String>();
        List<Object[]> bloodData = new ArrayList<Object[]>();
        List<BPInfo> allCountDayBPInfo = new ArrayList<BPInfo>();
        Calendar calendarIndex = Calendar.getInstance();
        for (int i=0; i<mList.size();i++) {
            BPInfo bpInfo = mList.get(i);
            String measureTime = bpInfo.measureTime;
            // Readings with no time are skipped here, before any parsing.
            if(TextUtils.isEmpty(measureTime)) {
                continue;
            }

            calendarIndex.setTime(DateUtils.parse_yyyyMMddHHmmss(measureTime));
            int day = getDay(calendarIndex);
            if(day == countDay) {
                allCountDayBPInfo.add(bpInfo);
            } else if(day < countDay) {
                break;
            }
        }

        // Sorts that day's readings from earliest to latest by comparing the measureTime strings
        // directly.
        Collections.sort(allCountDayBPInfo, new Comparator<BPInfo>() {
            @Override
            public int compare(BPInfo o1, BPInfo o2) {
                return o1.measureTime.compareTo(o2.measureTime);
            }
        });


        if(allCountDayBPInfo.size() > 0) {
            int cateIndex = 0;
            for (BPInfo bpInfo : allCountDayBPInfo) {
                int hp = bpInfo.highPressure;
                int lp = bpInfo.lowPressure;
                calendarIndex.setTime(DateUtils.parse_yyyyMMddHHmmss(bpInfo.measureTime));
                String dataTime = DateUtils.format_HHmm(new Date(calendarIndex.getTimeInMillis()));
                Object[] curObject = new Object[]{hp, (int)(hp/3.0f+lp*2/3.0f), lp};
                // cateIndex carries over between readings, so each slot is looked at only once.
                // Readings at 07:30 and 13:00 give 06:00(empty), 07:30, 09:00(empty),
                // 12:00(empty), 13:00, and the loop stops with cateIndex 3 at 15:00.
                for(; cateIndex < categories.length ; cateIndex++) {
                    int compare = categories[cateIndex].compareTo(dataTime);
                    if(compare > 0) {//未到达需要显示的数据时间，数据往后移
                        break;
                    } else if(compare < 0) {//已经进入下一个时间点，需要补空时间
                        todayDate.add(categories[cateIndex]);
                        bloodData.add(new Object[3]);
                    }
                }
                todayDate.add(dataTime);
                bloodData.add(curObject);
            }

            if(todayDate.size() < categories.length) {
                // Adds trailing slots only until the label count reaches seven. In the example
                // above: 7 - 5 + 3 = 5, so 15:00 and 18:00 are added and the total is seven.
                int fillTheRest = categories.length - todayDate.size() + cateIndex;
                for(; cateIndex<categories.length&&cateIndex<fillTheRest; cateIndex++) {
                    todayDate.add(categories[cateIndex]);
                    bloodData.add(new Object[3]);
                }

            }

            singleBean2.setValue1(todayDate.toArray(new String[0]));

            // Turns the per-column triples into rows: row 0 high, row 1 mean, row 2 low, each as
            // long as the label list.
            Object[][] data = new Object[3][bloodData.size()];
            singleBean2.setValue2(data);

            for(int i=0; i<bloodData.size(); i++) {
                Object[] objects = bloodData.get(i);
                data[0][i] = objects[0];
                data[1][i] = objects[1];
                data[2][i] = objects[2];
            }

        } else {
            // No readings that day: one null column per default slot.
            Object[][] data = new Object[3][singleBean2.getValue1().length];
            singleBean2.setValue2(data);
        }


        return singleBean2;
    }

    @Deprecated
    private Object[][] pickBloodPressureEachHour(long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int countDay = getDay(calendar);

        Object[][] data = new Object[3][24];


        int lastHour = -1;
        int lastColumn = 23;

        int lastContinuePoint = -1;
        for (int i=0; i<mList.size();i++) {
            BPInfo bpInfo = mList.get(i);
            calendar.setTime(DateUtils.parse_yyyyMMddHHmmss(bpInfo.measureTime));
            int day = getDay(calendar);
            if(day == countDay) {
                if(lastHour != -1) {
                    if(calendar.get(Calendar.HOUR_OF_DAY) == lastHour) {
                        continue;
                    } else {
                        lastHour = calendar.get(Calendar.HOUR_OF_DAY);
                        if(lastContinuePoint == lastHour) {
                            continue;
                        }

                        for (; lastColumn > lastHour && lastHour>0 && lastColumn>0; lastColumn--) {
                            data[0][lastColumn] = null;
                            data[1][lastColumn] = null;
                            data[2][lastColumn] = null;
                        }
                        int hp = bpInfo.highPressure;
                        int lp = bpInfo.lowPressure;

                        data[0][lastHour] = hp;
                        data[1][lastHour] = (int)(hp/3.0f+lp*2/3.0f);
                        data[2][lastHour] = lp;
                        lastColumn--;
                    }
                } else {
                    lastHour = calendar.get(Calendar.HOUR_OF_DAY);

                    for (; lastColumn > lastHour && lastHour>0 && lastColumn>0; lastColumn--) {
                        data[0][lastColumn] = null;
                        data[1][lastColumn] = null;
                        data[2][lastColumn] = null;
                    }
                    int hp = bpInfo.highPressure;
                    int lp = bpInfo.lowPressure;

                    data[0][lastHour] = hp;
                    data[1][lastHour] = (int)(hp/3.0f+lp*2/3.0f);
                    data[2][lastHour] = lp;
                    lastColumn--;
                }

                lastContinuePoint = lastHour;
            } else if(day < countDay) {
                break;
            }
        }

        for (; lastColumn >= 0; lastColumn--) {
            data[0][lastColumn] = null;
            data[1][lastColumn] = null;
            data[2][lastColumn] = null;
        }

        return data;
    }

    /**
     * Resets the anchor to now and redraws without a step.
     */
    private void initData() {
        mCurrentDate = new Date();
        setData(REFRESH_DATA);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        View root = getView();
        if(root == null || args == null) {
            return;
        }
        String datasStr = args.getString(KEY_DATAS);
        if(!TextUtils.isEmpty(datasStr)) {
            List<BPInfo> newList = new Gson().fromJson(datasStr, new TypeToken<ArrayList<BPInfo>>(){}.getType());
            if(mList == null || mList.hashCode() != newList.hashCode()) {
                mList = newList;
                initData();
            }
        }
    }

    @Override
    public void chartViewDidFinishLoad(AAChartView aaChartView) {
        mChartView1.scrollTo(0,0);
    }

    @Override
    public void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel) {
        XJKLog.i(TAG, "chartViewMoveOverEventMessage:" + messageModel.toString());
        mLastMessageModel = messageModel;
    }

    /**
     * Returns false when mCurrentDate plus the offset would land on a later calendar day than
     * today; comparing yyyymmdd keys ignores the time of day, so staying on today is allowed.
     */
    private boolean checkDateValid (int dateType, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int day = getDay(calendar);

        switch (dateType) {
            case TYPE_DAY: {
                calendar.setTime(mCurrentDate);
                calendar.add(Calendar.DATE, offset);
                int reach = getDay(calendar);
                if(reach > day) {
                    return false;
                }
                break;
            }
            case TYPE_WEEK:
                calendar.setTime(mCurrentDate);
                calendar.add(Calendar.DATE, offset);
                int reach = getDay(calendar);
                if(reach > day) {
                    return false;
                }
                break;
            // In this case the offset counts months rather than days.
            case TYPE_MONTH:
                calendar.setTime(mCurrentDate);
                calendar.add(Calendar.MONTH, offset);
                reach = getDay(calendar);
                if(reach > day) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Days in the given month, which uses zero-based Calendar numbering: month 1 gives 28 or 29
     * depending on the year. The day is set to 1 before reading so the current day of month cannot
     * push the date into the next month.
     */
    public int getDayOfMonth(int year,int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int maxDaysInmonthcurr=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        return maxDaysInmonthcurr;
    }
    /**
     * Lists every day of the given zero-based month as "year-month-day" strings without zero
     * padding; month 0 gives "Y-1-1" to "Y-1-31".
     */
    public List<String> getDayListOfMonth(int year,int month){
        List<String> dataList =  new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int thisyear=calendar.get(Calendar.YEAR);
        int thismonth = calendar.get(Calendar.MONTH)+1;
        int maxDaysInmonth=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for(int i=1;i<=maxDaysInmonth;i++){
            String Date=""+thisyear+"-"+thismonth+"-"+i;
            dataList.add(Date);
        }
        return dataList;
    }

    /**
     * Reads the span type and readings from the arguments again, then steps or redraws in the
     * given direction; REFRESH_DATA first moves the anchor back to now.
     */
    public void refresh(int direction) {
        Bundle args = getArguments();
        if(args != null) {
            tableType = args.getInt(KEY_TYPE);
            String datasStr = args.getString(KEY_DATAS);
            if(!TextUtils.isEmpty(datasStr)) {
                mList = new Gson().fromJson(datasStr, new TypeToken<ArrayList<BPInfo>>(){}.getType());
            }
        }

        if(direction == REFRESH_DATA) {
            Date current = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(current);
            mCurrentDate = current;
        }

        setData(direction);

    }

    /**
     * Holds the last title built by setData; it stays unchanged when a step is refused.
     */
    public String getChartTitle(){
        return chartTitle;
    }

}
