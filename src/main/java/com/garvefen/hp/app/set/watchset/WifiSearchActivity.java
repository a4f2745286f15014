/*
 * Shows a spinning progress arc while the watch's Wi-Fi networks are listed, and listens on the
 * default EventBus from onCreate until onDestroy. Each WatchWifiListResponsePacket posted on the
 * bus is appended to mWifiList on the main thread. The retry control opens WifiConnectionActivity.
 * Registering in onCreate and unregistering in onDestroy must stay paired, or the bus keeps
 * delivering to a destroyed activity.
 */
package com.garvefen.hp.app.set.watchset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchWifiListPacket;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.ArcCircleProgressView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiSearchActivity extends BaseActivity{

    /**
     * Holds every response packet in arrival order; add does no duplicate check, so a repeated
     * packet is stored twice.
     */
    private ArrayList<WatchWifiListResponsePacket> mWifiList = new ArrayList<>();
    private LinearLayout mLlSearchFailed;
    private ArcCircleProgressView mArcProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_search);
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.wifi_set_title);
        mLlSearchFailed = ((LinearLayout) findViewById(R.id.ll_search_failed));
        mArcProgress = (ArcCircleProgressView) findViewById(R.id.arc_progress);
        mArcProgress.start();
        // Passing this as the listener sends taps to onClick below, which first calls the base
        // class so its own views keep working.
        findViewById(R.id.tv_retry).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_retry:
                //重新搜索wifi
                startActivity(new Intent(this, WifiConnectionActivity.class));
                break;
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the list is touched from that thread alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void NightCloselightscreenCallback(WatchWifiListResponsePacket packet){
        mWifiList.add(packet);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WatchWifiListEvent(WatchWifiListPacket packet){
        XJKLog.d(TAG,"发送wifi列表请求成功");
    }

    @Override
    protected void onDestroy() {
        // Unregister before super.onDestroy so no event arrives while the activity is being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
