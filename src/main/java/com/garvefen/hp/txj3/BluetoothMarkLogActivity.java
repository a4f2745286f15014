/*
 * Shows stored Bluetooth log entries and four on/off settings on one screen. Each setting is a 0/1
 * int that initView loads from SharedUtils. Either of its two side buttons flips it, writes it
 * back under the same key and updates its label. initData queries BluetoothLogService with the
 * chosen start and end times and rebuilds the list adapter; it runs on create, after each time
 * pick and shortly after clearing. Tapping an entry that has error text swaps the list for an
 * error panel until the close button restores it.
 */
package com.garvefen.hp.txj3;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.txj3.mark.BluetoothLogService;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.widget.SelectTimeDialog;

import java.util.Date;
import java.util.List;

public class BluetoothMarkLogActivity extends BaseActivity {

    @Find
    RecyclerView list;

    @Find
    View markStart;
    @Find
    TextView markStartText;
    @Find
    View markEnd;
    @Find
    TextView markEndText;

    @Find
    View markLeft;
    @Find
    View markRight;
    @Find
    TextView markChanel;
    @Find
    View markLeftBle;
    @Find
    View markRightBle;
    @Find
    TextView markBle;
    @Find
    View markLeftTime;
    @Find
    View markRightTime;
    @Find
    TextView markTime;
    @Find
    TextView markLeftFilter;
    @Find
    TextView markRightFilter;
    @Find
    TextView markFilter;

    @Find
    View markClear;

    @Find
    View markError;
    @Find
    View markErrorClose;
    @Find
    TextView markErrorText;

    /**
     * Both stay null until picked in onChoseDate, then hold text from
     * DateUtils.format_yyyyMMddHHmmss that is passed to allByTimes.
     */
    private String startTime;
    private String endTime;
    private int chanel;
    private int bleType;
    private int showTime;
    private int filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_mark_log);

        title()
                .setTitle("标记信息");

        initView();
        initData();
    }

    private void initView() {
        ViewUtil.find(this);

        // Defaults when nothing is stored: channel 0, Bluetooth option 1 and time display 0; the
        // filter below defaults to 1.
        chanel = SharedUtils.getInt("key_mark_chanel", 0);
        bleType = SharedUtils.getInt("key_mark_ble_close", 1);
        showTime = SharedUtils.getInt("key_mark_show_time", 0);

        markChanel.setText(chanel == 0 ? "网络<small>WebSocket</small>" : "经典蓝牙");
        markBle.setText(bleType == 0 ? "断开" : "不断开");
        markTime.setText(showTime == 0 ? "不显示" : "显示");

        markStart.setOnClickListener(view -> {
            onChoseDate(0);
        });
        markEnd.setOnClickListener(view -> {
            onChoseDate(1);
        });
        View.OnClickListener chanelListener = view -> {
            // Flips only between 0 and 1; any other stored value first shows the non-zero label
            // and becomes 0 on the first tap.
            chanel = chanel == 0 ? 1 : 0;
            SharedUtils.putInt("key_mark_chanel", chanel);
            markChanel.setText(chanel == 0 ? "网络<small>WebSocket</small>" : "经典蓝牙");
        };
        markLeft.setOnClickListener(chanelListener);
        markRight.setOnClickListener(chanelListener);

        View.OnClickListener bleTypeListener = view -> {
            bleType = bleType == 0 ? 1 : 0;
            SharedUtils.putInt("key_mark_ble_close", bleType);
            markBle.setText(bleType == 0 ? "断开" : "不断开");
        };
        markLeftBle.setOnClickListener(bleTypeListener);
        markRightBle.setOnClickListener(bleTypeListener);

        View.OnClickListener showTimeListener = view -> {
            showTime = showTime == 0 ? 1 : 0;
            SharedUtils.putInt("key_mark_show_time", showTime);
            markTime.setText(showTime == 0 ? "不显示" : "显示");
        };
        markLeftTime.setOnClickListener(showTimeListener);
        markRightTime.setOnClickListener(showTimeListener);

        filter = SharedUtils.getInt("key_mark_filter", 1);
        markFilter.setText(filter == 0 ? "关闭" : "开启");

        View.OnClickListener filterListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter = filter == 0 ? 1 : 0;
                SharedUtils.putInt("key_mark_filter", filter);
                markFilter.setText(filter == 0 ? "关闭" : "开启");
            }
        };
        markLeftFilter.setOnClickListener(filterListener);
        markRightFilter.setOnClickListener(filterListener);

        markClear.setOnClickListener(view -> {
            BluetoothLogService.clear();
            // view.postDelayed reloads the list on the main thread 500 ms after clearing, not at
            // once.
            view.postDelayed(this::initData, 500);
        });

        markErrorClose.setOnClickListener(view -> {
            // Hides both error views and shows the list again, undoing the swap made when an entry
            // with error text is tapped.
            markError.setVisibility(View.GONE);
            markErrorClose.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        });
    }

    private void initData() {
        List<BluetoothLogService.BluetoothLog> logs = BluetoothLogService.allByTimes(startTime, endTime);
        // Each call builds a new adapter from the latest query result and replaces the previous
        // one.
        list.setAdapter(new SingleRecyclerAdapter<BluetoothLogService.BluetoothLog>(this, R.layout.item_bluetooth_log, logs) {
            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int position) {
                BluetoothLogService.BluetoothLog item = getItem(position);
                holder.view(R.id.time, TextView.class).setText(item.createTime);
                holder.view(R.id.info, TextView.class).setText(item.info);
                holder.itemView.setOnClickListener(view -> {
                    // Tapping an entry whose errorInfo is null or empty, as TextUtils.isEmpty
                    // judges it, does nothing.
                    if (!TextUtils.isEmpty(item.errorInfo)) {
                        markError.setVisibility(View.VISIBLE);
                        markErrorClose.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                        markErrorText.setText(item.errorInfo);
                    }
                });
            }
        });
    }

    private void onChoseDate(int type) {
        Date date = new Date();
        // The picker always opens at the current time, not at a previously chosen start or end.
        new SelectTimeDialog(this)
                .setTime(date.getTime())
                .setListener((dialog, time) -> {
                    dialog.dismiss();
                    // Type 0 sets the start bound and any other value the end bound; the list is
                    // then reloaded with both bounds.
                    if (type == 0) {
                        startTime = DateUtils.format_yyyyMMddHHmmss(new Date(time));
                        markStartText.setText(startTime);
                    } else {
                        endTime = DateUtils.format_yyyyMMddHHmmss(new Date(time));
                        markEndText.setText(endTime);
                    }
                    initData();
                })
                .show();
    }
}
