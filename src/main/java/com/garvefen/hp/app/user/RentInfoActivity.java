/*
 * Shows the rent summary for one leased device, built from a serialized RentInfo and a device
 * number passed in the launching Intent. onCreate runs initView before initData, because initData
 * writes into the view fields that initView looks up. The rented-day count is derived from lease
 * start and the current time. Estimated rent is the daily unit price times that count, and the
 * deposit balance is the deposit minus the estimated rent. Each tip icon reuses one PopupWindow,
 * whose content is replaced with an explanatory text on every tap.
 */
package com.garvefen.hp.app.user;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.utils.DateUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class RentInfoActivity extends BaseActivity implements View.OnClickListener {

    ImageView ivDeviceIcon;
    TextView tvDeviceName;

    TextView tvDeposit;
    TextView tvUsedRent;

    TextView tvRentStartDate; //租金计算日期
    TextView tvTotalDeposit;
    TextView tvRentUnitPrice; //租金单价
    TextView tvRentDay; //已租天数
    TextView tvEstimatedRent; //预计租金
    TextView tvDepositBalance; //预计押金返还

    ImageView ivRentDay; //已租天数tips
    ImageView ivEstimatedRent;// 预计租金tips

    private PopupWindow popupWindow;
    private DateUtils mDateUtils = new DateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_info);
        title().setTitle(R.string.title_rent_info);
        initView();
        initData();
    }

    private void initData() {
        // Both extras must be supplied by the caller: rentInfo is dereferenced below without a
        // null check, and deviceNum picks the icon and fills the name view.
        RentInfo rentInfo = (RentInfo) getIntent().getSerializableExtra("rentInfo");
        String deviceNum = getIntent().getStringExtra("deviceNumber");

        // Only the four listed device types set an icon; any other type leaves whatever image the
        // layout declares.
        int deviceType = XJKDevice.getDeviceTypeById(deviceNum);
        if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
            ivDeviceIcon.setImageResource(R.drawable.binding_jkwear_bg);
        } else if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
            ivDeviceIcon.setImageResource(R.drawable.binding_jkcare_bg);
        } else if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            ivDeviceIcon.setImageResource(R.drawable.binding_txj_bg);
        } else if (deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            ivDeviceIcon.setImageResource(R.drawable.binding_txj3_bg);
        }
        tvDeviceName.setText(deviceNum);

        Date nowDate = new Date();
        // leaseStartTime is a string of epoch milliseconds; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long startDate = Long.parseLong(rentInfo.leaseStartTime);
        Date startD = new Date(startDate);
        // Both times pass through DateUtils.getDayMillis before subtracting, and the difference is
        // integer-divided by 86,400,000 ms. For example, a gap of exactly three days' milliseconds
        // gives 3, and any fraction of a day is dropped.
        int leaseDays = (int) ((mDateUtils.getDayMillis(nowDate.getTime()) - mDateUtils.getDayMillis(startD.getTime())) / (3600 * 24 * 1000));// 相差多少天
        // A start time later than now would give a negative count, so it is clamped to zero days.
        if (leaseDays < 0) {
            leaseDays = 0;
        }
        float fDeposit = Float.parseFloat(rentInfo.deposit);
        float fCharterUnitPrice = Float.parseFloat(rentInfo.charterUnitPrice); //每日单价;
        // For example, a unit price of 1.5 over 10 days gives 15.0, and 0 days gives 0.
        float estimatedRent = fCharterUnitPrice * leaseDays; //预计租金

        // The pattern has no required integer digit, so 0.5 formats as ".50". Because values are
        // scaled to two places first, the optional third digit never appears.
        DecimalFormat df = new DecimalFormat(".00#");
        // each amount is rounded, stored as float, then rounded again for display
        BigDecimal deposit = new BigDecimal(fDeposit);
        // new BigDecimal(float) takes the exact binary value; for example, 0.1f becomes
        // 0.100000001490116..., which setScale(2, HALF_UP) turns into 0.10.
        deposit = new BigDecimal(deposit.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal charterUnitPrice = new BigDecimal(fCharterUnitPrice);
        charterUnitPrice = new BigDecimal(charterUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
        // usedRent and estimatedRentBD below are built the same way from estimatedRent, so
        // tvUsedRent and tvEstimatedRent show the same amount.
        BigDecimal usedRent = new BigDecimal(estimatedRent);
        usedRent = new BigDecimal(usedRent.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal estimatedRentBD = new BigDecimal(estimatedRent);
        estimatedRentBD = new BigDecimal(estimatedRentBD.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
        // The balance can go negative once rent exceeds the deposit; for example, deposit 100 and
        // rent 15 give 85.00, while deposit 10 and rent 15 give -5.00.
        BigDecimal depositBalance = new BigDecimal(fDeposit - estimatedRent);
        depositBalance = new BigDecimal(depositBalance.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP);

        tvDeposit.setText(df.format(deposit));
        tvUsedRent.setText(df.format(usedRent));
        // The start date is formatted from the raw millisecond value, not from the day-rounded one
        // used in the count.
        tvRentStartDate.setText(DateUtils.format_yyyyMMdd(Long.valueOf(startDate)));
        tvTotalDeposit.setText(df.format(deposit));
        tvRentUnitPrice.setText(df.format(charterUnitPrice));
        tvRentDay.setText(String.valueOf(leaseDays));
        tvEstimatedRent.setText(df.format(estimatedRentBD));
        tvDepositBalance.setText(df.format(depositBalance));

    }

    private void initView() {
        ivDeviceIcon = (ImageView) findViewById(R.id.iv_device_icon);
        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        tvUsedRent = (TextView) findViewById(R.id.tv_used_rent);
        tvRentStartDate = (TextView) findViewById(R.id.tv_rent_start_date);
        tvTotalDeposit = (TextView) findViewById(R.id.tv_total_deposit);
        tvRentUnitPrice = (TextView) findViewById(R.id.tv_rent_unit_price);
        tvRentDay = (TextView) findViewById(R.id.tv_rent_day);
        tvEstimatedRent = (TextView) findViewById(R.id.tv_estimated_rent);
        tvDepositBalance = (TextView) findViewById(R.id.tv_deposit_balance);

        ivRentDay = (ImageView) findViewById(R.id.iv_rent_day);
        ivEstimatedRent = (ImageView) findViewById(R.id.iv_estimated_rent);

        ivRentDay.setOnClickListener(this);
        ivEstimatedRent.setOnClickListener(this);

        // A single popup is created here and reused for both icons; showPop swaps its content and
        // settings on each tap.
        popupWindow = new PopupWindow(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_rent_day:
                showPop(ivRentDay);
                break;
            case R.id.iv_estimated_rent:
                showPop(ivEstimatedRent);
                break;
        }
    }

    private void showPop(View v) {
        // A fresh tip layout is inflated on every tap with no parent, so its size comes from the
        // WRAP_CONTENT values set on the popup.
        View pop = LayoutInflater.from(this).inflate(R.layout.pop_rentinfo_help, null);
        popupWindow.setContentView(pop);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color
                .transparent)));
        popupWindow.setAnimationStyle(R.style.pop_add);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);

        TextView textView = (TextView) pop.findViewById(R.id.tv_tips);
        // The anchor is matched by reference against the two icon fields. The rent-day text says
        // days run from lease start to today, and the rent text says the estimate covers the same
        // span; both add that the final figure is settled at return.
        if (v == ivRentDay) {
            textView.setText("已租天数为租赁开始日期至今天的日期，实际租赁天数以退租结算为准。");
        } else if (v == ivEstimatedRent) {
            textView.setText("预计租金为租赁开始日期至今天的费用，实际租金以退租结算为准。");
        }

        // The popup drops below the tapped icon, with gravity TOP|END aligning it to the icon's
        // end edge.
        popupWindow.showAsDropDown(v, 0, 0, Gravity.TOP | Gravity.END);
    }
}
