/*
 * Lets the user pick a watch face from a horizontal card carousel, sends it to the watch, and then
 * continues to Wi-Fi setup. initData loads the faces for the device type and then builds the
 * RecyclerView, whose centred card CardScaleHelper tracks. The chosen face's beanId is saved under
 * "key_watch_position". Both onResume and the face-chooser result use it to scroll the carousel
 * back to that face. The next button and the title's finish button both send the centred face
 * through chooseWatch, and the finish button skips this when the chooser has already set one.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.adapter.CardScaleHelper;
import com.garvefen.hp.app.activity.adapter.MyAdapter;
import com.garvefen.hp.app.activity.adapter.SpeedRecyclerView;
import com.garvefen.hp.app.set.watchset.WatchBeanConfig;
import com.garvefen.hp.app.set.watchset.WatchChooseActivity;
import com.garvefen.hp.app.set.watchset.WifiConnectionActivity;
import com.garvefen.hp.app.set.watchset.bean.WatchBean;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.sensor.WatchClockService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WatchSetClockDialActivity extends BaseActivity {

    /**
     * Set when the chooser returns OK with a saved face id, so the finish button does not send the
     * face again.
     */
    private boolean isSetWatchSuccess;
    private CardScaleHelper mCardScaleHelper;
    private MyAdapter mAdapter;
    private SpeedRecyclerView mRecyclerView;
    /**
     * Taken from BTController first, then replaced by the type of the stored last bound device
     * when one exists.
     */
    private int mDeviceType;

    private ArrayList<WatchBean> mWatchAllBeans = new ArrayList<>();
    /**
     * Request codes that let onActivityResult tell the Wi-Fi screen's result from the chooser's.
     */
    private static final int RQ_WIFI_SET = 0x666;
    private static final int RQ_WATCH_CHOOSE = 0x667;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_set_clockdial);
        // Must be set before initData, which may override it.
        mDeviceType = BTController.getInstance().getCurrentDeviceType();
        initView();
        initData();

    }

    private void initView() {
        title().setTitle(R.string.set_watch_choose);
        title().setRightTextNoBackground(getString(R.string.finish));
        title().setRightClick(mRunnable);
        // The activity itself is the click listener, and onClick below overrides the one inherited
        // from BaseActivity.
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.ll_watch_clock_choose).setOnClickListener(this);
        mRecyclerView = (SpeedRecyclerView) findViewById(R.id.recyclerview);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MyAdapter(this, mWatchAllBeans);
        mRecyclerView.setAdapter(mAdapter);
        mCardScaleHelper = new CardScaleHelper();
        // Starts on the first card; onResume may move it to the saved face.
        mCardScaleHelper.setCurrentItemPos(0);
        mCardScaleHelper.attachToRecyclerView(mRecyclerView);
    }

    private void initData() {
        String lastDevice = SharedUtils.getString("last_bind_device");
        if (!TextUtils.isEmpty(lastDevice)) {
            mDeviceType = XJKDevice.getDeviceTypeById(lastDevice);
        }
        // A null list leaves the carousel empty, but initRecyclerView still runs so the adapter
        // and helper exist.
        List<WatchBean> beans = WatchBeanConfig.getInstance().getWatchBeanConfig(mDeviceType);
        if (beans != null) {
            mWatchAllBeans.addAll(beans);
        }
        initRecyclerView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_watch_clock_choose:     //选择表盘
                startActivityForResult(new Intent(this, WatchChooseActivity.class),RQ_WATCH_CHOOSE);
                break;
            case R.id.tv_next:                       //下一步
                // The face is sent first, and the Wi-Fi screen then opens even if chooseWatch sent
                // nothing.
                chooseWatch();
                Intent intent = new Intent(this, WifiConnectionActivity.class);
                intent.putExtra("ext_is_form_lead", true);
                startActivityForResult(intent, RQ_WIFI_SET);
                break;
        }
    }

    /**
     * 选择表盘并同步
     */

    private void chooseWatch() {
        int position = mCardScaleHelper.getCurrentItemPos();
        // A position of -1 or one past the list end is skipped silently, with no toast.
        if (position != -1 && position < mWatchAllBeans.size()) {
            // A Bluetooth state below 105 shows the unlinked toast and sends nothing.
            if (BTController.getInstance().getBtState() < 105) {
                toast(R.string.bt_unlink);
            } else {
                int watchType = mWatchAllBeans.get(position).beanId;
                WatchClockService.sendWatchClock(watchType,true);
                // Stores the beanId, not the list index: a card at index 2 with beanId 7 stores 7,
                // and later lookups search for beanId 7.
                SharedUtils.putInt("key_watch_position", watchType);
                toast(R.string.set_success);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RQ_WIFI_SET && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == RQ_WATCH_CHOOSE && resultCode == RESULT_OK) {
            // The chooser reports its pick through the shared preference, not the result intent,
            // so data is not read.
            int watchPosition = SharedUtils.getInt("key_watch_position", -1);
            if (watchPosition >= 0) {
                isSetWatchSuccess = true;
                // Linear search by beanId; the first match wins, and no match leaves the carousel
                // where it is.
                for (int i = 0; i < mWatchAllBeans.size(); i++) {
                    if (mWatchAllBeans.get(i).beanId == watchPosition) {
                        mRecyclerView.smoothScrollToPosition(i);
                        mCardScaleHelper.setCurrentItemPos(i);
                        break;
                    }
                }
            }
         }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so after the chooser returns this
        // same lookup runs again; it also restores the saved face on first display.
        int watchPosition = SharedUtils.getInt("key_watch_position", -1);
        if (watchPosition >= 0) {
            for (int i = 0; i < mWatchAllBeans.size(); i++) {
                if (mWatchAllBeans.get(i).beanId == watchPosition) {
                    mRecyclerView.smoothScrollToPosition(i);
                    mCardScaleHelper.setCurrentItemPos(i);
                    break;
                }
            }
        }
    }

    /**
     * Runs from the title's finish button: it sends the centred face unless the chooser already
     * set one, then closes with RESULT_OK.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSetWatchSuccess) {
                chooseWatch();
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
