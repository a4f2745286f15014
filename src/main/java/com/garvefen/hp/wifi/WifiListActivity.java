/*
 * Screen that lists networks in a RecyclerView through WifiListAdapter. Tapping an item opens
 * WifiPwdInputDialog with the item's ssid and stored pwd. On OK, the typed password is written
 * back into that same bean and handed to WifiController.sendPassword. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, which pairs the registration with this
 * activity's lifetime.
 */
package com.garvefen.hp.wifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.wifi.Dialog.WifiPwdInputDialog;
import com.garvefen.hp.wifi.adapter.WifiListAdapter;
import com.garvefen.hp.wifi.bean.WifiInfoBean;
import com.garvefen.hp.wifi.controller.WifiController;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 连接wifi的管理类
 */

@SuppressWarnings("deprecation")
@Deprecated
public class WifiListActivity extends BaseActivity {


    private TitleLayout mTitle;
    /**
     * Built with this activity before initViews(), because the click handler calls it.
     */
    private WifiController mWifiController;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private WifiListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        mTitle = title().setTitle(getString(R.string.title_wifi_conn));
        mWifiController = new WifiController(this);
        initViews();
        // EventBus.register fails if the class has no @Subscribe method, which is why listEvent is
        // declared below.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager.isWifiEnabled();
        wifiManager.startScan();
        wifiManager.getScanResults();//获取周围的wifi
        wifiManager.getConnectionInfo();//如果有已经连上的wifi,获取连接信息

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();//获取DHCP服务的信息
        String serverIp = String.format("%d:%d:%d:%d",
                (byte) (dhcpInfo.netmask >> 0) & 0xff, (byte) (dhcpInfo.netmask >> 8) & 0xff,
                (byte) (dhcpInfo.netmask >> 16) & 0xff, (byte) (dhcpInfo.netmask >> 24) & 0xff);
        WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 4);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = ((RecyclerView) findViewById(R.id.recycle_view));
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new WifiListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // Each tap creates a new dialog. The bean is final so the dialog callback can update that
        // list item.
        mAdapter.setOnItemClickListener(new WifiListAdapter.OnItemClickListener() {
            @Override
            public void itemClick(int position, final WifiInfoBean bean) {
                new WifiPwdInputDialog(WifiListActivity.this, bean.ssid, bean.pwd, new WifiPwdInputDialog.OnEditOverListener() {
                    @Override
                    public void edit(WifiPwdInputDialog dialog, boolean sure, String pwd) {
                        // A cancel press reports false and leaves the bean unchanged.
                        if (!sure) {
                            return;
                        }
                        // The bean is updated before sending, so it keeps the new password even if
                        // the send fails.
                        bean.pwd = pwd;
                        mWifiController.sendPassword(bean);
                    }
                }).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers each posted List here on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listEvent(List<WifiInfoBean> list) {
    }
}
