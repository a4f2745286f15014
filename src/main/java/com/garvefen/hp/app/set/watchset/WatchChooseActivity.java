/*
 * Shows the watch faces configured for the connected device type in a grid, lets the user filter
 * them into all, pointer and digital tabs, and sends the chosen face id to the device. The three
 * lists are built once in initData, and the tab clicks swap them into the single adapter.
 * curBeanId is shared by all of them, so the highlighted face stays the same across tabs. onCreate
 * must run initView before initData because initData attaches the adapter to the grid view found
 * there. A successful send saves the id, and initData reads it back to preselect that face next
 * time.
 */
package com.garvefen.hp.app.set.watchset;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.set.watchset.adapter.WatchChooseAdapter;
import com.garvefen.hp.app.set.watchset.bean.WatchBean;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.sensor.WatchClockService;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择手表功能, 用来设置默认显示的手表
 */
public class WatchChooseActivity extends BaseActivity {
    /**
     * mTvSend sends the choice; the other three are the filter tabs, and onClick highlights
     * exactly one of them at a time.
     */
    private TextView mTvSend, mWatchAll, mWatchPointer, mWatchNumber;
    /**
     * Full configured list; the pointer and digital lists hold the same bean objects split by
     * type, so a bean of any other type only appears under the all tab.
     */
    private List<WatchBean> mWatchAllBeans = new ArrayList<>();
    private List<WatchBean> mWatchPointBeans = new ArrayList<>();
    private List<WatchBean> mWatchDigitalBeans = new ArrayList<>();
    /**
     * Id of the chosen face, or -1 while nothing is chosen; onClick refuses to send while it is
     * -1.
     */
    private int curBeanId = -1;
    private WatchChooseAdapter mAdapter;
    private GridView mGvWatchChoose;
    /**
     * Starts as the controller's current device type, but initData replaces it when a last bound
     * device id is stored.
     */
    private int mDeviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_choose);
        title().setTitle(getString(R.string.set_watch_choose));
        mDeviceType = BTController.getInstance().getCurrentDeviceType();
        initView();
        initData();
        initListener();
    }

    private void initData() {
        String lastBindDevice = SharedUtils.getString("last_bind_device");
        // 如果最后一次绑定的设备不为空, 那么就用最后一次绑定的id作为最终依据
        if (!TextUtils.isEmpty(lastBindDevice)) {
            mDeviceType = XJKDevice.getDeviceTypeById(lastBindDevice);
        }
        // A null config leaves all three lists empty, so the grid shows nothing and no face can be
        // chosen.
        List<WatchBean> watchBeanConfig = WatchBeanConfig.getInstance().getWatchBeanConfig(mDeviceType);
        if (watchBeanConfig != null) {
            mWatchAllBeans.addAll(watchBeanConfig);
            for (WatchBean bean : watchBeanConfig) {
                if (bean.type == WatchBean.TYPE_POINT)
                    mWatchPointBeans.add(bean);
                else if (bean.type == WatchBean.TYPE_DIGITAL) {
                    mWatchDigitalBeans.add(bean);
                }
            }
        }
        mAdapter = new WatchChooseAdapter(this);
        mGvWatchChoose.setAdapter(mAdapter);
        mAdapter.setData(mWatchAllBeans);
        // Restores the id saved by the last successful send; -1 means none was saved, which skips
        // preselection.
        curBeanId = SharedUtils.getInt("key_watch_position", -1);
        if (curBeanId >= 0) {
            mAdapter.setCurBeanId(curBeanId);
            // Scrolls so the saved face is visible; if it is not in this device's list, the grid
            // starts at the top.
            mGvWatchChoose.setSelection(findIndexOfAllWatch(mWatchAllBeans, curBeanId));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 找到列表中指定id的手表所在的位置, 找不到时返回0
     */
    private int findIndexOfAllWatch(List<WatchBean> list, int beanId) {
        // Linear scan by beanId; e.g. ids [4, 7, 9] with beanId 7 give 1, while beanId 5 or -1
        // gives 0, the same result as a match at the first position.
        for (int i = 0; i < list.size(); i++) {
            WatchBean watchBean = list.get(i);
            if (watchBean.beanId == beanId) {
                return i;
            }
        }
        return 0;
    }

    private void initView() {
        mGvWatchChoose = (GridView) findViewById(R.id.gv_watch_choose);
        mTvSend = (TextView) findViewById(R.id.tv_send);
        mWatchAll = (TextView) findViewById(R.id.tv_watch_all);
        mWatchPointer = (TextView) findViewById(R.id.tv_watch_pointer);
        mWatchNumber = (TextView) findViewById(R.id.tv_watch_number);
        // The tabs share onClick with the send button, which initListener registers later.
        mWatchAll.setOnClickListener(this);
        mWatchPointer.setOnClickListener(this);
        mWatchNumber.setOnClickListener(this);
    }

    private void initListener() {
        mGvWatchChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes whichever list the current tab put in the adapter, so the bean
                // is looked up there rather than in mWatchAllBeans.
                WatchBean watchBean = mAdapter.getData(position);
                curBeanId = watchBean.beanId;
                mAdapter.setCurBeanId(curBeanId);
                mAdapter.notifyDataSetChanged();
                // Recolors the send button to show that a face is chosen; nothing in this class
                // resets it, so it keeps this look after later tab changes.
                mTvSend.setBackgroundColor(ContextCompat.getColor(WatchChooseActivity.this, R.color.title_bg_color));
                mTvSend.setTextColor(ContextCompat.getColor(WatchChooseActivity.this, R.color.white));
            }
        });
        mTvSend.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_send:
                if (curBeanId != -1) {
                    int btState = BTController.getInstance().getBtState();
                    // Any controller state below 105 counts as disconnected, and the send is then
                    // abandoned without saving the choice.
                    boolean isDisconnect = btState < 105;
                    if (isDisconnect) {
                        toast(getString(R.string.tips_bt_is_disconnected));
                        return;
                    }
                    // The id is saved only after the send, so initData preselects the last face
                    // actually sent, and RESULT_OK tells the caller it changed.
                    WatchClockService.sendWatchClock(curBeanId, true);
                    SharedUtils.putInt("key_watch_position", curBeanId);
                    toast("应用成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    toast(R.string.chose_watch_tip);
                }
                break;
            case R.id.tv_watch_all:
                // Highlights the tapped tab, clears the other two and shows that tab's list.
                mWatchAll.setBackgroundResource(R.drawable.bg_bt_blue_small);
                mWatchPointer.setBackgroundResource(0);
                mWatchNumber.setBackgroundResource(0);
                mWatchAll.setTextColor(Color.WHITE);
                mWatchPointer.setTextColor(0xff252525);
                mWatchNumber.setTextColor(0xff252525);
                mAdapter.setData(mWatchAllBeans);
                // The selection is set from a posted runnable, so it runs on a later main-thread
                // message after this click and the data swap finish; it scrolls to the chosen face
                // within the newly shown list, or to the top when that list lacks it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mGvWatchChoose.setSelection(findIndexOfAllWatch(mWatchAllBeans, curBeanId));
                    }
                });
                break;
            case R.id.tv_watch_pointer:
                // Pointer tab: the same steps as the all tab, using the pointer-type list.
                mWatchPointer.setBackgroundResource(R.drawable.bg_bt_blue_small);
                mWatchAll.setBackgroundResource(0);
                mWatchNumber.setBackgroundResource(0);
                mWatchPointer.setTextColor(Color.WHITE);
                mWatchAll.setTextColor(0xff252525);
                mWatchNumber.setTextColor(0xff252525);
                mAdapter.setData(mWatchPointBeans);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mGvWatchChoose.setSelection(findIndexOfAllWatch(mWatchPointBeans, curBeanId));
                    }
                });
                break;
            case R.id.tv_watch_number:
                // Digital tab: the same steps, using the digital-type list.
                mWatchNumber.setBackgroundResource(R.drawable.bg_bt_blue_small);
                mWatchPointer.setBackgroundResource(0);
                mWatchAll.setBackgroundResource(0);
                mWatchNumber.setTextColor(Color.WHITE);
                mWatchPointer.setTextColor(0xff252525);
                mWatchAll.setTextColor(0xff252525);
                mAdapter.setData(mWatchDigitalBeans);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mGvWatchChoose.setSelection(findIndexOfAllWatch(mWatchDigitalBeans, curBeanId));
                    }
                });
                break;
        }
    }
}
