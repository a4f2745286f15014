/*
 * Lists nearby watches found over Bluetooth whose name maps to the requested bind type, and opens
 * the matching link screen when one is tapped. After location permission is granted, startScan
 * checks the location providers and the Bluetooth state, and either scans at once or waits for a
 * Bluetooth state broadcast. scanBle clears the list, shows a searching view and arms a ten-second
 * timer that reveals results or the empty text. Meanwhile onDiscover adds each new matching device
 * to mSearchList, which the adapter shares. A refresh restarts the scan; an OK result or a bind
 * event finishes with RESULT_OK.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.view.ArcCircleProgressView;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.NestSpringView;
import com.garvefen.hp.widget.RecycleViewDivider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TXJSearchListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener, BTDiscover.Listener {
    @Find
    NestSpringView layoutSwipes;
    @Find
    RecyclerView listView;
    @Find
    LinearLayout searchingView;
    @Find
    LinearLayout container;
    @Find
    TextView tvInfo;
    @Find
    ArcCircleProgressView arcProgress;
    @Find
    TextView tvEmpty;

    /**
     * Request code for the link screen; onActivityResult checks only the result code.
     */
    private int linkWatchRequestcode = 1;
    /**
     * Passed to setPermissions before runWithPermissions, which then guards the first scan and
     * every refresh.
     */
    private final String[] NEED_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private BTDiscover mBtDiscover;
    private BTStateReceiver mBtStateReceiver;
    /**
     * The adapter receives this list in its constructor and itemSet reads it directly; each add or
     * clear here is followed by notifyDataSetChanged.
     */
    private final List<BluetoothDevice> mSearchList = new ArrayList<>();
    private TXJSearchListAdapter mTxjSearchListAdapter;
    /**
     * Address-keyed record of listed devices, so repeated discovery callbacks for one device add
     * only one row; scanBle clears it together with the list.
     */
    private Map<String, BluetoothDevice> mMap = new HashMap<>();
    private int bindType;
    /**
     * Every delayed UI update is posted here, so removeCallbacksAndMessages(null) in scanBle and
     * onDestroy cancels all pending timers at once.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        transParentStatus();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txj_search_list);
        bindType = getIntent().getIntExtra("deviceType", 3);
        EventBus.getDefault().register(this);
        initView();
        // mBtDiscover must be set before runWithPermissions, because its callback may call
        // startScan, which uses it.
        mBtDiscover = BTDiscover.getBtDiscover();
        setPermissions(NEED_PERMISSIONS, getString(R.string.permission_notice_location));
        runWithPermissions(() -> startScan());
    }

    private void initView() {
        ViewUtil.find(this);
        if (bindType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            title().setTitle(R.string.link_txj3).setOnClickListener(this);
            tvInfo.setText(R.string.searching_please_keep_phone_close_txj3);
            tvEmpty.setText(R.string.searching_txj3_empty);
        } else {
            title().setTitle(R.string.link_txj).setOnClickListener(this);
            tvInfo.setText(R.string.searching_please_keep_phone_close_txj);
            tvEmpty.setText(R.string.searching_txj_empty);
        }

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setItemAnimator(new AnimatorTwinkle());
        listView.setHasFixedSize(true);

        RecycleViewDivider divider = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,
                (int) DensityUtils.dp2px(this, 2), ContextCompat.getColor(this, R.color.cf4f4f4));
        listView.addItemDecoration(divider);

        layoutSwipes.setOnRefreshListener(this);
        layoutSwipes.setOnLoadMoreListener(this);


        mTxjSearchListAdapter = new TXJSearchListAdapter(this);
        listView.setAdapter(mTxjSearchListAdapter);
        // getListPullPos returns 0 when the list has no child or its first child sits at the top,
        // and 1 otherwise; getListPushPos always returns 1.
        layoutSwipes.setScrollCallback(new NestSpringView.ScrollCallback() {
            @Override
            public int getListPullPos() {
                View first = listView.getChildAt(0);
                if (first == null || first.getTop() == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public int getListPushPos() {
                return 1;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the title bar's cancel button is handled; it finishes without setting a result.
            case R.id.mCancleBtn:
                finish();
                break;
        }
    }

    private void startScan() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With neither GPS nor network location enabled, only the empty text is shown and no
        // discovery starts.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            tvEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothManager.getAdapter();
            // Cancelling first means a refresh does not leave an earlier discovery running
            // alongside the new one.
            mBtDiscover.cancelDiscoverAll();

            if (checkBluetooth()) { // 判断蓝牙是否已开
                scanBle();
            } else { // 请先打开蓝牙
                // Bluetooth is off, so the searching animation is shown while BTStateReceiver
                // waits for the adapter state change that triggers scanBle.
                registerBtStateReceiver();
                searchingView.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
                arcProgress.reStart();
                tvEmpty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public boolean onDiscover(BluetoothDevice device, short rssi, double distance) {
        String name = device.getName();
        XJKLog.i(TAG, "发现设备:" + name + " " + device.getAddress());
        // Unnamed devices are ignored. A named device is added only if its name maps to bindType
        // and its address is new; a second callback for the same address returns before touching
        // the list or the views. For each other named device the visibility is refreshed, so a
        // non-matching device seen while the list is empty keeps the empty text showing. The
        // result is false on every path.
        if (!TextUtils.isEmpty(name)) {

            if (XJKDevice.getDeviceTypeById(name) == bindType) {
                if (mMap.get(device.getAddress()) != null) {
                    return false;
                }
                mMap.put(device.getAddress(), device);
                mSearchList.add(device);
                mTxjSearchListAdapter.notifyDataSetChanged();
            }
            if (mSearchList.size() > 0) {
                searchingView.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                finishRefreshAndLoadMore(layoutSwipes);
                tvEmpty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    public void onFinishedBt() {
        XJKLog.i(TAG, "贴心集：onFinishedBT" + " 发现设备结束");
    }

    @Override
    public void onFinishedBle() {
        XJKLog.i(TAG, "贴心集：onFinishedBLE" + " 发现设备结束");
    }

    /**
     * 注册蓝牙状态广播接收器
     */
    private void registerBtStateReceiver() {
        // Created lazily; unRegisterBtStateReceiver nulls the field, so the next registration
        // builds a new instance.
        if (mBtStateReceiver == null) {
            mBtStateReceiver = new BTStateReceiver();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBtStateReceiver, filter);
    }

    /**
     * 注销广播,避免泄露
     */
    private void unRegisterBtStateReceiver() {
        if (mBtStateReceiver != null) {
            unregisterReceiver(mBtStateReceiver);
            mBtStateReceiver = null;
        }
    }

    private class BTStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0. Only a state equal to 12 starts the scan and unregisters
            // the receiver; other states are just logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            XJKLog.i(TAG, "BT status change:" + state);
            if (state == 12) {
                scanBle();
                unRegisterBtStateReceiver();
            }
        }
    }

    private void scanBle() {
        // Resets the dedupe map and the list together, so a device found in an earlier scan can be
        // listed again.
        mMap.clear();
        mSearchList.clear();
        mTxjSearchListAdapter.notifyDataSetChanged();

        // Dropping pending callbacks first makes a refresh restart the ten-second window instead
        // of stacking timers.
        mHandler.removeCallbacksAndMessages(null);
        // After 10 * 1000 ms (10 s) the search view is hidden, the arc paused and the refresh
        // indicator stopped. The list or the empty text is then shown, depending on whether
        // onDiscover collected anything.
        mHandler.postDelayed(() -> {
            searchingView.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            arcProgress.pause();
            finishRefreshAndLoadMore(layoutSwipes);

            if (mSearchList.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }, 10 * 1000);

        searchingView.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
        arcProgress.reStart();
        tvEmpty.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // When Config.isManufacturer() or DebugController.beProducMode is true, the list is
        // revealed after 3 s, ahead of the 10 s timer; this path leaves the empty text's
        // visibility unchanged.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            mHandler.postDelayed(() -> {
                searchingView.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                finishRefreshAndLoadMore(layoutSwipes);
                listView.setVisibility(View.VISIBLE);
            }, 3 * 1000);
        }

        // This activity is passed as the listener, which stopScan later removes.
        mBtDiscover.discover(1, this, 3, false);
    }

    /**
     * Called before opening a link screen, refreshing, going back or being destroyed, so no
     * discovery callback outlives its use.
     */
    private void stopScan() {
        mBtDiscover.cancelDiscoverAll();
        mBtDiscover.removeListenser(this);
    }

    private class TXJSearchListAdapter extends SingleRecyclerAdapter<BluetoothDevice> {

        public TXJSearchListAdapter(Context context) {
            super(context, R.layout.txj_device_connecte_item, mSearchList);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {

            // The icon depends on the device name: a name that maps to TXJ3 gets the TXJ3 icon and
            // anything else the TXJ icon. The two text views show address and name.
            final BluetoothDevice device = mSearchList.get(position);
            if (device != null) {
                if (XJKDevice.getDeviceTypeById(device.getName()) == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    holder.view(R.id.icon, ImageView.class).setImageResource(R.drawable.icon_txj3);
                } else {
                    holder.view(R.id.icon, ImageView.class).setImageResource(R.drawable.icon_txj);
                }
                holder.view(R.id.tv_11, TextView.class).setText(device.getAddress());
                holder.view(R.id.tv_22, TextView.class).setText(device.getName());
            }
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, and
                // NO_POSITION is skipped, so a click during a list change does not index a removed
                // row.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onItemClick(v, pos);
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The receiver and the pending timers are cleared and discovery is stopped, so no callback
        // touches views after destruction.
        unRegisterBtStateReceiver();
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the link screen is passed up so the scanner screen that started this list
        // also finishes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onLoadMoreRequested() {
        XJKLog.e(TAG, "onLoadMoreRequested");
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Permissions are re-checked, then the scan is fully restarted; the list is cleared only
        // if startScan reaches scanBle.
        runWithPermissions(() -> {
            stopScan();
            startScan();
        });
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // There is no paging; this only ends the load-more indicator.
        finishRefreshAndLoadMore(layoutSwipes);
    }

    public void onItemClick(View view, int position) {
        // Discovery stops as soon as a row is tapped, even if the dialog is then declined.
        stopScan();
        final BluetoothDevice device = mSearchList.get(position);
        Runnable runnable = () -> {
            // Only the plain TXJ type opens LinkTXJActivity; any other type opens
            // LinkTXJ3Activity. The device name is passed as key_data.
            Intent intent = new Intent(this, bindType == XJKDevice.XJK_DEVICE_TXJ_RXD ? LinkTXJActivity.class : LinkTXJ3Activity.class);
            intent.putExtra("key_data", device.getName());
            intent.putExtra("deviceType", bindType);
            startActivityForResult(intent, linkWatchRequestcode);
        };

        // When any device is already bound, the user must confirm first; answering no closes this
        // list screen instead of returning to it.
        if (LocalModel.getAllBoundDevices() != null && LocalModel.getAllBoundDevices().size() > 0) {
            CustomDialog dialog = new CustomDialog(this);
            dialog
                    .setContent(getString(R.string.bind_new_device_will_unbind_old_device_is_continue))
                    .setFirstButton(getString(R.string.no), (dialog1, which) -> {
                        dialog1.dismiss();
                        finish();
                    })
                    .setSecondButton(getString(R.string.yes), (dialog12, which) -> {
                        dialog12.dismiss();
                        runnable.run();
                    });
            dialog.show();
        } else {
            runnable.run();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 退出绑定
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Discovery is stopped before the default back handling finishes the activity.
        stopScan();
        super.onBackPressed();
    }
}
