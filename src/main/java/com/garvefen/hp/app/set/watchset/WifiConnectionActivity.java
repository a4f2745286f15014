/*
 * Runs the screen where a paired wearable device lists the Wi-Fi networks it can see, joins one
 * and forgets saved ones, talking to TXJ3_RXD devices through BLEController commands and to all
 * other types through BTController. Requests go out from connectionWifi, and replies come back as
 * EventBus packets to WatchWifiStateListener on the main thread, which feeds each network into
 * addData. addData files each packet into mWifiMap or mHistoryWifiMap by SSID, with the current
 * connection held in mCurrentConnWifi, then rebuilds mWifiList and mHistoryWifiList, which back
 * the two WifiAdapter instances. Timeout runnables on mHandler report a failed search or connect,
 * and a background read loop keeps polling the BLE link while a TXJ3_RXD search runs.
 */
package com.garvefen.hp.app.set.watchset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.packet.WatchWifiEndResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiListPacket;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiStopSearchResponsePacket;
import com.garvefen.hp.bt.packet.WatchWifiStopSerachPacket;
import com.garvefen.hp.bt.packet.WatchWifiSuccessResponsePacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.utils.SafetyHandlerRunnable;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.view.ArcCircleProgressView;
import com.garvefen.hp.widget.ConnectionWifiDialog;
import com.garvefen.hp.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiConnectionActivity extends BaseActivity implements OnBleConnectListenner {

    /**
     * Extra that passes the SSID that was joined on to ConnectionSuccessActivity.
     */
    public static final String EXT_WIFI_NAME = "ext_wifi_name";
    /**
     * When this extra is true, initView adds a right-hand title button that stops the search and
     * finishes with RESULT_OK.
     */
    public static final String EXT_IS_FORM_LEAD = "ext_is_form_lead";
    /**
     * When this extra is false, initData also replays the network packets the application has
     * cached.
     */
    public static final String EXT_ISNEED_SEND_MESSAGE = "ext_isneed_send_message";
    public static final String EXT_WIFI_LIST = "ext_wifi_list";
    private static final int RQ_CONNECTION_FINISH = 35;

    /**
     * Signal icons picked by exchangeSignal, from weakest to strongest. Both arrays have four
     * entries, so itemSet needs exchangeSignal in 0..3 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] wifiLogoGray = {R.drawable.wifi_10, R.drawable.wifi_30, R.drawable.wifi_60, R.drawable.wifi_100};
    private final int[] wifiLogo = {R.drawable.wifi_enable_10, R.drawable.wifi_enable_30, R.drawable.wifi_enable_60, R.drawable.wifi_enable_100};

    /**
     * Backs mHistoryWifiAdapter, and it is rebuilt from mHistoryWifiMap after each change.
     * Whenever mCurrentConnWifi is set it is moved to index 0.
     */
    private final ArrayList<WatchWifiListResponsePacket> mHistoryWifiList = new ArrayList<>();//历史连接详情
    /**
     * Backs mWifiAdapter, and it holds only networks that are neither the current connection nor
     * in mHistoryWifiMap.
     */
    private final ArrayList<WatchWifiListResponsePacket> mWifiList = new ArrayList<>();//搜索wifi详情

    /**
     * Searched networks keyed by SSID, so a repeated SSID replaces the earlier packet. The JKWEAR
     * path clears it after each finished search round, while the JKCARE and TXJ3_RXD paths keep
     * adding to it.
     */
    private final Map<String, WatchWifiListResponsePacket> mWifiMap = new HashMap<>();//key:ssid   wifi对象
    private final Map<String, WatchWifiListResponsePacket> mHistoryWifiMap = new HashMap<>();//key:ssid 历史连接对象
    /**
     * The network the device reports as connected (dataType 2). The history list pins it first,
     * and it is demoted to dataType 1 when another connection replaces it.
     */
    private WatchWifiListResponsePacket mCurrentConnWifi;
    /**
     * The network the user last chose to join. The connect result callback uses its SSID.
     */
    private WatchWifiListResponsePacket mCurrentWifi;
    private String mCurrentWifiSsid;
    private WifiAdapter mWifiAdapter;
    private WifiAdapter mHistoryWifiAdapter;
    private ProgressDialog mProgressDialog;
    private boolean isNeedSave = false;
    private LinearLayout mLlSearch;
    private LinearLayout mLlSearchFailed;
    private TextView mTvRetry;
    private TextView mTvCancel;
    private TextView mTvNotice;
    /**
     * Guards against starting a second join while one is pending. It is set when a join command
     * goes out and cleared by the result callback, the timeout or a cancelled dialog.
     */
    private boolean isConnectioning = false;
    private ArcCircleProgressView mArcProgress;
    /**
     * Created on the thread that builds the activity, which is the main thread, so the runnables
     * it posts may touch views.
     */
    private final Handler mHandler = new Handler();
    private Runnable blueRun;
    private Runnable wifiRun;
    /**
     * Set when a JKWEAR search round ends, so the next searched packet in addWifiToMap clears the
     * old search list before it starts a new one.
     */
    private boolean singleSearchWifiEnd;
    /**
     * Marks the disconnect that reConnectBle causes on purpose, so onBleDisconnected can ignore
     * that one event.
     */
    private boolean isReconnect;

    @Find
    SmartRefreshLayout refresh;
    @Find
    TextView wifiStatus;

    /**
     * Handler on a dedicated HandlerThread started in the constructor, so each activity instance
     * owns one polling thread. onDestroy quits its looper.
     */
    private final Handler readHandler;
    private final Runnable readRunner;

    public WifiConnectionActivity() {
        // The thread is started here rather than in onCreate so that readHandler and readRunner
        // can be final.
        HandlerThread readThread = new HandlerThread("WifiConnectionActivity.read");
        readThread.start();
        readHandler = new Handler(readThread.getLooper());
        readRunner = new SafetyHandlerRunnable(this) {
            @Override
            public void safeRun() {
                // Polls the BLE manager for incoming data. It repeats every 10 ms while reads
                // return data longer than one byte, and drops to once a second when a read returns
                // null or a single byte. The loop only stops through removeCallbacks in stopWifi
                // or when the looper quits.
                byte[] device_model = BLEConnector.getBleManager().readData();
                if (device_model != null && device_model.length != 1) {
                    readHandler.postDelayed(this, 10);
                } else
                    readHandler.postDelayed(this, 1000);
            }
        };
    }

    private final Runnable setWifiTimeOutRunner = new SafetyHandlerRunnable(this) {
        @Override
        public void safeRun() {
            // Rechecks every 10 s while the Bluetooth state is 105 or more. Counting from
            // wifiCheckTimes = 0, the runs at 10 s to 70 s repost (count 0 to 6), and the run at
            // 80 s finds count 7, reports failure and closes the screen. If the state drops below
            // 105, it fails on the next check.
            if (BTController.getInstance().getBtState() >= 105 && wifiCheckTimes <= 6) {
                mHandler.postDelayed(this, 10000);
                wifiCheckTimes++;
            } else {
                isConnectioning = false;
                dismissProgressDialog();
                toast(R.string.connect_wifi_failed);
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connection);
        ViewUtil.find(this);
        // The listener is registered before initData, because initData can send requests whose
        // replies must not be missed.
        EventBus.getDefault().register(watchWifiStateListener);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the application-wide Wi-Fi list listener while this screen is open, so this
        // screen's own subscriber handles the packets. onDestroy adds it back.
        XJKApplication.getInstance().removeWifiListListen();
        // If the application's controller already reports the join as finished, the connecting
        // dialog is dropped on return to the screen.
        if (BTController.getInstance().isWifiConnectionFinish && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All pending runnables are removed before the screen goes, because each would otherwise
        // run against a destroyed activity. blueRun and wifiRun also check isFinishing themselves.
        mHandler.removeCallbacks(blueRun);
        mHandler.removeCallbacks(wifiRun);
        mHandler.removeCallbacks(setWifiTimeOutRunner);
        stopWifi();
        // Quitting the looper ends readRunner's self-reposting loop and lets the thread created in
        // the constructor exit.
        readHandler.getLooper().quit();
        BLEConnector.getBleManager().removeOnBleConnectListenner(this);
        mArcProgress.stop();
        XJKApplication.getInstance().setIsStartWifiActivity(false);
        XJKApplication.getInstance().addWifiListen();
        EventBus.getDefault().unregister(watchWifiStateListener);
    }

    private void initView() {
        title().setTitle(R.string.wifi_set_title);
        // Only screens opened with EXT_IS_FORM_LEAD get this finish action. It unregisters the
        // listener itself so that no stop-search reply arrives after the result has been set.
        if (getIntent().getBooleanExtra(EXT_IS_FORM_LEAD, false)) {
            title().setRightText(getString(R.string.finish));
            title().setRightClick(() -> {
                sendStopSearchWifi();
                EventBus.getDefault().unregister(watchWifiStateListener);
                setResult(RESULT_OK);
                finish();
            });
        }
        // The status label wording depends on whether the connected device is a TXJ3_RXD.
        wifiStatus.setText(
            XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD ?
                R.string.device_wifi_status : R.string.watch_wifi_status
        );

        RecyclerView rvHistoryWifi = findViewById(R.id.rv_wifi_history);
        RecyclerView rvWifi = findViewById(R.id.rv_wifi);
        mLlSearch = findViewById(R.id.ll_wifi_search);
        mLlSearchFailed = findViewById(R.id.ll_search_failed);
        mTvRetry = findViewById(R.id.tv_retry);
        mTvCancel = findViewById(R.id.tv_cancel);
        mTvNotice = findViewById(R.id.tv_null_notice);
        bindClick(mTvRetry, mTvCancel);
        mArcProgress = findViewById(R.id.arc_progress);

        mArcProgress.start();

        mWifiAdapter = new WifiAdapter(this, mWifiList);
        rvWifi.setAdapter(mWifiAdapter);

        mHistoryWifiAdapter = new WifiAdapter(this, mHistoryWifiList);
        rvHistoryWifi.setAdapter(mHistoryWifiAdapter);

        refresh.setEnableLoadMore(false);
        // A pull-to-refresh sends a fresh search request. The spinner is closed after a fixed
        // second whether or not any networks have arrived.
        refresh.setOnRefreshListener(refreshLayout -> {
            connectionWifi(1);
            refresh.postDelayed(() -> refresh.finishRefresh(), 1000);
        });
    }

    private void initData() {
        // Both branches start a new search. The false branch also shows the packets the
        // application has already collected, hiding the search animation only if there are any,
        // and then empties that cache so they are not replayed twice.
        if (getIntent().getBooleanExtra(EXT_ISNEED_SEND_MESSAGE, true)) {
            connectionWifi(1);
        } else {
            connectionWifi(1);
            ArrayList<WatchWifiListResponsePacket> wifiPackets = XJKApplication.getInstance().getWifiPackets();
            if (wifiPackets != null && wifiPackets.size() > 0) {
                mLlSearch.setVisibility(View.GONE);
                for (int i = 0; i < wifiPackets.size(); i++) {
                    addData(wifiPackets.get(i));
                }
            }
            XJKApplication.getInstance().cleanWifiList();
        }
    }


    /**
     * 停止wifi
     */
    private void stopWifi() {
        //停止wifi
        sendStopSearchWifi();
        // Stops the background BLE polling loop after the stop-search command has been sent.
        readHandler.removeCallbacks(readRunner);
    }

    /**
     * 手环需要重连一次
     */
    private void reConnectBle() {
        // Only TXJ3_RXD devices are reconnected. isReconnect is set just before reconnectBle, 2 s
        // later, so the disconnect that follows is not reported as a failure.
        if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            //重连
            mHandler.postDelayed(() -> {
                isReconnect = true;
                BLEConnector.getBleManager().reconnectBle();
            }, 2000);
        }
    }

    private void connectionWifi(int requestCode) {
        // The runnables are built once and reused, so removeCallbacks in onDestroy and
        // watchWifiListCallback matches the same instances that were posted.
        if (blueRun == null) {
            // Runs 3 s after the start-search command fails to send. It tries the list request
            // directly, and only if that also fails does it show the retry panel with the
            // send-failed notice.
            blueRun = () -> {
                if (isFinishing()) {//wifi设置页面销毁了
                    return;
                }
                if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    if (BLEController.getController().sendCommand(Txj3SendCommand.commandWifiList())) return;
                } else {
                    if (BTController.getInstance().updateWifiList()) return;
                }

                mLlSearchFailed.setVisibility(View.VISIBLE);
                mTvCancel.setEnabled(true);
                mTvRetry.setEnabled(true);
                mArcProgress.pause();
                mTvNotice.setText(R.string.get_wifi_send_failed);
            };
        }

        if (wifiRun == null) {
            // Runs 8 s (TXJ3_RXD) or 10 s (other devices) after a successful start-search. The
            // first list packet cancels it in watchWifiListCallback, so it only shows the
            // no-networks panel when nothing has arrived and both lists are still empty.
            wifiRun = () -> {
                if (isFinishing()) {//wifi设置页面销毁了
                    return;
                }
                if (mWifiList.size() == 0 && mHistoryWifiList.size() == 0) {
                    mLlSearchFailed.setVisibility(View.VISIBLE);
                    mTvCancel.setEnabled(true);
                    mTvRetry.setEnabled(true);
                    mArcProgress.pause();
                    mTvNotice.setText(R.string.get_wifi_failed);
                }
            };
        }

        if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            // Registers for BLE connection events so that onBleDisconnected can report a dropped
            // link during the search.
            BLEConnector.getBleManager().addOnBleConnectListenner(this);
            if (!BLEController.getController().sendCommand(Txj3SendCommand.commandWifiBegin())) {
                mHandler.postDelayed(blueRun, 3000);
            } else {
                mHandler.postDelayed(wifiRun, 8000);
                // Removing the runner before posting keeps a repeated search from starting a
                // second polling chain on the same thread.
                readHandler.removeCallbacks(readRunner);
                readHandler.post(readRunner);
            }
        } else {
            // Non-TXJ3 devices use the BTController request. The same 3 s fallback applies if it
            // fails, and the success case waits longer.
            if (!BTController.getInstance().connectionWifi()) {
                mHandler.postDelayed(blueRun, 3000);
            } else {
                mHandler.postDelayed(wifiRun, 10000);
            }
        }
    }

    @Override
    public void onBleConnected() {

    }

    @Override
    public void onConnectFail(int errorCode) {

    }

    @Override
    public void onBleDisconnected(int status, String str) {
        // The first disconnect after reConnectBle is expected and only clears the flag. Any other
        // disconnect shows a toast and drops the connecting dialog.
        if (isReconnect) {
            isReconnect = false;
            return;
        }
        toast("获取状态失败");
        dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_retry:
                // Restarts the arc animation, hides the failure panel and sends a new search
                // request.
                mArcProgress.reStart();
                mLlSearchFailed.setVisibility(View.GONE);
                connectionWifi(1);
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    /**
     * Asks the user for a password for a searched network. The target is recorded before the
     * dialog shows, so the result callback can name it.
     */
    private void showConnectionDialog(WatchWifiListResponsePacket wifi) {

        ConnectionWifiDialog connectionDialog = new ConnectionWifiDialog(this, wifi);
        connectionDialog.setOnWifiDialogClickListne(new ConnectionWifiDialog.OnWifiDialogClickListener() {
            @Override
            public void onCancel() {
                isConnectioning = false;
            }

            @Override
            public void onConnection(String password) {
                // A password join sends the SSID and MAC with mode 0. On TXJ3_RXD it also stops
                // the search and schedules the BLE reconnect. On other devices the current
                // connection is moved into history at once.
                isConnectioning = true;
                if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    BLEController.getController().sendCommand(Txj3SendCommand.commandSetWifiPsw(0, wifi.ssid, wifi.mac, password));
                    stopWifi();
                    reConnectBle();
                } else {
                    BTController.getInstance().setWifiPsw(0, wifi.ssid, wifi.mac, password);
                    clearHasConnetctedWifi();
                }


                // Only this path starts the join timeout: wifiCheckTimes is reset to 0 and
                // setWifiTimeOutRunner is first checked after 10 s.
                showProgressDialog();
                wifiCheckTimes = 0;
                mHandler.postDelayed(setWifiTimeOutRunner, 10000);
            }
        });
        mCurrentWifiSsid = wifi.getSsid();
        mCurrentWifi = wifi;
        connectionDialog.show();
    }


    /**
     * Chooses how a packet is merged by device type. JKWEAR updates the lists step by step, JKCARE
     * and TXJ3_RXD rebuild both lists on every packet, and any other type only logs.
     */
    private void addData(WatchWifiListResponsePacket packet) {
        Log.e(TAG, "packet.type = " + packet.dataType + "  " + BTController.getInstance().getCurrentDeviceType() + " " + packet.getSsid());
        if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR) {
            addWifiToMap(packet);
        } else if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKCARE) {
            addDataForJkc(packet);
        } else if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            addDataForJkc(packet);
        }

        Log.e(TAG, "type=>" + BTController.getInstance().getCurrentDeviceType());
        Log.e(TAG, "mWifiMap=>" + mWifiMap.size());
        Log.e(TAG, "mWifiList=>" + mWifiList.size());
        Log.e(TAG, "mHistoryWifiMap=>" + mHistoryWifiMap.size());
        Log.e(TAG, "mHistoryWifiList=>" + mHistoryWifiList.size());

    }

    /**
     * Java groups && before ||, so the test reads (connected and same SSID) or (SSID in history).
     * A searched network that matches either one is left out of the search list.
     */
    private void addSearchWifi(WatchWifiListResponsePacket watchWifi) {
        //已连接或历史中的wifi不加入搜索列表
        boolean hasConnectWifi = mCurrentConnWifi != null && mCurrentConnWifi.getSsid().equals(watchWifi.getSsid()) || mHistoryWifiMap.get(watchWifi.getSsid()) != null;
        if (hasConnectWifi) {
            return;
        }
        mWifiList.add(watchWifi);
    }

    /**
     * Uses the same test as addSearchWifi. It is true when the SSID matches the current connection
     * or any saved network.
     */
    private boolean isContainsHistoryWifi(WatchWifiListResponsePacket watchWifi) {
        return mCurrentConnWifi != null && mCurrentConnWifi.getSsid().equals(watchWifi.getSsid()) || mHistoryWifiMap.get(watchWifi.getSsid()) != null;
    }

    /**
     * Sorts by exchangeSignal, highest first, then by SSID in ascending order. For example signals
     * 3 and 1 return -1, so the stronger network comes first. If both signals are 2 and the names
     * are "a" and "b", "a" comes first. An empty SSID on either side returns 1.
     */
    private final Comparator<WatchWifiListResponsePacket> mWifiComparator = (o1, o2) -> {
        //首先比较信号强度，如果信号强度相同，则比较名字
        if (o1.exchangeSignal - o2.exchangeSignal > 0) {
            return -1; //由大到小
        } else if (o1.exchangeSignal - o2.exchangeSignal == 0) //信号强度相同
        {
            String name1 = o1.getSsid();
            String name2 = o2.getSsid();
            if ((!TextUtils.isEmpty(name1)) && !TextUtils.isEmpty(name2))
                return name1.compareTo(name2);
            else return 1;
        } else {
            return 1;
        }
    };

    private void addHistoryWifi(WatchWifiListResponsePacket watchWifi) {
        // Drops any earlier copy found by List.remove (which uses equals), so a network that is
        // re-added does not appear twice.
        mHistoryWifiList.remove(watchWifi);
        // When the SSID matches the current connection, the mCurrentConnWifi instance is stored
        // instead of the packet, so the map and the list share one object with it.
        if (mCurrentConnWifi != null && TextUtils.equals(mCurrentConnWifi.getSsid(), watchWifi.getSsid())) {
            mHistoryWifiMap.put(watchWifi.getSsid(), mCurrentConnWifi);
            mHistoryWifiList.add(mCurrentConnWifi);
        } else {
            mHistoryWifiList.add(watchWifi);
            mHistoryWifiMap.put(watchWifi.getSsid(), watchWifi);
        }
        // After sorting, the current connection is taken out and put back at index 0. It therefore
        // leads the history list even when it was not in the list before.
        Collections.sort(mHistoryWifiList, mWifiComparator);
        if (mCurrentConnWifi != null) {
            XJKLog.d(TAG, "remove historyList index = " + mCurrentConnWifi.getSsid().trim() + "   mCurrentConnWifi.type" + mCurrentConnWifi.dataType);
            mHistoryWifiList.remove(mCurrentConnWifi);
            mHistoryWifiList.add(0, mCurrentConnWifi);
        }
        mHistoryWifiAdapter.notifyDataSetChanged();
    }

    /**
     * JKWEAR path, which changes the lists one packet at a time.
     */
    private void addWifiToMap(WatchWifiListResponsePacket watchWifi) {
        // A new connected network demotes the previous one to dataType 1 in both the map and the
        // list. It is then recorded, pinned at the top of history and removed from the search
        // list, and any pending join is treated as done.
        if (watchWifi.dataType == 2) {// 已连接的wifi
            mWifiMap.put(watchWifi.getSsid(), watchWifi);
            if (mCurrentConnWifi != null && !TextUtils.equals(watchWifi.getSsid(), mCurrentConnWifi.getSsid())) {
                mHistoryWifiMap.get(mCurrentConnWifi.getSsid()).dataType = 1;
                for (int i = 0; i < mHistoryWifiList.size(); i++) {
                    if (TextUtils.equals(mCurrentConnWifi.getSsid(), mHistoryWifiList.get(i).getSsid())) {
                        mHistoryWifiList.get(i).dataType = 1;
                        break;
                    }
                }
            }
            mCurrentWifiSsid = null;
            mCurrentConnWifi = watchWifi;

            addHistoryWifi(watchWifi);
            isConnectioning = false;
            dismissProgressDialog();
            if (mWifiList.contains(watchWifi)) {
                mWifiList.remove(watchWifi);
                mWifiAdapter.notifyDataSetChanged();
            }
        } else if (watchWifi.dataType == 1) {// 历史连接的wifi
            mHistoryWifiMap.put(watchWifi.getSsid(), watchWifi);
            dealHistoryWifi();
        } else {// 搜索到的wifi
            mWifiMap.put(watchWifi.getSsid(), watchWifi);
            // Searched networks that are already connected or saved only update mWifiMap. This
            // keeps the signal data that the end-of-round rebuild copies from it.
            if (isContainsHistoryWifi(watchWifi))
                return;

            // The first searched packet after a finished round clears the old results, so each
            // round replaces the list instead of adding to it. Items here are appended unsorted
            // until the round ends.
            if (singleSearchWifiEnd) {
                mWifiList.clear();
                singleSearchWifiEnd = false;
            }

            mWifiList.add(watchWifi);
            mWifiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when a JKWEAR search round ends. It rebuilds both lists from this round's mWifiMap and
     * then clears the map for the next round. If nothing was found, both lists are left unchanged.
     */
    private void dealDataWithFinish() {
        singleSearchWifiEnd = true;
        if (mWifiMap.size() > 0) {
            // History is cut down to saved networks seen in this round with a non-zero signal, and
            // their signal values are copied over from the search packets. For example a saved
            // network absent from mWifiMap drops out of the list but stays in mHistoryWifiMap.
            if (mHistoryWifiMap.size() > 0) {
                mHistoryWifiList.clear();
                mHistoryWifiMap.keySet().iterator();
                for (String key : mHistoryWifiMap.keySet()) {
                    WatchWifiListResponsePacket packet = mWifiMap.get(key);
                    if (packet != null && packet.signalIntensity != 0) {
                        WatchWifiListResponsePacket historyPacket = mHistoryWifiMap.get(key);
                        if (mCurrentConnWifi != null && mCurrentConnWifi.getSsid().equals(historyPacket.getSsid())) {
                            // 当前已连接的wifi单独添加
                        } else {
                            XJKLog.d(TAG, "addHistoryWifi  " + historyPacket.getSsid());

                            historyPacket.signalIntensity = packet.signalIntensity;
                            historyPacket.exchangeSignal = packet.exchangeSignal;
                            addHistoryWifi(historyPacket);
                        }
                    }
                }
                // The current connection is added last, so addHistoryWifi puts it at the top even
                // when it was not seen in this round.
                if (mCurrentConnWifi != null) {
                    XJKLog.d("BTController----------------", mCurrentConnWifi.getSsid());
                    addHistoryWifi(mCurrentConnWifi);
                }
            }
            // The search list is rebuilt from every heard network (signal not 0) that
            // addSearchWifi does not exclude, and then sorted.
            mWifiList.clear();
            for (String key : mWifiMap.keySet()) {
                if (mWifiMap.get(key).signalIntensity != 0) {
                    addSearchWifi(mWifiMap.get(key));
                }
            }

            Collections.sort(mWifiList, mWifiComparator);
            mWifiAdapter.notifyDataSetChanged();
            mWifiMap.clear();
        }
    }


    /**
     * Rebuilds the history list from mHistoryWifiMap. The current connection is added first,
     * taking signal data from mWifiMap when that entry has a non-zero signal, or added as it is
     * when mWifiMap has no entry. Saved networks are then added only if mWifiMap has them with a
     * non-zero signal.
     */
    private void dealHistoryWifi() {
        if (mHistoryWifiMap.size() > 0) {
            mHistoryWifiList.clear();
            if (mCurrentConnWifi != null) {
                XJKLog.d("BTController----------------", mCurrentConnWifi.getSsid());
                String wifiName = mCurrentConnWifi.getSsid();
                WatchWifiListResponsePacket packet = mWifiMap.get(wifiName);
                if (packet == null) {
                    addHistoryWifi(mCurrentConnWifi);
                } else if (packet != null && packet.signalIntensity != 0) {
                    mCurrentConnWifi.signalIntensity = packet.signalIntensity;
                    mCurrentConnWifi.exchangeSignal = packet.exchangeSignal;
                    addHistoryWifi(mCurrentConnWifi);
                }
            }
            for (String key : mHistoryWifiMap.keySet()) {
                WatchWifiListResponsePacket packet = mWifiMap.get(key);
                if (packet != null && packet.signalIntensity != 0) {
                    WatchWifiListResponsePacket historyPacket = mHistoryWifiMap.get(key);
                    if (mCurrentConnWifi != null && mCurrentConnWifi.getSsid().equals(historyPacket.getSsid())) {
                        // 当前已连接的wifi单独添加
                    } else {
                        historyPacket.signalIntensity = packet.signalIntensity;
                        historyPacket.exchangeSignal = packet.exchangeSignal;
                        addHistoryWifi(historyPacket);
                    }
                }
            }
        }
    }

    /**
     * Forgets the join target after a failed connect, so a later result is not tied to it.
     */
    private void changeConnectionState() {
        mCurrentWifiSsid = null;
        mCurrentWifi = null;
    }

    /**
     * The dialog is created once and reused for each join attempt.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(WifiConnectionActivity.this, "wifi连接中");
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Separate EventBus subscriber object, registered in onCreate and unregistered in onDestroy.
     * Each handler runs on the main thread and uses the activity's fields.
     */
    public class WatchWifiStateListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void receivedBtStateChange(BTStateEvent event) {
            Log.i(TAG, "蓝牙状态变化:" + event.toString());
        }

        /**
         * 收到停止搜索wifi回调
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void stopWifiSearchCallBack(WatchWifiStopSearchResponsePacket packet) {
            // Any stop-search reply from the device closes this screen.
            XJKLog.d(TAG, "wifi搜索停止");
            finish();
        }

        /**
         * 收到wifi连接回调
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void wifiConnectionSuccessCallBack(WatchWifiSuccessResponsePacket event) {
            // Cancels the join timeout first. On success it opens the success screen with the
            // chosen SSID and closes this one. On failure it demotes the saved current connection,
            // or else shows the device's reason and forgets the target. In every case the
            // connecting state and dialog are cleared.
            mHandler.removeCallbacks(setWifiTimeOutRunner);
            if (event.isSuccess) {
                XJKLog.d(TAG, "WIFI连接成功");
                Intent connectionIntent = new Intent(WifiConnectionActivity.this, ConnectionSuccessActivity.class);
                connectionIntent.putExtra(EXT_WIFI_NAME, mCurrentWifi != null ? mCurrentWifi.getSsid() : null);
                startActivity(connectionIntent);
                finish();
            } else if (mCurrentConnWifi != null && mHistoryWifiMap.containsKey(mCurrentConnWifi.getSsid())) {
                clearHasConnetctedWifi();
            } else if (mCurrentWifi != null && !TextUtils.isEmpty(mCurrentWifi.getSsid())) {
                XJKLog.d(TAG, "WIFI连接失败" + event.failedReason);
                toast(event.failedReason);
                changeConnectionState();
            }
            isConnectioning = false;
            dismissProgressDialog();
        }

        /**
         * 停止搜索wifi回调
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void stopWifiSearch(WatchWifiStopSerachPacket stopSearchEvent) {
            XJKLog.d(TAG, "wifi搜索停止");
        }

        /**
         * 收到发送wifi列表请求成功
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void watchWifiListEvent(WatchWifiListPacket listEvent) {
            XJKLog.d(TAG, "发送wifi列表请求成功");
        }

        /**
         * 收到wifi列表发送完成事件
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void watchWifiSearchFinish(WatchWifiEndResponsePacket finishEvent) {
            Log.d(TAG, "------------------------------********************************************************************发送wifi列表结束");
            // Shows the retry panel when this round produced no search entries. The check runs
            // before the JKWEAR rebuild below, so it sees the list as the packets built it.
            if (mWifiList.size() == 0) {
                mLlSearchFailed.setVisibility(View.VISIBLE);
                mTvRetry.setEnabled(true);
                mTvCancel.setEnabled(true);
            }
            if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKWEAR) {
                dealDataWithFinish();
            }
        }

        /**
         * 更新wifi列表
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void watchWifiListCallback(WatchWifiListResponsePacket wifiEvent) {
            Log.d(TAG, "--------------------------------------收到wifi = " + wifiEvent.getSsid() + " dataType = " + wifiEvent.dataType + " signal = " + wifiEvent.signalIntensity);
            // The first network packet cancels both search timeouts, switches the title to the
            // selection prompt and hides the search animation.
            mHandler.removeCallbacks(blueRun);
            mHandler.removeCallbacks(wifiRun);
            title().setTitle(R.string.select_wifi_net);
            mLlSearch.setVisibility(View.GONE);
            if (BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKCARE || BTController.getInstance().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                addData(wifiEvent);
            } else {
                addData(wifiEvent);
            }
        }
    }

    private int wifiCheckTimes;
    private final WatchWifiStateListener watchWifiStateListener = new WatchWifiStateListener();

    /**
     * Renders one network packet and handles delete and join on it. The inner class uses the
     * activity's lists, maps and flags directly.
     */
    class WifiAdapter extends SingleRecyclerAdapter<WatchWifiListResponsePacket> {

        public WifiAdapter(Context context, List<WatchWifiListResponsePacket> datas) {
            super(context, R.layout.list_item_wifi_set, datas);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {
            WatchWifiListResponsePacket data = getItem(position);
            holder.view(R.id.tv_wifi_name, TextView.class).setText(data.getSsid());
            // dataType 2 shows the connected label in place of the arrow. dataType 0 (searched)
            // gets gray icons and no delete button, and other types get coloured icons and a
            // delete button. The lock icon is hidden for encryptionType 0.
            if (data.dataType == 2) {
                holder.view(R.id.iv_arrow, ImageView.class).setVisibility(View.GONE);
                holder.view(R.id.tv_connectioned).setVisibility(View.VISIBLE);
            } else {
                holder.view(R.id.iv_arrow, ImageView.class).setVisibility(View.VISIBLE);
                holder.view(R.id.tv_connectioned).setVisibility(View.GONE);
            }

            if (data.dataType == 0) {
                holder.view(R.id.iv_wifi_lock, ImageView.class).setImageResource(R.drawable.wifi_lock_gray);
                holder.view(R.id.iv_wifi_level, ImageView.class).setImageResource(wifiLogoGray[data.exchangeSignal]);
                holder.view(R.id.bt_wifi_del).setVisibility(View.GONE);
            } else {
                holder.view(R.id.iv_wifi_lock, ImageView.class).setImageResource(R.drawable.wifi_lock);
                holder.view(R.id.iv_wifi_level, ImageView.class).setImageResource(wifiLogo[data.exchangeSignal]);
                holder.view(R.id.bt_wifi_del).setVisibility(View.VISIBLE);
            }

            if (data.encryptionType == 0)
                holder.view(R.id.iv_wifi_lock).setVisibility(View.GONE);
            else holder.view(R.id.iv_wifi_lock).setVisibility(View.VISIBLE);

            // Deleting a saved or connected network moves the same object back into the search
            // list as dataType 0, and clears mCurrentConnWifi when it was the connected one. A
            // searched network is only removed from view. In both cases the device is then told to
            // delete the SSID.
            holder.view(R.id.bt_wifi_del).setOnClickListener(v -> {
                holder.view(R.id.swipe_del_layout, SwipeMenuLayout.class).quickClose();
                if (data.dataType == 1 || data.dataType == 2) {
                    getActivity().mHistoryWifiList.remove(data);
                    if (data.dataType == 2) {
                        mCurrentConnWifi = null;
                    }
                    data.dataType = 0;
                    getActivity().mWifiMap.put(data.getSsid(), data);
                    getActivity().mWifiList.add(data);
                    getActivity().mHistoryWifiMap.remove(data.getSsid());
                    getActivity().mHistoryWifiList.remove(data);
                    getActivity().mWifiAdapter.notifyDataSetChanged();
                    getActivity().mHistoryWifiAdapter.notifyDataSetChanged();


                } else {
                    getActivity().mWifiList.remove(data);
                    getActivity().mWifiAdapter.notifyDataSetChanged();
                }

                if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    BLEController.getController().sendCommand(Txj3SendCommand.commandDeleteWifi(data.ssid));
                } else BTController.getInstance().deleteWifi(data.ssid);
            });

            // Taps are refused while a join is pending. Saved networks (dataType 1) and open
            // networks (encryptionType 0) join at once with an empty password, and encrypted
            // searched networks open the password dialog. A connected, encrypted entry matches
            // neither branch and does nothing.
            holder.view(R.id.rl_wifi_item).setOnClickListener(v -> {
                if (!isConnectioning) {
                    if (data.dataType == 1 || data.encryptionType == 0) {
                        isConnectioning = true;
                        // Saved networks use mode 1 and the others mode 0. A failed send shows a
                        // toast and clears the connecting flag. On TXJ3_RXD the search is stopped
                        // and the reconnect scheduled even when the send failed. On other devices
                        // the current connection is moved to history only after a successful send.
                        if (data.dataType == 1) {
                            if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                                if (!BLEController.getController().sendCommand(Txj3SendCommand.commandSetWifiPsw(1, data.ssid, data.mac, ""))) {
                                    getActivity().toast(R.string.get_wifi_bluetooth_fail);
                                    isConnectioning = false;
                                }
                                stopWifi();
                                reConnectBle();
                            } else {
                                if (!BTController.getInstance().setWifiPsw(1, data.ssid, data.mac, "")) {
                                    getActivity().toast(R.string.get_wifi_bluetooth_fail);
                                    isConnectioning = false;
                                } else {
                                    clearHasConnetctedWifi();
                                }
                            }
                        } else {
                            if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                                if (!BLEController.getController().sendCommand(Txj3SendCommand.commandSetWifiPsw(0, data.ssid, data.mac, ""))) {
                                    getActivity().toast(R.string.get_wifi_bluetooth_fail);
                                    isConnectioning = false;
                                }
                                stopWifi();
                                reConnectBle();
                            } else if (!BTController.getInstance().setWifiPsw(0, data.ssid, data.mac, "")) {
                                getActivity().toast(R.string.get_wifi_bluetooth_fail);
                                isConnectioning = false;
                            } else {
                                clearHasConnetctedWifi();
                            }
                        }
                        // The dialog is shown only if a send succeeded. The target is recorded
                        // either way.
                        if (isConnectioning) getActivity().showProgressDialog();
                        getActivity().mCurrentWifi = data;
                        getActivity().mCurrentWifiSsid = data.getSsid();
                    } else if (data.dataType == 0) {
                        getActivity().showConnectionDialog(data);
                    }
                } else {
                    getActivity().toast(R.string.wifi_connecting);
                }
            });
        }

        private WifiConnectionActivity getActivity() {
            return WifiConnectionActivity.this;
        }
    }

    /**
     * Moves the current connection into history as dataType 1. It replaces the list slot holding
     * the same object (found by indexOf), so the adapter redraws it without the connected label,
     * and then clears mCurrentConnWifi.
     */
    private void clearHasConnetctedWifi() {
        if (mCurrentConnWifi != null) {
            mCurrentConnWifi.dataType = 1;
            mHistoryWifiMap.put(mCurrentConnWifi.getSsid(), mCurrentConnWifi);

            if (mHistoryWifiList.size() > 0) {
                mHistoryWifiList.set(mHistoryWifiList.indexOf(mCurrentConnWifi), mCurrentConnWifi);
                mHistoryWifiAdapter.notifyDataSetChanged();
            }
            mCurrentConnWifi = null;
        }
    }

    /**
     * JKCARE and TXJ3_RXD path. The packet updates the maps, and then both lists are rebuilt in
     * full on every packet.
     */
    private void addDataForJkc(WatchWifiListResponsePacket watchWifi) {

        if (watchWifi.dataType == 2) {// 已连接的wifi
            // A different connected SSID demotes the previous connection into the history map
            // before the new one replaces it.
            if (mCurrentConnWifi != null && !mCurrentConnWifi.getSsid().equals(watchWifi.getSsid())) {
                mCurrentConnWifi.dataType = 1;
                mHistoryWifiMap.put(mCurrentConnWifi.getSsid(), mCurrentConnWifi);
            }

            mCurrentConnWifi = watchWifi;
        } else if (watchWifi.dataType == 1) {// 历史连接的wifi
            mHistoryWifiMap.put(watchWifi.getSsid(), watchWifi);
        } else {// 搜索到的wifi
            mWifiMap.put(watchWifi.getSsid(), watchWifi);
        }

        Log.e(TAG, "mWifiMap1=>" + mWifiMap.size());

        dealJkcWifiData();


    }

    /**
     * Rebuilds both lists from the maps. mWifiMap is never cleared on this path, so search results
     * pile up across refreshes while the screen stays open.
     */
    private void dealJkcWifiData() {
        //处理searchWifi
        mWifiList.clear();
        // The current connection and saved networks are skipped, the second through addSearchWifi,
        // so each SSID appears in only one list.
        for (String key : mWifiMap.keySet()) {
            if (mCurrentConnWifi != null && key.equals(mCurrentConnWifi.getSsid()))
                continue;
            addSearchWifi(mWifiMap.get(key));
        }
        Collections.sort(mWifiList, mWifiComparator);
        mWifiAdapter.notifyDataSetChanged();
        //处理historyWifi
        mHistoryWifiList.clear();
        // Saved networks are added first, and the current connection last, so addHistoryWifi pins
        // it at index 0.
        for (String key : mHistoryWifiMap.keySet()) {
            if (mCurrentConnWifi != null && key.equals(mCurrentConnWifi.getSsid()))
                continue;
            addHistoryWifi(mHistoryWifiMap.get(key));
        }
        if (mCurrentConnWifi != null) {
            addHistoryWifi(mCurrentConnWifi);
        }
    }


    /**
     * Sends the stop-search command over the transport that matches the connected device type.
     */
    public void sendStopSearchWifi() {
        if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            BLEController.getController().sendCommand(Txj3SendCommand.commandWifiEnd());
        } else
            BTController.getInstance().stopSearchWifi();
    }

}
