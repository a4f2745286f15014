/*
 * Shows a full-width popup with a wheel of whole hours, "00:00" to "23:00", plus confirm and
 * cancel actions. The constructor inflates the layout and fills the hour list. setDefaultSelect
 * can then move the wheel to the hour of an "HH:mm" string. On confirm, the wheel's current index
 * is looked up in the same list, so the listener gets an hour string such as "07:00" and the popup
 * closes.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.contrarywind.view.WheelView;
import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.wheeltime.ArrayWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 选择小时分钟
 */

public class SelectHourMinute extends PopupWindow implements View.OnClickListener {
    private Context mContext;
    private ViewGroup mRoot;
    private WheelView wvHour2;
    private WheelView wvMinutes2;
    /**
     * Position i holds the string for hour i; both setDefaultSelect and onClick rely on this match
     * between index and hour.
     */
    List<String> mHours = new ArrayList<>();
    OnSelectHourListener mListenr;
    public static String DEFAULT_SELECT="select";
    public static String TIME_SELECTED="TIME_SELECTED";
    public static String TITLE="title";
    public SelectHourMinute(Context context,OnSelectHourListener listener) {
        super(context);
        mListenr=listener;
        mContext=context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable is set, so the inflated layout's own background is
        // what shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
        mRoot = (ViewGroup) View.inflate(context, R.layout.activity_select_hour_minute, null);
        setContentView(mRoot);
        initView();
    }

    private void initView() {
        wvHour2 = (WheelView) mRoot.findViewById(R.id.hour2);
        wvMinutes2=(WheelView) mRoot.findViewById(R.id.min2);
        mRoot.findViewById(R.id.tv_confirm).setOnClickListener(this);
        mRoot.findViewById(R.id.tv_cancle).setOnClickListener(this);

        // There are 24 entries, one per hour, each on the whole hour.
        mHours.add("00:00");
        mHours.add("01:00");
        mHours.add("02:00");
        mHours.add("03:00");
        mHours.add("04:00");
        mHours.add("05:00");
        mHours.add("06:00");
        mHours.add("07:00");
        mHours.add("08:00");
        mHours.add("09:00");
        mHours.add("10:00");
        mHours.add("11:00");
        mHours.add("12:00");
        mHours.add("13:00");
        mHours.add("14:00");
        mHours.add("15:00");
        mHours.add("16:00");
        mHours.add("17:00");
        mHours.add("18:00");
        mHours.add("19:00");
        mHours.add("20:00");
        mHours.add("21:00");
        mHours.add("22:00");
        mHours.add("23:00");
        wvHour2.setAdapter(new ArrayWheelAdapter(mHours));
        wvHour2.setTextSize(24);
        // The wheel is not cyclic, so scrolling stops at 00:00 and 23:00 instead of wrapping
        // around.
        wvHour2.setCyclic(false);
    }
    public interface OnSelectHourListener{
        void onSelectHour(String hour);
    }




    /**
     * Parses text such as "07:30" and selects index 7, which shows "07:00"; the minutes are
     * dropped. Empty or null input leaves the wheel as it is. Unparsable text is caught and logged
     * without changing the selection.
     */
    public void setDefaultSelect(String defaultSelect) {
        SimpleDateFormat format=new SimpleDateFormat("HH:mm");
        try {
            if (!TextUtils.isEmpty(defaultSelect)){
                Date parse = format.parse(defaultSelect);
                if (parse!=null){
                    Calendar calendar=Calendar.getInstance();
                    calendar.setTime(parse);
                    // HOUR_OF_DAY is 0 to 23, so the byte cast keeps the value and it indexes
                    // mHours directly.
                    byte hour= (byte) calendar.get(Calendar.HOUR_OF_DAY);
                    wvHour2.setCurrentItem(hour);

                }

            }
        }catch (Exception e){
            XJKLog.i("SelectHourMinute","设置默认时间："+e.getLocalizedMessage());

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancle:
                dismiss();
                break;
            case R.id.tv_confirm:
                // Minutes are not read, so the result is one of the whole-hour strings from
                // mHours.
                int hour2Cur= wvHour2.getCurrentItem();
               String time= mHours.get(hour2Cur);
                // With no listener, confirm just closes the popup.
                if (mListenr!=null)mListenr.onSelectHour(time);
                dismiss();
                break;
        }
    }
}
